/*
 * Collects a verification code typed one character per field across four fields and hands it to a
 * registered listener. createContentView reads the phone number stored by newInstance and shows it
 * in the instructions. It then gives each field a watcher that moves focus forward and recomputes
 * whether submit is enabled. Tapping submit shows the progress view and calls submitCode, which
 * disables the button and passes the joined characters, wrapped in a JsonPrimitive, to
 * OnCodeSubmittedListener. The progress view stays up until the host calls hideLoading; the host
 * reports failures through showError.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.CustomFontTextView;
import com.aldevex.widgets.ProgressTextView;

public class VerifyPhoneNumberFragment extends BaseDialogFragment {

    public static final String TAG = VerifyPhoneNumberFragment.class.getSimpleName();

    /**
     * The number is stored under the "phoneNumber" key, which createContentView reads back, so the
     * fragment should be built through this factory so that getArguments() has that key.
     */
    public static VerifyPhoneNumberFragment newInstance(String number) {
        final Bundle args = new Bundle();
        args.putString("phoneNumber", number);
        final VerifyPhoneNumberFragment fragment = new VerifyPhoneNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes the first digit field with a zero delay, so the keyboard is aimed at the start of
        // the code as soon as the view exists.
        ViewUtils.toggleSoftInputDelayed(getActivity(), codeDigit1, true, 0L);
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        phoneNumber = getArguments().getString("phoneNumber");
        final View v = inflater.inflate(R.layout.fragment_verify_phone_number, container, false);

        ViewUtils.toggleSoftInput(v.getContext(), v, true);
        KeyboardHelper.toggleKeyboard(v);

        final CustomFontTextView instructions = (CustomFontTextView)v.findViewById(R.id.instructions);
        // The enter_code string is used as a format pattern with the phone number as its single
        // argument.
        instructions.setText(String.format(getString(R.string.enter_code), phoneNumber));

        codeDigit1 = (EditText)v.findViewById(R.id.confirmation_number_1);
        codeDigit2 = (EditText)v.findViewById(R.id.confirmation_number_2);
        codeDigit3 = (EditText)v.findViewById(R.id.confirmation_number_3);
        codeDigit4 = (EditText)v.findViewById(R.id.confirmation_number_4);
        // each digit moves focus to the next one; the last one hides the keyboard
        codeDigit1.addTextChangedListener(createDigitWatcher(codeDigit2));
        codeDigit2.addTextChangedListener(createDigitWatcher(codeDigit3));
        codeDigit3.addTextChangedListener(createDigitWatcher(codeDigit4));
        // Passing null marks this as the final field.
        codeDigit4.addTextChangedListener(createDigitWatcher(null));


        submitButton = (Button)v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress is shown before submitCode runs; if no listener is set, nothing is sent
                // and the progress view stays visible until hideLoading is called.
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);
                submitCode();
            }
        });
        // progressView is assigned after the click listener is installed, which is fine because
        // the listener reads the field only when a click happens.
        progressView = (ProgressTextView)v.findViewById(R.id.progress);
        return v;
    }

    public void setOnCodeSubmittedListener(OnCodeSubmittedListener onCodeSubmittedListener) {
        this.onCodeSubmittedListener = onCodeSubmittedListener;
    }

    public void showError(String error) {
        showAlertMessage(getString(R.string.error), error, false);
    }

    /**
     * Re-enables submit whether or not all four fields are filled, so the user can resend the same
     * code after an error.
     */
    public void hideLoading() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * Builds one watcher per field; next is the field to take focus once this one gets text, or
     * null for the last field.
     */
    private TextWatcher createDigitWatcher(final View next) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text moves focus, so deleting a character leaves focus in place,
                // while submit enablement is still recomputed on every change, deletions included.
                if (!s.toString().isEmpty()) {
                    if (next != null) {
                        ViewUtils.toggleSoftInput(getActivity(), next, true);
                    } else {
                        ViewUtils.toggleSoftInput(getActivity(), getView(), false);
                    }
                }

                submitButton.setEnabled(allDigitsFilled());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * True only when all four fields hold at least one character; this check does not look at
     * whether the characters are digits or how many there are.
     */
    boolean allDigitsFilled() {
        return !codeDigit1.getText().toString().isEmpty() &&
                !codeDigit2.getText().toString().isEmpty() &&
                !codeDigit3.getText().toString().isEmpty() &&
                !codeDigit4.getText().toString().isEmpty();
    }

    void submitCode() {
        // Disabled first so repeated taps cannot submit twice; it comes back only through
        // hideLoading or a field edit that leaves all four filled.
        submitButton.setEnabled(false);
        if (onCodeSubmittedListener != null) {
            // For example, fields holding 4, 0, 7 and 1 join into "4071", which is sent as a JSON
            // string primitive, so a leading zero is kept.
            String code = String.format("%s%s%s%s",
                    codeDigit1.getText().toString(),
                    codeDigit2.getText().toString(),
                    codeDigit3.getText().toString(),
                    codeDigit4.getText().toString());
            onCodeSubmittedListener.onCodeSubmitted(new com.google.gson.JsonPrimitive(code));
        }
    }

    EditText codeDigit1;
    EditText codeDigit2;
    EditText codeDigit3;
    EditText codeDigit4;
    ProgressTextView progressView;
    String phoneNumber;
    Button submitButton;

    public interface OnCodeSubmittedListener {
        void onCodeSubmitted(com.google.gson.JsonElement verificationCode);
    }

    OnCodeSubmittedListener onCodeSubmittedListener;
}
