/*
 * Collects an email address and asks the MRA API to send a password reset. The reset button
 * validates the field and then runs a ResetPasswordTask, first cancelling any earlier one. The
 * task shows a loading state, waits, calls the API off the main thread, and then either
 * cross-fades the form into a success message or shows an alert with the server's error. The
 * resetTask field is the single running request that both the click handler and the task itself
 * manage.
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
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class ForgotPasswordFragment extends BaseDialogFragment {

    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    protected TextView emailField;
    protected ProgressButton resetButton;
    /**
     * Holds at most one running request: a new click cancels the old one, and the task clears the
     * field when it finishes or is cancelled.
     */
    protected ForgotPasswordFragment.ResetPasswordTask resetTask;

    private View formContainer, successMessage;
    private TextView errorText;

    /**
     * The showTitle flag is read back in createContentView; without it the title stays hidden.
     */
    public static ForgotPasswordFragment newInstance(boolean showTitle) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();

        Bundle args = new Bundle();
        args.putBoolean("showTitle", showTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps a running reset task and its field through configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        if (view != null) {
            formContainer = view.findViewById(R.id.form_container);
            successMessage = view.findViewById(R.id.success_message);
            errorText = (TextView) view.findViewById(R.id.error_text);
            emailField = (TextView) view.findViewById(R.id.email_field);
            resetButton = (ProgressButton) view.findViewById(R.id.reset_password_button);

            if (resetButton != null) {
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is sent while the email is invalid. The old task is cancelled
                        // with interruption, so its three-second wait can end early.
                        if (validateEmail()) {
                            if (resetTask != null) {
                                resetTask.cancel(true);
                            }

                            resetTask = new ResetPasswordTask();
                            // Passes the live CharSequence from the field; the task turns it into
                            // a String just before the API call.
                            resetTask.execute(emailField.getText());
                        }
                    }
                });
            }

            TextView titleView = (TextView)view.findViewById(R.id.fragment_title);

            // The title is shown only when the argument is present and true; missing arguments
            // hide it as well.
            if (getArguments() != null && getArguments().containsKey("showTitle")) {
                if (getArguments().getBoolean("showTitle")) {
                    titleView.setVisibility(View.VISIBLE);
                }
                else {
                    titleView.setVisibility(View.GONE);
                }
            }
            else {
                titleView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show the keyboard for the email field
        ViewUtils.toggleSoftInput(getActivity(), emailField, true);
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    /**
     * Returns true when emailField is null. The error watcher is attached before the error text is
     * set, so the watcher can react to later edits.
     */
    protected boolean validateEmail() {
        boolean isValid = true;

        // If validating the email format
        if (emailField != null && !ViewUtils.isValidEmail(emailField.getText())) {
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Email, errorText, emailField);
            ViewUtils.setErrorText("ENTER A VALID EMAIL", errorText, emailField);
            isValid = false;
        }

        return isValid;
    }

    /**
     * The argument sets the direction: true fades the form out and the success message in, false
     * does the reverse.
     */
    public void showSuccess(boolean isShowSuccess) {
        if (formContainer != null && successMessage != null) {
            if (isShowSuccess) {
                ViewUtils.crossFade(formContainer, successMessage);
            } else {
                ViewUtils.crossFade(successMessage, formContainer);
            }
        }
    }

    /**
     * The single parameter is the email text; progress values are declared but never published.
     */
    class ResetPasswordTask extends AsyncTask<CharSequence, Integer, ResponseStatus> {
        @Override
        protected ResponseStatus doInBackground(CharSequence... params) {
            return requestPasswordReset(params);
        }

        @Override
        public void onPostExecute(ResponseStatus response) {
            handleResponse(response);
        }

        @Override
        public void onCancelled() {
            resetTask = null;
        }


        @Override
        public void onPreExecute() {
            // The loading label and keyboard hide are skipped when the fragment is detached.
            if (getActivity() != null) {
                resetButton.updateLoading(true, "Requesting reset...");
                ViewUtils.toggleSoftInput(getActivity(), resetButton, false);
            }
        }

        protected ResponseStatus requestPasswordReset(CharSequence... params) {

            try {
                // Waits three seconds before the request. An interruption from cancel(true) only
                // prints the trace, and the request is still sent.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return MraApiClient.getInstance().forgotPassword(String.valueOf(params[0]));
        }

        public void handleResponse(ResponseStatus response) {
            if (resetButton != null) {
                resetButton.setIsLoading(false);
            }

            // A cancelled task or a null response only clears the loading state. Status matching
            // ignores case, so "SUCCESS" also counts as success.
            if (!isCancelled() && response != null) {
                if ("success".equalsIgnoreCase(response.getStatus())) {
                    //ok all is well, proceed, show success message
                    showSuccess(true);
                }
                else {
                    String message = response.getError();

                    // When the error field is empty, the general message is used instead, so the
                    // alert always gets the more specific text available.
                    if (TextUtils.isEmpty(message)) {
                        message = response.getMessage();
                    }

                    String title = response.getErrorTitle();

                    //else show error
                    showAlertMessage(title, message, false);
                }
            }

            // Cleared last so a later click starts a new task rather than cancelling this finished
            // one.
            resetTask = null;
        }
    }

}
