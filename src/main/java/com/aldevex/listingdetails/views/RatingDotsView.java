/*
 * Shows a rating as a row of five circles. The first `rating` circles are filled with a color
 * chosen for that rating, and the rest with a fixed gray. Color, padding and dot size are resolved
 * once in the constructor. onMeasure sizes the view from the dot size and padding, and onDraw lays
 * the dots out left to right on the vertical center line.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.aldevex.R;

public class RatingDotsView extends View {

    private Paint paint;
    private int rating;
    private int ratingColor;
    private int dotSize;

    public RatingDotsView(Context context, int rating) {
        super(context);
        initDots(context, rating);
    }

    private void initDots(Context context, int rating) {
        this.rating = rating;
        this.ratingColor = colorForRating(context, rating);
        int padding = getResources().getDimensionPixelOffset(R.dimen.normal_padding);
        // Vertical padding is a third of the horizontal padding, by integer division. For example,
        // 12 gives 12 left and right and 4 top and bottom.
        setPadding(padding, padding/3, padding, padding/3);
        dotSize = getResources().getDimensionPixelSize(R.dimen.details_school_dot_size);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Ratings 1 to 4 get their own color, and any other positive rating falls through to the
     * rating_5 color. Zero or negative returns 0, but onDraw then never uses it, because `rating >
     * i` fails for every dot.
     */
    private int colorForRating(Context context, int rating) {
        int color = 0;
        if(rating > 0) {
            int colorId = R.color.details_widget_rating_5;
            if(rating == 4) {
                colorId = R.color.details_widget_rating_4;
            } else if(rating == 3) {
                colorId = R.color.details_widget_rating_3;
            } else if(rating == 2) {
                colorId = R.color.details_widget_rating_2;
            } else if(rating == 1) {
                colorId = R.color.details_widget_rating_1;
            }
            color = ContextCompat.getColor(context, colorId);
        }
        return color;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. Width is five dot sizes plus horizontal padding, and
        // height is one dot plus vertical padding.
        setMeasuredDimension((dotSize * 5) + (getPaddingLeft() + getPaddingRight()), dotSize + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public void onDraw(Canvas canvas) {

        int curX = dotSize/2;
        int cy = getHeight() / 2;
        final int dotCount = 5;

        for(int i = 0; i < dotCount; i++){
            // A rating of 3 colors dots 0 to 2 and leaves 3 and 4 gray. Any rating of 5 or more
            // colors all five.
            if(rating > i) {
                paint.setColor(ratingColor);
            } else {
                paint.setColor(0xFFBBBBBB);
            }
            canvas.drawCircle(curX, cy, dotSize/2, paint);
            // Centers are 1.5 dot sizes apart. With dotSize 10 they fall at x = 5, 20, 35, 50 and
            // 65.
            curX += dotSize + (dotSize/2);
        }
    }
}
