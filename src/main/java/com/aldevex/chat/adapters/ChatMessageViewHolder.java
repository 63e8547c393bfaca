/*
 * Caches the child views of one chat row so ChatMessageAdapter can fill them without repeated
 * lookups, and reports taps on the whole row to an OnItemClickListener. One holder class serves
 * every row layout, so each field is null when its layout lacks that view, and the adapter checks
 * for null before each use.
 */
package com.aldevex.chat.adapters;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null, in which case onClick ignores taps.
     */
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
        messageText = (TextView) view.findViewById(R.id.chat_message);
        senderName = (TextView) view.findViewById(R.id.sender_title);
        avatar = (WebImage) view.findViewById(R.id.user_avatar);
        progressBubble = view.findViewById(R.id.chat_bubble_progress);
        propertyStatusIcon = (ImageView) view.findViewById(R.id.property_status_icon);
        statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        propertyStatusMessage = (TextView) view.findViewById(R.id.property_status_message);
        statusMessage = (TextView) view.findViewById(R.id.status_message);
        sentMessageLayout = view.findViewById(R.id.sent_message_text_layout);
        receivedMessageLayout = view.findViewById(R.id.received_message_text_layout);
        listPrice = (TextView) view.findViewById(R.id.list_price);
        address = (TextView) view.findViewById(R.id.address);
        propertyInfo = (TextView) view.findViewById(R.id.property_info);
        // Property layouts and text layouts use different timestamp ids; the fallback keeps a
        // single timestamp field for both.
        timestamp = (TextView) view.findViewById(R.id.chat_property_timestamp);
        if (timestamp == null) {
            timestamp = (TextView) view.findViewById(R.id.chat_timestamp);
        }
        draftTextView = view.findViewById(R.id.draft_text_view);
        draftLine = view.findViewById(R.id.draft_line);
        imagePager = (ViewPager) view.findViewById(R.id.web_image_pager);
        imageCountText = (TextView) view.findViewById(R.id.image_count_text);
        propertyInfoContainer = view.findViewById(R.id.property_info_container);
        loadingText = (TextView) view.findViewById(R.id.loading_list_text);
        // Clicks anywhere on the row go to onClick.
        view.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // getAdapterPosition gives the row's current position, or RecyclerView.NO_POSITION
            // while the row is being removed or its position is pending.
            listener.onItemClick(view, this.getAdapterPosition());
        }
    }

    /**
     * Shared with the adapter's photo pager, which reports page taps through the same callback.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
