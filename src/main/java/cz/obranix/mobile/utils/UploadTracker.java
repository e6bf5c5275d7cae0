package cz.obranix.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.R;
import cz.obranix.mobile.services.PrintIntentService;

import java.util.ArrayList;

/**
 * Knows whether an upload runs and reports the uploaded names, or the failure when none went
 * through, with the same PRINT_MESSAGE broadcast that PrintIntentService sends, which
 * DrawerActivity shows as a toast.
 */
public class UploadTracker {

    private static boolean uploadRunning;

    public static void onUploadStarted() {
        uploadRunning = true;
    }

    public static void onUploadFinished(ArrayList<String> names) {
        uploadRunning = false;
        Context context = MyQApplication.getAppContext();
        Intent intent = new Intent(AppConstants.PRINT_MESSAGE_ACTION);
        intent.putExtra(PrintIntentService.PRINT_MESSAGE_EXTRA_KEY, names.isEmpty() ? context.getString(R.string.upload_failed)
                : context.getString(R.string.file_successfully_uploaded) + "\n" + TextUtils.join("\n", names));
        context.sendBroadcast(intent);
    }
}
