/*
 * Form row that shows a date value in a TextView and counts as answered only after
 * setOptionHasBeenSelected(true). That flag drives validation and the submitted pair. It is saved
 * together with the shown text in a Bundle that wraps the parent's SavedState.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import com.aldevex.R;

public class FormDateField extends FormRowView {
    TextView valueView;
    boolean optionSelected;

    public FormDateField(Context context) {
        this(context, null);
    }

    public FormDateField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormDateField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * text1 shows the value and text2 becomes the inherited error view; editText stays null, so
     * the base class's editText-based methods do nothing here.
     */
    void initViews(Context context) {
        inflate(context, R.layout.view_detail_widget_date_field, this);

        valueView = (TextView) findViewById(android.R.id.text1);
        errorView = (TextView) findViewById(android.R.id.text2);
    }

    @Override
    public void setText(CharSequence text) {
        if (valueView != null) {
            valueView.setText(text);
        }
    }

    public void setOptionHasBeenSelected(boolean selected) {
        optionSelected = selected;
        // unset error message
        setHasError(false);
    }

    @Override
    public boolean isValid() {
        // The value argument is ignored by isValidValue, so null is passed.
        return isValidValue(null);
    }

    @Override
    public boolean isValidValue(String value) {
        // Valid when the field is optional or an option was picked; the shown text is never
        // checked.
        return !required || optionSelected;
    }

    @Override
    public Pair<String, String> getUrlParamAndValue() {
        if (!optionSelected) {
            // An unpicked field submits the fixed "Best Available" string instead of whatever text
            // is shown.
            return Pair.create(urlParam, "Best Available");
        }
        return Pair.create(urlParam, (String) valueView.getText());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The parent's SavedState is nested under "superState"; onRestoreInstanceState must unwrap
        // the same key before calling super.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("optionHasBeenSelected", optionSelected);
        bundle.putString("text", valueView.getText().toString());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            optionSelected = bundle.getBoolean("optionHasBeenSelected");
            String text = bundle.getString("text");
            // Text is restored only alongside a picked option, so an unpicked field keeps its
            // inflated text.
            if (optionSelected && !TextUtils.isEmpty(text) && valueView != null) {
                valueView.setText(text);
            }
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
