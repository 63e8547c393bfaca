/*
 * Shows a username and password form in a dialog fragment and logs the user in on a background
 * thread through the shared AgentSessionManager. A click on the login button first checks that
 * both fields are filled, then starts a LoginTask. The task puts the progress button into its
 * loading state and calls setFormEnabled(false) before it logs in off the main thread. Its result
 * comes back on the main thread, where a failure shows an alert with the exception's message and
 * other outcomes go to the LoginListener set by the host. Arguments can fill in the username, show
 * an initial error and turn the title on.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class LoginFragment extends BaseDialogFragment {
    /**
     * Simple class name, also returned by onHomeSpotterError as this fragment's identifier.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Receives login outcomes and forgot-password clicks; while it is null, every callback is
     * skipped.
     */
    protected LoginListener listener;

    /**
     * Shared label for validation messages and for the initial 'error-message' argument.
     */
    private TextView errorText;

    private ProgressButton loginButton;

    /**
     * Stays null if the layout has no such view; validateFields then returns false, so no login
     * starts.
     */
    protected TextView usernameField;

    protected TextView passwordField;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // All wiring depends on inflation succeeding; a null view is returned without any setup.
        if (view != null) {
            errorText = (TextView) view.findViewById(R.id.error_text);
            usernameField = (TextView) view.findViewById(R.id.username_field);
            passwordField = (TextView) view.findViewById(R.id.password_field);
            View forgotButton = view.findViewById(R.id.forgot_password_button);
            if (forgotButton != null) {
                forgotButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onForgotPasswordClicked();
                        }
                    }
                });
            }

            loginButton = (ProgressButton) view.findViewById(R.id.login_button);
            if (loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // validateFields already fails when either field view is null, so this
                        // check only guards the read of the username text.
                        if (validateFields() && usernameField != null) {
                            CharSequence username = usernameField.getText();
                            CharSequence password = passwordField.getText();
                            attemptLogin(username, password);
                        }
                    }
                });
            }

            // The 'username' argument fills the field and moves focus to the password; a non-empty
            // 'error-message' is shown at once.
            if (getArguments() != null) {
                setUsername(getArguments().getString("username"));
                String error = getArguments().getString("error-message");
                if (!TextUtils.isEmpty(error)) {
                    ViewUtils.setErrorText(error, errorText);
                }
            }

            TextView titleTextView = (TextView) view.findViewById(R.id.fragment_title);

            // The title shows only when 'showTitle' is present and true; a missing key hides it
            // the same way false does.
            if (getArguments() != null && getArguments().containsKey("showTitle")) {
                boolean showTitle = getArguments().getBoolean("showTitle");
                if (showTitle) {
                    titleTextView.setVisibility(View.VISIBLE);
                } else {
                    titleTextView.setVisibility(View.GONE);
                }
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passes true so soft input for the username field is toggled on with no delay once the
        // view exists.
        setFormEnabled(true);
    }

    /**
     * Called when an attempt to authenticate the user is to be started.
     *
     * @param username The username the user entered
     * @param password The password the user entered
     */
    protected void attemptLogin(CharSequence username, CharSequence password) {
        // The default implementation puts the username at index 0 and the password at index 1,
        // which is the order authenticate reads them in; subclasses may override attemptLogin.
        new LoginTask().execute(username, password);
    }

    @Override
    public int getTitleResId() {
        return R.string.login;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Focus moves to the password field even when the username is null, so the user types the
     * password next.
     */
    public void setUsername(String username) {
        if (usernameField != null) {
            usernameField.setText(username);
        }
        if (passwordField != null) {
            passwordField.requestFocus();
        }
    }

    /**
     * Returns false when either field view is missing or either text is empty. For example, an
     * empty username with a filled password attaches an error watcher and shows 'ENTER AN EMAIL'
     * on the username field only, while both fields empty marks both fields with the combined
     * message.
     */
    protected boolean validateFields() {
        boolean fieldsValid = true;

        if (usernameField != null && passwordField != null) {
            boolean usernameEmpty = TextUtils.isEmpty(usernameField.getText());
            boolean passwordEmpty = TextUtils.isEmpty(passwordField.getText());

            if (usernameEmpty || passwordEmpty) {
                fieldsValid = false;

                if (usernameEmpty && passwordEmpty) {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField, passwordField);
                    ViewUtils.setErrorText("ENTER AN EMAIL AND PASSWORD", errorText, usernameField, passwordField);
                } else if (usernameEmpty) {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, usernameField);
                    ViewUtils.setErrorText("ENTER AN EMAIL", errorText, usernameField);
                } else {
                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                    ViewUtils.setErrorText("ENTER A PASSWORD", errorText, passwordField);
                }
            }
        } else {
            fieldsValid = false;
        }

        return fieldsValid;
    }

    /**
     * Only toggles soft input for the username field through ViewUtils with a zero delay; the
     * fields' enabled state is not changed here.
     */
    public void setFormEnabled(boolean enabled) {
        ViewUtils.toggleSoftInputDelayed(getActivity(), usernameField, enabled, 0L);
    }

    protected ProgressButton getLoginButton() {
        return loginButton;
    }

    /**
     * Interface for implementers that want to be responsible for what to do when a user finished
     * logging in.
     */
    public interface LoginListener {
        /**
         * Called when the user successfully logs in.
         */
        void onLoginSuccess();

        /**
         * Called when the user clicks the 'forgot password' button.
         */
        void onForgotPasswordClicked();

        /**
         * Called when the user logs in but does not have a chat enabled.
         *
         * @param action The on-boarding action to continue with.
         */
        void onNoChat(OnBoardingAction action);
    }

    /**
     * Outcomes of a login attempt that handleResult switches on; authenticate itself returns
     * SUCCESS or BAD_CREDENTIALS.
     */
    private enum LoginState {
        BAD_CREDENTIALS,
        NO_CHAT,
        SUCCESS
    }

    /**
     * An {@link AsyncTask} that attempts to log the user in.
     */
    class LoginTask extends AsyncTask<CharSequence, Void, LoginState> {
        /**
         * Taken from the fragment when the task is constructed in attemptLogin, so it is the
         * button of the view current at click time.
         */
        private ProgressButton button = getLoginButton();

        /**
         * Written on the background thread by authenticate and read in handleResult on the main
         * thread after AsyncTask delivers the result.
         */
        private Exception exception;

        /**
         * Handed to the listener's onNoChat callback.
         */
        private OnBoardingAction onBoardingAction;

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground and puts the button into its loading
            // state with the checking-credentials text.
            button.updateLoading(true, getString(R.string.checking_your_credentials));
            setFormEnabled(false);
        }

        @Override
        protected LoginState doInBackground(CharSequence... params) {
            return authenticate(params);
        }

        @Override
        public void onPostExecute(LoginState result) {
            handleResult(result);
        }

        /**
         * Runs on the background thread. params[0] is the username and params[1] the password. Any
         * IOException or AldeVexException becomes BAD_CREDENTIALS, and the exception is
         * kept so its message can be shown.
         */
        protected LoginState authenticate(CharSequence... params) {
            // Starts as SUCCESS and changes only when login throws one of the two caught exception
            // types; other exceptions propagate out of the task.
            LoginState result = LoginState.SUCCESS;
            try {
                String username = params[0].toString();
                String password = params[1].toString();

                AgentSessionManager.getInstance().login(username, password);
            } catch (IOException | AldeVexException ex) {
                exception = ex;
                result = LoginState.BAD_CREDENTIALS;
            }
            return result;
        }

        public void handleResult(LoginState result) {
            // Loading stops even for a cancelled task, so the button does not stay in progress.
            if (button != null) {
                button.setIsLoading(false);
            }

            // A cancelled task reports nothing to the listener or the user.
            if (!isCancelled()) {
                switch (result) {
                    case BAD_CREDENTIALS:
                        // Show the exception's message, or a generic error message
                        String message = "The email and password didn't match an account. Please try again.";
                        // authenticate stores only these two types, so a failure from authenticate
                        // replaces the default text with the exception's own message.
                        if (exception instanceof AldeVexException || exception instanceof IOException) {
                            message = exception.getMessage();
                        }
                        showAlertMessage("Oh no!", message, false);
                        break;

                    case NO_CHAT:
                        if (listener != null) {
                            listener.onNoChat(onBoardingAction);
                        }
                        break;

                    case SUCCESS:
                        if (listener != null) {
                            listener.onLoginSuccess();
                        }
                        break;
                }
            }
        }
    }
}
