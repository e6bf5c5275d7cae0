/*
 * Shows an error panel in place of content when there is no active network or no selected server,
 * and offers one button whose action depends on the cause. Subclasses call checkConnection before
 * loading data and implement onConnected, which the retry button calls once a server is selected.
 * The error views are looked up by id in onViewCreated, and each one may be absent from a subclass
 * layout, so every use checks for null. The button's listener is reassigned each time
 * showErrorState runs, so its current action always matches the message last shown.
 */
package cz.obranix.mobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.activities.ServersActivity;
import cz.obranix.mobile.activities.login.DashboardActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;

import java.util.Objects;

public abstract class BaseConnectionFragment extends Fragment {
    /**
     * Bound in onViewCreated; stays null when the layout has no view with the matching id.
     */
    protected FrameLayout errorView;
    protected Button tryAgainButton;

    protected TextView errorMessageView;

    public BaseConnectionFragment() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorView = view.findViewById(R.id.errorView);
        tryAgainButton = view.findViewById(R.id.tryAgainButton);
        errorMessageView = view.findViewById(R.id.errorMessageTextView);
        if (tryAgainButton != null) {
            // Android drops touches on the button while another visible window covers it.
            tryAgainButton.setFilterTouchesWhenObscured(true);
            // This is only the starting action; showErrorState swaps in the credentials or
            // server-selection handler when that case applies.
            tryAgainButton.setOnClickListener(this::onRetryClicked);
        }
    }

    /**
     * Called on retry when a server is selected
     */
    protected abstract void onConnected();

    private void onRetryClicked(View view) {
        // Network state is not checked again here; with a server set, onConnected alone decides
        // what to reload.
        if (AccountManager.getCurrentServer() == null) {
            openServerSelection();
        } else {
            onConnected();
        }
    }

    /**
     * @return if connected
     */
    protected boolean checkConnection() {
        // Throws NullPointerException if the fragment is not attached to an activity.
        ConnectivityManager manager = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = null;
        if (manager != null) {
            connInfo = manager.getActiveNetworkInfo();
        }
        Server server = AccountManager.getCurrentServer();

        // Credentials play no part in the result, only in which message showErrorState picks. For
        // example, with the network up but no server chosen, connected is false, and the panel
        // shows the no-server message unless credentials are also missing.
        boolean connected = connInfo != null && connInfo.isConnected() && server != null;

        if (!connected) {
            showErrorState();
        } else {
            hideError();
        }

        return connected;
    }


    protected void openServerSelection() {
        // Inside the drawer the servers tab is selected in place. Any other host gets
        // ServersActivity, whose result Android sends to this fragment's onActivityResult under
        // CHANGE_SERVER_REQUEST. With no activity, nothing happens.
        if (getActivity() instanceof DrawerActivity) {
            DrawerActivity activity = (DrawerActivity) getActivity();
            // runOnUiThread runs the switch at once on the main thread, and otherwise posts it
            // there.
            activity.runOnUiThread(() -> selectServersTab(activity));
        } else if (getActivity() != null) {
            startActivityForResult(new Intent(getActivity(), ServersActivity.class), AppConstants.CHANGE_SERVER_REQUEST);
        }
    }

    private static void selectServersTab(DrawerActivity activity) {
        activity.performMenuItem(R.id.servers);
    }

    protected void goToLogin() {
        if (getActivity() != null) {
            DashboardActivity.start(getActivity());
        }
    }

    /**
     * Cases are checked in order: missing credentials, then missing server, then no network. Each
     * case sets the button's click listener with its texts.
     */
    protected void showErrorState() {
        // Without the panel nothing is shown at all, even when the message view and button exist.
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            if (!AccountManager.hasCredentials()) {
                if (errorMessageView != null) {
                    errorMessageView.setText(R.string.cannot_login_to_server);
                }
                if (tryAgainButton != null) {
                    tryAgainButton.setText(R.string.edit_credentials);
                    tryAgainButton.setOnClickListener(this::onEditCredentialsClicked);
                }

            } else if (AccountManager.getCurrentServer() == null) {
                if (errorMessageView != null) {
                    errorMessageView.setText(R.string.no_server_selected);
                }

                if (tryAgainButton != null) {
                    tryAgainButton.setText(R.string.select_server);
                    tryAgainButton.setOnClickListener(this::onSelectServerClicked);
                }
            } else {
                // Puts back the retry action, which an earlier credentials or no-server state may
                // have replaced.
                if (tryAgainButton != null) {
                    tryAgainButton.setText(R.string.try_again);
                    tryAgainButton.setOnClickListener(this::onRetryClicked);
                }
                if (errorMessageView != null) {
                    errorMessageView.setText(R.string.no_network_connection);
                }
            }
        }
    }

    private void onEditCredentialsClicked(View view) {
        goToLogin();
    }

    private void onSelectServerClicked(View view) {
        openServerSelection();
    }

    protected void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }
}
