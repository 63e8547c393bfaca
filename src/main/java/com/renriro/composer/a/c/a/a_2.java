/*
 * The text arrives as an Editable, which the receiver can read or change.
 */
package com.renriro.composer.a.c.a;

import android.text.Editable;

/**
 * Receives the composer's text when the send button is pressed.
 */
public interface a_2 {
    void a(Editable text);
}
