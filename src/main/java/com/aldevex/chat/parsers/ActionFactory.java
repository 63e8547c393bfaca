/*
 * Turns server JSON and query strings into chat objects, all through static methods. It keeps the
 * PHP session id in shared preferences, builds a participant from an account JSON with Gson, and
 * reads participants from a URL-encoded query string. It builds the onboarding script as a linked
 * chain of actions: parseOnBoardingScript seeds the chain with a terminator, and
 * parseOnBoardingAction turns the "script" array into a Gson tree. buildOnBoardingAction then
 * picks a model class by the type name at index 0, and ACTIONS entries recurse through
 * buildOnBoardingActions. parseErrors gathers the server's error strings into one exception
 * message.
 */
package com.aldevex.chat.parsers;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.JsonAdapters;
import com.aldevex.chat.models.UserAccount;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingChooseAuthType;
import com.aldevex.chat.on_boarding.models.OnBoardingConstant;
import com.aldevex.chat.on_boarding.models.OnBoardingDeepLink;
import com.aldevex.chat.on_boarding.models.OnBoardingDictionary;
import com.aldevex.chat.on_boarding.models.OnBoardingEvent;
import com.aldevex.chat.on_boarding.models.OnBoardingGetField;
import com.aldevex.chat.on_boarding.models.OnBoardingGetPref;
import com.aldevex.chat.on_boarding.models.OnBoardingGuessName;
import com.aldevex.chat.on_boarding.models.OnBoardingIdentity;
import com.aldevex.chat.on_boarding.models.OnBoardingList;
import com.aldevex.chat.on_boarding.models.OnBoardingMergeDictionaries;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRemoveFields;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingSetFields;
import com.aldevex.chat.on_boarding.models.OnBoardingSetPref;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingSupports;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionFactory {

    public static void saveSession(JSONObject value) {
        // optString gives an empty string when the key is missing, and savePhpSessionId ignores
        // empty ids, so the stored session id is then left as it was.
        savePhpSessionId(value.optString("php-session-id"));
    }

    private static void savePhpSessionId(String phpSessionId) {
        Logger.debug("ChatModelMapper", "Saving PhpSessionId");

        // Null or empty ids are never written, so an earlier stored session id survives a response
        // that lacks one.
        if (!TextUtils.isEmpty(phpSessionId)) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putString("phpSessionId", phpSessionId);
            // apply() writes to disk in the background, so this method does not wait for the write
            // to finish.
            editor.apply();
        }
    }

    public static ChatParticipant parseParticipant(JSONObject response) throws JSONException {
        // A missing or non-object "value" throws JSONException to the caller instead of returning
        // null.
        JSONObject participantJson = response.getJSONObject("value");
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only Date fields get the custom deserializer; all other UserAccount fields use Gson's
        // default field mapping.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonAdapters.DateDeserializer());
        Gson gson = gsonBuilder.create();
        UserAccount userAccount = gson.fromJson(participantJson.toString(), UserAccount.class);

        ChatParticipant participant = null;
        // Without a profile the result is null and the account's session id is not saved.
        if (userAccount != null && userAccount.getProfile() != null) {
            savePhpSessionId(userAccount.getPhpSessionId());
            // The five-argument constructor takes no avatar, so the avatar URL is set on the next
            // line.
            participant = new ChatParticipant(userAccount.getProfile(), userAccount.getGivenName(), userAccount.getSurname(), userAccount.getEmail(), userAccount.getSms());
            participant.setAvatarUrl(userAccount.getAvatar());
        }

        return participant;
    }

    /**
     * Example: "profile=a&sms=1/email=x&sms=2" gives two participants, one with profile "a" and
     * sms "1", and one with empty profile, email "x" and sms "2". The field variables are only
     * reset after a participant is added, so values from a segment that produced no participant
     * carry into the next segment.
     */
    public static Set<ChatParticipant> parseParticipants(String queryString) {
        // Participants are separated by '/' and each participant's fields by '&'.
        Set<ChatParticipant> participants = new HashSet<>();

        if (!TextUtils.isEmpty(queryString)) {
            try {
                String parsedQueryString = URLDecoder.decode(queryString, "utf-8");
                String[] participantSegments = parsedQueryString.split("/");
                String smsPart = "";
                String emailPart = "";
                String profile = "";
                String agentMlsId = "";
                String mlsId = "";

                for (String participantSegment : participantSegments) {
                    String[] parts = participantSegment.split("&");
                    for (String part : parts) {
                        if (!TextUtils.isEmpty(part)) {
                            // Each test matches the key anywhere in the part, so the order of the
                            // tests decides which field a part fills. agent_mls_id is tested
                            // before mls_id because every agent_mls_id part also contains mls_id.
                            if (part.contains("profile")) {
                                profile = part.replace("profile=", "");
                            } else if (part.contains("sms")) {
                                smsPart = part.replace("sms=", "");
                            } else if (part.contains("email")) {
                                emailPart = part.replace("email=", "");
                            } else if (part.contains("agent_mls_id")) {
                                agentMlsId = part.replace("agent_mls_id=", "");
                            } else if (part.contains("mls_id")) {
                                mlsId = part.replace("mls_id=", "");
                            }
                        }
                    }

                    // A participant needs an sms number or a profile; an email alone does not
                    // create one.
                    if (!TextUtils.isEmpty(smsPart) || !TextUtils.isEmpty(profile)) {
                        ChatParticipant participant = new ChatParticipant(profile, "", "", emailPart, smsPart, "");
                        // enrich the participant from the local contacts
                        participant = ContactLookup.enrichParticipant(BaseApplication.getInstance(), participant);
                        // The ids are set after enrichment, so they apply to whatever object
                        // enrichParticipant returned, and they are empty strings when the segment
                        // had no such key.
                        participant.setExternalKey(agentMlsId);
                        participant.setAlternateId(mlsId);
                        participants.add(participant);

                        agentMlsId = "";
                        mlsId = "";
                        profile = "";
                        emailPart = "";
                        smsPart = "";
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run;
                // if it did, decoding fails before any segment is read and the set comes back
                // empty.
                e.printStackTrace();
            }
        }

        return participants;
    }

    public static OnBoardingAction parseOnBoardingScript(JSONObject onBoardingResponse) {
        // The terminator ends the chain, and the last action in the script links to it.
        return parseOnBoardingAction(onBoardingResponse, new OnBoardingTerminator());
    }

    /**
     * Returns null when response is null or has no "script" array. The org.json array is re-parsed
     * into a Gson tree for the builders.
     */
    public static OnBoardingAction parseOnBoardingAction(JSONObject response, OnBoardingAction nextAction) {
        OnBoardingAction onBoardingAction = null;

        if (response != null) {
            try {
                JsonArray jsonArray = new JsonParser().parse(response.getJSONArray("script").toString()).getAsJsonArray();
                onBoardingAction = buildOnBoardingAction(jsonArray, nextAction);
            } catch (JSONException e) { }
        }

        return onBoardingAction;
    }

    public static OnBoardingAction buildOnBoardingAction(JsonArray action, OnBoardingAction nextAction) {

        // Needs a non-empty array whose first element is a primitive type name. Anything else
        // returns nextAction unchanged, so a malformed entry is skipped without breaking the
        // chain.
        if (action != null && action.size() != 0 && action.get(0).isJsonPrimitive()) {
            String typeName = action.get(0).getAsString();
            OnBoardingAction.ActionType actionType = OnBoardingAction.ActionType.getActionType(typeName);

            // An unknown type name gives null, and the step is skipped the same way.
            if (actionType != null) {

                switch (actionType) {
                    case ACTIONS:
                        // An ACTIONS entry is a container: its elements after index 0 are built
                        // into a sub-chain that ends in the current nextAction.
                        nextAction = buildOnBoardingActions(action, nextAction);
                        break;
                    case ACTION_SHEET:
                        nextAction = new OnBoardingActionSheet(action, nextAction);
                        break;
                    case BUTTON:
                        nextAction = new OnBoardingButtons(action, nextAction);
                        break;
                    case CHOOSE_AUTH_TYPE:
                        nextAction = new OnBoardingChooseAuthType(action, nextAction);
                        break;
                    case CONSTANT:
                        // CONSTANT gets only the element at index 1, so its array needs at least
                        // two elements.
                        nextAction = new OnBoardingConstant(action.get(1), nextAction);
                        break;
                    case DEEP_LINK_WHEN_COMPLETE:
                        nextAction = new OnBoardingDeepLink(action, nextAction);
                        break;
                    case DICTIONARY:
                        nextAction = new OnBoardingDictionary(action, nextAction);
                        break;
                    case EVENT:
                        nextAction = new OnBoardingEvent(action, nextAction);
                        break;
                    case GET_FIELD:
                        nextAction = new OnBoardingGetField(action, nextAction);
                        break;
                    case GET_PREF:
                        nextAction = new OnBoardingGetPref(action, nextAction);
                        break;
                    case GUESS_NAME:
                        // GUESS_NAME and IDENTITY read nothing from the JSON and only take their
                        // successor.
                        nextAction = new OnBoardingGuessName(nextAction);
                        break;
                    case IDENTITY:
                        nextAction = new OnBoardingIdentity(nextAction);
                        break;
                    case LIST:
                        nextAction = new OnBoardingList(action, nextAction);
                        break;
                    case MERGE_DICTIONARIES:
                        nextAction = new OnBoardingMergeDictionaries(action, nextAction);
                        break;
                    case MESSAGE:
                        nextAction = new OnBoardingMessage(action, nextAction);
                        break;
                    case REMOVE_FIELDS:
                        nextAction = new OnBoardingRemoveFields(action, nextAction);
                        break;
                    case REQUEST:
                        // REQUEST and REQUEST_NO_SCRIPT build the same class and differ only in
                        // this boolean.
                        nextAction = new OnBoardingRequest(action, nextAction, true);
                        break;
                    case REQUEST_NO_SCRIPT:
                        nextAction = new OnBoardingRequest(action, nextAction, false);
                        break;
                    case SET_FIELDS:
                        nextAction = new OnBoardingSetFields(action, nextAction);
                        break;
                    case SET_PREF:
                        nextAction = new OnBoardingSetPref(action, nextAction);
                        break;
                    case SUPPORTS:
                        nextAction = new OnBoardingSupports(action, nextAction);
                        break;
                    case STACKED_BUTTONS:
                        nextAction = new OnBoardingStackedButtons(action, nextAction);
                        break;
                    case USER_INPUT:
                        nextAction = new OnBoardingUserInput(action, nextAction);
                        break;
                    case WAIT_FOR_FIRST_LAUNCH_DETAILS:
                        nextAction = new OnBoardingWaitForFirstLaunch(action, nextAction);
                        break;
                    default:
                        break;
                }
            }
        }

        return nextAction;
    }

    public static OnBoardingAction buildOnBoardingActions(JsonArray actionJson, OnBoardingAction nextOnBoardingAction) {
        // built back to front so each action links to the one after it
        for (int i = (actionJson.size() -1); i > 0; i--) {
            JsonElement element = actionJson.get(i);

            if (element.isJsonArray()) {
                nextOnBoardingAction = buildOnBoardingAction(element.getAsJsonArray(), nextOnBoardingAction);
            }
        }

        return nextOnBoardingAction;
    }

    public static AldeVexException parseErrors(JSONObject json) {
        StringBuilder sb = new StringBuilder();

        try {
            // A missing "errors" array is caught below, and the exception then carries an empty
            // message.
            JSONArray errors = json.getJSONArray("errors");
            for (int i = 0; i < errors.length(); i++) {
                try {
                    // Each entry is either an array of strings or a single value. getJSONArray
                    // throws for a single value, which sends it to the catch below.
                    JSONArray errorGroup = errors.getJSONArray(i);
                    for (int z = 0; z < errorGroup.length(); z++) {
                        // Messages are joined by newlines, e.g. [["a","b"],"c"] becomes "a\nb\nc".
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }

                        sb.append(errorGroup.getString(z));
                    }

                } catch (JSONException eb) {
                    // It wasn't a child array so we will just get the value directly
                    String error = errors.getString(i);
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(error);
                }
            }

        } catch (JSONException ea) { }

        // The exception is returned, not thrown, so the caller decides whether to throw it.
        return new AldeVexException(sb.toString());
    }
}
