/*
 * Describes a saved print server connection, persisted through the DBFlow adapter for Server:
 * address, optional port, SSL flag, user and status fields. A string id built from address, port
 * and user identifies the connection, and isActive compares it with the current server from
 * AccountManager. uid is a separate numeric value that getId returns. The URL helpers build the
 * scheme, host and optional port from the same fields.
 */
package cz.obranix.mobile.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.raizlabs.android.dbflow.config.FlowManager;

import cz.obranix.mobile.utils.AccountManager;

import java.io.Serializable;

public class Server implements Serializable {

    public static final String STATUS_ONLINE = "STATUS_ONLINE";
    public static final String STATUS_OFFLINE = "STATUS_OFFLINE";

    public int uid;

    public String id;

    @Expose
    public String name;

    @Expose
    public String address;

    @Expose
    public String port;

    public String user;

    public String printer;

    public String lastState;

    public long lastStateUpdate;

    @Expose
    public boolean useSsl;

    @Expose
    public String version;


    /**
     * The parts are joined with no separator, so different inputs can produce the same id. For
     * example, "host1" + 80 + "bob" and "host" + 180 + "bob" both give "host180bob".
     */
    public static String createId(String address, int port, String user) {
        return address + port + user;
    }

    /**
     * With port empty the id is address + user; a null user is added as the text "null", as Java
     * string concatenation does.
     */
    public void createAndSetId() {
        if (TextUtils.isEmpty(port)) {
            id = address + user;
        } else {
            id = address + port + user;
        }
    }

    public void createAndSetId(String pUser) {
        user = pUser;
        createAndSetId();
    }

    public String getUrl() {
        return (useSsl ? "https" : "http") + "://" + getUrlWithoutProtocol();
    }

    public String getUrlWithoutProtocol() {
        String url = address;

        if (!TextUtils.isEmpty(port)) {
            url += ":" + port;
        }
        return url;
    }

    public String getUrlWithoutPort() {
        return (useSsl ? "https" : "http") + "://" + address;
    }

    /**
     * Shows the name, or the URL without port when the name is empty.
     */
    @Override
    public String toString() {
        if (TextUtils.isEmpty(name)) {
            return getUrlWithoutPort();
        } else {
            return name;
        }
    }

    public Integer getId() {
        return uid;
    }

    public String getServerId() {
        return id;
    }

    public Boolean isActive() {
        Server currentServer = AccountManager.getCurrentServer();
        if (currentServer == null) {
            return false;
        } else {
            return currentServer.getServerId().equals(this.getServerId());
        }
    }

    public void save() {
        FlowManager.getModelAdapter(Server.class).save(this);
    }

    public void delete() {
        FlowManager.getModelAdapter(Server.class).delete(this);
    }

}
