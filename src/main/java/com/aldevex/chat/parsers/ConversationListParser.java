/*
 * Parses a conversation list response into an ApiTypeResultList of ChatConversation. parse()
 * delegates to parseConversations, which reads the body through parseJson and walks its "results"
 * array. Each result whose "value" has "members" becomes a conversation with participants, URL,
 * preferred flag, latest message, hash, id and counts. parseParticipants is static, so other code
 * can call it, and it enriches nameless members from local contacts. Any JSONException along the
 * way turns into an IOException for the whole list.
 */
package com.aldevex.chat.parsers;

import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListParser extends ChatResponseParser<ApiTypeResultList<ChatConversation>> {

    @Override
    public ApiTypeResultList<ChatConversation> parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseConversations(inputStream);
    }

    public ApiTypeResultList<ChatConversation> parseConversations(InputStream inputStream) throws IOException, AldeVexException {
        List<ChatConversation> conversations = new ArrayList<>();

        try {
            JSONObject topWrapper = parseJson(inputStream);
            // A null wrapper from an empty body, or a missing "results" array, gives an empty list
            // rather than an error.
            JSONArray results = topWrapper != null ? topWrapper.optJSONArray("results") : null;

            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    ChatConversation conversation = new ChatConversation();

                    JSONObject result = results.getJSONObject(i);
                    // A result without a "value" object throws, and that fails the whole list
                    // instead of skipping one entry.
                    JSONObject value = result.getJSONObject("value");

                    // Results whose value has no "members" key are left out of the list entirely.
                    if (value.has("members")) {
                        JSONArray members = value.getJSONArray("members");
                        List<ChatParticipant> participants = parseParticipants(members);
                        for (ChatParticipant participant : participants) {
                            conversation.addParticipant(participant);
                        }

                        conversation.setChatToUrl(value.optString("url"));
                        conversation.setIsPreferred(value.optBoolean("preferred", false));
                        JSONArray messages = value.optJSONArray("messages");
                        if (messages != null && messages.length() > 0) {
                            // Only the first element of "messages" is read, and it is marked as
                            // read before it is added.
                            ChatMessage lastMessage = MessageParser.messageFromJson(messages.getJSONObject(0), false);
                            if (lastMessage != null) {
                                lastMessage.setHasBeenRead(true);
                                conversation.addMessage(lastMessage);
                            }
                        }

                        // "conversation" and its "hash" are required, and a missing one fails the
                        // whole parse. "id" is optional and becomes an empty string when absent.
                        JSONObject existingConversation = value.getJSONObject("conversation");
                        conversation.setHash(existingConversation.getString("hash"));
                        conversation.setId(existingConversation.optString("id"));
                        // optInt gives 0 when "total" is missing, and "unread" falls back to 0 as
                        // well.
                        conversation.setTotalMessages(value.optInt("total"));
                        conversation.setUnreadMessageCount(value.optInt("unread", 0));

                        conversations.add(conversation);
                    }
                }
            }

        } catch (JSONException je) {
            throw new IOException("There was an error parsing the JSON: " + je.getMessage());
        }

        return new ApiTypeResultList<>(conversations);
    }

    /**
     * A member without a "name" object gets two empty strings.
     */
    private static Pair<String, String> parseName(JSONObject participant) {
        String firstName = "";
        String lastName = "";

        JSONObject name = participant.optJSONObject("name");

        if (name != null) {
            firstName = name.optString("givenname", "");
            lastName = name.optString("surname", "");
        }

        return new Pair<>(firstName, lastName);
    }

    public static List<ChatParticipant> parseParticipants(JSONArray members) throws JSONException {
        List<ChatParticipant> participants = new ArrayList<>();

        if (members != null) {
            for (int z = 0; z < members.length(); z++) {
                String profile = "";
                String email = "";
                String sms = "";
                JSONObject participant = members.getJSONObject(z);
                // The profile is chosen in order: first email, then first sms, then an explicit
                // "profile". For example, {email:["a@x"], sms:["555"]} gives profile "555" and
                // email "a@x".
                if (participant.has("email")) {
                    JSONArray emails = participant.optJSONArray("email");
                    email = emails.optString(0);
                    profile = email;
                }

                if (participant.has("sms")) {
                    JSONArray smses = participant.optJSONArray("sms");
                    sms = smses.optString(0);
                    profile = sms;
                }

                if (participant.has("profile")) {
                    profile = participant.optString("profile");
                }

                Pair<String, String> name = parseName(participant);
                String firstName = name.first;
                String lastName = name.second;
                String avatar = participant.optString("avatar", "");

                // Members with no profile, email or sms are dropped.
                if (!TextUtils.isEmpty(profile)) {
                    ChatParticipant chatParticipant = new ChatParticipant(profile, firstName, lastName, email, sms, avatar);
                    // participants that already have a name need no contact lookup
                    if (!chatParticipant.hasName()) {
                        chatParticipant = ContactLookup.enrichParticipant(BaseApplication.getInstance(), chatParticipant);
                    }

                    participants.add(chatParticipant);
                }
            }
        }
        return participants;
    }
}
