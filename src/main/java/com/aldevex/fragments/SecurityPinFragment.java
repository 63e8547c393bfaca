/*
 * Runs a four-box security PIN dialog that either creates a new PIN (enter, confirm, save) or
 * checks the stored one, driven by fragmentState. onCreate picks state 5 (check) when a callback
 * was set beforehand, otherwise 0 (create), and setState swaps the visible views and records the
 * state. Each box's TextWatcher counts typed digits, moves input to the next box, and at four
 * digits acts on the current state: checking against CredentialStore, keeping the first entry, or
 * comparing the confirmation. Each outcome ends in one of three dismiss methods, and each of them
 * calls a different SessionListener method. The state, the first entry and the attempt count are
 * kept in the saved state bundle.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.auth.SessionListener;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.ViewUtils;

public class SecurityPinFragment extends BaseDialogFragment {

    public static final String TAG = SecurityPinFragment.class.getSimpleName();

    /**
     * Non-empty text changes counted by the watchers since the last clearPinFields; reaching 4
     * triggers the action for the current state.
     */
    int enteredDigitCount;
    /**
     * First PIN typed in state 1, compared with the confirmation typed in state 2.
     */
    String pinToMatch;

    private SessionListener callback;
    private EditText pinDigit1;
    private EditText pinDigit2;
    private EditText pinDigit3;
    private EditText pinDigit4;
    private View rootView;
    int fragmentState;
    /**
     * Wrong PIN entries so far; seeded from CredentialStore on first creation, so failures written
     * back by dismissWithAttempts carry over to the next dialog.
     */
    int incorrectAttemptCount;

    public SecurityPinFragment() {}

    /**
     * The callback is set here, before onCreate runs, because onCreate chooses the check state
     * only when a callback is present.
     */
    public static SecurityPinFragment newInstance(SessionListener callback) {
        SecurityPinFragment frag = new SecurityPinFragment();
        frag.setAlertStyle(true);
        frag.setCallback(callback);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fragmentState = savedInstanceState.getInt("fragmentState");
            pinToMatch = savedInstanceState.getString("pinToMatch");
            incorrectAttemptCount = savedInstanceState.getInt("incorrectAttemptCount");
        } else {
            // With a callback the dialog checks the existing PIN and adjusts for the soft
            // keyboard; without one it opens on the create screen.
            fragmentState = callback == null ? 0 : 5;
            incorrectAttemptCount = CredentialStore.getSecurityPinFailures();

            if (fragmentState == 5) {
                setAdjustForSoftInput(true);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mls_security_pin, container, false);

        if (rootView != null) {
            pinDigit1 = (EditText) rootView.findViewById(R.id.pin_number_1);
            pinDigit2 = (EditText) rootView.findViewById(R.id.pin_number_2);
            pinDigit3 = (EditText) rootView.findViewById(R.id.pin_number_3);
            pinDigit4 = (EditText) rootView.findViewById(R.id.pin_number_4);

            if (pinDigit1 != null) {
                // The true tag lets a box skip one deletion: the first empty change seen while
                // digits are counted clears the tag instead of decrementing, and a typed digit
                // clears it as well.
                pinDigit1.setTag(true);
                // Watchers are chained so each box hands input to the next; the fourth box has no
                // next box.
                pinDigit1.addTextChangedListener(createPinWatcher(pinDigit1, pinDigit2));
            }
            if (pinDigit2 != null) {
                pinDigit2.setTag(true);
                pinDigit2.addTextChangedListener(createPinWatcher(pinDigit2, pinDigit3));
            }
            if (pinDigit3 != null) {
                pinDigit3.setTag(true);
                pinDigit3.addTextChangedListener(createPinWatcher(pinDigit3, pinDigit4));
            }
            if (pinDigit4 != null) {
                pinDigit4.setTag(true);
                pinDigit4.addTextChangedListener(createPinWatcher(pinDigit4, null));
            }

            View btn = rootView.findViewById(R.id.button_create_pin_confirm);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm on the create screen moves to entering the new PIN.
                        setState(1);
                    }
                });
            }
            btn = rootView.findViewById(R.id.button_create_pin_cancel);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissWithAttempts();
                    }
                });
            }
            btn = rootView.findViewById(android.R.id.closeButton);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button leaves through dismissAsCancelled, and button1 below
                        // leaves through dismissAsSuccess.
                        dismissAsCancelled();
                    }
                });
            }
            btn = rootView.findViewById(android.R.id.button1);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAsSuccess();
                    }
                });
            }
            btn = rootView.findViewById(R.id.forgot_password_button);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showForgotPinDialog();
                    }
                });
            }

            // Stored failures are shown at once; for example, 2 earlier failures shows 3
            // remaining.
            if (incorrectAttemptCount > 0) {
                showIncorrectAttempts();
            }
            // Applies the initial or restored state to the freshly inflated views.
            setState(fragmentState);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragmentState", fragmentState);
        outState.putString("pinToMatch", pinToMatch);
        outState.putInt("incorrectAttemptCount", incorrectAttemptCount);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog is handled like the cancel button: the failure count is stored and
        // onLoggedOut is called.
        dismissWithAttempts();
    }

    @Override
    public boolean onBackKeyPressed() {
        boolean handled = false;
        // While checking, back closes the dialog; in states 2 and 1 it steps back one screen; any
        // other state returns false and leaves back handling to the caller.
        if (fragmentState == 5) {
            dismissWithAttempts();
            handled = true;
        } else if (fragmentState == 2) {
            setState(1);
            handled = true;
        } else if (fragmentState == 1) {
            setState(0);
            handled = true;
        }
        return handled;
    }

    @Override
    public int getTitleResId() {
        return R.string.enter_security_pin;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void setCallback(SessionListener callback) {
        this.callback = callback;
    }

    void showForgotPinDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.forgot_pin_title);
            builder.setMessage(R.string.forgot_pin_message);
            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming clears the stored PIN and leaves through dismissAsSuccess; the
                    // negative button only closes the alert.
                    CredentialStore.clearSecurityPin();
                    dismissAsSuccess();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    // States: 0 create, 1 enter new PIN, 2 confirm, 3 saved, 4 not saved, anything else enter existing PIN
    void setState(int newState) {
        if (newState == 0) {
            showCreatePinState();
        } else if (newState == 1) {
            showReEnterPinState();
        } else if (newState == 2) {
            showConfirmPinState();
        } else if (newState == 4) {
            showFailureState();
        } else if (newState == 3) {
            showSuccessState();
        } else {
            showEnterPinState();
        }
        // Recorded after the views change; watchers fired by clearPinFields during the switch only
        // take the empty-text branch, which does not read the state.
        fragmentState = newState;
    }

    void showCreatePinState() {
        setViewVisible(R.id.create_pin_container, true);
        setViewVisible(R.id.button_create_pin_confirm, true);
        setViewVisible(R.id.button_create_pin_cancel, true);
        setViewVisible(android.R.id.text1, true);
        setViewVisible(android.R.id.text2, false);
        setViewVisible(R.id.error_text, false);

        setTitle2(getString(R.string.create_pin_title));
        // Boxes stay disabled, showing their position as hints, until confirm is pressed.
        setPinFieldsEnabled(false);
        clearPinFields();
    }

    void showReEnterPinState() {
        setViewVisible(R.id.create_pin_container, true);
        setViewVisible(R.id.button_create_pin_confirm, false);
        setViewVisible(R.id.button_create_pin_cancel, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(R.id.error_text, false);

        setTitle2(getString(R.string.create_pin_title));
        // Dropping the earlier entry means a fresh first PIN is needed before a confirmation can
        // match.
        pinToMatch = null;

        setPinFieldsEnabled(true);
        clearPinFields();

        if (pinDigit1 != null) {
            KeyboardHelper.toggleKeyboard(pinDigit1);
        }
    }

    void showConfirmPinState() {
        setViewVisible(R.id.create_pin_container, true);
        setViewVisible(R.id.button_create_pin_confirm, false);
        setViewVisible(R.id.button_create_pin_cancel, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(R.id.error_text, false);

        setTitle2(getString(R.string.confirm_your_pin));
        clearPinFields();

        if (pinDigit1 != null) {
            KeyboardHelper.toggleKeyboard(pinDigit1);
        }
    }

    /**
     * Success and failure hide both input containers and blank the secondary title.
     */
    void showSuccessState() {
        setViewVisible(R.id.success_container, true);
        setViewVisible(R.id.create_pin_container, false);
        setViewVisible(R.id.pin_field_container, false);
        setTitle2("");
    }

    void showFailureState() {
        setViewVisible(R.id.failure_container, true);
        setViewVisible(R.id.create_pin_container, false);
        setViewVisible(R.id.pin_field_container, false);
        setTitle2("");
    }

    /**
     * Shows the forgot-PIN button and enables the boxes without clearing them.
     */
    void showEnterPinState() {
        setViewVisible(R.id.create_pin_container, false);
        setViewVisible(R.id.forgot_password_button, true);

        setTitle2(getString(R.string.enter_security_pin));
        setPinFieldsEnabled(true);

        if (pinDigit1 != null) {
            KeyboardHelper.toggleKeyboard(pinDigit1);
        }
    }

    void setViewVisible(int viewId, boolean visible) {
        if (rootView != null) {
            View text = rootView.findViewById(viewId);
            if (text != null) {
                text.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    void setPinFieldsEnabled(boolean enabled) {
        ViewGroup structView = (ViewGroup) rootView.findViewById(R.id.pin_field_container);
        for (int i = 0; i < structView.getChildCount(); i++) {
            View view = structView.getChildAt(i);
            if (view != null && view instanceof EditText) {
                EditText digit = ((EditText) view);
                digit.setEnabled(enabled);
                digit.setFocusable(enabled);
                digit.setFocusableInTouchMode(enabled);
                // Disabled boxes show their child position plus one as a hint, so the first child
                // shows "1"; enabled boxes get an empty hint.
                digit.setHint((enabled ? "" : ((Object)(i + 1))) + "");
            }
        }
    }

    void showError(String text) {
        TextView errorTextView = (TextView) rootView.findViewById(R.id.error_text);
        if (errorTextView != null) {
            // The error watcher is attached to all four boxes before the message is set.
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorTextView, pinDigit1, pinDigit2, pinDigit3, pinDigit4);
            ViewUtils.setErrorText(text, errorTextView);
        }
    }

    void clearPinFields() {
        // Boxes are emptied last to first so focus ends on the first box; the counter is reset
        // afterwards, which overrides any decrements from the resulting empty-text events.
        if (pinDigit4 != null) {
            pinDigit4.setText("");
        }
        if (pinDigit3 != null) {
            pinDigit3.setText("");
        }
        if (pinDigit2 != null) {
            pinDigit2.setText("");
        }
        if (pinDigit1 != null) {
            pinDigit1.setText("");

            pinDigit1.requestFocus();
        }
        enteredDigitCount = 0;
    }

    String getEnteredPin() {
        // Concatenates the four boxes in order; a missing box adds an empty string.
        return (getViewText(pinDigit1) + getViewText(pinDigit2) + getViewText(pinDigit3) + getViewText(pinDigit4));
    }

    boolean isPinCorrect() {
        return CredentialStore.checkSecurityPin(getEnteredPin());
    }

    String getViewText(View view) {
        return view != null && view instanceof TextView ? ((TextView)view).getText().toString() : "";
    }

    void showIncorrectAttempts() {
        // Uses the same limit of five as the watcher: 3 failures gives "Incorrect PIN. 2 Remaining
        // Attempts" and 4 gives "1 Remaining Attempt".
        int remainingAttempts = 5 - incorrectAttemptCount;
        showError("Incorrect PIN. " + remainingAttempts + " Remaining Attempt" + (remainingAttempts == 1 ? "" : "s"));
    }

    TextWatcher createPinWatcher(final View current, final View next) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty change is counted as one typed digit.
                if (!TextUtils.isEmpty(s)) {
                    enteredDigitCount++;

                    if (next != null) {
                        ViewUtils.toggleSoftInput(getActivity(), next, true);
                    }
                    // Reaching four digits runs the action for the current state; other states do
                    // nothing here.
                    if (enteredDigitCount >= 4) {
                        if (fragmentState == 5) {
                            if (isPinCorrect()) {
                                // A correct PIN records the login and leaves through
                                // dismissAsCancelled, which also resets the stored failure count
                                // to 0.
                                CredentialStore.recordLogin();
                                dismissAsCancelled();
                            } else {
                                incorrectAttemptCount++;

                                // The fifth wrong entry brings the count to 5, which sets the PIN
                                // inactive flag to false and leaves through dismissAsSuccess
                                // instead of retrying.
                                if (incorrectAttemptCount < 5) {
                                    // Try again
                                    clearPinFields();
                                    showIncorrectAttempts();
                                } else {
                                    // Failed too many times
                                    CredentialStore.setSecurityPinInactive(false);
                                    dismissAsSuccess();
                                }
                            }
                        } else if (fragmentState == 1) {
                            // The first entry is kept and the same boxes are reused for the
                            // confirmation.
                            pinToMatch = getEnteredPin();
                            setState(2);
                        } else if (fragmentState == 2) {
                            String pin = getEnteredPin();
                            if (pin.equals(pinToMatch)) {
                                CredentialStore.setSecurityPinInactive(true);
                                CredentialStore.setSecurityPin(pin);

                                // After saving, rememberPassword decides the outcome: true shows
                                // success, and false shows failure and clears the PIN that was
                                // just stored.
                                if (CredentialStore.rememberPassword()) {
                                    setState(3);
                                } else {
                                    setState(4);
                                    CredentialStore.clearSecurityPin();
                                }
                            } else {
                                // A mismatch keeps pinToMatch and stays in state 2, so only the
                                // confirmation must be typed again.
                                clearPinFields();
                                showError("PIN Doesn't Match");
                            }
                        }
                    }
                    // Clears this box's first-run tag once a digit has been handled.
                    consumeTagFlag();
                } else if (enteredDigitCount > 0 && !consumeTagFlag()) {
                    // They have backed up
                    enteredDigitCount--;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            // Returns true at most once per box: the first call that sees a true Boolean tag
            // clears the tag.
            private boolean consumeTagFlag() {
                if (current != null) {
                    Object tagged = current.getTag();
                    if (tagged != null) {
                        if (tagged instanceof Boolean) {
                            if ((Boolean)tagged) {
                                // It's true this is the first run
                                current.setTag(null);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Calls onSessionExpired and resets the stored failure count to 0.
     */
    void dismissAsCancelled() {
        if (callback != null) {
            callback.onSessionExpired();
        }
        CredentialStore.setSecurityPinFailures(0);
        dismiss();
    }

    /**
     * Calls getInputView and leaves the stored failure count unchanged.
     */
    void dismissAsSuccess() {
        if (callback != null) {
            callback.getInputView();
        }
        dismiss();
    }

    /**
     * Calls onLoggedOut and stores the current failure count, which the next instance reads in
     * onCreate.
     */
    void dismissWithAttempts() {
        if (callback != null) {
            callback.onLoggedOut();
        }
        CredentialStore.setSecurityPinFailures(incorrectAttemptCount);
        dismiss();
    }
}
