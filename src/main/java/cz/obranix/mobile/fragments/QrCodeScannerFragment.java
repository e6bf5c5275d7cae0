/*
 * Scans QR codes with the camera and turns a scanned URI into a server connection, a login and a
 * printer unlock. A scan result, or a URL passed as an argument, goes through loadScannedUrl. That
 * method reads host, port and a printer query parameter and looks up a stored Server by an id
 * built from address, port and the account username. An unknown server is first fetched and saved
 * by connectNewServer, and both paths end in connectAndLogin, whose success reaches onLoginResult,
 * persists the login and then either unlocks the printer into a web view or opens the user
 * dashboard. The view fields are shared by all these callbacks, which show the post-scan panel,
 * the loading overlay and error text by outcome, and failures stop the camera so a new scan needs
 * onResume again.
 */
package cz.obranix.mobile.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import cz.obranix.mobile.MyQApplication;
import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.model.Server_Table;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;
import cz.obranix.mobile.ws.PrinterUnlockResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Receives decoded barcodes through ZXingScannerView.ResultHandler and the error dialog's action
 * through ErrorActionListener; both the dialog action and the new-scan button restart scanning by
 * calling onResume.
 */
public class QrCodeScannerFragment extends BaseConnectionFragment implements ErrorDialogFragment.ErrorActionListener, ZXingScannerView.ResultHandler {
    public static final String URL_ARG_KEY_NAME = "URL_ARG_KEY";
    /**
     * This tag is not used.
     */
    private static final String FRAGMENT_TAG = "UPF";
    /**
     * Reset in onCreate to hold only QR_CODE, and handed to the scanner each time the camera
     * starts in onResume.
     */
    public List<BarcodeFormat> formats = new ArrayList<>();
    private ZXingScannerView scanner;
    private FrameLayout postScanView;
    private FrameLayout loadingView;
    private TextView errorTextView;
    private TextView serialNumberTextView;
    private Button newScanButton;
    /**
     * When true, the next onResume skips onConnected; every onResume resets it to false at its
     * end.
     */
    private boolean suppressScan;
    private ErrorDialogFragment errorDialog;
    /**
     * URL handed in through newInstanceWithUrl; onResume processes it once instead of waiting for
     * a scan and then clears it, so later resumes scan normally.
     */
    private String pendingUrl;

    /**
     * The URL goes into the arguments bundle so it survives fragment recreation; onCreate copies
     * it into pendingUrl.
     */
    public static QrCodeScannerFragment newInstanceWithUrl(String url) {
        QrCodeScannerFragment fragment = new QrCodeScannerFragment();

        Bundle args = new Bundle();
        args.putString(URL_ARG_KEY_NAME, url);
        fragment.setArguments(args);

        return fragment;
    }

    public static QrCodeScannerFragment newInstance() {
        return new QrCodeScannerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments made by newInstance have no arguments, so pendingUrl stays null and the camera
        // waits for a scan.
        if (getArguments() != null) {
            pendingUrl = getArguments().getString(URL_ARG_KEY_NAME);
        }

        // Clearing first keeps the list at a single QR_CODE entry even if onCreate runs again on
        // this instance.
        formats.clear();
        formats.add(BarcodeFormat.QR_CODE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code_scanner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scanner = view.findViewById(R.id.zbar_scanner_view);
        // Touch filtering on each view drops taps delivered while another window covers this one.
        scanner.setFilterTouchesWhenObscured(true);

        postScanView = view.findViewById(R.id.postScanView);
        // The post-scan panel starts hidden; the outcome handlers below make it visible.
        postScanView.setVisibility(View.GONE);
        postScanView.setFilterTouchesWhenObscured(true);

        errorTextView = view.findViewById(R.id.errorTextView);
        errorTextView.setFilterTouchesWhenObscured(true);

        loadingView = view.findViewById(R.id.loadingView);
        loadingView.setFilterTouchesWhenObscured(true);

        serialNumberTextView = view.findViewById(R.id.serialNumberTextView);
        serialNumberTextView.setFilterTouchesWhenObscured(true);

        newScanButton = view.findViewById(R.id.newScanButton);
        newScanButton.setFilterTouchesWhenObscured(true);

        newScanButton.setOnClickListener(this::onNewScanClicked);
    }

    /**
     * Restarts the camera and result handler through onResume, then hides the post-scan panel
     * again when the network is available.
     */
    private void onNewScanClicked(View v) {
        onResume();
        onConnected();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scanner view exists only after onViewCreated; formats and tolerances are applied
        // again on every resume after the camera starts.
        if (scanner != null) {
            scanner.setResultHandler(this);
            // startCamera and stopCamera are called as a pair, in onResume and onPause.
            scanner.startCamera();
            scanner.setAutoFocus(true);
            scanner.setFormats(formats);
            scanner.setAspectTolerance(0.5f);
        }

        // With a pending URL the post-scan panel is left to loadScannedUrl instead of being reset
        // by onConnected.
        if (!suppressScan && pendingUrl == null) {
            onConnected();
        }

        // Clearing after the call makes the argument URL run only on the first resume.
        if (pendingUrl != null) {
            loadScannedUrl(pendingUrl);
            pendingUrl = null;
        }

        suppressScan = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // With the handler removed, no result reaches handleResult until onResume sets it again.
        if (scanner != null) {
            scanner.setResultHandler(null);
            scanner.stopCamera();
        }
    }

    @Override
    protected void onConnected() {
        if (DataManager.isNetworkAvailable(getActivity())) {
            if (postScanView != null) {
                postScanView.setVisibility(View.GONE);
            }
        } else {
            if (postScanView != null) {
                postScanView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void handleResult(Result result) {
        // Each decoded text takes the same path as a URL passed in the arguments.
        loadScannedUrl(result.getText());
    }

    /**
     * Example: a URI with the expected scheme, host h, port p and query printer=X looks up the
     * Server whose id is Server.createId(h, p, current username); a hit logs in directly, a miss
     * first registers the server. Any other scheme, or none, ends in showScanFailed.
     */
    private void loadScannedUrl(String url) {
        if (serialNumberTextView != null) {
            // Clears an icon left on the serial text by an earlier failure before the new attempt.
            serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if (!TextUtils.isEmpty(scheme) && scheme.equals("myq")) {
                String address = uri.getHost();
                // Uri.getPort returns -1 when the URI has no explicit port, and that value goes
                // into the lookup id as is.
                int port = uri.getPort();
                // Null when the query has no printer parameter; the login then ends in
                // onLoginPersisted opening the dashboard instead of unlocking.
                String printer = uri.getQueryParameter("printer");
                String username = AccountManager.getAccountUsername();

                // The lookup includes the username, so the same address and port under another
                // account counts as a new server.
                Server server = SQLite.select()
                        .from(Server.class)
                        .where(Server_Table.ServerId.eq(Server.createId(address, port, username)))
                        .querySingle();

                if (server == null) {
                    connectNewServer(uri, printer);
                } else {
                    connectAndLogin(server, printer);
                }
            } else {
                showScanFailed();
            }
        } catch (Exception ex) {
            // A code that cannot be parsed or looked up counts as a failed scan.
            ex.printStackTrace();
            showScanFailed();
        }
    }

    /**
     * Builds an unsaved Server from the URI, with SSL on and the current username, and asks it for
     * its info, passing 10 to fetchServerInfo; only a successful answer saves it, so an
     * unreachable server is not stored here.
     */
    private void connectNewServer(Uri uri, final String printer) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        try {
            int port = uri.getPort();
            String name = uri.getQueryParameter("name");

            final Server newServer = new Server();
            newServer.address = uri.getHost();
            newServer.name = name;
            // A URI without a port stores the string "-1" here.
            newServer.port = String.valueOf(port);
            newServer.useSsl = true;
            newServer.user = AccountManager.getAccountUsername();
            newServer.createAndSetId();

            DataManager.fetchServerInfo(newServer, 10, new ResponseCallback<ServerInfo>() {
                @Override
                public void onSuccess(ServerInfo response) {
                    // The server's reported name and version replace the URI's name before the
                    // single save.
                    newServer.name = response.name;
                    newServer.version = response.version;
                    newServer.printer = printer;
                    newServer.save();
                    connectAndLogin(newServer, printer);
                }

                @Override
                public void onError(ServerErrorException exception) {
                    // Shows the connection error with the building icon and the scanned printer
                    // serial beneath it.
                    if (postScanView != null) {
                        postScanView.setVisibility(View.VISIBLE);
                    }
                    if (postScanView != null) {
                        errorTextView.setVisibility(View.VISIBLE);
                        errorTextView.setText(R.string.cannot_connect_to_the_server);
                    }

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (postScanView != null) {
                        serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_location_city_black_48dp, 0, 0);
                        serialNumberTextView.setText(printer);
                    }
                }

                @Override
                public void onUnauthorized() {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs in with the printer serial, which may be null; success hands the result to
     * onLoginResult, while errors stop the camera so the user must retry through the new-scan
     * button or the dialog action.
     */
    private void connectAndLogin(final Server server, final String printer) {
        if (serialNumberTextView != null) {
            serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        DataManager.loginWithServer(server, printer, new ResponseCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo response) {
                dismissErrorDialog();

                // The toast appears only for a server that is not active yet.
                if (!server.isActive()) {
                    Toast.makeText(MyQApplication.getInstance().getApplicationContext(),
                            Html.fromHtml(getString(R.string.you_are_now_connected_to_server, server.name)), Toast.LENGTH_LONG).show();
                }

                onLoginResult(response, server, printer);
            }

            @Override
            public void onError(ServerErrorException exception) {
                // Stopping the camera here keeps the error panel on screen instead of live preview
                // until a new scan restarts it.
                if (scanner != null) {
                    scanner.setResultHandler(null);
                    scanner.stopCamera();
                }

                if (postScanView != null) {
                    postScanView.setVisibility(View.VISIBLE);
                }
                if (errorTextView != null) {
                    errorTextView.setVisibility(View.VISIBLE);
                }

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (serialNumberTextView != null) {
                    serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_location_city_black_48dp, 0, 0);
                }

                // Both branches show the login error text; they differ only in the serial text,
                // which repeats the login error when uid is above zero and shows the site-added
                // message otherwise.
                if (server.uid > 0) {
                    if (errorTextView != null) {
                        errorTextView.setText(R.string.cannot_login_to_server);
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                    if (serialNumberTextView != null) {
                        serialNumberTextView.setText(R.string.cannot_login_to_server);
                    }

                } else {
                    if (errorTextView != null) {
                        errorTextView.setText(R.string.cannot_login_to_server);
                    }
                    if (serialNumberTextView != null) {
                        serialNumberTextView.setText(R.string.site_has_been_added);
                    }
                }
            }

            @Override
            public void onUnauthorized() {
                if (scanner != null) {
                    scanner.setResultHandler(null);
                    scanner.stopCamera();
                }
            }
        });

    }

    /**
     * Records the serial on the server and asks the server to unlock it; success stops the camera
     * and the drawer activity switches to a web view of the returned page URL.
     */
    private void unlockAndOpenPrinter(Server server, String printer) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        server.printer = printer;

        DataManager.unlockPrinter(server, new ResponseCallback<PrinterUnlockResponse>() {
            @Override
            public void onSuccess(PrinterUnlockResponse response) {
                dismissErrorDialog();

                if (scanner != null) {
                    scanner.stopCamera();
                }
                // requireNonNull throws at once if the fragment is no longer attached, before
                // showFragment is reached.
                DrawerActivity drawerActivity = Objects.requireNonNull((DrawerActivity) getActivity());
                drawerActivity.showFragment(WebViewFragment.newInstance(response.pageUrl));
            }

            @Override
            public void onError(final ServerErrorException exception) {
                if (postScanView != null) {
                    postScanView.setVisibility(View.VISIBLE);
                }

                if (errorTextView != null) {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(R.string.cannot_unlock_printer);
                }

                if (serialNumberTextView != null) {
                    serialNumberTextView.setVisibility(View.VISIBLE);
                    serialNumberTextView.setText(getString(R.string.printer_serial_number, printer));
                }

                if (newScanButton != null) {
                    newScanButton.setVisibility(View.VISIBLE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (scanner != null) {
                    scanner.stopCamera();
                }
            }

            @Override
            public void onUnauthorized() {
                if (scanner != null) {
                    scanner.setResultHandler(null);
                    scanner.stopCamera();
                }
            }
        });
    }

    /**
     * A null result or server shows the unlock error with the printer icon and serial; otherwise
     * the login is persisted and onLoginPersisted runs as the callback given to persistLogin.
     */
    public void onLoginResult(LoginInfo result, Server server, String printerSerial) {
        if (result == null || server == null) {
            if (postScanView != null) {
                postScanView.setVisibility(View.VISIBLE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            if (errorMessageView != null) {
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(R.string.cannot_unlock_printer);
            }

            if (serialNumberTextView != null) {
                serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_print_black_48dp, 0, 0);
                serialNumberTextView.setText(getString(R.string.printer_serial_number, printerSerial));
            }

            return;
        }

        AccountManager.persistLogin(result, server, () -> onLoginPersisted(server, printerSerial));
    }

    /**
     * Navigation is refreshed first so it reflects the new login; a non-empty serial then leads to
     * the unlock, while an empty or null one opens the dashboard menu item.
     */
    private void onLoginPersisted(Server server, String printerSerial) {
        // refresh navigation
        DrawerActivity drawerActivity = (DrawerActivity) getActivity();
        if (drawerActivity != null) {
            drawerActivity.refreshNavigation();
        }

        if (!TextUtils.isEmpty(printerSerial)) {
            unlockAndOpenPrinter(server, printerSerial);
        } else {
            if (drawerActivity != null) {
                drawerActivity.performMenuItem(R.id.userDashboard);
            }
        }
    }


    /**
     * Any dialog already held in errorDialog is dismissed first, so a new one does not stack on
     * top of it.
     */
    private void showErrorDialog(ErrorDialogFragment.ErrorType errorType, String title, String message) {
        dismissErrorDialog();

        errorDialog = ErrorDialogFragment.newInstance(errorType, title, message);
        FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        errorDialog.show(fm, ErrorDialogFragment.TAG);
    }

    /**
     * Called on successful login and unlock so an open error dialog does not remain over the next
     * screen.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onAction() {
        onResume();
        onConnected();
    }

    /**
     * Shows the warning icon and scan-failed text, hides the error text and loading overlay, and
     * stops the camera; scanning resumes only through onResume.
     */
    private void showScanFailed() {
        if (postScanView != null) {
            postScanView.setVisibility(View.VISIBLE);
        }
        if (errorTextView != null) {
            errorTextView.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (serialNumberTextView != null) {
            serialNumberTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_warning_black_48dp, 0, 0);
            serialNumberTextView.setText(R.string.qr_code_scan_failed);
        }

        if (scanner != null) {
            scanner.setResultHandler(null);
            scanner.stopCamera();
        }
    }
}
