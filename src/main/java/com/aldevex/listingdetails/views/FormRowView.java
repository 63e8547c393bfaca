/*
 * Abstract vertical form row shared by the concrete fields. Subclasses assign editText and
 * errorView while inflating, and each base method acts on them only when they are non-null.
 * isValid routes through the subclass's isValidValue. setHasError toggles the error view and the
 * input's activated state, and attaches a watcher that clears the error once input becomes valid.
 * Child view state is saved into this row's own SavedState instead of the window-wide container,
 * so rows whose children share ids such as android.R.id.input keep separate states.
 */
package com.aldevex.listingdetails.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FormRowView extends LinearLayout {
    protected TextView errorView;
    protected EditText editText;
    protected TextWatcher errorWatcher;

    protected String urlParam;
    protected boolean required;
    protected String validationType;
    protected int minLength;

    protected String hintText;
    protected String errorText;

    public FormRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupLayout();
    }

    void setupLayout() {
        setOrientation(LinearLayout.VERTICAL);
        // Animates the error view appearing and disappearing.
        setLayoutTransition(new LayoutTransition());
    }

    public boolean isValid() {
        // A row without an input counts as valid here; subclasses without editText override this.
        return editText == null || isValidValue(editText.getText().toString());
    }

    public abstract boolean isValidValue(String val);

    public abstract Pair<String, String> getUrlParamAndValue();

    public void setUrlParam(String param) {
        urlParam = param;
    }

    /**
     * validationType and minLength are stored only when an input exists, while required is always
     * stored; each call with "phone" attaches another formatting watcher.
     */
    public void configure(String validationType, int minLength, boolean required) {
        if (editText != null) {
            this.validationType = validationType;
            this.minLength = minLength;
            if ("phone".equalsIgnoreCase(validationType)) {
                editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
        }
        this.required = required;
    }

    public void setText(CharSequence text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    public void setHint(String hint) {
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setLines(int lines) {
        if (editText != null) {
            editText.setLines(lines);
            // One line also forces single-line mode with an end ellipsis, so long text does not
            // wrap.
            if (lines == 1) {
                editText.setSingleLine();
                editText.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    public void setHasError(boolean errorState) {
        if (errorView != null) {
            errorView.setVisibility(errorState ? View.VISIBLE : View.GONE);
        }

        if (editText != null) {
            editText.setActivated(errorState);

            // Add listener to unset error once typing commences
            if (errorState && errorWatcher == null) {
                errorWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Unset error state if this field is now valid
                        if (isValidValue(s.toString())) {
                            setHasError(false);
                            // Unset this watcher
                            editText.removeTextChangedListener(this);
                            errorWatcher = null;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editText.addTextChangedListener(errorWatcher);
            }
        }
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
        if (errorView != null) {
            errorView.setText(this.errorText);
        }
    }

    public int getInputType() {
        return editText != null ? editText.getInputType() : 0;
    }

    public void setInputType(int inputType) {
        if (editText != null) {
            editText.setInputType(inputType);
        }
    }

    public int getImeOptions() {
        return editText != null ? editText.getImeOptions() : 0;
    }

    public void setImeOptions(int imeOptions) {
        if (editText != null) {
            editText.setImeOptions(imeOptions);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Error visibility is captured so onRestoreInstanceState can call setHasError(true) again,
        // which also re-arms the watcher.
        boolean errorViewVisible = errorView != null && errorView.getVisibility() == VISIBLE;
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState, errorViewVisible);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null) {
                // Each child writes into this row's private SparseArray, keyed by its id.
                child.saveHierarchyState(ss.childStates);
            }
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState; Bundle-based subclasses unwrap their
        // "superState" before passing it here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.restoreHierarchyState(savedState.childStates);
            }
        }
        // show error if necessary
        if (savedState.hasError) {
            setHasError(true);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Stops the framework from also saving children into the shared container, where equal ids
        // in sibling rows would overwrite each other.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Carries the parent's state, the children's states and the error flag.
     */
    static class SavedState extends BaseSavedState {
        SparseArray childStates;
        boolean hasError;

        SavedState(Parcelable superState, boolean error) {
            super(superState);
            hasError = error;
            childStates = new SparseArray();
        }

        /**
         * Reads childStates with the supplied loader so the children's Parcelable classes can be
         * resolved.
         */
        protected SavedState(Parcel source, ClassLoader loader) {
            super(source);
            childStates = source.readSparseArray(loader);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeSparseArray(childStates);
        }

        /**
         * A ClassLoaderCreator lets the framework pass its loader; the plain overload delegates
         * with null.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
