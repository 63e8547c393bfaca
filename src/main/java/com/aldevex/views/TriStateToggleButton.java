/*
 * Toggle button that adds one of three custom drawable states, chosen by stateIndex, so a
 * state-list drawable can show three looks. setStateIndex stores the index and forces the drawable
 * state to be rebuilt.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.aldevex.R;

public class TriStateToggleButton extends ToggleButton {

    public static final String TAG = TriStateToggleButton.class.getSimpleName();

    private static final int[] STATE_ONE = { R.attr.stateOne };
    private static final int[] STATE_TWO = { R.attr.stateTwo };
    private static final int[] STATE_THREE = { R.attr.stateThree };

    private int stateIndex;

    public TriStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Add the custom states
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        switch (stateIndex) {
            case 0:
                mergeDrawableStates(drawableState,  STATE_ONE);
                break;
            case 1:
                mergeDrawableStates(drawableState,  STATE_TWO);
                break;
            case 2:
                mergeDrawableStates(drawableState,  STATE_THREE);
                break;
        }
        return drawableState;
    }

    /**
     * refreshDrawableState makes onCreateDrawableState run again, so the new index applies at
     * once. The field starts at 0, which means stateOne.
     */
    public void setStateIndex(int stateIndex) {
        this.stateIndex = stateIndex;
        refreshDrawableState();
    }
}
