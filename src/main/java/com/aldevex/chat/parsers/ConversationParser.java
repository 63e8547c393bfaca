/*
 * Fills a ChatConversation given by the caller with messages from a response and returns that
 * same, changed instance. The constructor stores the conversation and the isPrepend flag, and
 * parse() delegates to parseMessages. parseMessages reads the body through parseJson, adds each
 * message, sets the id from the first message that carries one, and records the branded agent id.
 * JSON errors become IOExceptions.
 */
package com.aldevex.chat.parsers;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationParser extends ChatResponseParser<ChatConversation> {

    ChatConversation conversation;
    boolean isPrepend;

    @Override
    public ChatConversation parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseMessages(inputStream);
    }

    public ConversationParser(ChatConversation conversation, boolean isPrepend) {
        this.isPrepend = isPrepend;
        this.conversation = conversation;
    }

    public ChatConversation parseMessages(InputStream inputStream) throws IOException, AldeVexException {
        try {
            JSONObject topWrapper = parseJson(inputStream);
            // An empty body leaves the conversation unchanged.
            if (topWrapper == null) {
                return conversation;
            }
            // A missing "value" object throws and surfaces as an IOException.
            JSONObject value = topWrapper.getJSONObject("value");

            JSONArray messages = value.optJSONArray("messages");

            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageObject = messages.getJSONObject(i);
                    ChatMessage message = MessageParser.messageFromJson(messageObject, false);
                    // Messages that messageFromJson rejects with null are skipped.
                    if (message == null) {
                        continue;
                    }

                    // The id is only taken when the conversation has none, so this runs at most
                    // once per conversation. The total is then set to the number of messages in
                    // this response alone.
                    if (conversation.getId() == null && message.getConversationId() != null) {
                        conversation.setId(message.getConversationId());
                        conversation.setTotalMessages(messages.length());
                        // the conversation now has an id, so temporary participants are no longer needed
                        conversation.removeTemporaryParticipants();
                    }

                    // Messages are added in array order, each one placed by the isPrepend flag.
                    conversation.addMessage(message, isPrepend);
                }
            }

            JSONObject branding = value.optJSONObject("agent-brandings");

            if (branding != null) {
                // optString gives an empty string when the key is missing, so the branded agent id
                // can be set to "".
                String agentId = branding.optString("hs-agent-id");
                conversation.setBrandedAgentId(agentId);
            }
        } catch (JSONException e) {
            throw new IOException("There was an error parsing the JSON: " + e.getMessage());
        }

        return conversation;
    }
}
