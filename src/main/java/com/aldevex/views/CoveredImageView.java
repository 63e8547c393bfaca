/*
 * Draws the image and then paints a white slanted wedge with a drop shadow across its bottom edge,
 * so the picture looks partly covered. onLayout rebuilds the wedge path and its paint whenever the
 * size changes, and onDraw paints that path on top of the image.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CoveredImageView extends ImageView {
    /**
     * Shared by every instance and overwritten by each one's initView.
     */
    static float density = 1;

    Point startPoint;
    Point peakPoint;
    Point endPoint;

    Path path;
    Paint paint;

    public CoveredImageView(Context context) {
        this(context, null);
    }

    public CoveredImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoveredImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    void initView(final Context context) {
        density = context.getResources().getDisplayMetrics().density;
        path = new Path();
        paint = new Paint();
        startPoint = new Point();
        peakPoint = new Point();
        endPoint = new Point();

        // Software layer so the paint's shadow layer is drawn
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    void buildShadowPath() {
        // Used as shadow radius and overhang in pixels. At density 2 this is 20px, and the peak
        // below sits 104px above the bottom.
        final int elevation = (int) (10 * density);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The negative dy shifts the semi-transparent black shadow upward, above the slanted edge.
        paint.setShadowLayer(elevation, 0, -1, 0xaa000000);

        // The right edge is widened by the elevation and the start point below is moved left by
        // it, so the wedge runs past both sides and its shadow shows no ends.
        final int width = getMeasuredWidth() + elevation;
        final int height = getMeasuredHeight();

        startPoint.set(0 - elevation, height);
        peakPoint.set(width, height - (int) (52 * density));
        endPoint.set(width, height);

        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(peakPoint.x, peakPoint.y);
        path.lineTo(endPoint.x, endPoint.y);
        // These two points drop the shape elevation pixels below the view, so the shadow of the
        // bottom edge falls outside the drawn area.
        path.lineTo(endPoint.x, endPoint.y + elevation);
        path.lineTo(startPoint.x, startPoint.y + elevation);
        path.close();
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Until the first changed layout the path is empty, so onDraw adds nothing over the image.
        if (changed) {
            buildShadowPath();
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
