/*
 * An autocomplete field that shows its suggestions as soon as it gains focus, even with no text
 * typed. It also reads optional start and end compound drawables from custom XML attributes and
 * keeps the keyboard's editor action instead of a plain enter key.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.aldevex.R;

public class InstantAutoCompleteView extends AppCompatAutoCompleteTextView {

    public InstantAutoCompleteView(Context context) {
        super(context);
    }

    public InstantAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    public InstantAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables(context, attrs);
    }

    /**
     * Without attrs (the code-only constructor) no drawables are set. On Lollipop and later the
     * drawables are read directly. Older versions read a resource id and load it through
     * AppCompatResources; an absent attribute yields -1, which gives null.
     */
    private void initDrawables(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        Drawable start;
        Drawable end;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.InstantAutoCompleteView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            start = ta.getDrawable(R.styleable.InstantAutoCompleteView_drawableStartCompat);
            end = ta.getDrawable(R.styleable.InstantAutoCompleteView_drawableEndCompat);
        } else {
            int startResourceId = ta.getResourceId(R.styleable.InstantAutoCompleteView_drawableStartCompat, -1);
            start = startResourceId > 1 ? AppCompatResources.getDrawable(context, startResourceId) : null;
            int endResourceId = ta.getResourceId(R.styleable.InstantAutoCompleteView_drawableEndCompat, -1);
            end = endResourceId > 1 ? AppCompatResources.getDrawable(context, endResourceId) : null;
        }
        // The relative setter is used, so start and end follow the layout direction once it is
        // resolved.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, start, null, end, null);
        // The TypedArray is recycled only after both drawables are read.
        ta.recycle();
    }

    /**
     * Empty text counts as enough to filter, so the full suggestion list can appear before any
     * character is typed; otherwise the normal threshold applies.
     */
    @Override
    public boolean enoughToFilter() {
        return TextUtils.isEmpty(getText()) || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // On gaining focus with an adapter set, filtering runs on the current text so suggestions
        // show without typing.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        final InputConnection ic = super.onCreateInputConnection(info);
        // The flag is cleared after super has filled in info, so the keyboard shows the configured
        // editor action rather than a newline key.
        info.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return ic;
    }
}
