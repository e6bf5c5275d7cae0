/*
 * Collects files to print and submits them as one print job with the chosen options. Each onStart
 * runs a connection check, then validateSession, which checks the server info, then the access
 * token, and then calls handleIncomingIntent. That method reads what was shared into the host
 * activity and adds it to the file list. Picked or shared URIs are resolved off the main thread by
 * addUris and then merged into selectedFiles, which is the list the adapter shows. The print
 * button belongs to the host activity. Clicking it passes selectedFiles and the option metadata to
 * printJobSender and then finishes the activity.
 */
package cz.obranix.mobile.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raizlabs.android.dbflow.config.FlowManager;

import cz.obranix.mobile.R;
import cz.obranix.mobile.activities.login.LoginActivity;
import cz.obranix.mobile.adapters.FileListAdapter;
import cz.obranix.mobile.adapters.FilesRecyclerView;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.FileListItem;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.model.ServerInfo;
import cz.obranix.mobile.model.User;
import cz.obranix.mobile.utils.AccountManager;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.DialogUtils;
import cz.obranix.mobile.utils.FileShareUtils;
import cz.obranix.mobile.utils.IntentServiceLauncher;
import cz.obranix.mobile.utils.MinMaxInputFilter;
import cz.obranix.mobile.utils.UriFileResolver;
import cz.obranix.mobile.utils.VersionComparator;
import cz.obranix.mobile.ws.ApiService;
import cz.obranix.mobile.ws.ApiServiceFactory;
import cz.obranix.mobile.ws.requests.AccessTokenRequest;
import cz.obranix.mobile.ws.requests.LoginRequest;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrintDialogFragment2 extends BaseConnectionFragment
{
	/**
	 * Tag for error logs only; the warning logs use the class's simple name instead.
	 */
	private static final String LOG_TAG = "PFF";

	public static Fragment newInstance()
	{
		return new PrintDialogFragment2();
	}

	private TextView  fileNameTextView;
	private TextView  projectTextView;
	private CheckBox  monochromeCheckBox;
	private CheckBox  ecoModeCheckBox;
	private CheckBox  duplexCheckBox;
	private EditText  copiesEditText;
	private Button    printButton;
	private Button    selectFileButton;
	private FrameLayout loadingView;

	private AppCompatSpinner projectSpinner;

	private FilesRecyclerView filesRecyclerView;
	private FileListAdapter   fileListAdapter;
	/**
	 * Set to true at the start of handleIncomingIntent. After that, validateSession only hides the
	 * loading view, so later onStart calls skip the network chain.
	 */
	private boolean       dataLoaded    = false;
	/**
	 * Holds the last successful server info body, and can be null if the body was empty.
	 */
	private ServerInfo    serverInfo    = null;
	/**
	 * Stream URIs from the incoming intent. handleIncomingIntent appends to this list and never
	 * clears it.
	 */
	private ArrayList<Uri> pendingUris   = new ArrayList<>();
	/**
	 * Shared with fileListAdapter. Every change here is followed by setItems so the list and the
	 * print button stay in step.
	 */
	private ArrayList<FileListItem> selectedFiles = new ArrayList<>();
	/**
	 * Receives every unsupported item that onUrisProcessed reports, across all picks.
	 */
	private ArrayList<FileListItem> unsupportedFiles = new ArrayList<>();
	/**
	 * Created in onCreate, so it exists before the print button can be clicked.
	 */
	private IntentServiceLauncher printJobSender;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		printJobSender = new IntentServiceLauncher();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_print_dialog, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View root, Bundle savedInstanceState)
	{
		super.onViewCreated(root, savedInstanceState);

		fileNameTextView    = root.findViewById(R.id.fileNameTextView);
		// The view ignores touches while another visible window covers it. The same flag is set on
		// each input below.
		fileNameTextView.setFilterTouchesWhenObscured(true);
		monochromeCheckBox  = root.findViewById(R.id.monochromeCheckBox);
		monochromeCheckBox.setFilterTouchesWhenObscured(true);
		ecoModeCheckBox     = root.findViewById(R.id.ecoModeCheckBox);
		ecoModeCheckBox.setFilterTouchesWhenObscured(true);
		duplexCheckBox      = root.findViewById(R.id.duplexCheckBox);
		duplexCheckBox.setFilterTouchesWhenObscured(true);
		copiesEditText      = root.findViewById(R.id.copiesEditText);
		copiesEditText.setFilterTouchesWhenObscured(true);
		projectSpinner      = root.findViewById(R.id.projectSpinner);
		projectSpinner.setFilterTouchesWhenObscured(true);
		projectTextView     = root.findViewById(R.id.projectTextView);
		selectFileButton    = root.findViewById(R.id.selectFileButton);
		selectFileButton.setVisibility(View.VISIBLE);
		selectFileButton.setFilterTouchesWhenObscured(true);
		loadingView         = root.findViewById(R.id.loadingView);
		loadingView.setFilterTouchesWhenObscured(true);
		fileNameTextView.setVisibility(View.VISIBLE);
		fileNameTextView.setFilterTouchesWhenObscured(true);

		// Must run after projectSpinner and projectTextView are assigned, because its no-projects
		// branch uses both without null checks.
		loadProjects();

		// Whatever text the field holds, including an empty string, is passed unparsed to
		// createMetadataJson.
		copiesEditText.setFilters(new InputFilter[] {new MinMaxInputFilter("0", "100")});
		copiesEditText.setFilterTouchesWhenObscured(true);

		filesRecyclerView = root.findViewById(R.id.file_listView);

		// The adapter is built on selectedFiles itself, and its remove callback passes back a list
		// position.
		fileListAdapter = new FileListAdapter(root.getContext(), selectedFiles, (position) ->
		{
			removeFile(position);
		});
		// Runs after each notifying change. For example, 0 items disables printing, shows the
		// placeholder text and hides the list, while 1 or more does the reverse.
		fileListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				super.onChanged();
				boolean hasFiles = (fileListAdapter.getItemCount() > 0);
				printButton.setEnabled(hasFiles);
				fileNameTextView.setVisibility((hasFiles? View.GONE : View.VISIBLE));
				filesRecyclerView.setVisibility((!hasFiles? View.GONE : View.VISIBLE));
			}
		});
		filesRecyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
		filesRecyclerView.setAdapter(fileListAdapter);
	}

	/**
	 * The position indexes selectedFiles directly, so it must come from the adapter showing that
	 * same list.
	 */
	private void removeFile(int position)
	{
		selectedFiles.remove(position);
		fileListAdapter.setItems(selectedFiles);
		Log.w(getClass().getSimpleName(), "removed ->" + selectedFiles.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The button sits in the activity's layout, so it can only be found once the activity
		// exists. requireNonNull throws if the fragment is detached.
		printButton = Objects.requireNonNull(getActivity()).findViewById(R.id.printButton);

		if (printButton != null)
		{
			printButton.setFilterTouchesWhenObscured(true);
			printButton.setOnClickListener((view) -> onPrintClicked(view));
		}

		selectFileButton.setOnClickListener((view) -> onSelectFileClicked(view));
	}

	private void onPrintClicked(View sender)
	{
		sendPrintJob();
	}

	/**
	 * Opens the system document picker for any type, allowing several files; the result comes back
	 * under FILE_PICK_REQUEST.
	 */
	private void onSelectFileClicked(View sender)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.setType("*/*");
		// Restricts the picker to documents that can be opened as streams.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), AppConstants.FILE_PICK_REQUEST);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs the connection check on every start. Once dataLoaded is true, that only hides the
		// loading view.
		onConnected();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// The permission, login and server selection codes all retry handleIncomingIntent on
		// success; on cancel they show an error and rewire the retry button to a different recovery
		// screen.
		if (requestCode == AppConstants.PERMISSION_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				handleIncomingIntent();
			}
			else
			{
				if (errorView != null)
					errorView.setVisibility(View.VISIBLE);
				if (errorMessageView != null)
					errorMessageView.setText(R.string.cannot_login_to_server);

				if (tryAgainButton != null)
				{
					tryAgainButton.setText(R.string.edit_credentials);
					tryAgainButton.setOnClickListener((view) -> onEditCredentialsClicked(view));
				}
			}
		}
		else if (requestCode == AppConstants.LOGIN_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				handleIncomingIntent();
			}
			else
			{
				if (errorView != null)
					errorView.setVisibility(View.VISIBLE);
				if (errorMessageView != null)
					errorMessageView.setText(R.string.cannot_login_to_server);

				if (tryAgainButton != null)
				{
					tryAgainButton.setText(R.string.edit_credentials);
					tryAgainButton.setOnClickListener((view) -> onLogInClicked(view));
				}
			}
		}
		else if (requestCode == AppConstants.CHANGE_SERVER_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				handleIncomingIntent();
			}
			else
			{
				if (errorView != null)
					errorView.setVisibility(View.VISIBLE);
				if (errorMessageView != null)
					errorMessageView.setText(R.string.server_not_available);

				if (tryAgainButton != null)
				{
					tryAgainButton.setText(R.string.select_different_server);
					tryAgainButton.setOnClickListener((view) -> onSelectDifferentServerClicked(view));
				}
			}
		}
		else if (requestCode == AppConstants.FILE_PICK_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Keeps only the read grant from the returned flags, so only read access is made
				// persistable.
				final int takeFlags = intent.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION);
				ContentResolver resolver = getActivity().getContentResolver();
				ArrayList<Uri> uriList = new ArrayList<>();
				// With multiple selection the picker returns the URIs in ClipData. A single pick
				// may come in getData instead.
				if (intent.getClipData() != null)
				{
					for (int i = 0; i < intent.getClipData().getItemCount(); i++)
					{
						final Uri uri = intent.getClipData().getItemAt(i).getUri();
						resolver.takePersistableUriPermission(uri, takeFlags);
						uriList.add(uri);
					}

					addUris(uriList);
				}
				else
				{
					final Uri uri = intent.getData();
					if (uri != null)
					{
						resolver.takePersistableUriPermission(uri, takeFlags);
						uriList.add(uri);
						addUris(uriList);
					}
				}
			}
		}
	}

	private void onEditCredentialsClicked(View view)
	{
		goToLogin();
	}

	private void onSelectDifferentServerClicked(View view)
	{
		openServerSelection();
	}

	@Override
	protected void onConnected()
	{
		// checkConnection is inherited. The loading view and session validation happen only when
		// it returns true.
		if (checkConnection())
		{
			if (loadingView != null)
				loadingView.setVisibility(View.VISIBLE);
			validateSession();
		}
	}

	private void sendPrintJob()
	{
		// Network state is checked here, at click time. With no active connected network, only a
		// toast is shown and the screen stays open.
		ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
		assert cm != null;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		if (isConnected)
		{
			String projectId = null;

			try
			{
				// When loadProjects set no adapter, getSelectedItem gives null and projectId stays
				// null. For example, project id 7 becomes "7", and id -1 becomes null. A failed
				// cast is logged, and the job is sent without a project.
				User.Project selectedProject = (User.Project) projectSpinner.getSelectedItem();
				projectId = selectedProject != null && selectedProject.id >= 0 ? String.valueOf(selectedProject.id) : null;
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, ex.getLocalizedMessage());
			}

			String metadata = printJobSender.createMetadataJson(copiesEditText.getText().toString(),
					duplexCheckBox.isChecked(),
					monochromeCheckBox.isChecked(),
					ecoModeCheckBox.isChecked(),
					projectId);

			// The activity is finished right after the upload is started, so the upload is handed
			// to the launcher together with the activity.
			printJobSender.startUploadFromFileItems(selectedFiles, metadata, getActivity());

			getActivity().finish();
		}
		else
		{
			try
			{
				Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_LONG).show();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The steps run in order: credentials, then current server, then an async service build, then
	 * server info. Missing credentials open login, and a missing server opens server selection.
	 */
	private void validateSession()
	{
		if (dataLoaded)
		{
			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			return;
		}
		if (!AccountManager.hasCredentials())
		{
			goToLogin();
		}
		else
		{
			Server server = AccountManager.getCurrentServer();
			if (server != null)
			{
				// The service arrives asynchronously and may be null; fetchServerInfo handles that
				// case.
				ApiServiceFactory.createService(server, (service) -> fetchServerInfo(server, service));
			}
			else
			{
				openServerSelection();
			}
		}
	}

	/**
	 * A null service, a non-2xx reply and a network failure all lead to server selection. Only a
	 * successful reply continues to validateToken.
	 */
	private void fetchServerInfo(Server server, ApiService service)
	{
		if (service != null)
		{
			service.getServerInfo(AccountManager.getLanguage()).enqueue(new Callback<ServerInfo>()
			{
				@Override
				public void onResponse(Call<ServerInfo> call, Response<ServerInfo> response)
				{
					if (response.isSuccessful())
					{
						serverInfo = response.body();

						// The stored server is saved only when its version differs. For example,
						// stored "5.2" and reported "5.3" saves "5.3", which handleIncomingIntent
						// later compares against.
						if (serverInfo != null && !TextUtils.equals(server.version, serverInfo.version))
						{
							server.version = serverInfo.version;
							FlowManager.getModelAdapter(Server.class).save(server);
						}

						validateToken(service);
					}
					else
					{
						openServerSelection();
					}
				}

				@Override
				public void onFailure(Call<ServerInfo> call, Throwable t)
				{
					openServerSelection();
				}
			});
		}
		else
		{
			openServerSelection();
		}
	}

	private void validateToken(ApiService service)
	{
		String username = AccountManager.getAccountUsername();
		String password = AccountManager.getAccountPassword();

		// A valid token leads to re-checking the stored credentials: 401 opens login and other
		// errors show the error. Otherwise a new token is requested. Any failure there shows the
		// error, and success saves the token. Both success paths hide the loading view and call
		// handleIncomingIntent.
		if (AccountManager.isAccessTokenValid())
		{
			service.validateUser(new LoginRequest(username, password, false), AccountManager.getLanguage())
					.enqueue(new Callback<ResponseBody>()
			{
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
				{
					if (response.isSuccessful())
					{
						if (loadingView != null)
							loadingView.setVisibility(View.GONE);
						handleIncomingIntent();
					}
					else if (response.code() == 401)
					{
						openLoginActivity();
					}
					else
					{
						showLoginError(response.message());
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t)
				{
					Log.e(LOG_TAG, "validate isTokenValid onFailure: %s" + t.getLocalizedMessage());
					showLoginError(t.getLocalizedMessage());
				}
			});
		}
		else
		{
			service.requestAccessToken(new AccessTokenRequest(username, password), AccountManager.getLanguage())
					.enqueue(new Callback<AccessToken>()
			{
				@Override
				public void onResponse(Call<AccessToken> call, Response<AccessToken> response)
				{
					if (response.isSuccessful())
					{
						AccessToken accessToken = response.body();

						if (loadingView != null)
							loadingView.setVisibility(View.GONE);

						AccountManager.saveAccessToken(accessToken);
						handleIncomingIntent();
					}
					else if (response.code() == 401)
					{
						showLoginError(response.message());
					}
					else
					{
						showLoginError(response.message());
					}
				}

				@Override
				public void onFailure(Call<AccessToken> call, Throwable t)
				{
					showLoginError(t.getLocalizedMessage());
				}
			});
		}
	}

	/**
	 * Does nothing if the fragment is detached. Otherwise it shows a toast and the error panel,
	 * points the retry button at login, and opens a dialog with the raw error text.
	 */
	public void showLoginError(String error)
	{
		if (getActivity() != null)
		{
			try
			{
				Toast.makeText(getActivity().getApplicationContext(), R.string.cannot_login_to_server, Toast.LENGTH_LONG).show();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			if (errorView != null)
				errorView.setVisibility(View.VISIBLE);
			if (errorMessageView != null)
				errorMessageView.setText(R.string.cannot_login_to_server);

			if (tryAgainButton != null)
			{
				tryAgainButton.setText(R.string.log_in);
				tryAgainButton.setOnClickListener((v) -> onLogInClicked(v));
			}

			new AlertDialog.Builder(getActivity(), R.style.Theme_MyQ_AlertDialogTheme)
					.setMessage(error)
					.setTitle(R.string.error)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
		}
	}

	private void onLogInClicked(View v)
	{
		openLoginActivity();
	}

	public void handleIncomingIntent()
	{
		// The server version is read only in the link-share branch.
		Server server = AccountManager.getCurrentServer();
		// Set before the intent is read, so a later onStart no longer re-runs validation.
		dataLoaded = true;

		if (getActivity() != null)
		{
			Intent intent = getActivity().getIntent();
			String body = intent.getStringExtra(Intent.EXTRA_TEXT);
			String docName = intent.getStringExtra(Intent.EXTRA_SUBJECT);

			// A single Uri extra takes priority. Only when there isn't one is a Uri list read from
			// the same key.
			if(intent.getParcelableExtra(Intent.EXTRA_STREAM)!= null && intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri)
			{
				pendingUris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
			} else if(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null )
			{
				pendingUris.addAll(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			}
			if (FileShareUtils.isShareIntentWithLink(intent))
			{
				// Link shares need a server version of at least "5.3". For example, "5.2" shows
				// unsupported_format and hides the retry button, and adds no item.
				if (VersionComparator.isVersionAtLeast(server.version, "5.3"))
				{
					addFileItem(new FileListItem(body, docName));
				}
				else
				{
					if (errorView != null)
						errorView.setVisibility(View.VISIBLE);
					if (tryAgainButton != null)
						tryAgainButton.setVisibility(View.GONE);
					if (errorMessageView != null)
						errorMessageView.setText(R.string.unsupported_format);
				}
			}
			else if (FileShareUtils.isShareIntentWithUrl(intent))
			{
				FileListItem fileItem = new FileListItem(body, docName);
				Log.w(getClass().getSimpleName(), "checkItem: "+fileItem.toString() + "isUrl: "+ fileItem.isUrl());
				Log.w(getClass().getSimpleName(), "checkItem: isFile: "+ fileItem.isFile());
				Log.w(getClass().getSimpleName(), "checkItem: isUrl: "+fileItem.isUrl());
				Log.w(getClass().getSimpleName(), "checkItem: isWebLink: "+fileItem.isWebLink());
				Log.w(getClass().getSimpleName(), "checkItem: isOneDriveLink: "+fileItem.isOneDriveLink());
				// A URL item that isn't a web link stops here with a dialog. For isOneDriveLink
				// items, closing the dialog finishes the activity.
				if (fileItem.isUrl() && !fileItem.isWebLink())
				{
					if (fileItem.isOneDriveLink())
					{
						DialogUtils.showMessageDialogWithListener(getString(R.string.error_onedrive_link_title),
								getString(R.string.error_onedrive_link_message),
								this::onUnsupportedDialogDismissed,
								getActivity());
					} else {
						DialogUtils.showFileFormatNotSupportedDialog(getString(R.string.file_format_not_supported), getActivity());
					}
					return;
				}
			} else {
				// Only intents that are neither link nor URL shares pass their stream URIs on to
				// addUris.
				addUris(pendingUris);
			}
		}
	}

	private void onUnsupportedDialogDismissed(DialogInterface dialogInterface, int which)
	{
		if (getActivity()!= null)
			getActivity().finish();
	}

	/**
	 * The result comes back to onActivityResult under LOGIN_REQUEST.
	 */
	private void openLoginActivity()
	{
		if (getActivity() != null)
		{
			Server server = AccountManager.getCurrentServer();
			LoginActivity.startForResult(getActivity(), server, AppConstants.LOGIN_REQUEST);
		}
	}

	private void loadProjects()
	{
		User.Project[] projects = AccountManager.getUserProjects();
		// A null project array hides the label and spinner. The spinner then has no adapter, so
		// sendPrintJob sends no project.
		if (projects != null)
		{
			ArrayAdapter<User.Project> adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), R.layout.simple_spinner_item, projects);
			adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

			if (projectSpinner != null)
			{
				projectSpinner.setAdapter(adapter);
				projectSpinner.setVisibility(View.VISIBLE);
			}

			if (projectTextView != null)
			{
				projectTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			projectTextView.setVisibility(View.GONE);
			projectSpinner.setVisibility(View.GONE);
		}
	}
	/**
	 * The type comes from the content resolver, and a null type counts as unsupported. The exact
	 * matches cover PDF, Office formats, JPEG and PNG. text/plain is matched with contains, so
	 * "text/plain; charset=utf-8" passes and "image/gif" fails.
	 */
	private boolean isSupportedMimeType(Uri uri)
	{
		String type = Objects.requireNonNull(getActivity()).getContentResolver().getType(uri);
		Log.w(getClass().getSimpleName(), "-> isSupportedMime mimetype:"+type + " file: "+ uri.getPath());
		if (type != null) {
			boolean supported = type.equals("application/pdf")
					|| type.equals("application/msword")
					|| type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
					|| type.equals("application/vnd.ms-excel")
					|| type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
					|| type.equals("application/vnd.ms-powerpoint")
					|| type.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
					|| type.equals("application/vnd.openxmlformats-officedocument.presentationml.slideshow")
					|| type.equals("image/jpeg")
					|| type.equals("image/jpeg")
					|| type.equals("image/png")
					|| type.contains("text/plain");
			Log.w(getClass().getSimpleName(), "-----> isSupportedMime "+ supported);
			return supported;
		}
		return false;
	}

	private void addUris(ArrayList<Uri> uris)
	{
		// Shown here and hidden in onUrisProcessed once resolving ends, whether it succeeded or
		// not.
		loadingView.setVisibility(View.VISIBLE);
		if (selectedFiles == null)
		{
			selectedFiles = new ArrayList<>();
		}
		// Resolve the files in the background into the two lists made here, then add them to the
		// list and refresh it on the main thread, also when resolving fails
		ArrayList<FileListItem> supported = new ArrayList<>();
		ArrayList<FileListItem> unsupported = new ArrayList<>();
		Observable.fromCallable(() -> processUris(uris, supported, unsupported))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe((filesResolved) -> onUrisProcessed(filesResolved, supported, unsupported),
						(error) -> onUrisProcessed(false, supported, unsupported));
	}

	/**
	 * Runs off the main thread and fills only the supported and unsupported lists, so the adapter
	 * never reads a list that this thread changes. The returned value is ignored.
	 */
	private Boolean processUris(ArrayList<Uri> uris, ArrayList<FileListItem> supported, ArrayList<FileListItem> unsupported) throws Exception
	{
		for (Uri uri : uris)
		{
			// createFileFromUri is the fallback when getFileFromUri yields null. The type check
			// below uses the URI, not the file.
			File file = UriFileResolver.getFileFromUri(getContext(), uri);
			if (file == null)
			{
				file = UriFileResolver.createFileFromUri(getContext(), uri);
			}
			FileListItem item = new FileListItem(file);
			if (isSupportedMimeType(uri))
			{
				supported.add(item);
			}
			else
			{
				unsupported.add(item);
			}
		}
		return false;
	}

	/**
	 * Duplicates are skipped via FileListItem equality; unsupported files are reported in one
	 * dialog, one title per line.
	 */
	private void onUrisProcessed(Boolean filesResolved, ArrayList<FileListItem> supported, ArrayList<FileListItem> unsupported) throws Exception
	{
		// Each addFileItem call skips duplicates and refreshes the adapter on its own, so one pick
		// can trigger several refreshes.
		for (FileListItem item : supported)
		{
			addFileItem(item);
		}
		unsupportedFiles.addAll(unsupported);
		fileListAdapter.setItems(selectedFiles);
		loadingView.setVisibility(View.GONE);
		if (!unsupported.isEmpty() && getActivity() != null)
		{
			// The list is joined using each item's toString.
			DialogUtils.showFileFormatNotSupportedDialog(TextUtils.join("\n", unsupported), getActivity());
		}
	}

	/**
	 * Skips duplicates using contains, which relies on FileListItem equals. Adding the same file
	 * twice leaves one entry, but setItems still fires and refreshes the observer.
	 */
	private void addFileItem(FileListItem item)
	{
		loadingView.setVisibility(View.VISIBLE);
		if (selectedFiles == null) {
			selectedFiles = new ArrayList<>();
		}
		if (!selectedFiles.contains(item))
		{
			selectedFiles.add(item);
		}
		fileListAdapter.setItems(selectedFiles);
		loadingView.setVisibility(View.GONE);
	}
}
