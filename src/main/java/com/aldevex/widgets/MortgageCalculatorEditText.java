/*
 * Formats mortgage input as the user types, either as a whole currency amount or as a percentage,
 * and reports each accepted value to a ChangeListener. setEntryType detaches both TextWatchers,
 * converts the stored value between currency and percentage using propertyPrice, then attaches the
 * watcher for the new type. Each watcher treats lastValue and lastFormattedValue as the last
 * accepted entry: in-range input replaces them, and out-of-range input leaves them as the value to
 * fall back to. A watcher ignores every edit while both of its bounds are 0, so bounds must be set
 * before typing has any effect. onSaveInstanceState wraps every field in a Bundle so they survive
 * recreation.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.aldevex.util.LoanCalculator;
import com.aldevex.util.Logger;

public class MortgageCalculatorEditText extends EditText
{
    public static enum EntryType
    {
        Currency,
        Percentage,
        Term
    }

    public enum DecimalPlaces
    {
        ONE,
        TWO,
        THREE
    }

    /**
     * Receives focus, value and end-of-editing events. onValueChanged carries isCommitted false
     * from the watchers and true only from notifyValueCommitted; selectionEnd is the caret
     * position the watcher suggests, and the watchers never apply it themselves.
     */
    public static interface ChangeListener
    {
        void onFocusChanged(boolean hasFocus);
        void onValueChanged(EntryType entryType, double value, String formattedValue, int selectionEnd, boolean isCommitted);
        void onEditingFinished();
        void onEditCancelled();
    }

    /**
     * Last accepted text. Both watchers compare incoming text against it to skip text written from
     * it, and an out-of-range edit leaves it in place as the fallback.
     */
    String lastFormattedValue;
    /**
     * Numeric form of lastFormattedValue: whole currency units, or a percentage number such as 20
     * for 20%.
     */
    double lastValue;

    EntryType entryType;
    double minCurrency;
    double maxCurrency;
    double minPercentage;
    double maxPercentage;
    double propertyPrice;
    /**
     * Chooses which LoanCalculator percent formatter formatValue uses; a null value makes
     * formatValue return null.
     */
    private DecimalPlaces decimalPlaces = DecimalPlaces.TWO;
    ChangeListener changeListener;

    public MortgageCalculatorEditText(Context context)
    {
        super(context);
        setupFocusListener();
    }

    public MortgageCalculatorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupFocusListener();
    }

    /**
     * Unwraps the Bundle written by onSaveInstanceState and hands the nested platform state to
     * super. restoreFormattedText then puts lastFormattedValue back, and setEntryType reattaches
     * the matching watcher; because the type is unchanged, no conversion runs. A state that is not
     * a Bundle goes to super unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;
            state = bundle.getParcelable("instanceState");
            entryType = (EntryType)bundle.getSerializable("entryType");
            lastValue = bundle.getDouble("lastValue");
            lastFormattedValue = bundle.getString("lastFormattedValue");
            maxCurrency = bundle.getDouble("maxCurrency");
            minCurrency = bundle.getDouble("minCurrency");
            maxPercentage = bundle.getDouble("maxPercentage");
            minPercentage = bundle.getDouble("minPercentage");
            propertyPrice = bundle.getDouble("propertyPrice");
            if (bundle.containsKey("decimalPlaces"))
            {
                // The key is absent when decimalPlaces was null at save time, and in that case the
                // current setting is kept.
                decimalPlaces = DecimalPlaces.valueOf(bundle.getString("decimalPlaces"));
            }
        }
        super.onRestoreInstanceState(state);
        restoreFormattedText();
        if (entryType != null)
        {
            setEntryType(entryType);
        }
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        // super's state is nested under its own key so onRestoreInstanceState can pass exactly
        // that object back.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putSerializable("entryType", entryType);
        bundle.putDouble("lastValue", lastValue);
        bundle.putString("lastFormattedValue", lastFormattedValue);
        bundle.putDouble("maxCurrency", maxCurrency);
        bundle.putDouble("minCurrency", minCurrency);
        bundle.putDouble("maxPercentage", maxPercentage);
        bundle.putDouble("minPercentage", minPercentage);
        bundle.putDouble("propertyPrice", propertyPrice);
        if (decimalPlaces != null)
        {
            bundle.putString("decimalPlaces", decimalPlaces.name());
        }
        return bundle;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        boolean isHandled = false;
        // Back is taken on release before the IME sees it. It hides the keyboard and consumes the
        // event, and the listener hears onEditCancelled before onEditingFinished.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            isHandled = true;
            if (changeListener != null)
            {
                changeListener.onEditCancelled();
                changeListener.onEditingFinished();
            }
        }
        else
        {
            isHandled = super.onKeyPreIme(keyCode, event);
        }
        return isHandled;
    }

    /**
     * With useWatcher true this is a plain setText that the attached watcher will see. Otherwise
     * the watcher for the current type is detached around setText so the write does not re-enter
     * onTextChanged; for Term or a null type nothing is written.
     */
    public void setTextWithoutWatcher(CharSequence text, boolean useWatcher)
    {
        if (useWatcher)
        {
            setText(text);
        }
        else if (getEntryType() == EntryType.Currency)
        {
            removeTextChangedListener(currencyWatcher);
            setText(text);
            addTextChangedListener(currencyWatcher);
        }
        else if (getEntryType() == EntryType.Percentage)
        {
            removeTextChangedListener(percentageWatcher);
            setText(text);
            addTextChangedListener(percentageWatcher);
        }
    }

    public void setChangeListener(ChangeListener changeListener)
    {
        this.changeListener = changeListener;
    }

    /**
     * Removing both watchers first leaves at most one attached, whatever the previous type was.
     * The converted value lands only in lastFormattedValue and lastValue; the visible text stays
     * as it is until restoreFormattedText or setTextWithoutWatcher writes it. Conversion runs only
     * when switching between two different types with a non-null previous type, and switching to
     * Term keeps the numbers and attaches no watcher. Example with propertyPrice 200000: "20.00%"
     * to Currency gives 40000, and "$40,000" to Percentage gives 40000 / 200000 * 100 = 20.
     */
    public void setEntryType(EntryType entryType)
    {
        // Update the formatted text with previous text
        removeTextChangedListener(currencyWatcher);
        removeTextChangedListener(percentageWatcher);
        lastFormattedValue = getText().toString();

        // Convert the value between currency and percentage
        if (this.entryType != null && ! entryType.equals(this.entryType))
        {
            switch (entryType)
            {
                case Currency:
                    double percentage = parsePercentage(lastFormattedValue);
                    lastValue = propertyPrice * percentage / 100;
                    lastFormattedValue = formatCurrency(lastValue);
                    break;

                case Percentage:
                    // parseCurrencyInt returns whole units. A propertyPrice of 0 gives 0 instead
                    // of dividing by it.
                    double value = parseCurrencyInt(lastFormattedValue);
                    lastValue = propertyPrice > 0 ? value / propertyPrice * 100 : 0;
                    lastFormattedValue = formatValue(lastValue);
                    break;
            }
        }
        this.entryType = entryType;

        // Attach the watcher matching the entry type
        switch (entryType)
        {
            case Currency:
                addTextChangedListener(currencyWatcher);
                break;

            case Percentage:
                addTextChangedListener(percentageWatcher);
                break;
        }
    }

    public void setMaxAmount(double maxCurrency)
    {
        this.maxCurrency = maxCurrency;
    }

    @Override
    public void onEditorAction(int actionCode)
    {
        super.onEditorAction(actionCode);
        // After the platform handles the action, the Done action also ends editing; other actions
        // only reach super.
        if (actionCode == EditorInfo.IME_ACTION_DONE && changeListener != null)
        {
            changeListener.onEditingFinished();
        }
    }

    public void setMinAmount(double minCurrency)
    {
        this.minCurrency = minCurrency;
    }

    public void setMaxPercentage(double maxPercentage)
    {
        this.maxPercentage = maxPercentage;
    }

    public void setMinPercentage(double minPercentage)
    {
        this.minPercentage = minPercentage;
    }

    public double getPropertyPrice()
    {
        return propertyPrice;
    }

    /**
     * Currency bounds are derived from the percentage bounds at call time, so setMinPercentage and
     * setMaxPercentage must be called first, and later setMinAmount or setMaxAmount calls override
     * the result. Example: a price of 300000 with 3.5% to 100% gives 10500 to 300000.
     */
    public void setPropertyPrice(double propertyPrice)
    {
        this.propertyPrice = propertyPrice;
        this.maxCurrency = maxPercentage * this.propertyPrice / 100;
        this.minCurrency = minPercentage * this.propertyPrice / 100;
    }

    public void setDecimalPlaces(DecimalPlaces decimalPlaces)
    {
        this.decimalPlaces = decimalPlaces;
    }

    public void restoreFormattedText()
    {
        setText(lastFormattedValue);
    }

    /**
     * Reports the stored value as committed, with selectionEnd 0, without reading the current
     * text.
     */
    public void notifyValueCommitted()
    {
        if (changeListener != null)
        {
            changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, 0, true);
        }
    }

    /**
     * Uses the view's single OnFocusChangeListener slot, so any other setOnFocusChangeListener
     * call on this view replaces the forwarding.
     */
    private void setupFocusListener()
    {
        setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (changeListener != null)
                {
                    changeListener.onFocusChanged(hasFocus);
                }
            }
        });
    }

    //region Text Watchers

    private TextWatcher currencyWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // With both bounds 0 no value could pass the range check, so edits stay unformatted
            // until bounds are set.
            if (minCurrency == 0 && maxCurrency == 0)
            {
                return;
            }

            // Equal text was written from lastFormattedValue, as restoreFormattedText does, so it
            // is not processed again.
            if (s.toString().equals(lastFormattedValue))
            {
                return;
            }

            double value;

            int selectionEnd = getSelectionEnd();
            boolean atEndOfText = (selectionEnd == s.length());

            // Text counts as well-formed when it is a currency sign followed by digits, either
            // plain or as one to three digits followed by groups of three, and does not start with
            // the sign and then 0. Anything else is reduced to its digits and parsed as "$" plus
            // those digits, so "$12,34" becomes 1234.
            if (! s.toString().matches("^\\p{Sc}[0-9]{1,3}(,[0-9]{3})*") && ! s.toString().matches("^\\p{Sc}[0-9]+")
                    || s.toString().matches("^\\p{Sc}0.+"))
            {
                String text = s.toString().replaceFirst("^0+(?!$)", "").replaceAll("[^\\d]", "");
                if (text.length() > 0)
                {
                    // More digits than an int holds makes parseCurrencyInt return -1. That fails
                    // the range check whenever minCurrency is not negative, so the previous value
                    // stays.
                    value = parseCurrencyInt("$" + text);
                    if (value >= minCurrency && value <= maxCurrency)
                    {
                        lastFormattedValue = LoanCalculator.currencyFormat.format(value);
                        lastValue = value;
                    }
                }
                else
                {
                    // Deleting every digit resets the entry to $0 without the range check.
                    lastFormattedValue = "$0";
                    lastValue = 0.0;
                }
            }
            else
            {
                String text = s.toString();
                // parseCurrencyInt strips only '$' and ','. Text with any other currency sign
                // fails to parse and gives -1.
                value = parseCurrencyInt(text);
                if (value >= minCurrency && value <= maxCurrency)
                {
                    lastFormattedValue = LoanCalculator.currencyFormat.format(value);
                    lastValue = value;
                }
            }
            // The field is rewritten with lastFormattedValue every time, so a rejected edit shows
            // the previous accepted text.
            setTextWithoutWatcher(lastFormattedValue, false);

            if (changeListener != null)
            {
                int newSelectionEnd = selectionEnd;
                // A caret at the end, or a value of zero, is sent to the end of the new text.
                // Otherwise the old index is clamped to the last character and then moved right
                // past commas or the sign until it rests on a digit or reaches the end. For
                // example, a caret landing on a comma moves one place to the digit after it.
                if (! atEndOfText && lastValue != 0.0)
                {
                    if (lastValue != 0.0)
                    {
                        int textLength = getText().length();
                        newSelectionEnd = Math.min(newSelectionEnd, textLength - 1);
                        char selection = getText().charAt(newSelectionEnd);
                        Logger.debug("MortgageCalculatorEditText", "Selection: " + selection + " at " + newSelectionEnd);
                        // Move the cursor forward past formatting characters
                        while (! Character.isDigit(selection))
                        {
                            newSelectionEnd++;
                            if (newSelectionEnd >= textLength)
                            {
                                newSelectionEnd = textLength;
                                break;
                            }
                            selection = lastFormattedValue.charAt(newSelectionEnd);
                            Logger.debug("MortgageCalculatorEditText", "Selection: " + selection + " at " + newSelectionEnd);
                        }
                    }
                }
                else
                {
                    newSelectionEnd = getText().length();
                }

                changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, newSelectionEnd, false);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    private TextWatcher percentageWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Same guard as the currency watcher: with both percentage bounds 0, edits are left
            // unformatted.
            if (minPercentage == 0 && maxPercentage == 0)
            {
                return;
            }

            if (s.toString().equals(lastFormattedValue))
            {
                return;
            }

            int selectionEnd = getSelectionEnd();

            double value;
            // Accepted as typed: digits, an optional point with up to three decimals, and a
            // trailing %, not starting with 0 followed by another digit. Other text is stripped to
            // digits and points after leading zeros are removed, so "05%" becomes 5.
            if (! s.toString().matches("^[0-9]+(\\.[0-9]{0,3})?%$") || s.toString().matches("^0[0-9].*"))
            {
                StringBuilder builder;
                String text = s.toString();
                text = text.replaceFirst("^0+(?!$)", "").replaceAll("[^\\d\\.]", "");
                if (text.indexOf(".") != text.lastIndexOf("."))
                {
                    // User tried to add another "."
                    text = lastFormattedValue.replaceAll("[^\\d\\.]", "");
                }
                if (text.length() > 0)
                {
                    builder = new StringBuilder(text);

                    // Make sure the resulting value is valid
                    if (builder.length() > 0 && builder.charAt(0) == '.')
                    {
                        // A leading point gets a 0 in front so that ".5" parses as 0.5.
                        builder.insert(0, "0");
                    }
                    int periodIndex = builder.indexOf(".");
                    // Trims to three decimal places. With the point at index 2, "12.34567" loses
                    // characters from the end until its length is 6, giving "12.345".
                    while (periodIndex >= 0 && builder.length() - periodIndex > 4)
                    {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    text = builder.append("%").toString();
                    value = parsePercentage(text);

                    // Only accept the value if it lies within the bounds
                    if (value >= minPercentage && value <= maxPercentage)
                    {
                        lastFormattedValue = formatValue(value);
                        lastValue = value;
                    }
                }
                else
                {
                    // An empty entry resets to 0.0% without the range check.
                    lastFormattedValue = "0.0%";
                    lastValue = 0;
                }
            }
            else
            {
                String text = s.toString();
                value = parsePercentage(text);

                // Only accept the value if it lies within the bounds
                if (value >= minPercentage && value <= maxPercentage)
                {
                    lastFormattedValue = formatValue(value);
                    lastValue = value;
                }
            }

            // Unlike the currency watcher, this one does not rewrite the field text. Only the
            // listener receives the formatted value, with the caret clamped to that value's
            // length.
            if (changeListener != null)
            {
                selectionEnd = Math.max(0, Math.min(selectionEnd, lastFormattedValue.length()));
                changeListener.onValueChanged(entryType, lastValue, lastFormattedValue, selectionEnd, false);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    //endregion

    //region Parsing and Formatting

    private String formatCurrency(double value)
    {
        // Negative values give null, including the -1 that a failed parse returns.
        String formatted = null;
        if (value >= 0.0)
        {
            formatted = LoanCalculator.currencyFormat.format(value);
        }
        return formatted;
    }

    /**
     * Returns null for a negative value or a null decimalPlaces. Otherwise it uses the
     * LoanCalculator percent formatter for the chosen precision.
     */
    public String formatValue(double value)
    {
        String formatted = null;
        if (value >= 0.0 && decimalPlaces != null)
        {
            switch (decimalPlaces)
            {
                case ONE:
                    formatted = LoanCalculator.percentFormat1Decimal.format(value);
                    break;
                case TWO:
                    formatted = LoanCalculator.percentFormat2Decimal.format(value);
                    break;
                case THREE:
                    formatted = LoanCalculator.percentFormat3Decimal.format(value);
                    break;
                default:
                    break;
            }
        }

        return formatted;
    }

    /**
     * Returns whole units. Only '$' and ',' are removed, so decimals or other symbols fail to
     * parse and give -1, as does a value beyond int range. Empty text gives 0.
     */
    protected int parseCurrencyInt(String text)
    {
        int value;
        String sanitizedValue = text.replaceAll("[$,]", "");
        try
        {
            value = Integer.parseInt(sanitizedValue.length() == 0 ? "0" : sanitizedValue);
        }
        catch (Exception ex)
        {
            value = -1;
        }
        return value;
    }

    /**
     * Removes only '%'. Empty text gives 0, and unparseable text gives -1, which falls below any
     * non-negative lower bound.
     */
    protected double parsePercentage(String text)
    {
        double value;
        String sanitizedValue = text.replaceAll("[%]","");
        try
        {
            value = Double.parseDouble(sanitizedValue.length() == 0 ? "0" : sanitizedValue);
        }
        catch (Exception ex)
        {
            value = -1;
        }
        return value;
    }

    //endregion

    public EntryType getEntryType()
    {
        return entryType;
    }
}
