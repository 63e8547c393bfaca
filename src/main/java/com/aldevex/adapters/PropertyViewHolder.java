/*
 * Looks up a property row's optional views once, in the constructor, and routes its taps. The
 * holder listens on the whole row and, when present, on the favorite badge. On a tap it chooses
 * the listener method by which view was tapped and by what kind of row this is.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

/**
 * Holder for the rows of the property list: a listing row (photos and favorite badge), the row
 * of another MLS (title and tap count) or the sort header. Views a row does not have stay null.
 * Taps go to the listener with the row's adapter position.
 */
public class PropertyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public interface Listener {
		void onItemClick(View view, int position);
		void onFavoriteClick(View view, int position);
		void onSortClick(View view, int position);
	}

	public View rowView;
	public WebImagePager imagePager;
	public View favoriteView;
	public TextView titleView;
	public TextView countView;

	private Listener listener;

	public PropertyViewHolder(View rowView, Listener listener) {
		super(rowView);
		this.rowView = rowView;
		this.listener = listener;

		// findViewById returns null for views a row's layout lacks, which is why these fields may
		// be null.
		imagePager = (WebImagePager) rowView.findViewById(R.id.property_image_pager);
		favoriteView = rowView.findViewById(R.id.property_favorite);
		titleView = (TextView) rowView.findViewById(R.id.property_title);
		countView = (TextView) rowView.findViewById(R.id.property_count);

		rowView.setOnClickListener(this);
		if (favoriteView != null) {
			favoriteView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		// NO_POSITION is returned while the holder's position is unknown, for example while it is
		// being removed; such taps are dropped.
		int position = getAdapterPosition();
		if (listener == null || position == RecyclerView.NO_POSITION) {
			return;
		}
		// The favorite check comes first, so a badge tap is never also reported as a row tap.
		if (view == favoriteView) {
			listener.onFavoriteClick(view, position);
		} else if (rowView instanceof PropertyListSortView) {
			listener.onSortClick(view, position);
		} else {
			listener.onItemClick(view, position);
		}
	}
}
