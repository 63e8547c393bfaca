/*
 * Turns a chat API JSON response into a ChatMessage. parseMessage reads the stream through the
 * inherited parseJson and passes the result to messageFromJson, which reads everything from the
 * nested "value" object. From it come the listing tags as a ChatProperty, the content array as
 * text and photo URLs, the sent time, the sender, the read state for the chat manager's current
 * user, and the status. parseProperty runs before extractContent because image URLs are kept only
 * when a property already exists.
 */
package com.aldevex.chat.parsers;

import android.text.TextUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageParser extends ChatResponseParser<ChatMessage> {

    /**
     * Set at construction and passed to messageFromJson, so one parser either always applies the
     * success check or always skips it.
     */
    boolean checkSuccess;

    @Override
    public ChatMessage parse(InputStream inputStream) throws IOException, AldeVexException {
        return parseMessage(inputStream);
    }

    public MessageParser(boolean checkSuccessStatus) {
        checkSuccess = checkSuccessStatus;
    }

    /**
     * Create message from an InputStream.
     *
     * @param inputStream The stream representing the message to parse.
     *
     * @return Creates a Message object out of input
     *
     * @throws IOException If encountered when reading the stream.
     * @throws AldeVexException From the underlying response parsing.
     */
    public ChatMessage parseMessage(InputStream inputStream) throws IOException, AldeVexException {
        JSONObject jsonObject = parseJson(inputStream);
        return messageFromJson(jsonObject, checkSuccess);
    }

    /**
     * Creates message from a JSONObject.
     *
     * @param json Response API name/value pairs.
     * @param checkSuccessStatus Should the 'success' flag be considered?
     *
     * @return Message representing a chat message
     */
    public static ChatMessage messageFromJson(JSONObject json, boolean checkSuccessStatus) {
        // Stays null when the JSON, its "value" object or its "sender" array is missing, so
        // callers must handle a null message.
        ChatMessage message = null;

        if (json != null) {
            // to get to interesting stuff we have to go here
            JSONObject value = json.optJSONObject("value");
            if (value != null) {
                ChatProperty property = parseProperty(value);
                String text = extractContent(value, property);
                Date date = parseSentDate(value);
                ChatParticipant sender = parseSender(value.optJSONArray("sender"));

                if (sender != null) {
                    message = new ChatMessage(sender, text, "", date);
                    message.setProperty(property);
                    message.setSender(sender);

                    // other meta-data info ...
                    JSONObject conversation = value.optJSONObject("conversation");
                    if (conversation != null) {
                        // Left unset without a "conversation" object; a conversation without "id"
                        // gives an empty string from optString.
                        message.setConversationId(conversation.optString("id"));
                    }
                    message.setMessageId(value.optString("message"));

                    ChatParticipant currentUser = ChatManager.getInstance().getCurrentUser();
                    // A message the current user sent counts as read; otherwise that user's uuid
                    // must appear in "read-by".
                    message.setHasBeenRead(sender.equals(currentUser)
                                               || isReadBy(value, currentUser));

                    // When the success check fails, SEND_ERROR replaces the parsed status, and the
                    // status message is left unset.
                    if (checkSuccessStatus && !json.optBoolean("success", false)) {
                        // request was not successful
                        message.setStatusState(ChatMessage.SEND_ERROR);
                    } else {
                        message.setStatusState(parseStatusState(value));
                        message.setStatusMessage(parseStatusMessage(value));
                    }
                }
            }
        }
        return message;
    }

    static String extractContent(JSONObject value, ChatProperty property) {

        // Content is an array of text, images, etc
        JSONArray content = value.optJSONArray("content");
        String text = null;

        if (content != null) {
            // When several entries carry "text", the last one wins; an entry with both keys counts
            // as text only, and image URLs are dropped when there is no listing property.
            for (int contentIndex = 0; contentIndex < content.length(); contentIndex++) {
                JSONObject contentObj = content.optJSONObject(contentIndex);
                if (contentObj != null) {
                    if (contentObj.has("text")) {
                        text = contentObj.optString("text");
                    } else if (contentObj.has("image") && property != null) {
                        property.addPhotoUrl(contentObj.optString("image"));
                    }
                }
            }
        }

        return text;
    }

    static ChatProperty parseProperty(JSONObject value) {

        ChatProperty property = null;
        // tags
        JSONObject tags = value.optJSONObject("tags");
        if (tags != null) {
            JSONArray listings = tags.optJSONArray("listings");
            // listings
            if (listings != null) {

                // parse first listing only
                JSONObject listing = listings.optJSONObject(0);
                if (listing != null) {

                    property = new ChatProperty();

                    // set listing id without its "l:" prefix
                    String listingId = listing.optString("listing");
                    if (!TextUtils.isEmpty(listingId)) {
                        // Every "l:" is removed, so "l:123" becomes "123".
                        listingId = listingId.replace("l:", "");
                        property.setMls(listingId);
                    }
                    // set price, keeping only its digits
                    String price = listing.optString("price");
                    if (!TextUtils.isEmpty(price)) {
                        // Keeps digits only, so "$1,250,000" becomes 1250000; cents are dropped
                        // and a price without digits is left unset.
                        String digits = price.replaceAll("\\.\\d{1,2}$", "").replaceAll("\\D+", "");
                        if (!digits.isEmpty()) {
                            // a price past the int range is held at its largest value
                            property.setPrice((int) Double.parseDouble(digits));
                        }
                    }
                    // set MLS id
                    property.setMlsId(listing.optInt("mls", -1));
                    // set address
                    property.setAddress(listing.optString("address"));
                    // set city
                    property.setCity(listing.optString("city"));
                    // set state
                    property.setState(listing.optString("state"));

                    property.setMlsNumber(listing.optString("shortcode"));
                    // A missing beds, baths or square-feet value gives 0.
                    property.setBedrooms(listing.optInt("beds"));
                    property.setBathrooms(listing.optDouble("baths", 0));
                    property.setSquareFeet(listing.optInt("square-feet"));
                    property.setAgentId(listing.optString("agent"));
                }
            }
        }
        return property;
    }

    static boolean isReadBy(JSONObject value, ChatParticipant participant) {

        JSONArray readBy = value.optJSONArray("read-by");
        String profileId;

        if (readBy != null) {
            for (int readIndex = 0; readIndex < readBy.length(); readIndex++) {
                JSONObject temp = readBy.optJSONObject(readIndex);
                if (temp != null) {
                    JSONObject by = temp.optJSONObject("by");
                    if (by != null && participant != null) {
                        profileId = by.optString("profile", "");
                        // Only the "profile" of each "by" object is compared with the
                        // participant's uuid; a null participant always gives false.
                        if (profileId.equals(participant.getUuid())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static int parseStatusState(JSONObject value) {
        // Matching ignores case; a missing key or any other value gives NONE.
        if (value.has("status_state")) {
            String statusStr = value.optString("status_state");
            if ("delivered".equalsIgnoreCase(statusStr)) {
                return ChatMessage.DELIVERED;
            }
            if ("read".equalsIgnoreCase(statusStr)) {
                return ChatMessage.READ;
            }
            if ("error".equalsIgnoreCase(statusStr)) {
                return ChatMessage.SERVER_ERROR;
            }
        }
        return ChatMessage.NONE;
    }

    static String parseStatusMessage(JSONObject value) {
        // Null when the key is absent, so a missing message is told apart from an empty one.
        return value.has("status_message") ? value.optString("status_message") : null;
    }

    static ChatParticipant parseSender(JSONArray senderArray) {

        String profileId = "";
        String phoneNumber = "";
        String email = "";
        String displayName = "";
        ChatParticipant participant = null;

        if (senderArray != null) {
            // Each element contributes through its first matching key in the order email, sms,
            // profile, and a later element with the same key overwrites an earlier one.
            for (int senderIndex = 0; senderIndex < senderArray.length(); senderIndex++) {
                JSONObject senderObject = senderArray.optJSONObject(senderIndex);
                if (senderObject != null) {
                    if (senderObject.has("email")) {
                        email = senderObject.optString("email");
                    } else if (senderObject.has("sms")) {
                        phoneNumber = senderObject.optString("sms");
                    } else if (senderObject.has("profile")) {
                        profileId = senderObject.optString("profile");
                    }
                }
            }
            // The display name prefers the email, then the phone number, and stays empty for a
            // profile-only sender.
            if (!TextUtils.isEmpty(email)) {
                displayName = email;
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                displayName = phoneNumber;
            }

            // A present but empty array still yields a participant with empty fields, so only a
            // missing array makes messageFromJson return null.
            participant = new ChatParticipant(profileId, displayName, "", email, phoneNumber, "");
        }
        return participant;
    }

    static Date parseSentDate(JSONObject value) {

        JSONObject sent = value.optJSONObject("sent");
        Date date = null;

        if (sent != null) {
            // parse UTC date
            try {
                String dateString = sent.optString("at");
                // The trailing Z is matched as a literal, so the zone is set to UTC explicitly; a
                // missing "at" gives an empty string that fails to parse and leaves the date null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = dateFormat.parse(dateString);
            } catch (ParseException ex) {
                // unparseable date leaves the date unset
            }

        }

        return date;
    }


}
