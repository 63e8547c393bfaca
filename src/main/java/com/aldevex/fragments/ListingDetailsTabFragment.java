/*
 * Shows one tab of listing details as a vertical stack of widget views inside a scrollable layout,
 * with a divider after each, and keeps the scroll offset across recreation. The tab arrives
 * through the arguments bundle set by newInstance, or after recreation through the state written
 * in onSaveInstanceState. createContentView then asks each widget to build its view. A scroll
 * listener keeps scrollPosition current, and a posted runnable restores that offset after layout
 * unless setScrollToTop asked for a reset. refreshWidget re-populates the commute-time widget in
 * the existing view without rebuilding the tab.
 */
package com.aldevex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.widgets.CommuteTimeWidget;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;

public class ListingDetailsTabFragment extends BaseDialogFragment {

    public static final String TAG = ListingDetailsTabFragment.class.getSimpleName();

    /**
     * The tab whose widgets are rendered; if it is null, createContentView adds no widgets.
     */
    ListingDetailsTab tab;
    /**
     * Last vertical scroll offset in pixels reported by the scroll listener; it is saved with the
     * instance state so it survives recreation.
     */
    int scrollPosition;
    /**
     * One-shot request to scroll to 0 instead of scrollPosition; the posted runnable clears it
     * after use, so it only affects the next createContentView.
     */
    boolean scrollToTop;

    /**
     * Stores the tab under "tab_widget", the same key that onCreate and onSaveInstanceState use.
     */
    public static ListingDetailsTabFragment newInstance(ListingDetailsTab tab) {

        ListingDetailsTabFragment fragment = new ListingDetailsTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("tab_widget", tab);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments so a restored fragment keeps its last
        // offset; a fresh one starts at 0.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getParcelable("tab_widget");
            scrollPosition = savedInstanceState.getInt("scroll_position");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                tab = args.getParcelable("tab_widget");
            }
            scrollPosition = 0;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_listing_detail_tab, container, false);
        if (view != null) {
            ViewGroup widgetContainer = (ViewGroup) view.findViewById(R.id.widget_container);
            if (widgetContainer != null && tab != null) {
                // Each widget view is followed by a divider, so the last widget gets one too; a
                // widget returning null adds nothing, not even a divider.
                for (ListingDetailsWidget widget : tab.getWidgets()) {
                    View widgetView = widget.createView(inflater);
                    if (widgetView != null) {
                        widgetContainer.addView(widgetView);
                        widgetContainer.addView(createDivider());
                    }
                }
            }

            // Scroll the content back to the top if the flag was set to true.
            if (view instanceof NestedScrollView) {
                // Posting defers the scroll until the view has been attached and laid out, so the
                // content has a height to scroll within.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // With scrollPosition 480 and scrollToTop false this scrolls to y=480;
                        // with scrollToTop true it goes to 0, and the flag resets so later
                        // recreations restore the saved offset again.
                        view.scrollTo(0, scrollToTop ? 0 : scrollPosition);
                        scrollToTop = false;
                    }
                });
                ((NestedScrollView) view).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Keeps scrollPosition current so onSaveInstanceState and the next
                        // createContentView use the latest offset.
                        scrollPosition = scrollY;
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("tab_widget", tab);
        outState.putInt("scroll_position", scrollPosition);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    public void setScrollToTop(boolean scroll) {
        scrollToTop = scroll;
    }

    /**
     * Acts only when the view exists and the matching widget is a CommuteTimeWidget. It refills
     * the existing view with id widget_commute_time in place; other widget types are ignored.
     */
    public void refreshWidget(WidgetType type) {
        if (getView() != null) {
            ListingDetailsWidget widget = findWidget(type);
            if (widget != null && widget instanceof CommuteTimeWidget) {
                View widgetView = getView().findViewById(R.id.widget_commute_time);
                if (widgetView != null) {
                    ((CommuteTimeWidget) widget).populateCommuteRows(widgetView);
                }
            }
        }
    }

    /**
     * Linear search that returns the first non-null widget of the given type, or null when there
     * is no tab or no match.
     */
    private ListingDetailsWidget findWidget(WidgetType type) {
        if (tab != null) {
            for (ListingDetailsWidget widget : tab.getWidgets()) {
                if (widget != null && widget.getWidgetType() == type) {
                    return widget;
                }
            }
        }
        return null;
    }

    private View createDivider() {
        View divider = new View(getActivity());
        divider.setBackgroundColor(Color.parseColor("#FFF7F7F7"));

        // The divider height reuses the normal_padding dimension, truncated to whole pixels, and
        // the divider spans the full container width.
        int margin = (int) BaseApplication.getAppResources().getDimension(R.dimen.normal_padding);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin));
        return divider;
    }
}
