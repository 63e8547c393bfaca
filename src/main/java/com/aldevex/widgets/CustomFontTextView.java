package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontUtils;

/**
 * Text view that takes a font name and compat compound drawables from XML, and renders text
 * containing tags as HTML.
 */
public class CustomFontTextView extends AppCompatTextView {

	private static final String TAG = CustomFontTextView.class.getSimpleName();

	public CustomFontTextView(Context context) {
		super(context);
		applyCustomFont(context, null);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}

	public CustomFontTextView(
		Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(context, attrs);
	}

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

		// Must run before recycle, since it reads the same TypedArray.
		applyCompoundDrawables(context, array);

		array.recycle();
	}


	private void applyCompoundDrawables(Context context, TypedArray array) {
		Drawable drawableStart;
		Drawable drawableEnd;

		Drawable drawableTop = null;
		Drawable drawableBottom = null;

		// From API 21 the array inflates the drawables directly. Below that AppCompatResources
		// loads them, which also handles vector drawables there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawableStart = array.getDrawable(R.styleable.VectorDrawableButton_drawableStartCompat);
			drawableEnd = array.getDrawable(R.styleable.VectorDrawableButton_drawableEndCompat);
			drawableTop = array.getDrawable(R.styleable.VectorDrawableButton_drawableTopCompat);
			drawableBottom = array.getDrawable(R.styleable.VectorDrawableButton_drawableBottomCompat);
		} else {
			// -1 marks a missing attribute. Only ids above 1 are loaded; anything else gives no
			// drawable.
			int resId = array.getResourceId(R.styleable.VectorDrawableButton_drawableStartCompat, -1);
			drawableStart = resId > 1 ? AppCompatResources.getDrawable(context, resId) : null;

			resId = array.getResourceId(R.styleable.VectorDrawableButton_drawableEndCompat, -1);
			drawableEnd = resId > 1 ? AppCompatResources.getDrawable(context, resId) : null;

			resId = array.getResourceId(R.styleable.VectorDrawableButton_drawableTopCompat, -1);
			drawableTop = resId > 1 ? AppCompatResources.getDrawable(context, resId) : null;

			resId = array.getResourceId(R.styleable.VectorDrawableButton_drawableBottomCompat, -1);
			drawableBottom = resId > 1 ? AppCompatResources.getDrawable(context, resId) : null;
		}

		// The relative setter places start and end by the layout direction once it is resolved.
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this,
			drawableStart,
			drawableTop,
			drawableEnd,
			drawableBottom);
	}

	// this makes sure we process the source as Html when it contains tags, so they will automatically be parsed
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {

		// Null becomes empty text and spans are dropped. '.' also matches line breaks, so
		// multi-line text is parsed as HTML too.
		String htmlString = text == null ? "" : String.valueOf(text);

		if (!htmlString.matches("(?s).*\\<[^>]+>.*")) {
			// no tags were detected, just treat as text
			super.setText(htmlString, type);
		} else {
			// we have a few tags, let's assume this is Html that should be translated as such
			CharSequence textWithoutTags = Html.fromHtml(htmlString);
			super.setText(textWithoutTags, type);
		}
	}


}
