/*
 * Container that turns a list of ChatButton models into clickable views and reports each click,
 * with its model, to a ChatButtonListener. showButtons first empties the container. Type 1 then
 * stacks one full-width tinted button per line, and type 0 packs buttons into centered horizontal
 * rows of at most two; with any other type nothing is added. Row packing measures each view
 * off-screen with the same margins and padding it will use, and relies on the container already
 * having a laid-out width.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.aldevex.R;

import java.util.List;

public class ChatButtonContainer extends LinearLayout {

    public interface ChatButtonListener {
        void onButtonClick(ChatButton chatButton);
    }

    private int buttonType;
    private LayoutInflater inflater;

    public ChatButtonContainer(Context context) {
        super(context);
        init(context);
    }

    public ChatButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        // Row packing is the default until setButtonType changes it. A new type takes effect on
        // the next showButtons call.
        this.buttonType = 0;
    }

    public void showButtons(List<ChatButton> buttons, ChatButtonListener listener) {
        clearViews();

        // type 1: one full-width button per line, type 0: buttons flowed into rows
        if (buttonType == 1) {
            int padding = (int) getResources().getDimension(R.dimen.normal_padding);
            for (int i = 0; i < buttons.size(); i++) {
                addView(createMarginedButton(buttons.get(i), padding, listener));
            }
        } else if (buttonType == 0) {
            layoutInRows(buttons, listener);
        }
    }

    public void clearButtons() {
        clearViews();
    }

    public void setButtonType(final int buttonType) {
        this.buttonType = buttonType;
    }

    public void hideAll() {
        this.setChildrenVisibility(this, false);
    }

    public void showAll() {
        this.setChildrenVisibility(this, true);
    }

    /**
     * Recurses into nested groups and toggles only leaf views, so rows stay visible while their
     * buttons are set to GONE.
     */
    private void setChildrenVisibility(ViewGroup layout, boolean isVisible) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                setChildrenVisibility((ViewGroup) child, isVisible);
            } else {
                child.setVisibility(isVisible ? VISIBLE : GONE);
            }
        }
    }

    private void layoutInRows(List<ChatButton> buttons, final ChatButtonListener listener) {
        LinearLayout row = createRow();

        // Read from the current layout. Before the first layout pass getWidth is 0, so the
        // available width is negative and every row with a child breaks, giving one button per
        // row.
        int containerWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;

        float margin = getResources().getDimension(R.dimen.chat_button_margin);

        float leftPadding;
        if (buttons.size() > 1) {
            leftPadding = getResources().getDimension(R.dimen.chat_button_padding_x_multiple);
        } else {
            leftPadding = getResources().getDimension(R.dimen.chat_button_padding_x_single);
        }

        for (int i = 0; i < buttons.size(); i++) {
            final ChatButton button = buttons.get(i);
            Button b = button.createView(this.inflater);
            // Neighbors come through createView, which returns each model's cached Button.
            // Measuring them therefore also sets the margins and padding they will have when
            // added.
            Button prev = null;
            if (i > 0) {
                ChatButton prevButton = buttons.get(i - 1);
                prev = prevButton.createView(this.inflater);
            }
            Button next = null;
            if (i + 1 < buttons.size()) {
                ChatButton nextButton = buttons.get(i + 1);
                next = nextButton.createView(this.inflater);
            }

            int width = measureButton(b, margin, leftPadding);
            int prevWidth = measureButton(prev, margin, leftPadding);
            int nextWidth = measureButton(next, margin, leftPadding);

            // A new row starts before this button in three cases: it would overflow a non-empty
            // row, the row already holds two buttons, or both neighbors exist and the next is
            // narrower than the previous. For widths 200, 180, 150 the middle button starts a new
            // row and the last joins it.
            if ((rowWidth + width > containerWidth && row.getChildCount() > 0) ||
                    row.getChildCount() == 2 ||
                    (next != null && prev != null && nextWidth < prevWidth)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
                // The int cast applies before doubling, so a margin of 8.6 gives 16. Only rows
                // followed by another row get this bottom margin.
                params.bottomMargin = (int) margin * 2;
                addView(row);
                row = createRow();
                rowWidth = 0;
            }

            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onButtonClick(button);
                    }
                }
            });

            row.addView(b);

            rowWidth += width;
        }

        if (row.getChildCount() > 0) {
            addView(row);
        }
    }

    private View createMarginedButton(final ChatButton button, final int padding, final ChatButtonListener listener) {
        // Requires the inflated layout to produce an AppCompatButton, since the tint is set
        // through its support API.
        AppCompatButton b = (AppCompatButton) button.createView(this.inflater);

        int buttonColor = button.getColor();
        // A single empty state set matches every state, so the color applies whether the button is
        // pressed, focused or disabled.
        ColorStateList backgroundState = new ColorStateList(new int[][]{new int[0]}, new int[]{buttonColor});
        b.setSupportBackgroundTintList(backgroundState);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onButtonClick(button);
                }
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.rightMargin = padding;
        params.bottomMargin = padding;
        b.setLayoutParams(params);
        return b;
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        int orientation = buttonType == 1 ? VERTICAL : HORIZONTAL;
        row.setOrientation(orientation);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        return row;
    }

    private void clearViews() {
        // Each row is emptied first so the cached Button views lose their parent and the next
        // showButtons can add them again. Adding a view that still has a parent throws.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup)child).removeAllViews();
            }
        }
        removeAllViews();
    }

    private int measureButton(Button b, float margin, float leftPadding) {
        int width = 0;
        if (b != null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) margin;
            params.rightMargin = (int) margin;
            b.setLayoutParams(params);
            b.setPadding((int) leftPadding, b.getPaddingTop(), (int) leftPadding, b.getPaddingBottom());

            b.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // Adds both side margins to the unconstrained measured width: a measured 120 with
            // margin 8.6 gives 120 + 16 = 136. A null button counts as 0.
            width = b.getMeasuredWidth() + (2 * (int) margin);
        }
        return width;
    }

}
