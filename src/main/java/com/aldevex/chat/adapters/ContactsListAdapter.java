/*
 * Backs a list of conversations, one row per conversation, showing its title as seen by the
 * current user, its timestamp and the avatars of the other participants. The constructor copies
 * the given list into a private list. getCount, getItem and getView all read that copy, so later
 * changes to the caller's list are not seen.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying a list of contacts/conversations.
 *
 */
public class ContactsListAdapter extends BaseAdapter {

    private Context context;
    private List<ChatConversation> conversations;
    private ChatParticipant currentUser;

    public ContactsListAdapter(Context context, ChatParticipant currentUser, List<ChatConversation> chatList) {
        this.context = context;
        this.currentUser = currentUser;
        // A null or empty input leaves an empty list, so getCount returns 0 rather than failing.
        conversations = new ArrayList<>();
        if (chatList != null && chatList.size() > 0) {
            conversations.addAll(chatList);
        }
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A recycled row is reused when one is passed in and a new one is inflated only otherwise,
        // so every field below must be set on each call to replace values left from an earlier
        // row.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_chat_contact, parent, false);
        }

        ChatConversation conversation = conversations.get(position);

        // show conversation/contact names
        TextView namesText = (TextView) ViewFinder.findView(view, R.id.contact_names);
        if (namesText != null) {
            namesText.setText(conversation.getConversationTitle(currentUser));
        }
        TextView timestampText = (TextView) ViewFinder.findView(view, R.id.chat_timestamp);
        if (timestampText != null) {
            timestampText.setText(conversation.getTimeStamp());
        }

        // Generate avatar urls based on participants
        List<String> avatarUrls = new ArrayList<>();
        // Only participants other than the current user with a non-empty URL count, so a
        // two-person chat whose other side has no avatar passes an empty list.
        for (ChatParticipant participant : conversation.getParticipants()) {
            if (!participant.equals(currentUser) && participant.getAvatarUrl() != null && !participant.getAvatarUrl().isEmpty()) {
                avatarUrls.add(participant.getAvatarUrl());
            }
        }
        MultiAvatarView avatarView = (MultiAvatarView) ViewFinder.findView(view, R.id.avatar_container);
        avatarView.setAvatarUrls(avatarUrls);


        return view;
    }

}
