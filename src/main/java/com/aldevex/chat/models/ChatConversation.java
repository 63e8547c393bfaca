/*
 * Models one chat conversation as screens and the chat manager pass it around. Participants live
 * in a LinkedHashSet that keeps insertion order, and messages in a list that addMessage keeps
 * sorted by ChatMessage.compareTo and free of repeated ids. copy replaces all state from another
 * instance, while update merges a newer copy into this one. equals and hashCode follow a derived
 * identity, compareTo orders conversations newest first, and the Parcelable methods write and read
 * every field in one fixed order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.chat.ChatManager;
import com.aldevex.models.BaseModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A chat thread: its participants and the messages loaded so far, kept in sent-time order.
 * The id stays null until the server names the conversation (first send or first load).
 * Conversations are ordered newest first, by the sent time of their last message.
 */
public class ChatConversation extends BaseModel implements Parcelable, Comparable<ChatConversation> {

    private String id;
    private String hash;
    private String chatToUrl;
    private boolean preferred;
    private String brandedAgentId;
    /**
     * These are server-side counters: totalMessages may exceed the number of loaded messages, and
     * unreadMessageCount is kept apart from the read flags of loaded messages.
     */
    private int totalMessages;
    private int unreadMessageCount;
    private boolean placeholderConversation;
    /**
     * Set by addMessage when a replaced message changed its read or status state. Nothing here
     * clears it, so the caller resets it with setMessageUpdated.
     */
    private boolean messageUpdated;
    /**
     * Uniqueness follows ChatParticipant.equals, and the insertion order is the order in which the
     * title lists names.
     */
    private Set<ChatParticipant> participants = new LinkedHashSet<>();
    // Sorted by ChatMessage.compareTo; messages with the same sent time are all kept
    private final List<ChatMessage> messages = new ArrayList<>();

    public ChatConversation() {
    }

    /**
     * A placeholder for a conversation still to be started; its only participant is the "New
     * Message" placeholder participant, which is dropped on the first send.
     */
    public static ChatConversation getNewConversationPlaceholder() {
        ChatConversation conversation = new ChatConversation();
        // The flag makes every placeholder equal to every other one; see identity.
        conversation.setIsPlaceHolderConversation(true);
        conversation.addParticipant(ChatParticipant.createNewMessagePlaceholder());
        return conversation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getChatToUrl() {
        return chatToUrl;
    }

    public void setChatToUrl(String chatToUrl) {
        this.chatToUrl = chatToUrl;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setIsPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public String getBrandedAgentId() {
        return brandedAgentId;
    }

    public void setBrandedAgentId(String brandedAgentId) {
        this.brandedAgentId = brandedAgentId;
    }

    public boolean hasBrandedAgentId() {
        return !TextUtils.isEmpty(brandedAgentId);
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * Counts one message down when it was marked read, else one up; never below zero.
     */
    public void modifyUnreadCount(boolean markedRead) {
        if (markedRead) {
            // For example, a count of 0 stays 0 when a read is reported, and 3 becomes 2.
            unreadMessageCount = Math.max(0, unreadMessageCount - 1);
        } else {
            unreadMessageCount++;
        }
    }

    /**
     * True when the server reported unread messages or a loaded message is not read yet.
     */
    public boolean hasUnreadMessages() {
        // getUnreadMessages builds a new list on each call, so this check costs a pass over all
        // loaded messages.
        return unreadMessageCount > 0 || getUnreadMessages().size() > 0;
    }

    public List<ChatMessage> getUnreadMessages() {
        List<ChatMessage> unread = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (!message.hasBeenRead()) {
                unread.add(message);
            }
        }
        return unread;
    }

    public boolean isPlaceholderConversation() {
        return placeholderConversation;
    }

    public void setIsPlaceHolderConversation(boolean placeholderConversation) {
        this.placeholderConversation = placeholderConversation;
    }

    public boolean wasMessageUpdated() {
        return messageUpdated;
    }

    public void setMessageUpdated(boolean messageUpdated) {
        this.messageUpdated = messageUpdated;
    }

    // Participants
    //----------------------------------------------------------------------------------

    /**
     * The live set: removing from it removes from the conversation.
     */
    public Set<ChatParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(Set<ChatParticipant> participants) {
        // Copies into a new set so later changes to the caller's set do not reach this
        // conversation; null yields an empty set.
        this.participants = participants != null ? new LinkedHashSet<>(participants) : new LinkedHashSet<ChatParticipant>();
    }

    public void addParticipant(ChatParticipant participant) {
        if (participant != null) {
            participants.add(participant);
        }
    }

    /**
     * Replaces the stored participants equal to the given ones (e.g. after their names were
     * verified) and adds those not yet present.
     */
    public void updateParticipants(List<ChatParticipant> updatedParticipants) {
        if (updatedParticipants != null) {
            for (ChatParticipant participant : updatedParticipants) {
                // Set.add keeps an existing equal element, so removing it first is what swaps in
                // the new object. The replaced participant moves to the end of the order: with A,
                // B, C and an updated A, the order becomes B, C, A.
                participants.remove(participant);
                participants.add(participant);
            }
        }
    }

    /**
     * The participants other than the current user.
     */
    public Set<ChatParticipant> getRecipients() {
        // With no current user, every participant counts as a recipient.
        ChatParticipant currentUser = ChatManager.getInstance().getCurrentUser();
        Set<ChatParticipant> recipients = new LinkedHashSet<>();
        for (ChatParticipant participant : participants) {
            if (currentUser == null || !participant.equals(currentUser)) {
                recipients.add(participant);
            }
        }
        return recipients;
    }

    /**
     * Drops the "New Message" placeholder participant.
     */
    public void removeTemporaryParticipants() {
        List<ChatParticipant> temporary = new ArrayList<>();
        for (ChatParticipant participant : participants) {
            if (participant.isNewMessagePlaceholder()) {
                temporary.add(participant);
            }
        }
        // Collecting first and removing after the loop avoids a ConcurrentModificationException
        // from changing the set while iterating it.
        participants.removeAll(temporary);
    }

    /**
     * True when there is at least one recipient that is not the "New Message" placeholder.
     */
    public boolean hasValidParticipants() {
        for (ChatParticipant recipient : getRecipients()) {
            if (!recipient.isNewMessagePlaceholder()) {
                return true;
            }
        }
        return false;
    }

    public boolean isGroupConversation() {
        // Two or more recipients make a group, and the placeholder participant counts as a
        // recipient here.
        return getRecipients().size() > 1;
    }

    /**
     * The recipients' names (else phone, else email) joined by ", ".
     */
    public String getConversationTitle(ChatParticipant currentUser) {
        StringBuilder title = new StringBuilder();
        for (ChatParticipant participant : participants) {
            if (currentUser != null && participant.equals(currentUser)) {
                continue;
            }
            String name = participant.getFullName();
            if (TextUtils.isEmpty(name)) {
                // A participant with no name, phone or email adds nothing, and no stray separator
                // is written. For example, a participant named Ann, one with only a phone, one
                // with nothing, and the current user give Ann and that phone joined by ", ".
                name = !TextUtils.isEmpty(participant.getFormattedPhone()) ? participant.getFormattedPhone() : participant.getEmail();
            }
            if (!TextUtils.isEmpty(name)) {
                if (title.length() > 0) {
                    title.append(", ");
                }
                title.append(name);
            }
        }
        return title.toString();
    }

    // Messages
    //----------------------------------------------------------------------------------

    /**
     * A sent-time ordered copy of the messages.
     */
    public Set<ChatMessage> getMessages() {
        // Being a set, the copy collapses messages that are equal to each other, and changes to it
        // do not reach the conversation.
        return new LinkedHashSet<>(messages);
    }

    /**
     * Replaces the messages; null clears them.
     */
    public void setMessages(Collection<ChatMessage> newMessages) {
        // Each message goes through addMessage, so unsorted input ends up ordered and a repeated
        // id is kept once, with the later copy winning.
        messages.clear();
        if (newMessages != null) {
            for (ChatMessage message : newMessages) {
                addMessage(message);
            }
        }
    }

    public void clearMessages() {
        messages.clear();
    }

    public void addMessage(ChatMessage message) {
        addMessage(message, false);
    }

    /**
     * Inserts the message at its sent-time position; prepend puts it before, otherwise after,
     * messages with the same time. A message with an id already held is replaced, and a change of
     * its read or status state marks the conversation as updated.
     */
    public void addMessage(ChatMessage message, boolean prepend) {
        if (message == null) {
            return;
        }

        // Messages without an id yet (being sent) are told apart by instance only
        int existing = TextUtils.isEmpty(message.getMessageId()) ? indexOfInstance(message) : messages.indexOf(message);
        if (existing > -1) {
            ChatMessage old = messages.get(existing);
            // The same instance is already in place, so nothing moves. A different instance with
            // the same id is taken out and reinserted, because its sent time may differ.
            if (old != message) {
                if (old.hasBeenRead() != message.hasBeenRead() || old.getStatusState() != message.getStatusState()) {
                    messageUpdated = true;
                }
                messages.remove(existing);
            } else {
                return;
            }
        }

        // Prepend scans from the front past smaller messages, and append scans back from the end
        // past larger ones. For example, with times 1, 2, 2, 3 and a new 2, prepend stops at index
        // 1, before both 2s, and append stops at index 3, after them. Starting from the end where
        // the message belongs keeps the scan short for older pages at the front and new messages
        // at the back.
        int index = prepend ? 0 : messages.size();
        if (prepend) {
            while (index < messages.size() && messages.get(index).compareTo(message) < 0) {
                index++;
            }
        } else {
            while (index > 0 && messages.get(index - 1).compareTo(message) > 0) {
                index--;
            }
        }
        messages.add(index, message);
    }

    private int indexOfInstance(ChatMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == message) {
                return i;
            }
        }
        return -1;
    }

    public void removeMessage(ChatMessage message) {
        // Removes the first message that equals the given one by ChatMessage.equals.
        messages.remove(message);
    }

    public ChatMessage getLastMessage() {
        // No kind of message is skipped here, unlike in getFirstMessageTime.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * The last message's text, or the address of the listing it shares; "" without messages.
     */
    public String getLastMessageText() {
        ChatMessage last = getLastMessage();
        if (last == null) {
            return "";
        }
        // A message that only shares a listing has no text, so the listing's address stands in for
        // it.
        if (TextUtils.isEmpty(last.getText()) && last.hasProperty()) {
            return last.getProperty().getFullAddress();
        }
        return last.getText();
    }

    /**
     * The last message's sent time: the time of day when sent today, else the date; "" without
     * messages.
     */
    public String getTimeStamp() {
        ChatMessage last = getLastMessage();
        if (last == null || last.getSentTime() == null) {
            return "";
        }
        // formatSameDayTime shows only the time when both instants fall on the same day and only
        // the date otherwise, using the device's time zone and locale.
        return DateUtils.formatSameDayTime(last.getSentTime().getTime(), System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT).toString();
    }

    /**
     * Sent time of the oldest loaded message (the paging point for older messages); now when
     * there is none.
     */
    public Date getFirstMessageTime() {
        for (ChatMessage message : messages) {
            // Headers, drafts and undated messages are skipped; because the list is sorted, the
            // first message that remains is the oldest.
            if (!message.isHeader() && !message.hasPropertyDraft() && message.getSentTime() != null) {
                return message.getSentTime();
            }
        }
        return new Date();
    }

    /**
     * Sent time of the newest message already read (the point after which to fetch news); the
     * oldest message's time when none is read, the epoch without messages.
     */
    public Date getLastMessageReadAt() {
        Date readAt = null;
        Date first = null;
        for (ChatMessage message : messages) {
            if (message.isHeader() || message.hasPropertyDraft() || message.getSentTime() == null) {
                continue;
            }
            if (first == null) {
                first = message.getSentTime();
            }
            // Each later read message overwrites the one before, so the last read message in sort
            // order wins. For example, times 1 read, 2 read and 3 unread give 2, and all unread
            // give 1.
            if (message.hasBeenRead()) {
                readAt = message.getSentTime();
            }
        }
        if (readAt == null) {
            readAt = first != null ? first : new Date(0);
        }
        return readAt;
    }

    public boolean hasPendingPropertyDraft() {
        return getPendingPropertyDraft() != null;
    }

    /**
     * The listing of the draft message waiting to be sent, or null.
     */
    public ChatProperty getPendingPropertyDraft() {
        // Returns the listing of the first draft found; later drafts are not looked at.
        for (ChatMessage message : messages) {
            if (message.hasPropertyDraft()) {
                return message.getProperty();
            }
        }
        return null;
    }

    public void removePendingPropertyDraft() {
        // The drafts are collected first and then removed, for the same iteration reason as in
        // removeTemporaryParticipants.
        List<ChatMessage> drafts = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message.hasPropertyDraft()) {
                drafts.add(message);
            }
        }
        messages.removeAll(drafts);
    }

    // Copy and merge
    //----------------------------------------------------------------------------------

    /**
     * Makes this conversation a copy of the given one (own participant set and message list).
     */
    public void copy(ChatConversation other) {
        // Without the self check, messages.clear would empty the source list before addAll could
        // copy it.
        if (other == null || other == this) {
            return;
        }
        id = other.id;
        hash = other.hash;
        chatToUrl = other.chatToUrl;
        preferred = other.preferred;
        brandedAgentId = other.brandedAgentId;
        totalMessages = other.totalMessages;
        unreadMessageCount = other.unreadMessageCount;
        placeholderConversation = other.placeholderConversation;
        messageUpdated = other.messageUpdated;
        // New collections keep later changes to either conversation apart, although both still
        // share the same participant and message objects.
        participants = new LinkedHashSet<>(other.participants);
        messages.clear();
        messages.addAll(other.messages);
    }

    /**
     * Merges newer data of the same conversation into this one: the values it has, its
     * participants, and its messages added to these.
     */
    public void update(ChatConversation other) {
        if (other == null || other == this) {
            // Without the self check, addMessage would change the very list being looped over.
            return;
        }
        // Empty strings in the newer copy never erase known values, but the flags and the unread
        // count are taken as given, even when false or zero.
        if (!TextUtils.isEmpty(other.id)) {
            id = other.id;
        }
        if (!TextUtils.isEmpty(other.hash)) {
            hash = other.hash;
        }
        if (!TextUtils.isEmpty(other.chatToUrl)) {
            chatToUrl = other.chatToUrl;
        }
        if (!TextUtils.isEmpty(other.brandedAgentId)) {
            brandedAgentId = other.brandedAgentId;
        }
        preferred = other.preferred;
        // Max keeps the larger total, so a partial copy cannot shrink it; for example, 40 here and
        // 20 in the newer copy stays 40.
        totalMessages = Math.max(totalMessages, other.totalMessages);
        unreadMessageCount = other.unreadMessageCount;
        placeholderConversation = other.placeholderConversation;
        // An empty participant set is treated as missing data, and the current participants are
        // kept.
        if (!other.participants.isEmpty()) {
            participants = new LinkedHashSet<>(other.participants);
        }
        for (ChatMessage message : other.messages) {
            // Messages are merged, not replaced: messages here that the newer copy lacks stay, and
            // messages with the same id are swapped in and may set messageUpdated.
            addMessage(message);
        }
    }

    // Identity and order
    //----------------------------------------------------------------------------------

    /**
     * The server id, else the server hash, else the participants; placeholders are all alike.
     */
    private Object identity() {
        if (placeholderConversation) {
            return "placeholder";
        } else if (!TextUtils.isEmpty(id)) {
            // The prefixes keep an id and a hash with the same text from being equal.
            return "id:" + id;
        } else if (!TextUtils.isEmpty(hash)) {
            return "hash:" + hash;
        }
        // The set compares by contents, so two conversations without id or hash that have the same
        // participants are equal.
        return participants;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ChatConversation)) {
            return false;
        }
        return identity().equals(((ChatConversation) object).identity());
    }

    @Override
    public int hashCode() {
        // The identity, and so the hash, changes when the id, hash, placeholder flag or
        // participants change, so a conversation must not be changed in these ways while it is
        // held in a hash-based set or map.
        return identity().hashCode();
    }

    /**
     * Newest first by last message time; a conversation without messages counts as newest.
     */
    @Override
    public int compareTo(ChatConversation other) {
        long time = lastMessageTime();
        long otherTime = other.lastMessageTime();
        // Returns 1 when this conversation is older, which puts it later. For example, with last
        // messages at 100 and 200, the first compares as 1, so the one at 200 sorts ahead.
        return time < otherTime ? 1 : (time > otherTime ? -1 : 0);
    }

    private long lastMessageTime() {
        ChatMessage last = getLastMessage();
        // Long.MAX_VALUE, used when there is no message or no sent time, makes such conversations
        // sort first, which puts new placeholder threads on top.
        return last != null && last.getSentTime() != null ? last.getSentTime().getTime() : Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "Conversation [" + id + "] with " + participants;
    }

    // Parcelable
    //----------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in CREATOR must match this write order field for field, so a new field
        // has to be added at the same place in both.
        dest.writeString(id);
        dest.writeString(hash);
        dest.writeString(chatToUrl);
        // Each boolean goes out as one byte, 1 or 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (preferred ? 1 : 0));
        dest.writeString(brandedAgentId);
        dest.writeInt(totalMessages);
        dest.writeInt(unreadMessageCount);
        dest.writeByte((byte) (placeholderConversation ? 1 : 0));
        dest.writeByte((byte) (messageUpdated ? 1 : 0));
        // writeTypedList needs a List, so the set is copied into one in its iteration order.
        dest.writeTypedList(new ArrayList<>(participants));
        dest.writeTypedList(messages);
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild conversations from a Parcel.
     */
    public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>() {
        @Override
        public ChatConversation createFromParcel(Parcel in) {
            ChatConversation conversation = new ChatConversation();
            conversation.id = in.readString();
            conversation.hash = in.readString();
            conversation.chatToUrl = in.readString();
            conversation.preferred = in.readByte() == 1;
            conversation.brandedAgentId = in.readString();
            conversation.totalMessages = in.readInt();
            conversation.unreadMessageCount = in.readInt();
            conversation.placeholderConversation = in.readByte() == 1;
            conversation.messageUpdated = in.readByte() == 1;
            List<ChatParticipant> participants = new ArrayList<>();
            in.readTypedList(participants, ChatParticipant.CREATOR);
            // Adding to the set the constructor already created restores the written order.
            conversation.participants.addAll(participants);
            // Messages are read straight into the list in the order written, which was already
            // sorted, so addMessage is not needed.
            in.readTypedList(conversation.messages, ChatMessage.CREATOR);
            return conversation;
        }

        @Override
        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };
}
