package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.ServersActivity;
import cz.obranix.mobile.activities.login.AddServerActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.apimanager.DataManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server list (in ServersActivity and in the drawer) with alice's stored servers: the
 * stand-in, and "Closed" on a port where nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersJobTest {

    /**
     * This is the intent signIn returns; editAndRemoveInTheDrawer starts DrawerActivity with it.
     */
    private Intent drawer;
    private Server standIn;

    @Before
    public void storeServers() {
        drawer = TestSupport.signIn("alice", "alice123");
        // The current server is captured right after sign-in, before any test changes it; its id
        // is compared after a tap connects.
        standIn = AccountManager.getCurrentServer();
        Server closed = new Server();
        closed.address = "127.0.0.1";
        closed.port = "1";
        closed.useSsl = true;
        closed.name = "Closed";
        // The server gets an id tied to alice before save() stores it.
        closed.createAndSetId("alice");
        closed.save();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * getView with a null convertView builds a fresh row from the adapter's current data. Reading
     * which resource the indicator drawable was created from shows the status colour without
     * rendering.
     */
    private static int dot(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.indicatorImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsStatesAndTapConnectsWithStoredCredentials() {
        // Clearing the last-used server and the token means the tap has to connect and log in
        // again from the stored credentials.
        AccountManager.setLastUsedServerId(null);
        AccountManager.saveAccessToken(null);
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ListView list = list(activity);
        // The wait ends once every stored server has a lastState; idling then lets the resulting
        // list updates run before rows are read.
        TestSupport.idleUntil(() -> DataManager.getServers().stream().allMatch(s -> s.lastState != null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed", ((Server) list.getItemAtPosition(1)).name);
        assertEquals(R.drawable.dot_red, dot(list, 1));
        assertEquals(R.drawable.dot_green, dot(list, 2));

        // Position 2 is the row with the green dot, the signed-in server; the activity finishes
        // after its login, which the next line waits for.
        list.performItemClick(null, 2, 0);
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The tapped server becomes the last used one, matching the id captured in storeServers.
        assertEquals(standIn.id, AccountManager.getLastUsedServerId());
        assertTrue(AccountManager.isAccessTokenValid());
    }

    @Test
    public void scannedCodeAddsServerAndConnects() {
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        activity.findViewById(R.id.scanQrCodeButton).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        String code = "myq://127.0.0.1:" + TestSupport.port() + "?ssl=true";
        // receiveResult passes the scanner's result to the activity as if the scanner had
        // returned, without running it.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("QR_CODE_ACTIVITY_DATA_KEY", code));

        TestSupport.idleUntil(activity::isFinishing);
        // The connect stores the name and version the server gave.
        Server scanned = DataManager.getServerById(AccountManager.getCurrentServer().uid);
        assertEquals("Stand-in Print Server", scanned.name);
        assertEquals("8.2.1", scanned.version);
        // The ssl=true in the code makes the stored URL https.
        assertEquals("https://127.0.0.1:" + TestSupport.port(), scanned.getUrl());
        // There is one server more than the two that storeServers leaves stored.
        assertEquals(3, DataManager.getServers().size());
    }

    @Test
    public void pickModeReturnsAddressAndPort() {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ServersActivity.class)
                .putExtra(ServersActivity.PICK_MODE_EXTRA, true);
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class, pick).setup().get();
        // In pick mode, tapping a row returns its address and port and finishes synchronously. The
        // expected port "1" shows that row 2 is "Closed" here.
        list(activity).performItemClick(null, 2, 0);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.1", result.getStringExtra(ServersActivity.RESULT_ADDRESS_EXTRA));
        assertEquals("1", result.getStringExtra(ServersActivity.RESULT_PORT_EXTRA));
    }

    /** Opens the row's popup menu and picks the item, as a user does. */
    private static void choose(ListView list, int position, int itemId) {
        // The second of looper time after the status checks lets the rows lay out; getChildAt only
        // returns children that have been laid out.
        TestSupport.idleUntil(() -> DataManager.getServers().stream().allMatch(s -> s.lastState != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.getChildAt(position).findViewById(R.id.popupButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The popup's content is a ListView whose items are the MenuItems.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by id rather than by position, so the menu's order does not
            // matter; there is no break, so every matching item would be clicked.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
    }

    @Test
    public void editAndRemoveInTheDrawer() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
        // This opens the servers page inside the drawer; the extra looper time lets its list fill.
        activity.performMenuItem(R.id.servers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = list(activity);
        // The server is kept so its uid can be checked after the rename and after the removal.
        Server closed = (Server) list.getItemAtPosition(2);

        choose(list, 2, R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        AddServerActivity editor = Robolectric.buildActivity(AddServerActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.serverNameEditText)).setText("Renamed");
        editor.findViewById(R.id.nextButton).performClick();
        // The editor was built on its own, so its result is handed back to the drawer by hand.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Renamed", DataManager.getServerById(closed.uid).name);
        // The visible row is renamed too, not only the stored record.
        assertEquals("Renamed", ((Server) list.getItemAtPosition(2)).name);

        choose(list, 2, R.id.action_remove);
        assertNull(DataManager.getServerById(closed.uid));
        // After the removal, the record is gone and the list has two rows left.
        assertEquals(2, list.getCount());
    }
}
