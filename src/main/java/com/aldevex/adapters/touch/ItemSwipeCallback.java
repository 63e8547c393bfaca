/*
 * Supplies an ItemTouchHelper with swipe handling for list items. Moves are refused and a finished
 * swipe is passed to the listener. While an item slides, the callback paints a colored strip into
 * the gap it leaves, with a vertically centered icon. The color and icon are resolved from
 * resource ids on the first swipe frame and kept for later frames.
 */
package com.aldevex.adapters.touch;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipe (no move) callback for an ItemTouchHelper: while an item is swiped it draws the given
 * color with the given icon in the space the item uncovers, and reports the finished swipe to the
 * listener.
 */
public class ItemSwipeCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }

    private final int colorRes;
    private final int iconRes;
    private final SwipeListener listener;

    private ColorDrawable background;
    private Drawable icon;

    /**
     * dragDirs and swipeDirs are ItemTouchHelper direction flags; colorRes is a color resource id
     * and iconRes a drawable resource id.
     */
    public ItemSwipeCallback(int dragDirs, int swipeDirs, int colorRes, int iconRes, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.colorRes = colorRes;
        this.iconRes = iconRes;
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing every move keeps items in place even when drag directions are given.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The listener is expected to remove or restore the item in the adapter; otherwise the
        // swiped view stays out of sight.
        if (listener != null) {
            listener.onItemSwiped(viewHolder, direction);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Painting happens only on swipe frames that have some offset, never for drags or for the
        // resting position.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
            // The drawables are built lazily because a context is only at hand here, through the
            // RecyclerView.
            if (background == null) {
                background = new ColorDrawable(ContextCompat.getColor(recyclerView.getContext(), colorRes));
                icon = ContextCompat.getDrawable(recyclerView.getContext(), iconRes);
            }

            View itemView = viewHolder.itemView;
            int top = itemView.getTop();
            int bottom = itemView.getBottom();
            // A negative dX means the item slides left, uncovering space at its right edge. For
            // example, right 1080 and dX -300 give a strip from 780 to 1080, while left 0 and dX
            // 300 give a strip from 0 to 300.
            if (dX < 0) {
                background.setBounds(itemView.getRight() + (int) dX, top, itemView.getRight(), bottom);
            } else {
                background.setBounds(itemView.getLeft(), top, itemView.getLeft() + (int) dX, bottom);
            }
            background.draw(c);

            if (icon != null) {
                int iconHeight = icon.getIntrinsicHeight();
                int iconWidth = icon.getIntrinsicWidth();
                // The icon sits as far from the item's edge as from its top and bottom. For
                // example, item height 200 and icon height 48 give margin 76, so with right 1080
                // and icon width 48 the icon spans 956 to 1004.
                int margin = (bottom - top - iconHeight) / 2;
                int iconTop = top + margin;
                int iconLeft = dX < 0 ? itemView.getRight() - margin - iconWidth : itemView.getLeft() + margin;
                icon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
                // Shown only once the uncovered space can hold it
                if (Math.abs(dX) > margin + iconWidth) {
                    // With margin 76 and icon width 48, the icon appears once the item has moved
                    // more than 124 pixels.
                    icon.draw(c);
                }
            }
        }
        // super applies the dX and dY translation to the item view, so the item keeps following
        // the finger.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
