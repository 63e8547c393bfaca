/*
 * Text input field whose keyboard keeps its enter action, because it clears the flag that hides
 * that action after the parent class has built the editor info.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class TextInputActionEditText extends TextInputEditText {

    public TextInputActionEditText(Context context) {
        super(context);
    }

    public TextInputActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The parent call fills outAttrs and may set the hiding flag, so the flag has to be
        // cleared after it returns or it would be set again.
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // clear IME_FLAG_NO_ENTER_ACTION so the editor action is shown on the keyboard
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return inputConnection;
    }
}
