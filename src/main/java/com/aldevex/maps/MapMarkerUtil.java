/*
 * Builds marker bitmaps in code. createMarkerBitmap draws the base shape in a fill color with a
 * white outline. The draw methods then stamp text, a count or a badge onto a mutable ARGB_8888
 * copy. bodyHeight gives the part of a bitmap above its pointer, so text is centered on the body
 * rather than on the whole bitmap. createAnnotationMarker chains both steps for a listing, and
 * createMarkerDrawable wraps a base marker for use in views.
 */
package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

/**
 * Draws the map marker bitmaps. Three shapes: a rounded label with a pointer below it (the
 * default, for price titles), a round pin with a pointer (pin11: an 11dp radius), and a plain dot
 * (compact). A bitmap that is not square has its pointer in the bottom fifth; a square one (the
 * dot) has none.
 * The draw methods never change the given bitmap (base bitmaps are cached and shared) but return
 * a decorated copy.
 */
public class MapMarkerUtil {

    public enum Badge {
        Favorite, OpenHouse, New, PriceReduced
    }

    /**
     * All _DP sizes are multiplied by the display density to give pixels; for example, 56 dp at
     * density 2 is a 112 px wide label.
     */
    private static final int LABEL_WIDTH_DP = 56;
    private static final int LABEL_HEIGHT_DP = 30;
    private static final float PIN_RADIUS_DP = 11f;
    private static final int COMPACT_SIZE_DP = 14;
    private static final float TEXT_SIZE_DP = 11f;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;

    /**
     * A marker of the given fill color with a thin white outline.
     */
    public static Bitmap createMarkerBitmap(Resources res, int color, boolean compact, boolean pin11) {
        float density = res.getDisplayMetrics().density;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(color);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(density);
        outline.setColor(Color.WHITE);
        // Half the stroke width. Shapes are pulled in by this much so the outline, which is
        // centered on the path, is not clipped at the bitmap edge.
        float inset = density / 2;

        Bitmap bitmap;
        Path path = new Path();
        if (compact) {
            // A square bitmap, so bodyHeight treats all of it as body.
            int size = Math.round(COMPACT_SIZE_DP * density);
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            path.addCircle(size / 2f, size / 2f, size / 2f - inset, Path.Direction.CW);
        } else if (pin11) {
            float radius = PIN_RADIUS_DP * density;
            int width = Math.round(2 * radius);
            // The pin bitmap is 2.5 radii tall: a circle plus a pointer below it. At density 2 the
            // radius is 22 px, giving a 44 by 55 bitmap.
            int height = Math.round(2 * radius * 1.25f);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            path.addCircle(width / 2f, radius, radius - inset, Path.Direction.CW);
            // The triangle's base sits 1.8 radii down, inside the circle, so circle and triangle
            // fill as one shape; its tip touches the bottom edge.
            path.moveTo(width / 2f - radius / 2, radius + radius * 0.8f);
            path.lineTo(width / 2f, height - inset);
            path.lineTo(width / 2f + radius / 2, radius + radius * 0.8f);
            path.close();
        } else {
            int width = Math.round(LABEL_WIDTH_DP * density);
            int height = Math.round(LABEL_HEIGHT_DP * density);
            // At density 2 the label bitmap is 112 by 60, with a 48 px body and a 12 px pointer
            // below it.
            float body = bodyHeight(width, height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            float corner = 4 * density;
            path.addRoundRect(new RectF(inset, inset, width - inset, body), corner, corner, Path.Direction.CW);
            float pointer = height - body;
            // The pointer's half-width equals its height, and it starts just above the body's
            // bottom edge so the two overlap.
            path.moveTo(width / 2f - pointer, body - inset);
            path.lineTo(width / 2f, height - inset);
            path.lineTo(width / 2f + pointer, body - inset);
            path.close();
        }
        Canvas canvas = new Canvas(bitmap);
        // Fill first, then outline over it.
        canvas.drawPath(path, fill);
        canvas.drawPath(path, outline);
        return bitmap;
    }

    /**
     * The text centered on the marker body at the standard marker text size.
     */
    public static Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int textColor, boolean selected,
                                          Typeface typeface, float density) {
        Bitmap result = copy(bitmap);
        // Null or empty text gives a plain copy.
        if (text != null && text.length() > 0) {
            Paint paint = textPaint(selected ? SELECTED_TEXT_COLOR : textColor, typeface, false);
            paint.setTextSize(TEXT_SIZE_DP * density);
            // Centered horizontally, and vertically on the body: on a 60 px label the center is at
            // 24, not 30.
            drawCentered(new Canvas(result), paint, text, result.getWidth() / 2f,
                    bodyHeight(result.getWidth(), result.getHeight()) / 2f);
        }
        return result;
    }

    /**
     * Like drawTextOnBitmap, but a text too wide for the marker body is drawn smaller until it
     * fits.
     */
    public static Bitmap drawTextOnBitmapSized(Bitmap bitmap, String text, int textColor, boolean selected,
                                               Typeface typeface, boolean bold, float density) {
        Bitmap result = copy(bitmap);
        if (text != null && text.length() > 0) {
            Paint paint = textPaint(selected ? SELECTED_TEXT_COLOR : textColor, typeface, bold);
            float size = TEXT_SIZE_DP * density;
            // Leaves three dp of margin on each side.
            float available = result.getWidth() - 6 * density;
            paint.setTextSize(size);
            float width = paint.measureText(text);
            // Shrinks in proportion in one step: text measuring 120 px with 100 px available is
            // drawn at 100/120 of the size. The width > 0 test keeps the division off zero.
            if (width > available && width > 0) {
                paint.setTextSize(size * available / width);
            }
            drawCentered(new Canvas(result), paint, text, result.getWidth() / 2f,
                    bodyHeight(result.getWidth(), result.getHeight()) / 2f);
        }
        return result;
    }

    /**
     * A red circle with the count (a cluster's size, such as "3" or "5+") in white at the top
     * right corner.
     */
    public static Bitmap drawCountBadge(Bitmap bitmap, String count, Typeface typeface, boolean compact,
                                        float density) {
        Bitmap result = copy(bitmap);
        // The radius is capped at half the bitmap's smaller side so the circle fits; the center is
        // one radius in from the top and right edges.
        float radius = (compact ? 5 : 7) * density;
        radius = Math.min(radius, Math.min(result.getWidth(), result.getHeight()) / 2f);
        float cx = result.getWidth() - radius;
        float cy = radius;
        Canvas canvas = new Canvas(result);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(0xFFD32F2F);
        canvas.drawCircle(cx, cy, radius, circle);
        if (count != null && count.length() > 0) {
            Paint paint = textPaint(Color.WHITE, typeface, true);
            // Text size scales with the circle, at 1.2 times its radius.
            paint.setTextSize(radius * 1.2f);
            drawCentered(canvas, paint, count, cx, cy);
        }
        return result;
    }

    /**
     * A white disc with the badge's sign in the given color at the top left corner: a heart for a
     * favorite, "O" for an open house, "N" for a new listing and "$" for a reduced price.
     */
    public static Bitmap drawBadge(Bitmap bitmap, Badge badge, int color, float density) {
        Bitmap result = copy(bitmap);
        // 6 dp, capped at half the bitmap's smaller side; the disc sits flush in the top-left
        // corner.
        float radius = Math.min(6 * density, Math.min(result.getWidth(), result.getHeight()) / 2f);
        Canvas canvas = new Canvas(result);
        Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        disc.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, disc);

        String sign;
        // PriceReduced is reached through default, so any Badge value added later would also get
        // "$".
        switch (badge) {
            case Favorite:
                sign = "\u2665";
                break;
            case OpenHouse:
                sign = "O";
                break;
            case New:
                sign = "N";
                break;
            default:
                sign = "$";
                break;
        }
        // Always the default bold typeface, whatever typeface the marker text uses.
        Paint paint = textPaint(color, Typeface.DEFAULT_BOLD, true);
        paint.setTextSize(radius * 1.4f);
        drawCentered(canvas, paint, sign, radius, radius);
        return result;
    }

    /**
     * A marker of the color as a drawable with its bounds set, ready for a compound drawable.
     */
    public static Drawable createMarkerDrawable(Resources res, int color, boolean compact) {
        Bitmap bitmap = createMarkerBitmap(res, color, compact, false);
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        // The bounds match the bitmap's pixel size.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * The listing's marker: its theme background color with its short price on it.
     */
    public static Bitmap createAnnotationMarker(HomeAnnotation annotation, Typeface typeface, Resources res) {
        int bgColor = annotation.getBackgroundColor(false);
        int textColor = annotation.getColor(ThemeItem.ColorType.TEXT);
        // no theme gives 0 (transparent); text the color of its background would be unreadable
        if (bgColor == 0) {
            bgColor = 0xFF1976D2;
        }
        if (textColor == 0 || textColor == bgColor) {
            textColor = Color.WHITE;
        }
        // Always the label shape, never compact or pin; the short price is then shrunk to fit the
        // label's width.
        Bitmap marker = createMarkerBitmap(res, bgColor, false, false);
        return drawTextOnBitmapSized(marker, annotation.getShortPriceText(), textColor, false, typeface, false,
                res.getDisplayMetrics().density);
    }

    private static float bodyHeight(int width, int height) {
        // Gives the vertical extent the text methods center on: a 60 px tall label gives 48, and a
        // 28 px square dot gives 28.
        return height == width ? height : height * 0.8f;
    }

    private static Bitmap copy(Bitmap bitmap) {
        // A mutable ARGB_8888 copy, so a Canvas can draw on it.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Paint textPaint(int color, Typeface typeface, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Center alignment makes the x passed to drawText the middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        // Boldness is simulated by the paint, so it works with any typeface.
        paint.setFakeBoldText(bold);
        return paint;
    }

    private static void drawCentered(Canvas canvas, Paint paint, String text, float cx, float cy) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Moves the baseline so the glyphs' vertical middle lands on cy. Ascent is negative, so
        // with ascent -10 and descent 3 the baseline is at cy + 3.5.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }
}
