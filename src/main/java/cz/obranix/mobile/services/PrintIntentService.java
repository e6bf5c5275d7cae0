/*
 * onHandleIntent reads the extras and takes one of two paths. printUri resolves the Uri to a File,
 * or to a temporary copy, shows the foreground notification and uploads it with an asynchronous
 * call whose callback reports the result and deletes any copy. printWebPage sends the text "url="
 * plus the URL as a file part named after the URL's host, through a blocking call in
 * sendUrlUpload. Both paths end in showSuccessNotification or showFailureNotification, which post
 * a result notification and send the broadcast.
 */
package cz.obranix.mobile.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.model.ErrorResponse;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.StringUtils;
import cz.obranix.mobile.utils.UriFileResolver;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Uploads a file or a web page URL to the current server for printing, running in the foreground,
 * and reports the result as a notification and a "cz.obranix.mobile.PRINT_MESSAGE" broadcast.
 */
public class PrintIntentService extends IntentService {
    /**
     * Group shared by success and failure notifications, so the system can bundle them.
     */
    public static final String NOTIFICATION_GROUP_KEY = "NOTIFICATIONS_GROUP_54793";
    public static final String FILE_URI_EXTRA_KEY = "FILE_URI_KEY";
    public static final String PRINT_MESSAGE_EXTRA_KEY = "FILE_URI_KEY";
    public static final String METADATA_EXTRA_KEY = "METADATA_KEY";
    /**
     * Key of the extra naming a single file Uri; showFailureNotification also puts the Uri or URL
     * under it on the intent for DrawerActivity.
     */
    public static final String FILES_URI_EXTRA_KEY = "FILES_URI_KEY";
    public static final String URL_EXTRA_KEY = "URL_KEY";
    /**
     * Boolean extra choosing the file path (true or absent) or the web page path (false).
     */
    public static final String PRINT_FILE_EXTRA_KEY = "PRINT_FILE_KEY";
    /**
     * Fixed id for the ongoing upload notification; result notifications take other ids so each
     * one stays visible.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 2184694;
    public static final int SECONDARY_NOTIFICATION_ID = 2184696;

    /**
     * Set only by printUri, just before the upload starts.
     */
    private Server currentServer;

    public PrintIntentService() {
        super("PrintIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileUri = intent.getStringExtra(PrintIntentService.FILE_URI_EXTRA_KEY);
        String metaData = intent.getStringExtra(PrintIntentService.METADATA_EXTRA_KEY);
        String url = intent.getStringExtra(PrintIntentService.URL_EXTRA_KEY);
        // Defaults to a file upload when the flag is absent; an empty file Uri or URL means
        // nothing is done.
        if (intent.getBooleanExtra(PRINT_FILE_EXTRA_KEY, true)) {
            if (!TextUtils.isEmpty(fileUri)) {
                Log.e(getClass().getSimpleName(), "fileUri: " + fileUri);
                printUri(fileUri, metaData);
            }

        } else if (!TextUtils.isEmpty(url)) {
            printWebPage(url, metaData);
        }
    }

    /**
     * Uploads one file. Returns without any notification when no file can be resolved or copied,
     * or when the copy does not exist.
     */
    private void printUri(String fileUri, String metaData) {
        File tempFile;
        String fileName = null;

        // file reachable directly through the uri
        Uri uri = Uri.parse(fileUri);
        File file = UriFileResolver.getFileFromUri(getApplicationContext(), uri);
        // When no File is reachable through the Uri, its content is copied to a new file; tempFile
        // stays null for a direct file, so only copies are ever deleted.
        if (file == null) {
            // otherwise a temporary copy, deleted after the upload
            tempFile = UriFileResolver.createFileFromUri(getApplicationContext(), uri);

            if (tempFile == null) {
                return;
            }
            file = tempFile;
            if (!file.exists()) {
                return;
            }
            fileName = file.getName();
        } else {
            fileName = file.getName();
            tempFile = null;
        }

        // startForeground is guarded so a failure there is only logged and the upload still goes
        // ahead.
        try {
            Notification notification = buildOngoingNotification(fileName);
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        } catch (Throwable t) {
            Log.e("PIS", t.getLocalizedMessage());//do not crash App if OS crawls
        }

        currentServer = AccountManager.getCurrentServer();

        try {
            // Lambdas and anonymous classes may only capture effectively final locals, and
            // tempFile and fileName are assigned in branches, so final copies are made.
            File finalTempFile = tempFile;
            File finalFile = file;
            String finalFileName = fileName;
            ApiServiceFactory.createService(currentServer, apiService -> {

                // The file is sent as an octet-stream part under the form field "file", with its
                // own name as the file name.
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse("application/octet-stream"), finalFile);
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("file", finalFileName, requestFile);
                RequestBody metaDataRb =
                        RequestBody.create(
                                MediaType.parse("text/plain"), metaData);

                // enqueue returns at once; the callback below reports the result.
                apiService.printFile(body, metaDataRb, AccountManager.getLanguage())
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.isSuccessful()) {
                                    showSuccessNotification(finalFileName);
                                    // Only a successful upload sets the refresh flag.
                                    AccountManager.setNeedRefreshAfterPrint(true);
                                } else {
                                    // Without a parsed error body the description is null and the
                                    // failure notification shows no detail.
                                    ErrorResponse errorResponse = ApiServiceFactory.parseErrorResponse(response.errorBody());
                                    String errorMsg = errorResponse != null ? errorResponse.getDescription() : null;
                                    showFailureNotification(finalFileName, errorMsg, fileUri, metaData);
                                }

                                // The temporary copy is removed after the upload, whatever its
                                // result.
                                if (finalTempFile != null) {
                                    finalTempFile.delete();
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // IOException means the server was not reached; HttpException
                                // carries a server error, and its description is used if it can be
                                // parsed, else the exception message.
                                if (t instanceof IOException) {
                                    showFailureNotification(finalFileName, getString(R.string.server_not_available), fileUri, metaData);
                                } else if (t instanceof HttpException) {
                                    ErrorResponse errorResponse = ApiServiceFactory.toErrorResponse(t);
                                    String errorMsg = errorResponse != null ? errorResponse.description : t.getLocalizedMessage();
                                    showFailureNotification(finalFileName, errorMsg, fileUri, metaData);
                                } else {
                                    showFailureNotification(finalFileName, null, fileUri, metaData);
                                }

                                if (finalTempFile != null) {
                                    finalTempFile.delete();
                                }
                            }
                        });
            });

        } catch (Exception e) {
            e.printStackTrace();

            // createService threw, so no callback will run: report a failure without detail and
            // remove the copy here.
            showFailureNotification(fileName, null, fileUri, metaData);
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Uploads a URL; the notification title is "webpage:" + host + ".myqurl", and when the URL
     * cannot be parsed the whole string takes the place of the host.
     */
    private void printWebPage(String url, String metadata) {
        String host;

        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            host = url;
        }

        String fileName = "webpage:" + host + ".myqurl";
        Notification notification = buildOngoingNotification(fileName);
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);

        Server server = AccountManager.getCurrentServer();

        try {
            // The upload runs inside the createService callback, with the service it provides.
            ApiServiceFactory.createService(server, apiService -> sendUrlUpload(url, fileName, metadata, apiService));
        } catch (Exception e) {
            e.printStackTrace();
            showFailureNotification(fileName, null, url, metadata);
        }
    }

    /**
     * Builds the body from the bytes "url=" followed by the UTF-8 URL and sends it as a file part
     * under "file" with the given name, then reports the result.
     */
    private void sendUrlUpload(String url, String fileName, String metadata, ApiService apiService) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write("url=".getBytes(Charset.forName("UTF-8")));
            baos.write(url.getBytes(Charset.forName("UTF-8")));

            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("application/octet-stream"), baos.toByteArray());
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("file", fileName, requestFile);
            RequestBody metaDataRb =
                    RequestBody.create(
                            MediaType.parse("text/plain"), metadata);

            // execute blocks this thread until the response arrives or the call fails.
            Response<ResponseBody> response = apiService.printFile(body, metaDataRb, AccountManager.getLanguage()).execute();
            if (response.isSuccessful()) {
                showSuccessNotification(fileName);
                AccountManager.setNeedRefreshAfterPrint(true);
            } else {
                ErrorResponse errorResponse = ApiServiceFactory.parseErrorResponse(response.errorBody());
                showFailureNotification(fileName, errorResponse != null ? errorResponse.getDescription() : null, url, metadata);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            if (t instanceof IOException) {
                showFailureNotification(fileName, getString(R.string.server_not_available), url, metadata);
            } else if (t instanceof HttpException) {
                ErrorResponse errorResponse = ApiServiceFactory.toErrorResponse(t);
                String errorMsg = errorResponse != null ? errorResponse.description : t.getLocalizedMessage();
                showFailureNotification(fileName, errorMsg, url, metadata);
            } else {
                showFailureNotification(fileName, null, url, metadata);
            }

        }
    }

    /**
     * Builds the ongoing notification with an indeterminate progress bar; it is not
     * auto-cancelled, and tapping it brings DrawerActivity forward, reusing a running instance
     * because of CLEAR_TOP and SINGLE_TOP.
     */
    private Notification buildOngoingNotification(String fileName) {
        Log.d("PIS", "getOnGoingNotification " + fileName);
        Intent i = new Intent(getApplicationContext(), DrawerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cz.obranix.mobile.NOTIFICATION_PRINT_INTENT_SERVICE");
        builder.setContentTitle(fileName)
                .setContentText(getString(R.string.uploading_file))
                .setSmallIcon(R.drawable.ic_print_white_24dp)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setProgress(1, 1, true);

        return builder.build();
    }

    private void showSuccessNotification(String fileName) {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1, so the failure notifications' retry extras under code 0 stay.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.file_successfully_uploaded);

        // Result notifications use a different channel id from the ongoing one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cz.obranix.mobile.NOTIFICATION_SERVICE");
        builder.setContentTitle(title)
                .setContentText(fileName)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_myq_rounded)
                .setContentIntent(pendingIntent)
                .setGroup(NOTIFICATION_GROUP_KEY);
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // The id comes from StringUtils.nextRandomInt rather than a fixed value.
        nm.notify(StringUtils.nextRandomInt(), builder.build());

        // Listeners for PRINT_MESSAGE_ACTION get the notification title as the status text.
        Intent localIntent = new Intent(AppConstants.PRINT_MESSAGE_ACTION);
        // Puts the status into the Intent
        localIntent.putExtra(PRINT_MESSAGE_EXTRA_KEY, title);
        sendBroadcast(localIntent);
    }

    /**
     * Posts a failure notification whose intent hands the Uri or URL and the metadata back to
     * DrawerActivity; for web pages the URL goes under FILE_URI_EXTRA_KEY too. info becomes the
     * subtext and may be null.
     */
    private void showFailureNotification(String fileName, String info, String fileUri, String metadata) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.putExtra(FILE_URI_EXTRA_KEY, fileUri);
        intent.putExtra(METADATA_EXTRA_KEY, metadata);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every failure notification shares one
        // PendingIntent, whose extras the newest failure overwrites.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = getString(R.string.upload_failed);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cz.obranix.mobile.NOTIFICATION_SERVICE");
        builder.setContentTitle(title)
                .setContentText(fileName)
                .setSubText(info)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_warning_white_24dp)
                .setContentIntent(pendingIntent)
                .setGroup(NOTIFICATION_GROUP_KEY);

        assert notificationManager != null;
        notificationManager.notify(StringUtils.nextRandomInt(), builder.build());

        // Sends the same broadcast as on success, with the failure title as the status text.
        Intent localIntent = new Intent(AppConstants.PRINT_MESSAGE_ACTION);
        // Puts the status into the Intent
        localIntent.putExtra(PRINT_MESSAGE_EXTRA_KEY, title);
        sendBroadcast(localIntent);
    }
}
