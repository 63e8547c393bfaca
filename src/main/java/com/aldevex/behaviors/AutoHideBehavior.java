/*
 * Hides a FloatingActionButton while content scrolls down and shows it again when content scrolls
 * up, acting as its CoordinatorLayout behavior. CoordinatorLayout first asks onStartNestedScroll
 * whether to follow a scroll. Only accepted scrolls reach onNestedScroll, which uses the consumed
 * vertical distance and the button's current visibility to choose between hiding and showing.
 */
package com.aldevex.behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class AutoHideBehavior
        extends FloatingActionButton.Behavior
{
    public AutoHideBehavior()
    {
        super();
    }

    /**
     * Used when the behavior is named in a layout_behavior XML attribute; the attributes are not
     * read.
     */
    public AutoHideBehavior(Context context, AttributeSet attrs)
    {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes)
    {
        // Accepts a scroll only when its axes mask is exactly vertical. Any other mask, including
        // vertical combined with horizontal, is passed to the base class.
        boolean handledScroll = (nestedScrollAxes == View.SCROLL_AXIS_VERTICAL);
        if(!handledScroll)
        {
            handledScroll = super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
        }

        return handledScroll;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, final FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
    {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        if(dyConsumed > 0 && child.getVisibility() == View.VISIBLE)
        {
            // User scrolled down and the FAB is currently visible -> hide the FAB
            child.hide(new FloatingActionButton.OnVisibilityChangedListener()
            {
                @Override
                public void onHidden(FloatingActionButton fab)
                {
                    super.onShown(fab);
                    // INVISIBLE rather than GONE keeps the button receiving nested scroll calls,
                    // because CoordinatorLayout skips GONE children; otherwise the show branch
                    // below could never run.
                    fab.setVisibility(View.INVISIBLE);
                }
            });

        }
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE)
        {
            // User scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }
}
