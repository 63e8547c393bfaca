/*
 * Horizontal toggle row that shows either an editable input or a fixed label next to a toggle.
 * Clicking the row flips its selection, and in editable mode typing selects the row while clearing
 * the text deselects it. setSelected mirrors the state onto the toggle view and notifies the
 * listener, which lets the group keep a single choice. Validation applies only to a selected
 * editable row, by validationType.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

public class FormToggleInputField extends FormRowView {
    boolean editable;
    String toggleText;
    String label;
    OnSelectionChangedListener selectionListener;

    public FormToggleInputField(Context context) {
        this(context, null);
    }

    public FormToggleInputField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormToggleInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Called from the constructor while editable is still false and the texts are still null, so
     * setEditable, setHintText and setToggleText fill these views later.
     */
    void initViews(Context context) {
        inflate(context, R.layout.view_detail_widget_yes_no_button, this);
        setOrientation(LinearLayout.HORIZONTAL);

        TextView toggle = (TextView) findViewById(android.R.id.toggle);
        toggle.setText(toggleText);

        editText = (EditText) findViewById(android.R.id.input);
        editText.setHint(hintText);
        editText.setVisibility(editable ? VISIBLE : GONE);
        if (editable) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Non-empty text selects the row, and an empty field deselects it.
                    if (s != null) {
                        setSelected(s.length() > 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        TextView label = (TextView) findViewById(android.R.id.text1);
        label.setText(this.label);
        label.setVisibility(editable ? GONE : VISIBLE);

        errorView = (TextView) findViewById(android.R.id.text2);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle selected state
                setSelected(!isSelected());
            }
        });
    }

    @Override
    public boolean isValidValue(String val) {
        // Unselected or non-editable rows, and unknown validation types, always pass.
        if (editable && isSelected()) {
            if ("phone".equalsIgnoreCase(validationType)) {
                return PhoneUtils.isValidPhoneNumber(val, true);
            } else if ("email".equalsIgnoreCase(validationType)) {
                return EmailValidator.isValidEmail(val);
            } else if ("length".equalsIgnoreCase(validationType)) {
                return val.length() >= minLength;
            }
        }
        return true;
    }

    @Override
    public Pair<String, String> getUrlParamAndValue() {
        // Returns the input's text even when it is hidden, which is how fixed rows submit their
        // default value.
        return Pair.create(urlParam, editText.getText().toString());
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    /**
     * Must run before setHintText, which routes by editable; each call with true adds another
     * auto-select watcher.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;

        editText = (EditText) findViewById(android.R.id.input);
        editText.setVisibility(this.editable ? VISIBLE : GONE);
        if (this.editable) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s != null) {
                        setSelected(s.length() > 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        TextView label = (TextView) findViewById(android.R.id.text1);
        label.setVisibility(this.editable ? GONE : VISIBLE);
    }

    public void setToggleText(String text) {
        toggleText = text;
        setViewText(android.R.id.toggle, toggleText);
    }

    public void setHintText(String text) {
        // Editable rows show the text as the input's hint; fixed rows show it as the visible
        // label.
        if (editable) {
            hintText = text;
            setViewText(android.R.id.input, hintText);
        } else {
            label = text;
            setViewText(android.R.id.text1, label);
        }
    }

    void setViewText(int viewId, String text) {
        View view = findViewById(viewId);
        if (view != null) {
            // EditText is tested first because it is also a TextView; reversing the order would
            // overwrite the input's text instead of its hint.
            if (view instanceof EditText) {
                ((EditText) view).setHint(text);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

    @Override
    public void setSelected(boolean isChecked) {
        super.setSelected(isChecked);
        findViewById(android.R.id.toggle).setSelected(isChecked);
        // The listener fires on every call, including false and during state restore.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(this, isChecked);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putBoolean("isSelected", isSelected());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restoring through setSelected notifies the group, so other rows are deselected
            // again.
            if (bundle.getBoolean("isSelected")) {
                setSelected(true);
            }
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(View buttonView, boolean isChecked);
    }
}
