package cz.obranix.mobile.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.services.ScanService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: ScanService follows a stand-in scan to completion, saves the user's own PDF and says so. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceJobTest {

    @Test
    public void followsScanAndSavesPdf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("alice", "alice123");
        String scan = TestSupport.serverCall("POST", "/standin/scans?printer=PRN-001&user=alice");
        String id = scanId(scan);
        // Another user's scan, completed later, is not alice's to download.
        String other = scanId(TestSupport.serverCall("POST", "/standin/scans?printer=PRN-001&user=bob"));
        for (int poll = 0; poll < 6; poll++) {
            TestSupport.serverCall("GET", "/api/v3/printers/PRN-001/scans/" + other);
        }

        Intent intent = new Intent(app, ScanService.class).putExtra("scanResponse", scan);
        Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 7);

        // The service's own thread polls with real sleeps (2 s, 5 s, 5 s): wait for its last word.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String finished = app.getString(R.string.scan_finished);
        long deadline = System.currentTimeMillis() + 60000;
        Notification last;
        while (!finished.equals(String.valueOf((last = shadowOf(nm).getNotification(7)) == null ? null
                : last.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
            assertTrue("scan not finished", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        File pdf = new File(app.getExternalFilesDir(null), id + ".pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "UTF-8").substring(0, 4));
        assertFalse(new File(app.getExternalFilesDir(null), other + ".pdf").exists());
    }

    private static String scanId(String scan) {
        return scan.replaceAll(".*\"scan\":\\{\"id\":\"([^\"]+)\".*", "$1");
    }
}
