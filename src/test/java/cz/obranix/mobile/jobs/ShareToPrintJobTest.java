/*
 * Sends ACTION_SEND intents to PrintDialogActivity the way another app would, and waits until its
 * loading view is gone. print taps Print, runs by hand the UploadIntentService start that the tap
 * queued, then waits until the server reports a job whose given field has the given value. The
 * refusal test copies the server settings with server.version set to 5.2 and starts a second
 * server process from that copy on the next port. It signs in there, then checks the message shown
 * for an ordinary link and for a OneDrive link.
 */
package cz.obranix.mobile.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.PrintDialogActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.services.UploadIntentService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.printserver.PrintServerProcess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files and links shared to PrintDialogActivity reach the server; a link to a server older
 * than 5.3 and a OneDrive link are refused with their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToPrintJobTest {

    /** Another app shares to the print screen; returns once the session and server are checked. */
    private static Activity share(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted so reading the shared stream does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The caller's intent gets the action and target class here, so callers supply only the
        // type and extras.
        Activity activity = Robolectric.buildActivity(PrintDialogActivity.class,
                intent.setAction(Intent.ACTION_SEND).setClass(app, PrintDialogActivity.class)).setup().get();
        // The loading view turning GONE is the point at which the session and server checks have
        // finished.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return activity;
    }

    private static Intent link(String url) {
        // A link is shared as text/plain with the URL in EXTRA_TEXT.
        return new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
    }

    private static void print(Activity activity, String field, String value) {
        activity.findViewById(R.id.printButton).performClick();
        // The queued service intent is taken from the shadow application and the service is built
        // and started with start id 1, since the test must run it itself.
        Robolectric.buildService(UploadIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // TestSupport.job returns null until the server knows a job with that field value.
        TestSupport.idleUntil(() -> TestSupport.job(field, value) != null);
    }

    @Test
    public void sharedFileAndLinkReachServer() throws Exception {
        TestSupport.signIn("alice", "alice123");
        // The PDF is shared as a stream and should reach the server under its file name.
        print(share(new Intent().setType("application/pdf").putExtra(Intent.EXTRA_STREAM, TestSupport.document("shared.pdf"))),
                "file_name", "shared.pdf");
        print(share(link("https://example.com/handbook").putExtra(Intent.EXTRA_SUBJECT, "Handbook")),
                "url", "https://example.com/handbook");
        // A stream that cannot be read leaves the screen usable, with nothing to print.
        Activity activity = share(new Intent().setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://cz.obranix.mobile.gone")));
        // The file list stays hidden, since nothing could be read.
        assertEquals(View.GONE, activity.findViewById(R.id.file_listView).getVisibility());
    }

    @Test
    public void linkToOldServerAndOneDriveLinkAreRefused() throws Exception {
        // A stand-in that reports 5.2, the way server.properties makes the server old.
        Properties settings = new Properties();
        // The path is relative to the working directory the tests run in.
        try (Reader in = new FileReader("stubs/print-server/server.properties")) {
            settings.load(in);
        }
        // Only the version is changed; every other setting comes from the original file.
        settings.setProperty("server.version", "5.2");
        File file = new File("target/print-server-5.2.properties");
        try (Writer out = new FileWriter(file)) {
            settings.store(out, null);
        }
        Server server = TestSupport.server();
        // start is asked for the next port after the main server. The port it returns becomes this
        // Server's port.
        server.port = String.valueOf(PrintServerProcess.start(TestSupport.port() + 1, file.getPath()));
        // Signing in against the 5.2 server means the shares below are checked against that
        // version.
        TestSupport.signIn(server, "alice", "alice123");

        Activity activity = share(link("https://example.com/handbook").putExtra(Intent.EXTRA_SUBJECT, "Handbook"));
        // The link to the old server shows unsupported_format on the screen rather than in a
        // dialog.
        assertEquals(activity.getString(R.string.unsupported_format),
                ((TextView) activity.findViewById(R.id.errorMessageTextView)).getText().toString());

        activity = share(link("https://1drv.ms/b/s!AbCdEf"));
        // The OneDrive link is refused in a dialog, whose message view holds the text.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_onedrive_link_message),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }
}
