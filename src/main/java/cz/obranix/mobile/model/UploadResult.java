/*
 * Holds the names of uploaded files split into succeeded and failed lists; the no-argument
 * constructor starts both empty, and the other keeps the given list references.
 */
package cz.obranix.mobile.model;

import java.util.ArrayList;

public class UploadResult {
    ArrayList<String> successFileNames = new ArrayList<>();
    ArrayList<String> failedFileNames = new ArrayList<>();

    public UploadResult() {
    }

    public UploadResult(ArrayList<String> successFileNames, ArrayList<String> failedFileNames) {
        this.successFileNames = successFileNames;
        this.failedFileNames = failedFileNames;
    }

    public ArrayList<String> getSuccessFileNames() {
        return successFileNames;
    }

    public ArrayList<String> getFailedFileNames() {
        return failedFileNames;
    }
}
