/*
 * Builds and immediately shows themed alert dialogs: plain messages, an unsupported-file notice, a
 * printer prompt and a server-unreachable prompt. Each method creates a fresh builder with the
 * same dialog theme, so all dialogs share a look while the class keeps no state; the Context
 * passed in has to be able to host a dialog.
 */
package cz.obranix.mobile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cz.obranix.mobile.R;

public class DialogUtils {

    /**
     * A null click listener on OK keeps the default behaviour, in which tapping the button just
     * dismisses the dialog.
     */
    public static void showMessageDialog(String title, String message, Context context) {
        new AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
    }

    /**
     * This overload takes string resource IDs for the title and message, which the builder
     * resolves; they are not numbers to display.
     */
    public static void showMessageDialog(int title, int message, Context context) {
        new AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
    }


    public static void showMessageDialogWithListener(String title, String message, DialogInterface.OnClickListener listener, Context context) {
        new AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setMessage(message)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, listener)
            .create().show();
    }

    /**
     * No title is set, so only the message and the OK button show.
     */
    public static void showMessageDialog(int message, Context context) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
    }

    public static void showFileFormatNotSupportedDialog(String message, Context context) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setMessage(message)
            .setTitle(R.string.file_format_not_supported)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
    }

    /**
     * ok and notNow may be null, in which case that button only closes the dialog.
     */
    public static void showPrinterDialog(Context context, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener notNow) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setTitle(R.string.printer)
            .setMessage(R.string.printer_message)
            .setPositiveButton(android.R.string.ok, ok)
            .setNegativeButton(android.R.string.cancel, notNow)
            .create()
            .show();
    }


    /**
     * cancelable is unboxed for setCancelable, so null fails. Passing false stops back presses and
     * outside taps from closing the dialog, leaving the two buttons as the only way out.
     */
    public static void showServerNotAvailableDialog(Context context, DialogInterface.OnClickListener tryAgain, DialogInterface.OnClickListener selectServer, Boolean cancelable) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_MyQ_AlertDialogTheme)
            .setTitle(R.string.server_not_available)
            .setMessage(R.string.please_check_address_or_settings)
            .setPositiveButton(R.string.try_again, tryAgain)
            .setNegativeButton(R.string.select_different_server, selectServer)
            .setCancelable(cancelable)
            .create()
            .show();
    }

}
