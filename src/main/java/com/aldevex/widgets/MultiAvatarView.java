/*
 * Fills the container with up to four round avatar images, sized and placed according to how many
 * URLs are given. Each call removes the previous avatars first. Empty URLs show the default
 * drawable, and the others are downloaded by WebImage.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.aldevex.R;

import java.util.List;

public class MultiAvatarView extends FrameLayout {

    public MultiAvatarView(Context context) {
        super(context);
    }

    public MultiAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAvatarUrls(List<String> urls) {
        removeAllViews();

        int size;
        float full = getResources().getDimension(R.dimen.avatar_container);
        float half;
        float twoThirds;
        final float positions[][];
        half = full / 2;
        // Positions are top then left margins. Three avatars at half size form one top centre and
        // two bottom corners. Two at two-thirds size overlap diagonally, the second offset by a
        // third of the container (90 gives size 60 at 30, 30). Zero or four-plus fall to a
        // half-size quadrant grid.
        switch(urls.size()) {
            case 3:
                size = (int) half;
                positions = new float[][] { { 0, half / 2 }, { half, 0 }, { half, half } };
                break;
            case 2:
                size = (int) (twoThirds = (2 * full) / 3);
                positions = new float[][] { { 0, 0 }, { twoThirds / 2, twoThirds / 2 } };
                break;
            case 1:
                size = (int) full;
                positions = new float[][] { { 0, 0 } };
                break;
            default:
                size = (int) half;
                positions = new float[][] { { 0, 0 }, { 0, half }, { half, 0 }, { half, half } };
        }

        int i = 0;
        // Capping at four matches the default case's four positions; an empty list adds nothing.
        for(String url : urls.subList(0, Math.min(urls.size(), 4))) {
            WebImage avatarView = new WebImage(getContext());
            avatarView.setLoadingDrawable(getResources().getDrawable(R.drawable.ic_default_avatar));
            avatarView.setErrorDrawable(getResources().getDrawable(R.drawable.ic_default_avatar));
            avatarView.setHasRoundedBorder(true);
            if(!TextUtils.isEmpty(url)) {
                avatarView.downloadImage(url);
            } else {
                avatarView.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_avatar));
            }

            addView(avatarView, new FrameLayout.LayoutParams(size, size));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
            params.width = size;
            params.height = size;
            // Index 0 of each position is the top margin and index 1 the left margin.
            params.topMargin = (int) positions[i][0];
            params.leftMargin = (int) positions[i][1];
            avatarView.setLayoutParams(params);

            ++i;
        }
    }
}
