package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aldevex.R;
import com.aldevex.events.AppEventBus;
import com.aldevex.util.Logger;

/** Status bar showing the property count, the query title and short notification messages. */
public class StatusBarView extends LinearLayout {

    /**
     * Log tag; used only when setViewListener is given an activity of the wrong type.
     */
    private static final String TAG = StatusBarView.class.getSimpleName();

    /**
     * Event that is posted to the event bus when the user presses the reset/clear button in the
     * status bar.
     */
    public class ClearEvent {
        private boolean clear;

        /**
         * reset is always the inverse of clear. Only clear is exposed, and it mirrors
         * isClearButton at click time.
         */
        public ClearEvent(boolean clear) {
            this.clear = clear;
            this.reset = !clear;
        }

        public boolean isClear() {
            return clear;
        }

        private boolean reset;
    }

    private TextView propertyCountText;
    private TextView titleText;
    private TextView resetText;
    private ViewSwitcher viewSwitcher;
    private TextView fadingMessageText;
    private Runnable hideMessageRunnable;
    private boolean isUpdating;
    private boolean hasMessage;
    private boolean isClearButton;

    private StatusBarViewListener viewListener;

    /**
     * Implemented by the hosting activity. Each click fires exactly one of the two callbacks,
     * chosen by isClearButton.
     */
    public interface StatusBarViewListener {
        void onClearClicked();

        void onResetClicked();
    }

    public StatusBarView(Context context) {
        // Both shorter constructors fall back to the statusBarStyle theme attribute.
        this(context, null, R.attr.statusBarStyle);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.statusBarStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StatusBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Own state is bundled next to the superclass state under "instanceState"; keys here must
        // match onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("propertyCount", propertyCountText.getText().toString());
        bundle.putString("titleText", titleText.getText().toString());
        bundle.putString("resetText", resetText.getText().toString());
        bundle.putString("messageText", fadingMessageText.getText().toString());
        bundle.putBoolean("isClearButton", isClearButton);
        bundle.putBoolean("isUpdating", isUpdating);
        bundle.putBoolean("hasMessage", hasMessage);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable restoredState;
        // Any state that is not a Bundle is passed straight to the superclass and leaves the
        // fields untouched.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            restoredState = bundle.getParcelable("instanceState");
            propertyCountText.setText(bundle.getString("propertyCount"));
            titleText.setText(bundle.getString("titleText"));
            resetText.setText(bundle.getString("resetText"));
            fadingMessageText.setText(bundle.getString("messageText"));
            isClearButton = bundle.getBoolean("isClearButton");
            isUpdating = bundle.getBoolean("isUpdating");
            hasMessage = bundle.getBoolean("hasMessage");
            if (hasMessage) {
                hideMessage();
            }
        } else {
            restoredState = state;
        }
        super.onRestoreInstanceState(restoredState);
    }

    private void initView(Context context) {
        // inflate widget
        inflate(context, R.layout.widget_status_bar, this);

        // grab the view switcher and set the anims
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
        // The fades apply to every switch between the status content and the message.
        viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
        viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);

        // grab the text fields
        propertyCountText = (TextView) findViewById(R.id.left_text);
        titleText = (TextView) findViewById(R.id.title_text);
        resetText = (TextView) findViewById(R.id.right_text);

        // grab the notification message text view
        fadingMessageText = (TextView) findViewById(R.id.fading_message_text);

        // set up message view switcher runnable
        hideMessageRunnable = new Runnable() {
            @Override
            public void run() {
                hideMessage();
            }
        };
        // The listener callback runs first. ClearEvent is posted afterwards with the same mode,
        // even when no listener is attached.
        resetText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewListener != null) {
                    if (isClearButton) {
                        viewListener.onClearClicked();
                    } else {
                        viewListener.onResetClicked();
                    }
                }

                // post event
                AppEventBus.postEvent(new ClearEvent(isClearButton));
            }
        });
    }

    /**
     * Method for hiding notification messages. Cancels any pending hide and switches back to the
     * status content.
     */
    public void hideMessage() {
        // Cancel first so a queued delayed hide does not fire again after a newer message is
        // shown.
        viewSwitcher.removeCallbacks(hideMessageRunnable);
        // Child 0 is the status content and child 1 the message.
        viewSwitcher.setDisplayedChild(0);
        hasMessage = false;
    }

    private void setClearButton(boolean clear, boolean fromGif) {
        // The clear label depends on whether the title came from a gif click; with clear false the
        // text is always reset_map.
        int text = fromGif ? R.string.border_clear : R.string.clear;
        resetText.setText(clear ? getContext().getString(text) : getContext().getString(R.string.reset_map));
        isClearButton = clear;
    }

    /** Method for allowing the status bar to notify a listener of button clicks and events. */
    public void setViewListener(Activity activity) {
        try {
            // If the activity does not implement the interface, the cast fails, the error is
            // logged and the previous listener is kept.
            viewListener = (StatusBarViewListener) activity;
        } catch (ClassCastException cce) {
            Logger
              .error(TAG, "Parent activity MUST implement StatusBarViewListener, unable to attach StatusBarViewListener listener to activity.");
        }
    }

    /** This sets the query title text and switches the button between clear and reset. */
    public void setTitle(CharSequence onsiteMlsNumber, boolean isFromGifClick) {
        // A null or empty title turns the button into reset; any text turns it into clear.
        setClearButton(!TextUtils.isEmpty(onsiteMlsNumber), isFromGifClick);
        titleText.setText(onsiteMlsNumber);
    }

    /** Sets the query property count string. */
    public void setPropertyCount(CharSequence propertyCount) {
        propertyCountText.setText(propertyCount);
    }

    /** Method for setting the update state of the status bar */
    public void setUpdating(boolean isUpdating) {
        // Check that we didn't already set to updating and no other message has been requested
        if (this.isUpdating != isUpdating && !hasMessage) {
            // Runs only while no timed message is showing; otherwise only the end of an update is
            // recorded. The progress message has no timeout and stays until setUpdating(false)
            // hides it.
            if (isUpdating) {
                showMessage(getResources().getString(R.string.map_progress_message), false, false);
            } else {
                hideMessage();
            }
            this.isUpdating = isUpdating;
        } else if (!isUpdating) {
            this.isUpdating = false;
        }
    }

    /**
     * Method for showing a notification message. This can be used to temporarily show a notification
     * and then remove it after a few seconds. The resulting message box behaves like a mini toast.
     * 
     * @param hideAfter hide the message again after a short delay
     * @param immediate switch to the notification message immediately
     */
    public synchronized void showMessage(CharSequence message, boolean hideAfter, boolean immediate) {
        // A null or empty message keeps the previous text but still runs the switching below.
        if (!TextUtils.isEmpty(message)) {
            fadingMessageText.setText(message);
        }
        // instead of playing super fast animation transitions, just replace what is playing with new content
        if (hasMessage) {
            // While a timed message is up, the switcher is not advanced, so only the text is
            // replaced.
            viewSwitcher.removeCallbacks(hideMessageRunnable);
            viewSwitcher.clearAnimation();
        } else if (immediate || viewSwitcher.getNextView() == viewSwitcher.getChildAt(1)) {
            viewSwitcher.setDisplayedChild(1);
        }
        // setup to hide this message
        if (hideAfter) {
            // hasMessage is set only for timed messages and cleared by the 2500 ms hide. Untimed
            // messages leave it false, so setUpdating can still hide them.
            viewSwitcher.postDelayed(hideMessageRunnable, 2500);
            hasMessage = true;
        }
    }

}
