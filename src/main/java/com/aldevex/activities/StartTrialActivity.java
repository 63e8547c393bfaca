/*
 * Collects an email address and starts a trial for the username passed in the intent, reporting
 * RESULT_OK to the caller only when the trial calls succeed. The email field is prefilled from the
 * intent or from the stored trial email. A tap on submit validates the email and runs
 * StartTrialTask off the main thread. The task's result either shows an error dialog or finishes
 * the activity.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class StartTrialActivity extends BaseActivity {
    private static final String TAG = StartTrialActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_trial);

        // Set first, so any exit other than a successful trial, including back, returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        String trialEmail = "";
        if (getIntent() != null) {
            trialEmail = getIntent().getStringExtra("trialEmail");
        }

        // A missing or empty extra falls back to the stored trial email.
        if (TextUtils.isEmpty(trialEmail)) {
            trialEmail = AgentSubscription.getTrialEmail();
        }

        final EditText emailField = (EditText) findViewById(R.id.email_field);
        if (emailField != null) {
            emailField.setText(trialEmail);
        }

        ImageView hsLogo = (ImageView) findViewById(R.id.trial_powered_by_homespotter);
        if (hsLogo != null) {
            BitmapDrawable logo = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.powered_by_homespotter));

            // SRC_ATOP tints the logo's opaque pixels with the button color and keeps its
            // transparent areas.
            int tintColor = getResources().getColor(R.color.colored_button_background);
            logo.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));

            hsLogo.setImageDrawable(logo);
        }

        View submitBtn = findViewById(R.id.trial_submit_button);
        if (submitBtn != null) {
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String trialAgentUsername = getIntent().getStringExtra("username");
                    // Without the refused login's username the tap does nothing.
                    if (!TextUtils.isEmpty(trialAgentUsername) && emailField != null) {
                        String email = emailField.getText().toString();
                        // Valid input starts the task with the username first and then the email,
                        // the order in which doInBackground reads them.
                        if (EmailValidator.isValid(email))
                            new StartTrialTask().execute(trialAgentUsername, email);
                        else {
                            new AlertDialog.Builder(StartTrialActivity.this)
                                    .setTitle("Invalid Email")
                                    .setMessage("Please verify that the email address you entered is correct and try again.")
                                    .setNeutralButton("Ok", null).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the trial calls in the background and hands the caught exception, or null on success,
     * to onPostExecute.
     */
    class StartTrialTask extends AsyncTask<String, Void, Exception> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(StartTrialActivity.this, "", "Starting your trial...");
            // Cancelling the dialog cancels the task with interruption, so onTrialResult shows
            // neither the error dialog nor the success result.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    StartTrialTask.this.cancel(true);
                }
            });
        }

        @Override
        public Exception doInBackground(String... params) {
            Exception exception = null;
            try {
                // The trial is started first, then the subscription is fetched again with the
                // stored password, which is empty if none is stored. The local trial flag is set
                // only after both calls succeed, and a failure in either skips it.
                if (params.length > 1) {
                    MraApiClient.getInstance().beginTrial(params[0], params[1]);
                    final SharedPreferences preferences = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
                    final String password = preferences.getString("password", "");
                    MraApiClient.getInstance().getAgentSubscription(params[0], password);
                    AgentSubscription.setTrialStatus(true);
                }
            } catch (AldeVexException ex) {
                exception = ex;
                ex.printStackTrace();
            } catch (IOException ex) {
                exception = ex;
                ex.printStackTrace();
            }
            return exception;
        }

        public void onPostExecute(Exception exception) {
            onTrialResult(exception);
        }

        public void onTrialResult(Exception exception) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The progress dialog is dismissed in every case. On error the user stays here behind
            // a non-cancelable dialog; on success RESULT_OK is returned and the activity closes.
            if (!isCancelled()) {
                if (exception != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(StartTrialActivity.this);
                    dialog.setCancelable(false);

                    dialog.setTitle(getString(R.string.trial_dialog_error_title))
                            .setMessage(getString(R.string.trial_dialog_error_message))
                            .setPositiveButton("Ok", null)
                            .show();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
}
