/*
 * Shown when an agent subscription has expired: it lets the user send an address, which the server
 * is told about through MraApiClient. The email field is filled in beforehand from the launch
 * intent, or from the stored trial email when the intent has none. Submitting checks the address
 * and runs SendTrialEmailTask, which shows a cancelable progress dialog while the request runs. It
 * then shows a success dialog that finishes the activity with RESULT_OK, or an error dialog that
 * leaves the screen open for another try.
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

public class ExpiredSubscriptionActivity extends BaseActivity
{
    private static final String TAG = ExpiredSubscriptionActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expired_subscription);

        String trialEmail = "";

        if (getIntent() != null)
        {
            trialEmail = getIntent().getStringExtra("trialEmail");
        }

        // An absent or empty extra falls back to the stored trial email.
        if (TextUtils.isEmpty(trialEmail))
        {
            trialEmail = AgentSubscription.getTrialEmail();
        }

        final EditText mEmailField = (EditText) findViewById(R.id.email_field);

        if (mEmailField != null)
        {
            mEmailField.setText(trialEmail);
        }

        ImageView poweredByImageView = (ImageView) findViewById(R.id.trial_powered_by_homespotter);

        if (poweredByImageView != null)
        {
            BitmapDrawable bitmapDrawable =
                    new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.powered_by_homespotter));
            int buttonColor = getResources().getColor(R.color.colored_button_background);
            // SRC_ATOP keeps the image's alpha and paints every visible pixel in the button
            // colour, so the logo takes on that single colour.
            bitmapDrawable.setColorFilter(new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP));
            poweredByImageView.setImageDrawable(bitmapDrawable);
        }

        View mSubmitButton = findViewById(R.id.trial_submit_button);

        if (mSubmitButton != null)
        {
            mSubmitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mEmailField != null)
                    {
                        String emailAddress = mEmailField.getText().toString();

                        // An empty field is ignored without any message; only a non-empty address
                        // that fails the check gets the invalid-email dialog.
                        if (!TextUtils.isEmpty(emailAddress))
                        {
                            if (EmailValidator.isValidEmail(emailAddress))
                            {
                                new SendTrialEmailTask().execute(emailAddress);
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
                                builder.setTitle("Invalid Email")
                                        .setMessage("Please verify that the email address you entered is correct and try again.")
                                        .setNeutralButton("Ok", null)
                                        .show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the failure, or null on success, so the outcome can be shown on the main thread.
     */
    class SendTrialEmailTask extends AsyncTask<String, Void, Exception>
    {
        private ProgressDialog progressDialog;

        @Override
        public Exception doInBackground(String... emails)
        {
            return sendTrialEmail(emails);
        }

        @Override
        public void onPostExecute(Exception error)
        {
            showResultDialog(error);
        }

        @Override
        public void onPreExecute()
        {
            progressDialog = ProgressDialog.show(ExpiredSubscriptionActivity.this, "", "Sending email now...", true, true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Closing the progress dialog cancels the task and may interrupt the request;
                    // AsyncTask then calls onCancelled instead of onPostExecute, so no result
                    // dialog is shown.
                    cancel(true);
                }
            });
        }

        public Exception sendTrialEmail(String... emails)
        {
            Exception exception = null;

            try
            {
                // With no address passed, no request is made and null is returned, which counts as
                // success.
                if (emails.length > 0)
                {
                    MraApiClient.getInstance().notifyExpiredSubscription(emails[0]);
                }
            }
            catch (IOException | AldeVexException e)
            {
                exception = e;
                e.printStackTrace();
            }

            return exception;
        }

        public void showResultDialog(Exception error)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // Cancellation is checked again so a result dialog is never shown for a send the user
            // abandoned.
            if (!isCancelled())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
                // The dialog cannot be dismissed with Back, so the user has to press Ok; on
                // success that is what finishes the activity.
                builder.setCancelable(false);

                if (error != null)
                {
                    builder.setTitle(getString(R.string.trial_dialog_error_title))
                            .setMessage(getString(R.string.trial_dialog_error_message))
                            .setPositiveButton("Ok", null);
                }
                else
                {
                    builder.setTitle(getString(R.string.trial_dialog_success_title))
                            .setMessage(getString(R.string.trial_dialog_success_message))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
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
