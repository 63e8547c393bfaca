/*
 * Builds a listing header: a swipeable photo pager with a position counter, price and address
 * text, an optional price-drop badge and a row of label columns. setupPhotoPager wires the pager
 * and counter and creates the adapter that showPriceChange later fills with large image URLs, so
 * it has to run first. While the user swipes, the address, price wrapper, gradient and title views
 * fade out, and they fade back in two seconds after scrolling ends. hideUntil, fadeEndTime and
 * autoShowTime are shared timestamps that keep overlapping hide and show requests from fighting.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.WebImagePagerAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Photo header view with address and price overlays.
 */
public class HeaderView extends FrameLayout
{
    /**
     * Wall-clock millisecond times: hideUntil is set 300 ms past a hide and reset to 0 after a
     * fade-in, fadeEndTime marks when the last fade-in ends, and autoShowTime is the earliest
     * moment a pending fade-in may run.
     */
    protected long hideUntil, fadeEndTime, autoShowTime;
    /**
     * True between hideOverlay and the next showOverlay, so each scroll hides once and shows once.
     */
    protected boolean hidden;
    private TextView photoCounter;
    private View titleView;
    WebImagePagerAdapter photoAdapter;

    public HeaderView(Context context)
    {
        this(context, null, R.attr.headerViewStyle);
    }

    public HeaderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.headerViewStyle);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context)
    {
        inflate(context, R.layout.view_detail_widget_header, this);
    }

    /**
     * Does nothing without a counter or a header_image pager; the adapter starts with only the
     * primary image URL until showPriceChange supplies the full list.
     */
    public void setupPhotoPager(TextView photoCounter, final HomeAnnotation annotation)
    {
        if (photoCounter != null)
        {
            this.photoCounter = photoCounter;

            ViewPager pager = (ViewPager)findViewById(R.id.header_image);
            if (pager != null)
            {
                final int numPhotos = annotation.getImageCount();
                List<String> urls = new ArrayList<>();
                urls.add(annotation.getImageUrl());

                WebImagePagerAdapter.PagerListener listener = null;

                // Without photos the listener stays null, so taps open no viewer and scrolling
                // leaves the overlay alone.
                if(numPhotos > 0)
                {
                    listener = new WebImagePagerAdapter.PagerListener()
                    {
                        @Override
                        public void onPageClick(View v, int pos)
                        {
                            Intent intent = new Intent(getContext(), ListingDetailsPhotosActivity.class);
                            intent.putExtra("com.aldevex.ANNOTATION", annotation);
                            getContext().startActivity(intent);
                            HsAnalytics.logEvent("ldp", "open photo viewer", null, null, null, annotation);
                        }

                        @Override
                        public void onPageChanged(int pos, int total)
                        {
                            // Pager positions are zero-based while the counter is one-based, so
                            // page 0 of 12 shows 1/12.
                            updatePhotoCounter(pos + 1, total);
                        }

                        @Override
                        public void onPageScrollStarted(int position)
                        {
                            if (!hidden) hideOverlay();
                        }

                        @Override
                        public void onPageScrollEnded(int state)
                        {
                            if (hidden)
                            {
                                showOverlay();
                            }
                        }
                    };
                }

                photoAdapter = new WebImagePagerAdapter(urls, listener);
                // The adapter is also registered as the page change listener, so it receives the
                // pager's scroll and page events itself.
                pager.addOnPageChangeListener(photoAdapter);
                pager.setAdapter(photoAdapter);
                if(numPhotos > 0)
                {
                    updatePhotoCounter(1, numPhotos);
                }else
                {
                    photoCounter.setVisibility(INVISIBLE);
                }
            }
        }
    }

    protected void updatePhotoCounter(int pos, int total)
    {
        // For example, pos 3 and total 12 give "3/12".
        String msg = String.format(Locale.getDefault(), "%s/%s", pos, total);
        photoCounter.setText(msg);
    }

    public void setPriceAndAddress(HomeAnnotation annotation)
    {
        TextView priceTv = (TextView)findViewById(R.id.header_price);
        if (priceTv != null)
        {
            priceTv.setText(annotation.getPriceText());
        }

        TextView addressTv = (TextView)findViewById(R.id.header_address);
        if(addressTv != null)
        {
            addressTv.setText(annotation.getAddress());
        }
    }

    public void showPriceChange(HeaderWidget widget, HomeAnnotation annotation)
    {
        TextView priceChangeTv = (TextView)findViewById(R.id.header_price_changed);
        if (priceChangeTv != null)
        {
            final String msg = widget.getPriceDrop();
            // A null price drop skips all badge styling and leaves its visibility unchanged.
            if(msg != null)
            {
                Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.bg_price_change);
                // SRC_IN keeps the drawable's shape and replaces its colors with the filter color.
                d.setColorFilter(new PorterDuffColorFilter(0xFFE53935, PorterDuff.Mode.SRC_IN));
                priceChangeTv.setBackground(d);
                priceChangeTv.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.icv_arrow_down_white), null, null, null);
                priceChangeTv.setText(msg);
                priceChangeTv.setVisibility(VISIBLE);
            }
        }

        ViewPager pager = (ViewPager)findViewById(R.id.header_image);
        if (pager != null)
        {
            // Swaps in the large ("l") image URLs while keeping the page the user is on; this
            // relies on photoAdapter having been created by setupPhotoPager.
            photoAdapter.updateUrls(pager.getCurrentItem(), annotation.getImageUrls("l"));
        }

        // Labels come from the widget and are rebuilt on every call.
        setLabels(widget.getLabels());
    }

    public void setTitleView(View view)
    {
        titleView = view;
    }

    public void showOverlay()
    {
        // titleView may still be null if setTitleView was never called; fadeIn skips null views.
        fadeIn(findViewById(R.id.header_address),
            findViewById(R.id.header_price_wrapper),
            findViewById(R.id.top_black_gradient),
            titleView);
        hidden = false;
    }

    /** Fades the views back in after a 2 second delay, unless hidden again meanwhile. */
    private void fadeIn(final View... views)
    {
        // Each call pushes autoShowTime forward, so an earlier pending runnable finds it still in
        // the future and does nothing, and only the latest request fades the views in.
        autoShowTime = System.currentTimeMillis() + 2000;
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // hideUntil also holds the fade-in back until 300 ms after the last fade-out
                // began.
                if (hideUntil <= System.currentTimeMillis() && autoShowTime <= System.currentTimeMillis())
                {
                    // fadeOut reads this to start from the partly faded-in alpha if it interrupts.
                    fadeEndTime = System.currentTimeMillis() + 300;

                    for (final View v: views)
                    {
                        if (v != null)
                        {
                            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                            anim.setDuration(300);
                            anim.setFillAfter(true);
                            v.startAnimation(anim);
                        }
                    }

                    // Clearing hideUntil re-arms fadeOut, which animates only while hideUntil is 0
                    // or less.
                    hideUntil = 0;
                }
            }

        }, 2000);
    }

    public void hideOverlay()
    {
        fadeOut(findViewById(R.id.header_address), 
            findViewById(R.id.header_price_wrapper), 
            findViewById(R.id.top_black_gradient),
            titleView);
        // Set after fadeOut so that call still sees the old value; a second hideOverlay before the
        // next fade-in finds it positive and skips animating.
        hideUntil = System.currentTimeMillis() + 300;
        hidden = true;
    }

    private void fadeOut(final View... views)
    {
        if (hideUntil <= 0)
        {
            // Starts from an estimated current alpha: with 150 ms of fade-in left, alpha is 1 -
            // 0.15 = 0.85 and the fade-out lasts 255 ms; once the fade-in has ended the negative
            // gap clamps to 0, giving alpha 1 and 300 ms.
            float alpha = (fadeEndTime - System.currentTimeMillis()) / 1000f;
            alpha = 1 - (alpha < 0 ? 0 : alpha);

            for (final View v: views)
            {
                if (v != null)
                {
                    // Cancels any running fade-in so the new animation starts from the computed
                    // alpha.
                    v.clearAnimation();
                    AlphaAnimation anim = new AlphaAnimation(alpha, 0f);
                    anim.setDuration((long)(300 * alpha));
                    // Fill-after keeps the views transparent once the animation ends, until a
                    // fade-in replaces it.
                    anim.setFillAfter(true);
                    v.startAnimation(anim);
                }
            }
        }
    }

    private void setLabels(List<Pair<String, String>> labels)
    {
        LinearLayout container = (LinearLayout)findViewById(R.id.labels_container);
        if (container != null)
        {
            // Removes columns from an earlier call so repeated updates don't stack labels.
            container.removeAllViews();

            int padding  = getResources().getDimensionPixelSize(R.dimen.small_padding);
            // One params instance is shared by every column and text view; all wrap their content
            // and center in their parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            float columnMult = 1;
            // With one or two labels each column gets half again the minimum width: at 8 px
            // padding that is 144 px instead of 96 px.
            if (labels.size() < 3)
            {
                columnMult = 1.5f;
            }

            for (Pair<String, String> tuple: labels)
            {
                LinearLayout column = new LinearLayout(getContext());
                column.setMinimumWidth((int)(12 * padding * columnMult));
                column.setPadding(padding, 0, padding, 0);
                column.setOrientation(LinearLayout.VERTICAL);
                column.setLayoutParams(params);

                TextView tv = new TextView(getContext());
                tv.setLayoutParams(params);
                // Each pair becomes a column with first in large text above second in smaller,
                // lighter text.
                tv.setText(tuple.first);
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
                // Dimensions are already in pixels, so the size is set in PX to avoid scaling it
                // twice.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
                column.addView(tv);

                tv = new TextView(getContext());
                tv.setLayoutParams(params);
                tv.setText(tuple.second);
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text_light));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.x_small_text_size));
                column.addView(tv);

                container.addView(column);
            }
        }
    }
}
