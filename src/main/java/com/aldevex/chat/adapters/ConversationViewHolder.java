/*
 * Holds the views of one conversation row and forwards taps and long presses on the whole row to
 * an ItemClickListener, together with the holder's current adapter position, which the adapter
 * uses to look up the conversation.
 */
package com.aldevex.chat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldevex.R;

public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                               View.OnLongClickListener {

    public TextView titleText;
    public TextView messageText;
    public TextView timestampText;
    public CheckBox checkbox;

    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public ConversationViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        this.titleText = (TextView) itemView.findViewById(R.id.chat_title);
        this.messageText = (TextView) itemView.findViewById(R.id.chat_message);
        this.timestampText = (TextView) itemView.findViewById(R.id.chat_timestamp);
        this.checkbox = (CheckBox) itemView.findViewById(android.R.id.checkbox);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list is
            // changing, so listeners receive -1 then.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if(listener != null) {
            listener.onItemLongClick(view, getAdapterPosition());
        }
        // Returning true consumes the long press, so the row's click listener does not also fire
        // for it.
        return true;
    }
}
