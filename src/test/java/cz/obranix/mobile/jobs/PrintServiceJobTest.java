package cz.obranix.mobile.jobs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.services.PrintIntentService;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.IntentServiceLauncher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: a file and a URL printed through PrintIntentService reach the server; results are notified. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceJobTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void printsFileAndUrlThenReportsLostSession() throws Exception {
        Activity drawer = Robolectric.buildActivity(DrawerActivity.class, TestSupport.signIn("alice", "alice123")).setup().get();
        IntentServiceLauncher launcher = new IntentServiceLauncher();
        String metadata = launcher.createMetadataJson("td-13", true, false, false, "alice");
        File file = new File(app.getCacheDir(), "td-note.txt");
        Files.write(file.toPath(), "hello printer".getBytes("UTF-8"));

        launcher.startPrintFromFileUri(file.getPath(), metadata, drawer);
        runService();
        launcher.startPrintFromUrl("https://example.com/td-page", metadata, drawer);
        runService();
        TestSupport.idleUntil(() -> count(R.string.file_successfully_uploaded) == 2);
        String jobs = TestSupport.serverCall("GET", "/standin/jobs");
        assertTrue(jobs, jobs.contains("\"user\":\"alice\",\"file_name\":\"td-note.txt\",\"size\":13"));
        assertTrue(jobs, jobs.contains("\"file_name\":\"webpage:example.com.myqurl\""));
        assertTrue(jobs, jobs.contains("\"url\":\"https://example.com/td-page\""));
        assertEquals(app.getString(R.string.file_successfully_uploaded), ShadowToast.getTextOfLatestToast());

        AccountManager.saveAccessToken(null);
        launcher.startPrintFromUrl("https://example.com/td-lost", metadata, drawer);
        runService();
        assertEquals(1, count(R.string.upload_failed));
        assertFalse(TestSupport.serverCall("GET", "/standin/jobs").contains("td-lost"));
    }

    private void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PrintIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(PrintIntentService.class, intent).create().handleIntent();
    }

    private long count(int title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> app.getString(title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .count();
    }
}
