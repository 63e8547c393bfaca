/*
 * A ViewGroup that reparents its handle child, its required content child and, when more than two
 * anchors are set, an extra filler view into one horizontal LinearLayout, and slides that layout
 * left and right between anchor positions. Anchor specs from the XML attribute or setAnchorPoints
 * become pixel x positions in computeAnchorPositions during onMeasure, and onLayout places the
 * layout at the current anchor. Touches pass through onInterceptTouchEvent and onTouchEvent into a
 * GestureDetectorCompat, whose callbacks drag the layout directly or fling it toward an anchor.
 * scrollToAnchor starts a ScrollerCompat run that computeScroll steps each frame; settleRunnable
 * then commits the final anchor. The shared scrollState decides whether each event is intercepted,
 * dragged or left to children, and the code treats index 0 as the closed, rightmost position and
 * the last index as the leftmost.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.aldevex.R;
import com.aldevex.util.Logger;

import java.util.ArrayList;

public class HorizontalSlidingPane extends ViewGroup implements GestureDetector.OnGestureListener
{
	/* Slides a view horizontally across the screen and stops at various anchor points.
	 * Touchable controls can be located on the sliding view.
	 * 
	 * Any View can be the sliding content, including a ViewGroup containing touchable controls.
	 * Any View can also be used as the handle.
	 * 
	 * If more than 2 anchors are specified an extra view is added to fill the space
	 * to the right of the content.
	 */
	private static final String TAG = HorizontalSlidingPane.class.getSimpleName();
	
	/**
	 * IDLE until a gesture is classified, DRAGGING once horizontal movement passes touchSlop,
	 * SETTLING while the scroller animates, IGNORE_EVENT for gestures left to the children.
	 */
	private enum ScrollState { IDLE, DRAGGING, SETTLING, IGNORE_EVENT };
	/**
	 * Set on ACTION_DOWN by findScrollDirection for the scrollable child under the finger; a
	 * vertical result lets vertical gestures pass through.
	 */
	private enum ScrollDirection { SCROLL_NONE, SCROLL_VERTICAL, SCROLL_HORIZONTAL };
	private ScrollState scrollState = ScrollState.IDLE;
	private ScrollDirection scrollDirection;
	
	/**
	 * Smallest and largest anchor pixel x; computeAnchorPositions starts both at 0, and
	 * maxScrollLeft is the right bound used by clampPanePosition.
	 */
	private int minScrollLeft, maxScrollLeft;
	private int touchSlop;
	/**
	 * Coordinates of the last ACTION_DOWN relative to this view; ACTION_MOVE measures its total
	 * movement from here.
	 */
	private int downX, downY;
	
	private View handleView, contentView, shadowView;
	/**
	 * Built in buildLayout and added as the only child; dragging moves this layout, not the
	 * content itself.
	 */
	ViewGroup slidingLayout;

	private ScrollerCompat dragHelper; // a helper for programmatic sliding
	private GestureDetectorCompat gestureDetector; // a helper for touch sliding
	
	private int contentResId;
	private int handleResId;
	/**
	 * The handle gets leftMargin -handleMargin and rightMargin +handleMargin, so it shifts left by
	 * that much while the content keeps its place: handle 40 wide with margin 10 spans -10..30 and
	 * the content still starts at 40.
	 */
	private int handleMargin;
	private int handleWidth;
	/**
	 * A value of 0 turns off both background tinting and background taps.
	 */
	private int openBackgroundColor = 0;
	/**
	 * A fraction; when above 0, touches on the content left of dragLimit are taken by the pane at
	 * once instead of going to children.
	 */
	private float leftDragMargin;
	private int dragLimit;
	private boolean tapOnBackground;
	
	/**
	 * Reused on every measure pass to force the content's width to the span between anchors.
	 */
	private LinearLayout.LayoutParams contentLayoutParams;

	private ArrayList<Float> anchorPositions; // can be sizes (> 1) or percent (0-1)
	/**
	 * Never shorter than two entries, so a closed and an open position exist even with no anchors;
	 * onMeasure fills both in that case.
	 */
	private int[] anchorPixelPositions; // actual pixel positions

	private int currentAnchorIndex;
	private Runnable settleRunnable;
	/**
	 * pendingAnchorChange makes onLayout keep the layout's current left instead of jumping to the
	 * anchor, until scrollToAnchor clears it; areViewsAnimating makes onLayout skip placing the
	 * layout at all.
	 */
	private boolean pendingAnchorChange, areViewsAnimating;
	
	public interface OnPanePositionChangedListener {
		public void onPanePositionChanged(int anchorIndex);
	}
	private OnPanePositionChangedListener positionListener;
	
	public interface OnPaneDraggedListener {
		public void onPaneDragStopped(int anchorIndex);
		public void onPaneDragStarted(int anchorIndex);
	}
	private OnPaneDraggedListener draggedListener;

	public interface OnPaneSizeChangedListener {
		public void onPaneSizeChanged(int width, int height);
	}
	private OnPaneSizeChangedListener sizeChangedListener;
	
	public interface OnPaneBackgroundClickedListener {
		public void onBackgroundClicked(int x, int y);
	}
	private OnPaneBackgroundClickedListener backgroundClickListener;

	
	public HorizontalSlidingPane(Context context)
	{
		this(context, null);
	}

	public HorizontalSlidingPane(Context context, AttributeSet attrs)
	{
        this(context, attrs, 0);
	}

	public HorizontalSlidingPane(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HorizontalSlidingPane, defStyle, 0);
        handleResId = array.getResourceId(R.styleable.HorizontalSlidingPane_android_handle, 0);
        contentResId = array.getResourceId(R.styleable.HorizontalSlidingPane_android_content, 0);
        // The content child is required; the handle may be absent.
        if (contentResId == 0) {
        	throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }
        if (handleResId == contentResId) {
        	throw new IllegalArgumentException("The content and handle attributes must refer to different children.");
        }
        openBackgroundColor = array.getColor(R.styleable.HorizontalSlidingPane_openBackgroundColor, 0x00000000);

        // Specify the list of anchor positions where the pane will stop sliding.
        // This is a comma separated text string, and the values are either percentages of the contentWidth
        // or size values in dp (will be converted to pixels).
        float density = context.getResources().getDisplayMetrics().density;
        // This runs while getWidth() is 0, so computeAnchorPositions sees a width of zero or less
        // and leaves the pixel array zeroed until onMeasure fills it.
        setAnchorPoints(parseAnchorPositions(array.getString(R.styleable.HorizontalSlidingPane_anchorPositions), density));
        
        // Specify how much the handle sticks out past the content border.
        handleMargin = (int)array.getDimension(R.styleable.HorizontalSlidingPane_handleMargin, 0);
        
        array.recycle();

        currentAnchorIndex = 0; // start hidden
		// Keeps every pointer of a gesture going to one target rather than splitting them across
		// children.
		ViewGroupCompat.setMotionEventSplittingEnabled(this, false);

		// Half the system slop, used both as the drag threshold and to enlarge the handle's hit
		// area.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;
		dragHelper = ScrollerCompat.create(context);
		gestureDetector = new GestureDetectorCompat(getContext(), this);
		// Posted once the scroller stops, outside the draw pass where computeScroll runs; it
		// commits the anchor nearest the layout's final left, which updates visibility, background
		// and the position listener.
		settleRunnable = new Runnable() {
			@Override
		    public void run() 
		    {
		    	int nearestIndex = findNearestAnchorIndex(slidingLayout.getLeft(), Direction.ANY);
		    	setAnchorIndex(nearestIndex);
		    }
		};
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SlidingPaneSavedState state = new SlidingPaneSavedState(superState);
		state.anchorIndex = getCurrentAnchorIndex();
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SlidingPaneSavedState)) {
			super.onRestoreInstanceState(state);
		}
		else {
			SlidingPaneSavedState savedState = (SlidingPaneSavedState)state;
			super.onRestoreInstanceState(savedState.getSuperState());
			// Only the index is restored; the next onLayout places the layout at that anchor.
			currentAnchorIndex = savedState.anchorIndex;
		}
	}
	
	public float[] getAnchorPositions()
	{
		int c = anchorPositions.size();
		float[] arr = new float[c];
		for (int i = 0; i < c; i++) {
			arr[i] = anchorPositions.get(i);
		}
		return arr;
	}
	
	public void setAnchorPoints(float[] values)
	{
		// A null array is treated as an empty anchor list.
		ArrayList<Float> arr = new ArrayList<Float>(values != null ? values.length : 0);
		if (values != null) {
			for (float f : values) arr.add(Float.valueOf(f));
		}
		setAnchorPoints(arr);
	}
	
	public void setAnchorPoints(ArrayList<Float> anchorPositionValues)
	{
		// Percentages are 0.0-1.0 = 0-100%, values > 1.0 are pixel sizes,
		// negative values size the pane to fit its content
		anchorPositions = anchorPositionValues == null ? new ArrayList<Float>() : anchorPositionValues;
		// The array is sized before pixels exist; positions are filled when a real width is known.
		anchorPixelPositions = new int[Math.max(anchorPositions.size(), 2)];
		computeAnchorPositions(getPaddingLeft(), getWidth() - getPaddingRight(), handleWidth);
		
		// Keeps an existing index inside the new array, e.g. index 3 with only 2 entries becomes
		// 1.
		currentAnchorIndex = Math.min(currentAnchorIndex, anchorPixelPositions.length - 1);
		
		requestLayout();
	}
	
	public int getCurrentAnchorIndex()
	{
		return currentAnchorIndex;
	}
	
	public void setCurrentAnchorIndex(int index)
	{
		// Use this if you need to adjust anchor during layout (ex. init), 
		// then need to move to the pending index after size is determined
		pendingAnchorChange = true;
		// The flag is set before the call so a layout pass during setup does not snap the layout
		// to the new anchor before its size is known.
		setAnchorIndex(index);
	}
	
	public int getAnchorCount()
	{
		return anchorPositions.size();
	}
	
	public boolean isCurrentAnchor(int anchorIndex)
	{
		return anchorIndex == currentAnchorIndex;
	}
	
	public float getLeftDragMargin()
	{
		return leftDragMargin;
	}

	public void setLeftDragMargin(float value)
	{
		leftDragMargin = value;
	}
	
	/**
	 * Width left of the leftmost anchor, less the handle: width 1000, last anchor 200, handle 40
	 * gives 760.
	 */
	public int getMaxContentSize()
	{
		return getWidth() - anchorPixelPositions[anchorPixelPositions.length - 1] - handleWidth;
	}
	
	public void showAnchor(int anchorIndex)
	{
		// Children must be visible first, because setAnchorIndex sets them GONE whenever the pane
		// is hidden.
		setChildVisibility(View.VISIBLE);
		scrollToAnchor(anchorIndex, 0f);
	}
	
	public void closePane()
	{
		closePane(true);
	}
	
	public void closePane(boolean areViewsAnimating)
	{
		scrollToAnchor(0, 0f, areViewsAnimating);
	}
	
	public boolean isPaneVisible()
	{
		// For a configured anchor the pane counts as visible only when its spec is above 0, so 0
		// and the negative fit-content specs count as hidden.
		if (anchorPositions.size() > currentAnchorIndex) {
			return anchorPositions.get(currentAnchorIndex) > 0f;
		}
		// Without configured anchors, the fallback pixel entry is compared with the closed x at
		// the right edge minus the handle.
		return anchorPixelPositions[currentAnchorIndex] < getWidth() - getPaddingRight() - handleWidth;
	}
	
	public View getHandle()
	{
		return handleView;
	}
	
	public void setOnPanePositionChangedListener(OnPanePositionChangedListener listener)
	{
		positionListener = listener;
	}

	public void setOnPaneDraggedListener(OnPaneDraggedListener listener)
	{
		draggedListener = listener;
	}
	
	public void setOnPaneSizeChangedListener(OnPaneSizeChangedListener listener)
	{
		sizeChangedListener = listener;
	}
	
	public void setOnPaneBackgroundClickedListener(OnPaneBackgroundClickedListener listener)
	{
		backgroundClickListener = listener;
	}

	public void setAreViewsAnimating(boolean areViewsAnimating)
	{
		this.areViewsAnimating = areViewsAnimating;
	}
	
	/**
	 * Splits on commas with any surrounding whitespace; "%" values become fractions kept only
	 * within 0..1, other values are dp times density, and duplicates are skipped. At density 2,
	 * "0, 50%, 200" gives [0.0, 0.5, 400.0].
	 */
	protected ArrayList<Float> parseAnchorPositions(String positionText, float density)
	{
		ArrayList<Float> positions = new ArrayList<Float>();
		if (!TextUtils.isEmpty(positionText)) {
			String[] values = TextUtils.split(positionText.trim(), "\\s*,\\s*");
			float value;
			for (String s : values) {
				if (s.length() > 0) {
					if (s.endsWith("%")) {
						try {
							value = Float.parseFloat(s.substring(0, s.length() - 1)) / 100f;
							if (value < 0f || value > 1f) continue;
						}
						catch(NumberFormatException ex) {
							Logger.error(TAG, "Invalid sliding panel anchor percent value: " + s);
							continue;
						}
					}
					else {
						try {
							value = Float.parseFloat(s) * density;
							// sizes up to 1 pixel would be taken as percentages
							if (value != 0f && value <= 1f) continue;
						}
						catch(NumberFormatException ex) {
							Logger.error(TAG, "Invalid sliding panel anchor size value: " + s);
							continue;
						}
					}
					if (!positions.contains(value)) positions.add(value);
				}
			}
		}
		return positions;
	}
	
	/**
	 * Returns 0 when posX is at or right of anchor 0, otherwise the closest anchor allowed by
	 * direction, or -1 if none is. With anchors [800, 400, 100] and posX 350, ANY gives 1
	 * (distance 50), while LEFT skips 800 and 400 and gives 2.
	 */
	int findNearestAnchorIndex(int posX, Direction direction)
	{
		int nearestIndex = 0;
		if (posX < anchorPixelPositions[0]) {
			nearestIndex = -1;
			float bestDiff = 0, diff;
			int anchorX;
			for (int i = anchorPixelPositions.length - 1; i >= 0; i--) {
				// starting from biggest size (furthest left)
				// find nearest anchor with posX as the focus
				// smaller positions are to the left, bigger positions are to the right 
				anchorX = anchorPixelPositions[i];
				if ((direction == Direction.LEFT && anchorX > posX)
				   || (direction == Direction.RIGHT && anchorX < posX)) continue;
				else {
					diff = Math.abs(anchorX - posX);
					// The strict comparison keeps the first anchor found on a tie, which is the
					// higher index since the scan runs backwards.
					if (nearestIndex < 0 || diff < bestDiff) {
						bestDiff = diff;
						nearestIndex = i;
					}
				}
			}
		}
		return nearestIndex;
	}
	
	@Override
	protected void onFinishInflate()
	{
        handleView = findViewById(handleResId);
		contentView = findViewById(contentResId);
        if (contentView == null) {
        	throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
        }

        // The filler is only needed when there are intermediate anchors to uncover.
        if (anchorPositions.size() > 2) {
        	// do not create the shadow view until it is needed
        	shadowView = new View(getContext());
        }
        
        // buildLayout removes the inflated children and reparents them, so it must run after
        // inflation and before measuring.
        slidingLayout = buildLayout(handleView, contentView, shadowView);
        contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	protected ViewGroup buildLayout(View handleView, View contentView, View shadowView)
	{
		LinearLayout slidingLayout = new LinearLayout(getContext());
		slidingLayout.setOrientation(LinearLayout.HORIZONTAL);
		slidingLayout.setClickable(false);
		// The inflated children must be detached first, since a view that still has a parent
		// cannot be added to the new layout.
		removeAllViews();

		ViewGroup.LayoutParams paneParams;
		if (handleView != null) {
			paneParams = handleView.getLayoutParams();
			// Copies the handle's inflated width and height; the handle is centred vertically
			// beside the content.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paneParams.width, paneParams.height);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.rightMargin = handleMargin;
			params.leftMargin = -handleMargin;
			slidingLayout.addView(handleView, params);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		slidingLayout.addView(contentView, params);

		if (shadowView != null) {
			// The filler takes this view's background and the view's own is cleared, so the
			// background moves with the pane; weight 1 lets the filler take all width right of the
			// content.
			shadowView.setBackgroundDrawable(getBackground());
			setBackgroundDrawable(null);
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1f;
			slidingLayout.addView(shadowView, params);
		}
		
		addView(slidingLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return slidingLayout;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Anchors are derived from a known width and height, so an unbounded size cannot be used.
		if (specWidthMode == MeasureSpec.UNSPECIFIED || specHeightMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("HorizontalSlidingPane cannot have UNSPECIFIED dimensions");
		}

		// this needs to be done first to determine the handleWidth
		if (handleView != null) {
			measureChild(handleView, widthMeasureSpec, heightMeasureSpec);
			handleWidth = handleView.getMeasuredWidth();
		}

		int paneHeight = specHeight - getPaddingTop() - getPaddingBottom();
		int widthSpec;
		
		if (anchorPositions.size() > 0) {

			// With a filler the layout is one full width wider than the content, so the filler
			// still covers the right side when the pane is open.
			int shadowWidth = shadowView == null ? 0 : specWidth;
			computeAnchorPositions(getPaddingLeft(), specWidth - getPaddingRight(), handleWidth);
			int paneWidth;
			// The content spans from the closed anchor to the current one when open, or to the
			// last one when closed: pixels [960, 480, 0] give 480 at index 1 and 960 at index 0.
			if (currentAnchorIndex > 0) {
				paneWidth = anchorPixelPositions[0] - anchorPixelPositions[Math.max(currentAnchorIndex, 1)];
			}
			else {
				paneWidth = anchorPixelPositions[0] - anchorPixelPositions[anchorPixelPositions.length - 1];
			}
			contentLayoutParams.width = paneWidth;
			widthSpec = MeasureSpec.makeMeasureSpec(shadowWidth + paneWidth, MeasureSpec.EXACTLY);
		}
		else {
			// With no anchors the content wraps its own width, capped at the space left of the
			// handle.
			int paneWidth = specWidth - getPaddingLeft() - getPaddingRight() - handleWidth;
			contentLayoutParams.width = LayoutParams.WRAP_CONTENT;
			widthSpec = MeasureSpec.makeMeasureSpec(paneWidth, MeasureSpec.AT_MOST);
		}

		int heightSpec = MeasureSpec.makeMeasureSpec(paneHeight, MeasureSpec.EXACTLY);
		contentView.setLayoutParams(contentLayoutParams);
		slidingLayout.measure(widthSpec, heightSpec);

		// With no anchors the pane closes at the right edge minus the handle and opens just far
		// enough to show the content: width 1080, handle 40 and content 600 give 1040 and 440.
		if (anchorPositions.isEmpty()) {
			int maxLeft = specWidth - getPaddingRight() - handleWidth;
			anchorPixelPositions[0] = maxLeft;
			maxScrollLeft = maxLeft;
			minScrollLeft = anchorPixelPositions[1] = maxLeft - contentView.getMeasuredWidth();
		}
		setMeasuredDimension(specWidth, specHeight);
		
		// When open, dragLimit is the current anchor x plus leftDragMargin of the width to its
		// right: width 1000, anchor 400, handle 40 and margin 0.25 give 400 + 140 = 540.
		if (leftDragMargin > 0) {
			if (currentAnchorIndex > 0) {
				dragLimit = anchorPixelPositions[currentAnchorIndex];
				dragLimit += (int)((specWidth - dragLimit - handleWidth) * leftDragMargin); 
			}
			else {
				dragLimit = specWidth;
			}
		}
	}

	/**
	 * Pixel x of each anchor, measured leftward from the closed edge over contentWidth: left 0,
	 * right 1000 and handle 40 give contentWidth 960, so 0 maps to 960, 0.5 to 480 and 300 px to
	 * 660. With no width or no anchors only min and max are reset.
	 */
	private void computeAnchorPositions(int parentLeft, int parentRight, int paneOffset)
	{
		minScrollLeft = 0;
		maxScrollLeft = 0;
		int contentWidth = parentRight - parentLeft - paneOffset;
		if (contentWidth > 0 && anchorPositions.size() > 0) {
			float anchorX;
			for (int i = 0; i < anchorPositions.size(); i++) {
				anchorX = anchorPositions.get(i);
				if (anchorX < 0) {
					if (contentView != null) {
						// auto size to fit content
						anchorPixelPositions[i] = parentLeft + contentWidth - contentView.getMeasuredWidth();
					}
				}
				else if (anchorX <= 1f) {
					anchorPixelPositions[i] = (int)(parentLeft + contentWidth - anchorX * contentWidth);
				}
				else {
					// pixel size measured from the closed position, but never left of 0
					anchorPixelPositions[i] = Math.max(parentLeft + contentWidth - (int)anchorX, 0);
				}
				minScrollLeft = Math.min(minScrollLeft, anchorPixelPositions[i]);
				maxScrollLeft = Math.max(maxScrollLeft, anchorPixelPositions[i]);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!areViewsAnimating) {
			int sliderLeft = pendingAnchorChange ? slidingLayout.getLeft() : anchorPixelPositions[currentAnchorIndex];
			int sliderTop = getPaddingTop();
			// The layout can be wider than this view when it includes the filler, so it is cut to
			// this view's width.
			int sliderWidth = Math.min(slidingLayout.getMeasuredWidth(), r - l);
			int sliderHeight = slidingLayout.getMeasuredHeight();
			slidingLayout.layout(sliderLeft, sliderTop, sliderLeft + sliderWidth, sliderTop + sliderHeight);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) sizeChangedListener.onPaneSizeChanged(w, h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Important that we handle the down event, so if anchor is 0 and we tap on the handle we open it.	
		// For up and move we are only handling scroll events
		// We are using a scroller that can scroll, and a gestureDetector that detects drag or fling...
		boolean intercept = true;
		// Any action not handled below is left to the children; DOWN and MOVE decide whether the
		// pane takes the gesture.
		switch(MotionEventCompat.getActionMasked(ev))
		{
			case MotionEvent.ACTION_DOWN:
				scrollState = ScrollState.IDLE;
				downX = (int)ev.getX();
				downY = (int)ev.getY();
				tapOnBackground = false;
				boolean inContent = isPointInView(contentView, downX, downY, 0);
				// If the scroller is still moving, a touch stops it and grabs the pane as a drag.
				if (dragHelper.isFinished()) {
					if (inContent) {
						if (leftDragMargin > 0 && downX < dragLimit) {
							// touches left of the drag limit are taken by the pane right away
						}
						else {
							// Touches on the content normally go to the children; if a horizontal
							// scroller is under the finger the pane ignores the whole gesture.
							scrollDirection = findScrollDirection(slidingLayout, downX, downY);
							if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL) {
								scrollState = ScrollState.IGNORE_EVENT;
							}
							intercept = false;
						}
					}
					else if (openBackgroundColor != 0 && currentAnchorIndex > 0) {
						// background is clickable
						tapOnBackground = true;
					}
					else if (!isPointInView(handleView, downX, downY, touchSlop)) {
						// Touches outside the content, the background and the slop-enlarged handle
						// are not the pane's.
						scrollState = ScrollState.IGNORE_EVENT;
						intercept = false;
					}
				}
				else {
					dragHelper.abortAnimation();
					scrollState = ScrollState.DRAGGING;
				}
				// The detector must see the down event so later onScroll, onFling and
				// onSingleTapUp calls have a starting point.
				if (scrollState != ScrollState.IGNORE_EVENT) gestureDetector.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Uses the total movement since the down event, so a drag starts once it passes
				// touchSlop.
				scrollState = resolveScrollState(scrollState, ev.getX() - downX, ev.getY() - downY);
				intercept = scrollState == ScrollState.DRAGGING;
				break;
			default:
				intercept = false;
				break;
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean useDetector = scrollState != ScrollState.IGNORE_EVENT;
		// The detector runs first so a fling on ACTION_UP can start settling; the state is then
		// SETTLING and the snap below is skipped.
		boolean handled = useDetector && gestureDetector.onTouchEvent(ev);
		switch (MotionEventCompat.getActionMasked(ev))
		{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (scrollState == ScrollState.DRAGGING) {
					// snap to the nearest anchor
					int nearestIndex = findNearestAnchorIndex(slidingLayout.getLeft(), Direction.ANY);
					if (nearestIndex >= 0) {
						scrollToAnchor(nearestIndex, 0f);
						if (draggedListener != null) draggedListener.onPaneDragStopped(nearestIndex);
					}
				}
				break;
		}
		// Claims the event during a drag even when the detector did not consume it.
		return handled || scrollState == ScrollState.DRAGGING;
	}
	
	/**
	 * Only an IDLE state changes: horizontal-dominant movement past touchSlop starts a drag and
	 * fires onPaneDragStarted, and other movement is ignored only over a vertical scroller.
	 */
	private ScrollState resolveScrollState(ScrollState currentState, float scrollX, float scrollY)
	{
		if (currentState == ScrollState.IDLE) {
			scrollX = Math.abs(scrollX);
			if (scrollX > Math.abs(scrollY)) {
				if (scrollX > touchSlop) {
					currentState = ScrollState.DRAGGING;
					if (draggedListener != null) draggedListener.onPaneDragStarted(currentAnchorIndex);
				}
			}
			else if (scrollDirection == ScrollDirection.SCROLL_VERTICAL) {
				currentState = ScrollState.IGNORE_EVENT;
			}
		}
		return currentState;
	}
	
	/**
	 * Walks children topmost first, moving the point into each child's coordinates; a horizontal
	 * scroller anywhere on the hit path returns at once, and a vertical one counts only if nothing
	 * deeper gave a direction.
	 */
	private ScrollDirection findScrollDirection(ViewGroup parent, int parentX, int parentY)
	{
		int count = parent.getChildCount();
		int x = parentX - parent.getLeft();
		int y = parentY - parent.getTop();
		View child;
		ScrollDirection direction = ScrollDirection.SCROLL_NONE;
		
		for (int i = count - 1; i >= 0; i--) {
			child = parent.getChildAt(i);
			if (child != null && child.isShown() && x >= child.getLeft() && x < child.getRight()
				&& y >= child.getTop() && y < child.getBottom()) {
				if (child instanceof ViewGroup) direction = findScrollDirection((ViewGroup)child, x, y);
				if (child instanceof HorizontalScrollView
				  || child instanceof ViewPager
				  || child instanceof WebImagePager
				  || child instanceof HorizontalSlidingPane) {
					return ScrollDirection.SCROLL_HORIZONTAL;
				}
				if (direction == ScrollDirection.SCROLL_NONE
					&& (child instanceof ScrollView || child instanceof ListView || child instanceof GridView || child instanceof WebView)) {
					direction = ScrollDirection.SCROLL_VERTICAL;
				}
			}
		}
		return direction;
	}
	
	/**
	 * Converts the touch to screen coordinates through this view's screen location and tests it
	 * against v's screen rectangle grown by slop on every side; a null or non-visible view never
	 * matches.
	 */
	private boolean isPointInView(View v, int touchX, int touchY, int slop)
	{
		boolean result = false;
		if (v != null && v.getVisibility() == View.VISIBLE) {
			int[] vcoords = new int[2];
			v.getLocationOnScreen(vcoords);

			int[] pcoords = new int[2];
			getLocationOnScreen(pcoords);

			int x = pcoords[0] + touchX;
			int y = pcoords[1] + touchY;

			if (x >= vcoords[0] - slop && x < vcoords[0] + v.getWidth() + slop 
				&& y >= vcoords[1] - slop && y < vcoords[1] + v.getHeight() + slop) {
				result = true;
			}
		}
		return result;
	}
	
	protected void scrollToAnchor(int anchorIndex, float velocityX)
	{
		scrollToAnchor(anchorIndex, velocityX, true);
	}
	
	/**
	 * currentAnchorIndex is updated before the animation, so when settleRunnable later calls
	 * setAnchorIndex with the same index it only relays out and notifies the listener.
	 */
	protected void scrollToAnchor(int anchorIndex, float velocityX, boolean areViewsAnimating)
	{
		pendingAnchorChange = false;
		
		boolean changed = false;
		// Indexes past the end go to the last anchor; negative ones do nothing.
		if (anchorIndex >= anchorPixelPositions.length) anchorIndex = anchorPixelPositions.length - 1;
		if (anchorIndex >= 0) {
			changed = anchorIndex != currentAnchorIndex;
			currentAnchorIndex = anchorIndex;
			int sliderLeft = slidingLayout.getLeft();
			int sliderTop = slidingLayout.getTop();
			int dx = anchorPixelPositions[anchorIndex] - sliderLeft;
			if (dx != 0) {
				// A zero duration completes the scroll on the next computeScroll.
				int duration = !areViewsAnimating ? 0 : computeSettleDuration(dx, velocityX); 
				dragHelper.startScroll(sliderLeft, sliderTop, dx, 0, duration);
				scrollState = ScrollState.SETTLING;
				invalidate();
			}
			else if (changed) {
				// the anchor changed, but the view hasn't moved...
				setAnchorIndex(anchorIndex);
			}
		}
	}
	
	/**
	 * On a change to a visible anchor it relays out and applies the open colour; to a hidden one
	 * it sets the children GONE and clears the colour. The listener is called even when the index
	 * did not change.
	 */
	protected void setAnchorIndex(int anchorIndex)
	{
		if (anchorIndex != currentAnchorIndex) {
			// changed
			currentAnchorIndex = anchorIndex;
			if (isPaneVisible()) {
				requestLayout();
				if (openBackgroundColor != 0) setBackgroundColor(openBackgroundColor); // visible
			}
			else {
				setChildVisibility(View.GONE);
				if (openBackgroundColor != 0) setBackgroundColor(0); // transparent
			}
		}
		else if (isPaneVisible()) {
			requestLayout();
		}

		if (positionListener != null) positionListener.onPanePositionChanged(currentAnchorIndex);
	}
	
	/**
	 * With a velocity, 750 * |dx / xvel| ms doubled: dx 300 at 3000 px/s gives 150, raised to 250.
	 * Without, 250 ms plus up to 500 by distance: dx 500 over width 1000 gives 500. Results are
	 * held within 250..750.
	 */
	protected int computeSettleDuration(int dx, float xvel)
	{
		int duration = 0;
		final int width = getWidth();
		if (xvel != 0) {
			// need to divide by velocity to make time inversely proportional, then double the time
			duration = Math.round(750 * Math.abs(dx / xvel)) * 2;
		}
		else if (width > 0) {
			duration = (int)(500f * Math.abs((float)dx / width)) + 250;
		}
		return Math.max(250, Math.min(750, duration));
	}

	@Override
	public void computeScroll()
	{
		// Called during drawing; only a settle animation moves the pane here.
		if (scrollState == ScrollState.SETTLING) {
			boolean result = dragHelper.computeScrollOffset();
			int x = dragHelper.getCurrX();
			int y = dragHelper.getCurrY();
			// A scroller that reports still running while already at its end is aborted so the
			// settle can finish.
			if (result && x == dragHelper.getFinalX() && y == dragHelper.getFinalY()) {
				// the scroller still says animating, but it doesn't appear to be...
				// need to complete it manually...
				dragHelper.abortAnimation();
				result = dragHelper.isFinished();
			}
			if (result) {
				// animating
				if (x != slidingLayout.getLeft()) setPanePosition(x);
				ViewCompat.postInvalidateOnAnimation(this);
			}
			else if (scrollState != ScrollState.IDLE) {
				scrollState = ScrollState.IDLE;
				// Leaves IDLE before posting so a later frame does not post the runnable again.
				post(settleRunnable);
			}
		}
	}
	
	/**
	 * Moves the layout with offsetLeftAndRight without a new layout pass, clamped to the anchor
	 * range, then updates the background tint.
	 */
	private void setPanePosition(float value)
	{
		int panePosition = clampPanePosition((int)value);
		int deltaX = panePosition - slidingLayout.getLeft();
		slidingLayout.offsetLeftAndRight(deltaX);
		updateBackgroundAlpha();
	}

	private void updateBackgroundAlpha()
	{
		if (openBackgroundColor != 0 && anchorPixelPositions.length > 1) {
			int sliderLeft = slidingLayout.getLeft();
			if (sliderLeft < anchorPixelPositions[0]) {
				// Alpha rises from 0 at maxScrollLeft to full at anchor 1 and beyond: colour alpha
				// 200, maxScrollLeft 960, anchor 1 at 480 and left 720 give 0.5, so alpha 100.
				float value = sliderLeft > anchorPixelPositions[1] ? (float)(maxScrollLeft - sliderLeft) / (float)(maxScrollLeft - anchorPixelPositions[1]) : 1f;
				setBackgroundColor(Color.argb(
					Math.round(value * Color.alpha(openBackgroundColor)),
					Color.red(openBackgroundColor), 
					Color.green(openBackgroundColor), 
					Color.blue(openBackgroundColor)
				));
			}
			else {
				setBackgroundColor(0); // transparent
			}
		}
	}
	
	private int clampPanePosition(int value)
	{
		// Keeps the layout between the leftmost anchor and maxScrollLeft.
		return Math.min(Math.max(value, anchorPixelPositions[anchorPixelPositions.length - 1]), maxScrollLeft);
	}

	/**
	 * The handle is not affected, so it stays visible while the pane is closed.
	 */
	protected void setChildVisibility(int visibility)
	{
		contentView.setVisibility(visibility);
		if (shadowView != null) {
			shadowView.setVisibility(visibility);
		}
	}
	
	@Override
	public boolean onDown(MotionEvent event)
	{
		// Showing the children on touch-down makes the content visible before a drag from the
		// closed position; returning true lets the detector follow the gesture.
		if (currentAnchorIndex == 0) setChildVisibility(View.VISIBLE); 
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		boolean handled = false;
		// A background tap goes to the listener; with no listener it does nothing, since the
		// handle check is skipped.
		if (tapOnBackground && backgroundClickListener != null) {
			backgroundClickListener.onBackgroundClicked((int)event.getX(), (int)event.getY());
			handled = true;
		}
		else {
			boolean inHandle = tapOnBackground ? false : isPointInView(handleView, (int)event.getX(), (int)event.getY(), touchSlop);
			if (inHandle) {
				// A tap on the handle toggles between closed and anchor 1.
				if (currentAnchorIndex > 0) {
					closePane();
				}
				else {
					showAnchor(1);
				}
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
	{
		boolean handled = false;
		// distanceX is per event, previous x minus current x, so subtracting it moves the pane
		// with the finger.
		scrollState = resolveScrollState(scrollState, distanceX, distanceY);
		if (scrollState == ScrollState.DRAGGING) {
			if (distanceX != 0) setPanePosition(slidingLayout.getLeft() - distanceX);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent event)
	{
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
	{
		boolean handled = true;
		int nearestIndex = -1;
		// A leftward fling, negative velocity in pixels per second, goes to the nearest anchor
		// left of the pane, and a rightward one to the nearest on the right; no move is made at
		// the end of the range.
		if (velocityX < 0 && currentAnchorIndex < anchorPixelPositions.length - 1) {
			nearestIndex = findNearestAnchorIndex(slidingLayout.getLeft(), Direction.LEFT);
		}
		else if (velocityX > 0 && currentAnchorIndex > 0) {
			nearestIndex = findNearestAnchorIndex(slidingLayout.getLeft(), Direction.RIGHT);
		}

		if (nearestIndex >= 0) {
			scrollToAnchor(nearestIndex, velocityX);
			if (draggedListener != null) draggedListener.onPaneDragStopped(nearestIndex);
		}
		return handled;
	}
	
	/**
	 * Stores only the anchor index after the base state; writeToParcel and the Parcel constructor
	 * must keep the same order.
	 */
	static class SlidingPaneSavedState extends BaseSavedState {
		int anchorIndex;
		
		SlidingPaneSavedState(Parcelable parcel) {
			super(parcel);
		}
		
		SlidingPaneSavedState(Parcel parcel) {
			super(parcel);
			anchorIndex = parcel.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(anchorIndex);
		}
		
		public static final Parcelable.Creator<SlidingPaneSavedState> CREATOR = new Parcelable.Creator<SlidingPaneSavedState>() {
			public SlidingPaneSavedState createFromParcel(Parcel parcel) {
				return new SlidingPaneSavedState(parcel);
			}
			public SlidingPaneSavedState[] newArray(int size) {
				return new SlidingPaneSavedState[size];
			}
		};
	}
	
	/**
	 * The filter findNearestAnchorIndex applies: LEFT keeps anchors at or left of the point, RIGHT
	 * those at or right of it.
	 */
	private enum Direction
	{
		ANY,
		LEFT,
		RIGHT
	}
}
