package com.renriro.composer.a.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.renriro.composer.a.b_2;

/**
 * The empty placeholder entry of the icon bar: no icon and no fragment.
 */
public class b extends b_2 {

    @Override
    public String getUniqueIdentifier() {
        return "empty";
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        return null;
    }
}
