/*
 * Drives a chat-style onboarding flow by turning each OnBoardingAction into UI: timed chat
 * messages, button rows, a text input, or a fragment slid into the action-sheet container.
 * runAction and handleEvent evaluate actions and events, and the results go through
 * dispatchAction. REQUEST results go to executeRequest, which runs an OnBoardingSubmitTask whose
 * callback calls onActionResult or onActionError, and onActionResult schedules the next action.
 * The fields currentFragmentTag, pendingRunnable, onBoardingTask and the captured
 * sms/email/password values are shared across these calls. Every asynchronous callback checks
 * host.isActive() before touching the UI.
 */
package com.aldevex.chat.on_boarding;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.auth.security.FingerprintAuth;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.on_boarding.models.EventListener;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingAction.EvaluationListener;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.chat.on_boarding.tasks.OnBoardingSubmitTask;
import com.aldevex.chat.on_boarding.tasks.OnBoardingSubmitTask.Callback;
import com.aldevex.exceptions.ResponseIOException;
import com.aldevex.fragments.AuthTypeFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;
import com.aldevex.fragments.CreateAccountFragment;
import com.aldevex.fragments.ForgotPasswordFragment;
import com.aldevex.fragments.KeyboardHidingFragment;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.MlsAccountFragment;
import com.aldevex.fragments.MlsSelectFragment;
import com.aldevex.fragments.TitledLoginFragment;
import com.aldevex.fragments.VerifyPhoneNumberFragment;
import com.aldevex.models.MLS;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatButtonContainer;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for managing everything related to onboarding/auth fragments,
 * onboarding requests/events, rendering messages, etc.
 */
public class OnBoardingController implements OnBoardingSubmitTask.Callback, OnBoardingAction.EvaluationListener
{
    FragmentManager fragmentManager;
    FrameLayout actionSheetContainer;
    ChatEditText.ChatEditTextListener inputListener;
    OnBoardingHost host;
    /**
     * Tag of the fragment last committed to the action-sheet container, or null when no sheet is
     * open; popFragment and onBackPressed rely on it matching the back-stack entry name used in
     * commitFragment.
     */
    String currentFragmentTag;
    ChatButtonContainer buttonContainer;
    /**
     * The one submit task in flight; executeRequest cancels it before starting another, so only
     * the latest request reports back.
     */
    OnBoardingSubmitTask onBoardingTask;
    /**
     * Delayed runnable for a WAIT_FOR_FIRST_LAUNCH_DETAILS action; it is non-null only while that
     * wait is scheduled, and runPendingAction can fire it early.
     */
    Runnable pendingRunnable;

    /**
     * Captured from request data in executeRequest ("sms", "email", "password") and kept across
     * configuration changes by saveState/restoreState; the sms number seeds the verify screen and
     * username/password go to the host on TERMINATOR.
     */
    String smsNumber;
    String password;
    String username;

    /**
     * The button container comes from the chat view and is hidden until showButtonContainer or an
     * action shows it; the action-sheet container is looked up on the activity and may be null,
     * which getActionSheetVisibility and the ACTION_SHEET/CHOOSE_AUTH_TYPE cases tolerate.
     */
    public OnBoardingController(View chatContainer, @NonNull  Activity activity, @NonNull OnBoardingHost host,
                                ChatEditText.ChatEditTextListener inputListener)
    {
        fragmentManager = activity.getFragmentManager();

        this.inputListener = inputListener;
        this.host = host;
        buttonContainer = chatContainer.findViewById(R.id.chat_button_container);
        buttonContainer.setVisibility(View.GONE);

        actionSheetContainer = activity.findViewById(R.id.action_sheet_container);
    }

    public void showButtonContainer() {
        buttonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the three captured values under fixed keys; restoreState reads the same keys, so both
     * must change together, and absent keys restore as null.
     */
    public void saveState(@NonNull Bundle bundle) {
        bundle.putString("smsNumber", smsNumber);
        bundle.putString("password", password);
        bundle.putString("username", username);
    }

    public void restoreState(@NonNull Bundle bundle) {
        smsNumber = bundle.getString("smsNumber");
        password = bundle.getString("password");
        username = bundle.getString("username");
    }


    /**
     * Reports GONE when there is no container, so back handling treats a missing sheet as closed.
     */
    public int getActionSheetVisibility() {
        return actionSheetContainer != null ? actionSheetContainer.getVisibility() : View.GONE;
    }

    /**
     * Returns true only when the press was consumed: either a cancellable user-input action was
     * cancelled, or an action sheet was visible with a known tag. It returns false for a user
     * input without a cancel action and for no open sheet, so the activity's default back
     * behaviour applies.
     */
    public boolean onBackPressed(OnBoardingAction action)
    {
        boolean handled = false;
        if (action != null && action instanceof OnBoardingUserInput) {
            if (((OnBoardingUserInput)action).hasCancelAction()) {
                buttonContainer.setVisibility(View.VISIBLE);
                host.getInputView().setVisibility(View.GONE);
                // Cancelling swaps the text field back for the buttons and fires the action's
                // event with an empty string value and userTriggered false, letting the flow
                // choose the cancel branch.
                handleEvent((EventListener)action, new JsonPrimitive(""), null, false);
                handled = true;
            }
        }
        else if (getActionSheetVisibility() == View.VISIBLE && currentFragmentTag != null) {
            // Only logs analytics per screen; tags not listed here still fall through to the close
            // logic below.
            switch (currentFragmentTag) {
                case "VerifyPhoneNumberFragment":
                    HsAnalytics.logEvent("onboarding", "cancel verification code");
                    break;
                case "ConfirmPhoneNumberFragment":
                    HsAnalytics.logEvent("onboarding", "cancel phone number");
                    break;
                case "LoginFragment":
                case "MlsAccountFragment":
                    HsAnalytics.logEvent("onboarding", "cancel login");
                    break;
                case "SelectMlsFragment":
                    HsAnalytics.logEvent("onboarding", "cancel choose mls");
                    break;
            }

            // The fragment gets the first chance to consume back (for example to step back
            // internally); only if it declines is the whole sheet popped, the buttons restored and
            // any progress indicator hidden.
            BaseDialogFragment fragment = findFragment(currentFragmentTag);
            if (fragment != null && fragment.onBackKeyPressed()) {
                handled = true;
            } else {
                popFragment();
                buttonContainer.showAll();
                host.hideProgress();
                handled = true;
            }
        }

        return handled;
    }

    //region ActionSheet handling

    /**
     * Transition to the transparent/translucent background for the action sheet
     * slide container
     *
     * @param show whether we're transitioning TO translucent (true) or FROM translucent (false)
     */
    protected void animateActionSheetBackground(boolean show)
    {
        // With a background present, the fade runs over 300 ms from transparent to translucent
        // black when showing, or the reverse when hiding.
        Drawable bg = actionSheetContainer.getBackground();
        if (bg != null) {

            BaseApplication app = BaseApplication.getInstance();
            int fromColor = ContextCompat.getColor(app, show ? android.R.color.transparent : R.color.translucent_black);
            int toColor = ContextCompat.getColor(app, show ? R.color.translucent_black : android.R.color.transparent);
            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            anim.setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    actionSheetContainer.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });

            anim.start();
        }

        // Visibility is only ever set to VISIBLE here; hiding is left to the fade, so a hidden
        // sheet keeps its container visible with a transparent background.
        if (show) {
            actionSheetContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a fresh authentication choice, so any captured username/password and the stored
     * "requestPhone" preference are cleared first.
     */
    private void showChooseAuthType(final OnBoardingAction action, final JsonElement element)
    {
        username = null;
        password = null;
        SharedPreferences.Editor prefs = BaseApplication.getAppPreferences().edit();
        prefs.remove("requestPhone");
        prefs.apply();

        // An existing fragment is reused through the "MlsAccountFragment" tag; when none is found
        // a new AuthTypeFragment is created.
        AuthTypeFragment fragment = findFragment("MlsAccountFragment");
        if (fragment == null) {
            fragment = AuthTypeFragment.newInstance();
        }

        fragment.setListener(new AuthTypeFragment.OnAuthTypeListener()
        {
            @Override
            public void onAuthTypeChosen(String authType)
            {
                if (host.isActive()) {
                    // A null choice sends the original element back as the value with
                    // userTriggered false; a real choice sends the auth type string with
                    // userTriggered true.
                    final JsonElement value = authType != null ? new JsonPrimitive(authType) : element;
                    handleEvent((EventListener)action, value, null, authType != null);
                }
            }
        });

        showFragment(fragment, AuthTypeFragment.TAG);
    }

    /**
     * Phone confirmation runs in two stages: the fragment's submit is evaluated as an event, and
     * the resulting request is executed with a screen-specific callback, so errors appear inside
     * the fragment rather than as a chat retry button.
     */
    private void showConfirmPhone(final OnBoardingAction action, final JsonElement element)
    {
        ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
        if (fragment == null) {
            // A JSON object element supplies arguments for a newly created fragment; anything else
            // yields a blank one. An existing fragment is reused unchanged.
            if (element != null && element.isJsonObject()) {
                fragment = ConfirmPhoneNumberFragment.createWithArguments(element.getAsJsonObject());
            }
            else {
                fragment = ConfirmPhoneNumberFragment.newInstance();
            }
        }

        // On success the fragment's submit state is reset before normal result handling; on
        // failure the sheet stays open, progress is hidden and the fragment shows the exception
        // message or a default phone-number error.
        final Callback callback = new Callback()
        {
            @Override
            public void onActionResult(OnBoardingAction action, JsonElement element, OnBoardingAction nextAction)
            {
                ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                if (fragment != null) {
                    fragment.resetSubmitState();
                }

                OnBoardingController.this.onActionResult(action, element, nextAction);
            }


            @Override
            public void onActionError(Exception ex, OnBoardingAction action, JsonElement element)
            {
                if (host.isActive()) {
                    host.hideProgress();

                    ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");
                    if (fragment != null) {
                        fragment.resetSubmitState();
                        fragment.showError(ex != null && !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : fragment.getString(R.string.problem_with_phone_number));
                    }
                }
            }
        };

        // The evaluation listener bypasses dispatchAction, so whatever action the event evaluates
        // to is executed directly as a request with the callback above.
        fragment.setCallback(new ConfirmPhoneNumberFragment.PhoneSubmitCallback()
        {
            @Override
            public void onPhoneSubmitted(JsonElement jsonElement)
            {
                HsAnalytics.logEvent("onboarding", "submit phone number");
                if (host.isActive()) {
                    handleEvent((EventListener)action, jsonElement, new EvaluationListener() {
                        @Override
                        public void onEvaluated(OnBoardingAction action, JsonElement element, boolean requestMade) {
                            executeRequest(action, element, callback);
                        }
                    }, true);
                }
            }
        });

        showFragment(fragment, ConfirmPhoneNumberFragment.TAG);
    }

    /**
     * Same two-stage pattern as showConfirmPhone; a new fragment is created with the sms number
     * captured by an earlier request, so it may be null if no request carried "sms".
     */
    private void showVerifyPhone(final OnBoardingAction action)
    {
        VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");
        if (fragment == null) {
            fragment = VerifyPhoneNumberFragment.newInstance(smsNumber);
        }

        // Both outcomes hide the fragment's loading state; failures keep the sheet open and show
        // the exception message or a default confirmation error.
        final Callback callback = new Callback()
        {
            @Override
            public void onActionResult(OnBoardingAction action, JsonElement element, OnBoardingAction nextAction)
            {
                VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");
                if (fragment != null) {
                    fragment.hideLoading();
                }

                OnBoardingController.this.onActionResult(action, element, nextAction);
            }


            @Override
            public void onActionError(Exception ex, OnBoardingAction action, JsonElement element)
            {
                if (host.isActive()) {
                    host.hideProgress();

                    VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");
                    if (fragment != null) {
                        fragment.hideLoading();
                        fragment.showError(ex != null && !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : fragment.getString(R.string.problem_confirming_phone_number));
                    }
                }
            }
        };

        fragment.setOnCodeSubmittedListener(new VerifyPhoneNumberFragment.OnCodeSubmittedListener()
        {
            @Override
            public void onCodeSubmitted(JsonElement jsonElement)
            {
                HsAnalytics.logEvent("onboarding", "submit verification code");
                if (host.isActive()) {
                    handleEvent((EventListener)action, jsonElement, new EvaluationListener() {
                        @Override
                        public void onEvaluated(OnBoardingAction action, JsonElement element, boolean requestMade) {
                            executeRequest(action, element, callback);
                        }
                    }, true);
                }
            }
        });

        showFragment(fragment, "VerifyPhoneNumberFragment");
    }

    /**
     * Same two-stage pattern for the create-account sheet; the fragment is looked up and committed
     * under the "MlsAccountFragment" tag, so back handling logs it as a cancelled login.
     */
    private void showCreateProfile(final OnBoardingAction action, final JsonElement jsonElement)
    {
        CreateAccountFragment fragment = findFragment("MlsAccountFragment");
        if (fragment == null) {
            if (jsonElement != null && jsonElement.isJsonObject()) {
                fragment = CreateAccountFragment.fromJsonObject(jsonElement.getAsJsonObject());
            }
            else {
                fragment = CreateAccountFragment.newInstance();
            }
        }

        // Success hides the fragment's progress before the controller pops the sheet; failure
        // keeps it open with the exception message or a default account-info error.
        final Callback callback = new Callback()
        {
            @Override
            public void onActionResult(OnBoardingAction action, JsonElement element, OnBoardingAction nextAction)
            {
                CreateAccountFragment fragment = findFragment("MlsAccountFragment");
                if (fragment != null) {
                    fragment.hideProgress();
                }

                OnBoardingController.this.onActionResult(action, element, nextAction);
            }


            @Override
            public void onActionError(Exception ex, OnBoardingAction action, JsonElement element)
            {
                if (host.isActive()) {
                    host.hideProgress();

                    CreateAccountFragment fragment = findFragment("MlsAccountFragment");
                    if (fragment != null) {
                        fragment.hideProgress();
                        fragment.showError(ex != null && !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : fragment.getString(R.string.problem_with_account_info));
                    }
                }
            }
        };

        fragment.setAccountCreatedListener(new CreateAccountFragment.AccountCreatedListener()
        {
            @Override
            public void onAccountCreated(JsonElement jsonElement)
            {
                HsAnalytics.logEvent("onboarding", "submit create profile");
                if (host.isActive()) {
                    handleEvent((EventListener)action, jsonElement, new EvaluationListener() {
                        @Override
                        public void onEvaluated(OnBoardingAction action, JsonElement element, boolean requestMade) {
                            executeRequest(action, element, callback);
                        }
                    }, true);
                }
            }
        });

        showFragment(fragment, "MlsAccountFragment");
    }

    /**
     * Forgot-password is added on top of the login sheet instead of replacing it, which is why
     * popFragment returns the current tag to "LoginFragment" when leaving it.
     */
    void showForgotPassword()
    {
        ForgotPasswordFragment fragment = findFragment("ForgotPassword");
        if (fragment == null) {
            fragment = ForgotPasswordFragment.newInstance(true);
        }

        commitFragment(fragment, "ForgotPassword", false);
    }

    /**
     * Login uses the same two-stage pattern; the incoming element may carry an "error-message"
     * that the reused or new fragment displays.
     */
    void showLogin(final OnBoardingAction action, final JsonElement jsonElement)
    {
        TitledLoginFragment fragment = findFragment("LoginFragment");
        if (fragment == null) {
            fragment = TitledLoginFragment.newInstance();
        }
        // A refused login comes back with the reason as "error-message", as on the MLS sheet.
        JsonElement error = jsonElement != null && jsonElement.isJsonObject() ? jsonElement.getAsJsonObject().get("error-message") : null;
        // A null value is stored when no error is present, so a reused fragment drops the message
        // from a previous refusal.
        fragment.getArguments().putString("error-message", error != null ? error.getAsString() : null);

        // On success the login button is reset, results are handled and the login is logged; on
        // failure the fragment shows the exception's message directly, with no default text.
        final Callback callback = new Callback()
        {
            @Override
            public void onActionResult(OnBoardingAction action, JsonElement element, OnBoardingAction nextAction)
            {
                TitledLoginFragment fragment = findFragment("LoginFragment");
                if (fragment != null) {
                    fragment.resetLoginButton();
                }

                OnBoardingController.this.onActionResult(action, element, nextAction);
                HsAnalytics.logEvent("onboarding", "log in");
            }


            @Override
            public void onActionError(Exception ex, OnBoardingAction action, JsonElement element)
            {
                if (host.isActive()) {
                    host.hideProgress();

                    TitledLoginFragment fragment = findFragment("LoginFragment");
                    if (fragment != null) {
                        fragment.resetLoginButton();
                        fragment.showError(ex.getMessage());
                    }
                }
            }
        };

        // The JSON-carrying login callback is the path that evaluates the event and executes the
        // resulting request.
        fragment.setListener(new TitledLoginFragment.LoginListener()
        {
            @Override
            public void onLoginSuccess(JsonElement jsonElement)
            {
                if (host.isActive()) {
                    handleEvent((EventListener)action, jsonElement, new EvaluationListener() {
                        @Override
                        public void onEvaluated(OnBoardingAction action, JsonElement element, boolean requestMade) {
                            executeRequest(action, element, callback);
                        }
                    }, true);
                }
            }
        });

        // This second listener only handles the forgot-password link; its success and no-chat
        // callbacks do nothing.
        fragment.setListener(new LoginFragment.LoginListener()
        {
            @Override
            public void onForgotPasswordClicked()
            {
                if (host.isActive()) {
                    showForgotPassword();
                }
            }


            @Override
            public void onLoginSuccess()
            {
            }

            @Override
            public void onNoChat(OnBoardingAction action)
            {
            }
        });

        showFragment(fragment, "LoginFragment");
    }

    /**
     * Choosing an MLS hides the keyboard first, then sends the MLS id as a string primitive, so id
     * 42 is sent as "42".
     */
    void showChooseMls(final OnBoardingAction action)
    {
        KeyboardHidingFragment fragment = findFragment("SelectMlsFragment");
        if (fragment == null) {
            fragment = KeyboardHidingFragment.newInstance(true);
        }

        fragment.setListener(new MlsSelectFragment.OnMlsSelectedListener()
        {
            @Override
            public void onMlsSelected(MLS mls)
            {
                KeyboardHidingFragment fragment = findFragment("SelectMlsFragment");
                if (fragment != null) {
                    fragment.hideKeyboard();
                }

                HsAnalytics.logEvent("onboarding", "choose mls", mls.getName());
                if (host.isActive()) {
                    JsonPrimitive result = new JsonPrimitive(String.valueOf(mls.getId()));
                    handleEvent((EventListener)action, result, null, true);
                }
            }
        });

        showFragment(fragment, "SelectMlsFragment");
    }

    /**
     * Credentials are cleared and a new fragment is always created from the JSON arguments,
     * without looking for an existing one.
     */
    void showMlsLogin(final OnBoardingAction action, final JsonElement jsonElement)
    {
        JsonObject args = jsonElement != null && jsonElement.isJsonObject() ? jsonElement.getAsJsonObject() : null;
        CredentialStore.clearCredentials();

        MlsAccountFragment fragment = MlsAccountFragment.newInstance(args);
        fragment.setLoginListener(new MlsAccountFragment.LoginListener()
        {
            @Override
            public void onLogin(String account, String password)
            {
                if (host.isActive()) {
                    MlsAccountFragment fragment = findFragment("MlsAccountFragment");
                    if (fragment != null) {
                        fragment.hidePasswordField();
                    }

                    CredentialStore.recordLogin();
                    CredentialStore.getInstance().setCachedPassword(password);

                    // Fingerprint unlock and password remembering are enabled only on Android 6.0
                    // (API 23) or later and only when fingerprint use is possible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintAuth.canUseFingerprint()) {
                        CredentialStore.enableFingerPrint();
                        CredentialStore.rememberPassword();
                    }

                    // The event value is an object with "agent" holding the account and "auth"
                    // holding the password; it goes straight to handleEvent without a
                    // screen-specific callback.
                    JsonObject result = new JsonObject();
                    result.add("agent", new JsonPrimitive(account));
                    result.add("auth", new JsonPrimitive(password));

                    handleEvent((EventListener)action, result, null, true);
                    HsAnalytics.logEvent("onboarding", "log in mls");
                }
            }
        });

        showFragment(fragment, "MlsAccountFragment");
    }

    /**
     * Replaces the button row with the host's text field, configured from the action's keyboard
     * type, secure flag, validation pattern and hint.
     */
    void showUserInput(final OnBoardingAction action)
    {
        final OnBoardingUserInput inputAction = (OnBoardingUserInput)action;

        // kill OnBoardingActionSheet and it's fragments
        popFragment();

        // Buttons are both hidden and removed from layout while typing; they become visible again
        // once input is accepted.
        buttonContainer.hideAll();
        buttonContainer.setVisibility(View.GONE);

        final ChatEditText editText = host.getInputView();
        editText.setVisibility(View.VISIBLE);
        editText.applyKeyboardType(inputAction.getKeyboardType(), inputAction.isSecure());
        editText.setValidation(inputAction.getValidationPattern());
        editText.setHint(inputAction.getHintText());
        editText.hideToggle();

        editText.setChatEditTextListener(new ChatEditText.ChatEditTextListener()
        {
            @Override
            public void onUserInput(CharSequence input, boolean isFromKeyboard)
            {
                // Invalid input posts an error message and leaves the field open so the user can
                // try again.
                if (!editText.isValid()) {
                    showErrorMessage(editText.getContext().getString(R.string.invalid_input));
                }
                else {
                    String inputText = input.toString();

                    // A valid phone number is formatted and saved under "requestPhone" (cleared
                    // again in showChooseAuthType); exactly four digits, such as "1234", is only
                    // logged as a verification code.
                    if (PhoneUtils.isValidPhoneNumber(inputText, true)) {
                        inputText = PhoneUtils.formatPhoneNumber(inputText);
                        HsAnalytics.logEvent("onboarding", "submit phone number");

                        SharedPreferences.Editor prefs = BaseApplication.getAppPreferences().edit();
                        prefs.putString("requestPhone", inputText);
                        prefs.apply();
                    }
                    else if (inputText.length() == 4 && TextUtils.isDigitsOnly(inputText)) {
                        HsAnalytics.logEvent("onboarding", "submit verification code");
                    }

                    // The host shows the formatted text as the user's chat line, the field closes
                    // and the keyboard is hidden.
                    host.onUserInput(inputText, isFromKeyboard);
                    buttonContainer.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    ViewUtils.toggleSoftInputDelayed(editText.getContext(), editText, false, 0);

                    // The event receives the raw input string, not the formatted phone number
                    // shown to the user.
                    JsonPrimitive result = new JsonPrimitive(input.toString());
                    handleEvent((EventListener)action, result, null, true);
                }
            }


            @Override
            public void onAttachClicked()
            {
            }
        });

        // The keyboard is toggled and the soft input requested with zero delay so the field is
        // ready to type into immediately.
        KeyboardHelper.toggleKeyboard(editText);
        ViewUtils.toggleSoftInputDelayed(editText.getContext(), editText, true, 0);
    }
    //endregion

    //region Fragment container management

    private void showFragment(@NonNull BaseDialogFragment fragment, String tag)
    {
        // Sheets opened through this method replace whatever sheet is in the container.
        commitFragment(fragment, tag, true);
    }

    /**
     * Add a fragment to our centralized container
     * @param replace whether to replace current fragment
     */
    private void commitFragment(@NonNull BaseDialogFragment fragment, String tag, boolean replace)
    {
        // The tag is recorded before committing so popFragment and onBackPressed see the new sheet
        // even though the transaction runs asynchronously.
        currentFragmentTag = tag;

        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.setCustomAnimations(R.anim.fragment_slide_up, R.anim.fragment_slide_down,
                R.anim.fragment_slide_up, R.anim.fragment_slide_down);

        if (replace) {
            tx.replace(R.id.action_sheet_container, fragment, tag);
        }
        else {
            tx.add(R.id.action_sheet_container, fragment, tag);
        }

        // The back-stack entry is named by the tag, which is what lets popFragment pop this exact
        // entry inclusively by name.
        tx.addToBackStack(tag).commit();
    }

    /**
     * Pops the current fragment off the back stack; leaving the forgot password
     * fragment returns to the login fragment
     */
    private void popFragment()
    {
        if (currentFragmentTag != null) {
            // The pop runs immediately rather than queued, so a sheet shown right afterwards is
            // not removed by a late pop. It removes the named entry and anything stacked above it.
            fragmentManager.popBackStackImmediate(currentFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Leaving forgot-password exposes the login sheet still beneath it, so the tag moves
            // back to login and the background stays dimmed; any other pop closes the sheet and
            // fades the background out.
            if ("ForgotPassword".equals(currentFragmentTag)) {
                currentFragmentTag = "LoginFragment";
            }
            else {
                currentFragmentTag = null;
                animateActionSheetBackground(false);
            }
        }
    }

    /**
     * Removes the pending delayed action and runs it immediately
     */
    public void runPendingAction()
    {
        // The wait runnable clears pendingRunnable itself when it runs, so a second call does
        // nothing.
        if (pendingRunnable != null) {
            buttonContainer.removeCallbacks(pendingRunnable);
            pendingRunnable.run();
        }
    }

    /**
     * Implements {@link com.aldevex.chat.on_boarding.tasks.OnBoardingSubmitTask.Callback}
     */
    @Override
    public void onActionResult(final OnBoardingAction action, final JsonElement response, final OnBoardingAction nextAction)
    {
        if (host.isActive()) {

            // Progress stays up when the next action is another request, so chained requests show
            // one continuous indicator.
            if (nextAction == null || !nextAction.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                host.hideProgress();
            }

            // A finished request closes whatever sheet triggered it.
            popFragment();

            // a finished request with no follow-up action is evaluated from here
            if (nextAction == null && action != null && action.getType().equals(OnBoardingAction.ActionType.REQUEST)) {
                // With no follow-up, the request action's own event is fired with the response,
                // with this controller as evaluation listener and userTriggered false.
                handleEvent((EventListener)action, response, this, false);
            }

            if (nextAction != null) {
                // slight delay before running the next action
                buttonContainer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The response becomes the input for the next action's evaluation, so data
                        // returned by the server flows into the following step.
                        runAction(nextAction, response);
                    }
                }, 350);
            }
        }
    }

    /**
     * Implements {@link com.aldevex.chat.on_boarding.tasks.OnBoardingSubmitTask.Callback}
     */
    @Override
    public void onActionError(Exception ex, OnBoardingAction action, JsonElement params)
    {
        if (host.isActive()) {
            // Only ResponseIOException messages are shown; any other error passes null, which
            // showErrorMessage replaces with its default text.
            String message = ex instanceof ResponseIOException ? ex.getMessage() : null;
            showRetryButton(action, params, message);
        }
    }

    /**
     * Implements {@link EvaluationListener}
     */
    @Override
    public void onEvaluated(OnBoardingAction action, JsonElement requestData, boolean requestMade)
    {
        // Entry point for evaluations that arrive without a more specific listener; dispatching
        // with a null listener sends later requests to the default controller callback.
        dispatchAction(action, requestData, null, requestMade);
    }

    /**
     * Dispatch an action returned from {@link OnBoardingAction#evaluate(JsonElement, EvaluationListener)}
     * @param listener  may be NULL; passed on when the follow-up event is handled.  Ignored in REQUEST
     *                  cases
     */
    void dispatchAction(final OnBoardingAction action, final JsonElement element, final EvaluationListener listener, boolean requestMade)
    {
        // The host is told about a request-produced action before it is rendered.
        if (requestMade) {
            host.onActionReady(action, element);
        }

        switch (action.getType()) {
            case MESSAGE: {
                OnBoardingMessage message = ((OnBoardingMessage) action);
                message.setSentTime(new Date());

                // longer messages (more than 100 characters) get a longer delay
                int delay = 400;
                if (message.getCharacterCount() > 100) {
                    delay += 600;
                }

                // The delay is bumped by 350 ms before use and the bumped value is reused below,
                // so the follow-up event fires as the message appears: a short message waits 750
                // ms, one over 100 characters waits 1350 ms.
                host.addMessage(message, delay += 350);

                // The message's own event runs after the display delay, carrying the same element
                // and listener forward.
                buttonContainer.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleEvent(message, element, listener, true);
                    }
                }, delay);
                break;
            }
            case CHOOSE_AUTH_TYPE: {
                if (host.isActive()) {
                    // Any open sheet is closed before the auth-type sheet slides up over a dimmed
                    // background.
                    popFragment();

                    if (actionSheetContainer != null) {
                        animateActionSheetBackground(true);
                    }

                    showChooseAuthType(action, element);
                }
                break;
            }
            case REQUEST: {
                // REQUEST ignores the passed listener and always reports to this controller.
                executeRequest(action, element, this);
                break;
            }
            case BUTTON: {
                // BUTTON uses layout type 0 and STACKED_BUTTONS type 1; otherwise both behave the
                // same: the tapped label is echoed as user input and the button itself is handled
                // as the next event.
                buttonContainer.setButtonType(0);
                buttonContainer.showButtons(((OnBoardingButtons) action).getButtons(), new ChatButtonContainer.ChatButtonListener() {
                    @Override
                    public void onButtonClick(ChatButton button) {
                        buttonContainer.hideAll();
                        inputListener.onUserInput(button.getLabel(), false);
                        handleEvent(button, element, listener, true);
                    }
                });
                break;
            }
            case STACKED_BUTTONS:
                buttonContainer.setButtonType(1);
                buttonContainer.showButtons(((OnBoardingStackedButtons)action).getButtons(), new ChatButtonContainer.ChatButtonListener() {
                    @Override
                    public void onButtonClick(ChatButton button) {
                        buttonContainer.hideAll();
                        inputListener.onUserInput(button.getLabel(), false);
                        handleEvent(button, element, listener, true);
                    }
                });
                break;
            case ACTION_SHEET: {
                // The previous sheet and buttons are cleared even when the host is inactive, but
                // the new sheet is only shown when it is active.
                popFragment();
                buttonContainer.hideAll();

                final OnBoardingActionSheet sheet = ((OnBoardingActionSheet) action);
                if (host.isActive()) {
                    if (actionSheetContainer != null) {
                        animateActionSheetBackground(true);
                    }

                    switch (sheet.getSheetType()) {
                        case VERIFY: {
                            showVerifyPhone(action);
                            break;
                        }
                        case CONFIRM: {
                            showConfirmPhone(action, element);
                            break;
                        }
                        case CREATE_ACCOUNT: {
                            showCreateProfile(action, element);
                            break;
                        }
                        case MLS_CREDENTIALS: {
                            showMlsLogin(action, element);
                            break;
                        }
                        case CHOOSE_MLS: {
                            showChooseMls(action);
                            break;
                        }
                        case LOGIN: {
                            showLogin(action, element);
                            break;
                        }
                    }
                }

                break;
            }
            case USER_INPUT: {
                showUserInput(action);
                break;
            }
            case TERMINATOR: {
                // Hands over the credentials captured by executeRequest; either may be null if no
                // request carried them.
                host.onCredentials(username, password);
                break;
            }
            case WAIT_FOR_FIRST_LAUNCH_DETAILS: {
                host.showProgress();

                // Cancelling the earlier runnable keeps at most one wait scheduled.
                if (pendingRunnable != null) {
                    buttonContainer.removeCallbacks(pendingRunnable);
                }

                pendingRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Cleared first so runPendingAction cannot run the same wait twice.
                        pendingRunnable = null;
                        if (host.isActive()) {
                            host.hideProgress();
                            handleEvent((EventListener)action, element, listener, true);
                        }
                    }
                };

                // The remaining delay is in seconds, so a value of 5 posts the runnable 5000 ms
                // later.
                buttonContainer.postDelayed(pendingRunnable, TimeUnit.SECONDS.toMillis(((OnBoardingWaitForFirstLaunch)action).getRemainingDelay()));
                break;
            }
        }
    }

    /**
     * Execute an OnBoardingSubmitTask for the specified action that represents a request
     */
    public void executeRequest(OnBoardingAction action, JsonElement data, Callback callback)
    {
        // keep the sms number, email and password from the request data
        if (data != null && data.isJsonObject()) {
            // The values are copied before normalization, so "sms", "email" and "password" are
            // stored exactly as supplied.
            JsonObject requestData = data.getAsJsonObject();
            if (requestData.has("sms")) {
                smsNumber = requestData.get("sms").getAsString();
            }

            if (requestData.has("email")) {
                username = requestData.get("email").getAsString();
            }

            if (requestData.has("password")) {
                password = requestData.get("password").getAsString();
            }
        }

        // Cancelling drops the older in-flight request so its result cannot arrive after the new
        // one.
        if (onBoardingTask != null) {
            onBoardingTask.cancel(true);
        }

        // Screen-specific callbacks are optional; without one, results go through this
        // controller's onActionResult and onActionError.
        if (callback == null) {
            callback = this;
        }

        // The request data is rewritten in place before the task captures it, so the server sees
        // the prefixed agent identifiers.
        normalizeAgentData(data);

        onBoardingTask = new OnBoardingSubmitTask(callback, data, action, username, password);
        onBoardingTask.execute();
        // Progress is shown once per request and hidden by onActionResult or by the error
        // callbacks.
        host.showProgress();
    }


    public void evaluateAction(OnBoardingAction action, JsonElement element)
    {
        // Public entry point for starting or resuming the flow from the host.
        runAction(action, element);
    }

    /**
     * Evaluates the specified {@link OnBoardingAction}, reporting permission errors to the host
     */
    void runAction(OnBoardingAction action, JsonElement requestData) {
        try {
            // Evaluation results come back through onEvaluated, which dispatches them.
            action.evaluate(requestData, this);
        }
        catch (ChatPermissionException ex) {
            // A permission failure is handed to the host with the action and value it stopped at,
            // so the host can request the permissions and resume.
            host.onActionWithError(ex.getCurrentAction(), ex.getCurrentValue(), ex.getPermissions());
        }
    }

    /**
     * Normalizes the first entry of the "agent" array so that its "mls" and "agent"
     * values carry the "mls:" and "a:" prefixes and its "mls-agent" value combines both
     */
    private void normalizeAgentData(JsonElement requestData)
    {
        // Only the first object in the "agent" array is changed. For
        // {"mls":"12","agent":"7","mls-agent":"x"} the entry becomes "mls":"mls:12", "agent":"a:7"
        // and "mls-agent":"mls:12.a:7".
        if (requestData != null && requestData.isJsonObject() && requestData.getAsJsonObject().has("agent")) {
            JsonArray agentData = requestData.getAsJsonObject().get("agent").getAsJsonArray();
            if (agentData.size() != 0) {
                JsonElement element = agentData.get(0);
                if (element.isJsonObject()) {
                    JsonObject entry = element.getAsJsonObject();
                    String mls = null;
                    String agent = null;

                    // Values that already start with their prefix are kept as they are but still
                    // recorded, so the combined pair below uses them.
                    if (entry.has("mls") && (element = entry.get("mls")).isJsonPrimitive()) {
                        mls = element.getAsString();
                        if (!mls.startsWith("mls:")) {
                            mls = String.format("mls:%s", mls);
                            entry.add("mls", new JsonPrimitive(mls));
                        }
                    }

                    if (entry.has("agent") && (element = entry.get("agent")).isJsonPrimitive()) {
                        agent = element.getAsString();
                        if (!agent.startsWith("a:")) {
                            agent = String.format("a:%s", agent);
                            entry.add("agent", new JsonPrimitive(agent));
                        }
                    }

                    // The pair is rebuilt only when it lacks either prefix and both parts were
                    // found as primitives; otherwise it is left untouched.
                    if (entry.has("mls-agent") && (element = entry.get("mls-agent")).isJsonPrimitive()) {
                        String pair = element.getAsString();
                        if (!(pair.contains("a:") && pair.contains("mls:"))) {

                            if (mls != null && agent != null) {
                                pair = String.format("%s.%s", mls, agent);
                                entry.add("mls-agent", new JsonPrimitive(pair));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Safely handles an {@link EventListener}, handling permission exceptions from
     * {@link EventListener#onEvent(JsonElement, EvaluationListener, boolean)}
     */
    void handleEvent(final EventListener event, final JsonElement element, final EvaluationListener listener, final boolean userTriggered)
    {
        try {
            // A request event receives the caller's listener directly, so it may be null here.
            if (event instanceof OnBoardingRequest) {
                // requests go straight to the given listener
                event.onEvent(element, listener, userTriggered);
            }
            else {
                // Other events are wrapped so that each evaluated action is routed by type.
                event.onEvent(element, new EvaluationListener()
                {
                    @Override
                    public void onEvaluated(OnBoardingAction action, JsonElement requestData, boolean requestMade)
                    {
                        // A resulting request goes to the caller's listener (for example a sheet's
                        // executeRequest hook) or, without one, to the default dispatch path,
                        // which executes it with this controller as callback.
                        if (action instanceof OnBoardingRequest) {
                            if (listener != null) {
                                listener.onEvaluated(action, requestData, requestMade);
                            }
                            else {
                                OnBoardingController.this.onEvaluated(action, requestData, requestMade);
                            }
                        }
                        else {
                            // Non-request results are dispatched with the same listener, so a
                            // sheet's request hook still applies after intermediate messages or
                            // buttons.
                            dispatchAction(action, requestData, listener, requestMade);
                        }
                    }
                }, userTriggered);
            }
        }
        catch (ChatPermissionException ex) {
            // When the session must restart, the retry button carries a fresh empty request and an
            // empty object, so tapping it starts over instead of replaying this event.
            if (ex.shouldRestartOnBoarding()) {
                Resources resources = BaseApplication.getAppResources();
                String message = resources.getString(R.string.on_boarding_session_error_message);

                showRetryButton(new OnBoardingRequest(), new JsonObject(), message);
            }
            else {
                ex.printStackTrace();
                // Otherwise the retry replays the same event with the same value, listener and
                // trigger flag.
                showRetryAction(event, element, listener, userTriggered);
            }
        }
    }

    /**
     * Inserts a message with no elements, but which may contain a suggested error messsage
     */
    void showErrorMessage(String suggestedError)
    {
        popFragment();
        Resources resources = BaseApplication.getAppResources();
        // A null or empty suggestion falls back to a generic server-error string.
        suggestedError = !TextUtils.isEmpty(suggestedError) ? suggestedError : resources.getString(R.string.error_server_code_3);
        // Each error message gets a random UUID id and the current time, so repeated errors appear
        // as separate chat messages.
        ChatMessage chatMessage = new ChatMessage(ChatManager.getOnBoardingParticipant(), suggestedError, UUID.randomUUID().toString(), new Date());
        host.insertMessage(chatMessage, 350);
    }

    /**
     * Displays the "Retry" button, allowing the trigger to be re-run
     */
    void showRetryAction(final EventListener event, final JsonElement element, final EvaluationListener listener, final boolean userTriggered)
    {
        Resources resources = BaseApplication.getAppResources();
        // The generic error message is shown first; the retry replays the original event rather
        // than a fresh action.
        showErrorMessage(null);

        final List<ChatButton> buttons = new ArrayList<>();
        buttons.add(new ChatButton(resources.getString(R.string.retry)));

        buttonContainer.showButtons(buttons, new ChatButtonContainer.ChatButtonListener()
        {
            @Override
            public void onButtonClick(ChatButton button)
            {
                // Buttons are cleared before the replay, so a double tap cannot fire the event
                // twice from the same row.
                buttonContainer.clearButtons();
                inputListener.onUserInput(button.getLabel(), false);
                handleEvent(event, element, listener, userTriggered);
            }
        });

        // Buttons are hidden, then shown again 350 ms later, the same delay used to insert the
        // error message, so the retry appears after the message.
        buttonContainer.hideAll();
        buttonContainer.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                buttonContainer.showAll();
            }
        }, 350);
    }

    void showRetryButton(final OnBoardingAction action, final JsonElement element, String suggestedError)
    {
        Resources resources = BaseApplication.getAppResources();
        showErrorMessage(suggestedError);

        final List<ChatButton> buttons = new ArrayList<>();
        // The button is bound to the failed action, so handling the button as an event re-runs
        // that action.
        buttons.add(new ChatButton(resources.getString(R.string.retry), action));

        buttonContainer.showButtons(buttons, new ChatButtonContainer.ChatButtonListener()
        {
            @Override
            public void onButtonClick(ChatButton button)
            {
                buttonContainer.clearButtons();
                inputListener.onUserInput(button.getLabel(), false);
                // The retry runs with a null listener and userTriggered true, so any request it
                // produces goes to the default controller callback.
                handleEvent(button, element, null, true);
            }
        });

        buttonContainer.hideAll();
        buttonContainer.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                buttonContainer.showAll();
            }
        }, 350);

    }

    /**
     * Lookup an existing OnBoardingFragment by tag
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T findFragment(String tag)
    {
        // The unchecked cast makes the call site pick the type; a tag mapped to a fragment of
        // another class throws ClassCastException when the result is assigned. The method returns
        // null when nothing is registered under the tag.
        return (T)(fragmentManager != null ? fragmentManager.findFragmentByTag(tag) : null);
    }
    //endregion


    //region Subclasses

    /**
     * Interface for communication between this controller and its host activity.
     */
    public interface OnBoardingHost
    {
        void hideProgress();
        void showProgress();
        ChatEditText getInputView();
        /**
         * Checked before every asynchronous UI update; returning false makes pending callbacks
         * skip their work.
         */
        boolean isActive();
        void insertMessage(ChatMessage message, int delay);
        void onUserInput(CharSequence text, boolean isFromKeyboard);
        void addMessage(ChatMessage message, int delay);
        void onCredentials(String username, String password);
        /**
         * Receives the action and value at which evaluation stopped, together with the permissions
         * the exception named.
         */
        void onActionWithError(OnBoardingAction action, JsonElement params, String... permissions);
        void onActionReady(OnBoardingAction action, JsonElement params);
    }

    //endregion

}
