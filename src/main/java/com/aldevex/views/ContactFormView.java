/*
 * Builds a contact form from an inflated layout with name, email and message inputs plus submit
 * and reset buttons, and hands the entered text to a registered listener. A submit click runs
 * validateForm, which marks the first bad field with an error. Only when validation passes are the
 * three field texts read through getFieldText and passed to onSubmit. Reset empties all three
 * inputs through clearField. In the layout editor the wrapper fields stay null, so every helper
 * accepts null wrappers and null edit texts.
 */
package com.aldevex.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;

public class ContactFormView extends RelativeLayout {
    /**
     * Set by setContactFormListener and may stay null; then a submit that passes validation only
     * clears the field errors.
     */
    private ContactFormListener contactFormListener;
    private TextInputLayout nameWrapper;
    private TextInputLayout emailWrapper;
    private TextInputLayout messageWrapper;

    /**
     * Receives the raw field texts; a field missing from the layout arrives as an empty string,
     * not null.
     */
    public interface ContactFormListener {
        void onSubmit(String name, String email, String message);
    }

    public ContactFormView(final Context context) {
        super(context);
        initView(context);
    }

    public ContactFormView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ContactFormView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        // The layout is attached to this view itself, so the findViewById calls below search it.
        inflate(context, R.layout.view_contact_form, this);

        // In the layout editor no wrappers or click handlers are set, and the wrapper fields stay
        // null.
        if (!isInEditMode()) {
            nameWrapper = (TextInputLayout) findViewById(R.id.name_text_wrapper);
            emailWrapper = (TextInputLayout) findViewById(R.id.email_address_wrapper);
            messageWrapper = (TextInputLayout) findViewById(R.id.message_text_wrapper);

            final View submitButton = findViewById(R.id.submit_button);
            if (submitButton != null) {
                submitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validation runs before the listener check, so error messages still
                        // appear when no listener is set.
                        if (validateForm() && contactFormListener != null) {
                            contactFormListener.onSubmit(getFieldText(nameWrapper), getFieldText(emailWrapper),
                                                         getFieldText(messageWrapper));
                        }
                    }
                });
            }

            final View resetButton = findViewById(R.id.reset_button);
            if (resetButton != null) {
                resetButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetForm();
                    }
                });
            }
        }
    }

    public void setContactFormListener(ContactFormListener listener) {
        contactFormListener = listener;
    }

    /**
     * Validates the email and message fields, showing an error on the first invalid one.
     *
     * @return true, if the entered email is valid and a message was entered, else false
     */
    private boolean validateForm() {
        // Email is checked first and returns early, so with an invalid email and an empty message
        // only the email error is shown and the message keeps its previous error state.
        if (emailWrapper != null) {
            final boolean isValid = EmailValidator.isValidEmail(getFieldText(emailWrapper));
            if (!isValid) {
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Email, emailWrapper);
                emailWrapper.setError("Please enter a valid email address");
                return false;
            } else {
                // Turning the error off removes a message left by an earlier failed submit.
                emailWrapper.setErrorEnabled(false);
            }
        }

        if (messageWrapper != null) {
            // TextUtils.isEmpty only checks for null or zero length, so a message of only spaces
            // passes.
            if (TextUtils.isEmpty(getFieldText(messageWrapper))) {
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, messageWrapper);
                messageWrapper.setError("Please ask us a question");
                return false;
            } else {
                messageWrapper.setErrorEnabled(false);
            }
        }

        return true;
    }

    /**
     * Gets the current text of the wrapper's edit text, or an empty string
     */
    private String getFieldText(final TextInputLayout wrapper) {
        if (wrapper != null) {
            final TextView editText = wrapper.getEditText();
            if (editText != null) {
                return editText.getText().toString();
            }
        }
        // Returning an empty string lets the message check treat a missing field as empty.
        return "";
    }

    /**
     * Clears the text in editText
     */
    private void clearField(final TextInputLayout wrapper) {
        if (wrapper != null) {
            final TextView editText = wrapper.getEditText();
            if (editText != null) {
                editText.setText("");
            }
        }
    }

    public void setPhoneNumber(final String number) {
        final TextView numberView = (TextView) findViewById(R.id.phone_number);
        if (numberView != null) {
            numberView.setText(number);
        }
    }

    /**
     * Both views are looked up on every call, and either one missing from the layout is skipped.
     */
    public void setQuestionsAndPhone(final String questions, final String number) {
        final TextView textView = (TextView) findViewById(R.id.have_questions_text);
        if (textView != null) {
            textView.setText(questions);
        }
        final TextView numberView = (TextView) findViewById(R.id.phone_number);
        if (numberView != null) {
            numberView.setText(number);
        }
    }

    /**
     * Only the texts are cleared; error states set by validateForm stay as they are.
     */
    public void resetForm() {
        clearField(emailWrapper);
        clearField(messageWrapper);
        clearField(nameWrapper);
    }
}
