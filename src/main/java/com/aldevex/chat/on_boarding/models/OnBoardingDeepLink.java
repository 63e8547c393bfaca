/*
 * Publishes a deep link as a sticky event on AppEventBus and then continues the chain with the
 * data unchanged. The link comes either from the array's second entry as a string or, when
 * restored from a parcel, from the parceled DeepLink.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.events.AppEventBus;
import com.aldevex.models.DeepLink;

public class OnBoardingDeepLink implements OnBoardingAction {

    private final DeepLink link;
    private final OnBoardingAction nextAction;


    public OnBoardingDeepLink(JsonArray actions, OnBoardingAction nextAction) {
        // arr[0] is the type tag, and arr[1] must be the link string.
        this.link = new DeepLink(actions.get(1).getAsString());
        this.nextAction = nextAction;
    }


    public OnBoardingDeepLink(DeepLink link, OnBoardingAction nextAction) {
        this.link = link;
        this.nextAction = nextAction;
    }


    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException {
        // The next action is checked before posting, so with no next action the link is never
        // posted and ChatPermissionException(true) is thrown.
        if (nextAction == null) {
            throw new ChatPermissionException(true);
        }
        else {
            // The link is posted before nextAction runs, so it is already out even if a later
            // action throws.
            AppEventBus.postSticky(link);
            nextAction.evaluate(data, listener);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.DEEP_LINK_WHEN_COMPLETE;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the link, then nextAction. parseFromParcel reads them in the same order.
        parcel.writeParcelable(link, flags);
        parcel.writeParcelable(nextAction, flags);
    }


    public static final Creator<OnBoardingDeepLink> CREATOR = new Creator<OnBoardingDeepLink>() {
        @Override
        public OnBoardingDeepLink createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        @Override
        public OnBoardingDeepLink[] newArray(int size) {
            return newArrayOf(size);
        }

        public OnBoardingDeepLink parseFromParcel(Parcel parcel) {
            DeepLink link = parcel.readParcelable(DeepLink.class.getClassLoader());
            OnBoardingAction nextAction = parcel.readParcelable(OnBoardingDeepLink.class.getClassLoader());

            return new OnBoardingDeepLink(link, nextAction);
        }

        public OnBoardingDeepLink[] newArrayOf(int size) {
            return new OnBoardingDeepLink[size];
        }

    };
}
