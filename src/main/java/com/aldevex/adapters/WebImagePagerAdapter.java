/*
 * Pages through a list of image URLs in a ViewPager, building one WebImage per page on demand and
 * forwarding page selection, scroll and tap events to a PagerListener. Page views are kept in
 * pageViews, keyed by position, from instantiateItem until destroyItem. That map lets updateUrls,
 * refreshPages and notifyDataSetChanged reload pages that are already built instead of waiting for
 * the pager to recreate them. The adapter is also its own page change listener, so it must be
 * registered with the ViewPager for the page and scroll calls to arrive.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class WebImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	public interface PagerListener {
		void onPageScrollStarted(int newPosition);
		void onPageChanged(int newPosition, int newCount);
		void onPageClick(View view, int position);

		void onPageScrollEnded(int oldPosition);
	}

	PagerListener pageListener;
	/**
	 * Holds only the pages the ViewPager currently keeps alive: entries are added in
	 * createPageView and removed in destroyItem.
	 */
	SparseArray<View> pageViews; // <Position, View>
	List<String> urls;

	// Adapter
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPageView(container, position);
	}

	public WebImagePagerAdapter(List<String> urls, PagerListener pageListener) {
		this.pageListener = pageListener;
		// The list is copied, so later changes to the caller's list do not reach the pager;
		// updateUrls is the way to change the URLs.
		this.urls = new ArrayList<>(urls);

		// Initial array size
		pageViews = new SparseArray<>();
	}

	public void updateUrls(int lastPosition, List<String> urls) {
		// A null or empty list is ignored, so updateUrls can never empty the pager.
		if(urls != null && urls.size() > 0) {
			this.urls.clear();
			this.urls.addAll(urls);

			// Refresh pager pages
			refreshPages(lastPosition);
		}
	}

	protected WebImage createImageView(Context context) {
		WebImage image = new WebImage(context);
		image.setId(R.id.web_image_pager);

		// Use 4:3 image aspect ratio
		image.setImageAspectRatio(1.3333333333);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setLoadingDrawable(ContextCompat.getDrawable(context, R.drawable.loading_progress_bar));
		return image;
	}

	// *** Adapter functions
	@Override
	public int getCount() {
		return urls.size();
	}

	
	/**
	 * Builds the page, starts its download, adds it to the container and records it under its
	 * position. The click listener captures position at creation, so a tap reports the index the
	 * page was built for.
	 */
	public View createPageView(ViewGroup container, final int position) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Create it
		WebImage imageView = createImageView(container.getContext());
		
		// Set url
		imageView.downloadImage(urls.get(position));

		// Click listener
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pageListener != null) {
					pageListener.onPageClick(v, position);
				}
			}
		});
		
		// Add it
		container.addView(imageView, params);
		
		// Keep track of this view
		pageViews.put(position, imageView);
		
		return imageView;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		// Drops the tracking entry so later refreshes skip pages the pager has discarded.
		pageViews.remove(position);
	}

	/**
	 * Ends with the base notifyDataSetChanged() rather than the override below, so tracked views
	 * are not downloaded a second time.
	 */
	public void refreshPages(int selectedPosition) {
		for(int i = 0; i < pageViews.size(); i++) {
			// Get view at position
			int pageKey = pageViews.keyAt(i);
			// Skips tracked pages whose position lies past the end of a shorter URL list.
			if(pageKey >= urls.size()) {
				continue;
			}
			WebImage view = (WebImage)pageViews.get(pageKey);
			if(pageKey == selectedPosition) {
				view.forceDownloadImage(urls.get(pageKey) , true);
			} else {
				view.downloadImage(urls.get(pageKey));
			}
		}

		// Base refresh pages
		super.notifyDataSetChanged();
	}

	/**
	 * Reloads every tracked page that still has a URL before the base refresh; unlike
	 * refreshPages, no page is forced.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Refresh image views
		for(int i = 0; i < pageViews.size(); i++) {
			// Get view at position
			int pageKey = pageViews.keyAt(i);
			if(pageKey >= urls.size()) {
				continue;
			}
			WebImage view = (WebImage)pageViews.get(pageKey);
			view.downloadImage(urls.get(pageKey));
		}

		// Base refresh pages
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key object.
		return (view == object);
	}
	
	// *** Page listeners
	@Override
	public void onPageSelected(int newPosition) {
		// Notify new position and count
		if(pageListener != null) {
			pageListener.onPageChanged(newPosition, urls.size());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(pageListener != null) {
			// ViewPager calls onPageScrolled repeatedly while a page moves, so onPageScrollStarted
			// fires on every call with a nonzero offset. A zero offset reports the settled
			// position through onPageScrollEnded.
			if(positionOffset != 0) {
				pageListener.onPageScrollStarted(position);
			} else {
				pageListener.onPageScrollEnded(position);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
