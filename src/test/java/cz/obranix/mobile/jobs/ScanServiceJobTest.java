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
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ScanService follows a stand-in scan to completion, saves the user's own PDF and says so. */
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

        ServiceController<ScanService> service = follow(scan, 7, R.string.scan_finished);
        File pdf = new File(app.getExternalFilesDir(null), id + ".pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "UTF-8").substring(0, 4));
        assertFalse(new File(app.getExternalFilesDir(null), other + ".pdf").exists());
        assertEquals(7, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void refusedDownloadEndsInErrorAndStops() throws Exception {
        // carol has no completed scan of her own, so the server refuses her the download.
        TestSupport.signIn("carol", "carol123");
        String scan = TestSupport.serverCall("POST", "/standin/scans?printer=PRN-001&user=bob");
        ServiceController<ScanService> service = follow(scan, 8, R.string.scan_error);
        assertEquals(8, shadowOf(service.get()).getStopSelfId());
    }

    /**
     * Starts the service with a scan response and waits until its notification has the title; the
     * service's own thread polls with real sleeps (2 s, 5 s, 5 s), then waits 5 s for the download.
     */
    private static ServiceController<ScanService> follow(String scan, int startId, int title) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ScanService.class).putExtra("scanResponse", scan);
        ServiceController<ScanService> service = Robolectric.buildService(ScanService.class, intent).create().startCommand(0, startId);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 60000;
        Notification last;
        while (!app.getString(title).equals(String.valueOf((last = shadowOf(nm).getNotification(startId)) == null ? null
                : last.extras.getCharSequence(Notification.EXTRA_TITLE))) || !shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("scan not followed to its end", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        return service;
    }

    private static String scanId(String scan) {
        return scan.replaceAll(".*\"scan\":\\{\"id\":\"([^\"]+)\".*", "$1");
    }
}
