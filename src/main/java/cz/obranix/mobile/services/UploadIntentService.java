/*
 * IntentService that uploads the files listed in an intent together with a metadata string, then
 * reports the uploaded file names to UploadTracker. onHandleIntent reads the serialized file items
 * and the metadata from the extras and hands them to DataManager.uploadFiles with an observer. The
 * observer marks the upload as started on subscribe and keeps the success and failure lists of the
 * latest result. On completion or error it posts the report to the main thread through a Handler.
 */
package cz.obranix.mobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.UploadResult;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.UploadTracker;
import cz.obranix.mobile.utils.apimanager.DataManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class UploadIntentService extends IntentService {

    public static final String logTag = "UIS";
    public static final int notificationId = 2184694;
    public final static String metadataKey = "METADATA_KEY";
    public final static String filesUriKey = "FILES_URI_KEY";
    public final static String filesItemsKey = "FILES_FILEITEMS_KEY";
    private String metadata;
    private Server server;
    private ArrayList<FileListItem> fileItems = new ArrayList<>();


    private ArrayList<String> successFileNames = new ArrayList<String>();
    private ArrayList<String> failedFileNames = new ArrayList<String>();


    /**
     * Bound to the main looper, so reports reach UploadTracker on the main thread whatever thread
     * the observer is called on.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    public UploadIntentService() {
        super("UploadIntentService");
    }

    public UploadIntentService(String name) {
        super(name);
    }



    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // The extra must hold a serialized ArrayList of FileListItem; the unchecked cast replaces
        // the initial empty list.
        fileItems = (ArrayList<FileListItem>) intent.getSerializableExtra(filesItemsKey);

        metadata = intent.getStringExtra(metadataKey);
        server = AccountManager.getCurrentServer();
        uploadFiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    private void uploadFiles() {
		DataManager.uploadFiles(metadata, fileItems, new Observer<UploadResult>() {
			@Override
			public void onSubscribe(Disposable d) {
				Log.e(logTag, "combined onSubscribe");
				UploadTracker.onUploadStarted();
			}

			@Override
			public void onNext(UploadResult result) {
				onResult(result);
			}

			public void onResult(UploadResult result) {
				Log.d(logTag, "combined onNext");
				// Each result replaces both lists instead of adding to them, so the report
				// reflects only the last onNext.
				successFileNames = result.getSuccessFileNames();
				failedFileNames = result.getFailedFileNames();
			}

			@Override
			public void onError(Throwable e) {
				// On error onComplete is not called, so the upload tracker is told here that the
				// upload finished, with the names uploaded so far.
				Log.d(logTag, "combined onError " + e.getLocalizedMessage());
				handler.post(() -> showFileNames());
			}

			@Override
			public void onComplete() {
				Log.d(logTag, "combined onComplete names: " + successFileNames.toString());
				// Only a completed upload sets the refresh flag; the error path reports the names
				// without setting it.
				AccountManager.setNeedRefreshAfterPrint(true);
				// Report the uploaded file names after 3 s
				handler.postDelayed(() -> showFileNames(), 3000);
			}
			private void showFileNames() {
				UploadTracker.onUploadFinished(successFileNames);
			}
		});
	}
}
