/*
 * Collects documents and print options in a full-screen dialog and hands them off as a print job.
 * The newInstance variants put file Uri strings and a metadata JSON string into the arguments, and
 * onCreate reads them back. onCreateDialog builds and wires the views. onActivityCreated starts a
 * login when the stored access token is not valid and queues the handed files. onStart prefills
 * the options and reports unsupported files. Picked or handed Uris are resolved to files on an io
 * thread, sorted by MIME type into selectedFiles or pendingFiles, and the adapter gets the merged
 * list on the main thread; Print passes selectedFiles with the option metadata to an
 * IntentServiceLauncher.
 */
package cz.obranix.mobile.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.DrawerActivity;
import cz.obranix.mobile.adapters.FileListAdapter;
import cz.obranix.mobile.adapters.FilesRecyclerView;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.PrintMetadata;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.User;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.DialogUtils;
import cz.obranix.mobile.utils.IntentServiceLauncher;
import cz.obranix.mobile.utils.MinMaxInputFilter;
import cz.obranix.mobile.utils.UriFileResolver;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;
import cz.obranix.mobile.ws.requests.AccessTokenRequest;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrintDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "XX";
    /**
     * Bundle keys shared by the newInstance variants and onCreate; onCreate reads all three, so a
     * key a variant did not set comes back null.
     */
    private static final String FILE_URI_STRING_ARG = "FILE_URI_STRING_ARG";
    private static final String FILE_URIS_STRING_ARG = "FILE_URIS_STRING_ARG";
    private static final String METADATA_STRING_ARG = "METADATA_STRING_ARG";
    /**
     * A single Uri or web address from newInstance; onActivityCreated appends it to the handed
     * list.
     */
    private String fileUriString;
    /**
     * Starts empty, but onCreate overwrites it with the argument list, which is null when
     * arguments exist without this key; onActivityCreated checks for that null.
     */
    private ArrayList<String> fileUriStrings = new ArrayList<>();
    private ArrayList<Uri> fileUris = new ArrayList<>();
    /**
     * PrintMetadata JSON from the arguments; onStart applies it and then sets it to null.
     */
    private String metadataString;
    protected Button tryAgainButton;
    protected FrameLayout errorView;
    protected TextView errorMessageTextView;
    /**
     * Created in onCreate; sendPrintJob uses it to build the metadata JSON and start the upload.
     */
    private IntentServiceLauncher printJobSender;
    private CheckBox duplexCheckBox;
    private CheckBox ecoModeCheckBox;
    private CheckBox monochromeCheckBox;
    private Button selectFileButton;
    private EditText copiesEditText;
    private TextView fileNameTextView;
    private AppCompatSpinner projectSpinner;
    private FrameLayout loadingView;
    private FilesRecyclerView fileListView;
    private FileListAdapter selectedFilesAdapter;
    /**
     * The items that will be printed; removeFile, onActivityCreated and onFilesResolved all change
     * this one list and then hand it to the adapter.
     */
    private ArrayList<FileListItem> selectedFiles = new ArrayList<>();
    /**
     * Filled by onFilesResolved; onStart lists their titles in a dialog and then replaces the list
     * with an empty one, so each batch is reported once.
     */
    private ArrayList<FileListItem> pendingFiles = new ArrayList<>(); // files not supported

    /**
     * With no arguments, onCreate keeps the field defaults, so the dialog opens with an empty list
     * and unchecked options.
     */
    public static PrintDialogFragment newInstance() {
        return new PrintDialogFragment();
    }

    /**
     * The string may be a file or content Uri or an http/https address; onActivityCreated tells
     * them apart with URLUtil.isNetworkUrl.
     */
    public static PrintDialogFragment newInstance(String fileUriString, String metadataString) {
        PrintDialogFragment fragment = new PrintDialogFragment();

        Bundle args = new Bundle();
        args.putString(FILE_URI_STRING_ARG, fileUriString);
        args.putString(METADATA_STRING_ARG, metadataString);

        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Same as the single variant, but the list goes under FILE_URIS_STRING_ARG and
     * onActivityCreated handles every entry.
     */
    public static PrintDialogFragment newInstance(ArrayList<String> fileUriStrings, String metadataString) {
        PrintDialogFragment fragment = new PrintDialogFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(FILE_URIS_STRING_ARG, fileUriStrings);
        args.putString(METADATA_STRING_ARG, metadataString);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the same style that onCreate passes to setStyle, so the dialog is drawn full screen.
     */
    @Override
    public int getTheme() {
        return R.style.FullScreenDialogStyle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // Made before any view exists, because sendPrintJob relies on it being set.
        printJobSender = new IntentServiceLauncher();

        // Without arguments, as from the no-argument newInstance, every field keeps its default.
        if (getArguments() != null) {
            fileUriString = getArguments().getString(FILE_URI_STRING_ARG);
            fileUriStrings = getArguments().getStringArrayList(FILE_URIS_STRING_ARG);
            metadataString = getArguments().getString(METADATA_STRING_ARG);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_MyQ_AlertDialogTheme);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_print_dialog, null);

        // Each control gets filterTouchesWhenObscured, so the platform drops touches that arrive
        // while another window covers this one.
        fileNameTextView = view.findViewById(R.id.fileNameTextView);
        fileNameTextView.setFilterTouchesWhenObscured(true);
        monochromeCheckBox = view.findViewById(R.id.monochromeCheckBox);
        monochromeCheckBox.setFilterTouchesWhenObscured(true);
        ecoModeCheckBox = view.findViewById(R.id.ecoModeCheckBox);
        ecoModeCheckBox.setFilterTouchesWhenObscured(true);
        duplexCheckBox = view.findViewById(R.id.duplexCheckBox);
        duplexCheckBox.setFilterTouchesWhenObscured(true);
        copiesEditText = view.findViewById(R.id.copiesEditText);
        copiesEditText.setFilterTouchesWhenObscured(true);
        projectSpinner = view.findViewById(R.id.projectSpinner);
        projectSpinner.setFilterTouchesWhenObscured(true);
        selectFileButton = view.findViewById(R.id.selectFileButton);
        selectFileButton.setFilterTouchesWhenObscured(true);

        loadingView = view.findViewById(R.id.loadingView);
        loadingView.setFilterTouchesWhenObscured(true);
        errorView = view.findViewById(R.id.errorView);
        errorView.setFilterTouchesWhenObscured(true);
        tryAgainButton = view.findViewById(R.id.tryAgainButton);
        tryAgainButton.setFilterTouchesWhenObscured(true);
        errorMessageTextView = view.findViewById(R.id.errorMessageTextView);
        errorMessageTextView.setFilterTouchesWhenObscured(true);

        // The copies field is bounded by MinMaxInputFilter with the strings 0 and 100.
        copiesEditText.setFilters(new InputFilter[]{ new MinMaxInputFilter("0", "100")});
        copiesEditText.setFilterTouchesWhenObscured(true);

        fileListView = view.findViewById(R.id.file_listView);
        // The adapter is given selectedFiles and calls removeFile with the position of the row
        // whose remove action was used.
        selectedFilesAdapter = new FileListAdapter(getContext(), selectedFiles, position -> removeFile(position));
        // onChanged runs on a full data-set change notification. With one or more items it enables
        // Print, shows the list and hides fileNameTextView; with zero it does the reverse. It
        // casts getDialog, so it depends on notifications arriving after onCreateDialog has
        // returned.
        selectedFilesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                boolean enablePrintButton = selectedFilesAdapter.getItemCount() > 0;
                ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(enablePrintButton);
                fileNameTextView.setVisibility(enablePrintButton ? View.GONE : View.VISIBLE);
                fileListView.setVisibility(enablePrintButton ? View.VISIBLE : View.GONE);
            }
        });
        fileListView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        fileListView.setAdapter(selectedFilesAdapter);

        if (tryAgainButton != null) {
            tryAgainButton.setOnClickListener(v -> onTryAgainClick(v));
        }

        // Needs the root view because the project label is looked up there rather than kept in a
        // field.
        setupProjectSpinner(view);

        if (selectFileButton != null) {
            selectFileButton.setOnClickListener(v -> onSelectFileClick(v));
        }

        // fileNameTextView starts hidden; the observer shows it again when the list is empty.
        if (fileNameTextView != null) {
            fileNameTextView.setVisibility(View.GONE);
        }

        if (selectFileButton != null) {
            selectFileButton.setVisibility(View.VISIBLE);
        }

        // AlertDialog buttons dismiss the dialog after their handler runs, so onPrintClick does
        // not need to close it itself.
        builder.setView(view)
                .setPositiveButton(R.string.print, (dialog, id) -> onPrintClick(dialog, id))
                .setNegativeButton(R.string.cancel, (dialog, id) -> onCancelClick(dialog, id));

        return builder.create();
    }

    /**
     * Removes by index, so position must be a valid index or ArrayList.remove throws; the same
     * list is then handed back to the adapter.
     */
    private void removeFile(int position) {
        selectedFiles.remove(position);
        selectedFilesAdapter.setItems(selectedFiles);
    }

    /**
     * Runs reloadData, which starts a login only when the token is not valid.
     */
    private void onTryAgainClick(View v) {
        reloadData();
    }

    /**
     * Opens the system document picker for any openable type with multiple selection allowed; the
     * result returns to onActivityResult under FILE_PICK_REQUEST.
     */
    private void onSelectFileClick(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), AppConstants.FILE_PICK_REQUEST);
    }

    private void onPrintClick(DialogInterface dialog, int id) {
        sendPrintJob();
    }

    /**
     * Hides the copies cursor before closing, as onStop does.
     */
    private void onCancelClick(DialogInterface dialog, int id) {
        if (copiesEditText != null) {
            copiesEditText.setCursorVisible(false);
        }
        dismiss();
    }

    @Override
    public void onStop() {
        // copiesEditText is used without a null check; it is assigned in onCreateDialog.
        copiesEditText.setCursorVisible(false);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.w(getClass().getSimpleName(), "onStart fileUriString: " + fileUriString);
        Log.w(getClass().getSimpleName(), "onStart fileUriStrings: " + fileUriStrings);

        // Runs on every start, so the adapter also receives the network addresses that
        // onActivityCreated added directly.
        selectedFilesAdapter.setItems(selectedFiles);

        // Stored metadata only prefills the controls, once, so a later start keeps what the user
        // changed. A flag counts as set only when its value equals "1", for example a duplex
        // value of "1" checks the duplex box.
        if (!TextUtils.isEmpty(metadataString)) {
            Gson gson = new Gson();
            // Gson returns null for the JSON literal null, which skips the prefill but still
            // clears metadataString below.
            PrintMetadata metadata = gson.fromJson(metadataString, PrintMetadata.class);
            if (metadata != null) {
                if (monochromeCheckBox != null) {
                    monochromeCheckBox.setChecked(metadata.getForceMono().equals("1"));
                }

                if (ecoModeCheckBox != null) {
                    ecoModeCheckBox.setChecked(metadata.getForceEcoMode().equals("1"));
                }

                if (duplexCheckBox != null) {
                    duplexCheckBox.setChecked(metadata.getDuplex().equals("1"));
                }

                if (copiesEditText != null) {
                    // getCopies is set as plain text; a value such as "3" fills the copies field
                    // with 3.
                    copiesEditText.setText(metadata.getCopies());
                }
            }
            metadataString = null;
        }

        // The report needs an attached activity; without one pendingFiles is kept for a later
        // start.
        if (pendingFiles.size() > 0 && getActivity() != null) {
            // One title per line, for example titles a.doc and b.xyz give the text a.doc, newline,
            // b.xyz, newline.
            StringBuilder str = new StringBuilder();
            for (FileListItem file : pendingFiles) {
                str.append(file.getTitle() + "\n");
            }
            DialogUtils.showFileFormatNotSupportedDialog(str.toString(), getContext());
            pendingFiles = new ArrayList<>();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The login runs first, but the handed files below are processed whether or not it
        // succeeds.
        reloadData();

        // What newInstance was handed goes back into the list: a web page's address as a link,
        // file Uris through the same path as picked documents.
        ArrayList<String> handed = fileUriStrings != null ? new ArrayList<>(fileUriStrings) : new ArrayList<>();
        // The argument list is copied, so adding fileUriString does not change it.
        if (fileUriString != null) {
            handed.add(fileUriString);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String handedUri : handed) {
            // For example, an http or https address becomes an item built from that address twice,
            // with no MIME check; a content Uri is parsed and resolved in the background.
            if (URLUtil.isNetworkUrl(handedUri)) {
                selectedFiles.add(new FileListItem(handedUri, handedUri));
            } else {
                uris.add(Uri.parse(handedUri));
            }
        }
        // Only Uris show the loading view; network addresses are added at once and reach the
        // adapter in onStart.
        if (!uris.isEmpty()) {
            addFilesInBackground(uris);
        }
    }

    /**
     * Does nothing while the token is valid; otherwise it shows the loading overlay, hides the
     * error view and connects. The connection ends in a saved token, a login error or a switch to
     * the servers tab.
     */
    protected void reloadData() {
        if (!AccountManager.isAccessTokenValid()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            connectToServer();
        }
    }

    private void setupProjectSpinner(View rootView) {
        // With a null project array the spinner and its label are hidden and the spinner has no
        // adapter, so getSelectedItem in sendPrintJob returns null and no project id is sent.
        User.Project[] projects = AccountManager.getUserProjects();

        if (projects != null) {
            // ArrayAdapter shows each Project through its toString.
            ArrayAdapter adapter = new ArrayAdapter(Objects.requireNonNull(getActivity()), R.layout.simple_spinner_item, projects);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

            if (projectSpinner != null) {
                projectSpinner.setAdapter(adapter);
                projectSpinner.setVisibility(View.VISIBLE);
            }

            TextView projectLabels = rootView.findViewById(R.id.projectTextView);
            if (projectLabels != null) {
                projectLabels.setVisibility(View.VISIBLE);
            }
        } else {
            TextView projectLabels = rootView.findViewById(R.id.projectTextView);
            if (projectLabels != null) {
                projectLabels.setVisibility(View.GONE);
            }

            if (projectSpinner != null) {
                projectSpinner.setVisibility(View.GONE);
            }
        }
    }

    private void sendPrintJob() {
        // Checks only the active network; unlike checkConnectivity, it does not require a selected
        // server.
        ConnectivityManager connMan = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMan != null ? connMan.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            // projectId stays null when nothing is selected or the id is negative, for example -1.
            // Any exception reading the spinner, such as a failed cast, is logged and the job is
            // still sent without a project.
            String projectId = null;
            try {
                User.Project project = (User.Project) projectSpinner.getSelectedItem();
                if (project != null && project.id >= 0) {
                    projectId = String.valueOf(project.id);
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getLocalizedMessage());
            }

            boolean duplex = duplexCheckBox.isChecked();
            boolean monochrome = monochromeCheckBox.isChecked();
            boolean ecoMode = ecoModeCheckBox.isChecked();
            // The copies text is passed as typed and may be empty.
            String numberOfCopies = copiesEditText.getText().toString();

            String metadataJson = printJobSender.createMetadataJson(numberOfCopies, duplex, monochrome, ecoMode, projectId);

            // The upload is handed off with selectedFiles and the dialog closes immediately; no
            // result of the upload is awaited here.
            printJobSender.startUploadFromFileItems(selectedFiles, metadataJson, getActivity());

            Dialog rootDialog = getDialog();
            rootDialog.dismiss();
        } else if (getActivity() != null) {
            try {
                Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when a network is connected and a server is selected, and shows or hides
     * the error view to match.
     */
    protected boolean checkConnectivity() {
        ConnectivityManager connMan = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connMan != null;
        NetworkInfo activeNetwork = connMan.getActiveNetworkInfo();
        Server server = AccountManager.getCurrentServer();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && server != null;

        if (!isConnected) {
            showErrorView();
        } else {
            hideErrorView();
        }

        return isConnected;
    }

    /**
     * The text depends on whether a server is selected: without one the button offers server
     * selection, otherwise it offers a retry with a no-network message. The click handler is left
     * as it is; both handlers it may hold call reloadData.
     */
    protected void showErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);

            if (AccountManager.getCurrentServer() == null) {
                if (tryAgainButton != null) {
                    tryAgainButton.setText(R.string.select_server);
                }
                if (errorMessageTextView != null) {
                    errorMessageTextView.setText(R.string.no_server_selected);
                }
            } else {
                if (tryAgainButton != null) {
                    tryAgainButton.setText(R.string.try_again);
                }
                if (errorMessageTextView != null) {
                    errorMessageTextView.setText(R.string.no_network_connection);
                }
            }
        }
    }

    protected void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the stored username and password with the account language. Retrofit delivers enqueue
     * callbacks on the main thread on Android, which lets them change views directly.
     */
    private void requestAccessToken(final ApiService apiService) {
        String username = AccountManager.getAccountUsername();
        String password = AccountManager.getAccountPassword();

        apiService.requestAccessToken(new AccessTokenRequest(username, password), AccountManager.getLanguage())
                .enqueue(new Callback<AccessToken>() {
                    @Override
                    public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                        if (response.isSuccessful()) {
                            // Only a successful response stores a token and hides the loading
                            // view; the error view is left as it was.
                            AccountManager.saveAccessToken(response.body());
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        } else {
                            // Any non-success code, 401 included, and any transport failure,
                            // shows the login error.
                            showLoginError();
                        }
                    }

                    @Override
                    public void onFailure(Call<AccessToken> call, Throwable t) {
                        showLoginError();
                    }
                });
    }

    /**
     * Hides the loading view and shows a login error. It also replaces the retry handler with
     * onLoginClick, so the next tap runs reloadData and starts another login.
     */
    private void showLoginError() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }

        if (errorMessageTextView != null) {
            errorMessageTextView.setText(R.string.cannot_login_to_server);
        }

        if (tryAgainButton != null) {
            tryAgainButton.setText(R.string.log_in);
            tryAgainButton.setOnClickListener(v -> onLoginClick(v));
        }
    }

    private void onLoginClick(View v) {
        reloadData();
    }

    /**
     * With a selected server it builds an ApiService and continues in onAccessTokenReceived;
     * without one it opens the servers tab.
     */
    private void connectToServer() {
        Server server = AccountManager.getCurrentServer();
        if (server != null) {
            ApiServiceFactory.createService(server, (apiService) -> onAccessTokenReceived(apiService));
        } else {
            showServerSelection();
        }
    }

    /**
     * A null service counts as a failed connection. A toast and the login error view follow, each
     * only while an activity is attached.
     */
    private void onAccessTokenReceived(ApiService apiService) {
        if (apiService != null) {
            requestAccessToken(apiService);
        } else {
            if (getActivity() != null) {
                try {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.cannot_login_to_server, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() != null) {
                showLoginError();
            }
        }
    }

    /**
     * Only a DrawerActivity host can switch tabs; with any other host nothing happens. The menu
     * action is posted with runOnUiThread so it runs on the main thread.
     */
    private void showServerSelection() {
        if (getActivity() instanceof DrawerActivity) {
            DrawerActivity activity = (DrawerActivity) getActivity();
            activity.runOnUiThread(() -> openServersTab(activity));
        }
    }

    private static void openServersTab(DrawerActivity activity) {
        if (activity != null) {
            activity.performMenuItem(R.id.servers);
        }
    }

    /**
     * Asks the ContentResolver for the Uri's type. PDF, the legacy and Open XML word-processing,
     * spreadsheet and presentation types, and JPEG and PNG must match exactly. Any type containing
     * text/plain is also accepted, for example text/plain; charset=utf-8. A null type, which the
     * resolver returns when the type is unknown, counts as unsupported.
     */
    private boolean isSupportedMimeType(Uri uri) {
        String mime = Objects.requireNonNull(getActivity()).getContentResolver().getType(uri);
        Log.w(getClass().getSimpleName(), "-> isSupportedMime mimetype:" + mime + " file: " + uri.getPath());

        boolean supportedMime = false;
        if (mime != null) {
            if (mime.equals("application/pdf")) {
                supportedMime = true;
            } else if (mime.equals("application/msword")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.ms-excel")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.ms-powerpoint")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                supportedMime = true;
            } else if (mime.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
                supportedMime = true;
            } else if (mime.equals("image/jpeg")) {
                supportedMime = true;
            } else if (mime.equals("image/jpeg")) {
                supportedMime = true;
            } else if (mime.equals("image/png")) {
                supportedMime = true;
            } else if (mime.contains("text/plain")) {
                supportedMime = true;
            }

            Log.w(getClass().getSimpleName(), "-----> isSupportedMime " + supportedMime);
        }

        return supportedMime;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // FILE_PICK_REQUEST is the request code used in onSelectFileClick. Any other result is
        // passed to the superclass untouched.
        if (requestCode != AppConstants.FILE_PICK_REQUEST) {
            super.onActivityResult(requestCode, resultCode, resultData);
            return;
        }

        // Any other result code, such as a cancelled picker, adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            // Only the read-grant bit of the returned flags is kept, and each returned Uri's
            // persisted permission is taken with it.
            int takeFlags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;

            ContentResolver resolver = getActivity().getContentResolver();
            ArrayList<Uri> uris = new ArrayList<>();
            // Multiple picks arrive in ClipData, while a single pick may arrive only through
            // getData, so both paths are handled.
            if (resultData.getClipData() != null) {
                for (int i = 0; i < resultData.getClipData().getItemCount(); i++) {
                    Uri uri = resultData.getClipData().getItemAt(i).getUri();

                    resolver.takePersistableUriPermission(uri, takeFlags);

                    uris.add(uri);
                }

                // Each batch from the picker gets its own background resolution and its own
                // loading view.
                addFilesInBackground(uris);
            } else {
                Uri uri = resultData.getData();
                if (uri != null) {
                    resolver.takePersistableUriPermission(uri, takeFlags);
                    uris.add(uri);
                    addFilesInBackground(uris);
                }
            }
        }
    }

    private void addFilesInBackground(ArrayList<Uri> uris) {
        // The loading view stays up until onFilesResolved hides it.
        loadingView.setVisibility(View.VISIBLE);

        // Recreates the list if it is null, so onFilesResolved can add to it.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        }

        // Resolution happens off the calling path and fills only the two lists made here.
        // onFilesResolved adds them to the lists the views read, refreshes the adapter and hides
        // the loading view once resolution finishes or fails.
        ArrayList<FileListItem> supported = new ArrayList<>();
        ArrayList<FileListItem> unsupported = new ArrayList<>();
        // fromCallable runs resolveSelectedFiles on the io scheduler. Both the result and any
        // error are delivered on the main thread to onFilesResolved; an error passes false along
        // with the items resolved before the failure.
        Observable.fromCallable(() -> resolveSelectedFiles(uris, supported, unsupported))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(e -> onFilesResolved(e, supported, unsupported),
                        error -> onFilesResolved(false, supported, unsupported));
    }

    /**
     * Runs inside fromCallable, so it touches no views and only fills the supported and
     * unsupported lists. It always returns false; the value is only logged.
     */
    private Boolean resolveSelectedFiles(ArrayList<Uri> uris, ArrayList<FileListItem> supported, ArrayList<FileListItem> unsupported) throws Exception {
        for (Uri uri : uris) {
            // createFileFromUri is tried when getFileFromUri returns null, and the item is built
            // from whichever file results.
            File file = UriFileResolver.getFileFromUri(getContext(), uri);
            if (file == null) {
                file = UriFileResolver.createFileFromUri(getContext(), uri);
            }

            FileListItem item = new FileListItem(file);

            // Sorting uses the Uri's MIME type, not the file name; for example, a content Uri
            // typed image/png counts as supported even if its file has no extension.
            if (isSupportedMimeType(uri)) {
                supported.add(item);
            } else {
                unsupported.add(item);
            }
        }

        return false;
    }

    /**
     * Appends to the earlier selections instead of replacing them, and runs on the main thread for
     * both success and error. Unsupported items wait in pendingFiles until the next onStart
     * reports them.
     */
    private void onFilesResolved(Boolean filesResolved, ArrayList<FileListItem> supported, ArrayList<FileListItem> unsupported) throws Exception {
        Log.w(getClass().getSimpleName(), "appendSelectedFiles result: " + filesResolved);

        // Duplicates are detected with contains, so a document picked twice is added once.
        for (FileListItem item : supported) {
            if (!selectedFiles.contains(item)) {
                selectedFiles.add(item);
            }
        }
        pendingFiles.addAll(unsupported);
        // Hands the merged list to the adapter, the step that can bring the Print button and list
        // visibility in line with the new count.
        selectedFilesAdapter.setItems(selectedFiles);

        loadingView.setVisibility(View.GONE);
    }
}
