/*
 * Sends one on-boarding step to the server on a background thread and reports the outcome to a
 * Callback on the main thread. With no action, it posts the user JSON as the initial request. With
 * a REQUEST action, it sends the JSON to that request's endpoint using its method. A successful
 * response supplies the next action and replaces the user JSON with the server's data, which the
 * caller passes to the next task. Errors, whether thrown or carried in the OperationResult, go to
 * onActionError instead.
 */
package com.aldevex.chat.on_boarding.tasks;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.on_boarding.models.ActionEvent;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.http.BaseHttpService;

/**
 * Posts on-boarding request to server and return next action.
 */
public class OnBoardingSubmitTask extends AsyncTask<Void, Void, OperationResult<ActionEvent>> {

    private JsonElement userJson;
    private Callback listener;
    private OnBoardingAction action;
    private String email;
    private String password;
    /**
     * Set on the background thread when sending throws, and read in onPostExecute, which runs
     * after doInBackground returns.
     */
    private Exception error;

    public interface Callback {
        void onActionResult(OnBoardingAction prevAction, JsonElement userJson, OnBoardingAction nextAction);
        void onActionError(Exception e, OnBoardingAction prevAction, JsonElement userJson);
    }

    /**
     * action is the action to perform now. Callbacks report it back as prevAction.
     */
    public OnBoardingSubmitTask(Callback listener, JsonElement userJson,
                                OnBoardingAction action, String email, String password) {
        this.listener = listener;
        this.userJson = userJson;
        this.action = action;

        // Use the credentials from the parameters unless the JSON already carries email and password
        if(userJson == null || !userJson.isJsonObject() || !userJson.getAsJsonObject().has("email") || !userJson.getAsJsonObject().has("password")) {
            // When the JSON already has both keys, these fields stay null and the request is sent
            // with null credentials.
            this.email = email;
            this.password = password;
        }
    }

    protected OperationResult<ActionEvent> doInBackground(Void ... params) {
        OperationResult<ActionEvent> result = null;

        try {
            // Without an action, post the initial request
            if(action == null) {
                ChatService chatService = ChatService.create();
                result = chatService.sendRequest(null,
                        BaseHttpService.HttpMethod.POST,
                        userJson,
                        true,
                        null,
                        0,
                        email,
                        password);
            }
            else {
                // Action types other than REQUEST send nothing and leave both result and error
                // null, so onPostExecute calls no callback.
                if(action.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                    // The cast relies on every REQUEST-typed action being an OnBoardingRequest. If
                    // one is not, the ClassCastException is caught below and reported as an error.
                    OnBoardingRequest request = (OnBoardingRequest) action;
                    // The response is parsed for a script only when the request expects one.
                    boolean parseScript = request.expectsScript();
                    ChatService chatService = ChatService.create();
                    result = chatService.sendRequest(request.getEndpoint(),
                            request.getMethod(),
                            userJson,
                            parseScript,
                            request.getNext(),
                            0,
                            email, password);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            error = e;
        }

        return result;
    }

    protected void onPostExecute(OperationResult<ActionEvent> result) {
        if(error != null || result != null) {
            handleResult(result);
        }
    }

    protected void handleResult(OperationResult<ActionEvent> result) {
        // A cancelled task reports nothing, neither a result nor an error.
        if(!isCancelled()) {
            if(error != null) {
                listener.onActionError(error, action, userJson);
            }
            else {
                if(result.hasError()) {
                    listener.onActionError(result.getError(), action, userJson);
                }
                else {
                    ActionEvent event = result.getValue();
                    OnBoardingAction nextAction = null;

                    if(event != null) {
                        nextAction = event.getAction();
                        // The response data replaces the user JSON, so the callback and any
                        // following step carry the server's version.
                        userJson = event.getData();

                        // On the final step the action is cleared before the callback runs, so
                        // prevAction arrives as null.
                        if(event.isCompleted()) {
                            // If this is the last action, set it to null
                            action = null;
                        }
                    }

                    // nextAction is null when the response had no event.
                    listener.onActionResult(action, userJson, nextAction);
                }
            }
        }
    }
}
