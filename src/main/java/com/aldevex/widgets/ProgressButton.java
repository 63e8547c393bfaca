/*
 * A RelativeLayout wrapping an inflated button, spinner and TextSwitcher. The constructor reads
 * the styled attributes, moves the padding onto the inner button and calls setup to wire the
 * children. Click listeners and the enabled state go to the inner button; a listener that arrives
 * before inflation is parked and applied in setup. Loading toggles the spinner and resets the
 * switcher text, and the text color also tints the spinner.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.aldevex.R;

public class ProgressButton extends RelativeLayout
{
    private Button button;
    private ProgressBar spinner;
    private TextSwitcher textSwitcher;
    private CharSequence text;
    private float textSize;
    private int textColor;
    private int progressColor;
    // Holds a listener set by the base constructor before the inner button exists.
    private OnClickListener pendingClickListener;

    public ProgressButton(Context context)
    {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs)
    {
        // Uses `progressTextViewStyle` as the default style attribute, so theme values apply.
        this(context, attrs, R.attr.progressTextViewStyle);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressTextView, defStyle, 0);
        text = ta.getText(R.styleable.ProgressTextView_android_text);
        textSize = ta.getDimension(R.styleable.ProgressTextView_android_textSize, res.getDimension(R.dimen.normal_text_size));
        textColor = ta.getColor(R.styleable.ProgressTextView_android_textColor, ContextCompat.getColor(context, R.color.default_text));
        // Falls back to the text color when no progress color is given.
        progressColor = ta.getColor(R.styleable.ProgressTextView_progressColor, textColor);
        boolean isLoading = ta.getBoolean(R.styleable.ProgressTextView_isLoading, false);

        float padding = 0;
        if (ta.hasValue(R.styleable.ProgressTextView_android_padding))
        {
            padding = ta.getDimension(R.styleable.ProgressTextView_android_padding, 0);
        }

        Drawable buttonDrawable = null;
        if (ta.hasValue(R.styleable.ProgressTextView_buttonBackground))
        {
            buttonDrawable = ta.getDrawable(R.styleable.ProgressTextView_buttonBackground);
        }

        boolean hideShadow = ta.getBoolean(R.styleable.ProgressTextView_hideShadow, false);

        // have internal layout contain the padding instead
        setPadding(0, 0, 0, 0);

        // Every value the constructor needs is read above, so the array can be recycled before
        // setup runs.
        ta.recycle();

        setup(context, isLoading, hideShadow, (int)padding, buttonDrawable);
    }


    protected void setup(Context context, boolean isLoading, boolean hideShadow, int padding, Drawable buttonDrawable)
    {
        inflate(context, R.layout.widget_progress_button, this);
        textSwitcher = (TextSwitcher) findViewById(R.id.text_switcher);
        spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        button = (Button) findViewById(R.id.button);
        // Applies a listener that arrived while the superclass constructor ran, then clears it so
        // it is applied only once.
        if (pendingClickListener != null)
        {
            button.setOnClickListener(pendingClickListener);
            pendingClickListener = null;
        }

        if (buttonDrawable != null)
        {
            button.setBackground(buttonDrawable);
        }

        if (padding > 0)
        {
            button.setPadding(padding, padding, padding, padding);
        }

        if (hideShadow)
        {
            // Edits the existing params in place to drop the vertical margins; the change takes
            // effect at the next layout.
            MarginLayoutParams layoutParams = (MarginLayoutParams) button.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
        }

        TextView origTextView = (TextView)findViewById(R.id.original_text);
        origTextView.setText(text);

        // initial setup for text colors and size
        applyTextColors();
        applyTextSize();

        Animation inAnimation = AnimationUtils.makeInAnimation(context, false);
        Animation outAnimation = AnimationUtils.makeOutAnimation(context, false);
        textSwitcher.setInAnimation(inAnimation);
        textSwitcher.setOutAnimation(outAnimation);

        LayoutTransition transition = new LayoutTransition();
        // Only CHANGE_APPEARING stays on, so siblings animate only when a child appears.
        transition.disableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        textSwitcher.setLayoutTransition(transition);

        // Runs after the switcher animations are set, so the initial text goes through the
        // configured switcher.
        setIsLoading(isLoading);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lifts the spinner and text so they draw above the button's own elevation.
            spinner.setElevation(getResources().getDimension(R.dimen.above_button_elevation));
            textSwitcher.setElevation(getResources().getDimension(R.dimen.above_button_elevation));
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        // The field is still null while the superclass constructor runs, so the listener is held
        // until setup.
        if (button == null)
        {
            pendingClickListener = listener;
            return;
        }
        button.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Assumes setup has run, since `button` is assigned there.
        button.setEnabled(enabled);
    }

    private void setProgressColor(int color)
    {
        if (spinner != null)
        {
            Drawable progressDrawable = spinner.getIndeterminateDrawable();
            if (progressDrawable != null)
            {
                // SRC_IN keeps the spinner's shape and replaces its color with the given RGB at
                // alpha 195 of 255.
                progressDrawable.setColorFilter(Color.argb(195, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void applyTextColors()
    {
        TextView origTextView = (TextView)findViewById(R.id.original_text);
        origTextView.setTextColor(textColor);

        TextView loadingTextView = (TextView)findViewById(R.id.loading_text);
        loadingTextView.setTextColor(textColor);

        setProgressColor(textColor);
    }

    private void applyTextSize()
    {
        TextView origTextView = (TextView)findViewById(R.id.original_text);
        // Pixel units are used because `getDimension` already returned the size in pixels.
        origTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); // font size set in px

        TextView loadingTextView = (TextView)findViewById(R.id.loading_text);
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); // font size set in px
    }

    public void setText(CharSequence text)
    {
        if (textSwitcher != null)
        {
            textSwitcher.setText(text);
        }

        invalidate();
    }

    public void setTextColor(int color)
    {
        textColor = color;
        applyTextColors();
    }

    public void setIsLoading(boolean isLoading)
    {
        // Always uses the constructor text, which undoes any text set through updateLoading.
        updateLoading(isLoading, text);
    }

    public void updateLoading(boolean isLoading, CharSequence buttonText)
    {
        if (spinner != null)
        {
            spinner.setVisibility(isLoading ? VISIBLE : GONE);
        }

        // The text is set in both loading and idle states.
        setText(buttonText);
    }

    public void applyTypeface(Typeface face, int style)
    {
        // Child 0 is the original text and child 1 the loading text. A null face keeps each view's
        // current typeface and applies only the style.
        View orig = textSwitcher.getChildAt(0);
        if (orig != null && orig instanceof TextView)
        {
            Typeface safeface = (face != null) ? face : ((TextView)orig).getTypeface();
            ((TextView) orig).setTypeface(safeface, style);
        }

        View loading = textSwitcher.getChildAt(1);
        if (loading != null && loading instanceof TextView)
        {
            Typeface safeface = (face != null) ? face : ((TextView)loading).getTypeface();
            ((TextView) loading).setTypeface(safeface, style);
        }
    }
}
