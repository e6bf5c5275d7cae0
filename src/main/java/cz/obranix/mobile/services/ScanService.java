/*
 * Background service that follows a scan job on the server and downloads the resulting PDF.
 * onCreate prepares an SSL context, the current server and an API client. Each start command
 * parses the scan request from the intent and starts a ScanJob thread. That thread polls the scan
 * state and reflects it in a notification keyed by its start id. It downloads the file once the
 * job completes and then calls stopSelf with its start id. The API client, the server and the SSL
 * settings are shared by every job started on this service instance.
 */
package cz.obranix.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import cz.obranix.mobile.R;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;
import cz.obranix.mobile.ws.requests.ScanRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ScanService extends Service {

    private static final String logTag = "SCS";
    private NotificationManager notificationManager;
    /**
     * Stays null if initSsl fails; downloadFile then leaves the HTTPS connection with its default
     * socket factory and hostname verifier.
     */
    private SSLContext sslContext;
    /**
     * The platform default hostname verifier, applied together with sslContext to HTTPS downloads.
     */
    private HostnameVerifier hostnameVerifier;

    public ScanService() {
    }

    /**
     * Builds an SSL context whose trust manager forwards every check to the platform default trust
     * manager. That default comes from a TrustManagerFactory initialised with a null KeyStore,
     * which loads the system's default trusted certificates. Any exception is logged and leaves
     * sslContext null.
     */
    void initSsl() {

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            System.out.println(tmf);
            tmf.init((KeyStore) null);
            // The factory's first trust manager is cast to X509TrustManager; if it is another
            // type, the ClassCastException is logged by the catch below.
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            TrustManager tm = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    Log.d("MyQScanServiceSSL", "Checking client Certificate");
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    //Return an array of certificate authority certificates which are trusted for authenticating peers
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };

            SSLContext context = SSLContext.getInstance("SSL");
            // A null key manager array means no client certificate is offered; only the delegating
            // trust manager is installed.
            context.init(null, new TrustManager[] {tm}, new SecureRandom());
            sslContext = context;

        } catch (Exception e) {
            Log.e("MyQScanServiceSSL", "Default SSL context initialization failed.", e);
        }
    }

    /**
     * One thread per start request. It holds its own notification builder, so successive updates
     * for a job replace one another under notification id startId, while separate jobs show
     * separate notifications.
     */
    private final class ScanJob extends Thread {
        Notification.Builder builder;
        /**
         * Cleared by the terminal states just before they break out of the polling loop.
         */
        boolean running = true;
        private final int startId;
        private final ScanRequest scanRequest;

        public ScanJob(int startId, ScanRequest scanRequest) {
            builder = new Notification.Builder(ScanService.this);
            this.startId = startId;
            this.scanRequest = scanRequest;
        }

        @Override
        public void run() {
            super.run();
            // Lowers this thread's scheduling priority so that polling and downloading do not
            // compete with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Code for notification based progress.
            showNotification(ScanService.this.getString(R.string.scan_starting_msg), ScanService.this.getString(R.string.scan_starting_msg), ScanService.this.getString(R.string.scan_starting_msg), 0, false, false);

            try {

                // Each state branch below either ends the loop after a final notification or keeps
                // looping. Pending polls every 2 s and skips the 5 s sleep; processing and
                // unrecognised states wait 5 s.
                while (running) {

                    // Each pass makes a fresh request; the state string of the returned scan
                    // selects the branch below.
                    ScanRequest scanState = fetchScanState();

                    // States are matched by comparing the string value of each
                    // ScanRequest.ScanState constant with scan.state.
                    if (ScanRequest.ScanState.JOB_STATUS_CANCELED.state.equals(scanState.scan.state)) {
                        running = false;
                        showNotification(ScanService.this.getString(R.string.scan_cancelled), ScanService.this.getString(R.string.scan_finished), ScanService.this.getString(R.string.scan_finished), 100, false, false);
                        break;
                    } else if (ScanRequest.ScanState.JOB_STATUS_ABORTED.state.equals(scanState.scan.state)) {
                        running = false;
                        showNotification(ScanService.this.getString(R.string.scan_aborted), ScanService.this.getString(R.string.scan_aborted), ScanService.this.getString(R.string.scan_finished), 100, false, false);
                        break;
                    } else if (ScanRequest.ScanState.JOB_STATUS_COMPLETED.state.equals(scanState.scan.state)) {
                        running = false;
                        // Ongoing notification with an indeterminate bar, which downloadFile later
                        // replaces with determinate progress or the final state.
                        showNotification(ScanService.this.getString(R.string.scan_downloading), ScanService.this.getString(R.string.scan_downloading_file), null, 0, true, true);
                        // Download runs on this thread; stopSelf follows it after the loop.
                        downloadFile();
                        break;
                    } else if (ScanRequest.ScanState.JOB_STATUS_PROCESSING.state.equals(scanState.scan.state)) {
                        // Processing rebuilds the same ongoing, indeterminate notification on
                        // every poll.
                        showNotification(ScanService.this.getString(R.string.scanning), ScanService.this.getString(R.string.scan_in_progress), null, 0, true, true);
                    } else if (ScanRequest.ScanState.JOB_STATUS_PENDING.state.equals(scanState.scan.state)) {
                        showNotification(ScanService.this.getString(R.string.scanning), ScanService.this.getString(R.string.scan_in_progress), null, 0, true, true);
                        // Poll faster while the scan is pending.
                        Thread.sleep(2000);
                        continue;
                    }

                    Thread.sleep(5000);
                }

            } catch (Exception e) {
                // Reached for any exception thrown by polling or sleeping, or escaping
                // downloadFile (anything other than IOException or InterruptedException). The job
                // then ends with the communication failure notification.
                logAndShowError(ScanService.this.getString(R.string.scan_failed_communication), e);

            }
            // Reached on every path out of run. stopSelf(int) stops the service only when startId
            // is the most recent start request. A job that finishes while a later one is still
            // running therefore leaves the service alive.
            stopSelf(startId);
        }


        /**
         * Makes a synchronous call with the printer and scan ids of the request this job was
         * started with. Returns the parsed body on a successful answer, and null on an
         * unsuccessful answer or an IOException.
         */
        ScanRequest fetchScanState() {

            Log.d("ScanService", "Getting Scan State");

            try {
                // execute() blocks the calling thread until the answer arrives, which is why
                // polling runs on ScanJob and not on the main thread.
                Response<ScanRequest> scanStateResponse = api.getScan(scanRequest.printer.id, scanRequest.scan.id).execute();

                if (scanStateResponse.isSuccessful()) {

                    ScanRequest scanState = scanStateResponse.body();

                    api.getScan(scanRequest.printer.id, scanRequest.scan.id).execute();

                    Log.d("ScanService", "ScanState: " + scanState);
                    return scanState;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        
        /**
         * Repeats the request every 5 s while the server answers successfully without a body; an
         * unsuccessful answer ends in the error notification. The first line of the body is read
         * as JSON giving the file path, which is appended to the server URL.
         */
        void downloadFile() {
            try {
                // Poll until the download response has a body or the server refuses it.
                ResponseBody body;
                Response<ResponseBody> response;
                // The sleep comes first, so even the first download request waits 5 s after the
                // completed state was seen.
                do {
                    Thread.sleep(5000);
                    response = api.getSamplePdf().execute();
                    body = response.body();
                    Log.d("ScanService", "DownloadResponse: " + body);
                } while (body == null && response.isSuccessful());

                if (body != null) {
                    // Only the first line of the body is parsed, and its scan.filename drives both
                    // the local file name and the download path. A malformed line makes Gson throw
                    // an unchecked exception, which skips this method's catch and reaches run's
                    // handler.
                    ScanRequest scan = new Gson().fromJson(new BufferedReader(new InputStreamReader(body.byteStream())).readLine(), ScanRequest.class);
                    // The API body is closed once its line is read, before a separate HTTP
                    // connection is opened for the file itself.
                    body.close();

                    int count;

                    File requestFile = getExternalFilesDir(null);

                    // Only the last path segment names the local file, so it lands directly in the
                    // app's external files directory. For example, filename /scans/a.pdf is saved
                    // as a.pdf, while the URL below appends the full /scans/a.pdf to the server
                    // URL.
                    File pdfFile = new File(scan.scan.filename);
                    File file = new File(requestFile, pdfFile.getName());

                    String urlToDownloadFrom = server.getUrl() + scan.scan.filename;

                    URL downloadUrl = new URL(urlToDownloadFrom);
                    // The file is fetched through HttpURLConnection directly, not through the API
                    // client, and this connection sets no request headers of its own.
                    HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                    // The custom SSL settings apply only to HTTPS URLs and only when initSsl
                    // succeeded; otherwise the connection keeps its defaults.
                    if(conn instanceof HttpsURLConnection && sslContext != null){
                        HttpsURLConnection connection = (HttpsURLConnection)conn;
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                        connection.setHostnameVerifier(hostnameVerifier);
                    }

                    conn.connect();
                    // Any status other than 200 gives the file error notification, and no local
                    // file is written.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        // getContentLength returns -1 when the server sends no length.
                        int lengthOfFile = conn.getContentLength();

                        if (lengthOfFile < 0) {
                            // Unknown length: show indeterminate progress.
                            showNotification(ScanService.this.getString(R.string.scan_downloading), ScanService.this.getString(R.string.scan_downloading_file), null, 0, true, true);
                        }

                        byte buffer[] = new byte[4096];
                        long total = 0;
                        // try-with-resources closes both streams even when a read or write throws.
                        // That IOException then reaches the catch at the end of this method.
                        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                            // The buffer holds up to 4096 bytes per read, and every read reposts
                            // the notification. total is a long, so total * 100 cannot overflow.
                            // For a 10000-byte file read in full 4096-byte chunks, progress goes
                            // 40, 81, then 100 after the last 1808 bytes. A length of exactly 0
                            // posts no progress at all.
                            while ((count = in.read(buffer)) != -1) {
                                total += count;
                                // publishing the progress....
                                if (lengthOfFile > 0) {
                                    showNotification(ScanService.this.getString(R.string.scan_downloading), ScanService.this.getString(R.string.scan_downloading_file), null, (int) (total * 100 / lengthOfFile), false, true);
                                }

                                os.write(buffer, 0, count);
                            }
                        }

                        // The shared builder is set up by hand here, not through showNotification,
                        // so that the content intent can be attached before building.
                        builder.setSmallIcon(R.drawable.ic_stat_myq_rounded);
                        builder.setContentTitle(ScanService.this.getString(R.string.scan_finished));
                        builder.setContentText(ScanService.this.getString(R.string.scan_downloading_done));
                        builder.setOngoing(false);
                        builder.setTicker(ScanService.this.getString(R.string.scan_finished));
                        builder.setProgress(100, 100, false);
                        // Dismiss the notification when the user taps it, also after the update
                        // below.
                        builder.setAutoCancel(true);

                        // Use a Pendingintent. When the user taps the notification the file will be opened as PDF.
                        Intent openFile = new Intent(Intent.ACTION_VIEW);
                        // Uri.fromFile gives a file URI pointing at the downloaded PDF in the
                        // external files directory.
                        openFile.setDataAndType(Uri.fromFile(file), "application/pdf");
                        openFile.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, openFile, 1);
                        builder.setContentIntent(pendingIntent);

                        Notification scanFinishedNotification = builder.build();

                        // Posted under the same startId as the progress notifications, so it
                        // replaces them. The showNotification call that follows reuses this
                        // builder, so the content intent set above stays on the last notification
                        // too.
                        notificationManager.notify(startId, scanFinishedNotification);

                        // Finished notification without progress.
                        showNotification(ScanService.this.getString(R.string.scan_finished), ScanService.this.getString(R.string.scan_finished), ScanService.this.getString(R.string.scan_finished), 100, false, false);
                    } else {
                        showError(ScanService.this.getString(R.string.scan_error_file));
                    }
                } else {
                    showError(ScanService.this.getString(R.string.scan_error_file));
                }
            } catch (InterruptedException | IOException e) {
                logAndShowError(ScanService.this.getString(R.string.scan_error_file), e);
            }
        }

        /**
         * A progress of -1 removes the bar, and the notification is not ongoing, so the user can
         * dismiss it.
         */
        void showError(String message) {
            showNotification(ScanService.this.getString(R.string.scan_error), message, ScanService.this.getString(R.string.scan_error), -1, false, false);
        }

        void logAndShowError(String message, Exception e) {
            Log.d("ScanService", message, e);
            showError(message);
        }

        /**
         * Every call updates this job's single builder and reposts it under startId, so only the
         * latest state is visible. A non-negative progress is on a 0 to 100 scale, and indefinite
         * makes the bar indeterminate. A null ticker leaves the ticker set by an earlier call in
         * place.
         */
        private void showNotification(String title, String text, String ticker, int progress, boolean indefinite, boolean isOngoing) {
            builder.setSmallIcon(R.drawable.ic_stat_myq_rounded);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setOngoing(isOngoing);
            if (ticker != null) {
                builder.setTicker(ticker);
            }
            if (progress >= 0) {
                builder.setProgress(100, progress, indefinite);
            } else {
                // A negative progress removes the progress bar.
                builder.setProgress(0, 0, false);
            }

            Notification scanInProgressNotification = builder.build();
            notificationManager.notify(startId, scanInProgressNotification);
        }

    }

    /**
     * Built in onCreate and shared by every ScanJob thread for its synchronous calls.
     */
    ApiService api;
    /**
     * Server taken from AccountManager when the service is created; its URL is the base for both
     * the API client and the PDF download.
     */
    private Server server;

    @Override
    public void onCreate() {
        super.onCreate();
        initSsl();
        server = AccountManager.getCurrentServer();


        // With stored credentials but no valid access token, the client is built without a token.
        // In every other case it gets whatever getAccessToken returns.
        if (AccountManager.hasCredentials() && !AccountManager.isAccessTokenValid()){
            api = ApiServiceFactory.buildService(server.getUrl(), 30, null);
        } else {
            AccessToken token = AccountManager.getAccessToken();
            api = ApiServiceFactory.buildService(server.getUrl(), 30, token);
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The scan request arrives as JSON under the scanResponse extra and is parsed before the
        // thread starts, so each job holds its own printer and scan ids.
        String scan = intent.getStringExtra("scanResponse");
        ScanJob newStartScanThread = new ScanJob(startId, ScanRequest.fromJson(scan));
        // onStartCommand returns at once; polling and downloading happen on the new thread.
        newStartScanThread.start();
        // START_REDELIVER_INTENT makes the system restart the service after it is killed with the
        // same scan request, so the scan is followed again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through start requests.
        return null;
    }

}
