/*
 * Prompts a user whose trial has expired for an email address and passes it to
 * MraApiClient.notifyExpiredTrial in the background. onCreate prefills the field from the
 * launching intent's "trialEmail" extra, falling back to AgentSubscription's stored trial email,
 * then tints the branding image and wires the submit button. A valid address starts
 * SendTrialEmailTask, which shows a cancellable progress dialog, runs sendEmail off the main
 * thread and reports the outcome in a dialog. On success, that dialog's OK button sets RESULT_OK
 * and finishes the activity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailValidator;

import java.io.IOException;

public class ExpiredTrialActivity extends BaseActivity {

    private static final String TAG = ExpiredTrialActivity.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expired_trial);

        // Starts as "" so a missing intent still yields a string; TextUtils.isEmpty also treats a
        // null extra as empty, so the fallback below covers both an absent intent and an absent
        // extra.
        String storedEmail = "";
        if (getIntent() != null) {
            storedEmail = getIntent().getStringExtra("trialEmail");
        }
        if (TextUtils.isEmpty(storedEmail)) {
            storedEmail = AgentSubscription.getTrialEmail();
        }
        // Declared final because the click listener below captures it.
        final EditText emailField = (EditText) findViewById(R.id.email_field);
        if (emailField != null) {
            emailField.setText(storedEmail);
        }

        ImageView imgPoweredHS = (ImageView) findViewById(R.id.trial_powered_by_homespotter);
        if (imgPoweredHS != null) {
            BitmapDrawable poweredByHS = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.powered_by_homespotter));
            int color = getResources().getColor(R.color.colored_button_background);
            // SRC_ATOP keeps the bitmap's alpha but replaces its colours with the button
            // background colour, so the logo's shape is drawn in the theme colour.
            poweredByHS.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            imgPoweredHS.setImageDrawable(poweredByHS);
        }

        View btnSubmit = findViewById(R.id.trial_submit_button);
        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emailField != null) {
                        String inputString = emailField.getText().toString();
                        // Empty input is ignored silently: no dialog is shown and no request is
                        // sent.
                        if (!TextUtils.isEmpty(inputString)){
                            if (EmailValidator.isValidEmail(inputString)) {
                                // A new task is created on every click because an AsyncTask
                                // instance can be executed only once; repeated taps therefore
                                // start separate requests.
                                SendTrialEmailTask sendEmailTask = new SendTrialEmailTask();
                                sendEmailTask.execute(inputString);
                            } else {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ExpiredTrialActivity.this);
                                alertBuilder.setTitle("Invalid Email")
                                        .setMessage("Please verify that the email address you entered is correct and try again.")
                                        .setNeutralButton("Ok", null).show();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Non-static inner class so it can use the activity for dialogs, getString, setResult and
     * finish.
     */
    class SendTrialEmailTask extends AsyncTask<String, Void, Exception> {

        private ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            // Indeterminate and cancellable; the reference is kept so showResultDialog can dismiss
            // it.
            progressDialog = ProgressDialog.show(ExpiredTrialActivity.this, "", "Sending email now...", true, true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task, allowing the worker thread to be
                    // interrupted. AsyncTask then delivers the result to onCancelled rather than
                    // onPostExecute, so no result dialog appears.
                    cancel(true);
                }
            });
        }

        @Override
        public Exception doInBackground(String... args) {
            // The exception is returned as a value rather than thrown, so the main-thread callback
            // can choose between the error and success dialogs; null means success.
            return sendEmail(args);
        }

        @Override
        public void onPostExecute(Exception exception) {
            showResultDialog(exception);
        }

        /**
         * Only the first argument is sent. With no arguments nothing is sent and null (success) is
         * returned. Only IOException and AldeVexException are turned into a result; any
         * other exception escapes doInBackground.
         */
        public Exception sendEmail(String... args) {
            try{
                if (args.length > 0) {
                    MraApiClient.getInstance().notifyExpiredTrial(args[0]);
                }
                return null;
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
                return e;
            }
        }

        /**
         * Runs on the main thread with the value from sendEmail. It dismisses the progress dialog
         * before showing any result dialog, so the two never overlap.
         */
        public void showResultDialog(Exception exception) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // No result dialog after cancellation, because the user already abandoned the request.
            if (!isCancelled()){

                AlertDialog.Builder builder = new AlertDialog.Builder(ExpiredTrialActivity.this);
                // Not cancellable, so the user must press OK; in the success case that button is
                // the only way this dialog leads to finish().
                builder.setCancelable(false);

                if (exception != null) {
                    builder.setTitle(getString(R.string.trial_dialog_error_title))
                            .setMessage(getString(R.string.trial_dialog_error_message))
                            .setPositiveButton("Ok", null);
                } else {
                    builder.setTitle(getString(R.string.trial_dialog_success_title))
                            .setMessage(getString(R.string.trial_dialog_success_message))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reports success to the caller before closing the activity.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                }
                builder.show();
            }
        }
    }

}
