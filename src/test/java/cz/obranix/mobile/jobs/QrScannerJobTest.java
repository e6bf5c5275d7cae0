/*
 * Builds QrCodeScannerActivity with camera permission, finds its QrScannerFragment in the content
 * container, and passes it a decoded Result directly instead of a camera frame. The activity must
 * then finish with RESULT_OK, carrying the scanned text unchanged under
 * "QR_CODE_ACTIVITY_DATA_KEY".
 */
package cz.obranix.mobile.jobs;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import cz.obranix.mobile.activities.QrCodeScannerActivity;
import cz.obranix.mobile.fragments.QrScannerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-alone scanner returns the scanned text to its caller. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerJobTest {

    @Test
    public void scannedTextIsReturned() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScannerActivity activity = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        // Idling runs the pending fragment transaction, so findFragmentById can see the scanner.
        shadowOf(Looper.getMainLooper()).idle();
        QrScannerFragment scanner = (QrScannerFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        // Only the text and the format are given; the raw bytes and result points are null.
        scanner.handleResult(new Result("myq://localhost:8090?name=Office", null, null, BarcodeFormat.QR_CODE));

        // No idling follows handleResult, so finishing and setting the result must happen
        // synchronously inside that call.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("myq://localhost:8090?name=Office",
                shadowOf(activity).getResultIntent().getStringExtra("QR_CODE_ACTIVITY_DATA_KEY"));
    }
}
