package cz.obranix.mobile.ws.requests;

import com.google.gson.annotations.SerializedName;

public class AccessTokenRequest {

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    public AccessTokenRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

}
