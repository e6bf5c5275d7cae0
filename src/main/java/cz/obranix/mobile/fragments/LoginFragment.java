/*
 * Login screen that sends the typed username and password, together with a server URL and printer
 * passed as fragment arguments, to DataManager.loginWithUrl and passes the returned LoginInfo to
 * the host activity. Arguments are read in onCreate, views are bound in onCreateView, and
 * listeners are wired in onViewCreated, so the views must exist before any callback runs. The host
 * activity must implement LoginListener, or onAttach throws. While a request is in flight,
 * setLoading disables the button and shows the progress bar, and onTextChanged also keeps the
 * button disabled while the bar is visible.
 */
package cz.obranix.mobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.model.LoginInfo;
import cz.obranix.mobile.utils.AppConstants;
import cz.obranix.mobile.utils.DialogUtils;
import cz.obranix.mobile.utils.apimanager.DataManager;
import cz.obranix.mobile.utils.apimanager.ResponseCallback;
import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;

import java.util.Objects;

public class LoginFragment extends Fragment implements TextWatcher {


    /**
     * Implemented by the host activity; it receives the login result after any printer dialog has
     * been answered.
     */
    public interface LoginListener {
        void onLoginSuccess(LoginInfo info);
    }

    /**
     * Assigned in onAttach from the host context and used by every success path of the login
     * callback.
     */
    private LoginListener listener;
    TextInputEditText usernameEdit;
    TextInputEditText passwordEdit;
    Button loginButton;
    TextView errorText;
    TextView serverText;
    ProgressBar progressBar;

    /**
     * Read from the arguments in onCreate; all stay null or false when the fragment was created
     * without arguments.
     */
    private String serverUrl;
    private String serverName;
    private boolean dedicatedLogin;
    private String printer;

    public LoginFragment() {

    }

    /**
     * Packs the values under the keys that onCreate reads back, so the two methods must use the
     * same keys.
     */
    public static LoginFragment newInstance(String serverUrl, String serverName, boolean dedicatedLogin, String printer) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("SERVER_URL_ARG", serverUrl);
        args.putString("SERVER_NAME_EXTRA", serverName);
        args.putBoolean("IS_DEDICATED_LOGIN_ARG", dedicatedLogin);
        args.putString(AppConstants.SERVER_PRINTER_ARG, printer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments there is no server URL, so the server line is never shown and the
        // login call gets a null URL.
        if (getArguments() != null) {
            serverUrl = getArguments().getString("SERVER_URL_ARG");
            serverName = getArguments().getString("SERVER_NAME_EXTRA");
            dedicatedLogin = getArguments().getBoolean("IS_DEDICATED_LOGIN_ARG");
            printer = getArguments().getString(AppConstants.SERVER_PRINTER_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        usernameEdit = view.findViewById(R.id.usernameEditText);
        // Touches are dropped while another window covers these views.
        usernameEdit.setFilterTouchesWhenObscured(true);

        passwordEdit = view.findViewById(R.id.passwordEditText);
        passwordEdit.setFilterTouchesWhenObscured(true);

        loginButton = view.findViewById(R.id.loginButton);
        loginButton.setFilterTouchesWhenObscured(true);

        errorText = view.findViewById(R.id.errorTextView);
        errorText.setFilterTouchesWhenObscured(true);

        serverText = view.findViewById(R.id.serverTextView);
        serverText.setFilterTouchesWhenObscured(true);

        progressBar = view.findViewById(R.id.loginButtonProgressBar);
        progressBar.setFilterTouchesWhenObscured(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both fields report to this fragment, so any edit reruns the button check in
        // onTextChanged.
        usernameEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        loginButton.setOnClickListener(this::onLoginClicked);

        // A username supplied in the launching intent prefills the field. requireNonNull throws if
        // the fragment is not attached.
        if (Objects.requireNonNull(getActivity()).getIntent().hasExtra("PREDEFINED_USER_EXTRA")) {
            usernameEdit.setText(getActivity().getIntent().getStringExtra("PREDEFINED_USER_EXTRA"));
        }

        // The server line appears only for a dedicated login with a URL. When no name was given,
        // the URL itself is shown; for example, an empty name with a URL of host:8080 gives
        // "Server: host:8080", with the label taken from R.string.server.
        if (dedicatedLogin && !TextUtils.isEmpty(serverUrl)) {
            if (TextUtils.isEmpty(serverName)) {
                serverName = serverUrl;
            }

            serverText.setVisibility(View.VISIBLE);
            serverText.setText(String.format("%s: %s", getString(R.string.server), serverName));
        }
        // Lets the keyboard's Go action on the password field submit the form.
        passwordEdit.setOnEditorActionListener(this::onEditorAction);
    }

    private void onLoginClicked(View view) {
        attemptLogin();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the Go action. Other actions return false and get the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            attemptLogin();
            return true;
        }
        return false;
    }

    private void attemptLogin() {
        // Clears the old error and enters the loading state before the request starts, so a second
        // tap cannot start another request.
        hideKeyboard();
        errorText.setVisibility(View.GONE);
        setLoading(true);

        // The text is sent as typed, without trimming.
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        DataManager.loginWithUrl(serverUrl, username, password, printer, new ResponseCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                // Loading ends before the printer choice, so the form becomes active again while
                // the dialog is open.
                setLoading(false);
                // When the login returns a printer, a dialog comes first. Cancel continues
                // without the printer, so it is not unlocked.
                if (loginInfo.printer != null) {
                    DialogUtils.showPrinterDialog(getActivity(), (dialog, which) -> proceedOnPositive(loginInfo, dialog, which), (dialog, which) -> proceedOnNegative(loginInfo, dialog, which));
                } else {
                    listener.onLoginSuccess(loginInfo);
                }
            }

            // Keeps the printer from the login result and goes on.
            private void proceedOnPositive(LoginInfo loginInfo, DialogInterface dialogInterface, int i) {
                listener.onLoginSuccess(loginInfo);
            }

            private void proceedOnNegative(LoginInfo loginInfo, DialogInterface dialogInterface, int i) {
                loginInfo.printer = null;
                listener.onLoginSuccess(loginInfo);
            }


            // Shows the server's own error message text; the fields keep their contents for
            // another try.
            @Override
            public void onError(ServerErrorException exception) {
                errorText.setText(exception.getMessage());
                errorText.setVisibility(View.VISIBLE);
                setLoading(false);
            }

            @Override
            public void onUnauthorized() {
                errorText.setText(R.string.invalid_user_or_password);
                errorText.setVisibility(View.VISIBLE);
                setLoading(false);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement LoginListener fails here, as soon as the fragment
            // attaches.
            listener = (LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs on every change in either field. TextUtils.isEmpty only rejects null or zero
        // length, so a field holding just spaces still enables the button. It stays disabled while
        // a login request runs.
        loginButton.setEnabled(progressBar.getVisibility() != View.VISIBLE && (!TextUtils.isEmpty(usernameEdit.getText()) && !TextUtils.isEmpty(passwordEdit.getText())));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void hideKeyboard() {
        // Throws NullPointerException if the fragment is not attached to an activity.
        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null && inputMethodManager != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dev action fills both fields with fixed values, and the resulting text changes
        // update the button. The Up button closes the whole activity.
        switch (item.getItemId()) {
            case R.id.dev_action:
                usernameEdit.setText("example_user");
                passwordEdit.setText("PASSWORD_PLACEHOLDER");
                return true;
            case android.R.id.home:
                // getActivity is not null-checked here, so this assumes the fragment is still
                // attached.
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Boolean is unboxed, so a null argument would throw; callers pass only true or false. Leaving
     * the loading state enables the button even with an empty field, and the next edit applies the
     * empty-field check again.
     */
    private void setLoading(Boolean isLoading) {
        loginButton.setEnabled(!isLoading);
        // Dims the button to 40% while loading so it looks disabled.
        loginButton.setAlpha(isLoading ? 0.4f : 1.0f);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
