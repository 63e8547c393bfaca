/*
 * Places property cards over the screen by device orientation and keeps a CompassView in the
 * bottom-left corner. Callers feed orientation through updateOrientation and properties through
 * setCoordinates. onDraw turns azimuth and pitch into a field-of-view rect in degrees (toRect),
 * maps each card's bearing and ground distance to pixels (positionView, computeY), then lays out
 * and draws the visible cards directly on this canvas. A tap selects a card: on phones it shows a
 * ViewPager of details, otherwise it posts an AnnotationEvent. The compass is created in onMeasure
 * once a nonzero size is known, so setCoordinates and onDraw need a measure pass first.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeSpotterOverlayView extends RelativeLayout implements HomeDetailPagerAdapter.PageChangeListener {

    private static final String TAG = HomeSpotterOverlayView.class.getSimpleName();    
    private static final float ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

	private CompassView compass;
	private int width;
	private int height;
	private float[] orientation;
	private List<HomeSpotterCoordinateView> views;

	private HomeSpotterCoordinateView selectedView;
	private Context context;
	/**
	 * With mode 0 the vertical and horizontal setters change the angles they are named for; any
	 * other mode swaps them.
	 */
	private int mode = 0;
	private int verticalAngle = 45;
	private int horizontalAngle = 45;
	private ViewPager pager;
	private HomeDetailPagerAdapter pagerAdapter;
	private int itemWidth;
	private int itemHeight;
	private int expandedHeight;
	/**
	 * Base pitch in degrees around which the vertical band is centered; offsetStep is subtracted
	 * from it whenever the vertical angle is recalculated.
	 */
	private float horizonOffset;
	private float offsetStep;
	private float density;
	private Paint paint;

    /**
     * Holds up to 60 recent frame timestamps, in nanoseconds, for getFpsCount.
     */
    private LinkedList<Long> frameTimes;
    
    public HomeSpotterOverlayView(Context c) {
		super(c);
		init(c);
	}

	public HomeSpotterOverlayView(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	public HomeSpotterOverlayView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);
		init(c);
	}

	// end constructors

	public boolean isActive() {
		return true;
	}
	
	// end isActive
	
	private void init(Context c) {
		context = c;
		itemWidth = getResources().getDimensionPixelSize(R.dimen.home_spotter_overlay_width);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.home_spotter_overlay_height);
		expandedHeight = itemHeight;
		orientation = new float[3]; // azmuth, pitch, roll
		views = new ArrayList<HomeSpotterCoordinateView>();
		
		density = getResources().getDisplayMetrics().density;
		frameTimes = new LinkedList<Long>();
		paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(20 * density);
		paint.setFakeBoldText(true);

		// Phones only: a details pager is added hidden at the top, and expandedHeight is halved,
		// which shrinks the vertical spread in computeY.
		if (!BaseApplication.isTablet()) {
			expandedHeight = itemHeight / 2;
			pager = new CoordinatePager(c);
			pagerAdapter = new HomeDetailPagerAdapter(c, pager, this);
			pager.setAdapter(pagerAdapter);
			pager.setOnPageChangeListener(pagerAdapter);
			pager.setBackgroundResource(R.color.transparent_35);
			pager.setFitsSystemWindows(true);
			pager.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_TOP);
			addView(pager, params);
		}
		
		// reference pitch used to place the viewing rect vertically
		horizonOffset = 80;
		
		// Example: density 2.625 falls in the second branch, so offsetStep is 10.
		if (density >= 3) {
			offsetStep = 5;
		} else if (density >= 2) {
			offsetStep = 10;
		} else if (density >= 1.5) {
			offsetStep = 15;
		} else {
			offsetStep = 20;
		}

		if (BaseApplication.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			horizonOffset += 5;
		}
		
		setWillNotDraw(false);
	}

	// end init

	public void updateOrientation(float[] o, int newMode) {
		orientation = o;
        // The compass wedge is synced to horizontalAngle on every orientation update.
        if (null != compass) compass.setViewingAngle(horizontalAngle);
		mode = newMode;
		postInvalidate();
	}

	// end updateOrientation

	public void setCoordinates(List<HomeAnnotationBearing> coordinates) {
		if (null != pagerAdapter) pagerAdapter.setAnnotations(coordinates);
		// Requires the compass, which is only created in onMeasure.
		compass.setDots(coordinates);
		views.clear();
		
		if (coordinates != null) {
			for (HomeAnnotationBearing coordinate : coordinates) {
				// Cards are not added as children; onDraw lays them out and draws them itself.
				HomeSpotterCoordinateView view = new HomeSpotterCoordinateView(context, coordinate);
				views.add(view);
			}
		}

		invalidate();
	}

	// end setCoordinates
	
	private boolean isOnScreen(Rect r) {
		return r.right > 0 && r.left < width && r.bottom > 0 && r.top < height;
	}

	// end isOnScreen
	
	// returns a rect for the current field of view: horizontal bounds in degrees
	// around the given azimuth, vertical bounds around the given pitch offset
	private Rect toRect(float angle, float orientation) {
		// Example: azimuth 170 with horizontalAngle 45 gives left 148 (45/2 is 22) and right 193.
		// An azimuth of -200 gives -222, which the loop wraps to 138. top ends up above bottom
		// because these are degrees, not pixels.
		int left = (int) (angle - horizontalAngle / 2);
		int right = 0;
		int top = 0;
		int bottom = 0;
		
		while (left < -180 || left > 180) {
			if (left < -180) {
				left += 360;
			}
			
			if (left > 180) {
				left -= 360;
			}
		}
		
		right = left + horizontalAngle;
		top = (int) (orientation + verticalAngle / 2);
		bottom = (int) (orientation - verticalAngle / 2);
		return new Rect(left, top, right, bottom);
	}
	
	private Rect positionView(Rect viewingRect, HomeSpotterCoordinateView v) {
		// The bearing is in radians and is converted to degrees to match the rect.
		float bearing = (float) (v.getCoordinate().getBearing() * 360.0 / (2 * Math.PI));
		float dotAngle = 0;
		
		// Example with left 148: bearing 160 takes the else branch, giving 12. Bearing 100 takes
		// the first branch, giving 312, which the loop below wraps to -48.
		if (viewingRect.left >= bearing && bearing <= viewingRect.right) {
			dotAngle = bearing + (360 - viewingRect.left);
		} else {
			dotAngle = bearing - viewingRect.left;
		}
		
		// clamp angle to [-180, 180]
		while (dotAngle < -180 || dotAngle > 180) {
			if (dotAngle < -180) {
				dotAngle += 360;
			}
			
			if (dotAngle > 180) {
				dotAngle -= 360;
			}
		}
		
		// Example: width 1080, dotAngle 12 and horizontalAngle 45 give 288 px, minus half a card
		// width so the card is centered.
		float x = (dotAngle / horizontalAngle) * width - itemWidth / 2;
		// Pixel width of a full 360 degrees, 8640 in the example above; a card that would run past
		// it is shifted back by one full circle.
		float max = (360f / horizontalAngle) * width;
		
		if (x + itemWidth > max) {
			// wrap around -180/180 boundary
			x -= max; 
		}
		
		int y = computeY(v.getCoordinate());
		// The degree rect passed in is overwritten with the card's pixel rect.
		viewingRect.set((int) x, y, (int) x + itemWidth, y + itemHeight); 
		return viewingRect;
	}
	
	// end positionView
	
	private int computeY(HomeAnnotationBearing coordinate) {
		// Both divisions are on ints: with height 1600, mid is 800 and factor is 9.
		double mid = height / 2;
		
		double factor = height / 165;

		// vertical nudge in the range -750..849 derived from the ground distance
		int grade = (int) Math.pow(coordinate.getGroundDistance(), 2);
		double wrappedGrade = grade % 1600;
		grade = (int) (wrappedGrade - 750);
		
		// Example: ground distance 30 gives grade 900, then 150. With density 2, expandedHeight
		// 100 and verticalAngle 45, y is 800 + 150*2*100/(9*45), about 874.
		double y = mid + (double) (grade * density) * expandedHeight / (factor * verticalAngle); 
		
		// clamp to prevent drawing over compass
		return (int) Math.max(Math.min(y, compass.getTop() - itemHeight / 2), height / 6);
	}

	// end computeY
	
	public void selectView(HomeSpotterCoordinateView view) {
		// Tapping the selected card again deselects it and hides the pager. Tapping another card
		// moves the selection to it, and null clears the selection.
		if (null != view) {
			if (null != selectedView) {
				selectedView.setSelected(false);
				
				if (selectedView.equals(view)) {
					selectedView = null;
					updatePager(false);
					return;
				}
			}
			
			view.setSelected(true);
			selectedView = view;
			updatePager(true);
		} else {
			if (null != selectedView) {
				selectedView.setSelected(false);
				selectedView = null;
			}

			updatePager(false);
		}
	}
	
	// end selectView
	
	private void updatePager(boolean visible) {
		// Callers pass true only after setting selectedView.
		if (visible) {
			if (null != pager) {
				pagerAdapter.selectAnnotation(selectedView.getCoordinate());
				pager.setVisibility(View.VISIBLE);
			} else {
				HomeAnnotation annotation = selectedView.getCoordinate().getAnnotation();
				AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, 0));
			}
		} else {
			if (null != pager) pager.setVisibility(View.GONE);
		}
	}
	
	// end updatePager
	
	public void setVerticalViewingAngle(float angle) {
		if (mode == 0) {
			verticalAngle = Math.round(angle);
			// Example: verticalAngle 45 and offsetStep 10 give a horizonOffset of 80.
			horizonOffset = 2 * verticalAngle - offsetStep;
		} else {
			horizontalAngle = Math.round(angle);
            if (null != compass) compass.setViewingAngle((int) angle);
		}
	}
	
	// end setVerticalViewingAngle
	
	public void setHorizontalViewingAngle(float angle) {
		if (mode == 0) {
			horizontalAngle = Math.round(angle); 
            if (null != compass) compass.setViewingAngle((int) angle);
		} else {
			verticalAngle = Math.round(angle);
			horizonOffset = 2 * verticalAngle - offsetStep;
		}
	}
	
	// end setHorizontalViewingAngle
	
	private void createCompass() {
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		// A 148 dp square; CompassView draws its disc with a 46 dp radius centered in that square.
		int diameter = Math.round(148 * dm.density);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, diameter);
		compass = new CompassView(context);
		compass.setLayoutParams(params);
		layoutCompass();
	}
	
	// end createCompass
	
	private void layoutCompass() {
		final int padding = 8;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int diameter = Math.round(148 * dm.density);
		int left = (int) (padding * dm.density);
		// Example: density 2 and height 1920 give diameter 296 and padding 16, so the compass sits
		// at 16,1608 to 312,1904.
		int top = height - diameter - left;
		int right = diameter + left;
		int bottom = height - left;
		compass.layout(left, top,  right, bottom);
	}
	
	
	/**
	 * Divides the stored frame count by the seconds since the oldest stored frame. The first call
	 * returns 0; 60 frames spanning 2 s give 30.
	 */
	private float getFpsCount() {
		float fps = 0.0f;
		long now = System.nanoTime();
		float seconds = 0f;

		if (frameTimes.size() > 0) {
			long lastFrameTime = frameTimes.getFirst();
			seconds = (now - lastFrameTime) / ONE_SECOND_NANOS;
		}

		frameTimes.addLast(now);

		if (frameTimes.size() > 60) {
			frameTimes.removeFirst();
		}

		if (seconds > 0f) {
			fps = frameTimes.size() / seconds;
		}

		return fps;
	}
	
	/**
	 * Walks cumulative cluster sizes: with counts 1, 3 and 2, index 0 maps to the first card, 1..3
	 * to the second, 4..5 to the third, and 6 or more to null.
	 */
	private HomeSpotterCoordinateView findViewAt(int index) {
		int sum = 0;
		
		for (HomeSpotterCoordinateView view: views) {
			sum += view.getAnnotationCount();
			if (sum > index) {
				return view;
			}
		}
		
		return null;
	}
	
	// horizon offset grows by 0.1 for every degree the pitch is away from 90
	private float computeHorizonOffset(float pitch) {
		// Either side of 90 adds the same amount: pitch 100 and pitch 80 both give base + 1.
		float offset = horizonOffset;
		
		if (pitch > 90) {
			offset += (pitch - 90) * .1f;
		} else {
			offset -= (pitch - 90) * .1f;
		}
		
		return offset;
	}
	
	// end computeHorizonOffset
	
	@Override
	public void onIndexChanged(int index) {
		// The pager is only visible after selectView has set selectedView, and that is when this
		// callback fires.
		selectedView.setSelected(false);
		selectedView = findViewAt(index);
		
		if (selectedView != null) {
			selectedView.setSelected(true);
		}
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		final int prevWidth = width;
		final int prevHeight = height;
		width = MeasureSpec.getSize(widthSpec);
		height = MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(width, height);
		
		// The compass is created on the first nonzero size and laid out again whenever the size
		// changes.
		if (compass == null && width != 0 && height != 0) {
			createCompass();
		} else if (compass != null && (prevHeight != height || prevWidth != width)) {
			layoutCompass();
		}
	}

	// end onMeasure

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Overlay-local coordinates are compared with card positions inside this overlay.
			float x = event.getX();
			float y = event.getY();
			HomeSpotterCoordinateView clicked = null;
			
			// hit test: x,y in rect?
			for (HomeSpotterCoordinateView view: views) {
				// A card at 0,0 is not laid out on screen and is skipped.
				if (view.getLeft() != 0 || view.getTop() != 0) {
					int left = view.getLeft();
					int right = left + itemWidth;
					int top = view.getTop();
					int bottom = top + itemHeight;
					
					if (x > left && x < right && y > top && y < bottom) {
						clicked = view;
						break;
					}
				}
			}
			
			if (null != clicked) {
				selectView(clicked);
			} else {
				// A tap outside every card passes the current selection back to selectView, which
				// deselects it through the same-card branch, or just hides the pager when nothing
				// is selected.
				selectView(selectedView);
			}
			
			// Every down event is consumed, so later touch events in the gesture keep coming to
			// this view.
			return true;
		}

		return super.onTouchEvent(event);
	}
	
	// end onTouchEvent
	
	
	@Override
	public void onDraw(Canvas canvas) {
		// The compass is drawn first, so cards that overlap it are drawn on top.
		compass.drawWithOrientation(canvas, orientation);
		canvas.save();
		
		if (views != null && !views.isEmpty()) {
			Rect position;
			
			for (HomeSpotterCoordinateView v : views) {
				// A fresh degree rect is built for each card because positionView overwrites the
				// rect it is given.
				position = positionView(toRect(orientation[0], computeHorizonOffset(orientation[1])), v);
				if (isOnScreen(position)) {
					Logger.debug(TAG, String.format("l,t,r,b: %s, %s, %s, %s", position.left, position.top, position.right, position.bottom));
					v.layout(position.left, position.top, position.right, position.bottom);
					v.draw(canvas);
				} else {
					// Off-screen cards are collapsed to 0,0, which the touch hit test skips.
					v.layout(0, 0, 0, 0);
				}
			}
		}
		
		canvas.restore();
	}

	// end onDraw

	// end class HomeSpotterOverlayView
}
