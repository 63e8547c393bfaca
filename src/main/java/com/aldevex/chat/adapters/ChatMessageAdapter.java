/*
 * Feeds chat messages into a RecyclerView. An ArrayList copied from the conversation's message set
 * holds the rows, getItemViewType maps each message to one of seven layouts that inflateViewHolder
 * creates, and bindMessage fills a ChatMessageViewHolder from the message. Mutators such as
 * addMessage, insertMessage and removeMessage change the list and then send the matching notify
 * call, so only the touched rows are redrawn. A status-only refresh goes through updateStatus,
 * whose payload makes bindMessage redraw just the delivery icon and status text. Property messages
 * also get a photo pager whose listener fades an info overlay out while the user swipes.
 */
package com.aldevex.chat.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.adapters.WebImagePagerAdapter;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.util.DateFormatter;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Uses the raw RecyclerView.Adapter type, so each callback casts the holder to
 * ChatMessageViewHolder.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter {
    Context context;
    private boolean readOnly; // flag denoting if the view is read only
    private ChatManager chatManager;
    private List<ChatMessage> messages;
    private Set<ChatParticipant> participants;
    /**
     * Ids of messages whose timestamp has been shown. bindMessage reads them as anchors for
     * spacing later timestamps and only ever adds to the set, so a row keeps its timestamp when it
     * is rebound after scrolling.
     */
    private Set<String> displayedMessageIds = new HashSet<>();
    private int initialCount = 0;
    /**
     * Pixel height of a standard list row, measured once from the theme in initialize.
     */
    private int itemHeight;
    /**
     * Set by addMessage and cleared during bindMessage's full bind.
     */
    private boolean animateNewMessage;
    /**
     * Handed to every view holder for row clicks, and also called from the photo pager on page
     * taps.
     */
    ChatMessageViewHolder.OnItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes null payloads, so bindMessage does a full bind.
        bindViewHolder((ChatMessageViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // RecyclerView hands over an empty list for ordinary rebinds, and the collected payloads
        // for a partial change such as the one updateStatus sends.
        bindMessage((ChatMessageViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The checks below run in priority order, so a message that is both a header and a system
        // message gets type 5. These numbers must match the cases in inflateViewHolder.
        ChatMessage chatMessage = messages.get(position);

        if (chatMessage == null) {
            return -1;
        }

        if (chatMessage.isHeader()) {
            return 5;
        }

        if (chatMessage.isSystemMessage()) {
            return 6;
        }

        if (chatMessage instanceof ChatProgressMessage) {
            return 4;
        }

        // Property rows split by sender into 2 for the local user and 3 otherwise; text rows below
        // split the same way into 0 and 1.
        if (chatMessage.hasProperty()) {
            if (isLocalSender(chatMessage.getSenderUuid())) {
                return 2; // sent property
            }
            return 3; // received property
        }

        // Text-only message
        if (isLocalSender(chatMessage.getSenderUuid())) {
            return 0; // sent message
        }

        return 1; // received message

    }

    public ChatMessageAdapter(Context context, ChatConversation conversation, ChatMessageViewHolder.OnItemClickListener listener) {
        this(context, conversation, false, listener);
    }

    public ChatMessageAdapter(Context context, ChatConversation conversation, boolean readOnly, ChatMessageViewHolder.OnItemClickListener listener) {
        // A null conversation gives an empty adapter with no participants, so sender names stay
        // hidden.
        if (conversation != null) {
            initialize(context, conversation.getMessages(), conversation.getParticipants(), readOnly, listener);
        } else {
            initialize(context, null, null, readOnly, listener);
        }

    }

    private void initialize(Context context, Set<ChatMessage> messages,
                            Set<ChatParticipant> participants, boolean readOnly, ChatMessageViewHolder.OnItemClickListener listener) {
        this.context = context;
        chatManager = ChatManager.getInstance();

        // Rows live in a fresh ArrayList so they can be indexed by position; their starting order
        // is whatever order the given set iterates in.
        this.messages = new ArrayList<>();
        if (messages != null && messages.size() > 0) {
            this.messages.addAll(messages);
        }

        this.participants = participants;
        // The cast drops the fractional part of the pixel height.
        this.itemHeight = (int) measureItemHeight(context);
        this.readOnly = readOnly;
        this.listener = listener;
        // Stable ids come from getItemId, which uses each message's hashCode.
        this.setHasStableIds(true);
    }


    public void addMessage(ChatMessage message) {
        // Appends at the current end: with 12 rows, the new message lands at index 12.
        animateNewMessage = true;
        insertMessage(getItemCount(), message);
    }

    public void insertMessage(int index, ChatMessage message) {
        messages.add(index, message);
        notifyItemInserted(index);
    }

    public void addMessages(Set<ChatMessage> messages) {
        // Appended in the set's iteration order; notifyDataSetChanged rebinds every row instead of
        // animating inserts.
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public boolean containsMessage(ChatMessage chatMessage) {
        return messages.contains(chatMessage);
    }

    public void clearMessages() {
        // The count must be taken before clear, otherwise the removed range would be zero rows
        // long.
        int count = messages.size();
        messages.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void removeMessage(ChatMessage message) {
        // The index is looked up before removal because afterwards indexOf would return -1. When
        // the message is absent, remove returns false and nothing is notified.
        int index = messages.indexOf(message);
        if (messages.remove(message)) {
            notifyItemRemoved(index);
        }
    }

    public void removeMessageAt(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException before any notify happens.
        messages.remove(index);
        notifyItemRemoved(index);
    }

    public ChatMessage getMessage(int index) {
        return messages.get(index);
    }

    public void replaceMessage(ChatMessage oldMessage, ChatMessage newMessage) {
        if (messages.contains(oldMessage)) {
            // The new message takes the old one's slot, and notifyItemChanged without a payload
            // triggers a full rebind of that row.
            int index = messages.indexOf(oldMessage);
            messages.remove(index);
            messages.add(index, newMessage);
            notifyItemChanged(index);
        }
    }

    public void updateStatus(ChatMessage oldMessage) {
        if (messages.contains(oldMessage)) {
            // The payload makes bindMessage redraw only the delivery icon and status text, leaving
            // the timestamp, avatar and pager untouched.
            notifyItemChanged(messages.indexOf(oldMessage), "status_view_only_update");
        }
    }

    /**
     * Drives both the sent/received layout choice and the hiding of sender names.
     */
    private boolean isLocalSender(String senderId) {
        // Messages from the "on-boarding" sender are treated as sent by the local user
        return "on-boarding".equals(senderId) || chatManager.getCurrentUserId().equals(senderId);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        ChatMessage message = messages.get(position);
        // Equal messages get the same id, and a null row gets id 0.
        return message != null ? message.hashCode() : 0;
    }

    public ChatMessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // viewType values come from getItemViewType: 0/1 are sent/received text, 2/3 sent/received
        // property, 4 progress, 5 header and 6 system.
        View v = null;

        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_sent_item, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_received_item, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_property_sent_item, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_property_received_item, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_progress_item, parent, false);
                break;
            case 5:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_loading_message_item, parent, false);
                // Header rows are forced visible after inflation.
                v.setVisibility(View.VISIBLE);
                break;
            case 6:
                v = LayoutInflater.from(context).inflate(R.layout.list_chat_message_system_item, parent, false);
                break;
        }
        return new ChatMessageViewHolder(v, listener);

    }

    public void bindViewHolder(ChatMessageViewHolder holder, int position) {
        // Used by the two-argument onBindViewHolder; the null payload means a full bind.
        bindMessage(holder, position, null);
    }

    public void bindMessage(ChatMessageViewHolder holder, int position, List<Object> payloads) {
        ChatMessage message = messages.get(position);

        // Header rows only get the loading text. Custom header text wins; otherwise the default
        // loading string is used.
        if (message.isHeader()) {
            if (!TextUtils.isEmpty(message.getText())) {
                holder.loadingText.setText(message.getText());
            } else {
                holder.loadingText.setText(R.string.loading_messages);
            }
        } else {
            //
            // Delivery status
            //
            boolean showDeliveryStatus = true;
            boolean showMessageText = false;

            int deliveryStatus = message.getStatusState();
            // NONE draws the delivered icon but keeps it hidden, as does read-only mode.
            if (readOnly || deliveryStatus == ChatMessage.NONE) {
                showDeliveryStatus = false;
            }

            // Whether the message has text decides, further down, whether the property-specific
            // status views are touched at all.
            showMessageText = !TextUtils.isEmpty(message.getText());

            // A status value that matches none of these cases leaves the icon as the recycled view
            // last had it.
            switch (deliveryStatus) {
                case ChatMessage.SENDING: {
                    setStatusIcon(holder, showDeliveryStatus, showMessageText, R.drawable.icv_chat_message_sending);
                    break;
                }
                case ChatMessage.DELIVERED:
                case ChatMessage.NONE: {
                    setStatusIcon(holder, showDeliveryStatus, showMessageText, R.drawable.icv_chat_message_delivered);
                    break;
                }
                case ChatMessage.READ: {
                    setStatusIcon(holder, showDeliveryStatus, showMessageText, R.drawable.icv_chat_message_seen);
                    break;
                }
                case ChatMessage.SERVER_ERROR:
                case ChatMessage.SEND_ERROR: {
                    setStatusIcon(holder, showDeliveryStatus, showMessageText, R.drawable.icv_chat_message_error);
                    break;
                }
            }

            // Status text is hidden in read-only mode, whatever the message asks for.
            setStatusText(holder, !readOnly && message.showStatusMessage(), showMessageText,
                    message.getStatusMessage(), message.getStatusMessageTextColor());

            // Any payload, such as the one from updateStatus, stops the bind here after the status
            // views, so only they are redrawn.
            if (payloads == null || payloads.isEmpty()) {
                //
                // Property
                //
                if (message.hasProperty()) {
                    // Runs after setStatusIcon and setStatusText, so on a full bind its own
                    // visibility rule for the property status views wins: they show only for an
                    // errored message without text.
                    bindProperty(holder, message);
                }

                //
                // Message text
                //
                if (holder.messageText != null) {
                    holder.messageText.setText(message.getText());
                }

                //
                // Sender name
                //
                if (holder.senderName != null) {
                    // Names appear only with more than two participants, and never on the local
                    // user's own messages.
                    if (participants != null && participants.size() > 2 && !isLocalSender(message.getSenderUuid())) {
                        holder.senderName.setText(message.getSenderName());
                        holder.senderName.setVisibility(View.VISIBLE);
                    } else {
                        holder.senderName.setVisibility(View.GONE);
                    }
                }

                //
                // Time stamp
                //
                if (holder.timestamp != null) {
                    // Read-only views and messages without a send time never show a timestamp.
                    boolean showTimestamp = (!readOnly && message.getSentTime() != null);

                    // A message already in displayedMessageIds skips the search and keeps its
                    // timestamp.
                    if (showTimestamp && !displayedMessageIds.contains(message.getMessageId())) {
                        // Find the index of the nearest earlier timestamped message or time gap
                        int nextTimestamped = 0;
                        long time1 = message.getSentTime().getTime();
                        // Walks backward over earlier rows, comparing each pair of consecutive
                        // timed messages. Rows without a send time are skipped and do not move
                        // time1.
                        for (int i = position; i > 0; i--) {
                            ChatMessage nextMsg = messages.get(i - 1);
                            if (nextMsg.getSentTime() == null) {
                                continue;
                            }
                            long time2 = nextMsg.getSentTime().getTime();
                            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(time1 - time2);
                            time1 = time2;
                            // A gap of more than 30 minutes makes the row just after the gap,
                            // index i, the anchor.
                            if (diffInMinutes > 30) {
                                nextTimestamped = i;
                                break;
                            }
                            if (displayedMessageIds.contains(nextMsg.getMessageId())) {
                                // An earlier row that already showed its timestamp becomes the
                                // anchor.
                                nextTimestamped = i - 1;
                                break;
                            }
                        }

                        // Only rows a multiple of 5 away from the anchor show a time. With an
                        // anchor at 5 and no gaps, position 7 is 2 away and hidden, while position
                        // 10 is 5 away and shown. A 45-minute gap just before position 3 makes 3
                        // its own anchor at distance 0, so it is shown. When no anchor is found,
                        // the anchor is 0.
                        if ((position - nextTimestamped) % 5 != 0) {
                            showTimestamp = false;
                        }
                    }


                    if (showTimestamp) {
                        holder.timestamp.setText(DateFormatter.format(message.getSentTime(), null));
                        holder.timestamp.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(message.getMessageId())) {
                            // Messages without an id are never recorded, so they repeat the search
                            // on every bind.
                            displayedMessageIds.add(message.getMessageId());
                        }
                    } else {
                        holder.timestamp.setVisibility(View.GONE);
                    }
                }

                //
                // Avatar image
                //
                if (holder.avatar != null) {
                    // hasNoAvatarResource selects the remote avatar URL; otherwise the bundled
                    // drawable resource is drawn.
                    if (message.hasNoAvatarResource()) {
                        holder.avatar.downloadImage(message.getAvatarUrl());
                    } else {
                        Drawable d = ContextCompat.getDrawable(context, message.getAvatarResource());
                        holder.avatar.setImageDrawable(d, true);
                    }
                }

                //
                // Progress bubble animation
                //
                if (holder.progressBubble != null) {
                    // The progress layout's background must be an AnimationDrawable. Starting it
                    // only when it is not running keeps a rebind from restarting the frames.
                    AnimationDrawable frameAnimation = (AnimationDrawable) holder.progressBubble.getBackground();
                    if (!frameAnimation.isRunning()) {
                        frameAnimation.start();
                    }
                }

                // The flag survives only when the adapter is read-only and this row is a received
                // text message.
                if (animateNewMessage && (!readOnly || getItemViewType(position) != 1)) {
                    animateNewMessage = false;
                }
            }
        }
    }

    /**
     * statusIcon is made INVISIBLE when hidden, so it keeps its space. The property icon is set
     * only for messages without text and collapses with GONE.
     */
    private void setStatusIcon(ChatMessageViewHolder holder, boolean showDelivered, boolean hasText, int res) {
        if (holder.statusIcon != null) {
            ImageView iv = holder.statusIcon;
            iv.setImageResource(res);
            iv.setVisibility(showDelivered ? View.VISIBLE : View.INVISIBLE);
        }
        if (holder.propertyStatusIcon != null && !hasText) {
            ImageView iv = holder.propertyStatusIcon;
            iv.setImageResource(res);
            iv.setVisibility(showDelivered ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same split as setStatusIcon: the property status text is touched only when the message has
     * no text, and both views collapse with GONE when hidden.
     */
    private void setStatusText(ChatMessageViewHolder holder, boolean showStatusMessage, boolean hasText,
                               String statusMessage, int statusColor) {

        if (holder.statusMessage != null) {
            TextView tv = holder.statusMessage;
            tv.setText(statusMessage);
            tv.setTextColor(statusColor);
            tv.setVisibility(showStatusMessage ? View.VISIBLE : View.GONE);
        }

        if (holder.propertyStatusMessage != null && !hasText) {
            TextView tv = holder.propertyStatusMessage;
            tv.setText(statusMessage);
            tv.setTextColor(statusColor);
            tv.setVisibility(showStatusMessage ? View.VISIBLE : View.GONE);
        }
    }

    public void addHeader(String headerText) {
        // The header always goes at index 0, above all messages.
        insertMessage(0, ChatMessage.getHeaderMessage(headerText));
    }

    public void removeHeader() {
        // Removal goes through List.remove, so it happens only when a freshly built header equals
        // the stored one; otherwise nothing changes and nothing is notified.
        removeMessage(ChatMessage.getHeaderMessage(null));
    }

    public int getItemHeight() {
        return itemHeight;
    }

    private void bindProperty(ChatMessageViewHolder holder, ChatMessage chatMessage) {
        ChatProperty property = chatMessage.getProperty();
        boolean isError = chatMessage.hasError();
        boolean hasText = !TextUtils.isEmpty(chatMessage.getText());
        boolean isSender = isLocalSender(chatMessage.getSenderUuid());

        // When the message has text, either the sent or the received text layout shows beside the
        // property card, depending on the sender.
        if (holder.sentMessageLayout != null) {
            holder.sentMessageLayout.setVisibility(hasText && isSender ? View.VISIBLE : View.GONE);
        }
        if (holder.propertyStatusIcon != null) {
            holder.propertyStatusIcon.setVisibility(isError && !hasText ? View.VISIBLE : View.GONE);
        }
        if (holder.propertyStatusMessage != null) {
            holder.propertyStatusMessage.setVisibility(isError && !hasText ? View.VISIBLE : View.GONE);
        }
        if (holder.receivedMessageLayout != null) {
            holder.receivedMessageLayout.setVisibility(hasText && !isSender ? View.VISIBLE : View.GONE);
        }
        if (holder.listPrice != null) {
            holder.listPrice.setText(property.getFormattedPrice());
        }
        if (holder.address != null) {
            holder.address.setText(property.getFullAddress());
        }
        if (holder.propertyInfo != null) {
            holder.propertyInfo.setText(property.getSummary());
        }
        if (holder.draftTextView != null) {
            if (property.isDraft()) {
                holder.draftTextView.setVisibility(View.VISIBLE);
            } else {
                holder.draftTextView.setVisibility(View.GONE);
            }
        }
        // The draft label and draft line both follow the property's draft flag.
        if (holder.draftLine != null) {
            holder.draftLine.setVisibility(property.isDraft() ? View.VISIBLE : View.GONE);
        }
        // Final copies, so the anonymous listener below can reach the holder and the overlay.
        final ChatMessageViewHolder chatHolder = holder;
        final View propertyInfoContainer = chatHolder.propertyInfoContainer;
        if (chatHolder.imagePager != null) {
            final List<String> photos = property.getPhotoUrls();

            // With no photos, the pager adapter gets a null listener, so swipes and taps have no
            // effect here.
            WebImagePagerAdapter.PagerListener pagerListener = null;
            if (photos.size() > 0) {
                pagerListener = new WebImagePagerAdapter.PagerListener() {

                    // Fades the info overlay back to full opacity over 300 ms. It is kept as one
                    // object so removeCallbacks can cancel a pending run.
                    final Runnable showIndicator = new Runnable() {
                        @Override
                        public void run() {
                            propertyInfoContainer.animate().alpha(1f).setDuration(300).start();
                        }
                    };

                    @Override
                    public void onPageClick(View v, int position) {
                        // Taps are forwarded only for properties that are not drafts.
                        if (listener != null && !property.isDraft()) {
                            listener.onItemClick(v, chatHolder.getAdapterPosition());
                        }
                    }

                    @Override
                    public void onPageChanged(int position, int count) {
                        // The indicator is 1-based: page index 2 of 7 shows "3 of 7". The shown
                        // page index is stored through setPhotoIndex.
                        setPageIndicator(chatHolder.imageCountText, position + 1, count);
                        property.setPhotoIndex(position);
                    }

                    @Override
                    public void onPageScrollStarted(int position) {
                        // Skipped when a fade-out is already running. A pending fade-in is
                        // cancelled first so it cannot undo this fade-out.
                        if (!property.isDraft() && !fadingOut) {
                            propertyInfoContainer.removeCallbacks(showIndicator);
                            propertyInfoContainer.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    fadingOut = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fadingOut = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    fadingOut = false;
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
                        }
                    }

                    // True while the fade-out animation runs; the animator callbacks above set and
                    // clear it.
                    boolean fadingOut;

                    @Override
                    public void onPageScrollEnded(int position) {
                        if (!property.isDraft()) {
                            // Fades the overlay back in 2000 ms after the pager settles. Drafts
                            // keep the overlay as is.
                            propertyInfoContainer.postDelayed(showIndicator, 2000);
                        }

                    }
                };
            }



            // The pager adapter is also the page-change listener. A recycled pager must drop the
            // old one before the new one is added, or the old listeners would keep firing for
            // earlier messages.
            if (chatHolder.imagePager.getAdapter() instanceof WebImagePagerAdapter) {
                chatHolder.imagePager.removeOnPageChangeListener((WebImagePagerAdapter) chatHolder.imagePager.getAdapter());
            }
            WebImagePagerAdapter adapter = new WebImagePagerAdapter(photos, pagerListener);
            chatHolder.imagePager.addOnPageChangeListener(adapter);
            chatHolder.imagePager.setAdapter(adapter);
            if (photos.size() > 0) {
                // Restores the photo last shown for this property without a scroll animation and
                // syncs the indicator: a saved index of 2 with 7 photos shows "3 of 7".
                chatHolder.imagePager.setCurrentItem(property.getPhotoIndex(), false);
                setPageIndicator(chatHolder.imageCountText, property.getPhotoIndex() + 1, photos.size());
            }
        }
    }

    void setPageIndicator(TextView imageCount, int current, int count) {
        if (imageCount != null) {
            // Formats both numbers with the default locale.
            imageCount.setText(String.format(Locale.getDefault(), "%d of %d", current, count));
        }
    }



    private float measureItemHeight(Context context) {
        TypedValue outValue = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();

        // Resolves the theme's preferred list item height. complexToDimension converts it with the
        // display metrics, so 64dp at a density of 2.0 gives 128 pixels.
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outValue, true);
        android.view.WindowManager windowMgmr = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgmr.getDefaultDisplay();
        display.getMetrics(metrics);

        return TypedValue.complexToDimension(outValue.data, metrics);
    }

}
