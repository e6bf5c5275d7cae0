package cz.obranix.mobile;

import android.app.Application;
import android.content.Context;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.securepreferences.SecurePreferences;

import cz.obranix.mobile.model.Constants;
import cz.obranix.mobile.utils.AccountManager;

/**
 * Sets up the database and the secure preferences, and moves the legacy plain preferences into
 * them.
 */
public class MyQApplication extends Application {

    private static MyQApplication instance;

    private SecurePreferences securePreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FlowManager.init(this);
        AccountManager.transferLegacyPreferences();
    }

    public static MyQApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Made on first use and kept for the life of the application.
     */
    public static SecurePreferences getSecurePreferences() {
        if (instance.securePreferences == null) {
            instance.securePreferences = new SecurePreferences(instance, Constants.pref_pass, Constants.pref_container);
        }
        return instance.securePreferences;
    }
}
