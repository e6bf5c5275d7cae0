package cz.obranix.mobile.jobs;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.fragments.QrCodeScannerFragment;
import cz.obranix.mobile.utils.AccountManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A myq:// code, from a deep link or the drawer's scanner, finds or adds its server, logs in
 * again, unlocks the printer and opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobTest {

    private String oldToken;
    /**
     * This is the unlock listing before the test; assertPrinterPageOpens cuts the later listing at
     * this length minus one, so only new entries are searched.
     */
    private String unlocks;

    @Before
    public void signIn() {
        // Granting camera and storage permissions up front means no runtime permission request
        // interrupts the scanner or the drawer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test starts from a signed-in session, which is why the code must cause a new login
        // rather than a first one.
        TestSupport.signIn("alice", "alice123");
        oldToken = AccountManager.getAccessToken().accessToken;
        unlocks = TestSupport.serverCall("GET", "/standin/unlocks");
    }

    /** Waits for the printer's page after a new login and checks that the server unlocked it. */
    private void assertPrinterPageOpens(DrawerActivity drawer, String printer) {
        // The wait only checks for a printer path. The exact comparison follows, so a wrong serial
        // or token fails with a readable mismatch instead of a timeout.
        TestSupport.idleUntil(() -> String.valueOf(TestSupport.pageUrl(drawer)).contains("/web/printer/"));
        String token = AccountManager.getAccessToken().accessToken;
        assertNotEquals(oldToken, token);
        assertEquals(TestSupport.url() + "/web/printer/" + printer + "?token=" + token, TestSupport.pageUrl(drawer));
        assertTrue(TestSupport.serverCall("GET", "/standin/unlocks").substring(unlocks.length() - 1).contains(printer));
    }

    @Test
    public void deepLinkLogsInToStoredServerAndOpensPrinterPage() {
        // The host is localhost with the test server's port, the server signIn stored, so the code
        // should match that stored entry.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .setData(Uri.parse("myq://localhost:" + TestSupport.port() + "?printer=PRN-001"));
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, link).setup().get();
        assertPrinterPageOpens(drawer, "PRN-001");
    }

    @Test
    public void scannedCodeAddsServerAndOpensPrinterPage() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)).setup().get();
        ((NavigationView) drawer.findViewById(R.id.design_navigation_view)).getMenu()
                .performIdentifierAction(R.id.scanQRcode, 0);
        // Advancing the main looper by 400 ms lets the menu action's fragment transaction and any
        // delayed posts run before the fragment is looked up by tag.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // The scanner is the fragment placed under the drawer's content tag after the menu action.
        QrCodeScannerFragment scanner = (QrCodeScannerFragment) drawer.getSupportFragmentManager()
                .findFragmentByTag("drawerContentFragment");

        scanner.handleResult(new Result("myq://127.0.0.1:" + TestSupport.port() + "?printer=PRN-003",
                null, null, BarcodeFormat.QR_CODE));
        assertPrinterPageOpens(drawer, "PRN-003");
        // Clearing the cache makes getCurrentServer read the stored value again, which proves the
        // new server was saved as current and not only held in memory.
        AccountManager.clearCachedServer();
        assertEquals("127.0.0.1", AccountManager.getCurrentServer().address);
    }

    @Test
    public void refusedUnlockShowsErrorSerialAndNewScan() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), DrawerActivity.class)
                .setData(Uri.parse("myq://localhost:" + TestSupport.port() + "?printer=PRN-999"));
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, link).setup().get();
        // Resolving the message from resources keeps the comparison independent of the text
        // itself.
        String refused = drawer.getString(R.string.cannot_unlock_printer);
        // The null check is needed because the error view is looked up on every poll, before the
        // error screen may be in place.
        TestSupport.idleUntil(() -> drawer.findViewById(R.id.errorTextView) != null
                && refused.equals(((TextView) drawer.findViewById(R.id.errorTextView)).getText().toString()));
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.errorTextView).getVisibility());
        // The serial is formatted into the same string resource the screen uses, so the check
        // covers the format argument.
        assertEquals(drawer.getString(R.string.printer_serial_number, "PRN-999"),
                ((TextView) drawer.findViewById(R.id.serialNumberTextView)).getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.newScanButton).getVisibility());
    }
}
