/*
 * Re-authenticates an MLS user in a dialog that cannot be cancelled and is retained across
 * configuration changes, so a running LoginTask survives a view rebuild. createContentView
 * prefills and locks the stored username and, when a task is still running, hands it the new login
 * button. LoginTask calls the API off the main thread. On the main thread it then handles three
 * outcomes. Success stores the login, sets up fingerprint or PIN, notifies the SessionListener and
 * dismisses. A failed request shows a retry message. A rejected password clears the stored
 * password.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentInfo;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.auth.security.FingerprintAuth;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class MlsAuthenticationFragment extends BaseDialogFragment {

    public static final String TAG = MlsAuthenticationFragment.class.getSimpleName();

    /**
     * Replaced on every createContentView; the non-static LoginTask reads this field when it
     * finishes, so it always uses the current view.
     */
    protected View rootView;
    /**
     * Kept on the retained fragment so a rebuilt view can check whether the previous task is still
     * RUNNING.
     */
    protected LoginTask loginTask;
    protected SessionListener listener;

    public static MlsAuthenticationFragment newInstance(SessionListener listener) {
        MlsAuthenticationFragment f = new MlsAuthenticationFragment();
        // Not cancellable and retained, so rotation keeps both the listener and the running task
        // instead of starting over.
        f.setAlertStyle(true);
        f.setCancelable(false);
        f.setRetainInstance(true);
        f.setListener(listener);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView, Bundle savedState) {
        rootView = inflater.inflate(R.layout.fragment_mls_authentication, containerView, false);

        if(rootView!=null) {
            // A stored username is shown but disabled, so only the password can be entered.
            final String username = CredentialStore.getUsername();
            final EditText usernameField = (EditText) rootView.findViewById(R.id.username);
            if(usernameField!=null && !TextUtils.isEmpty(username)){
                usernameField.setText(username);
                usernameField.setEnabled(false);
            }
            final EditText passwordField = (EditText) rootView.findViewById(R.id.password);
            final ProgressButton loginButton = (ProgressButton) rootView.findViewById(R.id.login_button);
            if(loginButton!=null){
                // The new button is put back into its loading state, and handed to the task, only
                // while the retained task is still running.
                if(loginTask!=null && loginTask.getStatus()==AsyncTask.Status.RUNNING) {
                    loginTask.button = loginButton;
                    loginButton.updateLoading(true, "Checking credentials...");
                }
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String username = getText(usernameField);
                        String password = getText(passwordField);

                        // Empty or missing fields start no task and show no message; getText
                        // returns null for a missing view, which isEmpty treats as empty.
                        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
                            loginTask = new LoginTask(loginButton);
                            loginTask.execute(username, password);
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public int getTitleResId() {
        return R.string.mls_login_title;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    public void setListener(SessionListener listener){
        this.listener = listener;
    }

    /**
     * Returns the text of any TextView, or null for null or other views.
     */
    protected String getText(View textView){
        if(textView!=null && textView instanceof TextView){
            return ((TextView)textView).getText().toString();
        }
        return null;
    }

    /**
     * Clears the password, shows the error and attaches a watcher to the password field, but only
     * when both views exist in the current layout.
     */
    protected void showIncorrectPassword(){
        if(rootView!=null) {
            TextView passwordField = (TextView) rootView.findViewById(R.id.password);
            TextView errorText = (TextView) rootView.findViewById(R.id.error_text);
            if (errorText != null && passwordField != null) {
                passwordField.setText("");
                ViewUtils.setErrorText("Incorrect password", errorText);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
            }
        }
    }

    /**
     * Runs one login attempt. doInBackground calls authenticate on a worker thread, and
     * onPostExecute passes the result to onAuthResult on the main thread.
     */
    class LoginTask extends AsyncTask<String, String, AgentInfo> {

        /**
         * Reassigned by createContentView after a rebuild, so onAuthResult clears the loading
         * state on the visible button.
         */
        private ProgressButton button;
        private String username, password;
        /**
         * Set only for an IOException, which separates a request that could not complete from
         * rejected credentials in onAuthResult.
         */
        private boolean requestFailed;

        public LoginTask(ProgressButton button){
            this.button = button;
        }

        @Override
        protected void onPreExecute() {
            if(button!=null){
                button.updateLoading(true, "Checking credentials...");
            }
        }

        @Override
        protected AgentInfo doInBackground(String... params) {
            return authenticate(params);
        }

        @Override
        protected void onPostExecute(AgentInfo agentInfo) {
            onAuthResult(agentInfo);
        }

        protected AgentInfo authenticate(String... credentials){
            AgentInfo result = null;
            try {
                // The password is kept on the task so onAuthResult can cache it after a successful
                // login.
                username = credentials[0];
                password = credentials[1];
                result = MraApiGateway.getInstance().getAgentInfo(username, password);
            } catch (IOException e) {
                e.printStackTrace();
                requestFailed = true;
            } catch (AldeVexException e) {
                e.printStackTrace();
            }

            return result;
        }

        protected void onAuthResult(AgentInfo agentInfo){
            if(button!=null){
                button.setIsLoading(false);
            }

            // A null result or an agent ID of "0" counts as a failed login.
            boolean loginSucceeded = agentInfo!=null && !"0".equals(agentInfo.getAgentID());
            if(loginSucceeded) {
                KeyboardHelper.hideKeyboard(rootView);
                CredentialStore.recordLogin();
                CredentialStore.getInstance().setCachedPassword(password);
                boolean hasSavedFingerPrint = CredentialStore.hasSavedFingerPrint();
                boolean hasSecurityPin = CredentialStore.hasSecurityPin();
                // Fingerprint is set up only when none is saved, the API level is 23 or higher and
                // the device can use it. Otherwise a missing PIN opens SecurityPinFragment, and an
                // existing PIN is marked inactive. The first and last branches also remember the
                // password.
                if(!hasSavedFingerPrint && Build.VERSION.SDK_INT>=23 && FingerprintAuth.canUseFingerprint()){
                    CredentialStore.enableFingerPrint();
                    CredentialStore.rememberPassword();
                } else if(!hasSecurityPin) {
                    SecurityPinFragment fragment = SecurityPinFragment.newInstance(null);
                    FragmentUtil.showFragment(getFragmentManager(), fragment);
                } else {
                    CredentialStore.setSecurityPinInactive(true);
                    CredentialStore.rememberPassword();
                }

                // The listener is told through onSessionExpired after the credential state is
                // updated and before the dialog is dismissed.
                if(listener!=null){
                    listener.onSessionExpired();
                }

                dismiss();
            } else if(requestFailed) {
                // A request that could not complete keeps the stored password.
                TextView errorText = rootView!=null ? (TextView) rootView.findViewById(R.id.error_text) : null;
                if(errorText!=null) {
                    ViewUtils.setErrorText("Could not check credentials, please try again", errorText);
                }
            } else {
                // Only rejected credentials reach this branch, so the stored password is cleared
                // here.
                CredentialStore.clearPassword();
                showIncorrectPassword();
            }
        }
    }

    /**
     * Cancelling reports a logout to the listener, after the base class handles the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener!=null){
            listener.onLoggedOut();
        }
    }
}
