/*
 * Dialog where the user confirms a phone number before it is handed to a PhoneSubmitCallback. The
 * number can be seeded from a JSON "phone" field through the fragment arguments. The country
 * spinner has a single US/Canada entry and is disabled, so the code shown is always +1. Input is
 * reformatted as the user types, limited to ten digits by a filter, and submit is enabled only for
 * valid numbers. Submitting puts the screen into a loading state, which the caller undoes with
 * resetSubmitState or follows with showError.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.R;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressTextView;

import java.util.ArrayList;
import java.util.List;

public class ConfirmPhoneNumberFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
	public static final String TAG = ConfirmPhoneNumberFragment.class.getSimpleName();

    private PhoneSubmitCallback callback;

    protected EditText phoneInput;
    protected TextView countryCodeView;
    protected Button submitButton;
    protected ProgressTextView progress;

    private List<CountryCode> countries;

    private String initialPhone;

    /**
     * Spinner entry whose equality compares display names only, ignoring the dialing code.
     */
    class CountryCode {
        private String name;
        private String code;

        /**
         * Defaults the code to "0"; used as a lookup key in getDefaultCountryIndex, where only the
         * name matters for equality.
         */
        public CountryCode(String name) {
            this(name, "0");
        }

        public CountryCode(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null || !(obj instanceof CountryCode))
                return false;

            return obj.toString().equals(this.toString());
        }
    }

    class CountryAdapter extends ArrayAdapter<CountryCode> {
        public CountryAdapter(Context context, List<CountryCode> countries) {
            super(context, R.layout.spinner_bordered, countries);
            setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        }
    }

    public static ConfirmPhoneNumberFragment createWithArguments(JsonObject obj) {
        ConfirmPhoneNumberFragment result = new ConfirmPhoneNumberFragment();

        Bundle args = new Bundle();
        // Copies the phone only when present and not JSON null, so onCreate leaves initialPhone
        // null otherwise.
        if(obj.has("phone")) {
            JsonElement e = obj.get("phone");
            if(!e.isJsonNull()) args.putString("phone", e.getAsString());
        }

        result.setArguments(args);

        return result;
    }

	public static ConfirmPhoneNumberFragment newInstance() {
		return new ConfirmPhoneNumberFragment();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null && getArguments().containsKey("phone")) {
            initialPhone = getArguments().getString("phone");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_confirm_phone_number, container, false);
        ViewUtils.toggleSoftInput(v.getContext(), v, true);

        KeyboardHelper.toggleKeyboard(v);

        // getCountries fills the list here, which must happen before getDefaultCountryIndex reads
        // countries a few lines later.
        CountryAdapter adapter = new CountryAdapter(v.getContext(), getCountries());
        Spinner spinner = (Spinner)v.findViewById(R.id.country_list);
        spinner.setAdapter(adapter);

        spinner.setBackgroundResource(0);

        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(getDefaultCountryIndex());
        // With only one country available, the spinner is shown but locked.
        spinner.setEnabled(false);

        countryCodeView = (TextView)v.findViewById(R.id.country_code);
        // Set before any selection callback, so the code shows even before onItemSelected fires.
        countryCodeView.setText("+1");

        submitButton = (Button)v.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and the progress stays visible until resetSubmitState
                // is called.
                submitButton.setEnabled(false);

                progress.setVisibility(View.VISIBLE);
                progress.setIsLoading(true);

                submitPhone(phoneInput.getText().toString(), countryCodeView.getText().toString());
            }
        });

        phoneInput = (EditText)v.findViewById(R.id.phone_number);
        // Registered before the formatting watcher and before the initial setText, so the submit
        // button's state reflects the seeded number.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                submitButton.setEnabled(PhoneUtils.isValidPhoneNumber(charSequence.toString(), false));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // Runs before the digit filter is installed, so the seeded number is not clipped by it.
        phoneInput.setText(PhoneUtils.formatPhoneNumber(initialPhone));
        phoneInput.setFilters(new InputFilter[]{ new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
                // Accepts edits while the result has ten digits at most. Example: with 9 digits in
                // dest and "56" pasted at the end, 10 - 9 leaves 1, so only "5" is kept; with 10
                // digits already, any insertion returns "" and is rejected. Returning null keeps
                // the source unchanged.
                int start = sourceStart, end = sourceEnd;

                // Counts non-digit characters in the whole source, so clipping can extend the kept
                // range by that many characters to keep formatting characters.
                int delimiterCount = source.toString().length() - source.toString().replaceAll("\\D+","").length();

                int digitCount = dest.toString().replaceAll("\\D+","").length();
                // Digits in the span being replaced do not count, since they leave the field.
                digitCount -= (destEnd - destStart);
                digitCount = (10 - digitCount);

                CharSequence result = null;

                if(digitCount <= 0) {
                    result = "";
                } else if(digitCount < (end - start)) {
                    // got to clip it down
                    end = (start + digitCount);

                    // Avoids splitting a surrogate pair at the clip point; if that leaves nothing,
                    // the insertion is rejected.
                    if(Character.isHighSurrogate(source.charAt(end - 1)) && --end == start) {
                        result = "";
                    } else {
                        // add delimiters
                        end = Math.min(end + delimiterCount, sourceEnd);

                        result = source.subSequence(start, end);
                    }
                }

                return result;
            }
        } });

        progress = (ProgressTextView)v.findViewById(R.id.progress);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.toggleSoftInputDelayed(getActivity(), phoneInput, true, 0);
    }

	@Override public int getTitleResId() {
		return 0;
	}

	@Override public String getFragmentTag() {
		return TAG;
	}

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        CountryCode code = countries.get(i);
        // Shows the selected entry's code with a leading plus, such as +1 for US/Canada.
        countryCodeView.setText(String.format("+%s", code.getCode()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void setCallback(PhoneSubmitCallback callback) {
        this.callback = callback;
    }

    public void showError(String message) {
        // Only shows the alert; submit stays disabled until resetSubmitState is called.
        showAlertMessage(getString(R.string.error), message, false);
    }

    public void resetSubmitState() {
        // Reverses the loading state set by the submit click.
        progress.setIsLoading(false);
        progress.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    /**
     * Builds the list lazily, once, with US/Canada mapped to code "1".
     */
    private List<CountryCode> getCountries() {
        if(countries == null) {
            countries = new ArrayList<CountryCode>();
            countries.add(new CountryCode(getString(R.string.united_states_canada), "1"));
        }

        return countries;
    }

    private int getDefaultCountryIndex() {
        // Finds the entry by name through CountryCode.equals; the probe's "0" code plays no part.
        return countries.indexOf(new CountryCode(getString(R.string.united_states_canada)));
    }

    protected void submitPhone(String phone, String countryCode) {
        // Hides the keyboard before handing the text, as displayed with its formatting, to the
        // callback as a JSON string.
        ViewUtils.toggleSoftInputDelayed(getActivity(), phoneInput, false, 0);

        if(callback != null)
            callback.onPhoneSubmitted(new JsonPrimitive(phone));
    }

    public interface PhoneSubmitCallback {
        void onPhoneSubmitted(JsonElement value);
    }
}
