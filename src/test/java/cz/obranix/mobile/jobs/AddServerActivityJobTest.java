/*
 * Fills the name, address and port fields of AddServerActivity, presses next, and reads the result
 * the activity finishes with. The integer id it returns is looked up through DataManager to check
 * the stored name and URL.
 */
package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.widget.EditText;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.login.AddServerActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.apimanager.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AddServerActivity on its own saves one server and returns its id. */
@RunWith(RobolectricTestRunner.class)
public class AddServerActivityJobTest {

    @Test
    public void savesServerAndReturnsItsId() {
        AddServerActivity activity = Robolectric.buildActivity(AddServerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.serverNameEditText)).setText("Office");
        ((EditText) activity.findViewById(R.id.serverAddressEditText)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.serverPortEditText)).setText(String.valueOf(TestSupport.port()));
        activity.findViewById(R.id.nextButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // getIntExtra falls back to 0 when the id extra is absent, so a missing extra turns into a
        // lookup of id 0 rather than an exception here.
        Server saved = DataManager.getServerById(shadowOf(activity).getResultIntent().getIntExtra("SERVER_DATABASE_ID_EXTRA", 0));
        assertEquals("Office", saved.name);
        // The stored URL is the typed address and port behind an https scheme, although no scheme
        // was typed.
        assertEquals("https://127.0.0.1:" + TestSupport.port(), saved.getUrl());
    }
}
