/*
 * Shows a seek bar of time intervals with a label giving the selected time, formatted by
 * CommuteUtils. When label tracking is on, it also slides the label sideways by the thumb's share
 * of the bar's width. Each progress change, whether from the user or from code, refreshes the
 * label's text and position, while the listener hears only the final value when a drag ends.
 * Layout changes run the positioning again because the bar's width is only known after layout.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.commute.CommuteUtils;

public class TimeSliderView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = TimeSliderView.class.getSimpleName();

    public interface TimeSliderChangedListener {
        void onTimeChanged(View v, int val);
    }

    private TextView timeLabel;
    private SeekBar seekBar;
    private TimeSliderChangedListener listener;
    private boolean labelTracking;

    public TimeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int maxIntervals = 0;
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
          R.styleable.TimeSliderView, 0,
          0);
        if (styledAttributes != null) {
            // Falls back to 48 intervals when the attribute is absent, and label tracking defaults
            // to off.
            maxIntervals = styledAttributes.getInteger(R.styleable.TimeSliderView_maxIntervals, 48);
            labelTracking = styledAttributes.getBoolean(R.styleable.TimeSliderView_labelTracking, false);
            styledAttributes.recycle();
        }

        initView(context, maxIntervals);
    }

    private void initView(Context context, int maxIntervals) {
        inflate(context, R.layout.widget_time_slider, this);
        timeLabel = (TextView) findViewById(R.id.label_current_time);
        seekBar = (SeekBar) findViewById(R.id.seek_bar_current_time);
        if (seekBar != null) {
            seekBar.setMax(maxIntervals);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // reposition the label when the layout has changed
        if (changed) {
            // Positioning uses the bar's measured width, which is zero until the view has been
            // laid out.
            refreshLabel();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made from code also update the label.
        onProgressUpdated(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reported only once a touch drag ends, never on each step or on setProgress.
        if (listener != null) {
            listener.onTimeChanged(this, seekBar.getProgress());
        }
    }

    public void setTimeSliderChangedListener(TimeSliderChangedListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    public void refreshLabel() {
        updateLabelPosition(getProgress());
        if (timeLabel != null) {
            timeLabel.invalidate();
        }
    }

    public void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
        // Updated directly as well, because the seek bar raises no change callback when the new
        // value equals its current progress.
        updateTimeLabel(progress);
        updateLabelPosition(progress);
    }

    private void onProgressUpdated(int newProgress) {
        updateTimeLabel(newProgress);
        updateLabelPosition(newProgress);
    }

    private void updateTimeLabel(int intervals) {
        if (timeLabel != null) {
            timeLabel.setText(CommuteUtils.formatTimeAmPm(intervals, !labelTracking));
        }
    }

    private void updateLabelPosition(int progress) {
        if (timeLabel != null) {
            if (labelTracking) {
                // Fraction of the way along times the usable width: progress 12 of max 48 on a 400
                // px track gives 0.25 × 400 = 100 px.
                int maxXpos = (int) ((float) progress / (float) seekBar.getMax() * getSeekBarWidthNoPadding());
                timeLabel.setTranslationX(maxXpos);
            }
        }
    }

    private int getSeekBarWidthNoPadding() {
        if (seekBar != null) {
            // Subtracts both paddings, so a width of 440 with 20 px on each side leaves 400.
            return seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        }
        return 0;
    }

}
