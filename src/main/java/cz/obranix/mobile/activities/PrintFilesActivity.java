package cz.obranix.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import cz.obranix.mobile.fragments.PrintDialogFragment;
import cz.obranix.mobile.services.PrintIntentService;

/**
 * Shows the print dialog once storage is granted, with the file and metadata of its intent when
 * they are there. The activity closes with the dialog, whether it printed or was cancelled.
 */
public class PrintFilesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new DialogClosedCallbacks(), false);
        // After recreation the fragment manager restores the dialog.
        if (savedInstanceState == null) {
            PrintFilesPermissions.startPrintFilesWithPermission(this);
        }
    }

    public void pickFiles() {
        Intent intent = getIntent();
        PrintDialogFragment dialog;
        if (intent.hasExtra(PrintIntentService.FILE_URI_EXTRA_KEY)) {
            dialog = PrintDialogFragment.newInstance(intent.getStringExtra(PrintIntentService.FILE_URI_EXTRA_KEY),
                    intent.getStringExtra(PrintIntentService.METADATA_EXTRA_KEY));
        } else {
            dialog = PrintDialogFragment.newInstance();
        }
        dialog.show(getSupportFragmentManager(), "printFilesDialog");
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PrintFilesPermissions.onPrintFilesPermissionResult(this, requestCode, grantResults);
    }

    /**
     * A dismissed dialog is detached from the activity; a configuration change detaches it too,
     * but then the activity stays.
     */
    private class DialogClosedCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
        @Override
        public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
            if (!isChangingConfigurations()) {
                finish();
            }
        }
    }
}
