/*
 * Holds print options as strings, writing each flag as "1" or "0" and defaulting empty copies to
 * "1"; the getters return the stored text.
 */
package cz.obranix.mobile.model;

import android.text.TextUtils;

public class PrintMetadata {

    private String duplex;
    private String copies;
    private String forceMono;
    private String forceEcoMode;
    private String project;

    /**
     * For example, (true, "", false, true, "") gives duplex "1", copies "1", forceMono "0",
     * forceEcoMode "1" and project null, since an empty or null project is never stored.
     */
    public PrintMetadata(boolean duplex, String copies, boolean forceMono, boolean forceEcoMode, String project) {
        this.duplex = (duplex ? "1" : "0");
        this.copies = (TextUtils.isEmpty(copies) ? "1" : copies);
        this.forceMono = (forceMono ? "1" : "0");
        this.forceEcoMode = (forceEcoMode ? "1" : "0");

        if (!TextUtils.isEmpty(project)) {
            this.project = project;
        }
    }

    public String getDuplex() {
        return duplex;
    }

    public String getCopies() {
        return copies;
    }

    public String getForceMono() {
        return forceMono;
    }

    public String getForceEcoMode() {
        return forceEcoMode;
    }

    public String getProject() {
        return project;
    }

}
