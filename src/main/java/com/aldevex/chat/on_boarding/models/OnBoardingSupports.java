/*
 * Picks an onboarding branch by feature names. Each branch lists names that must all be found in a
 * static set built from the action types, the action-sheet types, the event targets and
 * "platform/android". The first branch whose names all match is built through ActionFactory, with
 * the fallback as its continuation, and is then evaluated. If no branch matches, the fallback
 * itself is evaluated. The config travels through a Parcel as JSON text, and the fallback as a
 * parcelable.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

import java.util.HashSet;
import java.util.Set;

public class OnBoardingSupports implements OnBoardingAction
{
    private JsonArray supports;
    private OnBoardingAction fallback;


    /**
     * Filled once in the static block. Entries are plain type names, "action-sheet/<name>",
     * "event/<name>" and "platform/android".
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


    public OnBoardingSupports(JsonArray supports, OnBoardingAction fallback)
    {
        this.supports = supports;
        this.fallback = fallback;
    }

    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
    {
        // This stays the fallback unless a branch matches, so the fallback must be non-null
        // whenever no branch matches, or the final evaluate call fails.
        OnBoardingAction topAction = fallback;
        // Starts at 1, so supports.get(0) is never a branch. An entry whose
        // getAsJsonArray().size() is not 2 is skipped without notice.
        for (int i = 1; i < supports.size(); i++)
        {
            if (supports.get(i).getAsJsonArray().size() == 2)
            {
                JsonArray names = supports.get(i).getAsJsonArray().get(0).getAsJsonArray();
                JsonArray action = supports.get(i).getAsJsonArray().get(1).getAsJsonArray();

                // An empty names array leaves this true, so that branch always matches. For
                // example, ["platform/android"] matches, but ["platform/ios"] does not, because
                // that string is never added.
                boolean supported = true;
                for (int n = 0; n < names.size(); n++)
                {
                    supported = isSupported(names.get(n).getAsString());
                    if (!supported)
                        break;
                }

                if (supported)
                {
                    // Later branches are not examined. The fallback becomes the chosen branch's
                    // continuation rather than running now.
                    topAction = ActionFactory.buildOnBoardingAction(action, fallback);
                    break;
                }
            }
        }
        topAction.evaluate(data, listener);
    }

    @Override
    public ActionType getType()
    {
        return ActionType.SUPPORTS;
    }

    private boolean isSupported(String name)
    {
        // Exact, case-sensitive string match against the static set.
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
        // Written as text and parsed again with JsonParser in CREATOR. Keep the same order as the
        // reads.
        dest.writeString( supports.toString() );
        dest.writeParcelable( fallback, flags );
    }

    public static final Parcelable.Creator<OnBoardingSupports> CREATOR = new Parcelable.Creator<OnBoardingSupports>()
    {
        @Override
        public OnBoardingSupports createFromParcel(Parcel source)
        {
            JsonArray config = new JsonParser().parse(source.readString()).getAsJsonArray();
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
