/*
 * Draws a round compass: a dark disc with a red rim, N/S/E/W letters, a gray wedge for the field
 * of view that turns with the heading, and one dot per bearing placed by direction and distance.
 * The host overlay gives it the dots through setDots and calls drawWithOrientation from its own
 * onDraw, so the compass paints on the overlay's canvas in parent coordinates. setViewingAngle
 * sets the wedge width. Density, the dot colors and the tablet flag are static fields, so every
 * instance shares whatever the latest init set.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.aldevex.R;
import com.aldevex.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class CompassView extends FrameLayout {

	private List<HomeAnnotationBearing> dots;
	private Paint paint;
	private Path arcPath;
	private RectF bounds; 
	/**
	 * Replaced by drawWithOrientation; only index 0, the azimuth in degrees, is read, to rotate
	 * the wedge.
	 */
	private float[] orientation;
	private int textSize;
	private int outerRadius;
	private int strokeWidth;

	private int viewingAngle = 50;
	/**
	 * Largest 3D distance seen across all setDots calls; it starts at 0 and is only ever raised,
	 * and dot distances are divided by it.
	 */
	private float maxValue;
	
	private static float density;
	private static int dotColor;
	private static int selectedDotColor;
	private static boolean navigationMenuOpen;

	public CompassView(Context context) {
		super(context);
		init();
	}

	// end constructors

	private void init() {
		// When true, onDraw shifts the center and the E/W letters right by the navigation menu
		// width.
		navigationMenuOpen = BaseApplication.isTablet();
		density = getResources().getDisplayMetrics().density;
		outerRadius = toPixels(46);
		textSize = toPixels(20);
		strokeWidth = toPixels(2);

		orientation = new float[3];
		dots = new ArrayList<HomeAnnotationBearing>();
		arcPath = new Path();
		bounds = new RectF();
		paint = new Paint();
		dotColor = getResources().getColor(R.color.compass_dot_color);
		selectedDotColor = getResources().getColor(R.color.compass_dot_selected_color);
		// FrameLayout skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
	}

	// end init
	
	private int toPixels(float dp) {
		// Example: density 2 turns 46 dp into 92 px.
		return Math.round(density * dp);
	}

	// end toPixels

	public void setViewingAngle(int angle) {
		// Angles outside 30..75 fall back to 50, so 80 becomes 50 while 30 and 75 are kept.
		viewingAngle = (angle < 30 || angle > 75) ? 50 : angle;
	}
	
	// end setViewingAngel
	
	public void setDots(List<HomeAnnotationBearing> list) {
		// The list is copied, so later changes to the caller's list don't alter what is drawn.
		dots.clear();
		if (list != null) dots.addAll(list);
		
		for (HomeAnnotationBearing dot: dots) {
			float distance = (float) dot.getDistance3d();
			if (distance > maxValue) {
				maxValue = distance;
			}
		}
		
		postInvalidate();
	}
	
	// end setDots

	public void drawWithOrientation(Canvas canvas, float[] orientation) {
		this.orientation = orientation;
		draw(canvas);
	}

	// end drawWithOrientation
	
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// Size comes from the specs, as in HomeSpotterOverlayView: bounds is set only at layout
		// and onDraw reuses it for the wedge square.
		setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
	}
	
	// end onMeasure
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			bounds.left = l;
			bounds.top = t;
			bounds.right = r;
			bounds.bottom = b;
		}
	}

	// end onLayout
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		
		final int textOffset = textSize / 2;
		final int left = getLeft();
		float cx = left + getWidth() / 2;
		// The overlay lays the compass out with its left edge at the padding, and subtracting left
		// raises the center by that same amount.
		float cy = getBottom() - getHeight() / 2 - left;
		int xOffset = 0;
		
		if (navigationMenuOpen) {
			Resources res = getResources();
			xOffset = (int) res.getDimension(R.dimen.navigation_menu_width);
			cx += xOffset;
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAlpha(191);
		canvas.drawCircle(cx, cy, outerRadius, paint);

		paint.setColor(Color.RED);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(cx, cy, outerRadius, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.drawText("N", cx, getTop() + left, paint);
		canvas.drawText("S", cx, getBottom() - left, paint);
		
		canvas.drawText("E", getRight() - textOffset + xOffset, cy + textOffset, paint);
		canvas.drawText("W", xOffset + getLeft() + textOffset, cy + textOffset, paint);
		
		paint.setStrokeWidth(strokeWidth + 2);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
		arcPath.reset();
		arcPath.setFillType(Path.FillType.EVEN_ODD);
		arcPath.moveTo(cx, cy);
		bounds.set(cx - outerRadius, cy - outerRadius, cx + outerRadius, cy + outerRadius);
		// The arc is centered on 0 degrees, the +x axis; with the default of 50 it sweeps from -25
		// to +25 degrees. The half angle uses integer division, so 45 gives -22.
		arcPath.arcTo(bounds, -viewingAngle / 2, viewingAngle);
		arcPath.lineTo(cx, cy);
		arcPath.close();
		
		canvas.save();
		// Rotation is about the center, and save/restore keeps it off the dots drawn next.
		canvas.rotate(orientation[0] - 85, cx, cy);
		canvas.drawPath(arcPath, paint);
		canvas.restore();

		// draw location of points of interest
		for (HomeAnnotationBearing dot: dots) {
			// Example: maxValue 1000, a dot at 500 and outerRadius 92 px give 500/1000*92*0.75 =
			// 34.5 px from the center.
			float distance = (float) (dot.getDistance3d() / maxValue * outerRadius) * 0.75f; // scale to visible range
			// Turns a clockwise-from-north bearing in radians into a math angle: bearing 0 maps to
			// π/2 (straight up, because y subtracts the sine), and π/2 maps to 0 (to the right).
			float bearing = (float) (-dot.getBearing() + Math.PI / 2);
			
			float x = (float) (distance * Math.cos(bearing)) + cx;
			float y = cy - (float) (distance * Math.sin(bearing));
			int position = Math.max(1, dot.getPosition());
			// Sizes in dp before the cap: position 1 gives 3.5, position 2 gives 5.25, position 3
			// gives 5.25, position 4 gives 7, and position 5 gives 8.75, which is capped to 7.
			float r = position * 1.75f; // radius is relative to scale position..knock down a bit
			
			if (position == 1) {
				r = r * 2; // double size for first (front center) dot
			} else if (position == 2) {
				r = (float) (r * 1.5); // scale up 50% for the second dot
			}
			
			if (r > 7) {
				r = 7; // cap size
			}
			
			r = toPixels(r);
			paint.setColor(dot.isSelected() ? selectedDotColor : dotColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, r, paint);
			
			// This outline width is in raw pixels, not dp.
			paint.setStrokeWidth(2);
			paint.setColor(getResources().getColor(android.R.color.white));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, r, paint);
		}

		canvas.restore();
	}

	// end onDraw

}
