/*
 * Keeps the signed-in account, tokens and chosen server, mostly as keys in the application's
 * SecurePreferences store, with server rows and mobile menu items kept in the DBFlow database.
 * While the secured flag is unset, transferLegacyPreferences copies known keys from the plain
 * default preferences into the secure store, rewrites the stored server id, empties the plain
 * store and sets the flag. persistLogin sends a logout request and, in its callback, writes the
 * menu, the account, the access token, the server id and the login token. logout undoes most of
 * that but keeps the username. The current server is read through a static cache that
 * setLastUsedServerId and clearCachedServer reset, so the stored server id should only be changed
 * through those methods.
 */
package cz.obranix.mobile.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.securepreferences.SecurePreferences;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.R;
import cz.obranix.mobile.data.MyQDatabase;
import cz.obranix.mobile.data.ResultCallback;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.MobileMenu;
import cz.obranix.mobile.model.MobileMenuItem;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.Server_Table;
import cz.obranix.mobile.model.User;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

/**
 * All members are static and there is no instance state; every read goes straight to the
 * preference store or database, except the current server, which is held in cachedServer.
 */
public class AccountManager {

    /**
     * Port substrings that transferLegacyPreferences looks for inside the stored server id; an id
     * containing unsecurePort has it replaced by securePort. Both fields are public and not final,
     * so a change made elsewhere alters what the transfer matches.
     */
    public static String unsecurePort = "8080";
    public static String securePort = "8090";
    /**
     * Last row loaded by getCurrentServer. Null means either not loaded yet or not found, so a
     * missing row is queried again on every call. setLastUsedServerId and clearCachedServer reset
     * it, and getCurrentServerAsync reads it but never fills it.
     */
    private static Server cachedServer;

    // region Preference Key names

    private static String preferencesSecured = "preferencesAreSecured";
    /**
     * Key strings for the stored values. transferLegacyPreferences reads the same keys from the
     * plain preferences, so renaming one would stop both the transfer and later reads from finding
     * existing data.
     */
    private static String accountPassword = "accountPassword";
    private static String accountUsername = "accountUsername";
    private static String accountFullName = "accountFullName";
    private static String accountEmail = "accountEmail";
    private static String accountLang = "accountLang";
    private static String accountIsActive = "accountIsActive";
    private static String userNoProjectEnabled = "userNoProjectEnabled";
    private static String userProjectsJson = "userProjectsJson";
    private static String lastUsedServer = "lastUsedServer";
    private static String accessToken = "accessToken";
    private static String accessTokenExpires = "accessTokenExpires";
    private static String loginToken = "loginToken";
    private static String needRefreshAfterPrint = "needRefreshAfterPrint";

    // endregion

    public static void transferLegacyPreferences() {
        // Both editors are created before the flag check, but nothing is written to either when
        // the flag is already set.
        SharedPreferences preferences_unsecured = PreferenceManager.getDefaultSharedPreferences(MyQApplication.getInstance());
        SharedPreferences.Editor preferences_unsecured_editor = preferences_unsecured.edit();

        SecurePreferences preferences_secured = MyQApplication.getSecurePreferences();
        SecurePreferences.Editor preferences_secured_editor = preferences_secured.edit();

        // The flag lives in the secure store and is set only after every key is copied and the
        // plain store emptied, so if the method stops part way, the next call repeats the whole
        // copy.
        if (!isPreferencesSecured()) {

            Log.d("AccountManager", "transfere: ============= START ============================================================ ");
            // Snapshot of every plain key, taken before copying; the loop after the copy removes
            // each of these keys, including ones this method never copies.
            Map<String, ?> allEntries = preferences_unsecured.getAll();
            // Each known key is copied only if present, keeping its type (string, boolean or
            // long), with an apply after each put; an absent key leaves that secure key as it was.
            if (preferences_unsecured.contains(accountUsername)){
                preferences_secured_editor.putString(accountUsername, preferences_unsecured.getString(accountUsername, "")).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_USERNAME: " + preferences_unsecured.getString(accountUsername, ""));
            }else{
                Log.d("AccountManager", "transfere not contains: ACCOUNT_USERNAME: " + preferences_unsecured.getString(accountUsername, ""));
            }
            if (preferences_unsecured.contains(accountPassword)){
                preferences_secured_editor.putString(accountPassword, preferences_unsecured.getString(accountPassword, "")).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_PASSWORD");
            }else{
                Log.d("AccountManager", "transfere not contains: ACCOUNT_PASSWORD: " + preferences_unsecured.getString(accountPassword, ""));
            }
            if (preferences_unsecured.contains(accountFullName)){
                preferences_secured_editor.putString(accountFullName, preferences_unsecured.getString(accountFullName, "")).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_FULLNAME: " + preferences_unsecured.getString(accountFullName, ""));
            }else{
                Log.d("AccountManager", "transfere not contains: NOT CONTAINS ACCOUNT_USERNAME: " + preferences_unsecured.getString(accountUsername, ""));
            }
            if (preferences_unsecured.contains(accountEmail)){
                preferences_secured_editor.putString(accountEmail, preferences_unsecured.getString(accountEmail, "")).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_EMAIL: " + preferences_unsecured.getString(accountEmail, ""));
            }else{
                Log.d("AccountManager", "transfere not contains: ACCOUNT_EMAIL: " + preferences_unsecured.getString(accountEmail, ""));
            }
            if (preferences_unsecured.contains(accountLang)){
                preferences_secured_editor.putString(accountLang, preferences_unsecured.getString(accountLang, "")).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_LANG: " + preferences_unsecured.getString(accountLang, ""));
            }else{
                Log.d("AccountManager", "transfere not contains: ACCOUNT_LANG: " + preferences_unsecured.getString(accountLang, ""));
            }
            if (preferences_unsecured.contains(accountIsActive)){
                preferences_secured_editor.putBoolean(accountIsActive, preferences_unsecured.getBoolean(accountIsActive, false)).apply();
                Log.d("AccountManager", "transfere: ACCOUNT_IS_ACTIVE: " + preferences_unsecured.getBoolean(accountIsActive, false));
            }else{
                Log.d("AccountManager", "transfere not contains: ACCOUNT_IS_ACTIVE: " + preferences_unsecured.getBoolean(accountIsActive, false));
            }
            if (preferences_unsecured.contains(userNoProjectEnabled)){
                preferences_secured_editor.putBoolean(userNoProjectEnabled, preferences_unsecured.getBoolean(userNoProjectEnabled, false)).apply();
                Log.d("AccountManager", "transfere: USER_NO_PROJECT_ENABLED: " + preferences_unsecured.getBoolean(userNoProjectEnabled, false));
            }else{
                Log.d("AccountManager", "transfere not contains: USER_NO_PROJECT_ENABLED: " + preferences_unsecured.getBoolean(userNoProjectEnabled, false));
            }
            if (preferences_unsecured.contains(loginToken)){
                preferences_secured_editor.putString(loginToken, preferences_unsecured.getString(loginToken, "")).apply();
                Log.d("AccountManager", "transfere: LOGIN_TOKEN");
            }else{
                Log.d("AccountManager", "transfere not contains: LOGIN_TOKEN: " + preferences_unsecured.getString(loginToken, ""));
            }
            if (preferences_unsecured.contains(accessToken)){
                preferences_secured_editor.putString(accessToken, preferences_unsecured.getString(accessToken, "")).apply();
                Log.d("AccountManager", "transfere: ACCESS_TOKEN");
            }else{
                Log.d("AccountManager", "transfere not contains: ACCESS_TOKEN: " + preferences_unsecured.getString(accessToken, ""));
            }
            if (preferences_unsecured.contains(accessTokenExpires)){
                preferences_secured_editor.putLong(accessTokenExpires, preferences_unsecured.getLong(accessTokenExpires, 0)).apply();
                Log.d("AccountManager", "transfere: ACCESS_TOKEN_EXPIRES: " + preferences_unsecured.getLong(accessTokenExpires, 0));
            }else{
                Log.d("AccountManager", "transfere not contains: ACCESS_TOKEN_EXPIRES: " + preferences_unsecured.getLong(accessTokenExpires, 0));
            }
            if (preferences_unsecured.contains(needRefreshAfterPrint)){
                preferences_secured_editor.putBoolean(needRefreshAfterPrint, preferences_unsecured.getBoolean(needRefreshAfterPrint, false)).apply();
                Log.d("AccountManager", "transfere: NEED_REFRESH: " + preferences_unsecured.getBoolean(needRefreshAfterPrint, false));
            }else{
                Log.d("AccountManager", "transfere not contains: NEED_REFRESH: " + preferences_unsecured.getBoolean(needRefreshAfterPrint, false));
            }
            if (preferences_unsecured.contains(lastUsedServer)){
                String legacyLastUsedServer = preferences_unsecured.getString(lastUsedServer, "");
                String lastUsedServerString = legacyLastUsedServer;
                // The server id is checked for the two port substrings. Example: an id containing
                // unsecurePort becomes the same string with securePort in its place, and the
                // expiry is set to 0 so isAccessTokenValid reports false. An id containing only
                // securePort is kept unchanged.
                boolean containsUnsecure = legacyLastUsedServer.contains(unsecurePort);
                boolean containsSecure = legacyLastUsedServer.contains(securePort);
                Log.d("AccountManager", "transfere: SERVER_LAST_USED containse unsecure: "+containsUnsecure+" containse unsecure: "+containsSecure);

                if (containsUnsecure){
                    lastUsedServerString = legacyLastUsedServer.replace(unsecurePort, securePort);
                    preferences_secured_editor.putLong(accessTokenExpires, 0).apply();
                }
                // With neither port in the id, the token and its expiry are blanked and the string
                // is emptied, so the branch below does not write the server key.
                if (!containsUnsecure && !containsSecure){
                    preferences_secured_editor.putLong(accessTokenExpires, 0).apply();
                    preferences_secured_editor.putString(accessToken, "").apply();
                    lastUsedServerString = "";
                }
                if (!lastUsedServerString.isEmpty()){
                    preferences_secured_editor.putString(lastUsedServer, lastUsedServerString).apply();
                    Log.d("AccountManager", "transfere: SERVER_LAST_USED: " + lastUsedServerString);
                }else{
                    preferences_secured_editor.remove(lastUsedServer);
                    Log.d("AccountManager", "transfere: SERVER_LAST_USED remove");
                }
            }else{
                Log.d("AccountManager", "transfere not contains: SERVER_LAST_USED: " + preferences_unsecured.getString(lastUsedServer, ""));
            }
            Log.d("AccountManager", "transfere: ============== FINISH =========================================================== ");

            Iterator iter = allEntries.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String, ?> entry = (Map.Entry) iter.next();
                Log.d("AccountManager", "transfere: remove map values:"+entry.getKey());
                // Each removal is applied on its own. This loop must stay after the copy, because
                // the copy above reads from the same plain preferences.
                preferences_unsecured_editor.remove(entry.getKey()).apply();
            }

            // Marks the transfer as done, so later starts leave the plain preferences alone.
            setPreferencesSecured(true);

        }
    }

    /**
     * Writes the one-time transfer flag; passing false makes the next transferLegacyPreferences
     * call copy from the plain preferences again. A null argument fails when it is unboxed for
     * putBoolean.
     */
    public static void setPreferencesSecured(Boolean secured) {
        MyQApplication
            .getSecurePreferences()
            .edit()
            .putBoolean(preferencesSecured, secured)
            .apply();
    }

    /**
     * Reads false when the flag was never written.
     */
    public static Boolean isPreferencesSecured() {
        return MyQApplication
            .getSecurePreferences()
            .getBoolean(preferencesSecured, false);
    }

    /**
     * True only when both password and username are non-empty; stored tokens alone do not count.
     */
    public static boolean hasCredentials() {
        SecurePreferences prefs = MyQApplication.getSecurePreferences();
        String password = prefs.getString(accountPassword, "");
        String username = prefs.getString(accountUsername, "");
        return !TextUtils.isEmpty(password) && !TextUtils.isEmpty(username);
    }

    /**
     * Writes the whole account through one editor and one apply. The project list is serialized
     * with Gson only when it has at least one entry; otherwise null is passed for the projects
     * key.
     */
    public static void saveAccount(User user, String password) {
        String projects = null;
        if (user.projects != null && user.projects.size() > 0) {
            projects = new Gson().toJson(user.projects);
        }
        SecurePreferences.Editor editor = MyQApplication.getSecurePreferences().edit();
        editor.putString(accountUsername, user.username)
            .putString(accountPassword, password)
            .putString(accountFullName, user.fullname)
            .putString(accountEmail, user.email)
            .putString(accountLang, user.lang)
            .putBoolean(accountIsActive, user.isActive)
            .putBoolean(userNoProjectEnabled, user.noProjectEnabled)
            .putString(userProjectsJson, projects)
            .apply();
    }

    /**
     * Plain boolean in the secure store; needRefreshAfterPrint reads false until this sets true.
     */
    public static void setNeedRefreshAfterPrint(boolean value) {
        MyQApplication
            .getSecurePreferences()
            .edit()
            .putBoolean(needRefreshAfterPrint, value)
            .apply();
    }

    public static boolean needRefreshAfterPrint() {
        return MyQApplication
            .getSecurePreferences()
            .getBoolean(needRefreshAfterPrint, false);
    }

    /**
     * Removes the password and profile fields but keeps the username, unlike clearCredentials;
     * tokens, server id and menu are untouched.
     */
    public static void clearUserInfo() {
        SecurePreferences.Editor ed = MyQApplication.getSecurePreferences().edit();
        ed.remove(accountPassword)
            .remove(accountFullName)
            .remove(accountEmail)
            .remove(accountLang)
            .remove(accountIsActive)
            .remove(userNoProjectEnabled)
            .remove(userProjectsJson)
            .apply();
    }

    /**
     * Same removals as clearUserInfo plus the username, so hasCredentials returns false
     * afterwards.
     */
    public static void clearCredentials() {
        SecurePreferences.Editor ed = MyQApplication.getSecurePreferences().edit();
        ed.remove(accountPassword)
            .remove(accountUsername)
            .remove(accountFullName)
            .remove(accountEmail)
            .remove(accountLang)
            .remove(accountIsActive)
            .remove(userNoProjectEnabled)
            .remove(userProjectsJson)
            .apply();
    }



    /**
     * These getters return an empty string or false when the key is missing.
     */
    public static String getAccountPassword() {
        return MyQApplication
            .getSecurePreferences()
            .getString(accountPassword, "");
    }

    public static String getAccountUsername() {
        return MyQApplication
            .getSecurePreferences()
            .getString(accountUsername, "");
    }

    public static String getAccountFullName() {
        return MyQApplication
            .getSecurePreferences()
            .getString(accountFullName, "");
    }

    public static boolean isUserNoProjectEnabled() {
        return MyQApplication
            .getSecurePreferences()
            .getBoolean(userNoProjectEnabled, false);
    }


    /**
     * Parses the stored JSON array of projects and returns null when nothing is stored or parsing
     * throws. When noProjectEnabled is set, a placeholder project named by the no_project string
     * resource is put first. Example: two stored projects give an array of three, with the
     * placeholder at index 0.
     */
    public static User.Project[] getUserProjects() {
        String json = MyQApplication.getSecurePreferences().getString(userProjectsJson, "");
        try {
            if (!TextUtils.isEmpty(json)) {
                User.Project[] result;
                Gson gson = new Gson();
                result = gson.fromJson(json, User.Project[].class);
                if (isUserNoProjectEnabled()) {
                    ArrayList<User.Project> listWithZero = new ArrayList<>(Arrays.asList(result));
                    listWithZero.add(0, new User().createEmptyProject(MyQApplication.getInstance().getApplicationContext().getString(R.string.no_project)));
                    // The target array is sized result.length + 1, which matches the list, so
                    // toArray fills it in place.
                    return listWithZero.toArray(new User.Project[result.length + 1]);
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Makes the next getCurrentServer call query the database.
     */
    public static void clearCachedServer() {
        cachedServer = null;
    }

    /**
     * Returns the cached row when present; otherwise it queries by the stored last-used id and
     * caches whatever comes back, null included.
     */
    public static Server getCurrentServer() {
        if (cachedServer != null) {
            return cachedServer;
        }
        String lastUsedServerId = getLastUsedServerId();
        cachedServer = SQLite.select()
            .from(Server.class)
            .where(Server_Table.ServerId.eq(lastUsedServerId))
            .querySingle();
        return cachedServer;
    }

    /**
     * Answers synchronously from the cache when it is filled; otherwise it runs the query as a
     * DBFlow async transaction and hands the row to onServerLoaded. The loaded row is not put into
     * cachedServer.
     */
    public static void getCurrentServerAsync(final ResultCallback<Server> callback) {
        if (cachedServer != null) {
            callback.onResult(cachedServer);
            return;
        }
        String lastUsedServerId = getLastUsedServerId();
        SQLite.select()
            .from(Server.class)
            .where(Server_Table.ServerId.eq(lastUsedServerId))
            .async()
            .querySingleResultCallback((transaction, result) -> onServerLoaded(callback, transaction, result)
            ).execute();
    }

    /**
     * A missing row becomes onError with a Throwable whose message is notfound, so each lookup
     * ends in either onResult or onError.
     */
    private static void onServerLoaded(ResultCallback<Server> callback,
                                       QueryTransaction transaction, Server result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(new Throwable("notfound"));
        }
    }

    public static boolean isCurrentServer(Server server) {
        if (server == null) {
            return false;
        }
        return isCurrentServerId(server.id);
    }


    /**
     * False for a null or empty id, or when no current server is found; otherwise compares the
     * current server's id field to the argument. It goes through getCurrentServer, so a cache miss
     * triggers a database query.
     */
    public static boolean isCurrentServerId(String id) {
        Server currentServer = getCurrentServer();
        boolean result = !TextUtils.isEmpty(id) && currentServer != null;
        return result && currentServer.id.equals(id);
    }


    /**
     * Uncached lookup; an empty or null id returns null without querying.
     */
    public static Server getServerById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return SQLite.select()
            .from(Server.class)
            .where(Server_Table.ServerId.eq(id))
            .querySingle();
    }

    public static String getLastUsedServerId() {
        return MyQApplication.getSecurePreferences().getString(lastUsedServer, "");
    }

    /**
     * Clears cachedServer so the next getCurrentServer reads the row for the new id; logout passes
     * null here.
     */
    public static void setLastUsedServerId(String serverId) {
        MyQApplication.getSecurePreferences().edit().putString(lastUsedServer, serverId).apply();
        cachedServer = null;
    }


    /**
     * Stores an absolute expiry in epoch seconds rather than the duration. Example: at 1000 s with
     * expiresIn 3600, the stored expiry is 4600, and isAccessTokenValid is true until the clock
     * reaches 4600. A null token removes both keys.
     */
    public static void saveAccessToken(AccessToken token) {
        SecurePreferences.Editor editor = MyQApplication.getSecurePreferences().edit();
        if (token == null) {
            editor.remove(accessToken)
                .remove(accessTokenExpires)
                .apply();
        } else {
            long time = System.currentTimeMillis() / 1000;
            time = time + token.expiresIn;
            editor.putString(accessToken, token.accessToken)
                .putLong(accessTokenExpires, time)
                .apply();
        }
    }

    public static void saveLoginToken(String token) {
        MyQApplication.getSecurePreferences()
            .edit()
            .putString(loginToken, token)
            .apply();
    }

    public static String getLoginToken() {
        return MyQApplication
            .getSecurePreferences()
            .getString(loginToken, "");
    }

    /**
     * Rebuilds a token from storage; its expiresIn holds the stored absolute expiry in seconds,
     * not a remaining duration. Returns null when the token string is empty.
     */
    public static AccessToken getAccessToken() {
        AccessToken token = new AccessToken();
        token.accessToken = MyQApplication.getSecurePreferences().getString(accessToken, "");
        token.expiresIn = MyQApplication.getSecurePreferences().getLong(accessTokenExpires, 0);
        return TextUtils.isEmpty(token.accessToken) ? null : token;
    }

    /**
     * Compares the current time in seconds with the stored expiry. A missing expiry reads 0,
     * giving false, and any exception while reading also yields false.
     */
    public static boolean isAccessTokenValid() {
        try {
            long expires = MyQApplication.getSecurePreferences().getLong(accessTokenExpires, 0);
            return System.currentTimeMillis() / 1000 < expires;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Language of the device's default locale, not the accountLang value saved with the account.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Null menus are ignored. Storing runs in an async transaction, so this returns before the
     * items are written.
     */
    public static void saveMobileMenu(MobileMenu menu) {
        if (menu != null) {
            FlowManager
                .getDatabase(MyQDatabase.class)
                .beginTransactionAsync(wrapper -> storeMenuItems(menu, wrapper))
                .build()
                .execute();
        }
    }

    /**
     * Deletes every stored menu item before saving, so the table ends up holding only this menu's
     * non-null items.
     */
    private static void storeMenuItems(MobileMenu menu, DatabaseWrapper wrapper) {
        SQLite.delete(MobileMenuItem.class).execute();
        for (MobileMenu.Item item : menu.items) {
            if (item != null) {
                FlowManager.getModelAdapter(MobileMenuItem.class).save(new MobileMenuItem(item));
            }
        }
    }

    /**
     * Deletes synchronously on the calling thread, unlike saveMobileMenu.
     */
    public static void clearMobileMenu() {
        SQLite.delete(MobileMenuItem.class).execute();
    }


    /**
     * Stamps the server with the user's username and an id from createAndSetId before saving. It
     * then makes that server current, which also drops the cached one.
     */
    public static void saveServer(Server server, User currentUser) {
        server.user = currentUser.username;
        server.createAndSetId();
        FlowManager.getModelAdapter(Server.class).save(server);
        AccountManager.setLastUsedServerId(server.id);
    }

    /**
     * All three callback outcomes store the same data, so the login is persisted whatever the
     * request result is. Storing waits for the callback, then onStored runs; nothing happens for a
     * null loginInfo.
     */
    public static void persistLogin(LoginInfo loginInfo, Server server, Runnable onStored) {
        if (loginInfo != null) {
            // The writes run on whatever thread delivers the logout callback; if no callback
            // method is ever invoked, nothing is stored and onStored never runs.
            DataManager.logout(new ResponseCallback<Response<Void>>() {
                @Override
                public void onSuccess(Response<Void> response) {
                    AccountManager.saveMobileMenu(loginInfo.mobileMenu);
                    AccountManager.saveAccount(loginInfo.user, loginInfo.password);
                    AccountManager.saveAccessToken(loginInfo.accessToken);
                    // Setting the server id also clears the cached server, so getCurrentServer
                    // reflects the new login.
                    AccountManager.setLastUsedServerId(server.id);
                    // When the response carries no login token, the previously stored login token
                    // stays.
                    if (loginInfo.loginToken != null) {
                        AccountManager.saveLoginToken(loginInfo.loginToken.loginToken);
                    }
                    onStored.run();
                }

                @Override
                public void onError(ServerErrorException e) {
                    AccountManager.saveMobileMenu(loginInfo.mobileMenu);
                    AccountManager.saveAccount(loginInfo.user, loginInfo.password);
                    AccountManager.saveAccessToken(loginInfo.accessToken);
                    AccountManager.setLastUsedServerId(server.id);
                    if (loginInfo.loginToken != null) {
                        AccountManager.saveLoginToken(loginInfo.loginToken.loginToken);
                    }
                    onStored.run();
                }

                @Override
                public void onUnauthorized() {
                    AccountManager.saveMobileMenu(loginInfo.mobileMenu);
                    AccountManager.saveAccount(loginInfo.user, loginInfo.password);
                    AccountManager.saveAccessToken(loginInfo.accessToken);
                    AccountManager.setLastUsedServerId(server.id);
                    if (loginInfo.loginToken != null) {
                        AccountManager.saveLoginToken(loginInfo.loginToken.loginToken);
                    }
                    onStored.run();
                }
            });
        }
    }

    /**
     * Drops the server id, both tokens, the menu and the profile data. The username is kept, so
     * getAccountUsername still returns it afterwards.
     */
    public static void logout() {
        AccountManager.setLastUsedServerId(null);
        AccountManager.saveAccessToken(null);
        AccountManager.saveLoginToken(null);

        AccountManager.clearMobileMenu();

        clearUserInfo();
    }

    /**
     * Wraps the file from UriFileResolver as multipart form field file, using the file's own name
     * and a generic binary media type. An IOException yields null, which callers need to handle.
     */
    public static MultipartBody.Part buildUploadPart() {
        try {
            File imageFile = UriFileResolver.getUploadFile(MyQApplication.getInstance());
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), imageFile);

            return MultipartBody.Part.createFormData("file", imageFile.getName(), fileRequestBody);
        } catch (IOException e) {
            return null;
        }
    }
}
