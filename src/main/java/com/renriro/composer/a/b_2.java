/*
 * Describes one composer input by its identifier and icon. findFragment looks the input's fragment
 * up using that identifier as the tag, so the fragment must be added under getUniqueIdentifier()
 * to be found again.
 */
package com.renriro.composer.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;

/**
 * One input of the composer's icon bar: its icon, its identifier and the fragment that shows it,
 * which is added under the identifier as its tag.
 */
public abstract class b_2 {

    public abstract String getUniqueIdentifier();

    public abstract Drawable getIconDrawable(Context context);

    /**
     * The input's fragment, or null when it is not in the fragment manager.
     */
    public c_2 findFragment(FragmentManager fragmentManager) {
        return (c_2) fragmentManager.findFragmentByTag(getUniqueIdentifier());
    }
}
