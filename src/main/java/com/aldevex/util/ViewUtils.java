/*
 * Collects view helpers for form validation, fades and height animations, the soft keyboard and
 * HTML links. The error watchers clear a shown error the first time the text passes the check for
 * their ErrorType and then detach themselves. The view tag marks a field as already watched, so a
 * field gets at most one watcher until that watcher is removed. Fades and height animations last
 * 250 ms and act directly on the views passed in.
 */
package com.aldevex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.LinkSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {

    public static boolean isValidEmail(CharSequence email) {
        final String emailRegEx = ".+@.*\\..{2,}";
        Pattern pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    public static void clearErrorText(TextView errorHintView, TextView... controls) {
        setErrorText(null, errorHintView, controls);
    }

    /**
     * A null or empty errorText hides the hint view and restores each control's default text
     * colour; otherwise it shows the text and turns every control red. On clearing, the hint's old
     * text stays in place but hidden.
     */
    public static void setErrorText(String errorText, TextView errorHintView, TextView... controls) {
        boolean hasError = !TextUtils.isEmpty(errorText);

        if (hasError) {
            errorHintView.setText(errorText);
        }

        errorHintView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        for (TextView textView : controls) {
            textView.setTextColor(hasError
                    ? 0xFFDA0000 // error red
                    : textView.getResources().getColor(R.color.default_text_color));
        }
    }

    /**
     * FirstName, LastName and Phone have no case in either watcher, so a watcher attached for them
     * never clears its error or removes itself.
     */
    public static enum ErrorType {
        Email,
        Generic,
        FirstName,
        LastName,
        Password,
        Phone,
    }

    /**
     * All controls share one watcher instance, and a change in any control runs the check with
     * that control's text as s. A control that already carries any tag is skipped.
     */
    public static void attachErrorWatcher(final ErrorType errorType,
            final TextView errorHintView,
            final TextView... controls) {

        TextWatcher errorWatcher = createErrorWatcher(errorType, errorHintView, controls);
        for (TextView textView : controls) {
            if (textView.getTag() == null) {
                textView.setTag(errorType);
                textView.addTextChangedListener(errorWatcher);
            }
        }
    }

    private static TextWatcher createErrorWatcher(final ErrorType errorType,
            final TextView errorHintView,
            final TextView... controls) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                switch (errorType) {
                    case Email:
                        if (isValidEmail(s)) {
                            ViewUtils.clearErrorText(errorHintView, controls);
                            removeWatcher();
                        }
                        break;
                    case Password:
                        // Verify password confirmation matches
                        if (controls.length > 1) {
                            if (controls[0] != null && controls[1] != null) {
                                String pass1 = String.valueOf(controls[0].getText());
                                String pass2 = String.valueOf(controls[1].getText());
                                if (pass1.equalsIgnoreCase(pass2)) {
                                    ViewUtils.clearErrorText(errorHintView, controls);
                                    removeWatcher();
                                }
                            }
                        }
                        // Verify minimum password length
                        else if (s.length() >= 6) {
                            ViewUtils.clearErrorText(errorHintView, controls);
                            removeWatcher();
                        }
                        break;
                    case Generic:
                        if (!TextUtils.isEmpty(s)) {
                            ViewUtils.clearErrorText(errorHintView, controls);
                            removeWatcher();
                        }
                        break;
                }
            };

            @Override
            public void afterTextChanged(Editable s) {}

            // Clears the tag and detaches this watcher on every control in the array, so each can
            // be watched again by a later attach call.
            protected void removeWatcher() {
                for (TextView textView : controls) {
                    textView.setTag(null);
                    textView.removeTextChangedListener(this);
                }
            }
        };
    }

    /**
     * Single-field variant for a TextInputLayout: the tag goes on its EditText, and a passing
     * check disables the layout's error rather than hiding a separate hint view. A null layout or
     * EditText, or an already tagged EditText, gets no watcher.
     */
    public static void attachLayoutErrorWatcher(final ErrorType errorType, final TextInputLayout layout) {
        if (layout != null) {
            TextWatcher errorWatcher = createLayoutErrorWatcher(errorType, layout);
            TextView editText = layout.getEditText();

            if (editText != null && editText.getTag() == null) {
                editText.setTag(errorType);
                editText.addTextChangedListener(errorWatcher);
            }
        }
    }

    private static TextWatcher createLayoutErrorWatcher(final ErrorType errorType, final TextInputLayout layout) {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                switch (errorType) {
                    case Email:
                        if (isValidEmail(s)) {
                            layout.setErrorEnabled(false);
                            removeWatcher();
                        }
                        break;
                    // Only the six-character minimum applies here; this variant has no
                    // confirmation comparison.
                    case Password:
                        // Verify minimum password length
                        if (s.length() >= 6) {
                            layout.setErrorEnabled(false);
                            removeWatcher();
                        }
                        break;
                    case Generic:
                        if (!TextUtils.isEmpty(s)) {
                            layout.setErrorEnabled(false);
                            removeWatcher();
                        }
                        break;
                }
            };

            @Override
            public void afterTextChanged(Editable s) {}

            protected void removeWatcher() {
                TextView editText = layout.getEditText();
                if (editText != null) {
                    editText.setTag(null);
                    editText.removeTextChangedListener(this);
                }
            }
        };
    }

    /**
     * Either view may be null, so the method can also fade a single view in or out.
     */
    public static void crossFade(final View fromView, View toView) {
        int duration = 250;

        if (toView != null) {
            // clearAnimation stops a running view Animation, such as one from animateCollapse or
            // animateExpand, before the alpha fade starts.
            toView.clearAnimation();
            toView.setAlpha(0.0f);
            toView.setVisibility(View.VISIBLE);

            // Clearing the listener drops an end callback left from an earlier fade-out of this
            // view, which would otherwise set it GONE once it has faded in.
            toView
                    .animate()
                    .alpha(1.0f)
                    .setDuration(duration)
                    .setListener(null);
        }

        if (fromView != null) {
            fromView.clearAnimation();
            fromView
                    .animate()
                    .alpha(0.0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade the view stops taking layout space.
                            fromView.setVisibility(View.GONE);
                        }

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            animation.removeAllListeners();
                        }
                    });
        }
    }

    /**
     * Toggles the soft keyboard (open/close)
     * 
     * @param context
     * @param editText
     * @param toggle
     */
    public static void toggleSoftInput(Context context, View editText, boolean toggle) {
        toggleSoftInputDelayed(context, editText, toggle, 200);
    }

    /**
     * Toggles the soft keyboard (open/close)
     * 
     * @param context
     * @param editText
     * @param toggle toggle state
     * @param delayMilli time to delay
     */
    public static void toggleSoftInputDelayed(Context context, final View editText, boolean toggle, long delayMilli) {
        // Focus changes at once, but the keyboard call waits delayMilli on the view's message
        // queue; nothing happens if either argument is null.
        if (context != null && editText != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (toggle) {
                editText.requestFocus();
                editText.postDelayed(new Runnable() {
                    public void run() {
                        imm.showSoftInput(editText, 0);
                    }
                }, delayMilli);
            }
            else {
                editText.clearFocus();
                editText.postDelayed(new Runnable() {
                    public void run() {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }, delayMilli);
            }
        }

    }

    /**
     * Shrinks the view from its last measured height to zero; e.g. 300 px at interpolatedTime 0.5
     * gives 150. The final frame does not set the height; it only hides the view when hideOnEnd is
     * true.
     */
    public static void animateCollapse(final View view, final boolean hideOnEnd) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    if (hideOnEnd) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        view.startAnimation(a);
    }

    /**
     * Measures the view, then grows its height from 0 toward that size; e.g. 200 px at 0.25 gives
     * 50. On the final frame the height becomes WRAP_CONTENT, so the view can still resize with
     * its content afterwards.
     */
    public static void animateExpand(final View view) {
        view.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final int initialHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? LayoutParams.WRAP_CONTENT
                        : (int) (initialHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        view.startAnimation(a);
    }

    /**
     * Converts the HTML to styled text and swaps each URLSpan for a LinkSpan built from its URL
     * and the listener, over the same range with the same flags.
     */
    public static CharSequence linkifyHtml(String html, LinkSpan.OnLinkClickListener listener) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(Html.fromHtml(html));
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);

        for (URLSpan url : urls) {
            int spanStart = strBuilder.getSpanStart(url);
            int spanEnd = strBuilder.getSpanEnd(url);
            int flags = strBuilder.getSpanFlags(url);

            LinkSpan lspan = new LinkSpan(url.getURL(), listener);
            strBuilder.setSpan(lspan, spanStart, spanEnd, flags);
            strBuilder.removeSpan(url);
        }

        return strBuilder;
    }
}
