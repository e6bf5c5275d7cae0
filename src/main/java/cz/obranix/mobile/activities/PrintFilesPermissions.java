/*
 * Gates file picking on the read and write storage permissions. Files are picked at once when both
 * permissions are held; otherwise the permissions are requested with code 5. The activity forwards
 * results to onPrintFilesPermissionResult, which picks files only on a full grant.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PrintFilesPermissions {

    private static final int REQUEST_FILES_STORAGE = 5;

    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private PrintFilesPermissions() {

    }

    static void startPrintFilesWithPermission(PrintFilesActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.pickFiles();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_FILES_STORAGE);
        }
    }

    static void onPrintFilesPermissionResult(PrintFilesActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILES_STORAGE:
                // A denial of either permission leads to no callback, so the activity shows and
                // reports nothing.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickFiles();
                }
                break;
            default:
                break;
        }
    }
}
