/*
 * Runs the main screen: a navigation drawer and one content area, with a single fragment at a time
 * swapped into R.id.container under the tag "drawerContentFragment". A tap in the drawer is posted
 * 400 ms later to navigateTo. navigateTo records highlightedMenuId and then opens
 * PrintFilesActivity, sends scanner items through DrawerPermissions, or calls showFragment, which
 * refreshes the toolbar and hides the loading overlay. highlightedMenuId is the shared state: it
 * comes from saved state or the launch intent and is replayed by every onResume. Deep links with
 * the "myq" scheme and print broadcasts are handled alongside, and refreshMenuItems loads drawer
 * titles from the database.
 */
package cz.obranix.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.login.DashboardActivity;
import cz.obranix.mobile.fragments.WebViewFragment;
import cz.obranix.mobile.model.MobileMenuItem;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.services.PrintIntentService;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Response;

@RuntimePermissions
public class DrawerActivity extends BaseActivity {

    private static final String LOG_TAG = "DA";

    /**
     * Keys in the content fragment's arguments. updateTitleFromFragment reads them: the ID value
     * is a menu item name passed to MobileMenuItem.getMenuItemIdByName, and the TITLE value
     * becomes the toolbar title.
     */
    static final String ID_FRAGMENT_ARG = "ID_FRAGMENT_ARG";
    static final String TITLE_FRAGMENT_ARG = "TITLE_FRAGMENT_ARG";

    /**
     * Used as the key both in saved instance state and in launch intent extras for
     * highlightedMenuId.
     */
    private static final String CURRENT_HIGHLIGHTED = "CURRENT_HIGHLIGHTED";
    /**
     * Read from launch intent extras in onCreate, and from saved state when the activity is
     * recreated.
     */
    private static final String UNLOCKED_PRINTER = "UNLOCKED_PRINTER";

    private Toolbar toolbar;
    private ImageView toolbarLogo;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private FrameLayout loadingView;
    private Button logoutButton;

    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Id of the menu item treated as current. onResume navigates to it, updateToolbar titles from
     * it, and the drawer check mark follows it. It defaults to the dashboard.
     */
    private int highlightedMenuId = R.id.userDashboard;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only between
     * those two calls.
     */
    private PrintMessageReceiver receiver = new PrintMessageReceiver();

    /**
     * Replaced by refreshMenuItems from the database. It stays empty when no server is selected or
     * the query fails, and in that case openScanner finds no scanner item.
     */
    private List<MobileMenuItem> menuItems = new ArrayList<>();

    /**
     * Bound to the main looper, so delayed menu actions run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Consumed once by onResume and then set to null, so later resumes fall back to normal menu
     * navigation.
     */
    private String unlockedPrinter;

    /**
     * Arguments of a scanner opened by a deep link; the next onResume builds the scanner with them
     * once.
     */
    private Bundle scannerArgs;

    /**
     * CLEAR_TASK together with NEW_TASK removes the existing task, so this activity becomes its
     * root. The extra is added only when non-null, so onCreate's getStringExtra returns null
     * otherwise.
     */
    public static void launchDrawer(Context context,@Nullable String unlockedPrinter) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if( unlockedPrinter !=null ) {
            intent.putExtra(UNLOCKED_PRINTER, unlockedPrinter);
        }
        context.startActivity(intent);
    }

    /**
     * Must run after setContentView, because every later method uses these fields without null
     * checks, except loadingView and drawerLayout. Touches are dropped while another window
     * obscures the drawer or the logout button. The loading overlay stays visible until
     * showFragment or openScanner hides it.
     */
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarLogo = findViewById(R.id.toolbarLogoView);
        toolbarTitle = findViewById(R.id.toolbarTitleTextView);
        toolbarSubtitle = findViewById(R.id.toolbarSubtitleTextView);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setFilterTouchesWhenObscured(true);
        navigationView = findViewById(R.id.design_navigation_view);
        navigationView.setFilterTouchesWhenObscured(true);
        navigationView.setNavigationItemSelectedListener(this::selectMenuItemDelayed);
        logoutButton = findViewById(R.id.logoutTextView);
        logoutButton.setFilterTouchesWhenObscured(true);
        logoutButton.setOnClickListener(this::onLogoutClick);

        loadingView = findViewById(R.id.loadingView);
        setLoadingVisible(true);
    }

    /**
     * Starts as a no-op so that removeCallbacks always has a non-null runnable to remove, even
     * before the first selection and in onDestroy.
     */
    private Runnable pendingMenuAction = DrawerActivity::doNothing;

    /**
     * Cancels any navigation still pending, so only the last tap within 400 ms takes effect, then
     * closes the drawer. Returning false stops NavigationView from checking the item itself; the
     * check mark is set later by selectMenuByName or refreshMenuItems.
     */
    private boolean selectMenuItemDelayed(MenuItem item) {
        handler.removeCallbacks(pendingMenuAction);
        pendingMenuAction = () -> selectMenuItem(item);
        handler.postDelayed(pendingMenuAction, 400);
        drawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Passes force false, so tapping the item that is already highlighted does nothing.
     */
    private void selectMenuItem(MenuItem item) {
        navigateTo(item, null, false);
    }

    private static void doNothing() {
        // no-op until a menu item has been selected
    }

    private void onLogoutClick(View view) {
        showLogoutDialog();
    }

    /**
     * Saved state takes priority over the intent for both the highlighted id and the printer.
     * initViews must come before refreshMenuItems, which reads navigationView. The deep link is
     * handled last, after views and the receiver are ready and before the first onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer);

        if (savedInstanceState != null) {
            highlightedMenuId = savedInstanceState.getInt(CURRENT_HIGHLIGHTED, R.id.userDashboard);
            unlockedPrinter = savedInstanceState.getString(UNLOCKED_PRINTER, null);
        } else if (getIntent() != null) {
            highlightedMenuId = getIntent().getIntExtra(CURRENT_HIGHLIGHTED, R.id.userDashboard);
            unlockedPrinter = getIntent().getStringExtra(UNLOCKED_PRINTER);
        }
        initViews();
        refreshMenuItems();

        backStackListener = this::updateTitleFromFragment;
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.PRINT_MESSAGE_ACTION);
        intentFilters.add(intentFilter);
        registerReceiver(receiver, intentFilter);

        if (getIntent() != null && getIntent().getDataString() != null) {
            handleDeepLink(getIntent().getDataString());
        }
    }

    /**
     * A pending printer takes precedence and is shown once. Otherwise the highlighted item is
     * rebuilt with force true even though its id did not change, and any scanner arguments are
     * used once and then cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(LOG_TAG, "onResume");
        if( unlockedPrinter != null ) {
            showFragment(WebViewFragment.newInstance(unlockedPrinter));
            unlockedPrinter = null;
        }
        else {

            MenuItem menuItem = navigationView.getMenu().findItem(highlightedMenuId);

            navigateTo(menuItem, scannerArgs, true);
            scannerArgs = null;
            Log.e(LOG_TAG, "menuItem" + menuItem.getItemId());
            Log.e(LOG_TAG, "LAST_SELECTED_MENU_ID" + highlightedMenuId + " " + MobileMenuItem.getMenuItemIdName(highlightedMenuId));
            // performIdentifierAction goes through the same listener as a tap, so it closes the
            // drawer and schedules a navigateTo with force false; that call does nothing while
            // highlightedMenuId still equals this id.
            performMenuItem(highlightedMenuId);
        }
    }

    /**
     * A file URI extra is forwarded with its metadata to PrintFilesActivity. Any other intent is
     * treated as a deep link, and handleDeepLink ignores null or empty data. The menu is refreshed
     * in both cases.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("FILE_URI_KEY")) {
            String fileUri = intent.getStringExtra("FILE_URI_KEY");
            String metadata = intent.getStringExtra("METADATA_KEY");

            Intent startact = new Intent(this, PrintFilesActivity.class);
            startact.putExtra("FILE_URI_KEY", fileUri);
            startact.putExtra("METADATA_KEY", metadata);

            startActivity(startact);

        }else {
            handleDeepLink(intent.getDataString());
        }
        refreshNavigation();
        Log.i(LOG_TAG, "onNewIntent");

    }

    /**
     * Removing the pending runnable keeps a delayed selectMenuItem from running after destruction.
     * Unregistering the receiver matches its registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(pendingMenuAction);
        }
        if (backStackListener != null) {
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Called by the back stack listener and by showFragment. When there is no tagged fragment or
     * it has no arguments, the highlight is left as it is and only the toolbar is refreshed.
     */
    public void updateTitleFromFragment() {
        Fragment drawerFragment = getSupportFragmentManager().findFragmentByTag("drawerContentFragment");
        if (drawerFragment != null && drawerFragment.getArguments() != null) {
            Bundle args = drawerFragment.getArguments();
            selectMenuByName(args.getString(ID_FRAGMENT_ARG), args.getString(TITLE_FRAGMENT_ARG), null);
        } else {
            selectMenuByName(null, null, null);
        }
    }

    /**
     * A null tag leaves highlightedMenuId unchanged. A null title makes updateToolbar fall back to
     * the highlighted menu item's title. Any failure while checking the item is only printed, so
     * the toolbar is still updated.
     */
    public void selectMenuByName(String menuItemTag, @Nullable String title, @Nullable String subTitle) {
        if (menuItemTag != null) {
            highlightedMenuId = MobileMenuItem.getMenuItemIdByName(menuItemTag);

            try {
                MenuItem menuItem = navigationView.getMenu().findItem(highlightedMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        updateToolbar(title, subTitle);
    }

    /**
     * A WebViewFragment gets the first chance: when handleBackPress returns false, the press is
     * consumed. Otherwise, with more than one back stack entry one entry is popped; with one or
     * none the default behaviour applies.
     */
    @Override
    public void onBackPressed() {

        Fragment drawerFragment = getSupportFragmentManager().findFragmentByTag("drawerContentFragment");
        if (drawerFragment instanceof WebViewFragment) {
            WebViewFragment fragment = (WebViewFragment) drawerFragment;
            boolean notHandled = fragment.handleBackPress();
            Log.e(LOG_TAG, "onBackPressed webview " + notHandled);
            if (!notHandled) return;
        }

        Log.e(LOG_TAG, "onBackPressed neni webview " + getSupportFragmentManager().getBackStackEntryCount());
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    private void logout() {
        // All three outcomes open DashboardActivity, so the user leaves the drawer whether or not
        // the server call succeeds.
        DataManager.logout(new ResponseCallback<Response<Void>>() {

            @Override
            public void onSuccess(Response<Void> response) {
                DashboardActivity.start(DrawerActivity.this);
            }

            @Override
            public void onError(ServerErrorException exception) {
                DashboardActivity.start(DrawerActivity.this);
            }

            @Override
            public void onUnauthorized() {
                DashboardActivity.start(DrawerActivity.this);
            }
        });
    }

    public void showLogoutDialog() {
        // A null listener on the negative button only dismisses the dialog; logout runs only from
        // the positive button.
        AlertDialog dialog = new AlertDialog.Builder(
                this, R.style.Theme_MyQ_AlertDialogTheme)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout, this::onLogoutConfirmed)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
    }

    /**
     * Only URIs with the "myq" scheme are acted on. Parse errors and errors from the permission
     * call are caught and printed.
     */
    private void handleDeepLink(@Nullable String appLinkData) {
        if (!TextUtils.isEmpty(appLinkData)) {
            try {
                Uri uri = Uri.parse(appLinkData);
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (!TextUtils.isEmpty(scheme) && scheme.equals("myq")) {
                        DrawerPermissions.openFileWithPermission(this, appLinkData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void performMenuItem(@IdRes int itemId) {
        Log.e(LOG_TAG, "performMenuItem id: " + itemId + " " + MobileMenuItem.getMenuItemIdName(itemId));
        navigationView.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * The fixed tag lets updateTitleFromFragment and onBackPressed find the fragment.
     * executePendingTransactions applies the replace at once, so a lookup right after sees the new
     * fragment. It also hides the loading overlay that initViews shows. A replace off the back
     * stack does not reach the back stack listener, so its menu item is highlighted here.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "drawerContentFragment").commit();
        getSupportFragmentManager().executePendingTransactions();
        updateTitleFromFragment();
        setLoadingVisible(false);
    }

    /**
     * Acts only when the scanner item is among the loaded menu items. In that case it stores the
     * scan in scannerArgs and highlights the scanner, and the next onResume uses them. Example:
     * openScanner("x") with the item present sets scannerArgs to {URL_ARG_KEY: "x"}, and onResume
     * calls navigateTo(scanner, args, true). The overlay is hidden in either case.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void openScanner(String initialScan) {
        for (MobileMenuItem mobileMenuItem : menuItems) {
            if (mobileMenuItem.is(R.id.scanQRcode)) {
                Bundle args = new Bundle();
                args.putString("URL_ARG_KEY", initialScan);
                highlightedMenuId = R.id.scanQRcode;
                scannerArgs = args;
                break;
            }
        }
        setLoadingVisible(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the highlighted id is saved here.
        outState.putInt(CURRENT_HIGHLIGHTED, highlightedMenuId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so it overrides the id read in onCreate. When
        // the key is missing the id becomes -1. Any Throwable, including one from the superclass
        // restore, is only logged as a warning.
        try {
            super.onRestoreInstanceState(savedInstanceState);
            if (savedInstanceState != null) {
                highlightedMenuId = savedInstanceState.getInt(CURRENT_HIGHLIGHTED, -1);
            }
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to DrawerPermissions
        DrawerPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Clears the cached server first, so getCurrentServer reflects the current account. With no
     * server it returns before touching the menu, and the drawer keeps its inflated state.
     */
    protected void refreshMenuItems() {
        AccountManager.clearCachedServer();

        if (AccountManager.getCurrentServer() == null) return;

        // The header and its text views are null-checked, so a layout without them only skips the
        // labels.
        View headerView = navigationView.getHeaderView(0);
        TextView userTextView = null;
        TextView serverTextView = null;
        if (headerView != null) {
            userTextView = headerView.findViewById(R.id.userTextView);
            serverTextView = headerView.findViewById(R.id.serverTextView);
        }

        Server currentServer = AccountManager.getCurrentServer();
        if (currentServer != null && serverTextView != null) {
            serverTextView.setText(currentServer.name);
        }

        if (userTextView != null) {
            userTextView.setText(AccountManager.getAccountFullName());
        }

        try {
            // If the query fails, the previous list is kept.
            menuItems = SQLite.select().from(MobileMenuItem.class).queryList();
        } catch (SQLiteException ex) {
            Log.e(LOG_TAG, ex.getLocalizedMessage());
        }

        Menu menu = navigationView.getMenu();

        // Only ids found both in the database and in the inflated menu are retitled, shown and
        // enabled; other menu items keep the state from the layout.
        for (MobileMenuItem mobileMenuItem : menuItems) {
            MenuItem menuItem = menu.findItem(mobileMenuItem.getMenuItemId());
            if (menuItem != null) {
                menuItem.setTitle(mobileMenuItem.name);
                if (highlightedMenuId == mobileMenuItem.getMenuItemId()) menuItem.setChecked(true);
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
            }
        }
    }

    /**
     * With no server selected it shows a toast and returns without changing anything. The print
     * item opens an activity and leaves the highlight alone. force true always rebuilds the item;
     * force false rebuilds only when the id differs from highlightedMenuId. The highlight is
     * updated before the fragment is built, so it stays changed even when building fails.
     */
    protected void navigateTo(MenuItem item, Bundle args, Boolean force) {
        int itemId = item.getItemId();
        if (AccountManager.getCurrentServer() == null) {
            try {
                Toast.makeText(getApplicationContext(), R.string.no_server_selected, Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return;
        }
        MobileMenuItem mobileMenuItem = DataManager.getMenuItemById(itemId);

        if (itemId == R.id.printFile) {
            Intent printIntent = new Intent(DrawerActivity.this, PrintFilesActivity.class);
            startActivity(printIntent);
        } else if (force) {
            highlightedMenuId = itemId;
            if (itemId == R.id.scanQRcode) {
                // Scanner items go through DrawerPermissions, which receives the arguments,
                // instead of showFragment.
                DrawerPermissions.openCameraMenuItem(this, mobileMenuItem, args);
            } else {
                try {
                    showFragment(mobileMenuItem.getFragment(args));
                    updateToolbar(null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (highlightedMenuId != itemId) {
                highlightedMenuId = itemId;
                if (itemId == R.id.scanQRcode) {
                    DrawerPermissions.openCameraMenuItem(this, mobileMenuItem, args);
                } else {
                    try {
                        showFragment(mobileMenuItem.getFragment(args));
                        updateToolbar(null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the ic_menu icon set in initViews and opens the drawer; other
            // items go to the default handling.
            case android.R.id.home:
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached only through DrawerPermissions once CAMERA is granted.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void openCameraItem(MobileMenuItem mobileMenuItem, Bundle args) {
        showFragment(mobileMenuItem.getFragment(args));
    }

    /**
     * Denial and never-ask-again both show the same short toast and do nothing else.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    void onCameraPermissionDenied() {
        try {
            Toast.makeText(getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraPermissionNeverAsk() {
        try {
            Toast.makeText(getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment built by the menu item is cast to DialogFragment and shown under the item's
     * name as its tag.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void showFileDialog(MobileMenuItem mobileMenuItem, Bundle args) {
        DialogFragment fragment = (DialogFragment) mobileMenuItem.getFragment(args);

        fragment.show(getSupportFragmentManager(), mobileMenuItem.name);
    }

    public void refreshNavigation() {
        refreshMenuItems();
    }

    /**
     * Null-guarded so it can be called before initViews has found the overlay.
     */
    public void setLoadingVisible(Boolean loadingVisible) {
        if (loadingView != null) {
            loadingView.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing if the highlighted id has no menu item. The dashboard shows only the logo.
     * Every other item shows its title in the custom TextView, while the action bar title is kept
     * null, and the subtitle row appears only when the subtitle is non-empty. Example: with a null
     * title, a highlighted item titled "Jobs" and subtitle "", the toolbar shows "Jobs" and the
     * subtitle is hidden.
     */
    public void updateToolbar(@Nullable String title, @Nullable String subTitle) {
        MenuItem selectedItem = navigationView.getMenu().findItem(highlightedMenuId);

        if (selectedItem == null) return;

        if (title == null) {
            title = selectedItem.getTitle().toString();
        }

        if (selectedItem.getItemId() == R.id.userDashboard) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setTitle(null);
                toolbarTitle.setText(null);
                toolbarTitle.setVisibility(View.GONE);
                toolbarSubtitle.setText(null);
                toolbarSubtitle.setVisibility(View.GONE);
                toolbarLogo.setVisibility(View.VISIBLE);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(null);
                toolbarTitle.setText(title);
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(null);
                toolbarSubtitle.setVisibility(View.GONE);
                toolbarLogo.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(subTitle)) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(null);
                    getSupportActionBar().setSubtitle(null);
                    toolbarTitle.setText(title);
                    toolbarTitle.setVisibility(View.VISIBLE);
                    toolbarSubtitle.setText(subTitle);
                    toolbarSubtitle.setVisibility(View.VISIBLE);
                    toolbarLogo.setVisibility(View.GONE);
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(null);
                    getSupportActionBar().setTitle(null);
                    toolbarTitle.setText(title);
                    toolbarTitle.setVisibility(View.VISIBLE);
                    toolbarSubtitle.setText(null);
                    toolbarSubtitle.setVisibility(View.GONE);
                    toolbarLogo.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the message of a PRINT_MESSAGE broadcast as a long toast.
     */
    class PrintMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message comes from the extra under PrintIntentService's key. A failure while
            // showing the toast is only printed.
            String message = intent.getStringExtra(PrintIntentService.PRINT_MESSAGE_EXTRA_KEY);
            try {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
