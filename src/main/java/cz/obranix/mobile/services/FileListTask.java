/*
 * Turns a list of content URIs into file items off the main thread and hands them to a callback.
 * doInBackground resolves each URI to a file and collects one item per resolved file.
 * onPostExecute, which AsyncTask runs on the main thread after the background step, passes the
 * collected list to the callback given at construction.
 */
package cz.obranix.mobile.services;

import android.net.Uri;
import android.os.AsyncTask;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.utils.UriFileResolver;

import java.io.File;
import java.util.ArrayList;

public class FileListTask extends AsyncTask<Object, Object, Object> {

    private String tag = "FilesAsyncTask";
    ArrayList<Uri> uris = new ArrayList<>();
    ArrayList<FileListItem> fileItems = new ArrayList<>();
    ArrayList<FileListItem> pendingItems = new ArrayList<>();
    private FileListCallback callback;

    public FileListTask(FileListCallback callback, ArrayList<Uri> uris) {
        this.callback = callback;
        this.uris = uris;
    }

    @Override
    protected Object doInBackground(Object [] objects) {
        MyQApplication application = MyQApplication.getInstance();

        for (Uri uri : uris) {
            File file = UriFileResolver.getFileFromUri(application, uri);
            // When the URI does not resolve to an existing file, a file is created from it
            // instead. A URI for which both attempts give null is skipped, so the item list can be
            // shorter than the URI list.
            if (file == null) {
                file = UriFileResolver.createFileFromUri(application, uri);
            }
            if (file != null) {
                FileListItem item = new FileListItem(file, uri.toString());
                fileItems.add(item);
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the main thread, so the callback can update the UI directly.
        callback.onFileListReady(fileItems);
    }
}
