/*
 * Gates the print dialog's file listing on the read and write storage permissions. showPrintFiles
 * runs at once when both are held; otherwise they are requested with code 4, and the activity must
 * forward the result to onPrintPermissionResult. There, a full grant shows the files and any
 * denial calls onStoragePermissionDenied.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PrintDialogPermissions {

    private static final int REQUEST_PRINT_STORAGE = 4;

    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PrintDialogPermissions() {

    }

    static void startPrintWithPermission(PrintDialogActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.showPrintFiles();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_PRINT_STORAGE);
        }
    }

    /**
     * Results with other codes are ignored, so the activity can forward every permission result
     * here.
     */
    static void onPrintPermissionResult(PrintDialogActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PRINT_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.showPrintFiles();
                } else {
                    activity.onStoragePermissionDenied();
                }
                break;
            default:
                break;
        }
    }
}
