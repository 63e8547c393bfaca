/*
 * Shows a horizontally swipeable sequence of web images using three reused WebImage children that
 * play the previous, current and next pages. A list of urls plus currentIndex picks the page, and
 * scrollOffset shifts the drawn children sideways during drags and animations. shiftPages rotates
 * the children and moves currentIndex once the offset reaches a full page stride. Touches flow
 * from onInterceptTouchEvent and onTouchEvent into a GestureDetector whose callbacks call scrollBy
 * while dragging, or start a ScrollerCompat animation through setCurrentImage; computeScroll then
 * drives scrollBy frame by frame until the pager settles. An optional count TextView fades in
 * while scrolling and fades out after it ends.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A View that downloads and displays a stack of images from the web.
 */
public class WebImagePager extends ViewGroup {
	protected static final String TAG = WebImagePager.class.getSimpleName();
	/**
	 * IDLE means no motion, DRAGGING means the finger moves the pages, and SETTLING means the
	 * scroller animates toward a page; setScrollState runs the side effects of moving between
	 * them.
	 */
	protected static enum ScrollState { IDLE, DRAGGING, SETTLING }
	
	/**
	 * Static, so one format string is shared by every pager and setImageCountFormat changes it for
	 * all of them; it is filled with the 1-based displayed index and the url count.
	 */
	private static String imageCountFormat = "%d of %d";
	
	protected Context context;
	
	/** Contains the urls of the images in the list. */
	protected List<String> imageUrls = new ArrayList<String>();
	/**
	 * When true, showImageCountView and hideImageCountView do nothing, so the count stays as
	 * setAlwaysShowImageCount left it.
	 */
	protected boolean alwaysShowImageCount = false;
	protected boolean showImageCount = false;
	protected boolean fadeImageCount = true;
	protected boolean showNavigationDots = false;
	protected boolean scrollEnabled = true;
	protected boolean use16BitColor = false;
	private int imageCountLeftMargin = 0;
	private int imageCountTopMargin = 0;
	private int imageCountRightMargin = 0;
	private int imageCountBottomMargin = 0;
	/**
	 * Index into imageUrls of the page held by centerImage; during an animated change it keeps the
	 * old value until shiftPages runs.
	 */
	protected int currentIndex = 0;
	/**
	 * Index shown in the count text; while scrolling it follows whichever page covers more than
	 * half the view.
	 */
	protected int displayedIndex = 0;
	/**
	 * Width divided by height; zero or below leaves measuring to the children.
	 */
	protected double aspectRatio;
	protected float imageScaleFactor;
	protected DrawableUtil.Alignment imageCountAlignment;
	protected TextView imageCountView;
	/**
	 * Reused to read the current alpha of a running count animation.
	 */
	private Transformation transformation;
	/**
	 * The three page views; shiftPages swaps these references, so each name denotes a role rather
	 * than a fixed child.
	 */
	protected WebImage previousImage;
	protected WebImage centerImage;
	protected WebImage nextImage;
	protected ScrollerCompat scroller;
	protected int touchSlop;
    protected float downX;
    protected float downY;
	protected Runnable loadCurrentImageRunnable;
	protected ScrollState scrollState = ScrollState.IDLE;
	protected Drawable loadingDrawable;
	protected Drawable errorDrawable;
	protected OnImageClickListener onImageClickListener;
	protected OnImageChangeListener onImageChangeListener;
	protected OnImageScrollListener onImageScrollListener;
	protected android.support.v4.view.GestureDetectorCompat gestureDetector;
	protected EdgeEffectCompat leftEdgeEffect;
	protected EdgeEffectCompat rightEdgeEffect;
    /**
     * Horizontal pixel shift of the pages relative to currentIndex: positive reveals nextImage,
     * negative reveals previousImage.
     */
    protected int scrollOffset;
    protected int imageSpacing;
    
    /**
     * Creates a pager without reading attributes, so every attribute keeps its field default.
     */
    public WebImagePager(Context context) {
        super(context);
        init(context);
	}
    
    public WebImagePager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebImagePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImagePager, defStyle, 0);
        
        showImageCount = a.getBoolean(R.styleable.WebImagePager_showImageCount, true);
        fadeImageCount = a.getBoolean(R.styleable.WebImagePager_fadeImageCount, true);
        showNavigationDots = a.getBoolean(R.styleable.WebImagePager_showNavigationDots, false);
        use16BitColor = a.getBoolean(R.styleable.WebImagePager_use16BitColor, false);
        aspectRatio = a.getFloat(R.styleable.WebImagePager_aspectRatio, 0);
        imageScaleFactor = a.getFloat(R.styleable.WebImagePager_imageScaleFactor, 0);
        // Margins and alignment are read only when the count is enabled; otherwise
        // imageCountAlignment stays null and onLayout does not place the count view.
        if (showImageCount) {
            imageCountLeftMargin = a.getDimensionPixelOffset(R.styleable.WebImagePager_imageCountLeftMargin, 0);
            imageCountTopMargin = a.getDimensionPixelOffset(R.styleable.WebImagePager_imageCountTopMargin, 0);
            imageCountRightMargin = a.getDimensionPixelOffset(R.styleable.WebImagePager_imageCountRightMargin, 0);
            imageCountBottomMargin = a.getDimensionPixelOffset(R.styleable.WebImagePager_imageCountBottomMargin, 0);
            int imageCountAlignIndex = a.getInt(R.styleable.WebImagePager_imageCountAlign, -1);
            if (imageCountAlignIndex >= 0) {
            	// The attribute's integer is used as an index into DrawableUtil.ALIGNMENTS.
            	imageCountAlignment = DrawableUtil.ALIGNMENTS[imageCountAlignIndex];
            }
            else {
            	imageCountAlignment = DrawableUtil.Alignment.BOTTOM_RIGHT;
            }
        }
        
        Drawable d;
        
        d = a.getDrawable(R.styleable.WebImagePager_loadingDrawable);
        if (d != null) {
            loadingDrawable = d;
        }
        
        d = a.getDrawable(R.styleable.WebImagePager_errorDrawable);
        if (d != null) {
            errorDrawable = d;
        }
        
        // init runs before imageSpacing is read, so its 4dp value becomes the fallback when the
        // attribute is absent.
        init(context);
        
        imageSpacing = a.getDimensionPixelSize(R.styleable.WebImagePager_imageSpacing, imageSpacing);
        
        a.recycle();
    }
    
    /**
     * Shared setup for all constructors: touch slop, gesture detector, scroller, edge effects, the
     * default spacing and the runnable that finishes a settle.
     */
    protected void init(Context context) {
        this.context = context;
        // Without this, the view's own draw pass, which paints the edge effects, would be skipped.
        setWillNotDraw(false);
        
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, new GestureListener());
        scroller = ScrollerCompat.create(context);
        transformation = new Transformation();
        
        leftEdgeEffect = new EdgeEffectCompat(context);
        rightEdgeEffect = new EdgeEffectCompat(context);
        
        // 4dp converted to pixels; on a density 2.0 screen this gives 8.
        imageSpacing = (int)(4 * context.getResources().getDisplayMetrics().density);
        
        // Runs once a settle has ended. shiftPages commits a page crossing that scrollBy leaves
        // undone when the offset lands exactly on a stride. The center view then loads the current
        // url if it holds a different one.
        loadCurrentImageRunnable = new Runnable() {
            @Override
            public void run() {
                shiftPages();
            	String url = imageUrls.get(currentIndex);
            	if (url != null && !url.equals(centerImage.getImageUrl())) {
            		centerImage.downloadImage(url);
            		invalidate();
            	}
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        
        // The page views exist only from here on, and the three image fields are null before this.
        // Each addView at index 0 goes in front of the earlier ones, giving the child order
        // center, previous, next. The inflated children follow and so draw on top of the images.
        nextImage = createImage(context);
        addView(nextImage, 0);
        previousImage = createImage(context);
        addView(previousImage, 0);
        centerImage = createImage(context);
        addView(centerImage, 0);
        
        showNavigationDots = false;
        // The count is used only when the inflated layout has a TextView with id image_count_text;
        // otherwise the count feature is turned off.
        View imageCountView = findViewById(R.id.image_count_text);
        if (imageCountView instanceof TextView) {
            setupImageCountView((TextView)imageCountView);
        }
        else {
            showImageCount = false;
        }
    }
    
    /**
     * Applies the pager's aspect ratio and scale factor, and passes the pager's loading and error
     * drawable references to the new image when they are set.
     */
    protected WebImage createImage(Context context) {
        WebImage image = new WebImage(context);
        image.setImageAspectRatio(aspectRatio);
        image.setImageScaleFactor(imageScaleFactor);
        if (loadingDrawable != null) {
            image.setLoadingDrawable(loadingDrawable);
        }
        if (errorDrawable != null) {
            image.setErrorDrawable(errorDrawable);
        }
        return image;
    }
    
    /**
     * The count view takes no clicks, stays on one line, starts hidden and gets a fixed size.
     */
    public void setupImageCountView(TextView imageCountView) {
        this.imageCountView = imageCountView;
        this.imageCountView.setClickable(false);
        this.imageCountView.setSingleLine(true);
        this.imageCountView.setEllipsize(null);
        this.imageCountView.setVisibility(INVISIBLE);
        
        setupCountTextViewSize(this.imageCountView);
    }
    
    /**
     * Gives a wrap_content count view a fixed size that fits the format filled with 99 and 99, so
     * the box does not change as the numbers change. Width is the measured sample text plus
     * horizontal padding. Height is descent minus ascent plus leading, plus vertical padding. The
     * view must already have layout params.
     */
    public static void setupCountTextViewSize(TextView imageCountView) {
        if (imageCountView != null) {
            ViewGroup.LayoutParams params = imageCountView.getLayoutParams();
            if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                Paint paint = imageCountView.getPaint();
                String sample = String.format(Locale.getDefault(), imageCountFormat, 99, 99);
                
                // The paint's size is taken from the view so the measurement matches the drawn
                // text.
                paint.setTextSize(imageCountView.getTextSize());
                Paint.FontMetrics fm = paint.getFontMetrics();
                params.width = (int)Math.ceil(paint.measureText(sample)) + imageCountView.getPaddingLeft() + imageCountView.getPaddingRight();
                params.height = Math.round(fm.descent - fm.ascent + fm.leading) + imageCountView.getPaddingTop() + imageCountView.getPaddingBottom();
                
                imageCountView.setLayoutParams(params);
            }
        }
    }
	
	//
    // BEGIN PUBLIC API
    //
	
	public void addImage(String imageUrl) {
		addImage(-1, imageUrl);
	}
	
	/**
	 * A null or empty url is ignored. Index -1 appends; any other index inserts and moves later
	 * urls up by one. currentIndex is not adjusted.
	 */
	public void addImage(int index, String imageUrl) {
		if (imageUrl != null && imageUrl.length() > 0) {
		    if (index != -1) {
		        imageUrls.add(index, imageUrl);
		    }
		    else {
		        imageUrls.add(imageUrl);
		    }
		    invalidate();
		}
	}
	
	/**
	 * Shows a local resource in the center view and then empties the url list, so afterwards the
	 * pager holds no web pages. An OutOfMemoryError while decoding is logged, and the list is
	 * cleared anyway.
	 */
	public void setImageResource(int resId) {
	    try {
	        centerImage.setImageResource(resId);
	    }
	    catch (OutOfMemoryError error) {
	        Logger.reportError(TAG, "Error setting image", error);
	    }
		clearImages();
	}
	
	public void setImageDrawable(Drawable drawable) {
        centerImage.setImageDrawable(drawable);
    }
	
	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}
	
	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}
	
	public Drawable getErrorDrawable() {
		return errorDrawable;
	}
	
	public void setErrorDrawable(Drawable errorDrawable) {
		this.errorDrawable = errorDrawable;
	}
	
	/**
	 * Only the url list and index are reset; the page views keep what they last showed.
	 */
	public void clearImages() {
		imageUrls.clear();
		currentIndex = 0;
	}
	
	public int getImageCount() {
		return imageUrls.size();
	}
	
	public int getCurrentImage() {
		return currentIndex;
	}
	
	/**
	 * setCurrentImage ignores indices outside the list, so this does nothing on the first page, as
	 * showNext does on the last.
	 */
	public void showPrevious() {
		setCurrentImage(currentIndex - 1, true);
	}
	
	public void showNext() {
		setCurrentImage(currentIndex + 1, true);
	}
	
	/**
	 * An animated change leaves currentIndex alone and starts the scroller from the current
	 * absolute position; computeScroll then moves the pages, and shiftPages updates the index.
	 * Without animation, or before the view has a width, the page is loaded directly and the
	 * offset is reset. In both cases the change listener fires at once.
	 */
	public void setCurrentImage(int index, boolean animateChange) {
        if (index >= 0 && imageUrls.size() > index) {
            
            if (animateChange && getWidth() > 0) {
                // Positions are absolute: page stride times index plus the live offset. With width
                // 1000 and spacing 8, moving from page 2 with offset 300 to page 3 starts at 2316,
                // and finalX is the distance 3024 - 2316 = 708.
                int startX = getPageOffset(currentIndex) + scrollOffset;
                int finalX = getPageOffset(index) - startX;
                // A one-page move gives 100 ms, which the clamp below raises to 500.
                int duration = 100 * Math.abs(index - currentIndex);
                
                // Animation is constrained to be between 0.5 and 2.0 seconds
                duration = Math.min(2000, Math.max(500, duration));
                
                scroller.startScroll(startX, 0, finalX, 0, duration);
                setScrollState(ScrollState.SETTLING);
            }
            else {
                // Switching to IDLE first ends any running settle, so computeScroll stops moving
                // the pages.
                setScrollState(ScrollState.IDLE);
                centerImage.downloadImage(imageUrls.get(index));
                currentIndex = index;
                scrollOffset = 0;
                setDisplayedIndex(index);
            }
            invalidate();
            
            if (onImageChangeListener != null) {
                onImageChangeListener.onImageChanged(this, index);
            }
        }
	}
	
	/**
	 * Loads the neighbours of the given index into previousImage and nextImage; a neighbour
	 * outside the list is left untouched. The parameter shadows the field.
	 */
	private void preloadAdjacentImages(int currentIndex) {
        if (previousImage != null) {
            if (currentIndex - 1 >= 0 && currentIndex - 1 < imageUrls.size()) {
                previousImage.downloadImage(imageUrls.get(currentIndex - 1));
            }
        }
        if (nextImage != null) {
            if (currentIndex + 1 >= 0 && currentIndex + 1 < imageUrls.size()) {
                nextImage.downloadImage(imageUrls.get(currentIndex + 1));
            }
        }
	}
	
	public void setImageSpacing(int spacing) {
	    imageSpacing = spacing;
	}
	
    /**
     * Requires the page views that onFinishInflate creates.
     */
    public void setScaleType(ImageView.ScaleType scaleType) {
        centerImage.setScaleType(scaleType);
        previousImage.setScaleType(scaleType);
        nextImage.setScaleType(scaleType);
    }
	
	/**
	 * Turns the count and its fade on or off together; setEnableOverlayFade can change the fade
	 * alone afterwards.
	 */
	public void setImageCountOverlayEnabled(boolean enabled) {
		showImageCount = enabled;
		fadeImageCount = enabled;
	}
	
	public void setEnableOverlayFade(boolean enabled) {
		fadeImageCount = enabled;
	}
	
	public void setImageCountAlignment(DrawableUtil.Alignment alignment) {
		imageCountAlignment = alignment;
	}
	
	/**
	 * Whatever the argument, an existing count view is made visible and its text is refreshed. A
	 * true value then stops showImageCountView and hideImageCountView from changing it.
	 */
	public void setAlwaysShowImageCount(boolean alwaysShow) {
		alwaysShowImageCount = alwaysShow;
		
		if (imageCountView != null) {
			imageCountView.setVisibility(VISIBLE);
			String text = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
			imageCountView.setText(text);
		}
	}
	
	public void setImageCountFormat(String format) {
		imageCountFormat = format;
	}
	
	public void setOnImageChangeListener(OnImageChangeListener l) {
		onImageChangeListener = l;
	}
	
	public void setOnImageClickListener(OnImageClickListener l) {
		onImageClickListener = l;
	}
	
	public void setOnImageScrollListener(OnImageScrollListener l) {
		onImageScrollListener = l;
	}
	
	public double getImageAspectRatio() {
        return aspectRatio;
    }
	
	public void setImageAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
    
	//
    // END PUBLIC API
    //
	
    /**
     * Sets the user visible index of the image displayed in the views.
     */
    protected void setDisplayedIndex(int displayedIndex) {
        // The text is rewritten only when the index changes; since displayedIndex starts at 0, a
        // first call with 0 leaves the text as it was.
        if (displayedIndex != this.displayedIndex) {
            this.displayedIndex = displayedIndex;
            
            // Update image count
            if (imageCountView != null) {
                String countText = String.format(Locale.getDefault(), imageCountFormat, this.displayedIndex + 1, imageUrls.size());
                imageCountView.setText(countText);
            }
        }
    }
    
    protected void showImageCountView() {
        // Acts only when the count is enabled, not pinned visible, present, and there are at least
        // two urls.
        if (showImageCount && !alwaysShowImageCount && imageCountView != null && imageUrls.size() > 1) {
            imageCountView.setVisibility(VISIBLE);
            if (fadeImageCount) {
                float fromAlpha = 0;
                // If a fade is already running, the new fade starts from its current alpha instead
                // of 0, so a fade-out halfway through (alpha 0.5) turns into a fade-in from 0.5
                // without a jump.
                Animation oldAnimation = imageCountView.getAnimation();
                if (oldAnimation != null) {
                    oldAnimation.getTransformation(imageCountView.getDrawingTime(), transformation);
                    fromAlpha = transformation.getAlpha();
                }

                final AlphaAnimation animation = new AlphaAnimation(fromAlpha, 1);
                animation.setDuration(1000);
                // fillAfter keeps the final alpha after the animation ends.
                animation.setFillAfter(true);
                imageCountView.clearAnimation();
                imageCountView.startAnimation(animation);
            }
        }
    }
    
    /**
     * Needs the same conditions as showing, plus the view being shown. With fading, a one-second
     * fade starts after delay milliseconds and the view becomes INVISIBLE when it ends. Without
     * fading, the view is hidden after delay milliseconds.
     */
    protected void hideImageCountView(int delay) {
        if (showImageCount && !alwaysShowImageCount && imageCountView != null && imageUrls.size() > 1 && imageCountView.isShown()) {
            
            // Hide image count
            if (fadeImageCount) {
                final AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(1000);
                animation.setStartOffset(delay);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }
    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageCountView.setVisibility(View.INVISIBLE);
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                imageCountView.clearAnimation();
                imageCountView.startAnimation(animation);
            }
            else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageCountView.setVisibility(View.INVISIBLE);
                    }
                }, delay);
            }
        }
    }
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Reloads the current page and its neighbours each time the view is attached, provided
		// there are urls.
		if (!imageUrls.isEmpty()) {
			// Get the center image
		    centerImage.downloadImage(imageUrls.get(currentIndex));
		    preloadAdjacentImages(currentIndex);
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Get the requested size, or return the size we computed internally if the 
		// size is unspecified
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int width, height;
        // With a positive ratio and at least one constrained side, each constrained side gives a
        // size for the other through the ratio, capped by that side's own request when it is
        // nonzero. An unconstrained side keeps its requested size. One side is then cut so the
        // pair matches the ratio, and the children are measured at exactly that size.
        if (aspectRatio > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
        	if (heightMode != MeasureSpec.UNSPECIFIED) {
        		// For ratio 1.5, an EXACTLY width of 900 and an AT_MOST height of 1000: width
        		// becomes min(900, 1500) = 900 and height min(1000, 600) = 600, giving 900 by 600.
        		width = (int)Math.round(requestedHeight * aspectRatio);
        		if (requestedWidth > 0) {
            		width = Math.min(requestedWidth, width);
        		}
        	}
        	else {
				width = requestedWidth;
			}

        	if (widthMode != MeasureSpec.UNSPECIFIED) {
        		height = (int)Math.round(requestedWidth / aspectRatio);
        		if (requestedHeight > 0) {
            		height = Math.min(requestedHeight, height);
        		}
        	}
        	else {
        		height = requestedHeight;
        	}
        	
        	// If the area is wider than the ratio, the width is cut to fit the height; otherwise
        	// the height is cut. For ratio 1.5 and 900 by 500 the area ratio is 1.8, so the width
        	// becomes round(500 × 1.5) = 750.
        	double imageAspect = width / (double)height;
        	if (aspectRatio < imageAspect) {
        		width = (int)Math.round(height * aspectRatio);
        	}
        	else {
        		height = (int)Math.round(width / aspectRatio);
        	}
        	
        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        	
        	centerImage.measure(widthMeasureSpec, heightMeasureSpec);
        	previousImage.measure(widthMeasureSpec, heightMeasureSpec);
        	nextImage.measure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
	        // Otherwise the pager takes whatever size its center image measures to.
	        centerImage.measure(widthMeasureSpec, heightMeasureSpec);
	        previousImage.measure(widthMeasureSpec, heightMeasureSpec);
	        nextImage.measure(widthMeasureSpec, heightMeasureSpec);
        	width = centerImage.getMeasuredWidth();
        	height = centerImage.getMeasuredHeight();
        }
        
        if (imageCountView != null) {
            ViewGroup.LayoutParams params = imageCountView.getLayoutParams();
            // The count view is measured at exactly the size in its layout params, which
            // setupCountTextViewSize fills in for wrap_content views.
            int iWidthMeasureSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            int iHeightMeasureSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            imageCountView.measure(iWidthMeasureSpec, iHeightMeasureSpec);
        }
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        
        // Children are laid out by role, not child order: the center fills the pager, and the
        // previous and next views sit one spacing gap to its left and right. drawChild shifts them
        // by scrollOffset, so with width 1000, spacing 8 and offset 504 the next view's left edge
        // is drawn at 1008 - 504 = 504.
        centerImage.layout(0, 0, width, height);
        previousImage.layout(-width - imageSpacing, 0, -imageSpacing, height);
        nextImage.layout(width + imageSpacing, 0, width + imageSpacing + width, height);
        
        // With no alignment set, the count view is not laid out here.
        if (imageCountView != null && imageCountAlignment != null) {
            int left_, top_, right_, bottom_;
            if (imageCountAlignment == DrawableUtil.Alignment.TOP_LEFT) {
                left_ = imageCountLeftMargin;
                top_ = imageCountTopMargin;
                right_ = imageCountLeftMargin + imageCountView.getMeasuredWidth();
                bottom_ = imageCountTopMargin + imageCountView.getMeasuredHeight();
            }
            else if (imageCountAlignment == DrawableUtil.Alignment.BOTTOM_LEFT) {
                left_ = imageCountLeftMargin;
                top_ = height - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
                right_ = imageCountLeftMargin + imageCountView.getMeasuredWidth();
                bottom_ = height - imageCountBottomMargin;
            }
            else if (imageCountAlignment == DrawableUtil.Alignment.TOP_RIGHT) {
                left_ = width - imageCountView.getMeasuredWidth() - imageCountRightMargin;
                top_ = imageCountTopMargin;
                right_ = width - imageCountRightMargin;
                bottom_ = imageCountTopMargin + imageCountView.getMeasuredHeight();
            }
            else {
                // BOTTOM_RIGHT and any alignment not named above land here.
                left_ = width - imageCountView.getMeasuredWidth() - imageCountRightMargin;
                top_ = height - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
                right_ = width - imageCountRightMargin;
                bottom_ = height - imageCountBottomMargin;
            }
            imageCountView.layout(left_, top_, right_, bottom_);
        }
    }
    
    /**
     * After normal drawing, paints any active edge glow on top. The canvas is rotated so the
     * effect, drawn along its own top edge, lies along the left or right side, and its size is
     * given as height by width to match. While either effect reports it needs more frames, another
     * frame is requested.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needComplete = false;
        
        if (!leftEdgeEffect.isFinished()) {
            // Draw the left edge effect on the left of the image pager
            final int restoreCount = canvas.save();
            final int height = getHeight() - getPaddingTop() - getPaddingBottom();
            final int width = getWidth();

            // A 270-degree turn plus a shift by the padded height puts the glow on the left side.
            canvas.rotate(270);
            canvas.translate(-height + getPaddingTop(), 0);
            leftEdgeEffect.setSize(height, width);
            needComplete |= leftEdgeEffect.draw(canvas);
            
            canvas.restoreToCount(restoreCount);
        }
        
        if (!rightEdgeEffect.isFinished()) {
            // Draw the right edge effect on the right of the image pager
            final int restoreCount = canvas.save();
            final int width = getWidth();
            final int height = getHeight() - getPaddingTop() - getPaddingBottom();

            // A 90-degree turn plus a shift by the width puts the glow on the right side.
            canvas.rotate(90);
            canvas.translate(-getPaddingTop(), -width);
            rightEdgeEffect.setSize(height, width);
            needComplete |= rightEdgeEffect.draw(canvas);
            
            canvas.restoreToCount(restoreCount);
        }
        
        if (needComplete) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    
    /**
     * Only page views are shifted by -scrollOffset; other children, such as the count view, stay
     * fixed. A positive offset moves the pages left and brings nextImage into view.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = false;
        if (child instanceof WebImage) {
        	canvas.save();
            canvas.translate(-scrollOffset, 0);
            result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
        }
        else {
            result = super.drawChild(canvas, child, drawingTime);
        }
        return result;
    }
    
    /**
     * Takes the gesture from the children only once it is a horizontal drag. DOWN resets the
     * state, which also stops a running settle. On MOVE, the total movement since DOWN decides the
     * state, and a drag asks the parent not to intercept, so an enclosing scroll container can't
     * take it over. UP and CANCEL give that permission back.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
	        case MotionEvent.ACTION_DOWN: {
	            setScrollState(ScrollState.IDLE);
	            downX = ev.getX();
	            downY = ev.getY();
	            break;
	        }
	        
	        case MotionEvent.ACTION_MOVE: {
	            if (scrollEnabled) {
	                ScrollState newState = determineScrollState(scrollState, ev.getX() - downX, ev.getY() - downY);
	                setScrollState(newState);
	                if (newState == ScrollState.DRAGGING) {
	                	getParent().requestDisallowInterceptTouchEvent(true);
	                }
	            }
	            break;
	        }
	        
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: {
	        	getParent().requestDisallowInterceptTouchEvent(false);
	        	break;
        	}
        }
        return scrollState == ScrollState.DRAGGING;
    }
    
    /**
     * The detector runs first, so a fling on UP may already have started a settle; the state is
     * then no longer DRAGGING and the snap is skipped. A drag released under half a width returns
     * to the current page; otherwise it moves one page toward the revealed side. With width 1000
     * and offset -600, the target is currentIndex - 1.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = gestureDetector.onTouchEvent(ev);
        
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: {
	            if (scrollState == ScrollState.DRAGGING) {
	                int width = getWidth();
	                
	                // Animate to match the correct final position
	                if (Math.abs(scrollOffset) < width / 2) {
	                    // Display center image
	                    setCurrentImage(currentIndex, true);
	                }
	                else {
	                    // Display previous or next image
	                    setCurrentImage(scrollOffset > 0 ? currentIndex + 1 : currentIndex - 1, true);
	                }
	                
	                // Releasing the edge effects starts their recede; a frame is requested if
	                // either one needs it.
	                boolean launchedEffect = false;
	                launchedEffect |= leftEdgeEffect.onRelease();
	                launchedEffect |= rightEdgeEffect.onRelease();
	                if (launchedEffect) {
	                    ViewCompat.postInvalidateOnAnimation(this);
	                }
            	}
	            break;
	        }
	        
	        default: {
	        }
        }
        // The event counts as handled if the detector used it or a drag is in progress.
        return result || scrollState == ScrollState.DRAGGING;
    }
    
    /**
     * Only IDLE can turn into DRAGGING; other states come back unchanged. Horizontal movement must
     * exceed the slop and exceed the vertical movement minus the slop: with slop 16, dx 20 and dy
     * 30 is a drag (20 > 14), while dx 20 and dy 40 is not (20 < 24). From onScroll the deltas are
     * per event; from onInterceptTouchEvent they run from DOWN.
     */
    protected ScrollState determineScrollState(ScrollState scrollState, float dX, float dY) {
        if (scrollState == ScrollState.IDLE) {
            float yDiff = Math.abs(dY);
            float xDiff = Math.abs(dX);
            if (xDiff > yDiff - touchSlop && xDiff > touchSlop) {
                scrollState = ScrollState.DRAGGING;
            }
        }
        return scrollState;
    }
    
    /**
     * Side effects run only on real transitions. Entering DRAGGING shows the count and reports a
     * scroll start. Entering IDLE from SETTLING stops the scroller, hides the count after one
     * second and reports the scroll end. IDLE reached from DRAGGING has no side effects.
     */
    protected void setScrollState(ScrollState newState) {
        switch (newState) {
            case DRAGGING: {
                if (scrollState != ScrollState.DRAGGING) {
                    showImageCountView();
                    
                    if (onImageScrollListener != null) {
                        onImageScrollListener.onScrollStarted();
                    }
                }
                break;
            }
            
            case IDLE: {
                if (scrollState == ScrollState.SETTLING) {
                    scroller.abortAnimation();
                    hideImageCountView(1000);
                    
                    if (onImageScrollListener != null) {
                        onImageScrollListener.onScrollEnded();
                    }
                }
                break;
            }
            
            default: {
                break;
            }
        }
        
        scrollState = newState;
    }
    
    /**
     * Each settle frame turns the scroller's absolute x into a change of scrollOffset: diffX is x
     * minus where the pages are now, which is stride times currentIndex plus scrollOffset. With
     * stride 1008, x 2500, currentIndex 2 and offset 300, diffX = 2500 - 2016 - 300 = 184.
     */
    @Override
    public void computeScroll() {
        if (scrollState == ScrollState.SETTLING) {
            boolean settling = scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            
            // Compute the difference between the current scroller position and the scrollOffset
            int diffX = x - getPageOffset(currentIndex) - scrollOffset;
            
            if (diffX != 0) {
                scrollBy(diffX);
            }
            
            // Once the scroller reaches its final point, it is stopped at once instead of running
            // out the remaining duration.
            if (settling && x == scroller.getFinalX() && y == scroller.getFinalY()) {
                scroller.abortAnimation();
                settling = scroller.isFinished();
            }
            
            if (settling) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            else if (scrollState != ScrollState.IDLE) {
                // The page load is posted, so it runs after this call returns instead of inside
                // it.
                setScrollState(ScrollState.IDLE);
                post(loadCurrentImageRunnable);
            }
        }
    }
    
	/**
     * Returns the horizontal pixel offset of the given page index.
     */
    protected final int getPageOffset(int pageIndex) {
        // With width 1000 and spacing 8, page 3 begins at 3024.
        return (getWidth() + imageSpacing) * pageIndex;
    }
    
    /**
     * Moves the scroll offset by the given amount and loads the adjacent image as needed.
     * This does not scroll the view itself; the offset is applied when drawing the images.
     * 
     * @param dx Use negative to scroll left. Use positive to scroll right.
     */
    protected void scrollBy(int dx) {
    	// Modify the scroll offset
        scrollOffset = scrollOffset + dx;
        
        int width = getWidth();
        
        // If we need to page, then do so
        if (Math.abs(scrollOffset) > width + imageSpacing) {
        	// Reached only when the offset is strictly past a full stride. Landing exactly on it,
        	// as an animation to a neighbour does, is left to the shiftPages call in
        	// loadCurrentImageRunnable.
        	shiftPages();
        }
        
        // At the first page a leftward offset, and at the last page a rightward one, becomes an
        // edge pull of offset over width and is then cleared, so the pages can't move past either
        // end. With width 1000, an offset of -50 pulls 0.05. With no urls, both directions are
        // cleared.
        if (currentIndex == 0 && scrollOffset < 0) {
            // Handle page bounds and open left edge effect
            float distance = Math.abs(scrollOffset) / (float)width;
            leftEdgeEffect.onPull(distance);
            scrollOffset = 0;
        }
        else if (currentIndex >= imageUrls.size() - 1 && scrollOffset > 0) {
            // Handle page bounds and open right edge effect
            float distance = scrollOffset / (float)width;
            rightEdgeEffect.onPull(distance);
            scrollOffset = 0;
        }
        else {
            // Load page off or on screen
            String url = null;
            // The view to be revealed is picked by the offset's sign, and its url is fetched only
            // if it differs from what the view holds. During a settle the url goes straight to
            // downloadImage; while dragging it is set first and the no-argument download is used.
            WebImage image = scrollOffset < 0 ? previousImage : nextImage;
            
            if (scrollOffset > 0 && currentIndex < imageUrls.size() - 1) {
                // Right image
                url = imageUrls.get(currentIndex + 1);
            }
            else if (scrollOffset < 0 && currentIndex > 0) {
                // Left image
                url = imageUrls.get(currentIndex - 1);
            }
            
            if (url != null && !url.equals(image.getImageUrl())) {
                if (scrollState == ScrollState.SETTLING) {
                    image.downloadImage(url);
                }
                else {
                    image.setImageUrl(url);
                    image.downloadImage();
                }
            }
        }

        // Try to determine image index to display when animation stops
        int displayedImage = currentIndex;
        // The count moves to a neighbour once more than half of it is visible: with width 1000, an
        // offset of 501 shows currentIndex + 1, while 500 still shows currentIndex.
        int halfWidth = width / 2;
        if (scrollOffset < 0 && -scrollOffset > halfWidth) {
        	displayedImage--;
        }
        else if (scrollOffset > 0 && scrollOffset > halfWidth) {
        	displayedImage++;
        }
        
        setDisplayedIndex(displayedImage);
        
        invalidate();
    }
    
	/**
	 * Commits a page crossing once the offset reaches a full stride. currentIndex moves one step,
	 * the center view trades places with the view that scrolled in, and one stride comes off the
	 * offset. With width 1000, spacing 8 and offset 1010, the index grows by one and the offset
	 * becomes 2. Neighbours are reloaded for the new index, and the children are laid out again by
	 * role. Each call shifts at most one page.
	 */
	protected void shiftPages() {
		int width = getWidth();

        if (Math.abs(scrollOffset) >= width + imageSpacing) {
          // Swap the center image with the image scrolled into view
          WebImage temp = centerImage;
          if (scrollOffset < 0) {
              // Shift left
              currentIndex--;
              centerImage = previousImage;
              previousImage = temp;
              scrollOffset = scrollOffset + width + imageSpacing;
          }
          else {
              // Shift right
              currentIndex++;
              centerImage = nextImage;
              nextImage = temp;
              scrollOffset = scrollOffset - width - imageSpacing;
          }
          
          // Update the visible image index
          setDisplayedIndex(currentIndex);
          
          // Preload adjacent images
          preloadAdjacentImages(currentIndex);
          
          // Needed since the swapped images have changed positions
          onLayout(false, getLeft(), getTop(), getRight(), getBottom());
      }
	}
    
    //
    // INNER CLASSES
    //
    
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        
        /**
         * Each DOWN the detector sees resets to IDLE, which stops a running settle; returning true
         * lets the detector report the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            setScrollState(ScrollState.IDLE);
            return true;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap reports currentIndex to the click listener.
            if (onImageClickListener != null) {
                onImageClickListener.onImageClicked(WebImagePager.this, currentIndex);
            }
            return true;
        }
        
        /**
         * distanceX is how far the finger moved since the previous scroll event, positive when it
         * moves left, and is added to scrollOffset, so dragging left reveals the next page. The
         * listener hears every scroll, even when scrolling is disabled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (onImageScrollListener != null) {
                onImageScrollListener.onScroll(e1, e2);
            }
            
            if (scrollEnabled) {
                setScrollState(determineScrollState(scrollState, distanceX, distanceY));
                
                if (scrollState == ScrollState.DRAGGING) {
                    scrollBy((int)distanceX);
                    return true;
                }
            }
            return false;
        }
        
        /**
         * A fling counts as horizontal when its horizontal speed exceeds the vertical speed minus
         * the touch slop. A rightward fling (positive velocityX) animates to the previous page,
         * and a leftward one to the next.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (onImageScrollListener != null) {
                onImageScrollListener.onFling(velocityX, velocityY);
            }
            
            if (scrollEnabled && Math.abs(velocityX) > Math.abs(velocityY) - touchSlop) {
                if (velocityX > 0) {
                    showPrevious();
                }
                else {
                    showNext();
                }
                return true;
            }
            return false;
        }
    }
    
    /**
     * Told the target index as soon as setCurrentImage accepts a change, before any animation
     * ends.
     */
    public interface OnImageChangeListener {
    	void onImageChanged(WebImagePager imagePager, int imageIndex);
    }
    
    public interface OnImageClickListener {
    	void onImageClicked(WebImagePager imagePager, int imageIndex);
    }
    
    /**
     * Start and end follow setScrollState transitions; onScroll and onFling forward gesture
     * detector events as they arrive.
     */
    public interface OnImageScrollListener {
        void onScrollStarted();
        void onScroll(MotionEvent e1, MotionEvent e2);
        void onFling(float velocityX, float velocityY);
        void onScrollEnded();
    }
}
