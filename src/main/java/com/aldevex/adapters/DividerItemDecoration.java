/*
 * Draws the theme's list divider drawable as a horizontal line below each visible child of a
 * RecyclerView, spanning the parent's width inside its left and right padding.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	private static final int[] LISTDIVIDER_ATTRS = new int[]{ android.R.attr.listDivider };

	private Drawable divider;

	/**
	 * Reads android:listDivider from the context's theme and recycles the TypedArray after
	 * reading; divider stays null when the theme defines none.
	 */
	public DividerItemDecoration(Context context) {
		// Get divider
		TypedArray a = context.obtainStyledAttributes(LISTDIVIDER_ATTRS);
		divider = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// With no divider in the theme there is nothing to draw.
		if(divider == null) {
			return;
		}

		int top;
		int bottom;

		// Divider position
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		// Draw dividers between views
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			// Get divider size
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// Divider position
			top = child.getBottom() + params.bottomMargin;
			// Example: a child bottom of 100 with a bottom margin of 4 and a drawable 2 pixels
			// tall gives a divider from 104 to 106.
			bottom = top + divider.getIntrinsicHeight();

			// Draw divider
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
