package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.h;
import com.google.gson.k;
import com.google.gson.n;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Step that runs the first branch whose required names are all in supportedNames, or else runs
 * fallback.
 */
public class OnBoardingSupports implements OnBoardingAction
{
    private h supports;
    private OnBoardingAction fallback;


    /**
     * Filled once from the enums: plain action type names, "action-sheet/<name>", "event/<name>",
     * plus "platform/android".
     */
    private static final Set<String> supportedNames = new HashSet<>();

    static
    {
        for (OnBoardingAction.ActionType type : OnBoardingAction.ActionType.values())
            supportedNames.add( type.getName() );

        for (OnBoardingActionSheet.ActionSheetType type : OnBoardingActionSheet.ActionSheetType.values())
            supportedNames.add( String.format("action-sheet/%s", type.getName()) );

        for (OnBoardingEvent.EventTarget target : OnBoardingEvent.EventTarget.values())
            supportedNames.add( String.format("event/%s", target.getName()) );

        supportedNames.add( "platform/android" );
    }


    public OnBoardingSupports(h supports, OnBoardingAction action)
    {
        this.supports = supports;
        this.fallback = action;
    }

    @Override
    public void evaluate(k data, EvaluationListener listener) throws ChatPermissionException
    {
        OnBoardingAction topAction = fallback;
        // Starts at 1, so supports.a(0) is never a branch. An entry whose m().a() is not 2 is
        // skipped without notice.
        for (int i = 1; i < supports.a(); i++)
        {
            if (supports.a(i).m().a() == 2)
            {
                h names = supports.a(i).m().a(0).m();
                h action = supports.a(i).m().a(1).m();

                // A branch with an empty name list stays supported and wins if reached.
                boolean supported = true;
                for (int n = 0; n < names.a(); n++)
                {
                    supported = isSupported(names.a(n).c());
                    if (!supported)
                        break;
                }

                if (supported)
                {
                    // Only the first matching branch is built, and later entries are never looked
                    // at. fallback is passed in as its second argument.
                    topAction = ActionFactory.buildOnBoardingAction(action, fallback);
                    break;
                }
            }
        }
        // When no branch matches, fallback itself runs, so it must be non-null in that case.
        topAction.evaluate(data, listener);
    }

    @Override
    public ActionType getType()
    {
        return ActionType.SUPPORTS;
    }

    private boolean isSupported(String name)
    {
        return supportedNames.contains( name );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written as text and parsed again with n in CREATOR. Keep the same order as the reads.
        dest.writeString( supports.toString() );
        dest.writeParcelable( fallback, flags );
    }

    public static final Parcelable.Creator<OnBoardingSupports> CREATOR = new Parcelable.Creator<OnBoardingSupports>()
    {
        @Override
        public OnBoardingSupports createFromParcel(Parcel source)
        {
            h config = new n().a(source.readString()).m();
            OnBoardingAction action = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingSupports(config, action);
        }

        @Override
        public OnBoardingSupports[] newArray(int size)
        {
            return new OnBoardingSupports[size];
        }
    };
}
