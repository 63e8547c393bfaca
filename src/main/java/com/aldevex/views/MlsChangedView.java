/*
 * Shows a short message banner that fades in, hides itself three seconds after the latest show
 * call, and posts a CountEvent when its info area is tapped. show and hide share the visible flag,
 * so repeated calls do not restart the fades, and a Handler runs the delayed hide through
 * hideRunnable.
 */
package com.aldevex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;

public class MlsChangedView extends RelativeLayout {
    private boolean visible;
    private TextView messageView;
    /**
     * Created with the constructing thread's Looper, so the delayed hide runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable hideRunnable;

    public MlsChangedView(Context context) {
        super(context, null, R.attr.mlsChangedViewStyle);
        initView(context);
    }

    public MlsChangedView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MlsChangedView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mlsChangedViewStyle);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.view_mls_changed, this);
        // show writes to this view without a null check, so the inflated layout must contain
        // text2.
        messageView = (TextView) findViewById(android.R.id.text2);

        View mlsInfo = findViewById(R.id.mls_info);
        if (mlsInfo != null) {
            mlsInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEventBus.postEvent(new CountEvent(true));
                }
            });
        }
        createHideRunnable();
    }

    private void createHideRunnable() {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
    }

    public void hide() {
        // The flag makes a second hide do nothing; the view is set GONE before the fade-out
        // starts.
        if (visible) {
            visible = false;
            setVisibility(View.GONE);
            clearAnimation();
            final Animation hideAnim = new AlphaAnimation(1, 0);
            hideAnim.setDuration(300);
            startAnimation(hideAnim);
        }
    }

    public void show(final String message) {
        // The text is replaced even when the banner is already visible, with no new fade.
        messageView.setText(message);
        if (!visible) {
            visible = true;
            setVisibility(View.VISIBLE);
            clearAnimation();
            final Animation showAnim = new AlphaAnimation(0, 1);
            showAnim.setDuration(300);
            startAnimation(showAnim);
        }
        // Removing the pending hide first restarts the timer: a show at 0 ms and another at 2000
        // ms hide the banner at 5000 ms.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000L);
    }
}
