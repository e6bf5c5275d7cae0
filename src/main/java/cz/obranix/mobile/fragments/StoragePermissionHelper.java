/*
 * Runs the runtime permission flow that comes before AddServerFragment's QR scanner, asking for
 * the camera and both storage permissions as one group. requestStoragePermissions starts the flow,
 * and onPermissionsResult handles the system's answer. The request code ties the two together:
 * answers with any other code are ignored. A denial, whether from the system dialog or from
 * cancelling the rationale, ends in onCameraDenied.
 */
package cz.obranix.mobile.fragments;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    private static final String[] PERMISSIONS
            = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CODE = 0;
    private StoragePermissionHelper() { }

    /**
     * Calls startQrScanner at once if all three permissions are already held. Otherwise it
     * shows the rationale first when the system advises it, and else asks directly. Answers come
     * back through onPermissionsResult.
     */
    static void requestStoragePermissions(@NonNull AddServerFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSIONS)) {
            target.startQrScanner();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSIONS)) {
            target.showRationale(new FragmentPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSIONS, REQUEST_CODE);
        }
    }

    static void onPermissionsResult(@NonNull AddServerFragment target, int requestCode, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // The scanner starts only if every requested permission was granted.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.startQrScanner();
            } else {
                target.onCameraDenied();
            }
        }
    }

    /**
     * Passed to the rationale UI so the user's choice can continue or end the flow. It holds the
     * fragment weakly so that it does not keep the fragment alive. If the fragment is gone,
     * proceed and cancel do nothing.
     */
    private static final class FragmentPermissionRequest implements PermissionRequest {
        private final WeakReference<AddServerFragment> fragmentRef;

        private FragmentPermissionRequest(AddServerFragment target) {
            this.fragmentRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            AddServerFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
        }

        @Override
        public void cancel() {
            AddServerFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            fragment.onCameraDenied();
        }
    }
}
