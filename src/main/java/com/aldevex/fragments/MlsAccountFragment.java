/*
 * Shows an MLS login form whose texts (title, hint, labels, prefilled username, error) come from a
 * JSON object copied into the fragment arguments by buildArguments. createContentView applies each
 * non-empty argument to its view and wires the login button. A click goes through validateInputs,
 * which shows an error for empty fields; only when it passes does performLogin put the button into
 * its loading state and pass the credentials to the LoginListener. Clearing the loading state is
 * not done here.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class MlsAccountFragment extends BaseDialogFragment {
    public static final String TAG = MlsAccountFragment.class.getSimpleName();

    /**
     * Assigned in createContentView; validateInputs and the click handler both check them for null
     * before use.
     */
    protected TextView userIdField, passwordField;
    protected ProgressButton loginButton;
    private TextView errorText;
    /**
     * Receives the credentials from performLogin; if none is set, a click still shows the loading
     * state but nothing else happens.
     */
    private LoginListener listener;

    public static MlsAccountFragment newInstance(JsonObject accountInfo) {
        MlsAccountFragment f = new MlsAccountFragment();
        Bundle args = buildArguments(accountInfo);
        f.setArguments(args);
        return f;
    }

    /**
     * Copies seven known string keys from the JSON into a Bundle under the same names. Missing
     * keys and JSON null values are left out, and a null object gives an empty Bundle, so every
     * later read falls back to getArgument's default.
     */
    protected static Bundle buildArguments(JsonObject json){
        Bundle result = new Bundle();
        if(json!=null){
            if(json.has("hint-text")){
                JsonElement value = json.get("hint-text");
                if(!value.isJsonNull()){
                    result.putString("hint-text", value.getAsString());
                }
            }
            if(json.has("password-label")){
                JsonElement value = json.get("password-label");
                if(!value.isJsonNull()){
                    result.putString("password-label", value.getAsString());
                }
            }
            if(json.has("username-label")){
                JsonElement value = json.get("username-label");
                if(!value.isJsonNull()){
                    result.putString("username-label", value.getAsString());
                }
            }
            if(json.has("username")){
                JsonElement value = json.get("username");
                if(!value.isJsonNull()){
                    result.putString("username", value.getAsString());
                }
            }
            if(json.has("log-in-label")){
                JsonElement value = json.get("log-in-label");
                if(!value.isJsonNull()){
                    result.putString("log-in-label", value.getAsString());
                }
            }
            if(json.has("title")){
                JsonElement value = json.get("title");
                if(!value.isJsonNull()){
                    result.putString("title", value.getAsString());
                }
            }
            if(json.has("error-message")){
                JsonElement value = json.get("error-message");
                if(!value.isJsonNull()){
                    result.putString("error-message", value.getAsString());
                }
            }
        }

        return result;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_mls_account, containerView, false);

        if(rootView!=null) {

            // Each optional text is applied only when its view exists and the argument is
            // non-empty, so the layout's own defaults stay in place otherwise.
            String hintText = getArgument("hint-text");
            TextView hintTextLabel = (TextView)rootView.findViewById(R.id.password_hint_text);
            if(hintTextLabel!=null && !TextUtils.isEmpty(hintText)){
                hintTextLabel.setVisibility(View.VISIBLE);
                hintTextLabel.setText(hintText);
            }

            TextView title = (TextView)rootView.findViewById(R.id.fragment_title);
            String titleText = getArgument("title");
            if(title!=null && !TextUtils.isEmpty(titleText)){
                title.setText(titleText);
            }

            errorText = (TextView)rootView.findViewById(R.id.error_text);
            String errorMessage = getArgument("error-message");
            if(errorText!=null && !TextUtils.isEmpty(errorMessage)){
                errorText.setText(errorMessage);
                errorText.setVisibility(View.VISIBLE);
            }

            userIdField = (TextView) rootView.findViewById(R.id.mls_id_field);
            if(userIdField!=null){
                String label = getArgument("username-label");
                if(!TextUtils.isEmpty(label)){
                    userIdField.setHint(label);
                }
                String username = getArgument("username");
                if(!TextUtils.isEmpty(username)){
                    userIdField.setText(username);
                }
            }

            passwordField = (TextView) rootView.findViewById(R.id.password_field);
            String passwordLabel = getArgument("password-label");
            if(passwordField!=null && !TextUtils.isEmpty(passwordLabel)){
                passwordField.setHint(passwordLabel);
            }

            loginButton = (ProgressButton) rootView.findViewById(R.id.login_button);
            if(loginButton!=null){
                String logInLabel = getArgument("log-in-label");
                if(!TextUtils.isEmpty(logInLabel)){
                    loginButton.setText(logInLabel);
                }
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(validateInputs()) {
                            // The null checks keep the listener from ever getting null
                            // credentials; a missing field is passed as an empty string.
                            CharSequence username = userIdField!=null ? userIdField.getText() : "";
                            CharSequence password = passwordField!=null ? passwordField.getText() : "";

                            performLogin(username, password);
                        }
                    }
                });
            }

            // Shows the soft keyboard on the user ID field after a 500 ms delay.
            ViewUtils.toggleSoftInputDelayed(getActivity(), userIdField, true, 500);
        }

        return rootView;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    public void setLoginListener(LoginListener listener){
        this.listener = listener;
    }

    /**
     * Hides the soft keyboard for the password field immediately, with no delay.
     */
    public void hidePasswordField(){
        ViewUtils.toggleSoftInputDelayed(getActivity(), passwordField, false, 0);
    }

    /**
     * Returns "" for a missing key and null only when the fragment has no arguments at all;
     * callers use TextUtils.isEmpty, which treats both as empty.
     */
    private String getArgument(String label){
        Bundle args = getArguments();
        return args!=null ? args.getString(label, "") : null;
    }

    /**
     * Builds the error text from the field hints so the wording matches the labels on screen. For
     * example, hints "mls id" and "password" with both fields empty give "Enter your MLS ID and
     * PASSWORD". Each branch also attaches error watchers to the empty fields.
     */
    boolean validateInputs(){
        if(userIdField!=null && passwordField!=null) {
            CharSequence username = userIdField.getText();
            CharSequence password = passwordField.getText();

            String usernameHint = userIdField.getHint().toString().toUpperCase();
            // An empty hint falls back to the default wording for that field.
            if(TextUtils.isEmpty(usernameHint)){
                usernameHint = "MLS ID";
            }

            String passwordHint = passwordField.getHint().toString().toUpperCase();
            if(TextUtils.isEmpty(passwordHint)){
                passwordHint = "password";
            }

            String message;
            // Order matters: the both-empty case must come first, or the single-field branches
            // would report only one missing value.
            if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                //Both Empty
                message = String.format("Enter your %s and %s", usernameHint, passwordHint);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, userIdField);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                ViewUtils.setErrorText(message, errorText, userIdField);
            } else if (TextUtils.isEmpty(username)) {
                //Username Empty
                message = String.format("Enter your %s", usernameHint);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, userIdField);
                ViewUtils.setErrorText(message, errorText, userIdField);
            } else if (TextUtils.isEmpty(password)) {
                //Password Empty
                message = String.format("Enter a %s", passwordHint);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorText, passwordField);
                ViewUtils.setErrorText(message, errorText, passwordField);
            } else {
                //All filled
                return true;
            }
            return false;
        }

        // If either field is missing from the layout, validation is skipped and the click goes on
        // to performLogin.
        return true;
    }

    /**
     * Does nothing once the view is gone, so a click that arrives after the view is destroyed
     * neither changes the button nor calls the listener.
     */
    void performLogin(CharSequence username, CharSequence password){
        View rootView = getView();

        if (rootView != null) {
            if(loginButton!=null) {
                loginButton.updateLoading(true, getString(R.string.checking_your_credentials));
            }

            if(listener!=null){
                listener.onLogin(username.toString(), password.toString());
            }
        }
    }



    public interface LoginListener {
        void onLogin(String username, String password);
    }
}
