/*
 * Collects first name, last name, email and password in a dialog, optionally prefilled from a JSON
 * object. fromJsonObject copies JSON values into the fragment arguments, onCreate reads them into
 * fields, and createContentView writes them into the inputs. One shared TextWatcher enables the
 * submit button and sets each field's selected state on every edit. On submit, submitAccount
 * checks that the passwords match and are at least six characters, then disables the button, shows
 * progress and passes a JSON body to the AccountCreatedListener. hideProgress and showError let
 * the receiver of that body report back.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

public class CreateAccountFragment extends BaseDialogFragment {
    public static final String TAG = CreateAccountFragment.class.getSimpleName();
    private EditText emailField;
    private EditText confirmPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private Button submitButton;
    private ProgressTextView progressView;
    /**
     * Receives the body built by submitAccount; while null, a valid submit still disables the
     * button and shows progress, but nothing gets the body.
     */
    private AccountCreatedListener accountCreatedListener;

    /**
     * Prefill values filled in onCreate from the arguments; a non-null phoneNumber also makes
     * createContentView show the phone row.
     */
    private String email;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String username;

    public static CreateAccountFragment newInstance() {
        return new CreateAccountFragment();
    }

    /**
     * Maps JSON keys to argument keys: "first-name" becomes "firstName", "last-name" becomes
     * "lastName" and "sms" becomes "phoneNumber", while "email" and "username" keep their names. A
     * missing key or a JSON null leaves the argument absent, so the matching field stays null.
     */
    public static CreateAccountFragment fromJsonObject(com.google.gson.JsonObject object) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();

        if (object.has("email")) {
            com.google.gson.JsonElement e =
                object.get("email");
            // Example: {"email": null, "sms": "555"} yields only a "phoneNumber" argument.
            if (e.isJsonNull() == false) { args.putString("email", e.getAsString()); }
        }

        if (object.has("first-name")) {
            com.google.gson.JsonElement fn =
                object.get("first-name");
            if (fn.isJsonNull() == false) { args.putString("firstName", fn.getAsString()); }
        }

        if (object.has("last-name")) {
            com.google.gson.JsonElement ln =
                object.get("last-name");
            if (ln.isJsonNull() == false) { args.putString("lastName", ln.getAsString()); }
        }

        if (object.has("sms")) {
            com.google.gson.JsonElement p =
                object.get("sms");
            if (p.isJsonNull() == false) { args.putString("phoneNumber", p.getAsString()); }
        }

        if (object.has("username")) {
            com.google.gson.JsonElement u =
                object.get("username");
            if (u.isJsonNull() == false) { args.putString("username", u.getAsString()); }
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before createContentView, so the prefill fields are already set when the
        // inputs are filled.
        super.onCreate(savedInstanceState);

        // read the values passed in through the arguments
        if (getArguments() != null) {
            if (getArguments().containsKey("email")) {
                this.email = getArguments().getString("email");
            }

            if (getArguments().containsKey("firstName")) {
                this.firstName = getArguments().getString("firstName");
            }

            if (getArguments().containsKey("lastName")) {
                this.lastName = getArguments().getString("lastName");
            }

            if (getArguments().containsKey("phoneNumber")) {
                this.phoneNumber = getArguments().getString("phoneNumber");
            }

            if (getArguments().containsKey("username")) {
                this.username = getArguments().getString("username");
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result =
                inflater.inflate(R.layout.fragment_on_boarding_create_account, container, false);

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on each keystroke in any of the five fields, so the button tracks
                // the whole form, not just the field being edited.
                submitButton.setEnabled(isFormValid());
                // A field is marked selected when its own check passes: a valid address for email,
                // non-empty text for the others; the six-character password rule is only applied
                // on submit.
                firstNameField.setSelected(firstNameField.getText().length() > 0);
                lastNameField.setSelected(lastNameField.getText().length() > 0);
                confirmPasswordField.setSelected(confirmPasswordField.getText().length() > 0);
                emailField.setSelected(EmailValidator.isValidEmail(emailField.getText().toString()));
                passwordField.setSelected(passwordField.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {  }
        };

        // submitButton and all five fields must be assigned before the setText calls below,
        // because setText fires the watcher, which reads every one of them.
        submitButton = (Button)result.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAccount();
            }
        });

        // show the phone number if one was passed in (from sms)
        if (phoneNumber != null) {
            // Without a phone number from the arguments, the row keeps whatever visibility the
            // layout gives it.
            result.findViewById(R.id.phone_number_wrapper).setVisibility(View.VISIBLE);
            TextView tv = (TextView)result.findViewById(R.id.phone_number);
            tv.setText(phoneNumber);
        }

        confirmPasswordField = (EditText)result.findViewById(R.id.confirm_password);
        emailField = (EditText)result.findViewById(R.id.email);
        firstNameField = (EditText)result.findViewById(R.id.first_name);
        lastNameField = (EditText)result.findViewById(R.id.last_name);
        passwordField = (EditText)result.findViewById(R.id.password);

        // Watchers are attached before the prefill so that prefilled values immediately update the
        // button and the selected states.
        confirmPasswordField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        firstNameField.addTextChangedListener(textWatcher);
        lastNameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        emailField.setText(email);
        firstNameField.setText(firstName);
        lastNameField.setText(lastName);

        // Shared with submitAccount and hideProgress; both assume createContentView has already
        // run.
        progressView = (ProgressTextView)result.findViewById(R.id.progress);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// Show soft keyboard for the first name field
        ViewUtils.toggleSoftInputDelayed(getActivity(), firstNameField, true, 1000L);
	}

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    public void setAccountCreatedListener(AccountCreatedListener accountCreatedListener) {
        this.accountCreatedListener = accountCreatedListener;
    }

    /**
     * Shows only the alert; it leaves the progress view and the submit button as they are.
     */
    public void showError(String message) {
        showAlertMessage(getString(R.string.error), message, false);
    }

    /**
     * Reverses what the accepted branch of submitAccount sets: stops loading, hides progress and
     * re-enables submit.
     */
    public void hideProgress() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * All five checks must pass. Example: password "abc" with confirmation "abc" passes here but
     * is rejected by submitAccount's length rule.
     */
    private boolean isFormValid() {
        return (confirmPasswordField.getText().length() > 0)
                && EmailValidator.isValidEmail(emailField.getText().toString())
                && (firstNameField.getText().length() > 0)
                && (lastNameField.getText().length() > 0)
                && (passwordField.getText().length() > 0);
    }

    private void submitAccount() {
        // Hides the keyboard at once, before validation, so an error alert is not covered by it.
        ViewUtils.toggleSoftInputDelayed(getActivity(), getView(), false, 0L);

        String password = passwordField.getText().toString();

        // Compared exactly with equals, and before the length check, so "abc" and "abd" report a
        // mismatch rather than a short password.
        if (!password.equals(confirmPasswordField.getText().toString())) {
            showError(getString(R.string.passwords_do_not_match));
        } else if (password.length() < 6) {
            showError(getString(R.string.password_length));
        } else {
            // Guards against a second submit; editing any field can re-enable the button through
            // the watcher, as can hideProgress.
            submitButton.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            progressView.setIsLoading(true);

            // Reads the current inputs, not the prefill fields these locals shadow.
            final String email = emailField.getText().toString();
            final String firstName = firstNameField.getText().toString();
            final String lastName = lastNameField.getText().toString();

            // Uses the same "first-name", "last-name" and "email" keys that fromJsonObject reads,
            // plus "password"; phone number and username are not sent.
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();

            body.add("first-name", new
                com.google.gson.JsonPrimitive(firstName));
            body.add("last-name", new
                com.google.gson.JsonPrimitive(lastName));
            body.add("email", new
                com.google.gson.JsonPrimitive(email));
            body.add("password", new
                com.google.gson.JsonPrimitive(password));

            if (accountCreatedListener != null) {
                accountCreatedListener.onAccountCreated(body);
            }
        }
    }

    public interface AccountCreatedListener {
        void onAccountCreated(com.google.gson.JsonElement body);
    }
}
