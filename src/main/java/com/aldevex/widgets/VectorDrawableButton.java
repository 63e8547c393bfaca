/*
 * Turns four custom drawable attributes from XML into the button's compound drawables. On Lollipop
 * and later the TypedArray supplies the drawables directly. On older platforms each attribute is
 * read as a resource id and inflated through AppCompatResources, which can load vector drawables
 * there. The one-argument constructor has no attributes, so it sets no drawables.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.aldevex.R;

public class VectorDrawableButton extends AppCompatButton {


    public VectorDrawableButton(Context context) {
        super(context);
    }

    /**
     * Both attribute-taking constructors load the compound drawables after the superclass has
     * applied the standard TextView attributes.
     */
    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCompoundDrawables(context, attrs);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadCompoundDrawables(context, attrs);
    }

    /**
     * Does nothing when attrs is null. Any of the four sides left unset stays null, so that side
     * gets no drawable.
     */
    private void loadCompoundDrawables(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VectorDrawableButton);
            Drawable drawableLeft = null;
            Drawable drawableRight = null;
            Drawable drawableTop = null;
            Drawable drawableBottom = null;

            // Below Lollipop a.getDrawable is not used for these attributes; the resource id is
            // resolved and passed to AppCompatResources instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = a.getDrawable(R.styleable.VectorDrawableButton_drawableStartCompat);
                drawableRight = a.getDrawable(R.styleable.VectorDrawableButton_drawableEndCompat);
                drawableTop = a.getDrawable(R.styleable.VectorDrawableButton_drawableTopCompat);
                drawableBottom = a.getDrawable(R.styleable.VectorDrawableButton_drawableBottomCompat);
            } else {
                // The -1 default is returned when the attribute is absent. It fails the "> 1"
                // test, so no drawable is loaded for that side.
                int leftResId = a.getResourceId(R.styleable.VectorDrawableButton_drawableStartCompat, -1);
                if (leftResId > 1) {
                    drawableLeft = AppCompatResources.getDrawable(context, leftResId);
                }
                int rightResId = a.getResourceId(R.styleable.VectorDrawableButton_drawableEndCompat, -1);
                if (rightResId > 1) {
                    drawableRight = AppCompatResources.getDrawable(context, rightResId);
                }
                int topResId = a.getResourceId(R.styleable.VectorDrawableButton_drawableTopCompat, -1);
                if (topResId > 1) {
                    drawableTop = AppCompatResources.getDrawable(context, topResId);
                }
                int bottomResId = a.getResourceId(R.styleable.VectorDrawableButton_drawableBottomCompat, -1);
                if (bottomResId > 1) {
                    drawableBottom = AppCompatResources.getDrawable(context, bottomResId);
                }
            }

            // Start and end are set as relative sides. Once the layout direction is resolved, with an
            // RTL direction start is drawn on the right and end on the left.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this,
                    drawableLeft,
                    drawableTop,
                    drawableRight,
                    drawableBottom);
            // Returns the TypedArray to the framework; a must not be read after this call.
            a.recycle();
        }
    }

}
