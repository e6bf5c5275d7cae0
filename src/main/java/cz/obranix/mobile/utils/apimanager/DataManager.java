/*
 * Wraps the app's server API calls and local database lookups in static methods. Network calls get
 * an ApiService from ApiServiceFactory, either built at once from a URL, timeout and optional
 * token, or handed to a lambda by createService, and report back through a ResponseCallback.
 * Session data such as credentials, language, current server and tokens is read from and written
 * to AccountManager. Print uploads use RxJava: each file or web link becomes one observable, and a
 * zip folds them all into a single UploadResult. Server and menu records are stored and queried
 * through DBFlow, and server lists are filtered by the current account username.
 */
package cz.obranix.mobile.utils.apimanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.MobileMenuItem;
import cz.obranix.mobile.model.MobileMenuItem_Table;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.model.Server_Table;
import cz.obranix.mobile.model.UploadResult;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.apimanager.exceptions.DbErrorException;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerResponseException;
import cz.obranix.mobile.utils.apimanager.exceptions.WrongSchemaException;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;
import cz.obranix.mobile.ws.PrinterUnlockResponse;
import cz.obranix.mobile.ws.requests.AccessTokenRequest;
import cz.obranix.mobile.ws.requests.LoginRequest;
import cz.obranix.mobile.ws.requests.PrinterUnlockRequest;

import io.reactivex.Observable;
import io.reactivex.Observer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class DataManager {

    /**
     * Tag for the upload log lines; the callbacks of the other requests log under their own class
     * name instead.
     */
    private static String logTag = "DataManager";
    private Server server;

    public DataManager(Server server){
        this.server = server;
    }

    /**
     * Fallback timeout for fetchServerInfo and the fixed timeout for every buildService call in
     * loginWithUrl and logout.
     */
    private static Integer defaultTimeout = 20;

    /**
     * Fetches server info without an access token; a null timeout falls back to defaultTimeout
     * (20).
     * Mutates the passed server: name is set only when it was empty, version always overwritten.
     */
    public static void fetchServerInfo(Server server, Integer timeout, final ResponseCallback<ServerInfo> callback) {
        Integer timeoutToUse = timeout == null ? defaultTimeout : timeout;

        // Retrofit runs enqueue callbacks after the answer arrives, so the server object is
        // changed only after this method has returned.
        ApiServiceFactory.buildService(server.getUrl(), timeoutToUse, null).getServerInfo(AccountManager.getLanguage()).enqueue(new Callback<ServerInfo>() {
            @Override
            public void onResponse(Call<ServerInfo> call, retrofit2.Response<ServerInfo> response) {
                if (response.isSuccessful()) {
                    ServerInfo serverInfo = response.body();
                    if (serverInfo != null) {
                        if (TextUtils.isEmpty(server.name)) {
                            server.name = serverInfo.name;
                        }
                        server.version = serverInfo.version;
                    }
                    // onSuccess also runs when the body is null, so callers must handle a null
                    // ServerInfo.
                    callback.onSuccess(serverInfo);
                } else {
                    // Every non-2xx status, 401 included, is reported as a bare
                    // ServerErrorException without the status code.
                    callback.onError(new ServerErrorException());
                }
            }

            @Override
            public void onFailure(Call<ServerInfo> call, Throwable t) {
                callback.onError(new ServerErrorException(t));
            }
        });
    }


    /**
     * Sends the stored username and password of the current account to get a new token. The
     * callback receives the token only after it has been saved.
     */
    public static void fetchAccessToken( final ResponseCallback<AccessToken> callback) {
        final Server server = AccountManager.getCurrentServer();
        String username = AccountManager.getAccountUsername();
        String password = AccountManager.getAccountPassword();


        final AccessTokenRequest accessTokenRequest = new AccessTokenRequest(username, password);

        // The request is sent only when createService passes a service to the lambda.
        ApiServiceFactory.createService(server, apiService -> requestAccessToken(accessTokenRequest, callback, apiService));

    }


    private static void requestAccessToken(AccessTokenRequest accessTokenRequest, final ResponseCallback<AccessToken> callback, ApiService apiService) {
        apiService.requestAccessToken(accessTokenRequest, AccountManager.getLanguage()).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, retrofit2.Response<AccessToken> response) {
                if (response.isSuccessful()) {
                    AccessToken accessToken = response.body();
                    // The token is stored before onSuccess runs, so code in the callback can read
                    // it back from AccountManager.
                    AccountManager.saveAccessToken(accessToken);
                    callback.onSuccess(accessToken);
                } else {
                    // A 401 means the credentials were refused and goes to onUnauthorized. Any
                    // other status reaches onError with its code and message.
                    if (response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(new ServerResponseException(response.code(), response.message()));
                    }
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                callback.onError(new ServerErrorException(t));
            }
        });
    }


    /**
     * Logs in with the stored credentials; the overload below takes explicit ones. Both pass the
     * printer through so it ends up on the returned LoginInfo.
     */
    public static void loginWithServer(Server server, String printer, final ResponseCallback<LoginInfo> callback) {
        String username = AccountManager.getAccountUsername();
        String password = AccountManager.getAccountPassword();
        loginWithUrl(server.getUrl(), username, password, printer, callback);
    }

    public static void loginWithServerCredentials(Server server, String username, String password, String printer, final ResponseCallback<LoginInfo> callback) {
        loginWithUrl(server.getUrl(), username, password, printer, callback);
    }

    public static void loginWithUrl(String serverUrl, final String accountUsername, final String accountPassword, final String accountPrinter, final ResponseCallback<LoginInfo> callback) {
        LoginRequest loginRequest = new LoginRequest(accountUsername, accountPassword, true);

        String language = AccountManager.getLanguage();
        // Built with the default timeout and no token, since no token exists before login.
        ApiServiceFactory.buildService(serverUrl, defaultTimeout, null).login(loginRequest, language).enqueue(new Callback<LoginInfo>() {
            @Override
            public void onResponse(Call<LoginInfo> call, retrofit2.Response<LoginInfo> response) {
                if (response.isSuccessful()) {
                    LoginInfo loginInfo = response.body();
                    // The password and printer are copied onto the answer because saveLoginInfo
                    // later reads loginInfo.password. A null body goes to onSuccess without them.
                    if (loginInfo != null) {
                        loginInfo.password = accountPassword;
                        loginInfo.printer = accountPrinter;
                    }
                    callback.onSuccess(loginInfo);
                } else {
                    if (response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(new ServerResponseException(response.code(), response.message()));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginInfo> call, Throwable t) {
                callback.onError(new ServerErrorException(t));
            }
        });
    }

    /**
     * With a valid token the local session is cleared first and the server is told afterwards. The
     * device is therefore logged out even if the request fails.
     */
    public static void logout(final ResponseCallback<Response<Void>> callback) {
        if (AccountManager.isAccessTokenValid()) {
            final Server server = AccountManager.getCurrentServer();
            // Server and token are read before AccountManager.logout so that the request is built
            // from the values held before the local logout.
            final AccessToken token = AccountManager.getAccessToken();

            AccountManager.logout();

            if (server != null && token != null) {


                // The captured token is passed to buildService, unlike the login and server-info
                // calls, which pass null.
                requestLogout(callback, ApiServiceFactory.buildService(server.getUrl(), defaultTimeout, token));


            }

        } else {
            // An invalid token is reported as a synthetic 402 error rather than calling the
            // server; the local session is cleared all the same.
            AccountManager.logout();
            callback.onError(new ServerResponseException(402, "invalid token custom"));
        }
    }


    private static void requestLogout(final ResponseCallback<Response<Void>> callback, ApiService apiService) {
        apiService.logout(AccountManager.buildUploadPart(), AccountManager.getLanguage()).enqueue(new Callback<Response<Void>>() {
            @Override
            public void onResponse(Call<Response<Void>> call, retrofit2.Response<Response<Void>> response) {
                // getClass() here is the anonymous Callback, so the log tag differs from logTag.
                Log.w(getClass().getSimpleName(), "logout: onResponse isSuccessful: " + response.isSuccessful());
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());

                } else {
                    // No 401 branch here: every non-2xx status, 401 included, goes to onError with
                    // its code.
                    callback.onError(new ServerResponseException(response.code(), response.message()));
                }
            }

            @Override
            public void onFailure(Call<Response<Void>> call, Throwable t) {
                Log.w(getClass().getSimpleName(), "logout: onFailure error: " + t.getLocalizedMessage());
                callback.onError(new ServerErrorException(t));
            }
        });
    }

    /**
     * Sends the printer stored on the given server to the unlock endpoint once createService hands
     * over a service.
     */
    public static void unlockPrinter(Server server, final ResponseCallback<PrinterUnlockResponse> callback) {

        ApiServiceFactory.createService(server, apiService -> requestPrinterUnlock(server, callback, apiService));

    }

    private static void requestPrinterUnlock(Server server, final ResponseCallback<PrinterUnlockResponse> callback, ApiService apiService) {
        apiService.unlockPrinter(new PrinterUnlockRequest(server.printer), AccountManager.getLanguage()).enqueue(new Callback<PrinterUnlockResponse>() {
            @Override
            public void onResponse(Call<PrinterUnlockResponse> call, retrofit2.Response<PrinterUnlockResponse> response) {
                if (response.isSuccessful()) {
                    PrinterUnlockResponse unlockResponse = response.body();
                    callback.onSuccess(unlockResponse);
                } else {
                    if (response.code() == 401) {
                        callback.onUnauthorized();
                    } else {
                        callback.onError(new ServerResponseException(response.code(), response.message()));
                    }
                }
            }

            @Override
            public void onFailure(Call<PrinterUnlockResponse> call, Throwable t) {
                callback.onError(new ServerErrorException(t));
            }
        });
    }

    /**
     * Uploads all items with the print metadata and emits a single UploadResult listing the titles
     * that succeeded and failed.
     */
    public static void uploadFiles(final String metadata, final ArrayList<FileListItem> items, final Observer<UploadResult> observer) {
        // Both lists are shared by every item's observable and are read only when the zip function
        // runs.
        final ArrayList<String> titleSuccessList = new ArrayList<>();
        final ArrayList<String> titleErrorList = new ArrayList<>();

        // Uploads always go to the current server from AccountManager.
        ApiServiceFactory.createService(AccountManager.getCurrentServer(), apiService -> buildUploadChain(items, metadata, titleSuccessList, titleErrorList, observer, apiService));

    }


    /**
     * Builds one observable per item and zips them. Web links run on their own scheduler; files
     * run where the zip subscribes. The success and error lists are shared and filled by side
     * effects, so they hold their final contents only when the zip function runs. An answer with
     * an error status counts as a failed upload.
     */
    private static void buildUploadChain(ArrayList<FileListItem> items, String metadata, ArrayList<String> titleSuccessList, ArrayList<String> titleErrorList, Observer<UploadResult> observer, ApiService apiService) {
        List<Observable<?>> observables = new ArrayList<>();
        for (FileListItem item : items) {
            // Web links are sent as a small generated file that holds the URL. Other items upload
            // the file from disk.
            if (item.isWebLink()) {
                Observable<Response<Void>> observable = uploadWebLink(apiService, item.getPath(), metadata)
                        .map(DataManager::requireSuccess)
                        .doOnNext(response -> logUploaded(item, titleSuccessList, response))
                        .doOnError(e -> logUploadError(titleErrorList, item, e))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.schedulers.Schedulers.io());
                // materialize turns the first event into a Notification and take(1) keeps only
                // that one, so each source gives zip exactly one item, whether an answer or an
                // error, and then completes.
                observables.add(observable.materialize().take(1));
            } else {
                // Logs the whole item as JSON before the upload starts.
                Log.e(logTag, "UPLOADING FILE START item: " + new Gson().toJson(item));
                observables.add(uploadFile(apiService, item.getFile(), metadata)
                        .map(DataManager::requireSuccess)
                        .doOnNext(response -> logUploaded(item, titleSuccessList, response))
                        .doOnError(e -> logUploadError(titleErrorList, item, e))
                        .doOnComplete(() -> logUploadComplete(item))
                        .doOnDispose(() -> logUploadDisposed(item))
                        .doOnTerminate(() -> logUploadTerminated(item))
                        .materialize().take(1)
                );
            }

        }
        // Each upload gives zip one item, its answer or its error (materialize), so a failed
        // upload no longer ends the whole zip: zip emits once when every upload has ended, with
        // both lists filled. An empty item list makes zip complete without emitting.
        Observable.zip(observables, objects -> combineUploadResults(titleSuccessList, titleErrorList, objects))
          .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(observer);

    }

    /**
     * Turns a non-2xx answer into an HttpException so that it takes the error path. For example, a
     * 500 answer throws, doOnError puts the title into the error list, and materialize delivers it
     * to zip as an error notification.
     */
    private static Response<Void> requireSuccess(Response<Void> response) {
        if (!response.isSuccessful()) {
            throw new HttpException(response);
        }
        return response;
    }

    // The lists are shared by uploads that run on different threads, so each add holds the list.
    private static void logUploaded(FileListItem item, ArrayList<String> titleSuccessList, Response<Void> response) throws Exception {
        Log.e(logTag, "doOnNext " + item.getTitle());
        synchronized (titleSuccessList) {
            titleSuccessList.add(item.getTitle());
        }
    }

    /**
     * Runs once for each failed item: HTTP errors from requireSuccess, network failures, and the
     * "not found" error for a null path or file.
     */
    private static void logUploadError(ArrayList<String> titleErrorList, FileListItem item, Throwable e) throws Exception {
        Log.e(logTag, "onError " + e.getLocalizedMessage());
        synchronized (titleErrorList) {
            titleErrorList.add(item.getTitle());
        }
    }

    private static void logUploadComplete(FileListItem item) throws Exception {
        Log.e(logTag, "onComplete " + item.getTitle());
    }

    /**
     * Logged when take(1) cancels the upload stream after its first notification, or when the zip
     * is disposed.
     */
    private static void logUploadDisposed(FileListItem item) throws Exception {
        Log.e(logTag, "doOnDispose " + item.getTitle());
    }

    private static void logUploadTerminated(FileListItem item) throws Exception {
        Log.e(logTag, "doOnTerminate " + item.getTitle());
    }

    /**
     * Ignores the notifications in objects and builds the result from the shared lists. For 3
     * items where 2 succeed and 1 gets a 500, the result holds 2 success titles and 1 error title.
     * Titles are added as each upload finishes, so their order need not match the item order. The
     * refresh flag is set on every completed zip.
     */
    private static UploadResult combineUploadResults(ArrayList<String> titleSuccessList, ArrayList<String> titleErrorList, Object[] objects) throws Exception {
        Log.e(logTag, "combined zipzip finish");
        AccountManager.setNeedRefreshAfterPrint(true);
        return new UploadResult(titleSuccessList, titleErrorList);
    }

    private static Observable<Response<Void>> uploadWebLink(ApiService apiService, String path, String metadata) {
        if (path == null) {
            return Observable.error(new Throwable("not found"));
        }
        String host;
        try {
            URL url = new URL(path);
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            host = path;
        }
        String filename = "webpage:" + host + ".myqurl";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write("url=".getBytes(Charset.forName("UTF-8")));
            bos.write(path.getBytes(Charset.forName("UTF-8")));

            RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), bos.toByteArray());
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", filename, requestFile);
            return apiService.printFileReactive(body, RequestBody.create(MediaType.parse("text/plain"), metadata), AccountManager.getLanguage());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike web links, the file is streamed from disk by OkHttp when the request body is written.
     */
    private static Observable<Response<Void>> uploadFile(ApiService apiService, File file, String metadata) {
        if (file == null) {
            return Observable.error(new Throwable("not found"));
        }
        String preparedFileName = file.getName();
        if (preparedFileName != null) {
            // Every character other than a letter, digit, dot or hyphen becomes an underscore. For
            // example, "my photo (1).jpg" becomes "my_photo__1_.jpg".
            preparedFileName = preparedFileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", preparedFileName, requestFile);
        return apiService.printFileReactive(body, RequestBody.create(MediaType.parse("text/plain"), metadata), AccountManager.getLanguage());
    }

    /**
     * Persists a successful login. A server already in the database is only marked as last used; a
     * new one is saved under the logged-in user. Then the menu, account, access token and, if
     * present, login token are stored. The password comes from the field loginWithUrl filled in.
     */
    public static void saveLoginInfo(LoginInfo loginInfo, Server server, boolean isServerSaved) {
        if (isServerSaved) {
            AccountManager.setLastUsedServerId(server.id);
        } else {
            AccountManager.saveServer(server, loginInfo.user);
        }
        AccountManager.saveMobileMenu(loginInfo.mobileMenu);
        AccountManager.saveAccount(loginInfo.user, loginInfo.password);
        AccountManager.saveAccessToken(loginInfo.accessToken);
        if (loginInfo.loginToken != null) {
            AccountManager.saveLoginToken(loginInfo.loginToken.loginToken);
        }
    }

    public static void addServerFromUri(String data, final DbCallback<Server> callback) {
        try {
            Uri u = Uri.parse(data);
            String scheme = u.getScheme();
            // The scheme check is an exact, case-sensitive match; a missing or different scheme
            // gives WrongSchemaException and nothing is saved.
            if (TextUtils.isEmpty(scheme) || !scheme.equals("myq")) {
                callback.onError(new WrongSchemaException());
                return;
            }

            // Android's Uri returns -1 when no port is given, so such a server is stored with port
            // "-1".
            int port = u.getPort();

            String ssl = u.getQueryParameter("ssl");
            String name = u.getQueryParameter("name");
            String printer = u.getQueryParameter("printer");

            final Server server = new Server();
            server.address = u.getHost();
            server.name = name;
            server.port = String.valueOf(port);
            // SSL is on only when the query value is exactly "true"; "TRUE", "1" or a missing
            // value all turn it off.
            server.useSsl = ssl != null && ssl.equals("true");
            server.user = AccountManager.getAccountUsername();
            server.printer = printer;
            server.createAndSetId();
            FlowManager.getModelAdapter(Server.class).save(server);
            callback.onSuccess(server);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(new DbErrorException(e));
        }
    }

    /**
     * limit(1) is enough because only the existence of one server for the current username
     * matters.
     */
    public static Boolean hasNoServers() {
        String username = AccountManager.getAccountUsername();
        Server server = SQLite.select().from(Server.class).where(Server_Table.User.eq(username)).limit(1).querySingle();
        return server == null;
    }


    public static Server getServerById(int serverId) {

        // querySingle returns null when no server has this uid.
        return SQLite.select().from(Server.class).where(Server_Table.uid.eq(serverId)).querySingle();

    }

    public static List<Server> getServers() {
        String username = AccountManager.getAccountUsername();
        // Only servers of the current account, sorted by name in ascending order.
        return SQLite.select().from(Server.class).where(Server_Table.User.eq(username)).orderBy(Server_Table.Name.asc()).queryList();
    }

    /**
     * Maps the resource id to its stored menu name, then looks the row up by MenuId; returns null
     * when none matches.
     */
    public static MobileMenuItem getMenuItemById(@IdRes int id) {
        String name = MobileMenuItem.getMenuItemIdName(id);
        return SQLite.select().from(MobileMenuItem.class).where(MobileMenuItem_Table.MenuId.eq(name)).querySingle();
    }

    /**
     * True only when an active network is connected and a current server is set. A null context
     * throws from requireNonNull.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Objects.requireNonNull(context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        Server currentServer = AccountManager.getCurrentServer();
        boolean hasServer = currentServer != null;

        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && hasServer;
    }

    public static void noOp() {
        return;
    }

}
