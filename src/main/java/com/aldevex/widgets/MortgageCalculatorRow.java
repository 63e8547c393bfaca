/*
 * Shows one calculator row (label, slider, two formatted entry fields with a divider, and a period
 * label) and keeps an amount and its percentage of the property price in step with each other.
 * Callers configure the fields and slider first, then change values through setAmount,
 * setPercentage, setPropertyPrice or applyLockedAmount, each of which derives the paired value
 * from the primary field's property price. updateDisplay then writes both values into the fields,
 * choosing which goes where from the primary field's entry type. The second field and the divider
 * stay hidden until setUseExtraEditText enables them, and the row's values and that flag are saved
 * to and restored from a Bundle.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.LoanCalculator;

import java.lang.reflect.Method;

public class MortgageCalculatorRow extends RelativeLayout {

    /**
     * Controls whether the second field and divider are visible, and whether updateDisplay mirrors
     * the paired value into the second field.
     */
    boolean extraEditTextEnabled;

    MortgageCalculatorEditText primaryEditText;
    MortgageCalculatorEditText secondaryEditText;
    View editTextDivider;
    SeekBar slider;

    /**
     * Amount is the currency value and percentage is that amount as a share of the property price
     * times 100; the setters below keep the two consistent.
     */
    double amount;
    double percentage;
    /**
     * A positive lockedAmount replaces the amount in applyLockedAmount and makes updateDisplay
     * call notifyValueCommitted.
     */
    double lockedAmount;

    /**
     * labelText is read from the mc_label attribute and is null when that attribute is absent;
     * periodText is only displayed in Currency mode.
     */
    String labelText;
    String periodText;

    /**
     * Each constructor zeroes the values and empties the texts, then runs initViews so that the
     * child view fields are set before any public method is called.
     */
    public MortgageCalculatorRow(Context context) {
        super(context);

        amount = 0;
        percentage = 0;
        lockedAmount = 0;

        labelText = "";
        periodText = "";

        initViews(context, null, 0);
    }

    public MortgageCalculatorRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        amount = 0;
        percentage = 0;
        lockedAmount = 0;

        labelText = "";
        periodText = "";

        initViews(context, attrs, 0);
    }

    public MortgageCalculatorRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        amount = 0;
        percentage = 0;
        lockedAmount = 0;

        labelText = "";
        periodText = "";

        initViews(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from Lollipop, hence the API annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MortgageCalculatorRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        amount = 0;
        percentage = 0;
        lockedAmount = 0;

        labelText = "";
        periodText = "";

        initViews(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState is unpacked; any other Parcelable is passed
        // unchanged to the superclass.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The superclass gets back the Parcelable it saved, not the wrapping Bundle.
            state = bundle.getParcelable("instanceState");

            extraEditTextEnabled = bundle.getBoolean("useExtraEditText");
            amount = bundle.getDouble("currentAmount");
            percentage = bundle.getDouble("currentPercentage");
            lockedAmount = bundle.getDouble("lockedAmount");
            labelText = bundle.getString("labelText");
            periodText = bundle.getString("periodText");

            // Visibility is applied from a runnable posted to the view's queue, so it runs after
            // the current restore pass has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    secondaryEditText.setVisibility(extraEditTextEnabled ? VISIBLE : GONE);
                    editTextDivider.setVisibility(extraEditTextEnabled ? VISIBLE : GONE);
                }
            });
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("useExtraEditText", extraEditTextEnabled);
        bundle.putDouble("currentAmount", amount);
        bundle.putDouble("currentPercentage", percentage);
        bundle.putDouble("lockedAmount", lockedAmount);
        bundle.putString("labelText", labelText);
        bundle.putString("periodText", periodText);
        bundle.putInt("sliderMax", slider.getMax());
        return bundle;
    }

    /**
     * Inflates the row layout into this view, reads the label only when attributes are given,
     * tints the slider, and looks up the child views.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.view_mortgage_calculator_row, this);

        if(attrs != null) {
            // The TypedArray is recycled straight after the label is read, so any further
            // attribute reads must happen before that call.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MortgageCalculatorRow, defStyleAttr, 0);
            labelText = a.getString(R.styleable.MortgageCalculatorRow_mc_label);
            ((TextView) findViewById(R.id.mc_row_label)).setText(labelText);
            a.recycle();
        }

        slider = (SeekBar) findViewById(R.id.mc_row_slider);
        setSliderColor(slider);

        primaryEditText = (MortgageCalculatorEditText) findViewById(R.id.mc_row_edit_text_1);
        secondaryEditText = (MortgageCalculatorEditText) findViewById(R.id.mc_row_edit_text_2);
        // The second field and divider start hidden; setUseExtraEditText or a state restore shows
        // them.
        secondaryEditText.setVisibility(GONE);

        editTextDivider = findViewById(R.id.mc_row_edit_text_divider);
        editTextDivider.setVisibility(GONE);
    }

    /*
    Public accessors
     */

    public MortgageCalculatorEditText getEditText() {
        return primaryEditText;
    }

    public MortgageCalculatorEditText getSecondaryEditText() {
        return secondaryEditText;
    }

    public void resetPrimaryEditText() {
        primaryEditText.restoreFormattedText();
    }

    public double getAmount() {
        return amount;
    }

    public double getPercentage() {
        return percentage;
    }

    /*
    Configuration
     */

    public void configurePrimaryEditText(int id, MortgageCalculatorEditText.EntryType entryType, double minPercentage, double maxPercentage, MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ChangeListener listener) {
        // Applies entry type, percentage bounds and precision to the primary field, then attaches
        // the listener and assigns the view id.
        primaryEditText.setEntryType(entryType);
        primaryEditText.setMinPercentage(minPercentage);
        primaryEditText.setMaxPercentage(maxPercentage);
        primaryEditText.setDecimalPlaces(decimalPlaces);

        setEditTextListener(listener);
        setEditTextId(id);
    }

    public void setEditTextId(int id) {
        primaryEditText.setId(id);
    }

    public void setEditTextListener(MortgageCalculatorEditText.ChangeListener listener) {
        primaryEditText.setChangeListener(listener);
    }

    public void configureSecondaryEditText(int id, MortgageCalculatorEditText.EntryType entryType, double minPercentage, double maxPercentage, MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ChangeListener listener) {
        // Mirrors configurePrimaryEditText for the second field.
        secondaryEditText.setEntryType(entryType);
        secondaryEditText.setMinPercentage(minPercentage);
        secondaryEditText.setMaxPercentage(maxPercentage);
        secondaryEditText.setDecimalPlaces(decimalPlaces);

        setSecondaryEditTextListener(listener);
        setSecondaryEditTextId(id);
    }

    public void setSecondaryEditTextId(int id) {
        secondaryEditText.setId(id);
    }

    public void setSecondaryEditTextListener(MortgageCalculatorEditText.ChangeListener listener) {
        secondaryEditText.setChangeListener(listener);
    }

    public void configureSlider(int max, int progress, final SliderChangeListener listener) {
        // Max is set before progress because SeekBar clamps progress to the current max; with an
        // old max of 100, setting progress 250 first would leave it at 100 even after raising max
        // to 300.
        slider.setMax(max);
        slider.setProgress(progress);

        setSliderListener(listener);
    }

    public void setSliderListener(final SliderChangeListener listener) {
        // Replaces any earlier listener and forwards only progress changes, passing fromUser as
        // fromTouch, so setSliderProgress calls also reach the listener with false.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onSliderChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /*
    EditText behavior
     */

    public void setPrimaryCurrency() {
        // The two fields always get opposite units; updateDisplay decides which value each shows
        // from the primary field's type.
        this.primaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
        this.secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
    }

    public void setPrimaryPercentage() {
        this.primaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
        this.secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
    }

    /**
     * Only stores the value; it takes effect in applyLockedAmount and updateDisplay.
     */
    public void setLockedAmount(double amount) {
        lockedAmount = amount;
    }

    /*
    Slider behavior
     */

    private void setSliderColor(SeekBar slider) {
        // SRC_ATOP paints the primary colour over the drawable's own pixels and keeps their
        // transparency.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                ContextCompat.getColor(getContext(), R.color.primary_color), PorterDuff.Mode.SRC_ATOP);

        Drawable background = slider.getProgressDrawable();
        // Only the third layer (index 2) is tinted, and only when the drawable has at least three
        // layers.
        if(background instanceof LayerDrawable) {
            LayerDrawable progressDrawable = (LayerDrawable) background;

            if(progressDrawable.getNumberOfLayers() > 2) {
                Drawable progressLayer = progressDrawable.getDrawable(2);
                progressLayer.setColorFilter(colorFilter);
            }
        } else if(background instanceof StateListDrawable) {
            // On Lollipop and later, reflection finds the drawable for the current state and tints
            // its third layer; any lookup, invoke or cast failure is swallowed and leaves the
            // slider untinted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    StateListDrawable progressDrawable = (StateListDrawable) background;
                    int[] states = progressDrawable.getState();
                    Method selectedDrawablePos = StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
                    int curIndex = (int) selectedDrawablePos.invoke(progressDrawable, states);
                    // The cast to LayerDrawable throws when the state's drawable is some other
                    // type; the catch below absorbs that.
                    LayerDrawable selDrawable = (LayerDrawable) StateListDrawable.class.getMethod("getStateDrawable", int.class).invoke(progressDrawable, curIndex);
                    if(selDrawable.getNumberOfLayers() > 2) {
                        selDrawable.getDrawable(2).setColorFilter(colorFilter);
                    }
                } catch(Exception ex) {
                    // suppress reflection errors
                }
            }
        }
    }

    /*
    UI updates
     */

    public void setPeriodText(String periodText) {
        // Takes effect only at the next updateDisplay, and only while the primary field is in
        // Currency mode.
        this.periodText = periodText;
    }

    public void setSliderProgress(int progress) {
        // Fires the slider listener with fromTouch false.
        slider.setProgress(progress);
    }

    public void setUseExtraEditText(boolean useExtraEditText) {
        // Unlike the flag restored in onRestoreInstanceState, visibility changes here at once.
        extraEditTextEnabled = useExtraEditText;
        secondaryEditText.setVisibility(extraEditTextEnabled ? VISIBLE : GONE);
        editTextDivider.setVisibility(extraEditTextEnabled ? VISIBLE : GONE);
    }

    public void setAmount(double amt, boolean updateDisplay) {
        // The amount becomes the source value and the percentage follows it; with updateDisplay
        // false only the fields change and the views keep their old text.
        amount = amt;
        // For example, 60000 of a 300000 price gives 20. A zero price gives a percentage of 0
        // instead of dividing by it.
        double price = primaryEditText.getPropertyPrice();
        percentage = price > 0 ? (amount / price) * 100 : 0;

        if(updateDisplay) {
            updateDisplay();
        }
    }

    public void setPercentage(double pct, boolean updateDisplay) {
        percentage = pct;
        // The inverse of setAmount: 20 percent of 300000 gives 60000, and a zero price gives an
        // amount of 0.
        amount = (primaryEditText.getPropertyPrice() * percentage) / 100;

        if(updateDisplay) {
            updateDisplay();
        }
    }

    /**
     * Keeps the percentage fixed and moves the amount, so at 20 percent a price change from 300000
     * to 400000 moves the amount from 60000 to 80000. Does nothing while primaryEditText is null
     * and does not refresh the display.
     */
    public void setPropertyPrice(double price) {
        if(primaryEditText != null) {
            primaryEditText.setPropertyPrice(price);
            secondaryEditText.setPropertyPrice(price);

            amount = (price * percentage) / 100;
        }
    }

    public void applyLockedAmount() {
        // Does nothing unless the locked amount is positive. For example, 50000 locked against a
        // 250000 price gives 20 percent; with no price both values are zeroed instead of dividing
        // by zero.
        if(lockedAmount > 0) {
            if(primaryEditText.getPropertyPrice() > 0) {
                amount = lockedAmount;
                percentage = (amount / primaryEditText.getPropertyPrice()) * 100;
            } else {
                amount = 0;
                percentage = 0;
            }
        }
    }

    public void updateDisplay() {
        // Returns early until the primary field exists and has been given an entry type.
        if(primaryEditText == null || primaryEditText.getEntryType() == null) return;

        TextView period = (TextView) findViewById(R.id.mc_row_period);
        // The amount uses the shared currency format, while the percentage uses the primary
        // field's formatter so its decimal-places setting applies.
        String amountString = LoanCalculator.currencyFormat.format(amount);
        String percentString = primaryEditText.formatValue(percentage);
        switch(primaryEditText.getEntryType()) {
            case Currency:
                // Text is compared first so that an unchanged value is not written back into the
                // field.
                if(!amountString.equals(primaryEditText.getText().toString())) {
                    primaryEditText.setText(amountString);
                }
                if(extraEditTextEnabled && !percentString.equals(secondaryEditText.getText().toString())) {
                    // The second field is written through setTextWithoutWatcher so that its own
                    // change handling is not triggered by this mirrored update.
                    secondaryEditText.setTextWithoutWatcher(percentString, false);
                }
                // While an amount is locked, every Currency refresh also reports the primary value
                // as committed.
                if(lockedAmount > 0) {
                    primaryEditText.notifyValueCommitted();
                }
                period.setText(periodText);
                break;
            case Percentage:
                if(!percentString.equals(primaryEditText.getText().toString())) {
                    primaryEditText.setText(percentString);
                }
                if(extraEditTextEnabled && !amountString.equals(secondaryEditText.getText().toString())) {
                    secondaryEditText.setTextWithoutWatcher(amountString, false);
                }
                // The period label is cleared in Percentage mode.
                period.setText("");
                break;
        }
    }

    /*
    Interfaces
     */

    public interface SliderChangeListener {
        /**
         * fromTouch carries the SeekBar's fromUser flag.
         */
        void onSliderChanged(int progress, boolean fromTouch);
    }
}
