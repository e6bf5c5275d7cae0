package cz.obranix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.Gson;

import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.fragments.WebViewFragment;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.printserver.PrintServerProcess;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the stand-in print server from stubs/, the main looper run until the
 * server's answers have arrived, and a login through the app's own login screen.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in print server (once per JVM) and gives its port. */
    public static int port() {
        return PrintServerProcess.start();
    }

    public static String url() {
        return "https://localhost:" + port();
    }

    /** A server record of the stand-in, as AddServerFragment makes one. */
    public static Server server() {
        Server server = new Server();
        server.address = "localhost";
        server.port = String.valueOf(port());
        server.useSsl = true;
        server.name = "Stand-in Print Server";
        server.version = "8.2.1";
        return server;
    }

    /**
     * Runs the main looper until the condition holds: Retrofit hands its answers to the main
     * thread, as on a device.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A call of the stand-in's own (e.g. GET /standin/jobs), read as text. */
    public static String serverCall(String method, String path) {
        Request request = new Request.Builder().url(url() + path)
                .method(method, method.equals("GET") ? null : RequestBody.create(null, new byte[0]))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in through LoginActivity and LoginFragment as a user does, and returns the activity
     * that the app started next (the drawer's intent).
     */
    public static Intent signIn(String username, String password) {
        return signIn(server(), username, password);
    }

    public static Intent signIn(Server server, String username, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("LOGIN_SERVER_EXTRA", server);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertNotNull(AccountManager.getCurrentServer());
        return shadowOf(login).getNextStartedActivity();
    }

    /** The URL that the drawer's WebViewFragment loaded, or null while another fragment shows. */
    public static String pageUrl(FragmentActivity drawer) {
        Fragment fragment = drawer.getSupportFragmentManager().findFragmentByTag("drawerContentFragment");
        return fragment instanceof WebViewFragment ? shadowOf((WebView) fragment.getView()).getLastLoadedUrl() : null;
    }

    /** A file of the app's storage as a picker or a sharing app hands it over: a content Uri of the app's documents provider. */
    public static Uri document(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), ("content of " + name).getBytes());
        return DocumentsContract.buildDocumentUri("cz.mobilesoft.myqbase", file.getAbsolutePath());
    }

    /** The print job the stand-in stores (GET /standin/jobs) whose field has the value, or null. */
    public static Map<?, ?> job(String field, String value) {
        for (Map<?, ?> job : new Gson().fromJson(serverCall("GET", "/standin/jobs"), Map[].class)) {
            if (value.equals(job.get(field))) {
                return job;
            }
        }
        return null;
    }
}
