/*
 * Describes an HTTP call made during onboarding: its method, endpoint, an optional body spec, and
 * whether a script is expected back. evaluate builds the body from the body spec, if there is one,
 * and reports this request with that value to the listener. The chain moves to the next action
 * only when onEvent is called. All fields, including next, are parceled in one fixed order shared
 * by writeToParcel and the Parcel constructor.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.parsers.ActionFactory;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.http.BaseHttpService.HttpMethod;

public class OnBoardingRequest implements OnBoardingAction, EventListener {

    /**
     * The action run from onEvent; the default constructor sets it to a terminator.
     */
    private OnBoardingAction next;
    private String endpoint;
    private HttpMethod method;
    private JsonArray body;
    /**
     * Parceled as an int, 1 for true and 0 for false.
     */
    private boolean expectsScript;

    /**
     * Default: a script-expecting POST to "/chat/profile" with no body, ending in a terminator.
     */
    public OnBoardingRequest() {
        expectsScript = true;
        method = HttpMethod.POST;
        endpoint = "/chat/profile";
        body = new JsonArray();
        next = new OnBoardingTerminator();
    }

    /**
     * The spec gives the method in entry 1, the endpoint in entry 2 and an optional body spec in
     * entry 3.
     */
    public OnBoardingRequest(JsonArray spec, OnBoardingAction next, boolean expectsScript) {
        this.expectsScript = expectsScript;
        // The method is upper-cased before lookup, so "post" maps to POST. A name with no matching
        // HttpMethod makes valueOf throw IllegalArgumentException.
        method = HttpMethod.valueOf(spec.get(1).getAsString().toUpperCase());
        endpoint = spec.get(2).getAsString();
        // A body is read only when the spec has exactly four entries; otherwise it stays an empty
        // array.
        if(spec.size() == 4) {
            body = spec.get(3).getAsJsonArray();
        } else {
            body = new JsonArray();
        }
        this.next = next;
    }

    /**
     * The order must match writeToParcel: expectsScript flag, endpoint, method name, body JSON, next.
     */
    OnBoardingRequest(Parcel in) {
        expectsScript = in.readInt() == 1;
        endpoint = in.readString();
        method = HttpMethod.valueOf(in.readString());
        body = new JsonParser().parse(in.readString()).getAsJsonArray();
        next = in.readParcelable(OnBoardingRequest.class.getClassLoader());
    }

    @Override
    public void evaluate(JsonElement resp, final EvaluationListener lstnr) throws ChatPermissionException {
        // With no body spec, the incoming response itself is reported as the evaluated value.
        if(body.size() == 0) {
            lstnr.onEvaluated(this, resp, true);
        } else {
            // This tail link reports the outer request, not itself, with the value built by the
            // body chain. The listener therefore sees the same action in both branches.
            OnBoardingAction next = new OnBoardingUnknown() {
                @Override
                public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
                    lstnr.onEvaluated(OnBoardingRequest.this, resp, true);
                }
            };

            // build the request body first, then report this request as evaluated
            OnBoardingAction nextAction = ActionFactory.buildOnBoardingAction(body, next);
            nextAction.evaluate(resp, lstnr);
        }
    }

    @Override
    public void onEvent(JsonElement resp, EvaluationListener lstnr, boolean willPause) throws ChatPermissionException {

        if(next == null) throw new ChatPermissionException(true);
        // When the listener says it will pause and the next action is a terminator, the terminator
        // is not evaluated. In every other case, next runs with the response.
        if (!willPause || !next.getType().equals(ActionType.TERMINATOR)) {
            next.evaluate(resp, lstnr);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.REQUEST;
    }

    public OnBoardingAction getNext() {
        return next;
    }

    public boolean expectsScript() {
        return expectsScript;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getEndpoint() {
        // Strips a leading "/chat" once and stores the result, so "/chat/profile" becomes
        // "/profile". Later calls, and later parceling, see the shortened path.
        if(endpoint.startsWith("/chat")) {
            endpoint = endpoint.replaceFirst("/chat", "");
        }
        return endpoint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor.
        dest.writeInt(expectsScript ? 1 : 0);
        dest.writeString(endpoint);
        dest.writeString(method.name());
        dest.writeString(body.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingRequest> CREATOR = new Parcelable.Creator<OnBoardingRequest>() {
        @Override
        public OnBoardingRequest createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingRequest[] newArray(int size) {
            return createArray(size);
        }

        public OnBoardingRequest parseFromParcel(Parcel in) {
            return new OnBoardingRequest(in);
        }

        public OnBoardingRequest[] createArray(int size) {
            return new OnBoardingRequest[size];
        }
    };
}
