/*
 * A ZoomImageView locked to CENTER_CROP that draws a dashed circular crop guide, can animate a
 * pie-slice progress overlay, and renders itself into a square bitmap. setProgressEnabled,
 * setProgress and setProgressComplete set state that onDraw reads. Each frame, onDraw moves
 * displayedProgress 1.2 toward progress and invalidates again until it catches up. progressEnabled
 * and progress survive instance-state save and restore. getCroppedBitmap turns generatingBitmap on
 * around its own draw call so the overlays are left out of the output.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.aldevex.util.Logger;

public class CropImageView extends ZoomImageView {

	private static final String TAG = CropImageView.class.getSimpleName();

	private Paint borderPaint;

	private Paint progressPaint;
	private Path progressPath;
	private Path clipPath;

	private RectF circleRect;
	private RectF viewRect;

	private double progress;
	private double displayedProgress;
	private boolean progressEnabled;
	private boolean progressComplete;

	private boolean generatingBitmap;


	public CropImageView(Context context) {
		super(context);
		init(context);
	}


	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	@Override
	protected void init(Context context) {
		// setScaleType is overridden below, so this call always ends at CENTER_CROP.
		super.init(context);

		// force CENTER_CROP for this view, show a warning if a different scale type is set in the layout XML
		setScaleType(ScaleType.CENTER_CROP);

		circleRect = new RectF();
		viewRect = new RectF();

		progressPath = new Path();
		clipPath = new Path();

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		// A 12 px stroke with 12 px on and 12 px off gives the dashed circle outline.
		borderPaint.setStrokeWidth(12f);
		borderPaint.setPathEffect(new DashPathEffect(new float[] { 12f, 12f }, 0));

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.WHITE);

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			progressEnabled = savedState.progressEnabled;
			progress = savedState.progress;
			// displayedProgress starts equal to progress, so a restored view shows its progress at
			// once instead of replaying the sweep from zero.
			displayedProgress = savedState.progress;
		}

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.progressEnabled = progressEnabled;
		savedState.progress = progress;
		return savedState;
	}

	@Override
	protected float getMaxScale() {
		float maxScale = 1.0f;
		if (getDrawable() != null) {
			float width = getDrawable().getIntrinsicWidth();
			float height = getDrawable().getIntrinsicHeight();
			// The shorter intrinsic side divided by 100: an 800x600 image gives 6.0. With no
			// drawable the value is 1.0.
			maxScale = height > width ? width / 100f : height / 100f;
		}
		return maxScale;
	}


	public Bitmap getCroppedBitmap() {
		// The output side is capped at 1000 px.
		int idealSize = 1000;

		// draw the bitmap to a full-size bitmap
		setGeneratingBitmap(true);

		// Needs an image to be set, because getDrawable is read with no null check.
		float originalWidth = getDrawable().getIntrinsicWidth();
		float originalHeight = getDrawable().getIntrinsicHeight();
		float currentScale = this.getScaleFactor();

		// figure out the smaller dimension of the original image
		int dim = (int) (originalHeight / currentScale);
		// dim is the shorter original side divided by the current scale. For a 3000x2000 image at
		// scale 4.0 it is 500, so the output is 500x500. At scale 1.0 it is 2000, which the cap
		// cuts to 1000.
		if (originalHeight > originalWidth) {
			dim = (int) (originalWidth / currentScale);
		}

		int targetDim = dim > idealSize ? idealSize : dim;

		// Both sides use the view width, and the height is not read. draw renders into it with the
		// guide and overlay skipped because generatingBitmap is true.
		int bitmapSize = getWidth();
		Bitmap fullBitmapResized = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fullBitmapResized);
		draw(canvas);

		setGeneratingBitmap(false);

		// The square render is scaled to targetDim on each side, with filtering off.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(fullBitmapResized, targetDim, targetDim, false);

		Logger.debug(TAG, "Output size: " + targetDim + ", " + targetDim);

		return resizedBitmap;
	}


	protected void setGeneratingBitmap(boolean generatingBitmap) {
		this.generatingBitmap = generatingBitmap;
		invalidate();
	}

	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
	}

	public void setProgressEnabled(boolean progressEnabled) {
		this.progressEnabled = progressEnabled;

		if (progressEnabled) {
			// Enabling recomputes the arc rectangles and restarts the shown sweep from zero.
			// Disabling clears progress and both paths at once.
			resetMatrices();
		} else {
			translateIntoBounds();
			invalidate();
		}
	}

	public void setProgressComplete(boolean complete) {
		progressComplete = complete;
		// When complete, the image shows the matrix from getCurrentMatrix; otherwise it shows
		// getOriginalMatrix.
		setImageMatrix(complete ? getCurrentMatrix() : getOriginalMatrix());
	}

	private void resetMatrices() {
		viewRect.set(0, 0, getWidth(), getHeight());

		// the circle's square is larger than the view, so center it with an offset
		int circleSize = (int) (Math.max(getWidth(), getHeight()) * Math.sqrt(2));
		int deltaX = (circleSize - getWidth()) / 2;
		int deltaY = (circleSize - getHeight()) / 2;

		circleRect.set(-deltaX, -deltaY, circleSize - deltaX, circleSize - deltaY);

		displayedProgress = 0;
	}

	private void translateIntoBounds() {
		progress = 0;
		displayedProgress = 0;

		clipPath.reset();
		progressPath.reset();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ImageView.ScaleType.CENTER_CROP) {
			Logger.warn(TAG, "CropImageView requires a 1:1 aspect ratio so scale type of CENTER_CROP must be used. It will be set automatically if not specified in the XML attributes.");
		}
		super.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}


	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The rectangles are recomputed after layout only while progress is on, so a size change
		// keeps the sweep centred.
		if (progressEnabled) {
			resetMatrices();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int paddingRadius = 6;
		int width = getWidth();
		int h = getHeight();

		int centerX = width / 2;
		int centerY = h / 2;

		// The circle depends on the width only: a 600 px wide view gets a radius of 294 at its
		// centre.
		int radius = (width / 2) - paddingRadius;

		// The cast needs a BitmapDrawable; any other drawable type throws here.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();

		if (bitmapDrawable == null || generatingBitmap) {
			// don't care to show the editing indicators if we are generating the bitmap when all is done
			return;
		}

		canvas.drawCircle(centerX, centerY, radius, borderPaint);

		// keep animating so long as the displayed progress hasn't caught up to the progress argument
		if (progressComplete || progressEnabled || displayedProgress < progress) {

			// 270 degrees is straight up, because Android measures angles clockwise from 3
			// o'clock. A displayedProgress of 25 gives a 90 degree sweep.
			float startAngle = 270;
			float sweepAngle = (float) (displayedProgress * 360) / 100f;

			// overlay all with a consistent level of darkness
			canvas.drawARGB(100, 0, 0, 0);

			// draw the swatch of color over the view
			progressPath.reset();
			progressPath.moveTo(circleRect.centerX(), circleRect.centerY());
			progressPath.addArc(circleRect, startAngle, sweepAngle);
			progressPath.lineTo(circleRect.centerX(), circleRect.centerY());
			canvas.drawPath(progressPath, progressPaint);

			// clip to the slice of the view covered so far
			clipPath.reset();
			clipPath.moveTo(viewRect.centerX(), viewRect.centerY());
			clipPath.addArc(viewRect, startAngle, sweepAngle);
			clipPath.lineTo(viewRect.centerX(), viewRect.centerY());
			// The clip is never restored in this method, so the bitmap below appears only inside
			// the slice, over the white wedge.
			canvas.clipPath(clipPath);

			// draw the source image only in this circular slice
			canvas.drawBitmap(bitmapDrawable.getBitmap(), getCurrentMatrix(), null);

			// advance the animation until it catches up with the progress
			if (displayedProgress < 100 && displayedProgress < progress) {
				// At 1.2 per frame, going from 0 to 100 takes 84 frames. The last step can pass
				// progress by up to 1.2.
				displayedProgress += 1.2;

				// keep the animation going
				invalidate();
			}

			// once progress is disabled and the animation has caught up, reset the progress state
			if (!progressEnabled && displayedProgress >= progress) {
				// After progress is turned off, the state is cleared once the shown sweep has
				// caught up.
				translateIntoBounds();
			}
		}
	}


	protected static class SavedState extends BaseSavedState {

		boolean progressEnabled;
		double progress;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);

			// Fields must be read in the same order writeToParcel writes them: the flag as one
			// byte, then the double.
			progressEnabled = in.readByte() == 1;
			progress = in.readDouble();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeByte((byte) (progressEnabled ? 1 : 0));
			out.writeDouble(progress);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
			= new Parcelable.Creator<CropImageView.SavedState>() {

			@Override
			public CropImageView.SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public CropImageView.SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
