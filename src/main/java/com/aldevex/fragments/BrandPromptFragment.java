/*
 * Shows a confirmation dialog that asks the user to brand their account to an agent, with all of
 * its text loaded from the server. When the fragment starts, LoadPromptTask posts the stored
 * credentials and optional agent id, parses the reply's "confirm" object and fills the title,
 * message and button labels. Pressing okay runs UpdateAccountTask, which gets an agent code for
 * the agent and hands it to applyBrand to save the role, reconfigure the app and report success.
 * Cancelling, or getting a null result from either task, reports failure to the listener. All view
 * updates go through rootView, which createContentView sets; every helper does nothing while it is
 * null.
 */
package com.aldevex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Agent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandPromptFragment extends BaseDialogFragment {

    public static final String TAG = BrandPromptFragment.class.getSimpleName();

    /**
     * Unpacked from the arguments in createContentView and may be null; a null agent sends no
     * agent_id and changes the analytics label logged on cancel.
     */
    protected Agent agent;
    /**
     * Both task references are kept so onCancel can stop whichever is running.
     */
    protected LoadPromptTask loadTask;
    protected UpdateAccountTask updateTask;
    /**
     * Set only through newInstance or setListener and not saved in the arguments, so it is null if
     * the fragment is rebuilt from its arguments alone.
     */
    protected BrandPromptListener listener;

    /**
     * The agent goes into the arguments as a Parcelable under the "agent_id" key, which
     * createContentView reads back.
     */
    public static BrandPromptFragment newInstance(Agent agent, BrandPromptListener listener) {
        BrandPromptFragment fragment = new BrandPromptFragment();
        fragment.setListener(listener);

        Bundle args = new Bundle();
        args.putParcelable("agent_id", agent);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getTitleResId() {
        // Returns 0 because the title is filled in at runtime by setTitleText from the loaded
        // prompt.
        return 0;
    }

    private View rootView;
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_brand_prompt_dialog, container);

        if (getArguments() != null) {
            this.agent = getArguments().getParcelable("agent_id");
        }

        if (rootView != null) {
            ProgressTextView progress = (ProgressTextView) rootView.findViewById(R.id.prompt_progress);
            if (progress != null) {
                // The progress view stays in its loading state until applyPrompt calls
                // showLoading(false).
                progress.setIsLoading(true);
            }

            View okay = rootView.findViewById(R.id.prompt_button_okay);
            if (okay != null) {
                okay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any earlier update is cancelled first, so repeated taps replace
                        // updateTask rather than leave two updates running.
                        TaskUtils.cancelTask(updateTask, true);
                        updateTask = new UpdateAccountTask();
                        updateTask.execute();
                    }
                });
            }

            View cancel = rootView.findViewById(R.id.prompt_button_cancel);
            if (cancel != null) {

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onCancel is called directly because dismiss() alone does not run
                        // DialogFragment.onCancel, and that is where tasks are stopped, failure is
                        // reported and the decline is logged.
                        Dialog dialog = getDialog();
                        if (dialog != null) {
                            onCancel(dialog);
                        }
                        dismiss();
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh load starts on every onStart, and it fetches the prompt text that replaces the
        // loading view.
        this.loadTask = new LoadPromptTask();
        this.loadTask.execute();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Both tasks are stopped before failure is reported, so a late result does not go on to
        // brand the account after a decline.
        TaskUtils.cancelTask(loadTask, true);
        TaskUtils.cancelTask(updateTask, true);

        if (listener != null) {
            listener.onFailure();
        }

        // The label depends on whether an agent was given: a null agent is logged as declining
        // removal, otherwise as declining branding.
        HsAnalytics.logEvent("agent branding", agent == null ? "decline remove branded agent" : "decline brand to agent", AgentBranding.getAgentLabel(agent));

    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    public void setListener(BrandPromptListener listener) {
        this.listener = listener;
    }

    /**
     * Dismisses first, then applies the agent, stores the role and applies the configuration. The
     * role is the code with hyphens turned into underscores, e.g. "ab-cd" becomes "ab_cd". The
     * listener hears onSuccess only after all of these steps.
     */
    protected void applyBrand(String agentCode) {

        dismiss();

        AgentBranding.applyAgent(agent, false);

        String role = agentCode.replace("-", "_");
        AgentBranding.saveRole(role);

        BaseApplication.getInstance().applyConfiguration(role, true);

        if (listener != null) {
            listener.onSuccess();
        }
    }

    class LoadPromptTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Builds form parameters from the saved username and password, plus agent_id when an agent
         * is set. It posts them to the base MRA URL + "/account/brandprompt/" + the configured
         * customer short code. It returns title, message, ok and cancel labels in that order, or
         * null on any caught error.
         */
        protected String[] fetchPrompt(Void... params) {
            String[] prompt = null;

            try {

                SharedPreferences prefs = BaseApplication.getAppPreferences();

                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");

                Map<String, String> parameters = new HashMap<>();
                parameters.put("email_address", username);
                parameters.put("password", password);
                if (agent != null) {
                    parameters.put("agent_id", agent.getAgentId());
                }

                String path = BaseApplication.getBaseMraUrl() + "/account/brandprompt/" + AppConfig.getInstance().getString("mraCustomerShortCode");

                InputStream stream = BaseHttpService.createForm().fetchStreamWithParams(path, parameters);

                String content = HttpUtils.readStream(stream);

                JSONObject json = new JSONObject(content);
                JSONObject obj = json.optJSONObject("confirm");
                // Only a non-empty "confirm" object yields a prompt; for example {"confirm":{}}
                // returns null, which applyPrompt reports as failure.
                if (obj != null && obj.length() > 0) {
                    prompt = new String[4];
                    // isNull is true for a missing key as well as for JSON null, so either case
                    // leaves that slot null instead of a string.
                    prompt[0] = obj.isNull("title") ? null : obj.optString("title");
                    prompt[1] = obj.isNull("message") ? null : obj.optString("message");
                    prompt[2] = obj.isNull("ok_button") ? null : obj.optString("ok_button");
                    prompt[3] = obj.isNull("cancel_button") ? null : obj.optString("cancel_button");
                }

            } catch (AldeVexException | JSONException | IOException e) {
                e.printStackTrace();
            }

            return prompt;
        }

        /**
         * The partial result is ignored; cancellation is always reported as failure.
         */
        protected void notifyCancelled(String[] result) {
            if (listener != null) {
                listener.onFailure();
            }
        }

        /**
         * A null result reports failure but neither dismisses the dialog nor hides the progress
         * view.
         */
        protected void applyPrompt(String[] result) {

            if (result != null) {

                // The length check guards the index reads; fetchPrompt always builds exactly four
                // entries.
                if (result.length >= 4) {
                    setTitleText(result[0]);
                    setMessageText(result[1]);
                    setOkayText(result[2]);
                    setCancelText(result[3]);
                }

                showLoading(false);

            } else if (listener != null) {
                listener.onFailure();
            }
        }

        @Override
        protected String[] doInBackground(Void[] params) {
            return fetchPrompt(params);
        }

        @Override
        protected void onCancelled(String[] result) {
            notifyCancelled(result);
        }

        @Override
        protected void onPostExecute(String[] result) {
            applyPrompt(result);
        }


    }

    class UpdateAccountTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs on the background thread; a JSON or IO error leaves the code null, which
         * handleResult treats as failure.
         */
        protected String updateAccount(Void... params) {
            String agentCode = null;

            try {

                agentCode = MraApiClient.getInstance().getSearchContext(agent);

            } catch (JSONException | IOException e) {
                e.printStackTrace();
                agentCode = null;
            }

            return agentCode;
        }

        protected void notifyCancelled(String result) {
            if (listener != null) {
                listener.onFailure();
            }
        }

        /**
         * A non-null code goes to applyBrand, which dismisses the dialog; a null code only
         * notifies the listener and leaves the dialog showing.
         */
        protected void handleResult(String result) {

            if (result != null) {
                applyBrand(result);
            } else if (listener != null) {
                listener.onFailure();
            }

        }

        @Override
        public void onPreExecute() {
            // Hides the prompt and buttons and shows the progress text on the UI thread before the
            // background call begins.
            showLoading(true);
            showProgress("Updating your account...");
        }

        @Override
        protected String doInBackground(Void[] params) {
            return updateAccount(params);
        }

        @Override
        protected void onCancelled(String result) {
            notifyCancelled(result);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

    /**
     * Switches between two states: loading shows only the progress view, and not loading hides it
     * and shows the title, message and both buttons.
     */
    protected void showLoading(boolean loading) {
        if (rootView != null) {
            View progress = rootView.findViewById(R.id.prompt_progress);
            if (progress != null) {
                progress.setVisibility(loading ? View.VISIBLE : View.GONE);
            }

            View title = rootView.findViewById(R.id.prompt_title);
            if (title != null) {
                title.setVisibility(loading ? View.GONE : View.VISIBLE);
            }

            View message = rootView.findViewById(R.id.prompt_message);
            if (message != null) {
                message.setVisibility(loading ? View.GONE : View.VISIBLE);
            }

            View okay = rootView.findViewById(R.id.prompt_button_okay);
            if (okay != null) {
                okay.setVisibility(loading ? View.GONE : View.VISIBLE);
            }

            View cancel = rootView.findViewById(R.id.prompt_button_cancel);
            if (cancel != null) {
                cancel.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        }
    }

    protected void showProgress(String message) {
        if (rootView != null) {
            ProgressTextView progress = (ProgressTextView) rootView.findViewById(R.id.prompt_progress);
            if (progress != null) {
                progress.updateLoadingState(true, message);
            }
        }
    }

    /**
     * This and the three setters below look up their view in rootView on each call and skip
     * silently when it is missing; applyPrompt calls them on the UI thread.
     */
    protected void setTitleText(String title) {
        if (rootView != null) {
            TextView titleText = (TextView) rootView.findViewById(R.id.prompt_title);
            if (titleText != null) {
                titleText.setText(title);
            }
        }
    }

    protected void setMessageText(String message) {
        if (rootView != null) {
            TextView messageText = (TextView) rootView.findViewById(R.id.prompt_message);
            if (messageText != null) {
                messageText.setText(message);
            }
        }
    }

    protected void setOkayText(String buttonText) {
        if (rootView != null) {
            TextView okay = (TextView) rootView.findViewById(R.id.prompt_button_okay);
            if (okay != null) {
                okay.setText(buttonText);
            }
        }
    }

    protected void setCancelText(String buttonText) {
        if (rootView != null) {
            TextView cancel = (TextView) rootView.findViewById(R.id.prompt_button_cancel);
            if (cancel != null) {
                cancel.setText(buttonText);
            }
        }
    }

    /**
     * onSuccess fires only from applyBrand after branding is applied; onFailure fires on cancel,
     * on task cancellation, or when either task returns null.
     */
    public interface BrandPromptListener {

        void onSuccess();
        void onFailure();

    }
}
