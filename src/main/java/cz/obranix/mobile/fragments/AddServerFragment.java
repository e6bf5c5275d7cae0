/*
 * Collects a server's address, port and optional name, then passes a configured Server to the host
 * activity through ServerAddListener. The fields can be typed, filled from a stored server through
 * the server picker, or filled from a scanned QR code; picker and QR results go straight into
 * submitServer. In standalone mode, set by newInstance arguments, the screen edits an existing
 * server or fills from the activity's intent extras, hides the picker and QR options, and submits
 * without contacting the server. Otherwise submitServer first fetches server info to fill in the
 * name and version. The QR scanner opens only after camera and storage permissions pass through
 * StoragePermissionHelper.
 */
package cz.obranix.mobile.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.QrCodeScannerActivity;
import cz.obranix.mobile.activities.ServersActivity;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.DialogUtils;
import cz.obranix.mobile.utils.StringUtils;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class AddServerFragment extends Fragment {

    private static final String LOG_TAG = "ASF";
    private EditText serverNameInput;
    private EditText serverAddressInput;
    private EditText serverPortInput;
    private Button selectServerButton;
    private Button nextButton;
    private ProgressBar nextProgress;
    private FrameLayout container;
    private Button scanQrButton;
    private TextView byQrCodeText;
    /**
     * The server being edited or built; submitServer reuses it, so repeated submissions update the
     * same instance.
     */
    private Server server;
    /**
     * Index into the development address list, which moves forward on each dev action.
     */
    private int devIndex = 0;
    /**
     * When true, the server info fetch is skipped, the QR and picker options are hidden, and the
     * name field is shown.
     */
    private boolean standalone = false;

    private ServerAddListener listener;

    public interface ServerAddListener {
        void onServerReady(Server server);
    }

    /**
     * With no arguments, standalone stays false and no server is loaded, so this instance always
     * builds a new server and fetches its info.
     */
    public static AddServerFragment newInstance() {
        return new AddServerFragment();
    }

    /**
     * An ID of 0 counts as no server to edit and is not stored.
     */
    public static AddServerFragment newInstance(boolean standalone, Integer serverId) {
        AddServerFragment fragment = new AddServerFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_STANDALONE_ARG", standalone);
        if (serverId != 0)
            args.putInt("EDIT_SERVER_ID_EXTRA", serverId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            standalone = getArguments().getBoolean("IS_STANDALONE_ARG");
            // getInt returns 0 when no edit ID was stored.
            server = DataManager.getServerById(getArguments().getInt("EDIT_SERVER_ID_EXTRA"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_server, container, false);
    }

    private void bindViews(@NonNull View rootView) {
        serverNameInput = rootView.findViewById(R.id.serverNameEditText);
        // Each control ignores touches while another window covers it.
        serverNameInput.setFilterTouchesWhenObscured(true);

        serverAddressInput = rootView.findViewById(R.id.serverAddressEditText);
        serverAddressInput.setFilterTouchesWhenObscured(true);

        serverPortInput = rootView.findViewById(R.id.serverPortEditText);
        serverPortInput.setFilterTouchesWhenObscured(true);

        scanQrButton = rootView.findViewById(R.id.scanQrCodeButton);
        scanQrButton.setFilterTouchesWhenObscured(true);

        nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setFilterTouchesWhenObscured(true);

        selectServerButton = rootView.findViewById(R.id.selectServerButton);
        selectServerButton.setFilterTouchesWhenObscured(true);

        nextProgress = rootView.findViewById(R.id.nextButtonProgressBar);
        nextProgress.setFilterTouchesWhenObscured(true);

        byQrCodeText = rootView.findViewById(R.id.byQrCodeTextView);
        byQrCodeText.setFilterTouchesWhenObscured(true);

        selectServerButton.setOnClickListener(view -> openServerPicker(view));

        scanQrButton.setOnClickListener(view -> onScanQrClicked(view));

        nextButton.setOnClickListener(view -> onNextClicked(view));

        // Next starts disabled until one of the watchers sees input.
        nextButton.setEnabled(false);
        serverNameInput.setVisibility(View.GONE);
        // The default port is set before the port watcher is attached, so it does not enable Next.
        serverPortInput.setText(AccountManager.securePort);

        serverPortInput.addTextChangedListener(portWatcher);
        serverAddressInput.addTextChangedListener(addressWatcher);

        // The picker is shown only when servers are stored.
        selectServerButton.setVisibility(DataManager.hasNoServers() ? View.GONE : View.VISIBLE);
    }

    private void openServerPicker(View v) {
        Intent intent = new Intent(getActivity(), ServersActivity.class);
        intent.putExtra(ServersActivity.PICK_MODE_EXTRA, true);
        startActivityForResult(intent, ServersActivity.PICK_SERVER_REQUEST_CODE);
    }

    private void onScanQrClicked(View view) {
        Log.e(LOG_TAG, "mScanQrCodeButton ");
        // Goes through the permission helper rather than opening the scanner directly.
        StoragePermissionHelper.requestStoragePermissions(this);
    }

    private void onNextClicked(View view) {
        // Passing null clears any printer that an earlier QR scan set on the server.
        submitServer(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // Standalone mode shows the name field and turns Next into Save.
        if (standalone) {
            nextButton.setText(R.string.save);
            serverNameInput.setVisibility(View.VISIBLE);

            if (server != null) {
                serverNameInput.setText(server.name);
                serverAddressInput.setText(server.address);
                serverPortInput.setText(server.port);
                // Setting the texts above runs the watchers, so the button is enabled explicitly
                // afterwards; otherwise the last watcher to run would decide.
                nextButton.setEnabled(true);
            } else {
                // A new standalone server can be prefilled from the host activity's intent extras;
                // the button state is then left to the watchers.
                if (getActivity().getIntent().hasExtra("SERVER_ADDRESS_EXTRA")) {
                    Intent intent = getActivity().getIntent();
                    serverAddressInput.setText(intent.getStringExtra("SERVER_ADDRESS_EXTRA"));
                    serverPortInput.setText(intent.getStringExtra("SERVER_PORT_EXTRA"));
                }
            }
            scanQrButton.setVisibility(View.GONE);
            selectServerButton.setVisibility(View.GONE);
            byQrCodeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ServerAddListener; any other host fails here with a
            // ClassCastException.
            listener = (ServerAddListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        serverAddressInput.removeTextChangedListener(addressWatcher);
        this.addressWatcher = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QR_CODE_SCAN_REQUEST is the request code used by startQrScanner.
        if (requestCode == AppConstants.QR_CODE_SCAN_REQUEST) {
            // A cancelled scan or a missing result is ignored.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String qrCode = data.getStringExtra("QR_CODE_ACTIVITY_DATA_KEY");
                handleQrCode(qrCode);
            }
        } else if (requestCode == ServersActivity.PICK_SERVER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    serverAddressInput.setText(data.getStringExtra(ServersActivity.RESULT_ADDRESS_EXTRA));
                    serverPortInput.setText(data.getStringExtra(ServersActivity.RESULT_PORT_EXTRA));
                    // A picked server is submitted straight away, with no Next tap.
                    submitServer(null);
                }
            }
        }
    }

    /**
     * Enables Next once the address has more than two characters: "ab" disables it and "abc"
     * enables it. Each watcher sets the state from its own field only, so whichever field changed
     * last decides.
     */
    private TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (nextButton != null) {
                nextButton.setEnabled(s.length() > 2);
            }
        }
    };

    /**
     * Enables Next whenever the port is non-empty, whatever the address field holds.
     */
    private TextWatcher portWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (nextButton != null) {
                nextButton.setEnabled(s.length() > 0);
            }
        }
    };

    private void handleQrCode(final String qrCodeData) {
        try {
            Uri uri = Uri.parse(qrCodeData);
            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equals("myq")) {
                serverAddressInput.setText(uri.getHost());
                serverPortInput.setText(String.valueOf(uri.getPort()));
                serverNameInput.setText(uri.getQueryParameter("name"));

                // Submitting at once means a valid QR code needs no Next tap.
                submitServer(uri.getQueryParameter("printer"));
            } else {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.qr_code_scan_failed, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void submitServer(String printer) {
        String name = serverNameInput.getText().toString();
        String address = serverAddressInput.getText().toString();
        String port = serverPortInput.getText().toString();

        // Editing reuses the loaded server, so its other fields are kept; otherwise a new Server
        // is created.
        if (server == null)
            server = new Server();

        server.address = address;
        server.port = port;
        // SSL is switched on every time, whatever the server had before.
        server.useSsl = true;
        server.name = name;
        server.printer = printer;

        // The address must pass StringUtils.isWebUrl before anything is sent; an address that
        // fails shows the not-available dialog and leaves loading off.
        if (!StringUtils.isWebUrl(server.address)) {
            setLoading(false);
            DialogUtils.showMessageDialog(R.string.server_not_available, getActivity());
        } else {
            setLoading(true);
            if (standalone) {
                // Standalone mode passes the server on without checking it; loading is shown only
                // while this call runs.
                listener.onServerReady(server);
                setLoading(false);
            } else {
                DataManager.fetchServerInfo(server, null, new ResponseCallback<ServerInfo>() {
                    @Override
                    public void onSuccess(ServerInfo result) {
                        if (result != null) {
                            // A name typed by the user wins, and the server's own name is used
                            // only when the field was empty. The version always comes from the
                            // fetched info.
                            if (TextUtils.isEmpty(server.name))
                                server.name = result.name;
                            server.version = result.version;
                        }
                        // A null result still passes the server on, with no change to its name or
                        // version.
                        listener.onServerReady(server);
                        setLoading(false);
                    }

                    @Override
                    public void onError(ServerErrorException exception) {
                        setLoading(false);
                        DialogUtils.showMessageDialog(R.string.server_not_available, R.string.please_check_address_or_settings, getActivity());
                    }

                    @Override
                    public void onUnauthorized() {
                        // An unauthorized reply only stops loading; the listener is not called and
                        // no dialog is shown.
                        setLoading(false);
                    }
                });
            }
        }
    }

    /**
     * StoragePermissionHelper checks these permissions before calling this method.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void startQrScanner() {
        startActivityForResult(new Intent(getActivity(), QrCodeScannerActivity.class), AppConstants.QR_CODE_SCAN_REQUEST);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraDenied() {
        if (getActivity() != null) {
            try {
                Toast.makeText(getActivity().getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showRationale(final PermissionRequest request) {
        showRationaleDialog(R.string.camera_permission_denied, request);
    }

    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest request) {
        if (getActivity() != null) {
            // The dialog cannot be dismissed by back or outside taps, so the user has to choose
            // proceed or cancel.
            new AlertDialog.Builder(getActivity(), R.style.Theme_MyQ_AlertDialogTheme)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> AddServerFragment.onRationalePositive(request, dialogInterface, i))
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> AddServerFragment.onRationaleNegative(request, dialogInterface, i))
                    .setCancelable(false)
                    .setMessage(messageResId)
                    .show();
        }
    }

    private static void onRationalePositive(final PermissionRequest request, DialogInterface dialogInterface, int i) {
        request.proceed();
    }

    private static void onRationaleNegative(final PermissionRequest request, DialogInterface dialogInterface, int i) {
        request.cancel();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result so StoragePermissionHelper can call startQrScanner or onCameraDenied.
        StoragePermissionHelper.onPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home closes the whole host activity, not just this fragment.
                getActivity().finish();
                return true;
            case R.id.dev_action:
                {
                    // DEVELOPMENT ACTION
                    List<String> addresses = new ArrayList<>();
                    addresses.add("ip3.printserver.example");
                    addresses.add("192.168.123.106");
                    addresses.add("192.168.123.108");

                    serverAddressInput.setText(addresses.get(devIndex));
                    serverPortInput.setText("8090");

                    // Wraps around: with three addresses, devIndex goes 0, 1, 2, then back to 0.
                    if (devIndex < addresses.size() - 1)
                        devIndex++;
                    else
                        devIndex = 0;
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLoading(Boolean isLoading) {
        // While loading, Next is disabled and dimmed to 40% opacity and the progress bar is shown.
        // Passing false re-enables Next even if the watchers had disabled it.
        nextButton.setEnabled(!isLoading);
        nextButton.setAlpha(isLoading ? 0.4f : 1f);
        nextProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
