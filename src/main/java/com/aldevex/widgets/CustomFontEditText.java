package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontUtils;

public class CustomFontEditText extends EditText {

	private static final String TAG = CustomFontEditText.class.getSimpleName();

	private boolean restoringState;

	public CustomFontEditText(Context context) {
		super(context);
		applyCustomFont(context, null);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	public CustomFontEditText(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

	/**
	 * Skipped in the layout editor and when the view is built in code without attributes. The
	 * typeface is applied only when FontUtils returns one.
	 */
	private void applyCustomFont(Context context, AttributeSet attrs) {
		//Use the Custom Typeface Attribute
		if (isInEditMode() || attrs == null) {
			return;
		}

		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

		String fontName = array.getString(R.styleable.CustomFontTextView_fontName);

		Typeface typeface = FontUtils.getTypeface(context, fontName);
		if (typeface != null) {
			setTypeface(typeface);
		}

		array.recycle();
	}


	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// Clearing this flag lets the keyboard show the editor action on the enter key, which
		// multi-line fields would otherwise suppress.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return conn;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The restored text is what the user typed, so it is set as it is, not read as Html.
		restoringState = true;
		super.onRestoreInstanceState(state);
		restoringState = false;
	}

	// this makes sure we process the source as Html when it contains tags, so they will automatically be parsed.
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {

		// Null becomes empty text, and any spans on the input are dropped by this conversion.
		String htmlString = text == null ? "" : String.valueOf(text);

		// Treated as HTML when a "<...>" pair appears. '.' also matches line breaks, so multi-line
		// text is parsed as HTML too.
		if (restoringState || !htmlString.matches("(?s).*\\<[^>]+>.*")) {
			// no tags were detected, or this is the user's own text coming back: just treat as text
			super.setText(htmlString, type);
		} else {
			// we have a few tags, let's assume this is Html that should be translated as such
			CharSequence textWithoutTags = Html.fromHtml(htmlString);
			super.setText(textWithoutTags, type);
		}
	}


}
