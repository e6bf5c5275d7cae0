/*
 * Opens DrawerActivity from a signed-in intent and selects menu items through the NavigationView.
 * After each selection it checks the checked state, the page the WebView loads and the toolbar
 * title. It then fills the shown WebView's history by hand and presses back twice: the first press
 * goes back one page in the WebView, and the second finishes the activity.
 */
package cz.obranix.mobile.jobs;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.utils.AccountManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web menu item opens the server's page with its title; back goes back in the page first. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {

    @Test
    public void menuItemOpensItsPageAndBackGoesBackInThePageFirst() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class,
                TestSupport.signIn("alice", "alice123")).setup().get();
        NavigationView nav = drawer.findViewById(R.id.design_navigation_view);
        // Only the item whose page shows is highlighted.
        for (int id : new int[]{R.id.jobs, R.id.printers, R.id.jobs}) {
            nav.getMenu().performIdentifierAction(id, 0);
            // Advances the main looper's clock by 400 ms so work the menu action left for later
            // runs before state is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            for (int i = 0; i < nav.getMenu().size(); i++) {
                MenuItem item = nav.getMenu().getItem(i);
                // The item's title is the assertion message, naming the item whose checked state
                // was wrong.
                assertEquals(String.valueOf(item.getTitle()), item.getItemId() == id, item.isChecked());
            }
        }

        // The page URL carries the login token as a query parameter after the server URL and path.
        String jobsPage = TestSupport.url() + "/web/jobs?token=" + AccountManager.getLoginToken();
        assertEquals(jobsPage, TestSupport.pageUrl(drawer));
        assertEquals("Jobs", ((TextView) drawer.findViewById(R.id.toolbarTitleTextView)).getText().toString());

        // The content fragment's root view is cast straight to WebView.
        WebView web = (WebView) drawer.getSupportFragmentManager().findFragmentByTag("drawerContentFragment").getView();
        ShadowWebView page = shadowOf(web);
        // Two history entries give the WebView a page to return to, so the first back press steps
        // to jobsPage instead of closing the drawer.
        page.pushEntryToHistory(jobsPage);
        page.pushEntryToHistory(TestSupport.url() + "/web/jobs/1");
        drawer.onBackPressed();
        assertEquals(jobsPage, web.getOriginalUrl());
        assertFalse(drawer.isFinishing());

        // With the history at its first entry, back falls through to the activity and finishes it.
        drawer.onBackPressed();
        assertTrue(drawer.isFinishing());
    }
}
