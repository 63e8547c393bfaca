/*
 * Extends the default item animator with a switch for add animations and a pass-through for change
 * animations, so the property list can update without motion.
 */
package com.aldevex.adapters.animators;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Item animator for the property list whose add and change animations can be switched off; with
 * them off, added rows appear and changed rows are rebound in place at once.
 */
public class PropertyItemAnimator extends DefaultItemAnimator {

    private boolean addAnimationsEnabled = true;

    public void setAddAnimationsEnabled(boolean enabled) {
        addAnimationsEnabled = enabled;
    }

    public void setChangeAnimationsEnabled(boolean enabled) {
        // With change animations off, the same holder is reused and rebound instead of
        // cross-fading an old and a new one.
        setSupportsChangeAnimations(enabled);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // Reporting the add as finished at once and returning false tells RecyclerView that no
        // animation is pending for this holder, so it is not left waiting.
        if (!addAnimationsEnabled) {
            dispatchAddFinished(holder);
            return false;
        }
        return super.animateAdd(holder);
    }
}
