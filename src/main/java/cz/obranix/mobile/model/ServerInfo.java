/*
 * Gson model of server details: name, version, the list of supported file formats, currency and a
 * projects flag.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerInfo {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("version")
    public String version;

    @Expose
    @SerializedName("supported_formats")
    public List<String> supportedFormats;

    @Expose
    @SerializedName("currency")
    public String currency;

    @Expose
    @SerializedName("projects")
    public boolean projects;

}
