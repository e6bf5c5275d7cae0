package cz.obranix.mobile.jobs;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.utils.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: logging in stores the session and opens the drawer with the account and the server's menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Test
    public void loginOpensDrawerWithAccountAndMenu() {
        Intent drawer = TestSupport.signIn("alice", "alice123");
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        assertTrue(AccountManager.isAccessTokenValid());

        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
        NavigationView nav = activity.findViewById(R.id.design_navigation_view);
        assertEquals("Alice Novak", ((TextView) nav.getHeaderView(0).findViewById(R.id.userTextView)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.jobs).isVisible());
    }
}
