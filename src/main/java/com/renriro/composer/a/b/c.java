/*
 * Item decoration that adds left spacing before the first item of the list. The width comes from a
 * dimension resource, and no other item gets an offset.
 */
package com.renriro.composer.a.b;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renriro.composer.R;

public class c extends RecyclerView.ItemDecoration {
    /**
     * Spacing width in pixels, read once at construction.
     */
    final int a;

    public c(Context context) {
        a = context.getResources().getDimensionPixelSize(R.dimen.intercom_composer_icon_bar_left_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.set(a, 0, 0, 0); // Extra left spacing before the first icon.
        }
    }
}
