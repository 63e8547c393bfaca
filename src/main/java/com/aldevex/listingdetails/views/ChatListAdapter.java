package com.aldevex.listingdetails.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.AppEventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of chat avatars. Position 0 can be a "New" placeholder, and placeholders after
 * it are inert slots.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatListViewHolder> {

    LayoutInflater inflater;
    List<ChatConversation> conversations;

    boolean hasLoaded;

    public ChatListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        conversations = new ArrayList<>();

        // Two placeholders are shown before the first load: the "New" entry and one empty slot.
        ChatConversation conversation = new ChatConversation();
        conversation.setIsPlaceHolderConversation(true);
        conversations.add(conversation);

        conversation = new ChatConversation();
        conversation.setIsPlaceHolderConversation(true);
        conversations.add(conversation);
    }

    /**
     * Called to check if there has at least been one successful update to the conversations.
     *
     * @return If a successful setConversations call has completed the true is returned. Otherwise
     * false.
     */
    public boolean isLoaded() {
        return hasLoaded;
    }

    /**
     * Replaces the shown conversations. Unless hasEmptyConversation is set, a placeholder
     * conversation is kept in the first position.
     *
     * @param conversations        The conversations to show.
     * @param hasEmptyConversation True if no placeholder conversation should be added.
     */
    public void setConversations(List<ChatConversation> conversations, boolean hasEmptyConversation) {

        // The caller's list is copied in, not kept, so later changes to it are not seen here.
        this.conversations.clear();

        // With hasEmptyConversation false, a "New" placeholder always sits at position 0 ahead of
        // the real conversations.
        if (!hasEmptyConversation) {
            ChatConversation conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(true);
            this.conversations.add(conversation);
        }

        this.conversations.addAll(conversations);

        // The count may grow or shrink either way, so every row is rebound.
        notifyDataSetChanged();

        hasLoaded = true;
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    @Override
    public ChatListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ChatListViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ChatListViewHolder(inflater.inflate(R.layout.list_details_chat_avatar, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatListViewHolder holder, int position) {
        bindConversation(holder, position);
    }

    public void bindConversation(ChatListViewHolder holder, int position) {

        ChatConversation conversation = conversations.get(position);
        // Only placeholders after position 0 are inert. A placeholder at 0 is the clickable "New"
        // entry.
        boolean isPlaceholder = conversation.isPlaceholderConversation() && position > 0;

        holder.avatar.bindConversation(conversation, isPlaceholder);
        holder.itemView.setClickable(!isPlaceholder);

        String title = "";

        // A placeholder at position 0 is labelled "New"; placeholders elsewhere get an empty
        // title.
        if (position == 0 && conversation.isPlaceholderConversation()) {
            title = "New";
        } else if (!conversation.isPlaceholderConversation()) {
            // More than one recipient is labelled "Group".
            if (conversation.getRecipients().size() > 1) {
                title = "Group";
            } else {
                // A real conversation must have at least one recipient, since next() is called
                // without a check.
                ChatParticipant participant = conversation.getRecipients().iterator().next();
                title = participant.getDisplayName();
            }
        }

        holder.title.setText(title);
    }

    @Override
    public int getItemCount() {
        return conversations != null ? conversations.size() : 0;
    }

    public class ChatListViewHolder extends RecyclerView.ViewHolder {

        public ChatAvatarWidget avatar;
        public TextView title;

        public ChatListViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the "New" placeholder also post an event, carrying the placeholder
                    // conversation. A tap with no adapter position is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ChatConversation conversation = conversations.get(getAdapterPosition());
                    ChatListEvent event = new ChatListEvent(conversation, false);
                    AppEventBus.postEvent(event);
                }
            });

            avatar = (ChatAvatarWidget) itemView.findViewById(R.id.avatar);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

}
