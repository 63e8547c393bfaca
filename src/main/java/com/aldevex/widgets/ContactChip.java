/*
 * A LinearLayout that inflates a chip layout with a text view and a close button, shows text from
 * android:text or setText, and reports close clicks to a ChipListener. Both child views are looked
 * up by platform ids and may be missing, so each use checks for null. setIsReadOnly hides the
 * close button.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

public class ContactChip extends LinearLayout {

	View closeButton;
	TextView textView;

	boolean readOnly;
	ChipListener chipListener;

	CharSequence text;

	public ContactChip(Context context) {
		this(context, null);
	}

	public ContactChip(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.contactChipStyle);
	}

	public ContactChip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The two-argument constructor takes its defaults from the contactChipStyle theme
		// attribute. The text is read before inflateViews so the inflated text view can show it at
		// once.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContactChip, defStyle, 0);

		text = a.getText(R.styleable.ContactChip_android_text);

		a.recycle();

		inflateViews(context);

	}


	private void inflateViews(Context context) {
		inflate(context, R.layout.widget_contact_chip, this);

		closeButton = findViewById(android.R.id.closeButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, close clicks do nothing.
					if (chipListener != null) {
						chipListener.onChipClose(ContactChip.this);
					}
				}
			});
		}

		textView = (TextView) findViewById(android.R.id.text1);
		if (textView != null) {
			textView.setText(text);
		}
	}

	public void setText(CharSequence text) {
		this.text = text;

		// A null text is still stored, but the shown text stays as it was.
		if (textView != null && text != null) {
			textView.setText(text);
		}
	}

	public void setIsReadOnly(boolean isReadOnly) {
		readOnly = isReadOnly;

		if (closeButton != null) {
			closeButton.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
		}
	}

	public void setChipListener(ChipListener listener) {
		chipListener = listener;
	}

	public interface ChipListener {
		public void onChipClose(ContactChip contactChip);
	}


}
