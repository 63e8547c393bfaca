/*
 * A clickable text span that, when tapped, hands the text it was built with to an optional
 * listener; a null listener makes taps do nothing.
 */
package com.aldevex.widgets;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan
{
    private String text;
    private OnLinkClickListener listener;

    public LinkSpan(String text, OnLinkClickListener listener)
    {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        if (listener != null)
        {
            listener.onLinkClick(text);
        }
    }

    public static interface OnLinkClickListener
    {
        public void onLinkClick(String text);
    }

}
