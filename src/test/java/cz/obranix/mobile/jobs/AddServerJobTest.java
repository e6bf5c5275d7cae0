/*
 * Drives DashboardActivity, the first screen, along three paths. Submitting an address and port
 * leads to LoginActivity carrying the server's fetched details. Picking a server stored by an
 * earlier sign-in goes through ServersActivity. An address that fails the URL check is rejected.
 * The submit helper builds a fresh activity each time, fills both fields and clicks next. The
 * server lookup runs asynchronously, so the first test idles until an activity start is recorded.
 */
package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.ServersActivity;
import cz.obranix.mobile.activities.login.DashboardActivity;
import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Address and port on the first screen, typed or picked from the stored servers, lead to the
 * login screen for that server. The app's
 * web-URL check (Patterns.WEB_URL) takes no bare "localhost", so the stand-in is reached as 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AddServerJobTest {

    /**
     * Returns the activity right after the click; any work the click started may still be pending.
     */
    private DashboardActivity submit(String address, String port) {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.serverAddressEditText)).setText(address);
        ((EditText) activity.findViewById(R.id.serverPortEditText)).setText(port);
        activity.findViewById(R.id.nextButton).performClick();
        return activity;
    }

    @Test
    public void nextFetchesServerInfoAndOpensLogin() {
        DashboardActivity activity = submit("127.0.0.1", String.valueOf(TestSupport.port()));
        // peek leaves the intent queued, so the getNextStartedActivity call that follows still
        // returns it.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The name and version in the server extra come from the server's info response, not from
        // anything typed.
        Server server = (Server) login.getSerializableExtra("LOGIN_SERVER_EXTRA");
        assertEquals("https://127.0.0.1:" + TestSupport.port(), server.getUrl());
        assertEquals("Stand-in Print Server", server.name);
        assertEquals("8.2.1", server.version);
    }

    @Test
    public void selectServerShowsForStoredServersAndPickingOneGoesOnWithIt() {
        // With nothing stored yet, the select button is hidden. This check has to run before
        // signIn stores a server.
        assertEquals(View.GONE, Robolectric.buildActivity(DashboardActivity.class).setup().get()
                .findViewById(R.id.selectServerButton).getVisibility());
        Server stored = TestSupport.server();
        // The address is set before signIn so the stored entry carries it, and that is the value
        // the picker later puts back into the field.
        stored.address = "127.0.0.1";
        TestSupport.signIn(stored, "alice", "alice123");

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View select = activity.findViewById(R.id.selectServerButton);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // ServersActivity is built from the very intent the dashboard started it with, so it runs
        // as that request.
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, pick.intent).setup().get();
        ((ListView) servers.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // The picked result is passed back by hand: the list activity's result intent is delivered
        // to the dashboard for the recorded request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(servers).getResultIntent());

        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.serverAddressEditText)).getText().toString());
        // The port field gets the stored server's port as text, compared directly with its port
        // value.
        assertEquals(stored.port, ((EditText) activity.findViewById(R.id.serverPortEditText)).getText().toString());
    }

    @Test
    public void addressThatIsNoWebUrlShowsServerNotAvailable() {
        // The space and colon keep this address from matching Patterns.WEB_URL, so it is rejected
        // and the server-not-available dialog appears instead of a login screen.
        DashboardActivity activity = submit("no such:host", "8090");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.server_not_available),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
