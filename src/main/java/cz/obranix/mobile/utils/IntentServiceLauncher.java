package cz.obranix.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.PrintMetadata;
import cz.obranix.mobile.services.PrintIntentService;
import cz.obranix.mobile.services.UploadIntentService;

import java.io.File;
import java.util.ArrayList;

public class IntentServiceLauncher {

    private File file;

    public IntentServiceLauncher() {
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Start the print service for a url
     * @param url file url
     * @param metadata metadata to print with the file
     */
    public void startPrintFromUrl(String url, String metadata, Activity activity) {
        if (TextUtils.isEmpty(url))
            return;

        Intent intent = new Intent(activity, PrintIntentService.class);
        intent.putExtra("URL_KEY", url);
        intent.putExtra("METADATA_KEY", metadata);
        intent.putExtra("PRINT_FILE_KEY", false);
        activity.startService(intent);
    }

    /**
     * Start the print service for a file uri
     * @param fileUri file uri
     * @param metadata metadata to print with the file
     */
    public void startPrintFromFileUri(String fileUri, String metadata, Activity activity) {
        if (TextUtils.isEmpty(fileUri))
            return;

        Intent intent = new Intent(activity, PrintIntentService.class);
        intent.putExtra("FILE_URI_KEY", fileUri);
        intent.putExtra("METADATA_KEY", metadata);
        activity.startService(intent);
    }

    /**
     * Start the upload service for file uris
     * @param filesUri file uris
     * @param metadata metadata to upload with the files
     */
    public void startUploadFromUris(ArrayList<String> filesUri, String metadata, Activity activity) {
        if (filesUri.isEmpty())
            return;

        Intent intent = new Intent(activity, UploadIntentService.class);
        intent.putStringArrayListExtra("FILES_URI_KEY", filesUri);
        intent.putExtra("METADATA_KEY", metadata);
        activity.startService(intent);
    }

    /**
     * Start the upload service for file items
     * @param files file items
     * @param metadata metadata to upload with the files
     */
    public void startUploadFromFileItems(ArrayList<FileListItem> files, String metadata, Activity activity) {
        if (files.isEmpty())
            return;

        Intent intent = new Intent(activity, UploadIntentService.class);
        intent.putExtra("FILES_FILEITEMS_KEY", files);
        intent.putExtra("METADATA_KEY", metadata);
        activity.startService(intent);
    }

    /**
     * Create a metadata json string for upload or print
     * @param copies number of copies
     * @param duplex print in duplex
     * @param forceMono print in black and white
     * @param forceEcoMode print in eco mode
     * @param project id of the project the job is charged to
     * @return metadata json string, or null on failure
     */
    public String createMetadataJson(String copies, boolean duplex, boolean forceMono, boolean forceEcoMode, String project) {
        try {
            PrintMetadata pmd = new PrintMetadata(duplex, copies, forceMono, forceEcoMode, project);
            Gson gson = new Gson();
            return gson.toJson(pmd);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
