/*
 * Shows a listing's photos in a grid and expands a tapped photo into a detail pager fragment. A
 * tap animates the fragment container from the item's bounds to a centred full-size frame behind a
 * dimming mask and pushes ListingPhotosFragment onto the back stack. Back, Up, a mask tap or an
 * outside tap reverses the animation and pops the fragment 300 ms later. The open position is kept
 * as the container's tag, which is saved so that the detail view reopens after recreation. A
 * counter shows the total image count in the grid and "current/total" while a photo is open.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.adapters.WebImageAdapter;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.Locale;

public class ListingDetailsPhotosActivity extends BaseActivity
        implements WebImageAdapter.WebImageClickListener, ListingPhotosFragment.PhotosListener,
        WebImagePager.OnImageChangeListener {
    HomeAnnotation annotation;
    View fragmentContainer;
    View mask;
    RecyclerView photoList;
    /**
     * True from the start of the closing animation until it ends, so pager changes during the
     * collapse do not overwrite the counter.
     */
    boolean isClosing;
    int screenWidth;
    /**
     * Orientation captured once in onCreate; isPortrait and the grid and animation sizing all read
     * this value.
     */
    int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        orientationLocked = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_details_photos);
        setTitle(null);

        // Check for annotation and assign to member variable.
        annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        if (annotation == null) {
            // The activity cannot work without a listing, so a missing extra fails fast here.
            throw new RuntimeException("An annotation must be passed to " +
                    getClass().getSimpleName());
        }

        orientation = getResources().getConfiguration().orientation;

        // Get physical width of screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Shows the total only; "n/total" appears once a photo is opened.
        setImageCountText(annotation.getImageCount());

        setupGrid();

        // Setup toolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Adjust toolbar for lollipop and later systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final View content = findViewById(android.R.id.content);

                android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(content, new android.support.v4.view.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v,
                                WindowInsetsCompat insets) {
                        int topInset = insets.getSystemWindowInsetTop();

                        // Set the toolbar's top margin to the status bar height.
                        FrameLayout.LayoutParams toolbarParams =
                                (FrameLayout.LayoutParams) toolbar.getLayoutParams();
                        // Assigns rather than adds the inset, so the result is the status bar
                        // height whatever margin was set before.
                        toolbarParams.topMargin = topInset;
                        toolbar.setLayoutParams(toolbarParams);

                        // Offset recycler view to be below translucent status bar.
                        photoList.setPadding(0, topInset, 0, 0);
                        photoList.setClipToPadding(false);

                        // Unregister so the insets are only applied once.
                        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(content, null);

                        return insets;
                    }
                });
            }
        }

        mask = findViewById(R.id.mask);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fragmentContainer = findViewById(R.id.fragment_container);
    }

    /**
     * In portrait: two columns with 3 px side spacing. In landscape: as many columns as fit the
     * minimum item width with no spacing; for example 1920 px / 300 px gives 6 columns.
     */
    private void setupGrid() {
        int spanCount;
        int spacing;
        if (isPortrait()) {
            spanCount = 2;
            spacing = 3;
        } else {
            int itemWidth = getResources().getDimensionPixelSize(
                    R.dimen.photo_gallery_minimum_width);
            spanCount = screenWidth / itemWidth;
            spacing = 0;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        if (isPortrait()) {
            // Every third item spans the full row.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Positions 0, 3, 6 and so on take both columns, and the two positions after
                    // each share a row, giving a pattern of one wide photo and then two half-width
                    // photos.
                    return (position % 3 == 0 ? 2 : 1);
                }
            });
        }
        photoList = (RecyclerView) findViewById(R.id.photo_list_view);
        photoList.setHasFixedSize(true);
        photoList.setLayoutManager(layoutManager);

        int spacingVertical = (int) getResources().getDimension(
                R.dimen.photo_list_item_margin);
        photoList.addItemDecoration(
                new GridSpacingItemDecoration(spacing, spanCount, spacingVertical));

        WebImageAdapter adapter = new WebImageAdapter(annotation.getImageUrls("m"), this);
        photoList.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tag is null until a photo is first opened and -1 after one is closed, so a closed
        // detail view still saves -1.
        if (fragmentContainer.getTag() != null) {
            outState.putInt("selectedItem", (Integer) fragmentContainer.getTag());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("selectedItem")) {
            final int savedPosition = savedInstanceState.getInt("selectedItem");

            //show photo detail
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showPhotoDetail(savedPosition);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A visible mask is what marks the detail view as open.
        if (mask.getVisibility() == View.VISIBLE) {
            hidePhotoDetail();
            // The pop waits 300 ms, the length of the transition, so the fragment stays in place
            // while the container collapses. The catch covers a pop attempted after state has been
            // saved.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getFragmentManager().popBackStack();
                        fragmentContainer.setTag(-1);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            }, 300);

            setImageCountText(annotation.getImageCount());
        } else {
            super.onBackPressed();
        }
    }

    boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onImageClick(WebImage item, int position) {
        // Sets the tag and starts the expand animation before the fragment transaction is
        // committed.
        showPhotoDetail(position);

        ListingPhotosFragment photosFragment = ListingPhotosFragment.newInstance(annotation,
                position);
        getFragmentManager().beginTransaction()
                .replace(
                        R.id.fragment_container, photosFragment,
                        ListingPhotosFragment.TAG)
                .addToBackStack(null)
                .commit();

        // Write initial value to image count textview.
        showImageCount(position, annotation.getImageCount());
    }

    @Override
    public void onOutsideImageTap() {
        onBackPressed();
    }

    @Override
    public void onPhotoSelected(int newPosition) {
        // Image is being changed via interaction with detail fragment, update counter.
        showImageCount(newPosition, annotation.getImageCount());
    }

    @Override
    public void onImageChanged(WebImagePager pager, int newPosition) {
        // Ignored while closing so the counter keeps the total that onBackPressed has just
        // written.
        if (!isClosing) {
            showImageCount(newPosition, annotation.getImageCount());
        }
    }

    public void showImageCount(int currentPosition, int imageCount) {
        TextView textView = (TextView) findViewById(R.id.image_count_text);
        textView.setText(String.format(Locale.US, "%d/%d", currentPosition + 1, imageCount));
    }

    public void setImageCountText(int imageCount) {
        TextView textView = (TextView) findViewById(R.id.image_count_text);
        textView.setText(String.valueOf(imageCount));
    }

    /**
     * Animate to and show the photo detail page.
     */
    protected void showPhotoDetail(final int position) {
        fragmentContainer.setTag(position);
        fragmentContainer.setAlpha(1.0f);
        mask.setVisibility(View.VISIBLE);

        AnimatorSet set = animatePhotoTransition(position, true, true);
        // No animation means the grid item is not laid out, so the open state is undone: mask
        // hidden, back stack popped immediately and the tag reset to -1.
        if (set == null) {
            mask.setVisibility(View.GONE);
            getFragmentManager().popBackStackImmediate();
            fragmentContainer.setTag(-1);
        }
    }

    /**
     * Collapse the photo detail panel.
     */
    private void hidePhotoDetail() {
        isClosing = true;

        // Unboxes the tag, so this needs an earlier showPhotoDetail to have stored a position.
        final int position = (Integer) fragmentContainer.getTag();
        ListingPhotosFragment fragment = currentDetailFragment();
        boolean photosFragmentAvailable = fragment != null;

        int fragmentPhotoIndex = -1;
        if (photosFragmentAvailable) {
            fragmentPhotoIndex = fragment.getCurrentPhotoIndex();
        }

        // The full-scale collapse runs only if the pager still shows the grid photo that was
        // opened. After paging elsewhere the container just fades, since the grid item's bounds
        // would not match the photo on screen.
        AnimatorSet set = animatePhotoTransition(position, false,
                position == fragmentPhotoIndex);
        // With no animation the mask is hidden at once; otherwise hiding it and clearing isClosing
        // wait for the animation's end.
        if (set == null) {
            mask.setVisibility(View.GONE);
        } else {
            // Hide the mask after animations complete.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mask.setVisibility(View.GONE);
                    isClosing = false;
                }
            });
        }
    }

    /**
     * Gets the target image from the recycler view and moves to/from
     * it, fades the mask view, and morphs the container view.
     * <p>
     * This animation is inverted if the boolean entering is false.
     * </p>
     *
     * @param position      The position of the image in the recycler view.
     * @param entering      True if the transition should be entering photo detail.
     * @param showFullScale True to move and resize the container between the grid item and
     *                      full size, false to only fade it.
     * @return the animator which controls the transition if it was produced.
     */
    private AnimatorSet animatePhotoTransition(int position, boolean entering, boolean showFullScale) {
        // Returns null when the adapter position has no bound view holder, such as an item
        // scrolled off screen or not yet laid out.
        RecyclerView.ViewHolder holder = photoList.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return null;
        }

        View v = holder.itemView;

        // Recycler view item dimensions and position.
        int entranceWidth = v.getWidth();
        // The full-size frame fills the screen width in portrait. In landscape it is about 4:3 of
        // the grid height: a 900 px grid gives 1199 px, centred at (1920 - 1199) / 2 = 360 px.
        int targetWidth = isPortrait()
                ? screenWidth : (int) (photoList.getHeight() * 1.3333);
        int entranceHeight = v.getHeight();
        int targetHeight = photoList.getHeight();
        int entranceTop = v.getTop();
        // targetHeight equals the grid height, so this is always (h - h) / 2 = 0.
        int targetTop = (photoList.getHeight() - targetHeight) / 2;
        int entranceLeft = v.getLeft();
        int targetLeft = isPortrait() ? 0 : (screenWidth - targetWidth) / 2;

        // Translation values.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(fragmentContainer, "translationX",
                entering ? entranceLeft : targetLeft,
                entering ? targetLeft : entranceLeft);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(fragmentContainer, "translationY",
                entering ? entranceTop : targetTop,
                entering ? targetTop : entranceTop);

        // Transparency values.
        ObjectAnimator alphaContainer = ObjectAnimator.ofFloat(fragmentContainer,
                "alpha", entering ? 0.0f : 1.0f, !entering ? 0.0f : 1.0f);
        // The mask fades between fully transparent and 0.85 alpha, in a direction set by entering.
        ObjectAnimator alphaMask = ObjectAnimator.ofFloat(mask,
                "alpha", entering ? 0.0f : 0.85f, !entering ? 0.0f : 0.85f);

        // Width animation.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(
                entering ? entranceWidth : targetWidth,
                !entering ? entranceWidth : targetWidth);
        widthAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams params =
                                fragmentContainer.getLayoutParams();
                        params.width = (int) animation.getAnimatedValue();
                        fragmentContainer.setLayoutParams(params);
                    }
                });
        // Height animation.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(
                entering ? entranceHeight : targetHeight,
                !entering ? entranceHeight : targetHeight);
        heightAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams params =
                                fragmentContainer.getLayoutParams();
                        params.height = (int) animation.getAnimatedValue();
                        fragmentContainer.setLayoutParams(params);
                    }
                });

        // Create and run the animator set.
        AnimatorSet set = new AnimatorSet();
        // 300 ms matches the delay in onBackPressed before the detail fragment is popped.
        set.setDuration(300);

        // The full-scale path moves and resizes the container without fading it, relying on the
        // alpha set in showPhotoDetail. The fade path changes only the mask and container alpha,
        // leaving size and position as they were.
        if (showFullScale) {
            set.playTogether(translationX, translationY, alphaMask, widthAnimator, heightAnimator);
        } else {
            set.playTogether(alphaMask, alphaContainer);
        }
        set.start();

        return set;
    }

    private ListingPhotosFragment currentDetailFragment() {
        return (ListingPhotosFragment) getFragmentManager().findFragmentByTag(
                ListingPhotosFragment.TAG);
    }
}
