package com.aldevex.chat.adapters;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.widgets.WebImage;

/**
 * Looks up every view any chat layout may hold. Views missing from the inflated layout stay null,
 * and the adapter checks each one before use.
 */
public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnItemClickListener listener;
    TextView messageText;
    TextView senderName;
    WebImage avatar;
    View progressBubble;
    ImageView propertyStatusIcon;
    ImageView statusIcon;
    TextView propertyStatusMessage;
    TextView statusMessage;
    View sentMessageLayout;
    View receivedMessageLayout;
    TextView listPrice;
    TextView address;
    TextView propertyInfo;
    TextView timestamp;
    View draftTextView;
    View draftLine;
    ViewPager imagePager;
    TextView imageCountText;
    View propertyInfoContainer;
    TextView loadingText;

    public ChatMessageViewHolder(View view, OnItemClickListener listener) {
        super(view);
        this.listener = listener;
        messageText = (TextView) view.findViewById(AppResources.IdRes.chat_message);
        senderName = (TextView) view.findViewById(AppResources.IdRes.sender_title);
        avatar = (WebImage) view.findViewById(AppResources.IdRes.user_avatar);
        progressBubble = view.findViewById(AppResources.IdRes.chat_bubble_progress);
        propertyStatusIcon = (ImageView) view.findViewById(AppResources.IdRes.property_status_icon);
        statusIcon = (ImageView) view.findViewById(AppResources.IdRes.status_icon);
        propertyStatusMessage = (TextView) view.findViewById(AppResources.IdRes.property_status_message);
        statusMessage = (TextView) view.findViewById(AppResources.IdRes.status_message);
        sentMessageLayout = view.findViewById(AppResources.IdRes.sent_message_text_layout);
        receivedMessageLayout = view.findViewById(AppResources.IdRes.received_message_text_layout);
        listPrice = (TextView) view.findViewById(AppResources.IdRes.list_price);
        address = (TextView) view.findViewById(AppResources.IdRes.address);
        propertyInfo = (TextView) view.findViewById(AppResources.IdRes.property_info);
        // Property rows use their own timestamp id; other rows fall back to chat_timestamp.
        timestamp = (TextView) view.findViewById(AppResources.IdRes.chat_property_timestamp);
        if (timestamp == null) {
            timestamp = (TextView) view.findViewById(AppResources.IdRes.chat_timestamp);
        }
        draftTextView = view.findViewById(AppResources.IdRes.draft_text_view);
        draftLine = view.findViewById(AppResources.IdRes.draft_line);
        imagePager = (ViewPager) view.findViewById(AppResources.IdRes.web_image_pager);
        imageCountText = (TextView) view.findViewById(AppResources.IdRes.image_count_text);
        propertyInfoContainer = view.findViewById(AppResources.IdRes.property_info_container);
        loadingText = (TextView) view.findViewById(AppResources.IdRes.loading_list_text);
        // The holder listens for clicks on the whole row.
        view.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(view, this.getAdapterPosition());
        }
    }

    /**
     * Receives the clicked view and the row's adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
