package cz.obranix.mobile.ws;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a printer unlock: the page to show for that printer.
 */
public class PrinterUnlockResponse {

    @SerializedName("page_url")
    public String pageUrl;

}
