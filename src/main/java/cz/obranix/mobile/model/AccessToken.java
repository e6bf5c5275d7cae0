/*
 * Gson model of a token response holding the access token string and its expires_in value.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessToken {

    @Expose
    @SerializedName("access_token")
    public String accessToken;
    @Expose
    @SerializedName("expires_in")
    public long expiresIn;

}
