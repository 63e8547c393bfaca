/*
 * Onboarding step that holds a delay taken from config and a next action. Evaluating it only
 * reports it to the listener as complete. getRemainingDelay gives the delay, or 0 once the
 * "firstLaunchCompleted" preference is set or the app is branded. onEvent sets that preference and
 * then moves to the next action, throwing ChatPermissionException(true) when there is none.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.BaseApplication;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingWaitForFirstLaunch implements OnBoardingAction, EventListener
{
    /**
     * Parceled and restored unchanged. It is returned only while the first-launch flag is unset
     * and the app is not branded.
     */
    private int firstLaunchDelay;
    private OnBoardingAction nextAction;

    public OnBoardingWaitForFirstLaunch(JsonArray config, OnBoardingAction onBoardingAction)
	{
		nextAction = onBoardingAction;
        // The delay is fixed at construction from config.get(1).getAsInt().
        firstLaunchDelay = config.get(1).getAsInt();
	}

	@Override
	public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
	{
		listener.onEvaluated(this, data, true);
	}

	@Override
	public void onEvent(JsonElement data, EvaluationListener listener, boolean complete) throws ChatPermissionException
	{
		// The flag is written before continuing, so a later getRemainingDelay call returns 0 even
		// if the next action throws. apply() saves in the background but updates the in-memory
		// preferences at once.
		SharedPreferences.Editor editor = BaseApplication.getAppPreferences().edit();
		editor.putBoolean("firstLaunchCompleted", true);
		editor.apply();

        if (nextAction == null)
            throw new ChatPermissionException(true);
        else
            nextAction.evaluate(data, listener);
	}

    @Override
    public ActionType getType()
    {
        return ActionType.WAIT_FOR_FIRST_LAUNCH_DETAILS;
    }

    public int getRemainingDelay()
    {
        // Example: with a delay of 5 from config, a first run returns 5. After onEvent has stored
        // firstLaunchCompleted, or in a branded app, it returns 0.
        if (BaseApplication.getAppPreferences().getBoolean("firstLaunchCompleted", false) || AgentBranding.isAppBranded())
            return 0;
        else
            return firstLaunchDelay;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads the delay first and then the next action, so these two
        // writes must keep this order.
        dest.writeInt(firstLaunchDelay);
        dest.writeParcelable(nextAction, flags);
    }

    protected OnBoardingWaitForFirstLaunch(Parcel in)
    {
        firstLaunchDelay = in.readInt();
        nextAction = in.readParcelable(OnBoardingAction.class.getClassLoader());
    }

    public static final Parcelable.Creator<OnBoardingWaitForFirstLaunch> CREATOR = new Parcelable.Creator<OnBoardingWaitForFirstLaunch>()
    {
        @Override
        public OnBoardingWaitForFirstLaunch createFromParcel(Parcel source)
        {
            return new OnBoardingWaitForFirstLaunch(source);
        }

        @Override
        public OnBoardingWaitForFirstLaunch[] newArray(int size)
        {
            return new OnBoardingWaitForFirstLaunch[size];
        }
    };
}
