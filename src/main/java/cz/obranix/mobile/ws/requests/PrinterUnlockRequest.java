package cz.obranix.mobile.ws.requests;

import com.google.gson.annotations.SerializedName;

public class PrinterUnlockRequest {

    @SerializedName("printer")
    public String printer;

    public PrinterUnlockRequest(String printer) {
        this.printer = printer;
    }

}
