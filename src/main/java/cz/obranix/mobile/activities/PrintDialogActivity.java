/*
 * Asks for storage permissions as soon as it is created and, once they are granted, places
 * PrintDialogFragment2 into R.id.fragment; the cancel button just finishes the activity.
 * Permission requests go through PrintDialogPermissions, and onRequestPermissionsResult passes the
 * results back to it. A denial shows a short toast.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.PrintDialogFragment2;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PrintDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        Button cancel = findViewById(R.id.cancelButton);
        cancel.setOnClickListener(this::onCancelClicked);
        // Must follow setContentView, because the fragment it may show replaces into R.id.fragment
        // from that layout.
        PrintDialogPermissions.startPrintWithPermission(this);
    }

    private void onCancelClicked(View v) {
        finish();
    }

    /**
     * commitNow applies the replace synchronously and does not add it to the back stack.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showPrintFiles(){
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment, PrintDialogFragment2.newInstance(), "printfilefragment")
                .commitNow();
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionDenied() {
        try {
            Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so the pending request is resolved only by OK, which calls
     * proceed, or by Cancel, which calls cancel.
     */
    private void showPermissionRationale(@StringRes int messageResId, PermissionRequest request) {
        new AlertDialog.Builder(this, R.style.Theme_MyQ_AlertDialogTheme)
                .setPositiveButton(android.R.string.ok, (dialog, button) -> onRationaleAllowed(request, dialog, button))
                .setNegativeButton(android.R.string.cancel, (dialog, button) -> onRationaleDenied(request, dialog, button))
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }

    private static void onRationaleAllowed(PermissionRequest request, DialogInterface dialog, int button) {
        request.proceed();
    }

    private static void onRationaleDenied(PermissionRequest request, DialogInterface dialog, int button) {
        request.cancel();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results go to PrintDialogPermissions so the annotated methods run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to PrintDialogPermissions
        PrintDialogPermissions.onPrintPermissionResult(this, requestCode, grantResults);
    }
}
