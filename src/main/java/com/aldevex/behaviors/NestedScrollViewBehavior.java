/*
 * Adds a deferred fling to the app bar's nested scrolling. While content scrolls down in steps
 * that the app bar fully absorbs, onNestedPreScroll builds up a pending offset. When the scroll
 * stops, finishFling replays that offset as one fling on the remembered app bar. scrollEnabled
 * gates both the build-up and the replay, and the offset, last dy and app bar reference carry
 * state between callbacks of one gesture.
 */
package com.aldevex.behaviors;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import java.lang.ref.WeakReference;

public class NestedScrollViewBehavior extends AppBarLayout.Behavior
{
    boolean scrollEnabled;
    /**
     * The previous downward dy, compared with the next one to detect a jump in step size.
     */
    int lastDy;

    public void setScrollEnabled(boolean scrollEnabled)
    {
        this.scrollEnabled = scrollEnabled;
    }

    public NestedScrollViewBehavior(boolean scrollEnabled)
    {
        super();
        this.scrollEnabled = scrollEnabled;
    }

    int pendingOffset;
    /**
     * Held weakly so a detached app bar can be collected; finishFling checks that it is still
     * present.
     */
    WeakReference<AppBarLayout> flungAppBar;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed)
    {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed);

        if(dy < 0 || !scrollEnabled)
        {
            pendingOffset = 0;
        }
        else
        {
            // Accumulates only when the base class consumed all of dy and the step differs from
            // the last by more than 6. For example, lastDy 2 and dy 10 with consumed[1] 10 adds
            // 180.
            if(dy > 0 && consumed[1] == dy && Math.abs(lastDy - dy) > 6)
            {
                flungAppBar = new WeakReference<>(abl);
                pendingOffset += (dy * 18);
            }

            lastDy = dy;
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes)
    {
        if(scrollEnabled)
        {
            // While scrolling is enabled, calls onNestedFling with zero velocity at the start of
            // each gesture, before the base class decides whether to accept it.
            onNestedFling(parent, child, target, 0, 0, false);
        }

        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Routes onStopNestedScroll through finishFling, which always ends by calling
     * super.onStopNestedScroll.
     */
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target)
    {
        finishFling(coordinatorLayout, abl, target);
    }

    public void finishFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout abl, final View target)
    {
        if(scrollEnabled && pendingOffset > 0 && flungAppBar != null && flungAppBar.get() != null)
        {
            // pendingOffset is passed as the vertical fling velocity. All gesture state is then
            // cleared so the next stop does not replay it.
            onNestedFling(coordinatorLayout, flungAppBar.get(), target, 0, pendingOffset, false);
            pendingOffset = 0;
            lastDy = 0;
            flungAppBar = null;
        }

        super.onStopNestedScroll(coordinatorLayout, abl, target);
    }

}
