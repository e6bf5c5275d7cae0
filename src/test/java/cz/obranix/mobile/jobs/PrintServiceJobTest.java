/*
 * Uses IntentServiceLauncher to start PrintIntentService for a document Uri, a file Uri and a web
 * URL, and runs each recorded service intent by hand with runService. Successes and failures are
 * counted from posted notifications whose title matches a string resource. After the three prints
 * succeed and the server lists them, the token is cleared twice so that a file print and a URL
 * print fail. printAgain then opens each failure's notification in the drawer and lets
 * PrintFilesActivity show the print dialog. It changes copies, survives a stop and restart, and
 * sends the upload through UploadIntentService until the server lists the job.
 */
package cz.obranix.mobile.jobs;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.PrintFilesActivity;
import cz.obranix.mobile.fragments.PrintDialogFragment;
import cz.obranix.mobile.services.PrintIntentService;
import cz.obranix.mobile.services.UploadIntentService;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.IntentServiceLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File Uris and a URL printed through PrintIntentService reach the server; results are
 * notified, and a failed print comes back from its notification into the print dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceJobTest {

    /**
     * Application context used to read string resources and to reach the notification service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void printsFileUrisAndUrlThenRetriesWhatFailed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DrawerActivity> drawer =
                Robolectric.buildActivity(DrawerActivity.class, TestSupport.signIn("alice", "alice123")).setup();
        IntentServiceLauncher launcher = new IntentServiceLauncher();
        // The same metadata string is used for every print below, including the retries.
        String metadata = launcher.createMetadataJson("td-13", true, false, false, "alice");
        File file = new File(app.getCacheDir(), "td-note.txt");
        // The text is 13 bytes in UTF-8, which is the size the server must report for this job.
        Files.write(file.toPath(), "hello printer".getBytes("UTF-8"));

        // Each start is followed by runService, which takes the next recorded service intent and
        // requires it to be for PrintIntentService.
        launcher.startPrintFromFileUri(TestSupport.document("td-doc.txt").toString(), metadata, drawer.get());
        runService();
        launcher.startPrintFromFileUri(Uri.fromFile(file).toString(), metadata, drawer.get());
        runService();
        launcher.startPrintFromUrl("https://example.com/td-page", metadata, drawer.get());
        runService();
        // Three success notifications, one per print; the uploads finish asynchronously, so the
        // test idles until all three are posted.
        TestSupport.idleUntil(() -> count(R.string.file_successfully_uploaded) == 3);
        String jobs = TestSupport.serverCall("GET", "/standin/jobs");
        assertTrue(jobs, jobs.contains("\"user\":\"alice\",\"file_name\":\"td-note.txt\",\"size\":13"));
        assertTrue(jobs, jobs.contains("\"file_name\":\"td-doc.txt\""));
        // A URL print is stored under a file name made from its host plus a fixed suffix, and
        // keeps the URL itself as a separate field.
        assertTrue(jobs, jobs.contains("\"file_name\":\"webpage:example.com.myqurl\""));
        assertTrue(jobs, jobs.contains("\"url\":\"https://example.com/td-page\""));
        // The local file is still on disk after its upload.
        assertTrue(file.exists());
        assertEquals(app.getString(R.string.file_successfully_uploaded), ShadowToast.getTextOfLatestToast());

        // Without a session both fail; each comes back into the dialog from its notification.
        AccountManager.saveAccessToken(null);
        launcher.startPrintFromFileUri(TestSupport.document("td-retry.txt").toString(), metadata, drawer.get());
        runService();
        TestSupport.idleUntil(() -> count(R.string.upload_failed) == 1);
        // printAgain restores a session on its own: it waits until Print is enabled and the token
        // is valid again.
        printAgain(drawer, "td-retry.txt");

        // Cleared again because the retry above left a valid token behind.
        AccountManager.saveAccessToken(null);
        launcher.startPrintFromUrl("https://example.com/td-lost", metadata, drawer.get());
        runService();
        // The URL print adds the second failure notification, and the server has no job for it
        // yet.
        assertEquals(2, count(R.string.upload_failed));
        assertFalse(TestSupport.serverCall("GET", "/standin/jobs").contains("td-lost"));
        printAgain(drawer, "https://example.com/td-lost");
    }

    private void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PrintIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's handling of the intent directly on the test thread.
        Robolectric.buildIntentService(PrintIntentService.class, intent).create().handleIntent();
    }

    /** Taps the latest failure notification; the print dialog holds what failed, and Print sends it. */
    private void printAgain(ActivityController<DrawerActivity> drawer, String title) {
        List<Notification> failed = titled(R.string.upload_failed);
        // The newest failure's PendingIntent is delivered to the drawer as a new intent, which
        // makes the drawer start PrintFilesActivity.
        drawer.newIntent(shadowOf(failed.get(failed.size() - 1).contentIntent).getSavedIntent());
        ActivityController<PrintFilesActivity> controller = Robolectric.buildActivity(PrintFilesActivity.class,
                shadowOf(drawer.get()).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ((PrintDialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("printFilesDialog")).getDialog();
        // Print must be enabled and a session valid again before copies are edited.
        TestSupport.idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() && AccountManager.isAccessTokenValid());
        // Copies the user changed outlast the dialog going to the background and back.
        ((EditText) dialog.findViewById(R.id.copiesEditText)).setText("2");
        // A full pause, stop, restart and resume without recreating the activity; the field must
        // still read 2 afterwards.
        controller.pause().stop().restart().resume();
        assertEquals("2", ((EditText) dialog.findViewById(R.id.copiesEditText)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadIntentService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadIntentService.class, upload).create().startCommand(0, 1);
        // Waits until the server's job list contains the failed file name or URL, passed in as
        // title.
        TestSupport.idleUntil(() -> TestSupport.serverCall("GET", "/standin/jobs").contains(title));
    }

    private List<Notification> titled(int title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Filters all posted notifications by EXTRA_TITLE against the resource string;
        // String.valueOf turns a missing title into "null", so it does not match.
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> app.getString(title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .collect(Collectors.toList());
    }

    private long count(int title) {
        return titled(title).size();
    }
}
