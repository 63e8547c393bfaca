/*
 * Text field that swallows every back-key event before the input method sees it and reports each
 * release to an optional BackKeyListener. All other keys go through ActionEditText's handling.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class BackKeyEditText extends ActionEditText {

    public interface BackKeyListener {
        void onBackPressed();
    }

    private BackKeyListener listener;

    public BackKeyEditText(Context context) {
        super(context);
    }

    public BackKeyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(BackKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (listener != null && event.getAction() == KeyEvent.ACTION_UP) {
                listener.onBackPressed();
            }
            // Both press and release are consumed and super is skipped, so the inherited
            // ImeBackListener callback never runs for back and the input method does not receive
            // it.
            handled = true;
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }

        return handled;
    }
}
