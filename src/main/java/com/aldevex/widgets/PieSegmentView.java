/*
 * A ProgressBar with a maximum of 100 whose progress drawable is replaced by the colored `mc_pie`
 * GradientDrawable, so the progress amount draws as one pie segment. Incoming portions pass
 * through toPortion, which halves them: 100 becomes 50. fillPie sets 100 directly. Rotation uses
 * the negated angle, and animateRotation holds a one-off scale transform.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import com.aldevex.R;

/* View to render a segment of a pie chart using ProgressBar */
public class PieSegmentView extends ProgressBar
{
    class PieScaleAnimation extends Animation
    {
        private float scale;
        private float width;

        public PieScaleAnimation(float scale, float width)
        {
            this.scale = scale;
            this.width = width;
        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            Matrix matrix = t.getMatrix();
            matrix.postScale(scale, scale);
            // Shifts down by (w/s - w)/2; with width 200 and scale 0.5, that is (400 - 200)/2 =
            // 100.
            matrix.postTranslate(0, (width / scale - width) / 2);
        }
    }

    private int segmentColor;
    private int piePortion;

    public PieSegmentView(Context context)
    {
        super(context);

        initPie();
    }

    public PieSegmentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MortgageCalculatorGraphView,
                0, 0);
        try
        {
            // Read before initPie because initPie applies `segmentColor` and `piePortion`. The
            // one-argument constructor leaves both at 0.
            segmentColor = a.getInteger(R.styleable.MortgageCalculatorGraphView_mc_color, 0);
            piePortion = toPortion(a.getInteger(R.styleable.MortgageCalculatorGraphView_mc_progress, 0));
        }
        finally
        {
            a.recycle();
        }

        initPie();
    }

    public void setPiePortion(double portion)
    {
        piePortion = toPortion(portion);

        this.setProgress(piePortion);
    }

    public int getPiePortion()
    {
        return piePortion;
    }

    public void setRotationAngle(float angle)
    {
        // The angle is negated, so 90 becomes a rotation of -90 degrees.
        setRotation(-1f * angle);
    }

    public void fillPie()
    {
        piePortion = 100;
        this.setProgress(piePortion);
    }

    public void animateRotation(float angle)
    {
        PieScaleAnimation animation = new PieScaleAnimation(angle, this.getWidth());
        // A zero duration with fill-after jumps straight to the final transform and keeps it.
        animation.setDuration(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public void setSegmentColor(int color)
    {
        // The cast relies on the GradientDrawable installed by initPie.
        GradientDrawable progressDrawable = (GradientDrawable) this.getProgressDrawable();
        if (progressDrawable != null)
            progressDrawable.setColor(color);
    }

    private void initPie()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        this.setIndeterminate(false);
        this.setMax(100);
        this.setProgress(piePortion);

        //replace default progress draw with custom drawing
        GradientDrawable progressDrawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.mc_pie);
        progressDrawable.setColor(segmentColor);
        this.setProgressDrawable(progressDrawable);
    }

    private int toPortion(double portion)
    {
        // Scales by 0.5 and rounds: 30 becomes 15, and 45 becomes round(22.5) = 23.
        return (int) Math.round(50 * 0.01 * portion);
    }
}
