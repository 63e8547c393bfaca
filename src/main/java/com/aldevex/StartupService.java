/*
 * Runs the app's launch work on an IntentService worker thread and reports back to the UI only
 * through events on AppEventBus. When the intent carries the retry extra, onHandleIntent just
 * reruns the property database update. Otherwise it runs runStartupChecks (login, configuration,
 * MLS data, server message) and ensurePropertyData, then refreshes geocodes, the saved agent,
 * interest rate, analytics and chat, posting status 0 before this work and 2 after it. A true
 * result from runStartupChecks, or a thrown error, ends the run early. The service is also the
 * PropertyDbUpdater's listener and turns its callbacks into events 3, 4 and 5.
 */
package com.aldevex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.apis.mra.model.AgentMessage;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.push.PushManager;
import com.aldevex.chat.tasks.RegisterDeviceTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.IndexValueEvent;
import com.aldevex.events.ProgressEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.LoginService;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.UpdateListener;
import com.aldevex.models.Agent;
import com.aldevex.models.Login;
import com.aldevex.search.PropertyDbUpdater;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.user.SessionManager;
import com.aldevex.util.LoanCalculator;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsRegistry;
import com.aldevex.util.MlsSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupService extends IntentService implements UpdateListener {
    
    public static final String TAG = StartupService.class.getSimpleName();
    
    /**
     * Set from each intent before any other work, because onError reads it to decide whether a
     * failed update is reported.
     */
    private boolean retryingDatabaseUpdate;
    
    public StartupService() {
        super("StartupService");
    }
    
    public StartupService(String name) {
        super(name);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // On a retry run only updateGeocodes runs, so login, agent loading and chat setup are not
        // repeated.
        retryingDatabaseUpdate = intent != null && intent.getBooleanExtra("propertyDatabaseUpdateRetry", false);
        if (retryingDatabaseUpdate) {
            updateGeocodes();
            return;
        }
        
        AppConfig config = AppConfig.getInstance();
        SharedPreferences prefs = BaseApplication.getAppPreferences();

        // if the user has seen the message don't do startup checks
        boolean userHasSeenServerMessage = intent != null && intent.getBooleanExtra("userHasSeenServerMessage", false);
        // When the extra is true, runStartupChecks and ensurePropertyData are skipped, so a
        // relaunch after the user dismissed the server message does not fetch and post that
        // message again.
        if (!userHasSeenServerMessage) {
            try {
                // True means registerAgent has posted status 1 or a server message event was
                // posted, and the rest of startup is left for a later run.
                if (runStartupChecks(config, prefs)) return;
                ensurePropertyData();
            } catch (AldeVexException | IOException e) {
                e.printStackTrace();
                // Errors from the checks and the database become sticky error code 6; for
                // ensurePropertyData and fetchServerMessages the message is their own user-facing
                // text.
                postErrorEvent(6, "Error", e.getMessage());
                return;
            }
        }
        
        postStatusEvent(0);
        
        updateGeocodes();
        
        // agentId is written by registerAgent when the branded agent check returns a valid
        // message.
        String agentId = prefs.getString("agentId", null);
        if (agentId != null) {
            loadAgent(agentId);
        }
        
        LoanCalculator.fetchCurrentInterestRate();
        HsAnalytics.updateMlsName();
        Crashlytics.setUserIdentifier(prefs.getString("username", null));
        
        // Chat work happens only with the mraEnableChat flag; the registration callback only logs
        // the push state and changes nothing.
        if (config.getBoolean("mraEnableChat")) {
            ChatService chat = ChatService.create();
            chat.reauthenticate();
            RegisterDeviceTask.register(new RegisterDeviceTask.RegistrationCallback() {
                @Override
                public void onRegistrationResult(RegisterDeviceTask.Result result) {
                    Logger.debug(TAG, "Push registration result: " + result.toString());
                    Logger.debug(TAG, "Push token set? " + PushManager.isTokenSentToServer());
                    Logger.debug(TAG, "Push token instance id: " + InstanceID.getInstance(StartupService.this).getId());
                    Logger.debug(TAG, "Push registration id: " + PushManager.getRegistrationId());
                }
            });
        }

        // finish startup service
        postStatusEvent(2);
    }
    
    /**
     * Carries out the startup checks.
     * 
     * Note: if this returns true, the app does not continue with the remaining startup tasks.
     * 
     * @param config The {@link AppConfig}
     * @param prefs the app preferences
     * @return true if no further startup tasks should be carried out, false otherwise
     * @throws AldeVexException
     * @throws IOException
     */
    protected boolean runStartupChecks(AppConfig config, SharedPreferences prefs) throws AldeVexException, IOException {
        // With chat enabled and no agent session, registerAgent runs and true is returned.
        // Otherwise a new appSession is stored and the agent logs in again with the saved
        // credentials. Without chat, a stored user is logged in unless access is limited to
        // agents.
        if (config.getBoolean("mraEnableChat")) {
            if (!isChatEnabled()) {
                registerAgent(prefs);
                return true;
            }
            // generate a new appSession
            SharedPreferences.Editor editor = prefs.edit();
            // A fresh random UUID is stored on every run that gets past the session check.
            editor.putString("appSession", UUID.randomUUID().toString());
            editor.apply();
            if (isChatEnabled()) {
                try {
                    String username = prefs.getString("username", "");
                    String password = prefs.getString("password", "");
                    // Missing preferences fall back to empty strings, so login is still attempted
                    // with them.
                    AgentSessionManager.getInstance().login(username, password);
                } catch (AldeVexException e) {
                    e.printStackTrace();
                    // A failed agent login falls back to registration, which posts status 1, but
                    // the checks go on instead of returning true.
                    registerAgent(prefs);
                }
            }
        } else if (!config.getBoolean("mraAgentAccessOnly")) {
            // login the saved user
            loginStoredUser(prefs);
        }

        // with a dynamic search context, load the configuration for the saved context
        if (config.getBoolean("mraDynamicSearchContext")) {
            // Null when no search context was saved; it is passed on unchanged.
            String configUrl = prefs.getString("searchContext", null);
            // read in the config...
            BaseApplication app = (BaseApplication) getApplicationContext();
            app.fetchConfiguration(configUrl);
        }
        
        MlsRegistry.getInstance().downloadMlsInfo();
        
        if (config.getBoolean("mraMlsSwitchingEnabled")) {
            MlsSwitcher.initMlsSwitcher();
        } 
        
        // An empty or missing URL skips the message check and lets startup continue; a failed
        // fetch throws an IOException that onHandleIntent reports as error 6.
        String serverMessagesUrl = config.getString("mraCheckForMessagesUrl");
        
        // true when a server message is going to be shown
        return !TextUtils.isEmpty(serverMessagesUrl) && fetchServerMessages(serverMessagesUrl);
    }
    
    /**
     * Status values in use: 0 after the checks, 1 after agent registration, 2 when startup
     * finishes. Progress values 3 and 4 come from the updater callbacks through postEvent instead.
     */
    protected void postStatusEvent(int status) {
        AppEventBus.postSticky(new IndexValueEvent(status));
    }
    
    protected void postErrorEvent(int errorCode, String title, String message) {
        AppEventBus.postSticky(new ErrorEvent(errorCode, title, message));
    }
    
    protected void postMessageEvent(String title, String message, String okUrl, String okButtonTitle, String cancelButtonTitle) {
        AppEventBus.postSticky(new ProgressEvent(title, message, okUrl, okButtonTitle, cancelButtonTitle));
    }
    
    /**
     * Check on the status of the property database
     *
     * @throws IOException if the property data cannot be accessed
     */
    protected void ensurePropertyData() throws IOException {
        // The cause's message is replaced by user-facing text, which becomes the body of error 6,
        // and the original exception is not attached.
        try {
            BaseApplication.getPropertyDatabase().ensureReady();
        } catch (IOException e) {
            throw new IOException("There was a problem while trying to access the property data. Please try again later.");
        }
    }
    
    /**
     * Runs only when mraGeocodeUpdateUrlBase is set and PropertyDbUpdater reports an update is
     * due. The updater reports back through this service's listener methods. An IOException from
     * the database check is only printed, so it never stops startup.
     */
    protected void updateGeocodes() {
        try {
            AppConfig config = AppConfig.getInstance();
            if ( config.getString("mraGeocodeUpdateUrlBase") != null ) {
                ensurePropertyData();
                if (PropertyDbUpdater.isUpdateDue()) {
                    PropertyDbUpdater updater = new PropertyDbUpdater();
                    updater.setListener(this);
                    updater.startUpdate();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches the messages from the server
     *
     * @return a boolean indicating if a server message was found
     * @throws IOException 
     */

    private boolean fetchServerMessages(String serverMessagesUrl) throws IOException {
        
        // Fetches the URL, reads it into a string and treats an empty body as an error. Only the
        // first entry of the "messages" array is posted. A missing "messages" key makes
        // getJSONArray throw, and every failure is rethrown as one IOException with generic text.
        try {
            
            // call the api
            
            BaseHttpService service = BaseHttpService.createForm();
            InputStream stream = service.fetchStream(serverMessagesUrl);
            String json = MraApiGateway.readStream(stream);
            if (TextUtils.isEmpty(json)) {
                throw new IOException("");
            }
            
            // parse the message
            
            JSONObject root = new JSONObject(json);
            JSONArray data = root.getJSONArray("messages");
            if (data.length() > 0) {
                // get the first message and process it
                JSONObject message = data.getJSONObject(0);
                // The isNull checks make absent or JSON-null fields arrive as Java null instead of
                // as a string.
                postMessageEvent(
                        message.isNull("title") ? null : message.optString("title"), 
                        message.isNull("message") ? null : message.optString("message"),
                        message.isNull("okurl") ? null : message.optString("okurl"),
                        message.isNull("okbutton") ? null : message.optString("okbutton"),
                        message.isNull("cancelbutton") ? null : message.optString("cancelbutton"));
                return true;
            }
        } catch (AldeVexException | IOException | JSONException e) {
            e.printStackTrace();
            throw new IOException("There was an issue trying to retrieve information required to use the app. Please try again.");
        }
        // An empty messages array means nothing is shown and startup continues.
        return false;
    }
    
    private boolean isChatEnabled() {
        // whether an agent session is logged in
        return AgentSessionManager.isLoggedIn();
    }

    private void registerAgent(SharedPreferences prefs) {
        // The branded agent check runs only while no agentMessageId is saved, so a device that
        // registered once skips the network call.
        if (prefs.getString("agentMessageId", null) == null) {
            String appInterfaceVersion = Build.VERSION.RELEASE;
            String phoneNumber = "";
            try {
                // If reading the number throws SecurityException, phoneNumber keeps its
                // empty-string value and the check still runs.
                phoneNumber = ((TelephonyManager) BaseApplication.getService(Context.TELEPHONY_SERVICE)).getLine1Number();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            AgentMessage message = MraApiClient.getInstance().checkBrandedAgent(phoneNumber, appInterfaceVersion);
            // Both ids are stored only for a non-null, valid message; otherwise nothing is saved.
            if (message != null && message.isValid()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("agentId", message.getAgentId());
                editor.putString("agentMessageId", message.getMessageId());
                editor.apply();
            }
        }
        // Posted whether or not a check ran or succeeded.
        postStatusEvent(1);
    }
    
    /**
     * Does nothing when no username is saved. A null result, a null status or any status other
     * than "success" logs the session out; success saves the credentials again. Network and API
     * exceptions propagate to the caller.
     */
    public static void loginStoredUser(SharedPreferences prefs) throws AldeVexException, IOException {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (!TextUtils.isEmpty(username)) {
            LoginService loginService = new LoginService();
            Login loginInfo = loginService.login(username, password);
            if (loginInfo == null || loginInfo.getStatus() == null || !"success".equals(loginInfo.getStatus())) {
                SessionManager.logout();
            } else {
                SessionManager.saveCredentials(username, password, loginInfo, false);
            }
        }
    }

    protected void loadAgent(String agentId) {
        // "0" is treated as no agent, so no request is made.
        if (!"0".equals(agentId)) {
            Agent agent = AgentLoadTask.requestAgent(agentId);
            if (agent != null) {
                // The second argument is true only when the loaded agent differs from the current
                // one.
                AgentBranding.saveAgent(agent, !AgentBranding.isCurrentAgent(agent));
            }
        }
    }

    @Override
    public void onProgress(String operation, double progress) {
        // Not sticky, unlike the status events, and it carries the updater's progress value.
        AppEventBus.postEvent(new IndexValueEvent(3, progress));
    }

    @Override
    public void onFinished() {
        
    }

    @Override
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status) {
        // The status argument is ignored; only event 4 is posted.
        AppEventBus.postEvent(new IndexValueEvent(4));
    }

    @Override
    public void onError(Exception e) {
        // During a retry run, update failures are not shown to the user.
        if (!retryingDatabaseUpdate) {
            AppEventBus.postSticky(new ErrorEvent(5, "Property Update Error", e.getMessage()));
        }
    }
    
}
