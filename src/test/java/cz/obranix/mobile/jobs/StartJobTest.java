/*
 * Checks two start paths. First, the launcher intent resolves to DashboardActivity, whose form
 * starts with an empty address and AccountManager.securePort as the port, and enables Next only
 * once an address is typed. Second, values written to the default plain preferences are moved into
 * AccountManager's storage when Application.onCreate runs again, leaving the plain preferences
 * empty.
 */
package cz.obranix.mobile.jobs;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.login.DashboardActivity;
import cz.obranix.mobile.utils.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher screen shows the add-server form; legacy plain preferences move into the secure ones. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launcherShowsAddServerForm() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so it follows the manifest's launcher
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DashboardActivity.class.getName(), launch.getComponent().getClassName());

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();
        EditText address = activity.findViewById(R.id.serverAddressEditText);
        assertEquals("", address.getText().toString());
        assertEquals(AccountManager.securePort, ((EditText) activity.findViewById(R.id.serverPortEditText)).getText().toString());
        // With the address empty, Next starts disabled even though the port is filled.
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
        address.setText("localhost");
        // Next becomes enabled as soon as the text is set, with no looper idling in between.
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void legacyPreferencesMoveIntoSecurePreferences() {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the values are present before onCreate reads them.
        plain.edit().putString("accountUsername", "alice").putString("accountPassword", "alice123")
                .putString("accessToken", "old").putLong("accessTokenExpires", Long.MAX_VALUE)
                .putString("lastUsedServer", "localhost8080alice").commit();

        // The Application starts again, as the app does in a new process after an update: the
        // test's own start has already marked the transfer done, an updated app has not.
        AccountManager.setPreferencesSecured(false);
        // Calling onCreate again on the same Application runs the transfer that
        // setPreferencesSecured(false) re-enabled.
        RuntimeEnvironment.getApplication().onCreate();

        assertTrue(AccountManager.hasCredentials());
        assertEquals("alice", AccountManager.getAccountUsername());
        // The id written as "localhost8080alice" comes back as "localhost8090alice", so the
        // transfer rewrites the port part of the id from 8080 to 8090.
        assertEquals("localhost8090alice", AccountManager.getLastUsedServerId());
        assertEquals("old", AccountManager.getAccessToken().accessToken);
        // The moved token keeps its value but is not valid, even though its expiry was written as
        // Long.MAX_VALUE.
        assertFalse(AccountManager.isAccessTokenValid());
        // Every plain key is removed once the transfer is done.
        assertTrue(plain.getAll().isEmpty());
    }
}
