/*
 * Gson model of a login response that bundles the access token, login token, user and mobile menu,
 * plus password and printer fields.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginInfo {

    @SerializedName("password")
    public String password;

    @SerializedName("printer")
    public String printer;

    @Expose
    @SerializedName("access_token")
    public AccessToken accessToken;

    @Expose
    @SerializedName("login_token")
    public LoginToken loginToken;

    @Expose
    @SerializedName("user")
    public User user;

    @Expose
    @SerializedName("mobile_menu")
    public MobileMenu mobileMenu;

    public class LoginToken {

        @Expose
        @SerializedName("login_token")
        public String loginToken;

    }

}
