/*
 * Describes one entry of a file list. An entry is either a local File, optionally with the Uri it
 * came from, or a web link with a URL and subject. Title and path come from whichever source is
 * set, and the file wins over the link fields. Equality and toString both rest on the title, so
 * two entries with the same shown name are equal whatever their source.
 */
package cz.obranix.mobile.model;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class FileListItem implements Serializable {

    private File file;
    private String url;
    private String subject;
    private String originalUri;

    public FileListItem(File file) {
        this.file = file;
    }

    public FileListItem(File file, String originalUri) {
        this.file = file;
        this.originalUri = originalUri;
    }

    public FileListItem(String url, String subject) {
        this.url = url;
        this.subject = subject;
    }

    /**
     * Falls back to the literal "Not Found" when neither a file nor a subject is set, for example
     * an item built with a URL but a null subject.
     */
    public String getTitle() {
        if (file != null) {
            return file.getName();
        } else if (subject != null) {
            return subject;
        } else {
            return "Not Found";
        }
    }

    public String getPath() {
        if (file != null) {
            return file.getPath();
        } else if (url != null) {
            return url;
        }

        return null;
    }

    public Uri getOriginalUri() {
        return Uri.parse(originalUri);
    }

    public void setOriginalUri(String originalUri) {
        this.originalUri = originalUri;
    }

    /**
     * A null or non-FileListItem argument makes the cast or the title call throw; the catch logs
     * it and the method returns false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            FileListItem fvm = (FileListItem) obj;
            Log.d(getClass().getSimpleName(), "equal-> current: " + getTitle() + " x: " + fvm.getTitle() + " check: " + fvm.getTitle().equals(getTitle()));
            return fvm.getTitle().equals(getTitle());

        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "Error equals: " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public boolean isUrl() {
        return url != null;
    }

    public boolean isFile() {
        return file != null;
    }

    public File getFile() {
        return file;
    }

    /**
     * Only the (url, subject) constructor sets both fields, so this is true just for items made by
     * it with non-null arguments.
     */
    public boolean isWebLink() {
        return subject != null && url != null;
    }

    public boolean isOneDriveBusinessLink() {
        return isUrl() && (url.contains("-my.sharepoint.com/"));
    }

    public boolean isOneDrivePersonalLink() {
        return isUrl() && (url.startsWith("https://1drv.ms/"));
    }

    public boolean isOneDriveLink() {
        return isUrl() && (url.startsWith("https://1drv.ms/")
            || url.contains("-my.sharepoint.com/"));
    }
}
