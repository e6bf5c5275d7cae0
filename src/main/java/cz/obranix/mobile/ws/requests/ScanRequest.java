package cz.obranix.mobile.ws.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A scan job as the server describes it: the printer, and the scan with its state and file.
 */
public class ScanRequest {

    @SerializedName("printer")
    public Printer printer;

    @SerializedName("scan")
    public Scan scan;

    public static ScanRequest fromJson(String json) {
        return new Gson().fromJson(json, ScanRequest.class);
    }

    public static class Printer {
        @SerializedName("id")
        public String id;
    }

    public static class Scan {
        @SerializedName("id")
        public String id;
        @SerializedName("state")
        public String state;
        @SerializedName("filename")
        public String filename;
    }

    public enum ScanState {
        JOB_STATUS_PENDING("pending"),
        JOB_STATUS_PROCESSING("processing"),
        JOB_STATUS_COMPLETED("completed"),
        JOB_STATUS_CANCELED("canceled"),
        JOB_STATUS_ABORTED("aborted");

        public final String state;

        ScanState(String state) {
            this.state = state;
        }
    }

}
