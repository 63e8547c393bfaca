/*
 * Keeps a content view's bottom padding equal to the part of the display that lies below the
 * window's visible frame, such as the area the soft keyboard covers, and offers static calls to
 * hide or toggle the keyboard. On KitKat and later the constructor already registers the layout
 * listener on the decor view, so detachLayoutListener is what stops the padding updates.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper
{
    View decorView;
    View contentView;

    public KeyboardHelper(Activity activity, View contentView)
    {
        this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void attachLayoutListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detachLayoutListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    // pads the content view by the height hidden below the visible frame (e.g. by the soft keyboard)
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            // Example: with a display height of 1920 px and a visible frame bottom of 1100,
            // heightDiff is 820 and becomes the bottom padding. When the keyboard closes, the
            // bottom returns to 1920 and the padding is reset to 0.
            int heightDiff = decorView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
            if (heightDiff != 0)
            {
                // Padding is only set when it changes, because setPadding requests another layout
                // pass, which would fire this listener again. Note that setPadding also zeroes the
                // left, top and right padding.
                if (contentView.getPaddingBottom() != heightDiff)
                    contentView.setPadding(0, 0, 0, heightDiff);
            }
            else
            {
                if (contentView.getPaddingBottom() != 0)
                    contentView.setPadding(0, 0, 0, 0);
            }
        }
    };

    public static void hideKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown. The
            // view only supplies the context and must not be null.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
