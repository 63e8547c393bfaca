/*
 * Turns the app bar's scroll offset into one of three states and calls the abstract onStateChanged
 * only when the state differs from the last one seen. Zero offset means expanded, an offset within
 * collapseOffset pixels of the total scroll range counts as collapsed, and anything else is idle.
 * The state starts as IDLE, so an idle first offset fires nothing.
 */
package com.aldevex.listingdetails;

import android.support.design.widget.AppBarLayout;

/**
 * Reports when the app bar becomes expanded, collapsed or sits in between.
 */

public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    private State currentState = State.IDLE;
    private int collapseOffset;

    public AppBarStateChangeListener(int offset) {
        collapseOffset = offset;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // Example: with a scroll range of 300 and collapseOffset 50, offsets 0, -120 and -260 give
        // EXPANDED, IDLE and COLLAPSED; -250 is also collapsed since 250 >= 300 - 50.
        if (offset == 0) {
            if (currentState != State.EXPANDED) {
                onStateChanged(appBarLayout, State.EXPANDED);
            }
            currentState = State.EXPANDED;
        }
        else if(Math.abs(offset) >= appBarLayout.getTotalScrollRange() - collapseOffset) {
            if (currentState != State.COLLAPSED) {
                onStateChanged(appBarLayout, State.COLLAPSED);
            }
            currentState = State.COLLAPSED;
        }
        else {
            if (currentState != State.IDLE) {
                onStateChanged(appBarLayout, State.IDLE);
            }
            currentState = State.IDLE;
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}
