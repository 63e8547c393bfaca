/*
 * A LinearLayout that acts as a Checkable by keeping its own checked flag and copying it onto a
 * CheckedTextView child. That child is found once inflation finishes, so setChecked and toggle
 * need onFinishInflate to have run first; isChecked reads only the flag.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {

	private boolean checked = false;
	private CheckedTextView checkedTextView;

	public CheckableLayout(Context context) {
		super(context);
	}

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// locate the CheckedTextView child
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CheckedTextView) {
				checkedTextView = (CheckedTextView) child;
			}
		}

		if (checkedTextView == null) {
			throw new IllegalStateException("CheckableLayout requires a Checkbox child view!");
		}
	}


	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		checkedTextView.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
		checkedTextView.setChecked(checked);
	}

}
