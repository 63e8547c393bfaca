/*
 * Runs the footer bar under a map. It holds map and list switch buttons, a chat or draw button, a
 * spot button and rows of draw-tool buttons, and it reports clicks as FooterEvent posts on
 * AppEventBus, several also logged to analytics. The view keeps its own visibility state:
 * showMapOrList shows whichever of the map and list buttons is not the current mode.
 * toggleDrawTools flips the draw button's selection and swaps the main button bar for the
 * apply/cancel row, and showDrawClearButtons replaces that row with list/clear after apply.
 * initView wires every listener and then starts in map mode without posting an event.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.util.DrawableUtil;

public class MapFooterView extends RelativeLayout {
    public static enum ButtonType {Chat, CommuteTime, Draw, HomeSpotter, List, Map}

    public static enum DrawType {Apply, Cancel, Clear, List}

    View mapButton;
    View listButton;
    View drawButton;
    View chatButton;

    /**
     * Static label used to tell which mode the draw-tool list button shows; each initView
     * overwrites it.
     */
    static String mapLabel;

    /**
     * Read once per instance; it decides whether the chat button or the draw button is shown,
     * never both.
     */
    boolean chatEnabled;

    /**
     * Event payload posted on the bus. Each constructor sets only one of buttonType and drawType
     * and leaves the other null, so subscribers must check which getter returns a value.
     */
    public class FooterEvent {
        private ButtonType buttonType;
        private DrawType drawType;
        private View view;

        public FooterEvent(View view, ButtonType type) {
            this.view = view;
            buttonType = type;
        }

        public FooterEvent(View view, DrawType type) {
            this.view = view;
            drawType = type;
        }

        public ButtonType getButtonType() {
            return buttonType;
        }

        public DrawType getDrawType() {
            return drawType;
        }

        public View getView() {
            return view;
        }
    }

    public MapFooterView(final Context context) {
        this(context, null);
    }

    public MapFooterView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapFooterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.view_map_footer_bar, this);
        mapLabel = getResources().getString(R.string.map);
        chatEnabled = AppConfig.getInstance().getBoolean("mraEnableChat");

        setupButtons();
        setupDrawToolButtons();
        // Starts in map mode: the map button is hidden and the list button shown, and the null
        // view means no Map event is posted.
        showMapOrList(null, true);
    }

    private void setupButtons() {
        mapButton = findViewById(R.id.btn_footer_map);
        if (mapButton != null) {
            mapButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapOrList(v, true);
                }
            });
        }

        listButton = findViewById(R.id.btn_footer_list);
        if (listButton != null) {
            listButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMapOrList(v, false);
                    HsAnalytics.logEvent("list", "open list", "from map");
                }
            });
        }

        chatButton = findViewById(R.id.btn_footer_chat);
        if (chatButton != null) {
            chatButton.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
            chatButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEventBus.postEvent(new FooterEvent(v, ButtonType.Chat));
                }
            });
        }

        drawButton = findViewById(R.id.btn_footer_draw);
        if (drawButton != null) {
            drawButton.setVisibility(chatEnabled ? View.GONE : View.VISIBLE);
            drawButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is flipped before the event is posted, so subscribers that
                    // read isDrawSelected see the new state.
                    toggleDrawTools(v);
                    AppEventBus.postEvent(new FooterEvent(v, ButtonType.Draw));
                    HsAnalytics.logEvent("draw tool", "open circle draw");
                }
            });
        }

        final View homeSpotterButton = findViewById(R.id.btn_footer_home_spotter);
        if (homeSpotterButton != null) {
            homeSpotterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEventBus.postEvent(new FooterEvent(v, ButtonType.HomeSpotter));
                    HsAnalytics.logEvent("augmented reality", "open spot", "from map");
                }
            });
        }
    }

    private void setupDrawToolButtons() {
        final View drawToolCancel = findViewById(R.id.btn_draw_tool_cancel);
        if (drawToolCancel != null) {
            drawToolCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel and clear close the tools through the draw button rather than v,
                    // which restores its selection and the button bar. If the draw button is
                    // missing, toggleDrawTools hides the whole footer.
                    toggleDrawTools(drawButton);
                    AppEventBus.postEvent(new FooterEvent(v, DrawType.Cancel));
                    HsAnalytics.logEvent("draw tool", "cancel draw tool");
                }
            });
        }

        final View drawToolApply = findViewById(R.id.btn_draw_tool_apply);
        if (drawToolApply != null) {
            drawToolApply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDrawClearButtons();
                    AppEventBus.postEvent(new FooterEvent(v, DrawType.Apply));
                    HsAnalytics.logEvent("draw tool", "apply draw tool");
                }
            });
        }

        final View drawToolList = findViewById(R.id.btn_draw_tool_list);
        if (drawToolList != null) {
            drawToolList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to true when the button is not a TextView; for a TextView, true
                    // only when its label equals the map label, ignoring case.
                    boolean isList = true;
                    if (v instanceof TextView) {
                        String buttonLabel = (String) ((TextView) v).getText();
                        isList = mapLabel.equalsIgnoreCase(buttonLabel);
                    }
                    AppEventBus.postEvent(new FooterEvent(v, DrawType.List));
                    // isList is passed as showMap, so true hides the map button and shows the list
                    // button. No Map or List ButtonType event follows, because showMapOrList gets
                    // a null view.
                    setListMode(isList);
                }
            });
        }

        final View drawToolClear = findViewById(R.id.btn_draw_tool_clear);
        if (drawToolClear != null) {
            drawToolClear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawTools(drawButton);
                    AppEventBus.postEvent(new FooterEvent(v, DrawType.Clear));
                }
            });
        }
    }

    public void updateChatIcon(boolean withIndicator) {
        // Only a TextView can carry the top compound drawable that is swapped below; instanceof is
        // also false for null.
        if (chatButton == null || !(chatButton instanceof TextView)) {
            return;
        }

        Drawable drawable;
        if (withIndicator) {
            // The dot is painted onto a bitmap of the current top drawable, at its top right, in
            // the indicator colour.
            final Drawable drawableBase = DrawableUtil.findDrawable(chatButton, DrawableUtil.Alignment.TOP);
            drawable = DrawableUtil.overlayShape(getContext(), DrawableUtil.toBitmap(drawableBase),
                                                 ContextCompat.getColor(getContext(), R.color.indicator_color),
                                                 DrawableUtil.Shape.DOT, DrawableUtil.Alignment.TOP_RIGHT);
        } else {
            // Without the indicator, the plain chat icon resource is put back.
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_map_footer_chat);
        }
        if (drawable != null) {
            ((TextView) chatButton).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isDrawSelected() {
        return drawButton != null && drawButton.isSelected();
    }

    public void setListMode(boolean isList) {
        showMapOrList(null, isList);
    }

    public void setDrawMode(boolean isDraw) {
        if (drawButton != null) {
            // Sets the opposite state because toggleDrawTools flips it. setDrawMode(true) sets
            // false, and the toggle makes it true and opens the draw tools; setDrawMode(false)
            // ends deselected with the main button bar shown.
            drawButton.setSelected(!isDraw);
        }
        toggleDrawTools(drawButton);
    }

    void showMapOrList(final View button, boolean showMap) {
        if (mapButton != null) {
            // showMap true means the map is on screen, so the map button hides and the list button
            // appears; false does the reverse.
            mapButton.setVisibility(showMap ? View.GONE : View.VISIBLE);
        }
        if (listButton != null) {
            listButton.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }
        if (button != null) {
            // Callers that pass null, as initView and setListMode do, switch the buttons without
            // posting an event.
            AppEventBus.postEvent(new FooterEvent(button, showMap ? MapFooterView.ButtonType.Map : MapFooterView.ButtonType.List));
        }
    }

    void toggleDrawTools(final View v) {
        if (v != null) {
            // The state before the flip decides the layout. When opening (was unselected), the
            // apply/cancel row becomes visible, list/clear is gone, and the main bar turns
            // INVISIBLE so it keeps its space. When closing, both tool rows are gone and the main
            // bar is visible again.
            final boolean selected = v.isSelected();
            v.setSelected(!selected);
            View drawToolButtons = findViewById(R.id.draw_tool_apply_cancel_buttons);
            if (drawToolButtons != null) {
                drawToolButtons.setVisibility(selected ? View.GONE : View.VISIBLE);
            }
            drawToolButtons = findViewById(R.id.draw_tool_list_clear_buttons);
            if (drawToolButtons != null) {
                drawToolButtons.setVisibility(View.GONE);
            }
            drawToolButtons = findViewById(R.id.button_bar);
            if (drawToolButtons != null) {
                drawToolButtons.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // A null view hides the whole footer.
            setVisibility(View.GONE);
        }
    }

    void showDrawClearButtons() {
        final View clearButtons = findViewById(R.id.draw_tool_list_clear_buttons);
        final View applyButtons = findViewById(R.id.draw_tool_apply_cancel_buttons);

        // If either row is missing from the layout, the whole footer is hidden instead.
        if (clearButtons != null && applyButtons != null) {
            applyButtons.setVisibility(View.GONE);
            clearButtons.setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
