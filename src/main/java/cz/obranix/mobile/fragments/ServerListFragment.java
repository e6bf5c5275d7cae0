/*
 * Lists the stored servers, lets the user add, edit, remove or connect to them, and registers new
 * ones from a QR scan. loadServers fills the shared servers list from DataManager with active
 * servers in front, then refreshServerStates probes each server and saves an online or offline
 * state for the adapter to show. Connecting runs fetchServerInfo, then loginToServer, then either
 * a printer dialog, an unlock that opens a web view, or onLoggedIn, which recreates a drawer
 * activity or returns a result to a servers activity. When the hosting intent carries the
 * pick-mode extra, tapping a row returns its address and port instead of connecting.
 */
package cz.obranix.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.QrCodeScannerActivity;
import cz.obranix.mobile.activities.ServersActivity;
import cz.obranix.mobile.activities.login.AddServerActivity;
import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.adapters.ServerListAdapter;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.DialogUtils;
import cz.obranix.mobile.utils.PopupMenuHelper;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.DbCallback;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.DbErrorException;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;
import cz.obranix.mobile.utils.apimanager.exceptions.WrongSchemaException;
import cz.obranix.mobile.ws.PrinterUnlockResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed to ServerListAdapter as its click listener; onClick expects a view whose tag is the
 * Server it belongs to.
 */
public class ServerListFragment extends ListFragment implements View.OnClickListener {
    /**
     * Set only when the host is a DrawerActivity; stays null under any other host.
     */
    private DrawerActivity drawerActivity;
    private ServerListAdapter adapter;
    private Button addServerButton;
    /**
     * Row order matches the adapter's; position 0 of the list view is a header, so row n maps to
     * servers.get(n - 1).
     */
    private List<Server> servers = new ArrayList<>();
    /**
     * True when the hosting activity's intent has ServersActivity.PICK_MODE_EXTRA; list taps then
     * return a choice instead of connecting.
     */
    private boolean fromServersActivity;

    public static ServerListFragment newInstance() {
        return new ServerListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_list, container, false);
        addServerButton = view.findViewById(R.id.addServerButton);
        addServerButton.setFilterTouchesWhenObscured(true);
        Button scanQrCodeButton = view.findViewById(R.id.scanQrCodeButton);
        scanQrCodeButton.setFilterTouchesWhenObscured(true);

        addServerButton.setOnClickListener(this::openAddServer);

        scanQrCodeButton.setOnClickListener(this::openQrScanner);

        return view;
    }

    private void openAddServer(View v) {
        AddServerActivity.startFromFragment(this);
    }

    private void openQrScanner(View v) {
        Intent intent = new Intent(getActivity(), QrCodeScannerActivity.class);
        // The request code is matched in onActivityResult to pick up the scanned text.
        startActivityForResult(intent, AppConstants.QR_CODE_SCAN_REQUEST);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getListView() != null && getActivity() != null) {
            // This empty header takes position 0, which is why onListItemClick subtracts one.
            getListView().addHeaderView(new View(getActivity()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof DrawerActivity) {
            this.drawerActivity = (DrawerActivity) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once the host activity exists; the mode stays fixed for this fragment after that.
        fromServersActivity = getActivity().getIntent().hasExtra(ServersActivity.PICK_MODE_EXTRA);

        adapter = new ServerListAdapter(getActivity(), servers, this);
        setListAdapter(adapter);

        // loadServers redraws through the adapter, so it must run after the adapter is set.
        loadServers();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // QR code scanner result
            case AppConstants.QR_CODE_SCAN_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleQrCode(data.getStringExtra("QR_CODE_ACTIVITY_DATA_KEY"));
                }
                break;
            // added or edited server
            case AppConstants.ADD_SERVER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing server id reads as 0, which clears the last-used server in
                    // handleServerSelection; the list is reloaded afterward to show the added or
                    // edited entry.
                    handleServerSelection(data.getIntExtra("SERVER_DATABASE_ID_EXTRA", 0),
                            data.getBooleanExtra("IS_ACTIVE_SERVER_EXTRA", false));
                    loadServers();
                }
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // the list has a header view at position 0
        Server server = servers.get(position - 1);
        if (fromServersActivity) {
            // In pick mode the tapped server goes back to the caller instead of connecting.
            getActivity().setResult(Activity.RESULT_OK, new Intent()
                    .putExtra(ServersActivity.RESULT_ADDRESS_EXTRA, server.address)
                    .putExtra(ServersActivity.RESULT_PORT_EXTRA, server.port));
            getActivity().finish();
            return;
        }
        connectToServer(server);
    }

    private void onServerTapped(View v) {
        showServerMenu(v);
    }

    @Override
    public void onClick(View v) {
        // The menu opens 250 ms after the click, posted on the clicked view.
        v.postDelayed(() -> onServerTapped(v), 250L);
    }

    /**
     * The tapped view's tag must hold its Server; the remove entry is hidden for the current
     * server before the menu shows.
     */
    private void showServerMenu(View view) {
        final Server server = (Server) view.getTag();

        PopupMenuHelper helper = new PopupMenuHelper(getActivity(), view);
        helper.getMenuInflater().inflate(R.menu.server_popup, helper.getMenu());
        disableRemoveForActive(helper, server);
        helper.setOnMenuItemClickListener(item -> onServerMenuItemSelected(server, item));
        helper.show();
    }

    private boolean onServerMenuItemSelected(Server server, MenuItem item) {
        if (item.getItemId() == R.id.action_connect) {
            connectToServer(server);
            return true;
        } else if (item.getItemId() == R.id.action_edit) {
            AddServerActivity.startEditFromFragment(this, server);
            return true;
        } else if (item.getItemId() == R.id.action_remove) {
            // Removal drops the server from the list and the database, then redraws; the menu
            // offers it only for servers other than the current one.
            servers.remove(server);
            server.delete();
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    private void disableRemoveForActive(PopupMenuHelper helper, Server server) {
        Server currentServer = AccountManager.getCurrentServer();
        // Servers are compared by getId rather than by object identity, so a freshly loaded copy
        // of the current server still matches.
        if (currentServer != null && server.getId().equals(currentServer.getId())) {
            MenuItem remove = helper.getMenu().findItem(R.id.action_remove);
            if (remove != null) {
                remove.setVisible(false);
                remove.setEnabled(false);
            }
        }
    }

    private void loadServers() {
        // Clearing first keeps repeated loads, such as after an add-server result, from
        // duplicating rows.
        servers.clear();

        for (Server server : DataManager.getServers()) {
            Gson g = new Gson();
            Log.e("SL", g.toJson(server));
            // Example: stored A, B (active), C become B, A, C, since each active server is
            // inserted at index 0.
            if (server.isActive()) {
                servers.add(0, server);
            } else {
                servers.add(server);
            }
        }
        adapter.notifyDataSetChanged();
        // Runs after the first redraw, so rows appear at once and their states fill in as answers
        // arrive.
        refreshServerStates();
    }

    // CONNECT
    private void connectToServer(final Server server) {
        // Marks the row while the request runs; onError clears the mark.
        adapter.setSelected(server);
        // fetchServerInfo writes the answer into server, so the stored version is kept here.
        final String storedVersion = server.version;

        DataManager.fetchServerInfo(server, null, new ResponseCallback<ServerInfo>() {
            @Override
            public void onSuccess(ServerInfo response) {
                // A null response ends the flow with no login and no selection reset.
                if (response != null) {
                    // The server is saved only when the reported version differs from the stored
                    // one.
                    if (!TextUtils.equals(storedVersion, response.version)) {
                        server.version = response.version;
                        server.save();
                    }
                    loginToServer(server);
                }
            }

            @Override
            public void onError(ServerErrorException exception) {
                if (adapter != null) {
                    adapter.setSelected(null);
                }
                if (getActivity() != null) {
                    Toast.makeText(MyQApplication.getInstance(), R.string.server_not_available, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onUnauthorized() {

            }
        });
    }

    private void loginToServer(final Server server) {
        // No printer serial is sent here, unlike the QR scanner's login.
        DataManager.loginWithServer(server, null, new ResponseCallback<LoginInfo>() {
            @Override
            public void onSuccess(final LoginInfo loginInfo) {
                // The login is saved before the printer dialog, so both dialog choices act on a
                // stored login.
                DataManager.saveLoginInfo(loginInfo, server, true);

                if (loginInfo.printer != null) {
                    // The printer dialog decides what follows: unlocking the printer, or the
                    // login without it.
                    DialogUtils.showPrinterDialog(getActivity(),
                            (dialog, which) -> onUnlockPrinterClick(server),
                            (dialog, which) -> onLoginAnywayClick(loginInfo, server));
                } else {
                    onLoggedIn(loginInfo, server, false);
                }
            }

            private void onUnlockPrinterClick(Server server) {
                unlockPrinter(server);
            }

            private void onLoginAnywayClick(LoginInfo loginInfo, Server server) {
                onLoggedIn(loginInfo, server, true);
            }

            @Override
            public void onError(ServerErrorException exception) {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.cannot_login_to_server, Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            @Override
            public void onUnauthorized() {
                adapter.setSelected(null);
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity(), R.style.Theme_MyQ_AlertDialogTheme)
                            .setMessage(R.string.cannot_login_message)
                            .setTitle(R.string.cannot_login_to_server)
                            .setPositiveButton(R.string.edit_credentials, (dialog, which) -> onEditCredentialsClick(server))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            }

            private void onEditCredentialsClick(Server server) {
                LoginActivity.start(getActivity(), server);
            }
        });
    }

    /**
     * Success opens the returned page URL in a web view inside the drawer activity; failure
     * reloads the list, which also probes every server again, and shows an error toast.
     */
    private void unlockPrinter(final Server server) {
        DataManager.unlockPrinter(server, new ResponseCallback<PrinterUnlockResponse>() {
            @Override
            public void onSuccess(PrinterUnlockResponse response) {
                ((DrawerActivity) getActivity()).showFragment(WebViewFragment.newInstance(response.pageUrl));
            }

            @Override
            public void onError(ServerErrorException exception) {
                loadServers();
                Toast.makeText(getActivity(), R.string.cannot_unlock_printer, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onUnauthorized() {

            }
        });
    }

    /**
     * Nothing happens for a null info; a drawer host is recreated whatever unlockPrinter is, and a
     * servers-activity host finishes with RESULT_OK.
     */
    private void onLoggedIn(LoginInfo info, Server server, boolean unlockPrinter) {
        if (info != null) {
            if (getActivity() instanceof DrawerActivity) {
                if (unlockPrinter) {
                    getActivity().recreate();
                } else {
                    getActivity().recreate();
                }
            } else if (getActivity() instanceof ServersActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }

    /**
     * Clears and saves every state first so rows show no state until probed, then sends one
     * fetchServerInfo per server, passing 4; each answer saves its server and redraws. Example:
     * with three servers, three requests run and the list redraws once per answer, in answer
     * order.
     */
    private void refreshServerStates() {
        for (Server server : servers) {
            server.lastState = null;
            server.save();
        }
        adapter.notifyDataSetChanged();

        for (Server server : servers) {
            DataManager.fetchServerInfo(server, 4, new ResponseCallback<ServerInfo>() {
                @Override
                public void onSuccess(ServerInfo response) {
                    if (response != null) {
                        server.version = response.version;
                        // A name already set is kept; only an empty one takes the server's
                        // reported name.
                        if (TextUtils.isEmpty(server.name)) {
                            server.name = response.name;
                        }
                    }
                    // A successful call that returns no body still marks the server offline.
                    server.lastState = response != null ? "STATUS_ONLINE" : "STATUS_OFFLINE";
                    server.save();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(ServerErrorException exception) {
                    server.lastState = "STATUS_OFFLINE";
                    server.save();
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onUnauthorized() {

                }
            });
        }
    }

    private void handleServerSelection(Integer serverId, boolean isServerActive) {
        // 0, the default when the extra is absent, resets the last-used server id.
        if (serverId == 0) {
            AccountManager.setLastUsedServerId(null);
        }

        // Only a server flagged active in the result is connected at once.
        if (isServerActive) {
            connectToServer(DataManager.getServerById(serverId));
        }
    }

    /**
     * Lets DataManager parse and store the scanned URI, then connects to the resulting server; a
     * WrongSchemaException shows the generic scan-failed text, and any other error shows its own
     * message.
     */
    private void handleQrCode(final String scannedUri) {
        DataManager.addServerFromUri(scannedUri, new DbCallback<Server>() {
            @Override
            public void onSuccess(Server server) {
                connectToServer(server);
            }

            @Override
            public void onError(DbErrorException e) {
                if (e instanceof WrongSchemaException) {
                    Toast.makeText(MyQApplication.getInstance(), R.string.qr_code_scan_failed, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyQApplication.getInstance(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
