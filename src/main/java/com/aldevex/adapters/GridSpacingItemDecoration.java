/*
 * Sets per-item offsets for a grid RecyclerView. Every item gets bottomSpacing below it. The left
 * and right insets are zero or halfSpacing, depending on where the item's adapter position falls
 * relative to spanCount.
 */
package com.aldevex.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private int spanCount;
	private int spacing;
	private int bottomSpacing;
	private int halfSpacing;
	private boolean includeEdge;

	public GridSpacingItemDecoration(int spanCount, int spacing, int bottomSpacing) {
		this(spanCount, spacing, bottomSpacing, false);
	}

	public GridSpacingItemDecoration(int spanCount, int spacing, int bottomSpacing, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.bottomSpacing = bottomSpacing;
		// Side insets are half of bottomSpacing, so a bottomSpacing of 10 gives 5 on each inner
		// side.
		this.halfSpacing = bottomSpacing / 2;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		outRect.bottom = bottomSpacing;    // item div
		int position = parent.getChildAdapterPosition(view);      // item position

		// Positions that are a multiple of spanCount get no side insets; the spanCount check keeps
		// this modulo from dividing by zero.
		if (spanCount > 0 && position % spanCount == 0) {  //side header
			outRect.left = 0;
			outRect.right = 0;
		} else if(includeEdge) {
			// Right and left
			switch(position % spanCount) {
				case 1:
				case 3:
					outRect.left = 0;
					outRect.right = halfSpacing;
					break;

				case 2:
				case 5:
					outRect.left = halfSpacing;
					outRect.right = 0;
					break;

				case 4:
					outRect.left = halfSpacing;
					outRect.right = halfSpacing;
					break;
			}

		} else {
			// Example: spanCount 3 and position 7 give 7 / 3 + 1 = 3.
			int headerCount = spanCount == 0 ? 0 : (position / spanCount) + 1;

			// Right and left
			int column = (position - headerCount) % spacing;
			if (column == 0) {
				outRect.left = 0;
				outRect.right = halfSpacing;
			} else if (column == spacing - 1) {
				outRect.left = halfSpacing;
				outRect.right = 0;
			} else {
				outRect.left = halfSpacing;
				outRect.right = halfSpacing;
			}
		}

	}
}
