/*
 * Checks one successful and one refused sign-in. The first test takes the intent that
 * TestSupport.signIn returns, builds DrawerActivity from it, and reads the account name and menu
 * from the navigation view. The second builds LoginActivity for a server, types a wrong password
 * and waits for the error text. It then checks that AccountManager holds no server and no valid
 * token, and that no activity was started.
 */
package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.utils.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in stores the session and opens the drawer with the account and the server's menu;
 * a wrong password shows "invalid user or password" and stores nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Test
    public void loginOpensDrawerWithAccountAndMenu() {
        Intent drawer = TestSupport.signIn("alice", "alice123");
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        // A valid token is already stored before the drawer is built.
        assertTrue(AccountManager.isAccessTokenValid());

        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
        NavigationView nav = activity.findViewById(R.id.design_navigation_view);
        // The header shows the account's full name, not the username typed at login.
        assertEquals("Alice Novak", ((TextView) nav.getHeaderView(0).findViewById(R.id.userTextView)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.jobs).isVisible());
    }

    @Test
    public void wrongPasswordShowsErrorAndStoresNothing() {
        // Clears the server AccountManager keeps in memory, so the null check below reflects what
        // the failed login stored.
        AccountManager.clearCachedServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("LOGIN_SERVER_EXTRA", TestSupport.server());
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("alice");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        TextView error = login.findViewById(R.id.errorTextView);
        // The login answer arrives asynchronously; the test idles until the error view is actually
        // shown.
        TestSupport.idleUntil(() -> error.isShown());

        assertEquals(login.getString(R.string.invalid_user_or_password), error.getText().toString());
        // A refused login saves nothing: no server, no valid token and no next screen.
        assertNull(AccountManager.getCurrentServer());
        assertFalse(AccountManager.isAccessTokenValid());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
