/*
 * Draws a conversation's avatar cluster inside a FrameLayout. bindConversation clears the
 * children, then adds either one centered lead image for an empty placeholder conversation or one
 * WebImage for each of the first four recipients. The first avatar is full size. After it, the
 * image and text sizes shrink, and createLayoutParams with the two margin helpers places the
 * smaller avatars against the top-end corner in a staggered pattern. Dimensions are read once at
 * construction. Avatars without a URL get a PlaceholderDrawable with initials, tinted by a color
 * that pickColor chooses from avatarColors.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.util.Random;
import java.util.Set;

public class ChatAvatarWidget extends FrameLayout {
    /**
     * Ten packed ARGB color ints; pickColor reduces an id or a phone number modulo this length to
     * index into it.
     */
    static final Integer[] avatarColors = new Integer[] {
            -10434847, -8465631, -9852428, -14058590, -14176137,
            -11253324, -3777880, -3051752, -4633282, -958646
    };

    int avatarWidth;
    int avatarHeight;
    int strokeWidth;
    int textSize;

    public ChatAvatarWidget(Context context) {
        this(context, null);
    }

    public ChatAvatarWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAvatarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDimensions();
    }

    private void loadDimensions() {
        final Resources res = getResources();
        avatarWidth = res.getDimensionPixelSize(R.dimen.details_chat_avatar_width);
        avatarHeight = res.getDimensionPixelSize(R.dimen.details_chat_avatar_height);
        strokeWidth = res.getDimensionPixelOffset(R.dimen.image_stroke_width);
        textSize = res.getDimensionPixelSize(R.dimen.normal_text_size);
    }

    public void bindConversation(ChatConversation conversation, boolean showLoadingIndicator) {
        removeAllViews();

        // Avatars are square, so the smaller configured dimension wins; with width 100 and height
        // 80, imageSize is 80 and secondaryImageOffset 40, both taken before any shrinking.
        int imageSize = Math.min(avatarWidth, avatarHeight);
        int secondaryImageOffset = imageSize / 2;
        WebImage imageView;
        int index = 0;
        int textSize = this.textSize;
        int imageOffset = 0;

        Set<ChatParticipant> recipients = conversation.getRecipients();
        // Only an empty placeholder gets the lead image; a non-placeholder conversation with no
        // recipients skips the loop and leaves the widget empty.
        if (recipients.size() == 0 && conversation.isPlaceholderConversation()) {
            // Represent a placeholder conversation as a single centered '+' icon
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageSize, imageSize);
            lp.gravity = Gravity.CENTER;
            imageView = createLeadImage(conversation, textSize, imageSize, showLoadingIndicator);
            addView(imageView, lp);
        } else {
            // Which recipients appear, and which one becomes the full-size lead, follows the set's
            // iteration order.
            for (ChatParticipant p: recipients) {
                // We only show the first (4) avatars for participants of a conversation
                if (index < 4) {
                    imageView = createImage(conversation, index);
                    // The params use the current imageSize, which has already shrunk for every
                    // index after 0.
                    FrameLayout.LayoutParams lp = createLayoutParams(index, recipients.size(), imageSize, secondaryImageOffset, imageOffset);
                    if (!TextUtils.isEmpty(p.getAvatarUrl())) {
                        imageView.downloadImage(p.getAvatarUrl());
                    }
                    else {
                        // The fourth slot shows "+" when more than four recipients exist, but only
                        // if that recipient has no avatar URL; otherwise its photo is downloaded
                        // instead.
                        String initials = index == 3 && recipients.size() > 4 ? "+" : p.getInitials();
                        if (initials == null) {
                            initials = "#";
                        }
                        imageView.setImageDrawable(new PlaceholderDrawable(initials, textSize, pickColor(p), Color.WHITE, true));
                    }
                    addView(imageView, lp);
                    if (index == 0) {
                        // Shrink the remaining avatars so they can be laid out in a staggered formation
                        imageSize /= 2.5f;
                        textSize = (int) (textSize / 1.5f);
                        imageOffset = imageSize / 2;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Shared setup for every avatar; index 0 may carry the preferred star badge, while later
     * indices get a stroke so they stand out where they overlap.
     */
    private WebImage createImage(ChatConversation conversation, int index) {
        WebImage imageView = new WebImage(getContext());
        imageView.setHasRoundedBorder(true);
        imageView.setErrorDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_default_avatar));
        imageView.setLoadingDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_chat_avatar_loading));

        if (index > 0) {
            // Secondary avatars get a stroke border around them
            imageView.setStrokeBorderWidth(strokeWidth);
        } else if (conversation.isPreferred() && !conversation.isPlaceholderConversation()) {
            // Bottom left star badge marks a preferred conversation
            imageView.setBadgeOverlayLocation(DrawableUtil.Alignment.BOTTOM_LEFT);
            imageView.setBadgeOverlayShape(DrawableUtil.Shape.STAR);
        }
        return imageView;
    }

    /**
     * The loading indicator takes precedence, so a placeholder that is still loading shows no "+"
     * drawable.
     */
    private WebImage createLeadImage(ChatConversation conversation, int textSize, int imageSize, boolean showLoadingIndicator) {
        WebImage imageView = createImage(conversation, 0);
        if (showLoadingIndicator) {
            imageView.showLoadingDrawable();
        } else if (conversation.isPlaceholderConversation()) {
            // Set empty / "+ new lead" drawable
            imageView.setImageDrawable(new PlaceholderDrawable("+", textSize, Color.LTGRAY,
                    Color.WHITE, true));
        }
        return imageView;
    }

    /**
     * Index 0 uses the full size and a gravity that depends on the recipient count, while later
     * indices hang from the top-end corner with computed margins.
     */
    private FrameLayout.LayoutParams createLayoutParams(int itemIndex, int recipientCount, int imageSize, int secondaryImageOffset, int imageOffset) {
        // A single recipient is centered; otherwise the primary avatar sits at the start

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageSize, imageSize);
        if (itemIndex > 0) {
            // Position in staggered / overlapped layout
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.topMargin = computeTopMargin(itemIndex, secondaryImageOffset, imageOffset);
            lp.rightMargin = computeRightMargin(itemIndex, imageOffset);
        } else if(recipientCount < 2) {
            lp.gravity = Gravity.CENTER;
        } else {
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        return lp;
    }

    /**
     * Indices 1 and 3 sit imageOffset in from the end edge and index 2 sits flush; any other index
     * gets 0.
     */
    private int computeRightMargin(int itemIndex, int imageOffset) {
        switch (itemIndex) {
            case 1: return imageOffset;
            case 2: return 0;
            case 3: return imageOffset;
        }
        return 0;
    }

    /**
     * Index 1 ends up lowest, index 2 in the middle and index 3 at the top, because both offsets
     * shrink the top margin as the index rises.
     */
    private int computeTopMargin(int itemIndex, int secondaryImageOffset, int imageOffset) {
        switch (itemIndex) {
            case 1: return secondaryImageOffset * 2 - imageOffset * 2;
            case 2: return secondaryImageOffset - imageOffset;
        }
        return 0;
    }

    /**
     * Ids longer than 27 characters use their last two characters read as hex, so "ff" gives 255 %
     * 10 = 5. Otherwise the phone's digits are parsed and reduced modulo 10, and with neither the
     * index stays 0. Characters that do not parse, or a phone with no digits, throw
     * NumberFormatException.
     */
    private int pickColor(ChatParticipant participant) {
        int value = 0;
        String uuid = participant.getUuid();
        int length = uuid.length();
        if (length > 27) {
            // use the last two hex digits of the id
            uuid = uuid.substring(length - 2, length);
            value = Integer.valueOf(uuid, 16) % avatarColors.length;
        } else if (!TextUtils.isEmpty(participant.getPhone())) {
            value = (int) (Long.parseLong(participant.getPhone().replaceAll("\\D+", ""))
                    % avatarColors.length);
        }

        if (value < 0 && value > avatarColors.length) {
            value = new Random().nextInt(avatarColors.length);
        }
        return avatarColors[value];
    }
}
