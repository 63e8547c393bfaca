/*
 * Shows a listing's large photos in a swipeable pager that starts at a given index, and reports
 * page changes and taps outside an image to the host activity. newInstance puts the annotation and
 * start index in the arguments. createContentView reads them, builds a PhotoPagerAdapter from the
 * annotation's image URLs, and wires up the pager and the close button. onAttach binds the
 * listener only if the activity implements PhotosListener, so both callbacks are optional.
 * getCurrentPhotoIndex reads the pager directly and returns -1 before the pager exists.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.WebImagePagerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.TouchImageView;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.ZoomViewPager;

import java.util.List;

public class ListingPhotosFragment extends BaseDialogFragment {

    /**
     * Callbacks the host activity may implement; onAttach binds them only when the activity
     * implements this interface.
     */
    public interface PhotosListener {
        /**
         * Called when a new photo has been selected by the user via swiping.
         *
         * @param index The index of the Photo that was selected.
         */
        void onPhotoSelected(int index);

        /**
         * Called when the user taps outside of the listing image.
         */
        void onOutsideImageTap();
    }

    public static final String TAG = ListingPhotosFragment.class.getSimpleName();

    /**
     * Stays null when the activity does not implement PhotosListener; every callback site checks
     * it before use.
     */
    PhotosListener listener;
    PhotoPagerAdapter adapter;

    /**
     * Null until createContentView runs with a non-null annotation, which is why
     * getCurrentPhotoIndex checks it.
     */
    ZoomViewPager viewPager;

    /**
     * The index is the zero-based position of the photo shown first; it is stored under
     * "editPhotoSelectedIndexConstant" and read back in createContentView.
     */
    public static ListingPhotosFragment newInstance(HomeAnnotation annotation, int index) {

        ListingPhotosFragment fragment = new ListingPhotosFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.aldevex.ANNOTATION", annotation);
        args.putInt("editPhotoSelectedIndexConstant", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeAnnotation annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");

        View view = inflater.inflate(R.layout.fragment_listing_detail_photos, container, false);
        // Without an annotation the inflated layout is returned as is, with no adapter, pager or
        // close-button wiring.
        if (view != null && annotation != null) {

            int photoIndex = getArguments().getInt("editPhotoSelectedIndexConstant");
            List<String> photoUrls = annotation.getImageUrls("l");
            // The URL list from the annotation backs the adapter that feeds the pager.
            adapter = new PhotoPagerAdapter(photoUrls);

            viewPager = (ZoomViewPager) view.findViewById(R.id.view_pager);
            viewPager.setAdapter(adapter);
            // Passing false jumps to the starting page without a smooth scroll. The page listener
            // is added afterwards, so this first jump does not call onPhotoSelected.
            viewPager.setCurrentItem(photoIndex, false);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Reports each newly selected page position to the host, if one is listening.
                    if (listener != null) {
                        listener.onPhotoSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            View close = view.findViewById(R.id.btn_close);
            if (close != null) {
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            // Closing goes through the activity's back handling, so the activity
                            // decides how the fragment is dismissed.
                            getActivity().onBackPressed();
                        }
                    }
                });
                // In ListingDetailsPhotosActivity the click handler is still set, but the button
                // is hidden.
                if (getActivity() instanceof ListingDetailsPhotosActivity) {
                    // Hide the close button inside the photos activity.
                    close.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that do not implement PhotosListener are accepted without error, and the listener
        // stays null.
        if (activity instanceof PhotosListener) {
            listener = (PhotosListener) activity;
        }
    }

    /**
     * Get's the index of the photo that is currently being viewed.
     *
     * @return The index of the photo currently being viewed.
     */
    public int getCurrentPhotoIndex() {
        // -1 means the pager has not been created yet; callers must handle it before using the
        // value as an index.
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * As an inner class, its page callbacks read the fragment's listener at tap time, so whichever
     * listener is attached then receives the event.
     */
    class PhotoPagerAdapter extends WebImagePagerAdapter {

        public PhotoPagerAdapter(List<String> photoUrls) {
            super(photoUrls, null);
        }

        @Override
        protected WebImage createImageView(Context context) {
            // Each page is a TouchImageView; FIT_CENTER keeps the whole photo visible with its
            // aspect ratio, and the loading_progress_bar drawable is set as its loading drawable.
            TouchImageView view = new TouchImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setLoadingDrawable(ContextCompat.getDrawable(context, R.drawable.loading_progress_bar));

            return view;
        }

        @Override
        public View createPageView(ViewGroup container, int position) {
            View view = super.createPageView(container, position);

            // The outside-tap hook is added only when the page view really is a TouchImageView,
            // which guards the cast.
            if (view instanceof TouchImageView) {
                TouchImageView image = (TouchImageView) view;
                image.setOnOutsideImageListener(new TouchImageView.OnOutsideImageListener() {
                    @Override
                    public void onOutsideImage() {
                        if (listener != null) {
                            listener.onOutsideImageTap();
                        }
                    }
                });
            }
            return view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Routing through createPageView gives every instantiated page the outside-tap hook;
            // the page view itself is returned as the page's key object.
            return createPageView(container, position);
        }
    }
}
