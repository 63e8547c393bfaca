/*
 * Runs chat on-boarding: it seeds a placeholder chat user when there is none or the "newUser"
 * extra forces a reset, then hosts an OnBoardingFragment for the direct conversation. The static
 * builders write the same extra keys that onCreate reads back. The back key goes first to the
 * fragment. If the fragment does not consume it, the activity cancels with RESULT_CANCELED when
 * allowCancellation is set, or else sends the task to the background. On tablets a keyboard helper
 * watches the fragment container between onStart and onStop.
 */
package com.aldevex.activities;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.OnBoardingFragment;
import com.aldevex.util.KeyboardHelper;

public class ChatOnBoardingActivity extends BaseActivity implements BaseDialogFragment.DialogHostListener {

    KeyboardHelper layoutHelper;
    FrameLayout actionSheetContainer;
    boolean allowCancellation;

    /**
     * The keys must match those read in onCreate: "nextAction" as a parcelable, "nextValue" and
     * "allowCancellation".
     */
    public static Bundle createArguments(OnBoardingAction nextAction, String nextValue, boolean allowCancellation) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("nextAction", nextAction);
        arguments.putString("nextValue", nextValue);
        arguments.putBoolean("allowCancellation", allowCancellation);
        return arguments;
    }

    /**
     * Sets only "newUser", so onCreate then sees no next action, a null value and cancellation
     * off.
     */
    public static Bundle createNewUserArguments(boolean newUser) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("newUser", newUser);
        return arguments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_on_boarding);

        // Layout helper is used for the chat message fragment
        if (BaseApplication.isTablet()) {
            layoutHelper = new KeyboardHelper(this, findViewById(R.id.fragment_container));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            final SpannableString title = new SpannableString(String.format("%s %s", getString(R.string.with), getString(R.string.homespotter_user)));
            // The italic span always covers the first four characters of the formatted string,
            // whatever the length of the localized R.string.with.
            title.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            setSupportActionBar(toolbar);
            // The title and subtitle are set in a posted runnable, so they apply on a later pass
            // of the toolbar's message queue, after setSupportActionBar.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(R.string.chat_title);
                        getSupportActionBar().setSubtitle(title);
                    }
                }
            });
        }

        actionSheetContainer = (FrameLayout)findViewById(R.id.action_sheet_container);

        // allowCancellation is read from the intent on every creation, so it survives recreation.
        allowCancellation = getIntent().getBooleanExtra("allowCancellation", false);
        // Only a fresh creation adds the fragment; after recreation the fragment manager restores
        // it under OnBoardingFragment.TAG, which onBackPressed relies on.
        if (savedInstanceState == null) {
            // Start with the on boarding fragment
            OnBoardingAction nextAction = getIntent().hasExtra("nextAction") ? (OnBoardingAction) getIntent().getParcelableExtra("nextAction") : null;
            String nextValue = getIntent().hasExtra("nextValue") ? getIntent().getStringExtra("nextValue") : null;
            ChatManager chatManager = ChatManager.getInstance();
            boolean forceReset = getIntent().hasExtra("newUser") ? getIntent().getBooleanExtra("newUser", false) : false;
            // A missing current user, or a forced reset, installs the "on-boarding" participant
            // before the direct conversation is fetched for the fragment.
            if (chatManager.getCurrentUser() == null || forceReset) {
                chatManager.setCurrentUser(new ChatParticipant("on-boarding", ""));
            }
            OnBoardingFragment fragment = OnBoardingFragment.newInstance(ChatManager.getInstance().getDirectConversation(), false, nextAction, nextValue);
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, OnBoardingFragment.TAG)
                    .commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar is tinted only on phones running Lollipop or later.
            if (!BaseApplication.isTablet()) {
                // Tint the status bar if on a phone
                tintStatusBar(ContextCompat.getColor(this, R.color.primary_color_selected));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start listening for when the keyboard is shown
        if (layoutHelper != null) {
            layoutHelper.attachLayoutListener();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop listening for when the keyboard is shown
        if (layoutHelper != null) {
            layoutHelper.detachLayoutListener();
        }
    }

    /**
     * Overridden with no body and no super call, so whatever BaseActivity does here is skipped for
     * this screen.
     */
    @Override
    protected void ensureLoggedIn() {
        // Unused
    }

    @Override
    public void onFragmentDetached() {
        // The action sheet container is hidden only when it holds no fragment, or its fragment is
        // no longer added.
        Fragment attachmentContainer = getFragmentManager().findFragmentById(R.id.action_sheet_container);
        if (attachmentContainer == null || !attachmentContainer.isAdded()) {
            // Attachment menu is not shown, hide the action sheet container
            actionSheetContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        OnBoardingFragment fragment = (OnBoardingFragment)getFragmentManager().findFragmentByTag(OnBoardingFragment.TAG);

        // The fragment is used without a null check, so it must exist under its tag; true from
        // onBackKeyPressed means it handled the key.
        if (!fragment.onBackKeyPressed()) {
            if (allowCancellation) {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onFragmentAttached() {
        // Not to be implemented by this activity
    }
}
