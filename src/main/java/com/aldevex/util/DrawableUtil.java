/*
 * Bitmap helpers for listing icons. They turn drawables into mutable bitmaps, fetch a compound or
 * child image drawable from a view, tint drawables, and stamp small dot or star badges into a
 * corner of a base bitmap. Badge size is derived from the base bitmap's larger side.
 */
package com.aldevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.widgets.PlaceholderDrawable;

public class DrawableUtil {
	/**
	 * Listed in the same order as each position value, 0 to 7.
	 */
	public static final Alignment[] ALIGNMENTS = new Alignment[] {
			Alignment.LEFT, Alignment.TOP, Alignment.RIGHT, Alignment.BOTTOM,
			Alignment.TOP_LEFT, Alignment.TOP_RIGHT, Alignment.BOTTOM_LEFT,
			Alignment.BOTTOM_RIGHT };

	public enum Alignment {
		LEFT(0), TOP(1), RIGHT(2), BOTTOM(3), TOP_LEFT(4), TOP_RIGHT(5), BOTTOM_LEFT(
				6), BOTTOM_RIGHT(7);
		/**
		 * Values 0 to 3 index TextView.getCompoundDrawables(), which is ordered left, top, right,
		 * bottom. Values 4 to 7 are the corners used by overlayShape.
		 */
		final int position;

		Alignment(int pos) {
			position = pos;
		}
	}

	/**
	 * A BitmapDrawable with a bitmap yields a mutable ARGB_8888 copy. A PlaceholderDrawable yields
	 * null. Anything else is rendered at its intrinsic size, with each side clamped to at least 1
	 * because an unsized drawable reports -1.
	 */
	public static Bitmap toBitmap(Drawable src) {
		Bitmap result = null;

		if (src instanceof BitmapDrawable) {
			Bitmap temp = ((BitmapDrawable) src).getBitmap();
			if (temp != null) {
				return temp.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		else if (src instanceof PlaceholderDrawable) {
			return null;
		}

		// draw the drawable into a new bitmap
		int height = Math.max(src.getIntrinsicHeight(), 1);
		int width = Math.max(src.getIntrinsicWidth(), 1);
		result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// As a side effect, the source drawable's bounds are changed to the new bitmap's size.
		src.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		src.draw(canvas);

		return result;
	}

	public static Drawable findDrawable(View view, Alignment position) {
		Drawable result = null;

		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Corner alignments return null for a TextView. For a ViewGroup the position is
			// ignored and the first direct ImageView child's drawable is returned.
			if (position.position < 4) {
				result = textView.getCompoundDrawables()[position.position];
			}
		}
		else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0, length = viewGroup.getChildCount(); i < length; i++) {
				View current = viewGroup.getChildAt(i);
				if (current instanceof ImageView) {
					result = (((ImageView) current).getDrawable());
					break;
				}
			}
		}

		return result;
	}

	public static Drawable getTintedDrawable(Context context, int drawable,
			int color) {
		Drawable original = ContextCompat.getDrawable(context, drawable);
		return tintDrawable(context, original, color);
	}

	public static Drawable tintDrawable(Context context, Drawable source,
			int color) {
		Bitmap bitmap = tintBitmap(source, color);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Bitmap.createBitmap requires a positive intrinsic width and height. The filter multiplies
	 * red and green by 0 and blue by 1/255, then adds color. Drawing the bitmap back over itself
	 * therefore turns the painted pixels roughly into the tint color, and LightingColorFilter
	 * keeps alpha.
	 */
	public static Bitmap tintBitmap(Drawable source, int color) {
		Bitmap result = Bitmap.createBitmap(source.getIntrinsicWidth(),
				source.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		source.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		source.draw(canvas);

		Paint paint = new Paint();
		paint.setColorFilter(new LightingColorFilter(1, color));
		canvas.drawBitmap(result, 0, 0, paint);

		return result;
	}

	/**
	 * The dot is width/3 and the star is width/3.5, each at least 1. For width 48 that gives a 16
	 * px dot and a 13 px star. NONE returns null.
	 */
	public static Bitmap createShapeBitmap(int width, Shape shape, int color) {
		Bitmap shapeBitmap = null;

		switch (shape) {
		case DOT:
			shapeBitmap = createDotBitmap(Math.max((int) (width / 3.0), 1),
					Math.max((int) (width / 3.0), 1), color);
			break;
		case STAR:
			shapeBitmap = createStarBitmap(Math.max((int) (width / 3.5), 1),
					Math.max((int) (width / 3.5), 1), color);
			break;
		default:
			break;
		}
		return shapeBitmap;
	}

	public static BitmapDrawable overlayShape(Context context, Bitmap base,
			int color, Shape shape, Alignment position) {
		// Draws into base itself, which must therefore be mutable.
		Canvas canvas = new Canvas(base);
		int width = Math.max(canvas.getWidth(), canvas.getHeight());

		// generate the requested shape bitmap using the base size as a guide
		// for sizing internal drawing
		Bitmap shapeBitmap = null;
		switch (shape) {
		case DOT:
			shapeBitmap = createDotBitmap(Math.max((int) (width / 3.0), 1),
					Math.max((int) (width / 3.0), 1), color);
			break;
		case STAR:
			shapeBitmap = createStarBitmap(Math.max((int) (width / 3.5), 1),
					Math.max((int) (width / 3.5), 1), color);
			break;
		default:
			break;
		}

		// draw the shape into the base bitmap
		if (shapeBitmap != null) {
			// Offsets use the larger side for both axes. For a 40x40 base, the star is 11 px, so
			// TOP_RIGHT draws at x 29. LEFT, TOP, RIGHT and BOTTOM draw nothing but still wrap
			// base.
			switch (position) {
			case TOP_LEFT:
				canvas.drawBitmap(shapeBitmap, 0, 0, null);
				break;
			case TOP_RIGHT:
				canvas.drawBitmap(shapeBitmap, width - shapeBitmap.getWidth(),
						0, null);
				break;
			case BOTTOM_RIGHT:
				canvas.drawBitmap(shapeBitmap, width - shapeBitmap.getWidth(),
						width - shapeBitmap.getHeight(), null);
				break;
			case BOTTOM_LEFT:
				canvas.drawBitmap(shapeBitmap, 0, width - shapeBitmap.getHeight(),
						null);
				break;
			default:
				break;
			}
		}

		return new BitmapDrawable(context.getResources(), base);
	}

	public enum IconType {
		Construction("construction"), Luxury("luxury"), New("new"), Reduced(
				"reduced"), Sold("sold"), Text("text");

		private String name;

		private IconType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Matching ignores case, and a null or unknown string returns null.
		 */
		public static IconType fromString(String match) {
			if (match != null) {
				for (IconType type : IconType.values()) {
					if (match.equalsIgnoreCase(type.name)) {
						return type;
					}
				}
			}

			return null;
		}
	}

	public enum Shape {
		DOT, NONE, STAR;
	}

	/**
	 * For a 16x16 bitmap, integer division gives a center of (8, 10) and a radius of min(8, 5),
	 * which is 5, so the circle reaches the bottom edge.
	 */
	private static Bitmap createDotBitmap(int width, int height, int color) {
		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);

		// draw a circle near the bottom of the bitmap
		canvas.drawCircle(width / 2, (height * 2) / 3,
				Math.min(width / 2, height / 3), paint);

		return result;
	}

	/**
	 * Draws a white ring, fills a circle of the given color, then draws a white five-point path
	 * scaled by the radius. The expression x - radius + radius reduces to x. An
	 * IllegalArgumentException, such as one from a non-positive bitmap size, yields null.
	 */
	private static Bitmap createStarBitmap(int width, int height, int color) {
		Bitmap result = null;

		try {
			result = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			Path path = new Path();
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Draw the outline
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(width / 10);

			float x = width / 2;
			float radius = Math.min(width, height) / 2.0f;
			float outline = Math.min(width, height) / 17.0f;

			canvas.drawCircle(x - radius + radius, radius, radius - outline,
					paint);

			// Draw the fill
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawCircle(x - radius + radius, radius, radius - outline,
					paint);

			// Draw the star
			path.reset();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			path.moveTo(x - radius + radius * 0.50f, radius * 0.84f);
			path.lineTo(x - radius + radius * 1.50f, radius * 0.84f);
			path.lineTo(x - radius + radius * 0.68f, radius * 1.45f);
			path.lineTo(x - radius + radius * 1.00f, radius * 0.50f);
			path.lineTo(x - radius + radius * 1.32f, radius * 1.45f);
			path.lineTo(x - radius + radius * 0.50f, radius * 0.84f);
			path.close();

			canvas.drawPath(path, paint);
		}
		catch (IllegalArgumentException e) {
			// drawing failed, return no bitmap
			e.printStackTrace();
			result = null;
		}

		return result;
	}
}
