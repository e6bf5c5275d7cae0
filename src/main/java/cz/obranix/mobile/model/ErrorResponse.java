package cz.obranix.mobile.model;

import com.google.gson.annotations.SerializedName;

/**
 * The error body the server sends with a failing status.
 */
public class ErrorResponse {

    @SerializedName("description")
    public String description;

    public String getDescription() {
        return description;
    }
}
