/*
 * Follows the print-file path from the drawer. The print menu item starts PrintFilesActivity, and
 * its PrintDialogFragment dialog launches a chooser for documents. The dialog takes back a
 * ClipData of three Uris and reports the one it cannot accept. On Print it starts
 * UploadIntentService, which the test runs by hand before checking the job the server stored with
 * its metadata. A second test saves a different password and no token, opens the same dialog, and
 * waits for the cannot-login error in place of loading. Both tests grant storage read and write
 * permissions first.
 */
package cz.obranix.mobile.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.PrintFilesActivity;
import cz.obranix.mobile.fragments.PrintDialogFragment;
import cz.obranix.mobile.model.User;
import cz.obranix.mobile.services.UploadIntentService;
import cz.obranix.mobile.utils.AccountManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Documents picked in the print dialog of the drawer reach the server with the chosen
 * options; the unsupported one is reported, and so is the uploaded name.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintFilesJobTest {

    @Test
    public void pickedDocumentsAreUploadedWithOptions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, TestSupport.signIn("alice", "alice123")).setup().get();
        // performMenuItem only records the started activity, so PrintFilesActivity is then built
        // from that recorded intent.
        drawer.performMenuItem(R.id.printFile);
        ActivityController<PrintFilesActivity> controller =
                Robolectric.buildActivity(PrintFilesActivity.class, shadowOf(drawer).getNextStartedActivity()).setup();
        PrintFilesActivity activity = controller.get();
        // The dialog is found through the fragment tag printFilesDialog, so renaming that tag
        // breaks the lookup.
        AlertDialog dialog = (AlertDialog) ((PrintDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("printFilesDialog")).getDialog();

        dialog.findViewById(R.id.selectFileButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser; the inner intent under EXTRA_INTENT is the
        // ACTION_OPEN_DOCUMENT request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picker covers the dialog, hands back two documents and one that cannot be read, and
        // the dialog comes back.
        controller.pause().stop();
        // ClipData starts with the .xyz document, then adds a PDF, then a Uri under an authority
        // no document was created for.
        ClipData picked = ClipData.newRawUri("", TestSupport.document("notes.xyz"));
        picked.addItem(new ClipData.Item(TestSupport.document("drawer-report.pdf")));
        picked.addItem(new ClipData.Item(Uri.parse("content://cz.obranix.mobile.gone")));
        // The read-grant flag goes with the returned Uris, as a document picker's result carries
        // it.
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // The picked Uris are handled in the background; the loading view going GONE marks the
        // end.
        TestSupport.idleUntil(() -> dialog.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        // The report dialog is read only after the activity resumes, matching the picker closing
        // before the dialog comes back.
        controller.restart().resume();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the unsupported notes.xyz is looked for in the report message.
        assertTrue(((TextView) report.findViewById(android.R.id.message)).getText().toString().contains("notes.xyz"));

        ((EditText) dialog.findViewById(R.id.copiesEditText)).setText("3");
        ((CheckBox) dialog.findViewById(R.id.duplexCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.monochromeCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.ecoModeCheckBox)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.projectSpinner)).setSelection(2); // Research
        // idle() runs what the click left on the main looper before the started service is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The recorded service intent is replayed into a built UploadIntentService, and
        // startCommand runs it.
        Robolectric.buildService(UploadIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The drawer shows the uploaded names a few seconds after the upload.
        TestSupport.idleUntil(() -> {
            // Each poll moves the clock one second, so the toast that follows the upload after a
            // delay appears within a few polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.getTextOfLatestToast().contains("drawer-report.pdf");
        });
        // Options are stored as strings: checked boxes become "1", copies the typed 3, and project
        // the value "2" for the spinner item at position 2.
        assertEquals("{\"duplex\":\"1\",\"copies\":\"3\",\"forceMono\":\"1\",\"forceEcoMode\":\"1\",\"project\":\"2\"}",
                TestSupport.job("file_name", "drawer-report.pdf").get("metadata"));
        // The unsupported document never became a job.
        assertNull(TestSupport.job("file_name", "notes.xyz"));
    }

    @Test
    public void refusedStoredPasswordShowsLoginError() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, TestSupport.signIn("alice", "alice123")).setup().get();
        // A User holding only the username is saved with a different password and no token, so the
        // dialog has to sign in again with credentials the server refuses.
        User user = new User();
        user.username = "alice";
        AccountManager.saveAccount(user, "changed-elsewhere");
        AccountManager.saveAccessToken(null);
        drawer.performMenuItem(R.id.printFile);
        PrintFilesActivity activity = Robolectric.buildActivity(PrintFilesActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ((PrintDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("printFilesDialog")).getDialog();

        // The error view turning visible marks the failed sign-in; the loading view must be hidden
        // by then.
        TestSupport.idleUntil(() -> dialog.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.loadingView).getVisibility());
        assertEquals(app.getString(R.string.cannot_login_to_server),
                ((TextView) dialog.findViewById(R.id.errorMessageTextView)).getText().toString());
    }
}
