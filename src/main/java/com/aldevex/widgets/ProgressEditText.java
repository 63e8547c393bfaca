/*
 * Wraps an EditText declared as a child in XML and overlays two views added at inflate time on its
 * right edge: a tinted indeterminate spinner, hidden at first, and a clear button that empties the
 * field. A text watcher debounces typing through the shared handler and reports a search once at
 * least three characters stay unchanged for 200 ms, or reports a clear at once when the text
 * becomes empty. setProgressShown cross-fades between the clear button and the spinner, and the
 * setters forward to the wrapped EditText, so onFinishInflate must have run before any of them.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.ViewUtils;

public class ProgressEditText extends RelativeLayout {
	EditText editText;
	ImageView clearButton;
	ProgressBar progressBar;
	/**
	 * One handler is shared by the debounce in setTextChangeListener and by
	 * cancelPendingCallbacks, so cancelling there also drops a search still waiting to fire.
	 */
	Handler handler = new Handler();

	/**
	 * Set when a search is scheduled and cleared only when the text is emptied; a search that has
	 * already been reported leaves it true.
	 */
	boolean searching;
	/**
	 * Last state passed to setProgressShown, used to skip cross-fades that would change nothing.
	 */
	boolean progressShown;

	public interface TextSearchListener {
		public void onTextSearch(String query);
		public void onCleared();
	}

	public ProgressEditText(Context context) {
		super(context);
	}

	public ProgressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public ProgressEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if(v instanceof EditText) {
				editText = (EditText)v;
				break;
			}
		}

		if(editText == null) {
			throw new RuntimeException("ProgressEditText must wrap an EditText");
		}

		// Leave room on the right for the progress spinner / clear button
		editText.setPadding(editText.getPaddingLeft(),
		                    editText.getPaddingTop(),
		                    getResources().getDimensionPixelSize(R.dimen.progress_dimension),
		                    editText.getPaddingBottom());

		// Both overlay views are added after the XML children, so in this RelativeLayout they are
		// drawn above the EditText they sit over.
		initProgressBar();
		addView(progressBar);

		initClearButton();
		addView(clearButton);
	}

	public void setTextChangeListener(final TextSearchListener listener) {
		editText.addTextChangedListener(new TextWatcher() {

			// True while a delayed search is queued, so the next keystroke knows to remove it
			// before posting a new one.
			boolean pending = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Debounce: only the latest text is reported after a short delay
				if(pending) {
					// Passing null removes every callback and message on the handler, not just the
					// last search.
					handler.removeCallbacksAndMessages(null);
				}
				// Example: typing "c", "ca", "cat" posts only on "cat"; if "cats" follows within
				// 200 ms, the "cat" search is removed and only "cats" is reported. Lengths 1 and 2
				// post nothing, though a queued search is still removed above.
				if(s.length() > 2) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onTextSearch(s.toString());
							pending = false;
						}
					}, 200);
					pending = true;
					searching = true;
				} else if(s.length() == 0) {
					listener.onCleared();
					pending = false;
					searching = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void clearComposition() {
		editText.clearComposingText();
	}

	public void cancelPendingCallbacks() {
		handler.removeCallbacksAndMessages(null);
	}

	private void initClearButton() {
        clearButton = new ImageView(getContext());
		clearButton.setScaleType(ImageView.ScaleType.CENTER);
		clearButton.setImageResource(R.drawable.edit_text_clear_button);

		LayoutParams clearParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clearParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearButton.setLayoutParams(clearParams);

		// The same padding on all four sides enlarges the touch area around the centred image.
		int padding = getResources().getDimensionPixelSize(R.dimen.clear_padding);
		clearParams.rightMargin = getRightMargin();

		clearButton.setPadding(padding, padding, padding, padding);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher with an empty string, which calls onCleared
				// on any listener set through setTextChangeListener.
				editText.setText("");
			}
		});
	}

	private void initProgressBar() {
		progressBar = new ProgressBar(getContext());
		progressBar.setIndeterminate(true);

		int progressDimen = getResources().getDimensionPixelSize(R.dimen.progress_dimension);
		LayoutParams progressParams = new LayoutParams(progressDimen, progressDimen);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.rightMargin = getRightMargin();
		progressBar.setLayoutParams(progressParams);

		int progressPadding = getResources().getDimensionPixelSize(R.dimen.progress_padding);
		progressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);

		Drawable pbDrawable = progressBar.getIndeterminateDrawable();
		if(pbDrawable != null) {
			int primaryColor = ContextCompat.getColor(getContext(), R.color.primary_color);
			// 220 of 255 keeps the spinner slightly translucent; SRC_ATOP tints only the
			// drawable's own opaque pixels with the primary colour.
			int alpha = 220;
			pbDrawable.setColorFilter(Color.argb(alpha,
			                                     Color.red(primaryColor),
			                                     Color.green(primaryColor),
			                                     Color.blue(primaryColor)),
			                          PorterDuff.Mode.SRC_ATOP);
		}
		// Starts hidden so the clear button shows first; setProgressShown swaps them.
		progressBar.setVisibility(View.GONE);
	}

	private int getRightMargin() {
		return getResources().getDimensionPixelSize(R.dimen.small_padding);
	}

	public Editable getText() {
		return editText.getText();
	}

	public boolean isSearching() {
		return searching;
	}

	/**
	 * Replaces the built-in listener that empties the text, so a caller wanting that must do it
	 * itself.
	 */
	public void setClearButtonClickListener(OnClickListener listener) {
		clearButton.setOnClickListener(listener);
	}

	public void setCompoundDrawables(int left, int top, int right, int bottom) {
		editText.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	public void setClearButtonVisible(boolean visible) {
		if(visible) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}

	public void setProgressShown(boolean show) {
		if(show != progressShown) {
			if(show) {
				ViewUtils.crossFade(clearButton, progressBar);
			} else {
				ViewUtils.crossFade(progressBar, clearButton);
			}

			progressShown = show;
		}
	}

}
