package com.aldevex.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that provides support for
 * the android:layout_width="wrap_content" and
 * android:layout_height="wrap_content" attributes.
 * This behaves similar to a regular RecyclerView
 * with a LinearLayoutManager, however it will only
 * layout the needed items.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    /**
     * This is cached once for all instances. If the lookup or the set ever fails,
     * reflectionEnabled stays false for the rest of the process.
     */
    private static Field insetsDirtyField = null;
    private static boolean reflectionEnabled = true;

    /**
     * Holds the last measured child width [0] and height [1]. It is reused for every position that
     * is not measured.
     */
    private final int[] childSize = new int[2];
    /**
     * Seeds the size along the orientation axis until a child has been measured.
     */
    private int defaultSize = 100;
    private int overScrollMode = 0;
    private final Rect childBounds = new Rect();
    private final RecyclerView recyclerView;
    private boolean skipLayout;

    public WrapLinearLayoutManager(Context context) {
        super(context);

        // With no RecyclerView, the mode update at the end of measuring is skipped.
        recyclerView = null;
    }

    /**
     * @param recyclerView RecyclerView displayed by this LayoutManager
     */
    public WrapLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());

        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    public WrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        recyclerView = null;
    }

    public WrapLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);

        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    /**
     * A size of 0 with UNSPECIFIED lets the child choose its natural size along that axis.
     */
    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * If both specs are EXACTLY, the work is deferred to super. Otherwise, child sizes are summed
     * along the axis, and the cross size comes from the first child.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // See if we need to check horizontal and/or vertical
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        // An UNSPECIFIED axis has no limit, so there is no early stop or clamp on it.
        final boolean checkHorizontal = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean checkVertical = heightMode != View.MeasureSpec.UNSPECIFIED;

        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;

        final int unspecified = unspecifiedMeasureSpec();

        if (!exactWidth || !exactHeight) {
            // Seed the child size with a default
            setDefaultSize(widthSize, heightSize, getOrientation() == VERTICAL);

            // Accumulated content size
            int width = 0, height = 0;

            recycler.clear();

            int itemCount = state.getItemCount();
            int childCount = getItemCount();
            for (int i = 0; i < childCount; i++) {
                if (getOrientation() == VERTICAL) {
                    // While skipLayout is set, nothing is measured and the last childSize is added
                    // for every step.
                    if (!skipLayout) {
                        if (i < itemCount) {
                            measureChild(recycler, i, widthSize, unspecified, childSize);
                        } else {
                            // Positions at or past state.getItemCount() keep the previous
                            // childSize.
                            skipItem(i);
                        }
                    }

                    height += childSize[1];
                    if (i == 0) {
                        width = childSize[0];
                    }

                    // Stops once the total reaches the limit. With a 300px limit and 100px
                    // children, the loop ends after the third child.
                    if (checkVertical && height >= heightSize) {
                        break;
                    }
                } else {
                    if (!skipLayout) {
                        if (i < itemCount) {
                            measureChild(recycler, i, unspecified, heightSize, childSize);
                        } else {
                            skipItem(i);
                        }
                    }

                    width += childSize[0];
                    if (i == 0) {
                        height = childSize[1];
                    }

                    if (checkHorizontal && width >= widthSize) {
                        break;
                    }
                }
            }

            if (exactWidth) {
                width = widthSize;
            } else {
                // Adds getPaddingLeft() + getPaddingRight() to the content width, then clamps it
                // when bounded. For example, 250 + 20 with 260 available gives 260.
                width += getPaddingLeft() + getPaddingRight();
                if (checkHorizontal) {
                    width = Math.min(width, widthSize);
                }
            }

            if (exactHeight) {
                height = heightSize;
            } else {
                height += getPaddingTop() + getPaddingBottom();
                if (checkVertical) {
                    height = Math.min(height, heightSize);
                }
            }

            setMeasuredDimension(width, height);
            if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
                // Never when the content fits in the available space, otherwise always.
                final boolean fits = getOrientation() == VERTICAL
                        ? !checkVertical || height < heightSize
                        : !checkHorizontal || width < widthSize;
                ViewCompat.setOverScrollMode(recyclerView, fits ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
            }
        } else {
            // it's either FILL_PARENT or exact dp. no need to do the expensive measurement work.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    private void skipItem(int i) {
    }

    /**
     * Seeds only when both sizes are zero, which is the first pass or after a reset in
     * setOrientation(). The cross size becomes the available size and may be 0 under UNSPECIFIED.
     */
    private void setDefaultSize(int widthSize, int heightSize, boolean isVertical) {
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (isVertical) {
                childSize[0] = widthSize;
                childSize[1] = defaultSize;
            } else {
                childSize[0] = defaultSize;
                childSize[1] = heightSize;
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // If this runs during the superclass constructor, childSize is not yet assigned, and this
        // check covers that case.
        if (childSize != null) {
            // Clears the cached size when the value differs from getOrientation(), so the next pass
            // seeds it again.
            if (getOrientation() != orientation) {
                childSize[0] = 0;
                childSize[1] = 0;
            }
        }

        super.setOrientation(orientation);
    }

    /**
     * Measure a child view and store its measured width and height,
     * margins included.
     *
     * @param recycler         The recycler to use to fetch the child view for measurement
     * @param position         The child position to measure
     * @param parentWidthSpec  Available width passed on to the child measure spec
     * @param parentHeightSpec Available height passed on to the child measure spec
     * @param outSize          int array to put the measured size in
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int parentWidthSpec, int parentHeightSpec, int[] outSize) {
        View child;
        try {
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // The caller's outSize is left as it was, so the previous size is counted for this
            // position.
            return;
        }
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();

        // The used space includes the child's margins, so the child spec leaves room for them.
        int widthUsed = getPaddingLeft() + getPaddingRight();
        int heightUsed = getPaddingTop() + getPaddingBottom();

        widthUsed += lp.leftMargin + lp.rightMargin;
        heightUsed += lp.topMargin + lp.bottomMargin;

        // Flag the layout params via reflection before measuring.
        markInsetsDirty(lp);

        calculateItemDecorationsForChild(child, childBounds);
        int hDecor = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        int vDecor = getBottomDecorationHeight(child) + getTopDecorationHeight(child);

        int childWidthSpec = getChildMeasureSpec(
                parentWidthSpec,
                widthUsed + hDecor,
                lp.width,
                canScrollHorizontally());
        int childHeightSpec = getChildMeasureSpec(
                parentHeightSpec,
                heightUsed + vDecor,
                lp.height,
                canScrollVertically());
        child.measure(childWidthSpec, childHeightSpec);

        // The stored size includes margins. For example, a 200px width with 8px left and right
        // margins gives 216.
        outSize[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
        outSize[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;

        markInsetsDirty(lp);

        recycler.recycleView(child);
    }

    /**
     * A failure disables reflection for all instances, and later calls then do nothing.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (reflectionEnabled) {
            try {
                if (insetsDirtyField == null) {
                    insetsDirtyField = RecyclerView.LayoutParams.class
                            .getDeclaredField("mInsetsDirty");
                    insetsDirtyField.setAccessible(true);
                }
                insetsDirtyField.set(lp, true);
            } catch (NoSuchFieldException e) {
                disableReflection();
            } catch (IllegalAccessException e) {
                disableReflection();
            }
        }
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }

}
