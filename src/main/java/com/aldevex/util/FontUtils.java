package com.aldevex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Loads the app's bundled fonts.
 */
public class FontUtils {

    /**
     * Loads (once, then from Calligraphy's cache) the font file of that name under the fonts asset
     * folder. Returns null for an empty name or a font that cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        return TypefaceUtils.load(context.getAssets(), "fonts/" + fontName);
    }
}
