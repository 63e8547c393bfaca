/*
 * Shows a bitmap through its own transformation matrix and lets the user pan by dragging, pinch to
 * zoom and double-tap to zoom in, then animates the image back into range. Touch events feed a
 * ScaleGestureDetector and, when no pinch is in progress, a GestureDetector; their listeners edit
 * currentMatrix directly and call invalidate, and onDraw paints the bitmap with that matrix.
 * originalMatrix holds the layout-time matrix that scale limits are measured against, and both are
 * reset whenever the image or layout changes. Settling runs through animateMatrix, which drives
 * setImageMatrix via an ObjectAnimator and rechecks the scale when each animation ends.
 */
package com.aldevex.widgets;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.aldevex.util.Logger;

/**
 * An improved imageView which allows for full matrix manipulation (supporting panning/zooming with gestures).
 * 
 * This class adds some additional methods to allow the developer to access the original/current image
 * matrix and make adjustments.
 */
public class ZoomImageView extends ImageView {

    private static final String TAG = ZoomImageView.class.getSimpleName();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ObjectAnimator animator;
    /**
     * Upper limit for getScaleFactor; init and resetMatrices reload it from getMaxScale, so a
     * subclass override takes effect.
     */
    private float maxScale = 5.0f;
    
    /**
     * The current transformation matrix being applied to the image.
     */
    final Matrix currentMatrix = new Matrix();
    
    /**
     * The original transformation matrix used for the image (to act as a reset).
     */
    final Matrix originalMatrix = new Matrix();
    
    /**
     * Last known gesture focus in view pixels; the pivot for animateShrink and the previous-point
     * reference inside onScale. Cleared to 0,0 when the image changes.
     */
    float focusX = 0f;
    float focusY = 0f;
    
    /**
     * Set by a scroll gesture and cleared on the ACTION_UP that triggers settleImage, so only a
     * finger lift after dragging settles the image.
     */
    boolean panning;
    
    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        maxScale = getMaxScale();
    }

    /**
     * Resets the ImageMatrix and the cur/orig matrices to the defaults. This is required when 
     * changing resources beneath the view.
     */
    private void resetMatrices() {
        // The superclass constructor can call the setImage methods before this class's field
        // initializers run, and then originalMatrix is still null; the check skips the reset in
        // that case.
        if(originalMatrix != null) {
            currentMatrix.set(getImageMatrix());
            originalMatrix.set(currentMatrix);

            focusX=focusY=0;

            animator = null;

            maxScale = getMaxScale();
        }
    }

    /**
     * Override this method to give a custom max scale.
     * 
     * @return The max amount to allow the image to scale up to.
     */
    protected float getMaxScale() {
        return maxScale;
    }
    
    /**
     * @return the original matrix used for the image.
     */
    public Matrix getOriginalMatrix(){
        return originalMatrix;
    }
    
    /**
     * @return the current matrix used to set the image's drawing (scaling, translation, etc...).
     */
    public Matrix getCurrentMatrix(){
        return currentMatrix;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        resetMatrices();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        resetMatrices();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        
        resetMatrices();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed layout recaptures the matrix ImageView computed for the new size, which
        // also becomes the reference for zoom limits; any zoom in progress is discarded.
        if (changed) {
            currentMatrix.set(getImageMatrix());
            originalMatrix.set(currentMatrix);
        }
    }

    /**
     * Overriding the super to track the new matrix value in case it is set through that method.
     */
    @Override
    public void setImageMatrix(Matrix newMatrix) {
        // The animator calls this for every frame via the imageMatrix property, so copying the
        // value here is what makes animations visible in onDraw.
        super.setImageMatrix(newMatrix);
        currentMatrix.set(newMatrix);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        // Drawing bypasses ImageView and uses currentMatrix directly; the drawable must be a
        // BitmapDrawable or the cast throws ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable != null) {
            canvas.drawBitmap(drawable.getBitmap(), currentMatrix, null);
        }
    }
    
    /**
     * Settles the image in its position.
     */
    protected void settleImage() {
        if (getDrawable() == null) {
            return;
        }
        // Scale correction takes priority; translation is only applied when the scale is already
        // in range.
        if(!adjustScale()) {
            translateIntoBounds();
        }
    }
    
    /**
     * Adjusts the image scale, adjusting it back into the max/min if required.
     * 
     * @return true if a scale adjustment was made and needed.
     */
    protected boolean adjustScale() {
        float imageScale = getScaleFactor();
        
        // Example: original scale 0.5 and current 0.4 give a factor of 0.8, below 1, so the image
        // animates back to originalMatrix.
        if (imageScale < 1f) {
            animateFill();
        } else if (imageScale > maxScale) {
            animateShrink();
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Translate the image back into the bounds.
     */
    private void translateIntoBounds() {
        float transX = getDeltaX();
        float transY = getDeltaY();
        Logger.debug(TAG, "dx/dy = " + transX + ", " + transY);
        if (transX != 0 || transY != 0) {
            Matrix transTransform = new Matrix();
            transTransform.set(currentMatrix);
            transTransform.postTranslate(transX, transY);
            animateMatrix(currentMatrix, transTransform);
        }
    }

    /**
     * Gets the distance to translate the image horizontally so that it remains within its bounds.
     * @return the distance in X that the image must be translated (positive meaning right, negative meaning left).
     */
    private float getDeltaX() {
        float dx = 0;

        float transX = getMatrixValue(currentMatrix, Matrix.MTRANS_X);
        float scaledWidth = getMatrixValue(currentMatrix, Matrix.MSCALE_X) * getDrawable().getIntrinsicWidth();
        // scaledRight is the image's left edge minus the view width, so scaledRight < -scaledWidth
        // means the right edge (transX + scaledWidth) sits left of the view's right edge.
        float scaledRight = transX - getWidth();

        // An image no wider than the view is centred; a gap at the left is closed by moving the
        // left edge to 0; a gap at the right by moving the right edge to the view width. Example:
        // view 1000, scaled width 600, transX 50 gives dx 150; width 2000, transX -1200 puts the
        // right edge at 800, so dx is 200.
        if (scaledWidth <= getWidth()) {
            dx = (getWidth() - scaledWidth) / 2 - transX;
        } else if (transX > 0) {
            dx = 0 - transX;
        } 
        else if (scaledRight < -scaledWidth) {
            dx = 0 - (scaledWidth + scaledRight);
        }

        return dx;
    }
    
    /**
     * Gets the distance to translate the image vertically so that it remains within its bounds.
     * @return the distance in Y that the image must be translated (positive meaning down, negative meaning up).
     */
    private float getDeltaY() {
        float dy = 0;
        
        float transY = getMatrixValue(currentMatrix, Matrix.MTRANS_Y);
        float scaledHeight = getMatrixValue(currentMatrix, Matrix.MSCALE_X) * getDrawable().getIntrinsicHeight();
        float viewHeight = getHeight();
        float scaledBottom = transY - viewHeight;

        // The three cases mirror getDeltaX on the vertical axis.
        if (scaledHeight <= viewHeight) {
            dy = (viewHeight - scaledHeight) / 2 - transY;
        } else if (transY > 0) {
            dy = 0 - transY;
        } 
        // Remember bottom is the negative sometimes.
        else if (scaledBottom < -scaledHeight) {
            dy = 0 - (scaledHeight + scaledBottom);
        } 

        Logger.debug(TAG, "Scale height: " + scaledHeight + " " + viewHeight + " " + scaledBottom);
        
        Logger.debug(TAG, "dy = " + dy);
        
        return dy;
    }
    
    private void animateFill() {
        Logger.debug(TAG, "fillAnimation()");

        animateMatrix(currentMatrix, originalMatrix);
    }

    private void animateShrink() {
        Logger.debug(TAG, "shrinkAnimation()");

        // The factor brings the scale back to exactly originalScale * maxScale about the last
        // focus. Example: original 0.5, max 5, current 3.0 gives 2.5 / 3.0, about 0.833, ending at
        // scale 2.5.
        float originalScale = getMatrixValue(originalMatrix, Matrix.MSCALE_X);
        float currentScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
        float shrinkScale = originalScale*maxScale / currentScale;

        Matrix shrinkMatrix = new Matrix();
        shrinkMatrix.set(currentMatrix);
        shrinkMatrix.postScale(shrinkScale, shrinkScale, focusX, focusY);
        animateMatrix(currentMatrix, shrinkMatrix);
    }

    protected void animateZoom(float focusX, float focusY){
        Logger.debug(TAG, "zoomAnimation(" + focusX + ", " + focusY +")");
        Matrix zoomMatrix = new Matrix();
        zoomMatrix.set(currentMatrix);
        // Each double tap multiplies the scale by 1.75 about the tapped point. Example from factor
        // 1: 1.75, 3.06, then 5.36, which exceeds 5, so the end-of-animation adjustScale shrinks
        // it back to 5.
        zoomMatrix.postScale(1.75f, 1.75f, focusX, focusY);
        animateMatrix(currentMatrix, zoomMatrix);
    }
    
    private void animateMatrix(Matrix source, Matrix target){
        // ObjectAnimator drives the imageMatrix property, so each frame calls setImageMatrix with
        // the matrix MatrixEvaluator produces; the animator is kept so a new touch can cancel it.
        animator = ObjectAnimator.ofObject(ZoomImageView.this, "imageMatrix", new MatrixEvaluator(), source, target);
        animator.setDuration(350);
        animator.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Rechecking the scale at the end lets a finished animation trigger a further fill
                // or shrink if it left the scale out of range; a scale already in range stops the
                // chain.
                adjustScale();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {

            }
        });
        animator.start();
    }
    
    protected float getScaleFactor() {
        // Ratio of the current X scale to the original one, so 1 means the layout-time size.
        // Example: original 0.5, current 1.25 gives 2.5.
        return getMatrixValue(currentMatrix, Matrix.MSCALE_X) / getMatrixValue(originalMatrix, Matrix.MSCALE_X);
    }

    private static float getMatrixValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Out-of-range indices yield 0 instead of throwing.
        return index >= 0 && index < 9 ? values[index] : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean intercepted = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any settle or zoom animation so the finger's gesture starts
                // from the matrix as it is now.
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
            }
            break;
        }

        intercepted = scaleDetector.onTouchEvent(ev);

        Logger.debug(TAG, "mScaleDetector result: " + intercepted);

        // The gesture detector only sees events while no pinch is active, so a pinch is not also
        // read as a scroll or double tap.
        if (!scaleDetector.isInProgress()) {

            Logger.debug(TAG, "mIsPanning ACTION_UP? " + panning + " " + String.valueOf(ev.getAction()));

            if (panning && ev.getAction() == MotionEvent.ACTION_UP) {
                panning = false;
                settleImage();
            }
            intercepted = gestureDetector.onTouchEvent(ev) || intercepted;
            Logger.debug(TAG, "mGestureDetector result: " + intercepted);
        }
        return intercepted || super.onTouchEvent(ev);
    }

    class MatrixEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction,
                               Object startValue,
                               Object endValue) {
            return interpolate(fraction, (Matrix)startValue, (Matrix)endValue);
        }

        public Matrix interpolate(float fraction,
                                  Matrix source,
                                  Matrix target) {

            float[] sourceData = new float[9];
            float[] targetData = new float[9];
            float[] resultData = new float[9];

            source.getValues(sourceData);

            target.getValues(targetData);

            for (int i = 0; i < 9; ++i) {
                // Each of the nine values is blended linearly; at fraction 0.5, scales 1 and 3
                // give 2 and translations 0 and 100 give 50.
                resultData[i] = (1 - fraction) * sourceData[i] + targetData[i] * fraction;
            }

            Matrix resultMatrix = new Matrix();
            resultMatrix.setValues(resultData);
            return resultMatrix;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            focusX = detector.getFocusX();
            // The start focus is stored so onScale has a previous point for the first scale step.
            focusY = detector.getFocusY();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Matrix scaleMatrix = new Matrix();

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float scaleFactor = detector.getScaleFactor();

            // The pivot is the current focus moved on by its shift since the previous event (twice
            // the current minus the previous); the stored focus is then updated to the current
            // one.
            scaleMatrix.postScale(scaleFactor, scaleFactor, focusX - ZoomImageView.this.focusX + focusX, focusY - ZoomImageView.this.focusY + focusY);

            currentMatrix.postConcat(scaleMatrix);

            ZoomImageView.this.focusX = focusX;
            ZoomImageView.this.focusY = focusY;

            invalidate();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Only the scale is corrected after a pinch; translation is settled only when a later
            // drag ends.
            adjustScale();

        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning true on down lets the GestureDetector go on to report scrolls and double
            // taps for this touch sequence.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // Recording the tap point makes a later shrink pivot about the same place.
            focusX = e.getX();
            focusY = e.getY();
            animateZoom(e.getX(),e.getY());

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            panning = true;

            // GestureDetector reports distance as previous minus current position, so it is
            // negated to move the image with the finger.
            currentMatrix.postTranslate(-distanceX, -distanceY);
            invalidate();

            return true;
        }
    }
}
