/*
 * Shows a full-screen dialog for one error or loading state, with a main text, a second text, an
 * action button and a progress bar. The type, title and message arrive as arguments through
 * newInstance and can be replaced later with setError; both paths end in updateViews, which sets
 * visibility and texts for the type. A tap on the action button goes to the ErrorActionListener,
 * which is taken from the host context when it implements the interface, or else set through
 * setListener.
 */
package cz.obranix.mobile.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.obranix.mobile.R;

import java.io.Serializable;
import java.util.Objects;

public class ErrorDialogFragment extends DialogFragment {
    public static String TAG = "ErrorDialogFragment";

    /**
     * Each type carries a numeric code, and toString returns that code, so LOADING prints as "5".
     */
    public enum ErrorType implements Serializable {
        NO_NETWORK(0),
        GENERIC(1),
        NO_ACTIVE_SERVER(3),
        QR_UNLOCK(4),
        LOADING(5);

        public final int value;

        private ErrorType(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public interface ErrorActionListener {
        void onAction();
    }

    private ErrorType errorType;
    private String title;
    private String message;
    private TextView primaryText;
    private TextView secondaryText;
    private Button actionButton;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private ErrorActionListener listener;

    public static ErrorDialogFragment newInstance(ErrorType errorType, String title, String message) {
        Bundle args = new Bundle();

        ErrorDialogFragment fragment = new ErrorDialogFragment();

        // Null values are left out of the arguments, so onCreate reads them back as null.
        if (errorType != null)
            args.putSerializable("ERROR_DIALOG_TYPE", errorType);
        if (title != null)
            args.putString("ERROR_DIALOG_TITLE", title);
        if (message != null)
            args.putString("ERROR_DIALOG_MESSAGE", message);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog style before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        Bundle args = getArguments();

        if (args != null) {
            errorType = (ErrorType) args.getSerializable("ERROR_DIALOG_TYPE");
            title = args.getString("ERROR_DIALOG_TITLE");
            message = args.getString("ERROR_DIALOG_MESSAGE");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.layout_error_screen_dialog, container, false);

        progressBar = rootView.findViewById(R.id.loadingView);
        primaryText = rootView.findViewById(R.id.textView);
        secondaryText = rootView.findViewById(R.id.textView2);
        actionButton = rootView.findViewById(R.id.button);

        actionButton.setOnClickListener(this::onActionClicked);

        // The views exist only from this point on, so updateViews and setError depend on
        // onCreateView having run.
        updateViews();

        return rootView;
    }

    private void onActionClicked(View v) {
        if (listener != null)
            listener.onAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretching the window to fill the screen in both directions happens in onStart, once
            // the dialog window exists.
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
        }
    }

    public void setListener(ErrorActionListener listener) {
        this.listener = listener;
    }

    private void updateViews() {
        // The texts and the button show again after a LOADING state; LOADING hides them below.
        primaryText.setVisibility(View.VISIBLE);
        secondaryText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        // Example: switching from LOADING to GENERIC first makes the texts and button visible
        // again above, then hides the progress bar here.
        switch (errorType) {
            case GENERIC:
                progressBar.setVisibility(View.GONE);
                break;
            case NO_NETWORK:
                progressBar.setVisibility(View.GONE);
                break;
            case NO_ACTIVE_SERVER:
                progressBar.setVisibility(View.GONE);
                break;
            case QR_UNLOCK:
                progressBar.setVisibility(View.GONE);
                // Only QR_UNLOCK sets a print icon above the main text; the other types leave any
                // icon that an earlier QR_UNLOCK set.
                primaryText.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.ic_print_black_48dp, 0, 0);
                primaryText.setText(this.message);
                primaryText.setVisibility(View.VISIBLE);
                secondaryText.setText(R.string.cannot_unlock_printer);
                secondaryText.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.new_scan);
                actionButton.setVisibility(View.VISIBLE);
                break;
            case LOADING:
                primaryText.setVisibility(View.GONE);
                secondaryText.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }

        // Title and message are applied after the switch and override texts it set: for QR_UNLOCK,
        // a non-null message also replaces the cannot-unlock text in the second view. A null value
        // keeps the current text.
        if (title != null) {
            primaryText.setText(title);
        }

        if (message != null) {
            secondaryText.setText(message);
        }
    }

    public void setError(ErrorType errorType, String title, String message) {
        this.errorType = errorType;
        this.title = title;
        this.message = message;
        updateViews();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host that implements ErrorActionListener replaces any listener set earlier;
            // otherwise the failed cast is ignored and the earlier listener stays.
            listener = (ErrorActionListener)context;
        } catch (java.lang.ClassCastException ignored) {}
    }

    @Override
    public void onDetach() {
        if (listener != null) {
            // Clearing the listener on detach stops the dialog from calling a detached host.
            listener = null;
        }
        super.onDetach();
    }
}
