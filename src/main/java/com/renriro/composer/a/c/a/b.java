package com.renriro.composer.a.c.a;

import android.view.View;
import android.widget.EditText;

/**
 * Send button handler: passes the field's text to the callback, then empties the field.
 */
public class b implements View.OnClickListener {

    private final a_2 a;
    private final EditText b;

    public b(a_2 callback, EditText editText) {
        this.a = callback;
        this.b = editText;
    }

    @Override
    public void onClick(View v) {
        // The callback gets the live Editable rather than a String. Anything it needs must be read
        // during the call, because clear() empties that same object.
        a.a(b.getText()); //notify the callback first, so it gets the text before it is cleared.
        a();
    }

    void a() {
        b.getText().clear();
    }
}
