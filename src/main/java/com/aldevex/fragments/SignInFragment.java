/*
 * Presents the sign-in form, prefilled from saved preferences, and runs login and password-reset
 * requests on background tasks. A login click checks the password field and starts LoginTask,
 * which calls LoginService and records the session through SessionManager. Its result is an error
 * to display, a request to reveal the password field, or success; success goes to the optional
 * BooleanCallback when one was given, and otherwise out as a LOGIN event on AppEventBus.
 * ForgotPasswordTask sends a reset request for the entered email and reports the outcome in an
 * alert; while either task runs the other button is disabled, and both tasks are cancelled in
 * onStop.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.auth.exceptions.AuthenticationException;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ForgotPasswordHttpApi;
import com.aldevex.http.LoginService;
import com.aldevex.models.Login;
import com.aldevex.user.SessionManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.VowFilterUtil;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class SignInFragment extends BaseDialogFragment {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    public static final String TAG = SignInFragment.class.getSimpleName();

    // ------------------------------------------------------------------------
    // SignInFragment
    // ------------------------------------------------------------------------
    protected View rootView;

    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;

    protected ProgressButton loginButton;
    protected ProgressButton forgotPasswordButton;

    protected LoginTask loginTask;
    protected ForgotPasswordTask forgotPasswordTask;

    protected VowFilterUtil.BooleanCallback callback;
    /**
     * Starts true, is set from config when the view is built, and is switched back to true by
     * LoginTask when the server says a password is needed. It governs validatePassword and is also
     * sent to LoginService.login.
     */
    protected boolean passwordRequired = true;

    public static SignInFragment newInstance() {
        return newInstanceWithCallback(null);
    }

    /**
     * With a callback, the fragment retains its instance, adjusts for the soft keyboard and hides
     * the register button (see createContentView). Without one, it is a plain instance with empty
     * arguments.
     */
    public static SignInFragment newInstanceWithCallback(VowFilterUtil.BooleanCallback callback) {
        // create new SignInFragment, add arguments, and return new instance
        SignInFragment instance = new SignInFragment();

        Bundle args = new Bundle();
        instance.setArguments(args);

        if(callback != null) {
            instance.setCallback(callback);
            instance.setRetainInstance(true);
            instance.setAdjustForSoftInput(true);
        }

        return instance;
    }

    public SignInFragment() {
        super();
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------
    public void setCallback(VowFilterUtil.BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getFallbackStyle() {
        return R.id.user_account_fragment_container;
    }

    // ------------------------------------------------------------------------
    // Android Fragment Lifecycle
    // ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // check for and inflate content view
        rootView = inflater.inflate(R.layout.fragment_signin, container, false);

        if(rootView != null) {
            // get account and shared preference settings
            AppConfig config = AppConfig.getInstance();
            // Saved credentials are read from the private "APP_PREFS" preferences, and missing
            // values fall back to empty strings.
            SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

            if(isAlertStyle()) {
                // setup views for alert style
                View headerView = rootView.findViewById(R.id.view_header);
                if(headerView != null)
                    headerView.setVisibility(View.GONE);
            }

            // load account email and password
            emailLayout = (TextInputLayout)rootView.findViewById(R.id.input_layout_email_address);

            TextView emailView = (TextView)rootView.findViewById(R.id.email_address);
            if(emailView != null)
                emailView.setText(getSavedEmail(prefs));

            passwordLayout = (TextInputLayout)rootView.findViewById(R.id.input_layout_password);

            TextView passwordView = (TextView)rootView.findViewById(R.id.password);
            // When the config flag mraPasswordNotRequired is true, passwordRequired becomes false
            // and the password row is hidden and cleared, so login sends an empty password.
            // Otherwise the saved password is restored. None of this runs when the password view
            // is absent.
            if(passwordView != null) {
                // check mra password not required setting
                passwordRequired = !config.getBoolean("mraPasswordNotRequired");

                // hide password layout and clear password if entering credentials without a password
                // otherwise load saved password
                if(!passwordRequired) {
                    passwordLayout.setVisibility(View.GONE);

                    passwordView.setText("");
                } else
                    passwordView.setText(prefs.getString("password", ""));
            }

            // setup button views
            loginButton = (ProgressButton)rootView.findViewById(R.id.btn_login);
            if(loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLoginClick(view);
                    }
                });
            }

            View registerButton = rootView.findViewById(R.id.btn_register);
            if(registerButton != null) {
                // Registration is offered only when no callback was supplied.
                registerButton.setVisibility(callback != null ? View.GONE : View.VISIBLE);
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRegisterClick(view);
                    }
                });
            }

            // get forgot password url
            String forgotPasswordUrl = config.getString("mraForgotPasswordUrl");

            forgotPasswordButton = (ProgressButton) rootView.findViewById(R.id.btn_forgot_password);
            if(forgotPasswordButton != null) {
                // The forgot-password button is shown only when the config holds a value for
                // mraForgotPasswordUrl.
                forgotPasswordButton.setVisibility(forgotPasswordUrl == null ? View.GONE : View.VISIBLE);
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onForgotPasswordClick(view);
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel running tasks
        TaskUtils.cancelTask(loginTask, true);
        // Both tasks are cancelled when the fragment stops. For a cancelled AsyncTask onCancelled
        // runs instead of onPostExecute, so the buttons are restored but no result is shown.
        TaskUtils.cancelTask(forgotPasswordTask, true);
    }

    @Override
    public int getTitleResId() {
        return R.string.sign_in_title;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------
    protected String getSavedEmail(SharedPreferences prefs) {
        // Prefers the "email" preference and falls back to "username" when email is empty; returns
        // "" when neither is set.
        String email = prefs.getString("email", "");
        if(TextUtils.isEmpty(email))
            email = prefs.getString("username", "");

        return email;
    }

    protected void onForgotPasswordClick(View view) {
        // hide keyboard
        KeyboardHelper.hideKeyboard(view);

        // get email and start forgot password task
        String email = getText(emailLayout.getEditText());
        // The reset task starts only for an address that EmailValidator accepts; otherwise the
        // given message is shown as the field error.
        if(validateEmail(email, "Enter the email associated with your account")) {
            // start forgot password task
            forgotPasswordTask = new ForgotPasswordTask();
            forgotPasswordTask.execute(email);
        }
    }

    protected void onLoginClick(View view) {
        // hide keyboard
        KeyboardHelper.hideKeyboard(view);

        // authenticate user with MLS service
        String email = getText(emailLayout.getEditText());
        String password = getText(passwordLayout.getEditText());

        // Only the password is checked before login, and the email text is sent as entered. When
        // passwordRequired is false, an empty password passes.
        if (validatePassword(password)) {
            // start login task
            loginTask = new LoginTask();
            loginTask.execute(email, password);
        }
    }

    protected void onRegisterClick(View view) {
        AppEventBus.postEvent(UserAccountEvent.UserAccountAction.REGISTER);
    }

    protected void onLoginSuccess() {
        // The password field is cleared after a successful login so it does not stay on screen.
        if(passwordLayout.getEditText() != null)
            passwordLayout.getEditText().setText("");

        // On success the callback receives false; without a callback the outcome is posted on the
        // event bus instead. In alert style the fragment then closes itself, otherwise it stays.
        if(callback != null)
            callback.onResult(false);
        else
            // post account event on success
            AppEventBus.postEvent(new UserAccountEvent(UserAccountEvent.UserAccountAction.LOGIN, UserAccountEvent.UserAccountResult.SUCCESSFUL));

        if(isAlertStyle())
            dismissOrPop();
    }

    protected void showPasswordField() {
        if(passwordLayout != null)
            passwordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when emailLayout exists and the email is valid. An invalid email sets the
     * error text and attaches an error watcher to the layout; with no emailLayout the result is
     * false for any input.
     */
    private boolean validateEmail(String email, String errorMessage) {
        boolean isValid = false;

        // validate email and show error or success
        if (emailLayout != null) {
            if (!EmailValidator.isValid(email)) {
                emailLayout.setError(errorMessage);

                // set focus and attach field error watcher
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, emailLayout);
            } else {
                // clear error and mark valid
                emailLayout.setErrorEnabled(false);
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Rejects an empty password only while passwordRequired is true. Any text is accepted, and so
     * is anything at all when no password is required; returns false when passwordLayout is
     * missing.
     */
    private boolean validatePassword(String enteredPassword) {
        boolean isValid = false;

        // validate entered password
        if(passwordLayout != null) {
            if (passwordRequired && TextUtils.isEmpty(enteredPassword)) {
                passwordLayout.setError("Invalid password entered");

                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, passwordLayout);
            } else {
                passwordLayout.setErrorEnabled(false);
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * A null view and a null text both give "", so callers never receive null.
     */
    protected String getText(TextView view) {
        String content = "";

        // get string from text view if available
        if(view != null) {
            CharSequence value = view.getText();
            if(value != null)
                content = value.toString();
        }

        return content;
    }

    // ------------------------------------------------------------------------
    // LoginTask
    // ------------------------------------------------------------------------
    class LoginTask extends AsyncTask<String, Void, Exception> {

        // ------------------------------------------------------------------------
        // AsyncTask
        // ------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Exception doInBackground(String... params) {
            return attemptLogin(params);
        }

        @Override
        protected void onPostExecute(Exception error) {
            onLoginResult(error);
        }

        @Override
        protected void onCancelled(Exception error) {
            setLoading(false);
        }

        // ------------------------------------------------------------------------
        // Private Methods
        // ------------------------------------------------------------------------
        protected Exception attemptLogin(String... creds) {
            // attempt to login with server, store credentials on success, and get error on failure
            LoginService service = new LoginService();
            // Returns null on success, or an exception describing the failure. A null status means
            // the HTTP call failed, and "error" with error type 1 means a password is needed. Any
            // other "error" means wrong credentials, while "success" saves the credentials and
            // logs the event. Any other status leaves error null, which onLoginResult treats as
            // success.
            Exception error = null;

            try {
                // creds must hold the email first and the password second, in the order
                // onLoginClick passes them.
                String username = creds[0]; // email
                String password = creds[1]; // password

                Login loginResult = service.login(username, password, passwordRequired);

                String status = loginResult.getStatus();

                if (status == null) { // HTTP error from call
                    error = new AldeVexException(getStringOrNull(R.string.network_problem));

                    // set logged in to false (successful call below should reset to true)
                    SessionManager.setLoggedIn(false);
                }  else if ("error".equals(status)) {
                    // check error for password needed message
                    if (loginResult.getErrorType() == 1) {
                        // This write happens on the background thread. It makes the next
                        // validatePassword call demand a password, and the value is sent with the
                        // next login call.
                        passwordRequired = true;

                        error = new AuthenticationException("Password needed");
                    } else {
                        error = new AldeVexException(getStringOrNull(R.string.wrong_username_or_password));

                        // set logged in to false (successful call below should reset to true)
                        SessionManager.setLoggedIn(false);
                    }
                } else if ("success".equals(status)) {
                    // save valid credentials and log event
                    SessionManager.saveCredentials(username, password, loginResult, true);

                    HsAnalytics.logEvent("account", "login");
                }

            } catch (IOException ex) { // server error
                // I/O failures and app exceptions both surface as the generic network-problem
                // message.
                error = new AldeVexException(getStringOrNull(R.string.network_problem));
            } catch (AldeVexException ex) { // app exception
                error = new AldeVexException(getStringOrNull(R.string.network_problem));
            }

            return error;
        }

        protected void onLoginResult(Exception error) {
            setLoading(false);

            if (error != null) { // password needed or server error
                // An AuthenticationException only reveals the password field and shows no message;
                // for any other error its message is shown.
                if (error instanceof AuthenticationException)
                    showPasswordField();
                else
                    showErrorMessage(error.getMessage(), false);
            } else
                onLoginSuccess();
        }

        /**
         * While logging in, the login button shows progress and forgot-password is disabled.
         * setLoading(false) stops the progress and re-enables forgot-password, on both the result
         * and the cancel path.
         */
        private void setLoading(boolean isLoading) {
            if(loginButton != null) {
                if(isLoading)
                    loginButton.updateLoading(true, "Checking Credentials...");
                else
                    loginButton.setIsLoading(false);
            }

            if(forgotPasswordButton != null)
                forgotPasswordButton.setEnabled(!isLoading);
        }
    }

    // ------------------------------------------------------------------------
    // ForgotPasswordTask
    // ------------------------------------------------------------------------
    class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {

        // ------------------------------------------------------------------------
        // AsyncTask
        // ------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return sendPasswordReset(params);
        }

        @Override
        protected void onPostExecute(Boolean resetSucceeded) {
            onResetResult(resetSucceeded);
        }

        @Override
        protected void onCancelled(Boolean resetSucceeded) {
            setLoading(false);
        }

        // ------------------------------------------------------------------------
        // Private Methods
        // ------------------------------------------------------------------------
        protected Boolean sendPasswordReset(String... params) {
            // Any exception from the request, not only I/O, is logged and turned into false.
            Boolean resetSucceeded;

            try {
                // get email and reset endpoint
                String username = params[0];

                ForgotPasswordHttpApi api = new ForgotPasswordHttpApi();
                resetSucceeded = api.requestPasswordReset(username);
            } catch(Exception ex) {
                // error resetting password; mark as failed and log error
                Logger.reportError(TAG, "Exception in sending forgotten password: ", ex);

                resetSucceeded = false;
            }

            return resetSucceeded;
        }

        /**
         * The alert title is the password_sent string in both cases; only the message changes
         * between success and failure.
         */
        protected void onResetResult(Boolean resetSucceeded) {
            // restore forgot password button
            setLoading(false);

            // set success or failure message
            int resId = resetSucceeded ? R.string.forgot_password_succeeded : R.string.forgot_password_failed;

            // show alert message
            showAlertMessage(getStringOrNull(R.string.password_sent), getStringOrNull(resId), false);
        }

        /**
         * Mirrors LoginTask.setLoading: the forgot-password button shows progress and login stays
         * disabled until the reset finishes or is cancelled.
         */
        private void setLoading(boolean isLoading) {
            if(forgotPasswordButton != null) {
                if(isLoading)
                    forgotPasswordButton.updateLoading(true, "Checking account...");
                else
                    forgotPasswordButton.setIsLoading(false);
            }

            if(loginButton != null)
                loginButton.setEnabled(!isLoading);
        }
    }
}
