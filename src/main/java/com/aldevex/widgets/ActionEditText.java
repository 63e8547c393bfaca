/*
 * Text field that reports the back key to an optional ImeBackListener before the input method sees
 * it, and keeps the keyboard's action key visible. The listener is set with setImeListener.
 * onKeyPreIme calls it on each back-key release and then still lets the superclass handle the
 * event as usual.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {

    public interface ImeBackListener {
        public void onBackPressed(View v);
    }

    private ImeBackListener imeListener;

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImeListener(ImeBackListener imeBackListener) {
        this.imeListener = imeBackListener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show the field's configured IME
        // action instead of a plain enter key. The platform sets that flag for multi-line fields.
        int unset = ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttrs.imeOptions &= unset;
        return conn;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeListener != null) {
                imeListener.onBackPressed(this);
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

}
