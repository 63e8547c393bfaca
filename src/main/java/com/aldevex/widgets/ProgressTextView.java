/*
 * Shows a line of text in a TextSwitcher with an optional spinner beside it, styled from XML
 * attributes that fall back to a default text size and colour. The constructor reads those
 * attributes, then initView inflates the layout, applies colour and size to both text views and
 * the spinner, and sets the slide animations and layout transition. Text changes go through the
 * switcher so each one animates, and updateLoadingState toggles the spinner together with a new
 * text. onMeasure sizes the spinner to the switcher's height after each measure pass.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.aldevex.R;

public class ProgressTextView extends LinearLayout {

	protected TextSwitcher textSwitcher;
	protected ProgressBar spinner;

	/**
	 * Text read from XML once; setText does not change it, so setIsLoading always shows this value
	 * again.
	 */
	private CharSequence text;
	private float textSize;
	private int textColor;
	private int progressColor;

	public ProgressTextView(Context context) {
		this(context, null, R.attr.progressTextViewStyle);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.progressTextViewStyle);
	}

	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources res = context.getResources();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressTextView, defStyle, 0);

		text = a.getText(R.styleable.ProgressTextView_android_text);
		textSize = a.getDimension(R.styleable.ProgressTextView_android_textSize, res.getDimension(R.dimen.normal_text_size));
		textColor = a.getColor(R.styleable.ProgressTextView_android_textColor, ContextCompat.getColor(context, R.color.default_text));
		// Without its own attribute the spinner takes the text colour.
		progressColor = a.getColor(R.styleable.ProgressTextView_progressColor, textColor);
		boolean isLoading = a.getBoolean(R.styleable.ProgressTextView_isLoading, false);

		a.recycle();

		initView(context, isLoading);
	}

	protected void initView(Context context, boolean isLoading) {
		inflate(context, R.layout.widget_progress_text_view, this);

		textSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
		spinner = (ProgressBar) findViewById(R.id.progress_spinner);
		
		TextView original = (TextView) findViewById(R.id.original_text);
		original.setText(text);

		// Order matters: applyTextColor tints the spinner with the text colour, then
		// setProgressColor puts back the separate progress colour if one was given.
		applyTextColor();
		applyTextSize();
		setProgressColor(progressColor);

		// Passing false makes the new text slide in from the right and the old one leave toward
		// the left.
		Animation in = AnimationUtils.makeInAnimation(context, false);
		Animation out = AnimationUtils.makeOutAnimation(context, false);

		textSwitcher.setInAnimation(in);
		textSwitcher.setOutAnimation(out);

		// Only animate layout changes caused by views appearing
		LayoutTransition lt = new LayoutTransition();
		lt.disableTransitionType(LayoutTransition.APPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.disableTransitionType(LayoutTransition.DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGING);
		textSwitcher.setLayoutTransition(lt);

		setIsLoading(isLoading);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Keep the spinner square and as tall as the text
		if(spinner != null && textSwitcher != null) {
			ViewGroup.LayoutParams lp = spinner.getLayoutParams();
			// setLayoutParams requests another layout, so the spinner picks up this size on the
			// following pass.
			lp.width = textSwitcher.getMeasuredHeight();
			lp.height = textSwitcher.getMeasuredHeight();
			spinner.setLayoutParams(lp);
		}
	}

	private void setProgressColor(int color) {
		if(spinner != null) {
			Drawable pbDrawable = spinner.getIndeterminateDrawable();
			if(pbDrawable != null) {
				// 195 of 255 keeps the spinner partly translucent; SRC_IN replaces its colour
				// while keeping its shape.
				int alpha = 195;
				pbDrawable.setColorFilter(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void applyTextColor() {
		((TextView) findViewById(R.id.original_text)).setTextColor(textColor);
		((TextView) findViewById(R.id.loading_text)).setTextColor(textColor);
		// A new text colour also recolours the spinner, replacing any separate progress colour.
		setProgressColor(textColor);
	}

	private void applyTextSize() {
		((TextView)findViewById(R.id.original_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView)findViewById(R.id.loading_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	public void setText(CharSequence text) {
		if(textSwitcher != null) {
			textSwitcher.setText(text);
		}
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		applyTextColor();
	}

	public void setTextSize(int unit, int size) {
		// The size is kept in pixels; for example unit SP, size 14 and a scaled density of 2 gives
		// 28 px.
		textSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		applyTextSize();
	}

	public void setIsLoading(boolean isLoading) {
		updateLoadingState(isLoading, text);
	}

	public void updateLoadingState(boolean isLoading, CharSequence text) {
		if(spinner != null) {
			spinner.setVisibility(isLoading ? VISIBLE : GONE);
		}

		// The switcher animates even when the text is the same, since setText always swaps to its
		// next view.
		setText(text);
	}

}
