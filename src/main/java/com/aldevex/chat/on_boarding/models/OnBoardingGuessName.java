/*
 * Tries to fill in the user's name from the device owner's contact profile and passes it on as a
 * JSON object. Reading it needs READ_CONTACTS. If that permission was never requested, a
 * ChatPermissionException carrying this action, the current response and the permission name is
 * thrown instead of continuing. If it was requested and refused, or if no name is found, the next
 * action receives the incoming response unchanged. Only the next action is parceled.
 */
package com.aldevex.chat.on_boarding.models;

import android.Manifest;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

public class OnBoardingGuessName implements OnBoardingAction {

    private OnBoardingAction next;

    public OnBoardingGuessName(OnBoardingAction next) {
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement resp, EvaluationListener lstnr) throws ChatPermissionException {
        String[] nameArray = null;
        try {
            PermissionHelper.checkPermissions(new String[]{Manifest.permission.READ_CONTACTS});
            nameArray = ContactLookup.getProfileNameAndPhone(BaseApplication.getInstance());
        } catch (PermissionDeniedException e) {
            // Only a permission that has not been asked about yet stops the chain; one already
            // asked about and denied is skipped without error.
            if (!PermissionHelper.hasAskedPermission(Manifest.permission.READ_CONTACTS)) {
                throw new ChatPermissionException(this, resp, Manifest.permission.READ_CONTACTS);
            } else {
                if (next == null) throw new ChatPermissionException(true);
                next.evaluate(resp, lstnr);
                return;
            }
        }

        // A null lookup result counts as no name found, and the response passes through unchanged.
        if (nameArray == null) {
            if (next == null) throw new ChatPermissionException(true);
            next.evaluate(resp, lstnr);
        } else {
            JsonObject out = new JsonObject();
            // One entry is treated as a full name. Otherwise entry 0 is the first name and entry
            // 1, if present, the last name, and any further entries are dropped. For example,
            // ["Ada","Lovelace"] gives {"first-name":"Ada","last-name":"Lovelace"}.
            if(nameArray.length == 1) {
                out.add("full-name", new JsonPrimitive(nameArray[0]));
            } else {
                out.add("first-name", new JsonPrimitive(nameArray[0]));
                if(nameArray.length > 1) {
                    out.add("last-name", new JsonPrimitive(nameArray[1]));
                }
            }
            if (next == null) throw new ChatPermissionException(true);
            // The built object replaces the incoming response rather than being merged into it.
            next.evaluate(out, lstnr);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.GUESS_NAME;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(next, flags);
    }

    protected OnBoardingGuessName(Parcel in) {
        next = in.readParcelable(OnBoardingAction.class.getClassLoader());
    }

    public static final Parcelable.Creator<OnBoardingGuessName> CREATOR = new Parcelable.Creator<OnBoardingGuessName>() {
        @Override
        public OnBoardingGuessName createFromParcel(Parcel in) {
            return new OnBoardingGuessName(in);
        }

        @Override
        public OnBoardingGuessName[] newArray(int size) {
            return new OnBoardingGuessName[size];
        }
    };
}
