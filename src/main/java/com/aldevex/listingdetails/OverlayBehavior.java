/*
 * Makes the CoordinatorLayout child it is attached to block touches to the views beneath it, by
 * answering blocksInteractionBelow with acceptsDependency, which returns true for every view.
 */
package com.aldevex.listingdetails;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

/**
 * Behavior whose view blocks interaction with the views below it.
 */
public class OverlayBehavior extends CoordinatorLayout.Behavior {

    @Override
    public boolean blocksInteractionBelow(CoordinatorLayout parent, View child) {
        // The child must be a ViewGroup, since the cast throws ClassCastException otherwise.
        return acceptsDependency(parent, (ViewGroup) child);
    }

    public boolean acceptsDependency(CoordinatorLayout parent, ViewGroup viewgroup) {
        return true;
    }
}
