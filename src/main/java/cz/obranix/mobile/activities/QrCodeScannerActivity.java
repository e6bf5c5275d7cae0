package cz.obranix.mobile.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.QrScannerFragment;

/**
 * Scans one QR code once the camera is granted and returns its text to the caller under
 * QR_CODE_ACTIVITY_DATA_KEY. Without the camera it closes.
 */
public class QrCodeScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the scanner.
        if (savedInstanceState == null) {
            QrCodeScannerPermissions.startScanWithPermission(this);
        }
    }

    public void startScanner() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, QrScannerFragment.newInstance(true))
                .commit();
    }

    void onCameraPermissionDenied() {
        Toast.makeText(getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
        finish();
    }

    void onCameraPermissionNeverAskAgain() {
        Toast.makeText(getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
        finish();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QrCodeScannerPermissions.onScanPermissionResult(this, requestCode, grantResults);
    }
}
