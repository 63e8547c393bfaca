/*
 * Shows the current sort method above a collapsible list with one checkable row per sort field
 * from SortUtil. Tapping the header toggles the list; tapping a row shows its label in the header,
 * collapses the list and, 250 ms later, posts a sort-selected event on the app event bus.
 * updateChecked re-marks the rows when the sort changes elsewhere, matching on each row's tag.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.SortField;
import com.aldevex.util.SortUtil;
import com.aldevex.util.ViewUtils;

public class PropertyListSortView extends LinearLayout {

	LinearLayout sortOptions;

	public PropertyListSortView(Context context, SortField sortField) {
		super(context);
		initView(context, sortField);
	}

	private void initView(Context context, SortField sortField) {
		inflate(context, R.layout.widget_property_list_sort, this);

		sortOptions = (LinearLayout) findViewById(R.id.sort_options);

		View currentSortContainer = findViewById(R.id.current_sort_container);
		currentSortContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible list goes to showOptions, which runs the collapse animation; a hidden
				// one goes to hideOptions, which expands it.
				if(sortOptions.getVisibility() == View.VISIBLE) {
					showOptions(sortOptions);
				} else {
					hideOptions(sortOptions);
				}
			}
		});

		TextView currentSortMethod = (TextView) findViewById(R.id.current_sort_method);
		populateSortOptions(context, currentSortMethod, sortField);
	}

	/**
	 * sortField must not be null, since equals is called on it for every checkable row.
	 */
	public void updateChecked(SortField sortField) {
		if(sortOptions != null) {
			for(int i = 0; i < sortOptions.getChildCount(); i++) {
				View child = sortOptions.getChildAt(i);

				if(child != null && child instanceof CheckedTextView) {
					((CheckedTextView)child).setChecked(sortField.equals(child.getTag()));
				}
			}
		}
	}

	private void populateSortOptions(Context context, final TextView currentSortMethod, final SortField currentSortField) {
		Resources res = getResources();
		final SortField[] fields = SortUtil.getSortFields(res);

		LayoutInflater inflater = LayoutInflater.from(context);

		for (final SortField sortField : fields) {
			final String fieldText = SortUtil.getSortLabel(getContext(), sortField, false);

			// Inflating with attachToRoot false uses the list's layout params but leaves adding
			// the row to addView below.
			CheckedTextView tv = (CheckedTextView) inflater.inflate(R.layout.list_property_sort_item, sortOptions, false);
			if(tv != null) {
				// The tag lets updateChecked find the row's field later without a separate map.
				tv.setTag(sortField);
				tv.setText(fieldText);
				tv.setChecked(sortField.equals(currentSortField));
				tv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						currentSortMethod.setText(fieldText);
						showOptions(sortOptions);

						// Post the selection once the options have started collapsing
						PropertyListSortView.this.postDelayed(new Runnable() {

							@Override
							public void run() {
								AppEventBus.postEvent(new SortUtil.SortSelectedEvent(sortField, fieldText));
							}

						}, 250);
					}
				});
				sortOptions.addView(tv);
			}

		}
	}

	void showOptions(View sortOptions) {
		ViewUtils.animateCollapse(sortOptions, true);
	}

	void hideOptions(View sortOptions) {
		ViewUtils.animateExpand(sortOptions);
	}
}
