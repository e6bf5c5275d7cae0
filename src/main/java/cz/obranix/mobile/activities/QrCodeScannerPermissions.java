/*
 * Starts the QR scanner only when the camera permission is held, and requests it with code 6 when
 * it is missing. onScanPermissionResult receives the activity's result, starts the scanner on
 * grant, and on denial uses the rationale check to choose between two callbacks.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class QrCodeScannerPermissions {
    private static final int REQUEST_CAMERA_SCAN = 6;

    private static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    private QrCodeScannerPermissions() {

    }

    static void startScanWithPermission(QrCodeScannerActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.startScanner();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_CAMERA_SCAN);
        }
    }

    static void onScanPermissionResult(QrCodeScannerActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_SCAN:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startScanner();
                } else {
                    // No rationale after a denial typically means "don't ask again" was chosen, so
                    // the activity gets the never-ask callback. Otherwise the user can still be
                    // asked, and the activity gets the plain denial callback.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                        activity.onCameraPermissionNeverAskAgain();
                    } else {
                        activity.onCameraPermissionDenied();
                    }

                }
                break;
            default:
                break;
        }
    }
}
