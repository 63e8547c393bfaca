package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.parsers.ActionFactory;

/**
 * Text-entry step. evaluate only reports itself; the flow moves on when onEvent delivers the input
 * or a cancel.
 */
public class OnBoardingUserInput implements OnBoardingAction, EventListener
{
    public enum KeyboardType
    {
        EMAIL("email"),
        NAME("name"),
        NUMBER("number"),
        PHONE("phone"),
        STANDARD("standard");

        private String mName;
        KeyboardType(String name) {
            mName = name;
        }
        String getName() {
            return mName;
        }
        /**
         * Returns null for any unmatched name, including a null one, so keyboardType can end up
         * null.
         */
        public static KeyboardType getValue(String inputName)
        {
            for ( KeyboardType type : values() )
                if ( type.getName().equals( inputName ) )
                    return type;
            return null;
        }
    }

    private boolean secure;
    /**
     * These defaults stay unless the config supplies the option: ".*" passes any text, the hint is
     * empty, the keyboard is NAME and secure is false.
     */
    private String validationPattern = ".*";
    private String hintText = "";
    private KeyboardType keyboardType = KeyboardType.NAME;
    private OnBoardingAction nextAction;
    private OnBoardingAction cancelAction;


    /**
     * Input configuration for text input.
     *
     * <p>
     *     This configuration is found in the second element of the config array.  It can have
     *     any of the following fields:
     * </p>
     * <p>
     *     "cancelAction": Optional OnboardingAction array to branch to if the input is cancelled
     *     "keyboard": Optional string that one of these values (from KeyboardType enum):
     *              "email", "name", "number", "phone", "standard"
     *     "secure": Optional boolean
     *     "validation": Optional string with formatting like a regex (e.g. "/^[A-Za-z]* *$/").  A
     *     surrounding pair of slashes is stripped
     *     "custom-hint-text": Optional hint text for the input
     * </p>
     * <pre>
     * <code>
     *  "userInput", {
     *      "cancelAction": [ "nextStep", { "text":"Next step" }, ["brokenLink"] ],
     *      "keyboard": "email",
     *      "secure": true,
     *      "validation": "/^.+@.+\..+$/"
     *  }
     * </code>
     * </pre>
     * @param config a JsonArray whose optional second member holds the input options
     */
    public OnBoardingUserInput(JsonArray config, OnBoardingAction nextAction)
    {
        this.nextAction = nextAction;
        // Options are read only when config.size() is exactly 2. Any other count keeps every
        // default.
        if (config.size() == 2)
        {
            // The cast throws ClassCastException if config.get(1) is not a JsonObject.
            JsonObject configObj = (JsonObject) config.get(1);

            if (configObj.has("keyboard"))
                keyboardType = KeyboardType.getValue(configObj.get("keyboard").getAsString());
            if (configObj.has("secure"))
                secure = configObj.get("secure").getAsBoolean();
            if (configObj.has("cancelAction"))
            {
                JsonElement cancelObject = configObj.get("cancelAction");
                // A cancelAction value failing isJsonArray() is ignored, which leaves no cancel
                // branch.
                if (cancelObject.isJsonArray())
                cancelAction = ActionFactory.buildOnBoardingAction(cancelObject.getAsJsonArray(), this.nextAction);
            }
            if (configObj.has("validation"))
            {
                validationPattern = configObj.get("validation").getAsString();
                // Strips one pair of slashes: "/^a+$/" becomes "^a+$" and "//" becomes "". The
                // length check stops a lone "/" from reaching substring(1, 0), which would throw.
                if (validationPattern.startsWith("/") && validationPattern.endsWith("/") && validationPattern.length() > 1)
                    validationPattern = validationPattern.substring(1, validationPattern.length()-1);
            }
            if (configObj.has("custom-hint-text"))
            {
                hintText = configObj.get("custom-hint-text").getAsString();
            }
        }
    }

    /**
     * Used by CREATOR. Values are taken as given, with no slash stripping or lookup.
     */
    OnBoardingUserInput(boolean isSecure, String validationPattern, String inputHint,
                        KeyboardType keyboardType, OnBoardingAction next, OnBoardingAction cancel)
    {
        this.secure = isSecure;
        this.validationPattern = validationPattern;
        this.hintText = inputHint;
        this.keyboardType = keyboardType;
        this.nextAction = next;
        this.cancelAction = cancel;
    }

    @Override
    public void evaluate(JsonElement data, EvaluationListener listener) throws ChatPermissionException
    {
        listener.onEvaluated(this, data, true);
    }

    @Override
    public ActionType getType()
    {
        return ActionType.USER_INPUT;
    }

    @Override
    public void onEvent(JsonElement data, EvaluationListener listener, boolean complete) throws ChatPermissionException
    {
        // A cancel with no cancelAction goes on to nextAction the same way as a completed input.
        if (complete || cancelAction == null)
        {
            if (nextAction == null)
                throw new ChatPermissionException(true);
            else
                nextAction.evaluate(data, listener);
        }
        else
            cancelAction.evaluate(new JsonObject(), listener);
    }

    public KeyboardType getKeyboardType()
    {
        return keyboardType;
    }

    public String getValidationPattern()
    {
        return validationPattern;
    }

    public String getHintText()
    {
        return hintText;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public boolean hasCancelAction()
    {
        return cancelAction != null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in CREATOR. secure travels as 1 or 0.
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(validationPattern);
        dest.writeString(hintText);
        // keyboardType is written by name and resolved again with getValue when read.
        dest.writeString(keyboardType == null ? null : keyboardType.getName());
        dest.writeParcelable(nextAction, flags);
        dest.writeParcelable(cancelAction, flags);
    }

    public static final Parcelable.Creator<OnBoardingUserInput> CREATOR = new Parcelable.Creator<OnBoardingUserInput>()
    {
        @Override
        public OnBoardingUserInput createFromParcel(Parcel source)
        {
            boolean isSecure = source.readInt() == 1;
            String pattern = source.readString();
            String inputHint = source.readString();
            KeyboardType keyboardType = KeyboardType.getValue(source.readString());
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            OnBoardingAction close = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingUserInput(isSecure, pattern, inputHint, keyboardType, next, close);
        }

        @Override
        public OnBoardingUserInput[] newArray(int size)
        {
            return new OnBoardingUserInput[size];
        }
    };
}
