/*
 * Single-choice group of three toggle rows: an editable agent-name row and two fixed rows that
 * submit "false" or "true" for the same parameter. Each row reports selection through
 * onSelectionChanged, which deselects the others and clears the error. Validation checks whichever
 * row is selected and chooses the error message to show. The submitted pair comes from that row.
 * For a branded app and the "agent" role, the name row is prefilled from preferences and selected,
 * and the whole group is hidden.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.helpers.AgentBranding;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class FormToggleGroupField extends FormRowView
        implements FormToggleInputField.OnSelectionChangedListener {

    String defaultErrorText;

    public FormToggleGroupField(Context context, String errorText, String role) {
        super(context, null, 0);
        setupViews(context, errorText, role);
    }

    void setupViews(Context context, String errorText, String role) {
        FormRowView contactRow;

        // Both conditions must hold, so unbranded apps or other roles always show the group for
        // manual choice.
        boolean agentContact = AgentBranding.isAppBranded() && "agent".equalsIgnoreCase(role);

        setId(R.id.request_toggle_group_container);

        // Row 1
        // Agent Name
        contactRow = createToggleRow(context, true, "Yes", "Agent's Name",
                "Please enter your agent's name", null);
        contactRow.setId(R.id.request_toggle_group_view_1);
        contactRow.setUrlParam("agent_name");
        if (agentContact) {
            String name = BaseApplication.getAppPreferences().getString("agentName", "");
            // The listener is already set, so this reaches onSelectionChanged before any other
            // child has been added.
            contactRow.setSelected(true);
            contactRow.setText(name);
        }

        addView(contactRow);

        // Row 2
        // No Agent
        contactRow = createToggleRow(context, false, "No", "I'm not working with an agent.", null, "false");
        contactRow.setId(R.id.request_toggle_group_view_2);
        contactRow.setUrlParam("exclusive_with_broker");

        addView(contactRow);

        // Row 3
        // Company Agent
        contactRow = createToggleRow(context, false, "No", "I'm working with another company.", null, "true");
        contactRow.setId(R.id.request_toggle_group_view_3);
        contactRow.setUrlParam("exclusive_with_broker");

        addView(contactRow);

        // Row 4
        // Error Text
        if (!TextUtils.isEmpty(errorText)) {
            defaultErrorText = errorText;
            errorView = createErrorView(context, errorText);
            addView(errorView);
        }

        // Hide the group when the agent's name has been prefilled
        setVisibility(agentContact ? GONE : VISIBLE);
    }

    FormRowView createToggleRow(Context context, boolean editable, String toggleLabel,
                                String inputHint, String errorText, String defaultVal) {
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding;

        FormToggleInputField toggleInputView = new FormToggleInputField(context);
        toggleInputView.setLayoutParams(params);
        toggleInputView.setPadding(0, 0, 0, 0);
        toggleInputView.setEditable(editable);
        toggleInputView.setHintText(inputHint);
        toggleInputView.setToggleText(toggleLabel);
        toggleInputView.setErrorText(errorText);
        // Only editable rows with an error text get length validation; unconfigured rows keep a
        // null validationType, which always validates.
        if (editable && errorText != null) {
            toggleInputView.configure("length", 2, true);
        }
        toggleInputView.setOnSelectionChangedListener(this);
        if (defaultVal != null) {
            // The default lands in the row's hidden input, which is the value its
            // getUrlParamAndValue submits.
            toggleInputView.setText(defaultVal);
        }
        return toggleInputView;
    }

    TextView createErrorView(Context context, String errorText) {
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding;

        TextView errorTextView = new TextView(context);
        errorTextView.setLayoutParams(params);
        errorTextView.setPadding(0, 0, 0, 0);
        errorTextView.setText(errorText);
        errorTextView.setTextColor(ContextCompat.getColor(context,
                R.color.default_error_text_color));
        // Hidden until setHasError(true) makes the error visible.
        errorTextView.setVisibility(GONE);
        CalligraphyUtils.applyFontToTextView(errorTextView, Typeface.DEFAULT);

        return errorTextView;
    }

    /**
     * The error TextView is deselected too; each toggle row that is unset calls back with false,
     * which onSelectionChanged ignores.
     */
    void deselectOthers(View toggleButton) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null && child != toggleButton) {
                child.setSelected(false);
            }
        }
    }

    FormRowView getSelectedView() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Returns the first selected row; deselectOthers keeps at most one selected after each
            // user check.
            if (child != null && child instanceof FormRowView && child.isSelected()) {
                return (FormRowView) child;
            }
        }
        return null;
    }

    @Override
    public void onSelectionChanged(View buttonView, boolean isChecked) {
        // Only checks are acted on; ignoring unchecks stops deselectOthers from triggering
        // recursive deselection.
        if (isChecked) {
            deselectOthers(buttonView);
            // Unset error message if set
            setHasError(false);
        }
    }

    @Override
    public boolean isValid() {
        return isValidValue(null);
    }

    @Override
    public boolean isValidValue(String val) {
        // The first selected child decides: with "A" in the name row, the length check (1 < 2)
        // fails and the row's "Please enter your agent's name" replaces the group text. With
        // nothing selected, the default error text is set and false returned. An optional group is
        // always valid.
        boolean valid = true;
        if (required) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child != null && child.isSelected()) {
                    valid = !(child instanceof FormRowView) || ((FormRowView) child).isValid();
                    // Display error view content only if child is a FormRowView and is invalid
                    if (child instanceof FormRowView && !valid) {
                        String errorText = ((FormRowView) child).errorText;
                        if (!TextUtils.isEmpty(errorText)) {
                            setErrorText(errorText);
                        }
                    }
                    return valid;
                }
            }

            // Display default error message
            setErrorText(defaultErrorText);
            return false;
        }

        return valid;
    }

    @Override
    public Pair<String, String> getUrlParamAndValue() {
        FormRowView selectedRow = getSelectedView();
        // Null means no row is selected.
        return selectedRow != null? selectedRow.getUrlParamAndValue() : null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the default message is kept here; the rows save their own selection.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putString("defaultErrorText", defaultErrorText);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            defaultErrorText = bundle.getString("defaultErrorText");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
