/*
 * Lets the user drag photo grid items in any direction and forwards each step of a drag to the
 * action listener as a move between adapter positions. The listener owns the data and must reorder
 * it. Because long-press dragging is off, something else has to start the drag on the
 * ItemTouchHelper.
 */
package com.aldevex.adapters.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.aldevex.adapters.ItemActionListener;

/**
 * Drag-to-reorder for the photo grid. A drag is started by the adapter itself (on a long press,
 * when the photos may be rearranged), so long-press dragging is off here; items move in all four
 * directions and are not swiped.
 */
public class PhotoItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemActionListener.Callback.ActionListener listener;

    public PhotoItemTouchCallback(ItemActionListener.Callback.ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Swipe flags are zero, so only dragging is allowed.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // onMove runs for each target the dragged item passes over; returning true tells
        // ItemTouchHelper the move took place, so the next step starts from the target's position.
        listener.movePhoto(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Forwards the swiped item's adapter position for removal.
        listener.removePhoto(viewHolder.getAdapterPosition());
    }
}
