/*
 * Collects free-text app feedback, with an optional contact email when the
 * mraAppFeedbackIncludeEmail flag is on, and sends it to the server. submitFeedback validates both
 * fields and starts SubmitFeedbackTask, which shows a progress dialog while it works. The task
 * builds a message with the app version, device name, OS level and a timestamp, sends it through
 * FeedbackHttpApi, and then shows a success or error alert. The instance is retained across
 * configuration changes, and onStop cancels any running task and dismisses its dialog.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.http.FeedbackHttpApi;
import com.aldevex.user.SessionManager;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedbackFragment extends BaseDialogFragment {
    public static final String TAG = FeedbackFragment.class.getSimpleName();
    /**
     * Held so onStop can cancel the send and close its progress dialog.
     */
    private SubmitFeedbackTask submitTask;
    private TextInputLayout feedbackLayout;
    /**
     * Null unless the email flag was on when the view was built.
     */
    private TextInputLayout emailLayout;

    public static FeedbackFragment newInstance() {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        // Retaining the instance keeps submitTask and both layouts across configuration changes.
        fragment.setRetainInstance(true);

        fragment.setAdjustForSoftInput(true);

        return fragment;
    }

    @Override
    public int getPrimaryStyle() {
        return -9999;
    }

    @Override
    public int getFallbackStyle() {
        return -9999;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_app_feedback, container, false);
        if (root != null) {
            View btnFeedback = root.findViewById(R.id.submit_button);

            if (btnFeedback != null) {
                btnFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitFeedback();
                    }
                });
            }

            feedbackLayout = (TextInputLayout) root.findViewById(R.id.app_feedback_wrapper);

            // When the flag is off, the email field stays hidden and emailLayout stays null. When
            // it is on, the field is shown and prefilled with the saved username.
            if (AppConfig.getInstance().isEnabled("mraAppFeedbackIncludeEmail")) {
                emailLayout = (TextInputLayout) root.findViewById(R.id.app_feedback_email_wrapper);
                emailLayout.setVisibility(View.VISIBLE);
                if (emailLayout.getEditText() != null) {
                    emailLayout.getEditText().setText(SessionManager.getSavedUsername());
                }
            }
        }

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping abandons the send: the task is asked to cancel, and its progress dialog is
        // dismissed and cleared so it is not dismissed a second time.
        TaskUtils.cancelTask(submitTask, true);
        if (submitTask != null && submitTask.progressDialog != null) {
            submitTask.progressDialog.dismiss();
            submitTask.progressDialog = null;
        }
    }

    /**
     * Returns the trimmed text of a TextInputLayout's inner field or of a plain TextView, and an
     * empty string for null or any other kind of view.
     */
    private String getViewText(View view) {
        String txt = "";
        if (view != null) {
            TextView editText = null;
            if (view instanceof TextInputLayout) {
                editText = ((TextInputLayout) view).getEditText();
            } else if (view instanceof TextView) {
                editText = ((TextView) view);
            }

            if (editText != null) {
                txt = editText.getText().toString().trim();
            }
        }

        return txt;
    }

    public void submitFeedback() {
        // Feedback is checked first, and the email only once feedback is present, so each tap
        // shows at most one error.
        String feedback = getViewText(feedbackLayout);
        if (TextUtils.isEmpty(feedback)) {
            feedbackLayout.setError("Please enter your feedback");
            ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, feedbackLayout);
        } else {
            feedbackLayout.setErrorEnabled(false);

            String email = getViewText(emailLayout);
            // An empty email counts as valid. With no email field the text is "", so this branch
            // is not reached and a null emailLayout is not used here.
            if (!isValidEmail(email)) {
                emailLayout.setError("Invalid email entered");
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Email, emailLayout);
            } else {
                // The email field only exists when the feature flag is enabled
                if (emailLayout != null) {
                    emailLayout.setErrorEnabled(false);

                    KeyboardHelper.hideKeyboard(emailLayout);
                }

                submitTask = new SubmitFeedbackTask();
                // The params are the feedback followed by the email, which may be empty.
                submitTask.execute(feedback, email);
            }
        }
    }

    class SubmitFeedbackTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            Activity activity = getActivity();
            if (activity != null) {
                progressDialog = ProgressDialog.show(activity, "", getStringOrNull(R.string.app_feedback_submit_progress));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return sendFeedback(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onSubmitResult(success);
        }

        protected Boolean sendFeedback(String[] params) {
            boolean success = false;

            // The timestamp uses a fixed GMT-5 zone whatever the device zone is, in 12-hour
            // month/day/year form with an AM/PM marker.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
            String timeStamp = formatter.format(new Date());

            try {
                FeedbackHttpApi httpApi = new FeedbackHttpApi();
                // A non-empty email adds "by: <email> ", so the last line reads "Submitted by:
                // <email> on <time>"; without an email it reads "Submitted on <time>".
                String contactEmail = (params.length > 1) && !TextUtils.isEmpty(params[1]) ? "by: " + params[1] + " " : "";
                String feedback = String.format(Locale.getDefault(), "%s\nVersion: %s on %s, OS %s\nSubmitted %son %s",
                        params[0],
                        BaseApplication.getVersionName(),
                        getDeviceName(), Build.VERSION.SDK_INT,
                        contactEmail,
                        timeStamp);
                Logger.debug(TAG, "Feedback = " + feedback);
                // Every send waits one second on the background thread before the request is made.
                Thread.sleep(1000);
                success = httpApi.sendFeedback(feedback);
            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        protected void onSubmitResult(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A failed send shows an error alert; a successful one shows the titled success alert.
            if(!success) {
                showErrorAlert(R.string.app_feedback_submit_error, false);
            } else {
                showAlertWithFlag(
                        R.string.app_feedback_success_title,
                        R.string.app_feedback_success_message,
                        true);
            }
        }
    }

    private boolean isValidEmail(String email) {
        // The email is optional: an empty value passes, and otherwise EmailValidator decides.
        return TextUtils.isEmpty(email) || EmailValidator.isValidEmail(email);
    }

    /**
     * Avoids repeating the maker's name. For example, manufacturer "maker" with model "maker X1"
     * or model "X1" both give "Maker X1". startsWith is case-sensitive, though, so manufacturer
     * "Maker" with model "maker X1" gives "Maker maker X1".
     */
    protected String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return (model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model);
    }

    /**
     * Uppercases only the first character and leaves the rest as it is; null or empty input gives
     * an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
