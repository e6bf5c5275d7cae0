/*
 * Shows ErrorDialogFragment in a bare host activity once per ErrorType value, checks which views
 * are visible and what text they hold, and dismisses it before the next type. It then reopens the
 * dialog as LOADING and switches it to GENERIC with setError on the live dialog. Each round shows
 * the dialog through the support fragment manager and forces the pending transaction, so the view
 * exists before it is inspected.
 */
package cz.obranix.mobile.fragments;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.ErrorDialogFragment.ErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The full-screen error panel opens for every ErrorType with that type's views. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFragmentTest {

    @Test
    public void opensForEachTypeWithItsViews() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (ErrorType type : ErrorType.values()) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(type, null, "PRN-001");
            dialog.show(host.getSupportFragmentManager(), ErrorDialogFragment.TAG);
            // show only queues a fragment transaction; without running it here, getDialog and
            // getView would still be null for the checks below.
            host.getSupportFragmentManager().executePendingTransactions();
            assertTrue(dialog.getDialog().isShowing());
            View view = dialog.getView();
            int progress = view.findViewById(R.id.loadingView).getVisibility();
            TextView primary = view.findViewById(R.id.textView);
            TextView secondary = view.findViewById(R.id.textView2);
            TextView button = view.findViewById(R.id.button);
            // LOADING shows the progress view alone. Every other type hides it and puts the third
            // newInstance argument into the secondary text.
            if (type == ErrorType.LOADING) {
                assertEquals(View.VISIBLE, progress);
                assertEquals(View.GONE, primary.getVisibility());
                assertEquals(View.GONE, secondary.getVisibility());
                assertEquals(View.GONE, button.getVisibility());
            } else {
                assertEquals(View.GONE, progress);
                assertEquals("PRN-001", secondary.getText().toString());
            }
            // For QR_UNLOCK the same argument also fills the primary text, and the button reads
            // New scan.
            if (type == ErrorType.QR_UNLOCK) {
                assertEquals("PRN-001", primary.getText().toString());
                assertEquals("New scan", button.getText().toString());
            }
            dialog.dismiss();
        }

        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(ErrorType.LOADING, null, null);
        dialog.show(host.getSupportFragmentManager(), ErrorDialogFragment.TAG);
        host.getSupportFragmentManager().executePendingTransactions();
        // setError on a dialog that is already showing must bring all three views back from GONE,
        // so the switch has to update the existing views in place.
        dialog.setError(ErrorType.GENERIC, "Error", "PRN-001");
        for (int id : new int[]{R.id.textView, R.id.textView2, R.id.button}) {
            assertEquals(View.VISIBLE, dialog.getView().findViewById(id).getVisibility());
        }
    }
}
