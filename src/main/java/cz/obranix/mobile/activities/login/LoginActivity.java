/*
 * Shows the login form for one server and, on success, replaces the stored session with the new
 * one and moves on. The server comes from a serialized extra or from a database id. An ONLY_LOGIN
 * extra makes it only mark the server as last used instead of saving it. After login, the old
 * session is logged out on the server, local account data is rewritten, and any printer the login
 * reported is unlocked before continuing. Finally it opens the drawer when started without a
 * result, or returns RESULT_OK to the calling activity.
 */
package cz.obranix.mobile.activities.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.Toast;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.fragments.LoginFragment;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;
import cz.obranix.mobile.ws.PrinterUnlockResponse;
import cz.obranix.mobile.ws.requests.PrinterUnlockRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity
        implements LoginFragment.LoginListener {

    /**
     * Stays null when neither extra is present, and then no login fragment is added.
     */
    private Server server = null;
    private Toolbar toolbar;
    private Boolean onlyLogin = false;

    public static void start(Context context, Server serverToLogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("LOGIN_SERVER_EXTRA", serverToLogin);
        context.startActivity(intent);
    }

    public static void startForResult(Activity activity, Server serverToLogin, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LOGIN_SERVER_EXTRA", serverToLogin);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        if (intent != null) {
            // The two extras are checked independently. When both are present, the serialized
            // server wins because it is read second.
            if(intent.hasExtra("SERVER_DATABASE_ID_EXTRA")){
                server = DataManager.getServerById(intent.getIntExtra("SERVER_DATABASE_ID_EXTRA", 0));
            } if (intent.hasExtra("LOGIN_SERVER_EXTRA")) {
                server = (Server) intent.getSerializableExtra("LOGIN_SERVER_EXTRA");
            }

            // Only the presence of the extra matters, not its value.
            onlyLogin = getIntent().hasExtra("ONLY_LOGIN_EXTRA");
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is skipped after recreation so that the restored one is kept.
        if (savedInstanceState == null && server != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, LoginFragment.newInstance(server.getUrl(), server.name, true, server.printer))
                    .commitNow();
        }
    }

    @Override
    public void onLoginSuccess(final LoginInfo loginInfo) {
        // The previous session is logged out on the server first. completeLogin runs on success,
        // server error and unauthorized alike, so a failed logout never blocks the new login.
        DataManager.logout(new ResponseCallback<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> response) {
                completeLogin(loginInfo);
            }

            @Override
            public void onError(ServerErrorException e) {
                completeLogin(loginInfo);
            }

            @Override
            public void onUnauthorized() {
                completeLogin(loginInfo);
            }
        });
    }

    public void completeLogin(LoginInfo loginInfo) {
        // Local account data is cleared before the new server, menu, credentials and tokens are
        // written.
        AccountManager.logout();
        if (onlyLogin) {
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

        // Any failure while building or showing the toast is only printed, so it cannot stop the
        // login from finishing.
        try {
            Toast.makeText(getApplicationContext(), Html.fromHtml(getString(R.string.you_logged_to_server, server.name)), Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // With a printer, continuing waits for the unlock call. A successful response passes its
        // page URL on. An unsuccessful response or a failed call continues with null after showing
        // a toast.
        if (loginInfo.printer != null) {
            unlockPrinter(server, loginInfo.printer, new Callback<PrinterUnlockResponse>() {
                @Override
                public void onResponse(Call<PrinterUnlockResponse> call, Response<PrinterUnlockResponse> response) {
                    if (response.isSuccessful()) {
                        onUnlockComplete(response.body().pageUrl);
                    } else {
                        onUnlockComplete(null);
                        Toast.makeText(getApplicationContext(), R.string.cannot_unlock_printer, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<PrinterUnlockResponse> call, Throwable t) {
                    onUnlockComplete(null);
                    Toast.makeText(getApplicationContext(), t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            onUnlockComplete(null);
        }
    }

    /**
     * getCallingActivity is non-null only when the activity was started for a result, for example
     * through startForResult. In that case the URL is dropped and the caller only receives
     * RESULT_OK.
     */
    public void onUnlockComplete(String url) {
        if (getCallingActivity() == null) {
            DrawerActivity.launchDrawer(this, url);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The request is sent from the lambda once createService supplies an ApiService for this
     * server.
     */
    private void unlockPrinter(Server server, String numPrinter, final Callback<PrinterUnlockResponse> callback) {
        ApiServiceFactory.createService(
                server,
                apiService -> sendUnlockRequest(numPrinter, callback, apiService)
        );
    }

    /**
     * enqueue runs the Retrofit call asynchronously and delivers the outcome to callback.
     */
    private static void sendUnlockRequest(String numPrinter, Callback callback, ApiService apiService){
        apiService.unlockPrinter(new PrinterUnlockRequest(numPrinter), AccountManager.getLanguage()).enqueue(callback);
    }
}
