/*
 * Checked exception with a message and an optional title; getTitle returns "Error" when no title
 * or an empty title was given.
 */
package com.aldevex.exceptions;

import android.text.TextUtils;

public class AldeVexException extends Exception {
    private static final long serialVersionUID = -7156279983634923229L;

    private String mTitle;

    public AldeVexException(String msg) {
        super(msg);
    }

    public AldeVexException(String title, String msg) {
        super(msg);
        this.mTitle = title;
    }

    public String getTitle() {
        return TextUtils.isEmpty(mTitle) ? "Error" : mTitle;
    }
}
