/*
 * Gates three drawer actions behind Android runtime permissions: opening a file in the scanner
 * (camera plus both storage permissions), opening a camera menu item, and showing the file dialog
 * for a storage menu item. Each open method runs its action at once when every permission in its
 * set is held. Otherwise it stores a pending action in a static field and asks the system for the
 * permissions, using a separate request code for each flow. The activity must forward its
 * permission result to onRequestPermissionsResult, which runs the stored action only when every
 * result is granted and then clears the field. Pending actions hold the activity only weakly, so a
 * grant that arrives after the activity has been garbage collected does nothing.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import cz.obranix.mobile.model.MobileMenuItem;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.GrantableRequest;

import java.lang.ref.WeakReference;

final class DrawerPermissions {

    /**
     * The request codes must stay distinct, because onRequestPermissionsResult uses them alone to
     * pick which pending action and which permission set a result belongs to.
     */
    private static final int REQUEST_OPEN_FILE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_STORAGE = 3;

    /**
     * The file flow needs all three permissions together, and hasSelfPermissions passes only if
     * each of them is held.
     */
    private static final String[] FILE_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    private static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * There is at most one pending action per flow. A second request made before the result
     * arrives overwrites the first, so only the latest action runs on grant. The fields are static
     * and therefore shared by all activity instances.
     */
    private static GrantableRequest pendingFileRequest;
    private static GrantableRequest pendingCameraRequest;
    private static GrantableRequest pendingStorageRequest;

    private DrawerPermissions() {

    }

    /**
     * When the permissions are held, the scanner opens directly. Otherwise filePath is remembered,
     * and the scanner opens later from onRequestPermissionsResult if the user grants all three
     * permissions.
     */
    static void openFileWithPermission(DrawerActivity activity, String filePath) {
        if (PermissionUtils.hasSelfPermissions(activity, FILE_PERMISSIONS)) {
            activity.openScanner(filePath);
        } else {
            pendingFileRequest = new PendingFileAction(activity, filePath);
            ActivityCompat.requestPermissions(activity, FILE_PERMISSIONS, REQUEST_OPEN_FILE);
        }
    }

    /**
     * Follows the same pattern for a camera menu item. The item and bundle stay in the pending
     * action until the result arrives.
     */
    static void openCameraMenuItem(DrawerActivity activity, MobileMenuItem menuItem, Bundle bundle) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openCameraItem(menuItem, bundle);
        } else {
            pendingCameraRequest = new PendingCameraMenuAction(activity, menuItem, bundle);
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_CAMERA);
        }
    }

    /**
     * Follows the same pattern for storage. On grant, the file dialog is shown for the stored item
     * and bundle.
     */
    static void openStorageMenuItem(DrawerActivity activity, MobileMenuItem menuItem, Bundle bundle) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.showFileDialog(menuItem, bundle);
        } else {
            pendingStorageRequest = new PendingStorageMenuAction(activity, menuItem, bundle);
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE);
        }
    }

    /**
     * Results with any other code reach default and are ignored. verifyPermissions counts a result
     * as granted only if every entry is granted. For example, if the camera is granted but write
     * storage is denied on REQUEST_OPEN_FILE, the scanner stays closed.
     */
    static void onRequestPermissionsResult(DrawerActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OPEN_FILE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // The field is copied and null-checked because no action may be pending for
                    // this code, and in that case nothing runs.
                    GrantableRequest request = pendingFileRequest;
                    if (request != null) {
                        request.grant();
                    }
                }
                // The field is cleared whether the permissions were granted or denied, so a stale
                // action cannot run on a later result.
                pendingFileRequest = null;
                break;
            case REQUEST_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    GrantableRequest request = pendingCameraRequest;
                    if (request != null) {
                        request.grant();
                    }
                } else {
                    // After a denial, the rationale check separates two cases. True means the user
                    // can still be asked, so onCameraPermissionDenied is called. False typically
                    // means "don't ask again" was chosen, so the never-ask callback is called.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
                        activity.onCameraPermissionDenied();
                    } else {
                        activity.onCameraPermissionNeverAsk();
                    }
                }
                pendingCameraRequest = null;
                break;
            case REQUEST_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    GrantableRequest request = pendingStorageRequest;
                    if (request != null) {
                        request.grant();
                    }
                }
                pendingStorageRequest = null;
                break;
            default:
                break;
        }
    }

    /**
     * This is the pending action for the file flow. Because it keeps the activity only through a
     * weak reference, the static field does not keep the activity alive.
     */
    private static final class PendingFileAction implements GrantableRequest {
        private final WeakReference<DrawerActivity> activityRef;
        private final String filePath;

        private PendingFileAction(DrawerActivity activity, String filePath) {
            this.activityRef = new WeakReference<>(activity);
            this.filePath = filePath;
        }

        /**
         * Asks again with the same code, so the outcome returns through the REQUEST_OPEN_FILE
         * branch.
         */
        @Override
        public void proceed() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            ActivityCompat.requestPermissions(activity, FILE_PERMISSIONS, REQUEST_OPEN_FILE);
        }

        @Override
        public void cancel() {

        }

        /**
         * Returns silently if the activity has been collected. Otherwise it opens the scanner with
         * the stored path.
         */
        @Override
        public void grant() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            activity.openScanner(filePath);
        }
    }

    /**
     * Keeps the menu item and bundle until the camera grant arrives. cancel() reports the denial to
     * the activity.
     */
    private static final class PendingCameraMenuAction implements GrantableRequest {
        private final WeakReference<DrawerActivity> activityRef;
        private final MobileMenuItem menuItem;
        private final Bundle bundle;

        private PendingCameraMenuAction(DrawerActivity activity, MobileMenuItem menuItem, Bundle bundle) {
            this.activityRef = new WeakReference<>(activity);
            this.menuItem = menuItem;
            this.bundle = bundle;
        }

        @Override
        public void proceed() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            // Re-requests with REQUEST_CAMERA, so the outcome, including the denial callbacks, is
            // handled by the camera branch.
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, REQUEST_CAMERA);
        }

        @Override
        public void cancel() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            activity.onCameraPermissionDenied();
        }

        @Override
        public void grant() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            activity.openCameraItem(menuItem, bundle);
        }
    }

    /**
     * Keeps the menu item and bundle until the storage grant arrives. Its cancel() does nothing.
     */
    private static final class PendingStorageMenuAction implements GrantableRequest {
        private final WeakReference<DrawerActivity> activityRef;
        private final MobileMenuItem menuItem;
        private final Bundle bundle;

        private PendingStorageMenuAction(DrawerActivity activity, MobileMenuItem menuItem, Bundle bundle) {
            this.activityRef = new WeakReference<>(activity);
            this.menuItem = menuItem;
            this.bundle = bundle;
        }

        @Override
        public void proceed() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            // Re-requests with REQUEST_STORAGE, so a grant shows the file dialog through the
            // storage branch.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_STORAGE);
        }

        @Override
        public void cancel() {

        }

        @Override
        public void grant() {
            DrawerActivity activity = activityRef.get();
            if (activity == null) return;

            activity.showFileDialog(menuItem, bundle);
        }
    }
}
