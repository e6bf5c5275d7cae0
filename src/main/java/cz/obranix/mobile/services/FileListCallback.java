/*
 * Receives the file items once an asynchronous file list build finishes.
 */
package cz.obranix.mobile.services;

import cz.obranix.mobile.model.FileListItem;

import java.util.ArrayList;

public interface FileListCallback {
    void onFileListReady(ArrayList<FileListItem> fileItems);
}
