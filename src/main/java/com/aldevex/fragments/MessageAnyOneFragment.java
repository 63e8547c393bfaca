/*
 * Shows a one-off message dialog and counts how often it has been shown in the app preferences.
 * onStart increments the stored count once per fragment instance, guarded by markedSeen. The
 * static shouldShow lets callers decide whether to show it at all: it returns true until the count
 * reaches 3. The close button and cancelling both call dismissOrPop.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.BaseApplication;

public class MessageAnyOneFragment extends BaseDialogFragment {
    public static final String TAG = MessageAnyOneFragment.class.getSimpleName();

    public static MessageAnyOneFragment newInstance(){
        MessageAnyOneFragment fragment = new MessageAnyOneFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup containerView, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.fragment_message_any_one, containerView, false);

        if(rootView!=null) {
            //Set up close button handling
            View closeButton = rootView.findViewById(android.R.id.closeButton);
            if(closeButton!=null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOrPop();
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Cancelling (for example by tapping outside) also calls dismissOrPop, so it ends the same way
     * as the close button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismissOrPop();
    }

    /**
     * Set after the first increment so later onStart calls on the same instance, such as returning
     * from the background, do not count again.
     */
    boolean markedSeen = false;
    @Override
    public void onStart() {
        super.onStart();

        if(!markedSeen){
            incrementSeenCount();
        }
    }

    /**
     * Reads the stored count, defaulting to 0, adds one and writes it back asynchronously with
     * apply. After the third showing the stored value is 3 and shouldShow returns false.
     */
    void incrementSeenCount(){
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        int seenCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0) + 1;
        editor.putInt("fragment_messageAnyOneSeenCount", seenCount);
        editor.apply();

        markedSeen = true;
    }

    /**
     * Reads the same key that incrementSeenCount writes; counts 0, 1 and 2 allow showing, and 3 or
     * more do not.
     */
    public static boolean shouldShow(){
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        int seenCount = prefs.getInt("fragment_messageAnyOneSeenCount", 0);

        return seenCount < 3;
    }
}
