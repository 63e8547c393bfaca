/*
 * Wraps a chat backend's HTTP API: login, sending messages and marking them read, listing and
 * deleting conversations, paging through messages, push-token registration, analytics events, and
 * a general request path that turns responses into on-boarding action events. The host URL and app
 * id are static fields, so every instance shares them; the constructor and reset() rewrite them.
 * Most public calls delegate to a "Retrying" variant: on a ResponseException it calls
 * reauthenticate(), which logs in with the credentials stored in preferences, and then retries
 * once with the retry flag off. sendRequest instead keeps its own failure counter. The session
 * header is attached through the configureConnection hook.
 */
package com.aldevex.chat;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.parsers.ActionFactory;
import com.aldevex.chat.parsers.ConversationListParser;
import com.aldevex.chat.parsers.ConversationParser;
import com.aldevex.chat.parsers.LoginParser;
import com.aldevex.chat.parsers.MessageParser;
import com.aldevex.chat.parsers.ChatResponseParser;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.on_boarding.models.ActionEvent;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.ResponseIOException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.ResponseParser;
import com.aldevex.http.error.ResponseException;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.BaseModel;
import com.aldevex.util.ConnectivityUtil;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.Logger;
import com.aldevex.util.PhoneUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends BaseHttpService {
    private static final String logTag = ChatService.class.getSimpleName();

    /**
     * Built once at class load from the "mraCustomerShortCode" config value; trackEvent appends it
     * to the analytics host, not to chatUrl.
     */
    private static final String analyticsPath =
        "/analytics/submit/" + AppConfig.getInstance().getString("mraCustomerShortCode");

    /**
     * These three are static, so constructing any instance or calling reset() changes the URLs and
     * app id seen by every existing instance as well.
     */
    private static String baseUrl = "https://chat.service.example";
    /**
     * Always kept as baseUrl + "/chat"; each place that assigns baseUrl rebuilds it so the two
     * stay in step.
     */
    private static String chatUrl = baseUrl + "/chat";
    /**
     * Stays null after reset() until the constructor runs again; updatePushToken sends it as the
     * "app" property.
     */
    private static String appId;

    // Limit pooled HTTP connections on devices older than Lollipop
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            System.setProperty("http.maxConnections", String.valueOf(5));
        }
    }

    /**
     * Every instance made here exchanges JSON content with the server.
     */
    public static ChatService create() {
        return new ChatService(ContentType.JSON);
    }

    /**
     * Resolves the chat host in priority order: the base_chat_url resource if it is non-empty,
     * otherwise the "mraChatRootUrl" config value. If both are empty, baseUrl and chatUrl keep
     * whatever they already held, which is either the default or a value set by an earlier
     * instance.
     */
    protected ChatService(ContentType contentType) {
        super(contentType);

        final AppConfig config = AppConfig.getInstance();

        String chatRoot = BaseApplication.getAppResources().getString(R.string.base_chat_url);

        if (!TextUtils.isEmpty(chatRoot)) {
            if (!TextUtils.isEmpty(chatRoot)) {
                baseUrl = chatRoot;
                chatUrl = baseUrl + "/chat";
            }
        }
        else {
            String rootDomain = config.getString("mraChatRootUrl");

            if (!TextUtils.isEmpty(rootDomain)) {
                baseUrl = rootDomain;
                chatUrl = baseUrl + "/chat";
            }
        }

        // Falls back to a fixed app id only when the config has no "mraChatAppId" key at all, so a
        // key that is present but empty is used as it stands.
        appId = config.hasValue("mraChatAppId")
            ? config.getString("mraChatAppId")
            : "app:com.example.chat";
    }

    /**
     * Reflects the most recent constructor run or reset(), not a value fixed per instance.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Puts the chat host and app id back to their defaults; the next create() reads them again
     * from the resources and the app config.
     */
    public static void reset() {
        baseUrl = "https://chat.service.example";
        chatUrl = baseUrl + "/chat";
        appId = null;
    }

    /**
     * Both arguments must be non-null because toString() is called on them. When either one is
     * empty, no credentials are put in the params and the POST goes out with an empty parameter
     * map. The result starts as false and becomes the server's "success" flag only when the
     * response carries one. An on-boarding script in the response is reported as a
     * ChatAuthenticationException; the retrying callers watch for that exception so they stop
     * instead of retrying.
     */
    private OperationResult<Boolean> login(CharSequence email, CharSequence password) {
        final OperationResult<Boolean> result = new OperationResult<>(false);

        try {
            final Map<String,String> params = new HashMap<>();

            if (!TextUtils.isEmpty(email.toString()) && !TextUtils.isEmpty(password.toString())) {
                params.put("password", password.toString());
                params.put("email",    email.toString());
            }

            final JSONObject json =
                postForResult(chatUrl + "/login", encodeParams(params), new LoginParser()).getJson();

            OnBoardingAction action = ActionFactory.parseOnBoardingScript(json);
            if (action != null) {
                JSONObject actionJson = json.optJSONObject("value");
                // Setting this error does not stop the method: a "success" field in the same
                // response is still applied below.
                result.setError(new ChatAuthenticationException(action, actionJson));
            }

            if (json != null && json.has("success")) {
                // Runs before setValue, so a JSONException while parsing the participant leaves
                // the value false and records the error instead.
                this.handleLoginResponse(json);

                result.setValue(json.getBoolean("success"));
            }
        } catch (AldeVexException | IOException | JSONException e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * Serializes the message with buildMessageJson and allows a single re-login-and-retry.
     */
    public OperationResult<ChatMessage> sendMessage(final ChatMessage message,
                                                    final ChatParticipant... participants) {
        final String json = ChatService.buildMessageJson(message, participants);

        Logger.debug(logTag, "Json: " + json);

        return this.sendMessageJson(json, true);
    }

    /**
     * The result of reauthenticate() is ignored here, unlike in the conversation calls, so the
     * second attempt is always made. Passing false stops the recursion, which limits the send to
     * two attempts.
     */
    private OperationResult<ChatMessage> sendMessageJson(final String json, boolean retryOnErr) {
        OperationResult<ChatMessage> result = new OperationResult<>();

        try {
            final ChatMessage value = postForResult(chatUrl + "/message", json, new MessageParser(true));
            // The message returned by the server is marked read locally before it is handed back.
            value.setHasBeenRead(true);
            result.setValue(value);
        } catch (AldeVexException | IOException e) {
            if (retryOnErr && e instanceof ResponseException) {
                this.reauthenticate();

                result = this.sendMessageJson(json, false);
            }
            else {
                result.setError(e);
            }
        }

        return result;
    }

    public OperationResult<ChatMessage> markMessageRead(ChatMessage message) {
        return this.markMessageReadAttempt(message, true);
    }

    /**
     * Needs a server-assigned id because it is part of the URL. Passing null content means
     * openStream writes no body, so the POST goes out empty. On success the caller's own message
     * object is mutated and returned.
     */
    private OperationResult<ChatMessage> markMessageReadAttempt(ChatMessage message, boolean retryOnErr) {
        OperationResult<ChatMessage> result = new OperationResult<>();

        if (TextUtils.isEmpty(message.getMessageId())) {
            result.setError(new AldeVexException("No message id was found; cannot set message to " +
                "read without a valid id!"));
        }
        else {
            try {
                openStream(chatUrl + "/message/" + message.getMessageId() + "/read", (String) null, HttpMethod.POST);

                message.setHasBeenRead(true);
                result.setValue(message);
            } catch (AldeVexException | IOException e) {
                if (retryOnErr && e instanceof ResponseException) {
                    this.reauthenticate();
                    result = this.markMessageReadAttempt(message, false);
                }
                else {
                    result.setError(e);
                }
            }
        }

        return result;
    }

    public OperationResult<List<ChatConversation>> getConversations() {
        return this.getConversationsRetrying(true);
    }

    /**
     * On a ResponseException it re-logs in once. If that login fails with
     * ChatAuthenticationException, that error is returned without a second fetch. Any other
     * outcome, including other login errors, leads to a single retry with retrying switched off.
     */
    public OperationResult<List<ChatConversation>> getConversationsRetrying(boolean retryOnError) {
        OperationResult<List<ChatConversation>> result = new OperationResult<>();

        try {
            final ApiTypeResultList apiTypeResultList =
                getForResult(chatUrl + "/conversation/list", new ConversationListParser());

            result.setValue(apiTypeResultList.getResultList());
            // Only this listing call also refreshes the conversations that ChatManager holds;
            // getRecentContacts returns its list without caching it.
            ChatManager.getInstance().setConversations(apiTypeResultList.getResultList());
        } catch (AldeVexException | IOException e) {
            if (retryOnError && e instanceof ResponseException) {
                OperationResult<Boolean> reauthResult = this.reauthenticate();

                if (reauthResult.hasError() && reauthResult.getError() instanceof ChatAuthenticationException) {
                    result.setError(reauthResult.getError());
                }
                else {
                    result = this.getConversationsRetrying(false);
                }
            }
            else {
                result.setError(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public OperationResult<List<ChatConversation>> getRecentContacts() {
        return this.getRecentContactsRetrying(true);
    }

    /**
     * Uses the same re-login and retry rules as getConversationsRetrying, but against the
     * recent-contacts endpoint.
     */
    public OperationResult<List<ChatConversation>> getRecentContactsRetrying(boolean retryOnError) {
        OperationResult<List<ChatConversation>> result = new OperationResult<>();

        try {
            final ApiTypeResultList apiTypeResultList =
                getForResult(chatUrl + "/contacts/recent", new ConversationListParser());

            result.setValue(apiTypeResultList.getResultList());
        } catch (AldeVexException | IOException e) {
            if (retryOnError && e instanceof ResponseException) {
                OperationResult<Boolean> reauthResult = this.reauthenticate();

                if (reauthResult.hasError() && reauthResult.getError() instanceof ChatAuthenticationException) {
                    result.setError(reauthResult.getError());
                }
                else {
                    result = this.getRecentContactsRetrying(false);
                }
            }
            else {
                result.setError(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public OperationResult<Boolean> deleteConversations(final ChatConversation... conversations) {
        return this.deleteConversationsRetrying(true, conversations);
    }

    /**
     * Sends a body of the form {"conversations":[id,...]}. A null or empty argument still sends an
     * empty array. Local copies are removed from ChatManager only after the POST returns without
     * throwing, and a retry reuses the same conversations.
     */
    private OperationResult<Boolean> deleteConversationsRetrying(boolean retryOnError, final ChatConversation... conversations) {
        OperationResult<Boolean> result = new OperationResult<>();

        try {
            final JsonArray convoArray = new JsonArray();

            if (conversations != null && conversations.length > 0) {
                for (ChatConversation convo : conversations) {
                    convoArray.add(convo.getId());
                }
            }

            final JsonObject deleteJson = new JsonObject();
            deleteJson.add("conversations", convoArray);

            final String conversationDeleteUrl = chatUrl + "/conversation-delete";
            final String content = deleteJson.toString();

            this.openStream(conversationDeleteUrl, content, HttpMethod.POST);

            result.setValue(true);

            ChatManager.getInstance().removeConversations(conversations);
        } catch (AldeVexException | IOException e) {
            if (retryOnError && e instanceof ResponseException) {
                final OperationResult<Boolean> reauthResult = this.reauthenticate();

                if (reauthResult.hasError() && reauthResult.getError() instanceof ChatAuthenticationException) {
                    result.setError(reauthResult.getError());
                }
                else {
                    result = this.deleteConversationsRetrying(false, conversations);
                }
            }
            else {
                result.setError(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public OperationResult<ChatConversation> loadMessages(ChatConversation conversation, int page) {
        return loadMessagesRetrying(conversation, page, true);
    }

    /**
     * Fetches 25 messages at a time. Page 0 gets the newest messages; any later page uses the
     * epoch-millisecond time of the conversation's earliest loaded message as a cursor, so that
     * conversation must already have a first message time. For example, page 1 with a first
     * message at 1000 requests "?size=25&before=1000".
     */
    public OperationResult<ChatConversation> loadMessagesRetrying(ChatConversation conversation, int page, boolean retryOnError) {
        OperationResult<ChatConversation> result = new OperationResult<>();

        try {
            String url = chatUrl + "/conversation";
            String pageQuery = "?size=25";

            if (page > 0) {
                pageQuery += "&before=" + conversation.getFirstMessageTime().getTime();
            }

            // A known conversation is addressed by id in the path. A conversation without an id is
            // looked up by its other participants instead, as query parameters such as
            // "&email=a%40b.com&profile=u1".
            if (!TextUtils.isEmpty(conversation.getId())) {
                url += "/" + conversation.getId();
            }
            else {
                pageQuery += "&" + buildParticipantQuery(conversation);
            }

            // The false flag passed to ConversationParser here differs from
            // loadMessagesAfterRetrying, which passes true.
            final ChatConversation conversationResult =
                getForResult(url + pageQuery,
                    new ConversationParser(conversation, false));

            result.setValue(conversationResult);
        } catch (AldeVexException | IOException e) {
            if (retryOnError && e instanceof ResponseException) {
                final OperationResult<Boolean> reauthResult = this.reauthenticate();

                if (reauthResult.hasError() && reauthResult.getError() instanceof ChatAuthenticationException) {
                    result.setError(reauthResult.getError());
                }
                else {
                    result = this.loadMessagesRetrying(conversation, page, false);
                }
            }
            else {
                result.setError(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    public OperationResult<ChatConversation> loadMessagesAfter(ChatConversation conversation) {
        return loadMessagesAfterRetrying(conversation, true);
    }

    /**
     * Fetches messages newer than the conversation's last-read time, so getLastMessageReadAt()
     * must be non-null. It builds the path and participant query the same way loadMessagesRetrying
     * does.
     */
    public OperationResult<ChatConversation> loadMessagesAfterRetrying(ChatConversation conversation, boolean retryOnError) {
        OperationResult<ChatConversation> result = new OperationResult<>();

        try {
            String url =  chatUrl + "/conversation";
            String queryParams = "?after=" + conversation.getLastMessageReadAt().getTime();

            if (!TextUtils.isEmpty(conversation.getId())) {
                url += "/" + conversation.getId();
            }
            else {
                queryParams += "&" + buildParticipantQuery(conversation);
            }

            final ChatConversation conversationResult =
                getForResult(url + queryParams, new ConversationParser(conversation, true));

            result.setValue(conversationResult);
        } catch (AldeVexException | IOException e) {
            if (retryOnError && e instanceof ResponseException) {
                final OperationResult<Boolean> reauthResult = this.reauthenticate();

                if (reauthResult.hasError() && reauthResult.getError() instanceof ChatAuthenticationException) {
                    result.setError(reauthResult.getError());
                }
                else {
                    result = this.loadMessagesAfterRetrying(conversation, false);
                }
            }
            else {
                result.setError(e);
            }
        }

        return result;
    }

    /**
     * Sends one request and retries recursively, raising failureCount on an EOF or a 401. A call
     * that already has failureCount above 5 returns an error without touching the network.
     * Starting from 0, that allows up to six attempts (counts 0 to 5) before the seventh call
     * fails. The username and password are only used to log in again after a 401. The result of
     * each failed attempt is discarded in favour of the retry's result.
     */
    public OperationResult<ActionEvent> sendRequest(final String path, final HttpMethod method, final JsonElement body,
                                                    final boolean parseActions,
                                                    OnBoardingAction action,
                                                    final int failureCount,
                                                    final String username, final String password)
    {
        final OperationResult<ActionEvent> result = new OperationResult<>();

        if (failureCount > 5) {
            result.setError(new AldeVexException(
                BaseApplication.getAppResources().getString(R.string.error_server_code_1)));
        } else if (!ConnectivityUtil.isConnected()) {
            result.setError(new ResponseIOException(
                BaseApplication.getAppResources().getString(R.string.no_internet_connection)));
        }
        else {
            boolean shouldRetry = false;
            HttpURLConnection connection = null;

            try {
                // A null path falls back to the profile endpoint, which also makes the
                // session-saving branch below apply.
                final String encodedPath =
                    path != null
                        ? path
                        : "/profile";

                if (method.equals(HttpMethod.GET)) {
                    // For GET, the body argument is ignored; the query string is whatever
                    // encodeParams yields for a null map.
                    connection = this.openConnection(new URL(chatUrl + encodedPath + "?" +
                        encodeParams(null, ContentType.FORM_URL_ENCODED)), method);
                } else {
                    connection = this.openConnection(new URL(chatUrl + encodedPath), method);
                }

                int responseCode = 0;
                // Set when the error stream is parsed for a failed (non-422) response
                boolean isErrorResponse = false;
                InputStream inputStream;

                try {
                    switch (method) {
                        case DELETE:
                        case POST:
                            // A body is written only for DELETE and POST, and only when it is a
                            // JSON object; arrays and primitives are not sent.
                            if (body != null && body.isJsonObject()) {
                                this.writeBody(connection, body.toString());
                            }
                            break;
                        default:
                            break;
                    }

                    // The code is read before isSuccessful so that the catch block already knows
                    // it. If this call itself throws, the code stays 0 and is fetched again in the
                    // catch.
                    responseCode = connection.getResponseCode();

                    // A failure reported here or while reading the body moves control to the
                    // second catch, which reads the error stream instead.
                    this.isSuccessful(connection);

                    inputStream = HttpUtils.copyStream(connection.getInputStream());
                } catch (EOFException e) {
                    shouldRetry = true;

                    Crashlytics.logException(e);

                    inputStream = null;
                } catch (AldeVexException | IOException e) {
                    // The error body is still parsed below, so server-side actions or error
                    // details in it can reach the caller.
                    inputStream = HttpUtils.copyStream(connection.getErrorStream());

                    if (responseCode == 0) {
                        responseCode = connection.getResponseCode();
                    }

                    // Logs in again with the credentials passed in, then retries; the login's own
                    // result is not checked.
                    if (responseCode == 401) {
                        this.login(username, password);
                        shouldRetry = true;
                    }

                    // A 422 is not treated as an error. Its body goes through the success branch,
                    // so its "value" and any on-boarding action are returned without an error.
                    if (responseCode != 422) {
                        isErrorResponse = true;
                        result.setError(e);
                    }

                    Crashlytics.logException(e);
                }

                if (inputStream != null) {
                    Logger.debug(logTag, "Response Url: " + connection.getURL().toString() + " (" + responseCode + ")");

                    final JSONObject json = ChatResponseParser.parseJson(inputStream);

                    if (json != null) {
                        // Cookies are stored for every response whose body parses as JSON, whether
                        // it succeeded or failed.
                        this.storeCookies(connection);

                        // For login responses the current user is updated. A JSONException there
                        // is ignored so that session saving and action parsing still run.
                        if (encodedPath.contains("/login") && json.has("success")) {
                            try {
                                this.handleLoginResponse(json);
                                storeCookies(connection);
                            }
                            catch (JSONException e) {
                                // just ignore it for now...
                            }
                        }

                        // Both profile and login responses can carry the session object under
                        // "value", which is handed to ActionFactory.saveSession.
                        if ((encodedPath.contains("/profile") || encodedPath.contains("/login")) && json.has("value")) {
                            ActionFactory.saveSession(json.getJSONObject("value"));
                        }

                        if (!isErrorResponse) {
                            // The payload defaults to an empty object when the response has no
                            // "value", so ActionEvent never gets a null payload from this branch.
                            JsonElement jsonObj = new JsonObject();
                            OnBoardingAction act = null;

                            if (json.has("value")) {
                                jsonObj = new JsonParser().parse(json.getJSONObject("value").toString());
                            }

                            // On-boarding actions are parsed only when the caller asks for them.
                            // When no current action is given, an OnBoardingTerminator is supplied
                            // as the starting point.
                            if (parseActions) {
                                if (action == null) {
                                    action = new OnBoardingTerminator();
                                }

                                act = ActionFactory.parseOnBoardingAction(json, action);
                            }

                            result.setValue(new ActionEvent(act, jsonObj, false));
                        } else {
                            // Error responses are always checked for actions, whatever
                            // parseActions says.
                            if (action == null) {
                                action = new OnBoardingTerminator();
                            }

                            final OnBoardingAction act = ActionFactory.parseOnBoardingAction(json, action);

                            // When the error body yields an action, the error is cleared and an
                            // event flagged true is returned, so callers see an action instead of
                            // a failure.
                            if (act != null) {
                                JsonElement jsonObj = new JsonObject();

                                if (json.has("value")) {
                                    jsonObj = new JsonParser().parse(json.getJSONObject("value").toString());
                                }

                                result.setValue(new ActionEvent(act, jsonObj, true));
                                result.setError(null);
                            } else {
                                // Otherwise the error from the failed call is replaced by whatever
                                // errors ActionFactory extracts from the body.
                                result.setError(ActionFactory.parseErrors(json));

                                if (result.getError() != null) {
                                    Crashlytics.logException(result.getError());
                                }
                            }
                        }
                    }
                } else {
                    // Reached only in the EOF case, where there is no body to read.
                    result.setValue(null);
                }
            } catch (IOException | JSONException e) {
                result.setError(e);
                Crashlytics.logException(e);
            } finally {
                // The connection is always closed before any retry opens a new one.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (shouldRetry) {
                final int newFailureCount = failureCount + 1;

                Logger.debug(logTag, "Increasing failure count to " + newFailureCount + ". Retrying...");

                // The retry passes the original path rather than encodedPath, so a null path
                // defaults to the profile endpoint again. It also passes the action variable,
                // which may by now hold the OnBoardingTerminator created above.
                return this.sendRequest(path, method, body, parseActions, action, newFailureCount, username, password);
            }
        }

        return result;
    }

    /**
     * Registering and unregistering differ only in which endpoint updatePushToken picks.
     */
    public OperationResult<Boolean> registerPushToken(final String token) {
        return updatePushToken(token, HttpMethod.POST);
    }

    public OperationResult<Boolean> unregisterPushToken(final String token) {
        return updatePushToken(token, HttpMethod.DELETE);
    }

    /**
     * The method argument only selects the endpoint (".../push" or ".../push/delete"); the request
     * itself is always a POST. The body has the form
     * {"push":{"app":appId,"platform":"android","token":token}}.
     */
    private OperationResult<Boolean> updatePushToken(final String token, final HttpMethod method) {
        final OperationResult<Boolean> result = new OperationResult<>();

        try {
            final String encodedPath =
                method == HttpMethod.DELETE ? chatUrl + "/profile/me/address/push/delete" : chatUrl + "/profile/me/address/push";

            final JsonObject pushJson = new JsonObject();
            pushJson.addProperty("app",      appId);
            pushJson.addProperty("platform", "android");
            pushJson.addProperty("token",    token);

            final JsonObject json = new JsonObject();
            json.add("push", pushJson);

            final String content = json.toString();

            this.openStream(encodedPath, content, HttpMethod.POST);
            result.setValue(true);
        } catch (AldeVexException | IOException e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * Posts {"token":pushToken} to the verify endpoint. The result is true when the call returns
     * without throwing; the response body is not examined.
     */
    public OperationResult<Boolean> verifyPushToken(String pushToken) {
        final OperationResult<Boolean> result = new OperationResult<>();

        try {
            final JsonObject json = new JsonObject();
            json.addProperty("token", pushToken);

            final String requestUrl = chatUrl + "/profile/me/address/verify";
            final String content = json.toString();

            this.openStream(requestUrl, content, HttpMethod.POST);
            result.setValue(true);
        } catch (AldeVexException | IOException e) {
            e.printStackTrace();
            result.setError(e);
        }

        return result;
    }

    /**
     * parameters must be non-null. Entries with an empty key or value are dropped. Trimming
     * happens after that check, so ("  a ", "b ") is sent as "a":"b", while a value made only of
     * spaces passes the check and is sent as an empty string.
     */
    public OperationResult<Boolean> trackEvent(String eventName, Map<String, String> parameters) {
        final OperationResult<Boolean> result = new OperationResult<>();

        try {
            final JsonObject eventJson = new JsonObject();
            eventJson.addProperty("event", eventName);

            JsonObject parameterJson = new JsonObject();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String key   = entry.getKey();
                String value = entry.getValue();

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    parameterJson.addProperty(entry.getKey().trim(), entry.getValue().trim());
                }
            }

            eventJson.add("parameters", parameterJson);

            // Events go to a separate analytics host rather than to chatUrl; the session header is
            // still added by configureConnection.
            final String eventUrl = "https://analytics.service.example" + analyticsPath;
            final String content = eventJson.toString();

            this.openStream(eventUrl, content, HttpMethod.POST);
            result.setValue(true);
        } catch (AldeVexException | IOException e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * A non-empty map is form-encoded, and openStream appends it to the path as a query string. A
     * null or empty map sends the path exactly as given.
     */
    public InputStream fetchStream(final String path, final Map<String, String> params) throws IOException, AldeVexException {
        final String content =
            (params != null && !params.isEmpty())
                ? encodeParams(params, ContentType.FORM_URL_ENCODED)
                : null;

        return this.openStream(path, content, HttpMethod.GET);
    }

    /**
     * Content becomes the query for GET and the body for POST. For any other method, such as
     * DELETE, the content is never sent by this helper.
     */
    private InputStream openStream(final String path, final String content, final HttpMethod method)
        throws IOException, AldeVexException
    {
        final String requestPath =
            method == HttpMethod.GET && !TextUtils.isEmpty(content)
                ? path + "?" + content
                : path;

        HttpURLConnection connection = this.openConnection(new URL(requestPath), method);

        if (method == HttpMethod.POST && !TextUtils.isEmpty(content)) {
            this.writeBody(connection, content);
        }

        return this.readResponse(connection);
    }

    protected <T extends BaseModel> T postForResult(final String path, final String content, final ResponseParser<T> parser)
        throws IOException, AldeVexException
    {
        // Passes the parser the stream from openStream; parse errors and HTTP failures both come
        // out as the declared exceptions.
        return parser.parse(openStream(path, content, HttpMethod.POST));
    }

    protected <T extends BaseModel> T getForResult(final String path, final ResponseParser<T> parser)
        throws IOException, AldeVexException
    {
        // Always passes an empty map, so the path must already contain any query string, as
        // loadMessagesRetrying builds it.
        return parser.parse(fetchStream(path, new HashMap()));
    }

    /**
     * Replaces ChatManager's current user with the participant parsed from the login JSON, then
     * updates the analytics user type after that change.
     */
    private void handleLoginResponse(final JSONObject json) throws JSONException {
        ChatManager.getInstance().setCurrentUser(ActionFactory.parseParticipant(json));
        HsAnalytics.updateUserType();
    }

    /**
     * Builds "key=value" pairs for every participant except the current user, joined by "&", with
     * values URL-encoded. A null conversation, or one with no usable contacts, yields an empty
     * string.
     */
    private String buildParticipantQuery(final ChatConversation conversation) {
        final StringBuilder query = new StringBuilder();

        if (conversation != null) {
            final Set<ChatParticipant> participants = conversation.getParticipants();
            final ChatParticipant currentUser       = ChatManager.getInstance().getCurrentUser();

            for (ChatParticipant participant : participants) {
                if (!participant.equals(currentUser)) {
                    final Pair<String,String> contactPair = getContactPair(participant);

                    if (contactPair != null) {
                        query.append(contactPair.first).append("=").append(Uri.encode(contactPair.second)).append("&");
                    }
                }
            }

            // Every appended pair ends with "&", and Uri.encode escapes any "&" inside a value, so
            // the last character is always the separator that needs trimming.
            if (query.lastIndexOf("&") != -1) {
                query.deleteCharAt(query.length() - 1);
            }
        }

        return query.toString();
    }

    /**
     * Chooses one contact route in this order: a valid phone number (normalized, as "sms"), then a
     * valid email, then a non-empty uuid (as "profile"). Placeholder or null participants, and
     * those with none of these, return null and are left out of the query.
     */
    private Pair<String,String> getContactPair(final ChatParticipant participant) {
        if (participant != null && !participant.isNewMessagePlaceholder()) {
            final String formattedPhone = participant.getFormattedPhone();

            if (PhoneUtils.isValidPhoneNumber(formattedPhone, true)) {
                return new Pair<>("sms", PhoneUtils.normalizePhoneOrZip(formattedPhone));
            } else {
                final String email = participant.getEmail();

                if (EmailValidator.isValid(email)) {
                    return new Pair<>("email", email);
                }
                else {
                    final String uuid = participant.getUuid();

                    if (!TextUtils.isEmpty(uuid)) {
                        return new Pair<>("profile", uuid);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Being static, this can be used without an instance. It produces a JSON body with "content",
     * "recipients", and a "tags" key only when buildTags returns an object.
     */
    public static String buildMessageJson(final ChatMessage message, final ChatParticipant... participants) {
        final String text         = message.getText();
        final ChatProperty prop   = message.getProperty();

        final JsonObject jsonObject = new JsonObject();
        jsonObject.add("content",     buildMessageContent(text, prop));
        jsonObject.add("recipients",  buildRecipients(participants));

        final JsonObject tagsObject = buildTags(message);

        if (tagsObject != null) {
            jsonObject.add("tags",    tagsObject);
        }

        return jsonObject.toString();
    }

    /**
     * The text part always comes first, followed by one image part for each photo URL of an
     * attached property.
     */
    private static JsonArray buildMessageContent(final String text, final ChatProperty prop) {
        final JsonArray contentArray = new JsonArray();

        contentArray.add(buildTextPart(text));

        if (prop != null) {
            contentArray.addAll(buildImageParts(prop));
        }

        return contentArray;
    }

    /**
     * text must be non-null because replaceAll is called on it.
     */
    private static JsonObject buildTextPart(final String text) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type",  "text/plain");
        jsonObject.addProperty("text",  text.replaceAll("\"", "\\\""));

        return jsonObject;
    }

    private static JsonArray buildImageParts(final ChatProperty prop) {
        final JsonArray imagesArray = new JsonArray();

        for (String photoUrl : prop.getPhotoUrls()) {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", "image/jpg");
            jsonObject.addProperty("image", photoUrl);

            imagesArray.add(jsonObject);
        }

        return imagesArray;
    }

    /**
     * Each participant becomes one recipient object. Its identifier is classified in the order
     * email, then phone, then profile, which differs from getContactPair's phone-first order. A
     * display name is added only for a named, visible participant with a non-empty full name.
     */
    private static JsonArray buildRecipients(ChatParticipant... participants) {
        final JsonArray recipientArray = new JsonArray();

        for (ChatParticipant participant : participants) {
            final JsonObject jsonObject = new JsonObject();

            final String identifier = participant.getIdentifier();

            if (EmailValidator.isValid(identifier)) {
                jsonObject.addProperty("email",   identifier);
            }
            else {
                if (PhoneUtils.isValidPhoneNumber(identifier, true)) {
                    jsonObject.addProperty("sms",     PhoneUtils.normalizePhoneOrZip(identifier));
                }
                else {
                    jsonObject.addProperty("profile", identifier);
                }
            }

            if (participant.hasName() && participant.isVisible()) {
                final String fullName = participant.getFullName();

                if (!TextUtils.isEmpty(fullName)) {
                    jsonObject.addProperty("displayname", fullName);
                }
            }

            // A context object is attached when either external id is present; both keys are
            // always written, even if one of them is empty or null.
            if (!TextUtils.isEmpty(participant.getExternalKey()) || !TextUtils.isEmpty(participant.getAlternateId())) {
                final JsonObject context = new JsonObject();
                context.addProperty("agent_mls_id", participant.getExternalKey());
                context.addProperty("mls_id",       participant.getAlternateId());

                jsonObject.add("context", context);
            }

            recipientArray.add(jsonObject);
        }

        return recipientArray;
    }

    /**
     * A property attachment takes precedence over the share-app invite. A message with neither
     * produces null, and buildMessageJson then omits "tags".
     */
    private static JsonObject buildTags(final ChatMessage message) {
        JsonObject tagsObject = null;

        if (message.hasProperty()) {
            tagsObject = new JsonObject();

            final JsonArray listingsArray = new JsonArray();

            listingsArray.add(buildListingJson(message.getProperty()));
            tagsObject.add("listings", listingsArray);
        }
        else if (message.isShareAppMessage()) {
            tagsObject = new JsonObject();
            tagsObject.addProperty("invite", true);
        }

        return tagsObject;
    }

    /**
     * Listing and MLS ids get the "l:" and "mls:" prefixes, and the price is sent as a string. The
     * agent key appears only when an agent id exists.
     */
    private static JsonObject buildListingJson(final ChatProperty prop) {
        final JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("listing",     "l:" + prop.getMls());
        jsonObject.addProperty("mls",         "mls:" + prop.getMlsId());
        jsonObject.addProperty("price",       prop.getPrice() + "");
        jsonObject.addProperty("beds",        prop.getBedrooms());
        jsonObject.addProperty("baths",       prop.getBathrooms());
        jsonObject.addProperty("square-feet", prop.getSquareFeet());
        jsonObject.addProperty("city",        prop.getCity());
        jsonObject.addProperty("state",       prop.getState());
        jsonObject.addProperty("address",     prop.getAddress());
        jsonObject.addProperty("shortcode",   prop.getMlsNumber());

        if (prop.getAgentId() != null) {
            jsonObject.addProperty("agent",  prop.getAgentId());
        }

        return jsonObject;
    }

    // Session methods
    //----------------------------------------------------------------------------------
    public OperationResult<Boolean> reauthenticate() {
        final SharedPreferences appPreferences = BaseApplication.getAppPreferences();

        final String username = appPreferences.getString("username", "");
        final String password = appPreferences.getString("password", "");

        Logger.debug(logTag, "Trying to re-authenticate: " + username);

        return this.login(username, password);
    }

    /**
     * Sends the stored "appSession" preference as the X-Session header, or an empty header when
     * none has been saved.
     */
    private void applySessionHeader(final HttpURLConnection connection) {
        final String session = BaseApplication.getAppPreferences().getString("appSession", "");

        connection.setRequestProperty("X-Session", session);
    }

    /**
     * Overrides the base class hook so that each connection it configures carries the session
     * header.
     */
    @Override
    protected void configureConnection(HttpURLConnection conn) {
        this.applySessionHeader(conn);
    }
    //----------------------------------------------------------------------------------
}
