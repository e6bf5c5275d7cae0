package cz.obranix.mobile.ws.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Credentials; login is true for a full login (tokens and menu) and false to only check them.
 */
public class LoginRequest {

    @SerializedName("username")
    public String username;

    @SerializedName("password")
    public String password;

    @SerializedName("login")
    public boolean login;

    public LoginRequest(String username, String password, boolean login) {
        this.username = username;
        this.password = password;
        this.login = login;
    }

}
