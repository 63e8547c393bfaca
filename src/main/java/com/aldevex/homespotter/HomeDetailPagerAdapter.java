package com.aldevex.homespotter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for offering infinite scrolling via 3 pages
 */
public class HomeDetailPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	
	private static final String TAG = HomeDetailPagerAdapter.class.getSimpleName();
	
	public interface PageChangeListener {
		// Note: list may contain clusters. Row positions would then be ambiguous.
		void onIndexChanged(int rowPosition);
	}
	
	private ViewPager pager;
	private PageChangeListener pageListener;
	/**
	 * Number of browsable entries. A cluster counts once per member and every other annotation
	 * counts once.
	 */
	private int totalSlots;
	private int currentIndex;
	private ArrayList<HomeAnnotationBearing> annotations = new ArrayList<HomeAnnotationBearing>();
	private AnnotationOverlay overlayHelper;
	// the page (0, 1 or 2) that the pager last selected
	private int scrollState = 1;
	
	public HomeDetailPagerAdapter(Context ctx, ViewPager pager, PageChangeListener listener) {
		super();
		this.pager = pager;
		this.pageListener = listener;

		// initialize the 3 pages
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The three pages are added directly to the pager, and instantiateItem returns them by
		// position. No views are created while scrolling.
		pager.addView(inflater.inflate(R.layout.view_homespotter_property_detail, this.pager, false));
		pager.addView(inflater.inflate(R.layout.view_homespotter_property_detail, this.pager, false));
		pager.addView(inflater.inflate(R.layout.view_homespotter_property_detail, this.pager, false));
		
		// Set default page
		pager.setCurrentItem(1);
		
		// Create overlay to assist with icon configuration
		overlayHelper = OverlayFactory.createOverlay(ctx, AppConfig.getInstance());
		overlayHelper.setColorizeText(false);
	}
	
	public void setAnnotations(List<HomeAnnotationBearing> items) {
		
		annotations.clear();
		if (items != null) annotations.addAll(items);
		
		scrollState = 1;
		totalSlots = 0;
		currentIndex = 0;
		
		// Count one slot per cluster member, or one slot for a single annotation
		if (annotations != null) {
			for (HomeAnnotationBearing bearing : annotations) {
				// A cluster of 3 plus two single annotations gives 3 + 1 + 1 = 5 slots. A size of
				// 0 or -1 counts as one slot.
				totalSlots = totalSlots + (bearing.getPosition() > 0 ? bearing.getPosition() : 1);
			}
		}
		
		// rebind the three pages and jump to center page
		onPageScrollStateChanged(0);
	}
	
	public void selectAnnotation(HomeAnnotationBearing bearing) {
		// If bearing is not in the list, indexOf is -1, the loop stops at once and currentIndex
		// stays 0.
		int desiredRow = annotations.indexOf(bearing);
		// find the slot where the desired row starts
		currentIndex = 0;
		int index = 0;
		for (HomeAnnotationBearing b : annotations) {
			if (index >= desiredRow) break;
			currentIndex = currentIndex + (b.getPosition() > 0 ? b.getPosition() : 1);
			index++;
		}
		// Rebinds all three pages around currentIndex through the settled-state handler. The index
		// moves only when scrollState is 0 or 2.
		onPageScrollStateChanged(0);
	}
	
	/**
	 * Walks the slots in the same order totalSlots counts them. Returns null past the end or on an
	 * empty list, and bindView then leaves the page untouched.
	 */
	private HomeAnnotation annotationAt(int position) {
		int index = 0;
		for (HomeAnnotationBearing bearing : annotations) {
			if (bearing.getAnnotation().getClusterSize() > 0) {
				// return the cluster member that matches the requested index
				for (HomeAnnotation a : bearing.getAnnotation().getClusterMembers()) {
					if (index == position) {
						return a;
					}
					index++;
				}
			}
			else {
				if (index == position) {
					return bearing.getAnnotation();
				}
				index++;
			}
		}
		return null;
	}

	@Override
	public void destroyItem(ViewGroup pager, int index, Object view) {
		// We prepopulated the 3 active pages and will recycle them as the user
		// scrolls through the list. No need to actually destroy any views.
	}
	
	@Override
	public Object instantiateItem(ViewGroup pager, int position) {
		// position is 0 to 2 and maps directly to a prepopulated child.
		return this.pager.getChildAt(position);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Pages never move or disappear, so the pager does not need to rebuild them on a data
		// change.
		return PagerAdapter.POSITION_UNCHANGED;
	}

	@Override
	public int getCount() {
		return 3;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	@Override
	public void onPageSelected(int page) {
		// Remember which of the 3 pages was selected and report the current index
		scrollState = page;
		// The index is reported only while the pager is visible.
		if (pageListener != null && pager.getVisibility() == View.VISIBLE) {
			pageListener.onIndexChanged(currentIndex);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Once the pager has come to rest, move the index according to the page the user landed on
		if (state == 0) {
			if (scrollState == 0) {
				// user scrolled to the left page so we want to show the previous annotation
				currentIndex = wrapIndex(currentIndex, totalSlots, false);
			}
			else if (scrollState == 2) {
				// user scrolled to the right page so we want to show the next annotation
				currentIndex = wrapIndex(currentIndex, totalSlots, true);
			}
			
			// With 5 slots and currentIndex 0, the left, centre and right pages show slots 4, 0
			// and 1.
			bindPageAt(1, currentIndex);
			bindPageAt(0, wrapIndex(currentIndex, totalSlots, false));
			bindPageAt(2, wrapIndex(currentIndex, totalSlots, true));
			
			// jump to center page
			pager.setCurrentItem(1, false);
		}
	}
	
	private void bindPageAt(int pagerIndex, int annotIndex) {
		// Selects the page based on its location in the view pager and not the entire list (i.e. 0, 1, or 2)
		bindView(pager.getChildAt(pagerIndex), annotIndex);
	}
	
	private void bindView(View view, final int position) {
		if (view != null) {
			final HomeAnnotation a = annotationAt(position);
			if (a != null) {
				overlayHelper.bindAnnotation(view, a);
				overlayHelper.bindIcons(view, a);
				WebImage v = (WebImage)view.findViewById(R.id.property_thumb);
				if (v != null) {
					v.downloadImage(a.getImageUrl());
				}
				TextView mls = (TextView)view.findViewById(R.id.mls_num);
				if (mls != null) {
					mls.setText("MLS# " + a.getMls());
					// The MLS number and broker are shown only when isProminentCourtesyOf is true.
					mls.setVisibility(a.isProminentCourtesyOf() ? View.VISIBLE : View.GONE);
				}
				TextView price = (TextView)view.findViewById(R.id.price);
				if (price != null) {
					price.setText(a.getPriceText());
				}
				TextView status = (TextView)view.findViewById(R.id.status);
				if (status != null) {
					status.setText(a.getStatusLabel());
				}
				TextView address = (TextView)view.findViewById(R.id.address_line);
				if (address != null) {
					address.setText(a.getAddress());
				}
				TextView sf = (TextView)view.findViewById(R.id.sf);
				if (sf != null) {
					if (a.getSqrFootage() > 0) {
						sf.setText("SF: " + a.getSqrFootage());
					}
					else {
						// Cleared explicitly because pages are reused; otherwise the previous
						// listing's text would remain.
						sf.setText("");
					}
				}
				TextView br = (TextView)view.findViewById(R.id.br);
				if (br != null) {
					br.setText("BR: " + a.getBedrooms());
				}
				TextView ba = (TextView)view.findViewById(R.id.ba);
				if (ba != null) {
					ba.setText("BA: " + a.getBathrooms());
				}
				TextView yb = (TextView)view.findViewById(R.id.yb);
				if (yb != null) {
					yb.setText("YB: " + a.getYearBuilt());
				}
				TextView realtor = (TextView)view.findViewById(R.id.realtor);
				if (realtor != null) {
					realtor.setText(a.getBroker());
					realtor.setVisibility(a.isProminentCourtesyOf() ? View.VISIBLE : View.GONE);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// position is the slot index. Once clusters are expanded it can differ
						// from the row in the list.
						AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, a, position));
					}
				});
			}
		}
	}
	
	/**
	 * With length 5, increasing from 4 gives 0 and decreasing from 0 gives 4. With length 0 the
	 * results are 0 and -1, and annotationAt finds nothing for either.
	 */
	private int wrapIndex(int oldIndex, int length, boolean increase) {
		// Determines which index we should be showing based on where we are now
		if (increase) {
			if (oldIndex >= length - 1) {
				return 0;
			}
			else {
				return oldIndex + 1;
			}
		}
		else {
			if (oldIndex <= 0) {
				return length - 1;
			}
			else {
				return oldIndex - 1;
			}
		}
	}
}
