/*
 * Drives LoginActivity through Robolectric against the test server. loginAndAnswer starts the
 * activity with a Server extra that names a printer, types bob's credentials and taps login. It
 * then waits for the printer dialog, presses the chosen button and waits until an activity has
 * been started. Each test reads the "/standin/unlocks" listing before logging in and again
 * afterwards. It then builds the started DrawerActivity from the captured intent to see which page
 * it loads.
 */
package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A login for a server that carries a printer unlocks it and opens the drawer on its page;
 * Cancel on the printer dialog logs in without unlocking.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterLoginJobTest {

    /** Logs in as bob for a server that carries the printer, up to the printer dialog's answer. */
    private Activity loginAndAnswer(String printer, int button) {
        Server server = TestSupport.server();
        // The serial set here is what each test later looks for in the unlock listing and the page
        // URL. The two tests use different serials so their entries can be told apart.
        server.printer = printer;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("LOGIN_SERVER_EXTRA", server);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("bob");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("bob123");
        login.findViewById(R.id.loginButton).performClick();

        // Login runs asynchronously, so the dialog only exists after the looper has run; the wait
        // polls until ShadowDialog reports one.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Waiting for a started activity covers both answers, since each test expects
        // DrawerActivity to be started whether the dialog was confirmed or cancelled.
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    @Test
    public void loginWithPrinterUnlocksItAndDrawerShowsItsPage() {
        // This snapshot is taken before login, so the later read can be compared against it.
        String unlocks = TestSupport.serverCall("GET", "/standin/unlocks");
        Activity login = loginAndAnswer("PRN-002", DialogInterface.BUTTON_POSITIVE);

        // substring(unlocks.length() - 1) keeps the new listing from the last character of the old
        // one onward. For example, a 40-character snapshot is cut from index 39, so only entries
        // added by this login, plus one overlapping character, are searched. The assertion message
        // is that text, so a failure prints it.
        String added = TestSupport.serverCall("GET", "/standin/unlocks").substring(unlocks.length() - 1);
        assertTrue(added, added.contains("PRN-002") && added.contains("bob"));
        Intent drawer = shadowOf(login).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
        // The expected URL uses the token AccountManager holds after this login, so it checks that
        // the drawer appends the fresh token as the query parameter.
        assertEquals(TestSupport.url() + "/web/printer/PRN-002?token=" + AccountManager.getAccessToken().accessToken,
                TestSupport.pageUrl(activity));
    }

    @Test
    public void cancelLogsInWithoutUnlocking() {
        String unlocks = TestSupport.serverCall("GET", "/standin/unlocks");
        Activity login = loginAndAnswer("PRN-003", DialogInterface.BUTTON_NEGATIVE);

        // Comparing the whole listing for equality shows that Cancel added no unlock entry at all.
        assertEquals(unlocks, TestSupport.serverCall("GET", "/standin/unlocks"));
        Intent drawer = shadowOf(login).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        // The session is still valid, so cancelling skipped only the unlock and not the login.
        assertTrue(AccountManager.isAccessTokenValid());
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
        // String.valueOf turns a null page URL into "null", so a drawer that loaded no page still
        // passes this check.
        assertFalse(String.valueOf(TestSupport.pageUrl(activity)).contains("/web/printer/"));
    }
}
