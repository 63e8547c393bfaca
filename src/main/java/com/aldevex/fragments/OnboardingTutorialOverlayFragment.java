/*
 * Shows a three-page tutorial dialog in a ViewPager whose content depends on the "role" string
 * stored in the app preferences. createContentView creates the adapter from that role, wires the
 * next button to advance one page or dismiss on the last, and registers a page-change listener
 * that updates the button label and the dot indicator. The adapter inflates each page when the
 * pager asks for it, chooses the image, title and message by position and role index, and records
 * live page views by position.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;

public class OnboardingTutorialOverlayFragment extends BaseDialogFragment {
    public static final String TAG = OnboardingTutorialOverlayFragment.class.getSimpleName();

    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    TextView nextButton;
    RadioGroup indicatorGroup;

    public static OnboardingTutorialOverlayFragment newInstance() {
        OnboardingTutorialOverlayFragment f = new OnboardingTutorialOverlayFragment();
        // The alert style is set at creation, before the dialog builds its view.
        f.setAlertStyle(true);
        return f;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_onboarding_tutorial_overlay, container, false);
        if (content != null) {
            // A missing or unrecognised role reads as "" and ends up with roleIndex 0, the same as
            // "agent".
            final String role = BaseApplication.getAppPreferences().getString("role", "");

            nextButton = (TextView) content.findViewById(R.id.btn_next);
            indicatorGroup = (RadioGroup) content.findViewById(R.id.indicator_container);

            viewPager = (ViewPager) content.findViewById(R.id.view_pager);
            pagerAdapter = new TutorialPagerAdapter(role);

            if (nextButton != null) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager != null) {
                            int page = viewPager.getCurrentItem();
                            // getCount is always 3, so taps on pages 0 and 1 advance and a tap on
                            // page 2 dismisses; for example, page 1 moves to 2, then the next tap
                            // closes the dialog.
                            if (page < (pagerAdapter.getCount() - 1)) {
                                viewPager.setCurrentItem(++page);
                            } else {
                                dismiss();
                            }
                        }
                    }
                });
            }

            if (viewPager != null) {
                // Keeps the button label and the checked dot in step with whichever page is
                // selected, whether it was reached by swiping or by the next button.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) { }

                    @Override
                    public void onPageSelected(int position) {
                        updateNextButton(position);
                        updateIndicator(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                viewPager.setAdapter(pagerAdapter);
            }
        }
        return content;
    }

    void updateNextButton(int position) {
        if (nextButton != null && pagerAdapter != null) {
            // Only the last page, position 2 of 3, shows the start-searching label; every earlier
            // page shows next.
            if (position < (pagerAdapter.getCount() - 1)) {
                nextButton.setText(R.string.next);
            } else {
                nextButton.setText(R.string.start_searching);
            }
        }
    }

    void updateIndicator(int position) {
        if (indicatorGroup != null) {
            // Positions 0 to 2 map to the three dots; any other position leaves resId at 0, so the
            // current check is left unchanged.
            int resId = 0;
            if (position == 0) {
                resId = R.id.dot_1;
            } else if (position == 1) {
                resId = R.id.dot_2;
            } else if (position == 2) {
                resId = R.id.dot_3;
            }

            if (resId != 0) {
                indicatorGroup.check(resId);
            }
        }
    }

    class TutorialPagerAdapter extends PagerAdapter {
        /**
         * 0 covers agent and any unknown role, 1 is idxMember and 2 is listHubMember.
         */
        int roleIndex;
        /**
         * Holds the views currently instantiated, keyed by position; filled in instantiateItem and
         * cleared in destroyItem.
         */
        SparseArray<View> pageViews;

        public TutorialPagerAdapter(String role) {
            // Defaulting to 0 gives unknown roles the agent content.
            roleIndex = 0;

            if ("agent".equals(role)) {
                roleIndex = 0;
            } else if ("idxMember".equals(role)) {
                roleIndex = 1;
            } else if ("listHubMember".equals(role)) {
                roleIndex = 2;
            }

            pageViews = new SparseArray<>();
        }

        @Override
        public int getCount() {
            // The page count is fixed and does not depend on the role.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = LayoutInflater.from(container.getContext()).inflate(R.layout.view_onboarding_tutorial_overlay_page, container, false);

            // Starts from page one's resources, which positions 0 and 1 overwrite in part or in
            // full.
            int image = R.drawable.bg_tutorial_overlay_image_navigate;
            int title = R.string.page_one_title;
            int message = R.string.page_one_message;

            if (position == 0) {
                image = R.drawable.bg_tutorial_overlay_image_navigate;
                title = R.string.page_one_title;
                message = R.string.page_one_message;
            } else if (position == 1) {
                image = R.drawable.bg_tutorial_overlay_image_profile;
                title = R.string.page_two_title;

                // The listhub role replaces page two's image and title; for the message, agents
                // get their own text while idx and listhub share page_two_message.
                if (roleIndex == 2) { // listhub role
                    image = R.drawable.bg_tutorial_overlay_image_listhub_your_menu;
                    title = R.string.page_two_listhub_title;
                }

                if (roleIndex == 0) {
                    message = R.string.page_two_agent_message;
                } else {
                    message = R.string.page_two_message;
                }
            } else {
                // Reached for position 2. Agents get the agent title and message, idxMember gets
                // the consumer title with the idx message, and listHubMember gets the consumer
                // title with the listhub message.
                image = R.drawable.bg_tutorial_overlay_image_search_homes;
                title = R.string.page_three_consumer_title;

                if (roleIndex == 0) {
                    title = R.string.page_three_agent_title;
                    message = R.string.page_three_agent_message;
                } else {
                    if (roleIndex == 1) {
                        message = R.string.page_three_idx_message;
                    } else {
                        message = R.string.page_three_listhub_message;
                    }
                }
            }

            TextView titleView = (TextView) pageView.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
            }

            ImageView backgroundView = (ImageView) pageView.findViewById(R.id.hint_image);
            if (backgroundView != null) {
                backgroundView.setImageResource(image);
            }

            TextView messageView = (TextView) pageView.findViewById(R.id.message);
            if (messageView != null) {
                messageView.setText(message);
            }

            // The adapter adds the view to the container itself, and the returned view becomes the
            // key checked by isViewFromObject.
            container.addView(pageView);
            pageViews.put(position, pageView);
            return pageView;
        }

        // removes a page view from the pager and forgets it
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            pageViews.remove(position);
        }
    }
}
