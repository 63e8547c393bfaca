/*
 * Inflates an editable field and error label into a form row, checks text against the row's
 * validation type (phone, email or minimum length), and pairs the entered text with the row's URL
 * parameter.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

/**
 * Form row with an editable field, validated as phone, email or minimum length.
 */
public class FormUserInputField extends FormRowView
{

    public FormUserInputField(Context context)
    {
        this(context, null);
    }

    public FormUserInputField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FormUserInputField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    void initViews(Context context)
    {
        // The inflated layout must hold views with the platform ids input and text1, cast here to
        // EditText and TextView.
        inflate(context, R.layout.view_user_input_field, this);
        editText = (EditText)findViewById(android.R.id.input);
        errorView = (TextView)findViewById(android.R.id.text1);
    }


    @Override
    public boolean isValidValue(String str) {
        boolean valid = true;
        // Optional rows with empty text pass without checks; required rows are checked even when
        // empty, and an unrecognised type always passes.
        if(required || !TextUtils.isEmpty(str)) {
            if("phone".equalsIgnoreCase(validationType)) {
                valid = PhoneUtils.isValidPhoneNumber(str, true);
            } else if("email".equalsIgnoreCase(validationType)) {
                valid = EmailValidator.isValid(str);
            } else if("length".equalsIgnoreCase(validationType)) {
                // With minLength 5, "abcd" fails and "abcde" passes.
                if(str.length() < minLength) valid = false;
            }
        }
        return valid;
    }

    @Override
    public Pair<String, String> getUrlParamAndValue() {
        // Text is read at call time, so the pair carries the latest input.
        return Pair.create(urlParam, editText.getText().toString());
    }
}
