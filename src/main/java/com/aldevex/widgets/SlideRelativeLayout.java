/*
 * Lets a RelativeLayout be offset by fractions of its own width and height, through setter and
 * getter pairs for each axis. With a size the fraction becomes a translation at once; without one
 * it is stored and a single pre-draw listener reapplies both stored fractions right before the
 * next draw.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlideRelativeLayout extends RelativeLayout {
	/**
	 * Each fraction times the matching dimension gives the translation, so 0 leaves the view in
	 * place and 1 shifts it by its full size.
	 */
	float xFraction = 0;
	float yFraction = 0;
	ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	public SlideRelativeLayout(Context context) {
		super(context);
	}

	public SlideRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setXFraction(float xFraction) {
		this.xFraction = xFraction;

		// Not laid out yet: apply the fraction just before the first draw
		if(getWidth() == 0) {
			// Both setters share this listener; it is kept after creation, so a second call before
			// layout only stores its value.
			if(preDrawListener == null) {
				preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself before reapplying so it runs once, and
						// returning true lets this frame draw.
						getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
						setXFraction(SlideRelativeLayout.this.xFraction);
						setYFraction(SlideRelativeLayout.this.yFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		} else {
			setTranslationX(getWidth() * xFraction);
		}
	}

	public float getXFraction() {
		return xFraction;
	}

	public void setYFraction(float yFraction) {
		this.yFraction = yFraction;

		if(getHeight() == 0) {
			if(preDrawListener == null) {
				preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
						setXFraction(SlideRelativeLayout.this.xFraction);
						setYFraction(SlideRelativeLayout.this.yFraction);
						return true;
					}
				};
				getViewTreeObserver().addOnPreDrawListener(preDrawListener);
			}
		} else {
			// For example a height of 300 px and a fraction of 1 moves the layout 300 px down,
			// fully below its own position.
			setTranslationY(getHeight() * yFraction);
		}
	}

	public float getYFraction() {
		return yFraction;
	}
}
