/*
 * Holds the single text view of an address row and turns a click anywhere on the row into a
 * position-based callback to its listener, which AddressAdapter implements.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;

public class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    public TextView textView;
    private OnItemClickListener listener;

    public AddressViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text_1);
        this.listener = listener;
        // The holder itself handles clicks for the whole row view, not only for the text view.
        itemView.setOnClickListener(AddressViewHolder.this);
    }

    @Override
    public void onClick(View v) {
        // This can be RecyclerView.NO_POSITION (-1); such clicks are not passed on.
        int pos = getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION && this.listener != null) {
            this.listener.onItemClick(pos);
        }
    }

}
