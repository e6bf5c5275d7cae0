/*
 * Signs in, builds DrawerActivity, and logs out through the logout view and the confirm dialog's
 * positive button. This is done once with a fresh token and once with a token whose expiresIn is
 * set to -1. The shared helper waits for the next started activity and expects DashboardActivity.
 * It reads AccountManager only after clearing the cached server, so the checks see stored values.
 * The first test also reads the server's token list before and after, to see the token ended
 * there.
 */
package cz.obranix.mobile.jobs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.login.DashboardActivity;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.utils.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging out from the drawer ends the token on the server, clears the session (also with
 * an expired token), shows the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    @Test
    public void logoutEndsTokenClearsSessionAndShowsFirstScreen() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class,
                TestSupport.signIn("carol", "carol123")).setup().get();
        String token = AccountManager.getAccessToken().accessToken;
        // The token is listed on the server before logout, so its absence afterwards comes from
        // the logout.
        assertTrue(TestSupport.serverCall("GET", "/standin/tokens").contains(token));

        logOutAndCheckSessionCleared(drawer);
        assertFalse(TestSupport.serverCall("GET", "/standin/tokens").contains(token));
    }

    @Test
    public void logoutWithExpiredTokenStillClearsSession() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class,
                TestSupport.signIn("carol", "carol123")).setup().get();
        AccessToken expired = AccountManager.getAccessToken();
        // expiresIn of -1 is saved as the expired case, so logout has to clear the session even
        // with a token past its lifetime.
        expired.expiresIn = -1;
        AccountManager.saveAccessToken(expired);

        logOutAndCheckSessionCleared(drawer);
    }

    private static void logOutAndCheckSessionCleared(DrawerActivity drawer) {
        drawer.findViewById(R.id.logoutTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously; the start of the dashboard is the sign that it has
        // finished.
        TestSupport.idleUntil(() -> shadowOf(drawer).peekNextStartedActivity() != null);

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        // The cached server is cleared first so getCurrentServer reports what is stored, not what
        // is kept in memory.
        AccountManager.clearCachedServer();
        assertNull(AccountManager.getCurrentServer());
        assertNull(AccountManager.getAccessToken());
        // The password is reset to an empty string rather than removed, so the check compares with
        // "" instead of null.
        assertEquals("", AccountManager.getAccountPassword());
    }
}
