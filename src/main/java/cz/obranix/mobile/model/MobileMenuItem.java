/*
 * Turns a menu entry, built from a parsed MobileMenu.Item or loaded through MobileMenuItem_Table,
 * into the fragment that shows it. The string id is resolved at run time to an R.id resource of
 * the same name. That resource picks a native print, QR scanner or server list fragment, or else a
 * web view of the item's link. is() compares against the resolved id, while getMenuItemIdName maps
 * resources back to the string names declared here.
 */
package cz.obranix.mobile.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.PrintDialogFragment;
import cz.obranix.mobile.fragments.QrCodeScannerFragment;
import cz.obranix.mobile.fragments.ServerListFragment;
import cz.obranix.mobile.fragments.WebViewFragment;

public class MobileMenuItem {

    public static final int TYPE_DIVIDER_ID = 1000;
    public static final int USER_DASHBOARD_ID = 1001;
    public static final int JOBS_ID = 1002;
    public static final int PRINT_FILE_ID = 1003;
    public static final int SCAN_QR_CODE_ID = 1004;
    public static final int PRINTERS_ID = 1005;
    public static final int SERVERS_ID = 1006;
    public static final int CREDIT_RECHARGE_ID = 1007;
    public static final int SETTINGS_ID = 1008;

    public static final String TYPE_DIVIDER = "divider";
    public static final String USER_DASHBOARD = "userDashboard";
    public static final String JOBS = "jobs";
    public static final String PRINT_FILE = "printFile";
    public static final String SCAN_QR_CODE = "scanQRcode";
    public static final String PRINTERS = "printers";
    public static final String SERVERS = "servers";
    public static final String CREDIT_RECHARGE = "creditRecharge";
    public static final String SETTINGS = "settings";

    public static final String TITLE_FRAGMENT_ARG = "TITLE_FRAGMENT_ARG";
    public static final String ID_FRAGMENT_ARG = "ID_FRAGMENT_ARG";

    public String id;
    public String name;
    public String icon;
    public String link;
    public boolean isNative;

    public MobileMenuItem() {

    }

    public MobileMenuItem(String id) {
        this.id = id;
    }

    /**
     * The server escapes quotes in links as &quot;, so they are turned back into plain quotes.
     * Empty or null links stay null.
     */
    public MobileMenuItem(MobileMenu.Item item) {
        this.id = item.id;
        this.name = item.name;
        this.icon = item.icon;
        this.isNative = item.isNative;
        if (!TextUtils.isEmpty(item.link)) {
            this.link = item.link.replace("&quot;", "\"");
        }
    }

    /**
     * Each native-screen check resolves the id again. Any id without a matching native resource,
     * including one getIdentifier reports as 0, opens WebViewFragment with link. Title and id are
     * added to the fragment's arguments, and argsRozsah is merged last, so its TITLE_FRAGMENT_ARG
     * or ID_FRAGMENT_ARG would replace them. For example, id "servers" gives a ServerListFragment
     * whose arguments hold the item name and "servers".
     */
    public Fragment getFragment(Bundle argsRozsah) {
        Fragment fragment;

        if (getMenuItemId() == R.id.printFile) {

            fragment = PrintDialogFragment.newInstance();

        } else if (getMenuItemId() == R.id.scanQRcode) {

            fragment = QrCodeScannerFragment.newInstance();

        } else if (getMenuItemId() == R.id.servers) {

            fragment = ServerListFragment.newInstance();

        } else {

            fragment = WebViewFragment.newInstance(link);

        }

        // Keeps whatever arguments the factory method already set instead of replacing them; a
        // fresh Bundle is used only when it set none.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putString(TITLE_FRAGMENT_ARG, name);
        args.putString(ID_FRAGMENT_ARG, id);

        if (argsRozsah != null) {
            args.putAll(argsRozsah);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @IdRes
    public int getMenuItemId() {
        return getMenuItemIdByName(id);
    }

    // Resolves the R.id resource whose name matches the menu item id.
    @IdRes
    public static int getMenuItemIdByName(String name) {
        // getIdentifier returns 0 when no resource of that name exists, so an unknown id never
        // equals a real R.id value.
        Context context = MyQApplication.getAppContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Reverse of getMenuItemIdByName for the eight listed screens; any other resource id yields
     * USER_DASHBOARD.
     */
    public static String getMenuItemIdName(@IdRes int id) {
        switch (id) {
            case R.id.userDashboard:
                return USER_DASHBOARD;
            case R.id.jobs:
                return JOBS;
            case R.id.printFile:
                return PRINT_FILE;
            case R.id.scanQRcode:
                return SCAN_QR_CODE;
            case R.id.printers:
                return PRINTERS;
            case R.id.servers:
                return SERVERS;
            case R.id.creditRecharge:
                return CREDIT_RECHARGE;
            case R.id.settings:
                return SETTINGS;
            default:
                return USER_DASHBOARD;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public Boolean is(@IdRes int id) { return getMenuItemId() == id; }

    public enum Action {
        OPEN_DIALOG,
        OPEN_FRAGMENT
    }

}
