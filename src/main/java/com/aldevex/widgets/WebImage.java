/*
 * An ImageView that loads a URL through Picasso, shows an animated loading drawable or an error
 * drawable, and applies a border and a scale transformation to the result. loadImage starts the
 * level animation on the loading drawable, records the URL and sends a Picasso request with this
 * view as both target and Callback. onSuccess and onError then stop the animation, set
 * downloadComplete and notify the DownloadListener. The suppressRequestLayout flag is shared by
 * loadImage, setImageDrawable and requestLayout to skip one layout request. A badge bitmap is
 * built in onLayout once the view is measured and drawn over the image in onDraw, and onMeasure
 * can size the view from an aspect ratio.
 */
package com.aldevex.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.aldevex.R;
import com.aldevex.f.RadiusTransformation;
import com.aldevex.f.ScaleTransformation;
import com.aldevex.util.DrawableUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class WebImage extends AppCompatImageView implements Callback {

    protected static final String TAG = WebImage.class.getSimpleName();
    /**
     * Indexed by the badgeOverlayShape attribute value: 0 gives DOT, 1 gives STAR. Any other
     * non-negative value is out of range.
     */
    private static final DrawableUtil.Shape[] SHAPES = {DrawableUtil.Shape.DOT, DrawableUtil.Shape.STAR};

    protected Drawable loadingDrawable;
    protected Drawable errorDrawable;
    protected String imageUrl;
    /**
     * With NONE, hasBadgeOverlay is false and no badge is built or drawn.
     */
    protected DrawableUtil.Shape badgeOverlayShape = DrawableUtil.Shape.NONE;
    protected DrawableUtil.Alignment badgeOverlayLocation;
    private Bitmap badgeBitmap;
    /**
     * Width divided by height. Zero makes onMeasure derive the ratio from the drawable; a positive
     * value also makes setImageDrawable suppress the layout request.
     */
    private double aspectRatio;
    private boolean useCircularBorder;
    private Transformation borderTransformation;
    /**
     * The -1 values mark an unset attribute and are passed unchanged into RadiusTransformation.
     */
    private float borderRadius = -1; // default
    private int borderStrokeWidth = -1; // default
    private int borderStrokeColor = -1; // default

    private Transformation scaleTransformation;
    /**
     * True while no Picasso load is in flight. loadImage clears it; onSuccess, onError and the
     * empty-URL branch set it again. applyTransformations does nothing while it is false.
     */
    boolean downloadComplete = true;
    boolean skipPlaceholder;
    private DownloadListener downloadListener;

    // When set, the next requestLayout() call is skipped
    boolean suppressRequestLayout;
    /**
     * At most one animator runs, because every start first cancels the previous one through
     * cancelLevelAnimator.
     */
    private ObjectAnimator levelAnimator;

    /**
     * Called from onSuccess and onError with the result of the latest load.
     */
    public interface DownloadListener {
        public void onDownloadFinished(String imageUrl);
        public void onError();
    }


    public WebImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs before the attributes are read, so loadingDrawable and errorDrawable from XML
        // replace these defaults.
        initPlaceholders(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImage, defStyle, 0);
        aspectRatio = a.getFloat(R.styleable.WebImage_aspectRatio, 0);
        useCircularBorder = a.getBoolean(R.styleable.WebImage_useCircularBorder, false);
        borderRadius = a.getDimensionPixelSize(R.styleable.WebImage_borderRadius, -1);
        borderStrokeColor = a.getColor(R.styleable.WebImage_borderStrokeColor, -1);
        borderStrokeWidth = a.getDimensionPixelSize(R.styleable.WebImage_borderStrokeWidth, -1);
        // Example: a stroke colour given without a width uses R.dimen.default_stroke_width instead
        // of -1.
        if (a.hasValue(R.styleable.WebImage_borderStrokeColor) && borderStrokeWidth == -1) {
            borderStrokeWidth = getResources().getDimensionPixelSize(R.dimen.default_stroke_width);
        }
        float scaleFactor = a.getFloat(R.styleable.WebImage_scaleFactor, 1);
        scaleTransformation = new ScaleTransformation(scaleFactor);
        // The attribute value indexes DrawableUtil.ALIGNMENTS; -1 means absent and leaves the
        // location null.
        int indexLocation = a.getInt(R.styleable.WebImage_badgeOverlayLocation, -1);
        if (indexLocation >= 0) {
            setBadgeOverlayLocation(DrawableUtil.ALIGNMENTS[indexLocation]);
        }
        int indexShape = a.getInt(R.styleable.WebImage_badgeOverlayShape, -1);
        if (indexShape >= 0) {
            setBadgeOverlayShape(SHAPES[indexShape]);
        }
        Drawable loading = a.getDrawable(R.styleable.WebImage_loadingDrawable);
        if (loading != null) {
            loadingDrawable = loading;
        }
        Drawable error = a.getDrawable(R.styleable.WebImage_errorDrawable);
        if (error != null) {
            errorDrawable = error;
        }

        // When useCircularBorder is true, the fixed value replaces any borderRadius read from XML.
        borderRadius = useCircularBorder ? 999999f : borderRadius;
        // RadiusTransformation receives the values when it is built, so it is rebuilt whenever one
        // of them changes.
        borderTransformation = new RadiusTransformation(this.borderRadius, borderStrokeWidth, borderStrokeColor);

        a.recycle();
    }

    /**
     * Drops the URL's entry from Picasso's cache so that the next load fetches it again. A null
     * context does nothing.
     */
    public static void removeImageCache(Context context, String imageUrl) {
        if(context != null) {
            Picasso.with(context).invalidate(Uri.parse(imageUrl));
        }
    }

    public WebImage(Context context) {
        this(context, null);
    }

    public WebImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPlaceholders(Context context) {
        loadingDrawable = ContextCompat.getDrawable(context, R.drawable.loading_progress_bar);
        errorDrawable = ContextCompat.getDrawable(context, R.drawable.no_photo_listview);

        if (imageUrl != null) {
            downloadImage(imageUrl);
        }
    }

    private boolean hasBadgeOverlay() {
        return badgeOverlayShape != null && badgeOverlayShape != DrawableUtil.Shape.NONE && badgeOverlayLocation != null;
    }

    /**
     * Builds a square bitmap whose side is the larger measured dimension, so a 120x80 view gets
     * 120. Before measurement the size is 0, nothing is built and badgeBitmap stays null, so
     * onLayout tries again.
     */
    private void createBadgeOverlay() {
        if (hasBadgeOverlay()) {
            int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
            if (size > 0) {
                badgeBitmap = DrawableUtil.createShapeBitmap(size, badgeOverlayShape, ContextCompat.getColor(
                                getContext(),
                                R.color.primary_color
                        )
                );
            }
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Reloads the current URL with the placeholder; does nothing when no URL is set.
     */
    public void downloadImage() {
        if (imageUrl != null) {
            downloadImage(imageUrl);
        }
    }

    public void downloadImage(String url) {
        loadImage(url, false);
    }

    /**
     * Starts a load only when url differs from the current imageUrl. url must not be null because
     * equals is called on it.
     */
    public void forceDownloadImage(String url, boolean skipPlaceholder) {
        if (!url.equals(imageUrl)) {
            loadImage(url, skipPlaceholder);
        }
    }

    /**
     * An empty or null URL takes the else branch: the load is cancelled and the error drawable is
     * shown.
     */
    protected void loadImage(String url, boolean skipPlaceholder) {
        if (!TextUtils.isEmpty(url)) {
            if (!skipPlaceholder && loadingDrawable != null) {
                // setImageDrawable keeps this flag set when it receives loadingDrawable and
                // aspectRatio is 0. The layout request caused by showing the placeholder is then
                // skipped.
                suppressRequestLayout = true;
                cancelLevelAnimator();
                // Cycles the drawable's level from 0 to 10000 every 500 ms, linearly and without
                // end, until a callback or a new load cancels it.
                ObjectAnimator animator = ObjectAnimator.ofInt(
                        loadingDrawable, "level", new int[] { 0, 10000 });
                animator.setDuration(500);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                levelAnimator = animator;
            }
            // imageUrl changes only when a load actually starts.
            imageUrl = url;
            downloadComplete = false;
            this.skipPlaceholder = skipPlaceholder;

            List<Transformation> transforms = new ArrayList<>();
            transforms.add(borderTransformation);
            transforms.add(scaleTransformation);

            RequestCreator requestCreator = Picasso.with(getContext()).load(imageUrl);
            // When skipPlaceholder is true, no placeholder is set and the result is not faded in.
            if (skipPlaceholder) {
                requestCreator.noFade().noPlaceholder();
            } else {
                requestCreator.placeholder(loadingDrawable);
            }
            // CENTER_CROP maps to centerCrop, FIT_END and FIT_CENTER to centerInside. Every other
            // scale type gets only fit(), which resizes to the view's bounds.
            ScaleType scaleType = getScaleType();
            if (scaleType == ScaleType.CENTER_CROP) {
                requestCreator.centerCrop();
            } else if (scaleType == ScaleType.FIT_END || scaleType == ScaleType.FIT_CENTER) {
                requestCreator.centerInside();
            }
            // Passing this as both target and Callback routes the outcome to onSuccess or onError.
            requestCreator
                    .error(errorDrawable)
                    .fit()
                    .transform(transforms)
                    .into(this, this);
        } else {
            cancelLoad();
            downloadComplete = true;
            cancelLevelAnimator();
            // Passing true makes applyTransformations run at once, since downloadComplete has just
            // been set.
            setImageDrawable(getErrorDrawable(), true);
        }
    }

    @Override
    public void onSuccess() {
        downloadComplete = true;
        cancelLevelAnimator();

        if (downloadListener != null) {
            downloadListener.onDownloadFinished(imageUrl);
        }
    }

    @Override
    public void onError() {
        downloadComplete = true;
        cancelLevelAnimator();

        if (downloadListener != null) {
            downloadListener.onError();
        }
    }

    /**
     * Returns early during a load and for drawables without a positive intrinsic size, such as
     * those reporting -1. Otherwise it rasterises the drawable, applies scale and then border, and
     * shows the result. That setImageDrawable call passes no applyTransforms flag, so it does not
     * recurse.
     */
    public void applyTransformations() {
        Drawable drawable = getDrawable();
        if (!downloadComplete || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        Bitmap bitmap = DrawableUtil.toBitmap(drawable);
        if (scaleTransformation != null) {
            bitmap = scaleTransformation.transform(bitmap);
        }
        if (borderTransformation != null) {
            bitmap = this.borderTransformation.transform(bitmap);
        }
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, false);
    }

    /**
     * With a positive aspectRatio the measured size depends on the ratio, so the layout request is
     * skipped. For loadingDrawable the flag keeps whatever loadImage set; any other drawable
     * clears it so that layout runs.
     */
    public void setImageDrawable(Drawable drawable, boolean applyTransforms) {
        if (aspectRatio > 0) {
            suppressRequestLayout = true;
        } else if (drawable != loadingDrawable) {
            suppressRequestLayout = false;
        }
        super.setImageDrawable(drawable);
        // Cleared again in case super.setImageDrawable made no requestLayout call, so a later
        // unrelated request is not swallowed.
        suppressRequestLayout = false;

        if (applyTransforms) {
            applyTransformations();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasBadgeOverlay() && badgeBitmap != null) {
            int maxSize = Math.max(getWidth(), getHeight());
            switch (badgeOverlayLocation) {
                case TOP_LEFT:
                    canvas.drawBitmap(badgeBitmap, 0, 0, null);
                    break;
                case TOP_RIGHT:
                    canvas.drawBitmap(badgeBitmap, maxSize - badgeBitmap.getWidth(), 0, null);
                    break;
                case BOTTOM_RIGHT:
                    canvas.drawBitmap(badgeBitmap, maxSize - badgeBitmap.getWidth(), maxSize - badgeBitmap.getHeight(), null);
                    break;
                case BOTTOM_LEFT:
                    canvas.drawBitmap(badgeBitmap, 0, maxSize - badgeBitmap.getHeight(), null);
                    break;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The badge is built once; later size changes keep the existing bitmap.
        if(hasBadgeOverlay() && badgeBitmap == null) {
            createBadgeOverlay();
        }
    }

    /**
     * One-shot: a suppressed request consumes the flag, so the next request goes through.
     */
    @Override
    public void requestLayout(){
        if (suppressRequestLayout) {
            suppressRequestLayout = false;
        } else {
            super.requestLayout();
        }
    }

    public void cancelLoad() {
        Picasso.with(getContext()).cancelRequest(this);
    }

    private void cancelLevelAnimator() {
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DrawableUtil.Alignment getBadgeOverlayLocation() {
        return badgeOverlayLocation;
    }

    public void setBadgeOverlayLocation(DrawableUtil.Alignment badgeOverlayLocation) {
        this.badgeOverlayLocation = badgeOverlayLocation;
    }

    public void setBadgeOverlayShape(DrawableUtil.Shape badgeOverlayShape) {
        this.badgeOverlayShape = badgeOverlayShape;
    }

    /**
     * Takes effect on the next load or the next applyTransformations call; the current image is
     * not redrawn.
     */
    public void setImageScaleFactor(float scaleFactor) {
        scaleTransformation = new ScaleTransformation(scaleFactor);
    }

    public double getImageAspectRatio() {
        return aspectRatio;
    }

    public void setImageAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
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
     * Shows and animates loadingDrawable without starting any network load.
     */
    public void showLoadingDrawable() {
        setImageDrawable(loadingDrawable);
        cancelLevelAnimator();
        ObjectAnimator animator = ObjectAnimator.ofInt(
                loadingDrawable, "level", new int[] { 0, 10000 });
        animator.setDuration(500);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        levelAnimator = animator;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    /**
     * Passing false keeps the current borderRadius, so a radius already replaced by the fixed
     * value stays replaced.
     */
    public void setHasRoundedBorder(boolean useCircularBorder) {
        this.useCircularBorder = useCircularBorder;
        borderRadius = this.useCircularBorder ? 999999f : borderRadius;
        borderTransformation = new RadiusTransformation(this.borderRadius, borderStrokeWidth, borderStrokeColor);
    }

    public void setStrokeBorderWidth(int width) {
        this.borderStrokeWidth = width;
        borderTransformation = new RadiusTransformation(this.borderRadius, borderStrokeWidth, borderStrokeColor);
    }

    @Override
    protected void onMeasure(int widthMeasure, int heightMeasure) {
        double aspectRatio = this.aspectRatio;
        Drawable drawable = getDrawable();
        // Example: aspectRatio 0 with a 400x200 drawable and smaller minimums gives a local ratio
        // of 2.0; the field keeps 0.
        if (aspectRatio == 0 && drawable != null) {
            int width = Math.max(drawable.getIntrinsicWidth(), getSuggestedMinimumWidth());
            int height = Math.max(drawable.getIntrinsicHeight(), getSuggestedMinimumHeight());
            if (height > 0) {
                aspectRatio = (double) width / height;
            }
        }
        int widthMode = MeasureSpec.getMode(widthMeasure);
        int heightMode = MeasureSpec.getMode(heightMeasure);
        int widthSize = MeasureSpec.getSize(widthMeasure);
        int heightSize = MeasureSpec.getSize(heightMeasure);
        int nullSize = MeasureSpec.getSize(-1);
        // A dimension is derived only when the other one has a usable size and this one is not
        // EXACTLY. Height takes priority when both qualify.
        boolean shouldCalculateHeight =
                widthMode != MeasureSpec.UNSPECIFIED && widthSize != nullSize && heightMode != MeasureSpec.EXACTLY;
        boolean shouldCalculateWidth =
                heightMode != MeasureSpec.UNSPECIFIED && heightSize != nullSize && widthMode != MeasureSpec.EXACTLY;
        if (aspectRatio > 0 && (shouldCalculateHeight || shouldCalculateWidth)) {
            int width;
            int height;
            // Example: ratio 1.5, width EXACTLY 300, height AT_MOST 1000 gives 300x200. The int
            // cast truncates, so 100 / 3.0 gives 33.
            if (shouldCalculateHeight) {
                width = widthSize;
                height = (int) (width / aspectRatio);
            } else {
                height = heightSize;
                width = (int) (height * aspectRatio);
            }
            setMeasuredDimension(width, height);

        } else {
            super.onMeasure(widthMeasure, heightMeasure);

        }
    }

}
