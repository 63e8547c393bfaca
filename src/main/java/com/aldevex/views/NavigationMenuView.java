/*
 * Inflates a navigation menu, makes itself the click listener of each button the layout provides,
 * and tracks one selected MenuButton, posting a MenuButtonEvent on the app event bus when a
 * different button is requested. Clicks go through selectButtonForView to applySelection.
 * Programmatic callers use the selectButton overloads, which map a MenuButton to its view with
 * getButtonView and fall back to the map button. selectedButton and selectedHomeSpotterButton are
 * saved in a Bundle and replayed on restore with sticky posting, where isRestoring forces the
 * event. The agent header is filled from app preferences, and onMeasure never reports a height
 * below the tallest one recorded until maxHeight is reset.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.util.DrawableUtil;
import com.aldevex.widgets.WebImage;

public class NavigationMenuView extends FrameLayout implements View.OnClickListener {
    /**
     * Tallest height accepted by onMeasure so far. Zero lets the next pass measure normally;
     * resetMaxHeight and updateAgentInfo both zero it.
     */
    private int maxHeight;
    private View chatButton;
    private View mapButton, moreButton, homeSpotterButton;
    private View savedConsumerButton, savedMlsButton;
    private View agentContainer;
    private TextView agentName;
    private WebImage agentPicture;
    /**
     * applySelection never stores HomeSpotter or Chat here, because those two only post events;
     * setSelectedButton can store them.
     */
    private MenuButton selectedButton;
    /**
     * Copied from selectedButton on every recorded selection change; on restore it is replayed in
     * place of a saved HomeSpotter selection.
     */
    private MenuButton selectedHomeSpotterButton;
    /**
     * True only while onRestoreInstanceState calls selectButton, so applySelection posts even when
     * the button is already selected.
     */
    private boolean isRestoring;


    /**
     * shouldResetState is copied into every MenuButtonEvent built by applySelection, while
     * shouldTriggerEvent is read only when restoring, where a null saved button also counts as
     * true.
     */
    public enum MenuButton {
        AgentPicture(false, false),
        Chat(false,false),
        HomeSpotter(false, false),
        ListingDetails(false, false),
        ListingDetailsHomeSpotter(false, false),
        Map(false, true),
        More(true, true),
        SavedConsumer(true, true),
        SavedMls(true, true);

        private boolean shouldTriggerEvent;
        private boolean shouldResetState;

        private MenuButton(boolean shouldTriggerEvent, boolean shouldResetState) {
            this.shouldTriggerEvent = shouldTriggerEvent;
            this.shouldResetState = shouldResetState;
        }
    }


    public NavigationMenuView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Delegates with style 0, so initViews runs exactly once, from the three-argument constructor.
     */
    public NavigationMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * findViewById returns null for ids the layout lacks, which is why every later use of these
     * fields is null-checked.
     */
    protected void initViews(Context context) {
        inflate(context, R.layout.view_navigation_menu, this);

        mapButton = findViewById(R.id.btn_nav_menu_map);
        chatButton = findViewById(R.id.btn_nav_chat);
        moreButton = findViewById(R.id.btn_nav_menu_more);
        homeSpotterButton = findViewById(R.id.btn_nav_menu_homespotter);
        savedConsumerButton = findViewById(R.id.btn_nav_menu_saved_consumer);
        savedMlsButton = findViewById(R.id.btn_nav_menu_saved_mls);
        agentContainer = findViewById(R.id.agent_container);
        agentName = (TextView) findViewById(R.id.agent_name);
        agentPicture = (WebImage) findViewById(R.id.agent_picture);

        updateMenuVisibility();
        updateAgentInfo();
    }

    /**
     * Chat is made visible only when mraEnableChat is true; otherwise it keeps whatever visibility
     * the layout gave it.
     */
    public void updateMenuVisibility() {
        boolean isUseOnlyAgentAccess = AppConfig.getInstance().getBoolean("mraAgentAccessOnly");
        boolean isChatEnabled = AppConfig.getInstance().getBoolean("mraEnableChat");


        if (mapButton != null) {
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setOnClickListener(this);
        }

        if (savedConsumerButton != null) {
            // Agent-only access hides the consumer saved button and never attaches this listener
            // to it.
            if (isUseOnlyAgentAccess) {
                savedConsumerButton.setVisibility(View.GONE);
            } else {
                savedConsumerButton.setVisibility(View.VISIBLE);
                savedConsumerButton.setOnClickListener(this);
            }
        }

        if (savedMlsButton != null) {
            // Only the listener is set; the MLS saved button keeps its inflated visibility.
            savedMlsButton.setOnClickListener(this);
        }

        if (chatButton != null && isChatEnabled) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(this);
        }

        if (homeSpotterButton != null) {
            homeSpotterButton.setVisibility(View.VISIBLE);
            homeSpotterButton.setOnClickListener(this);
        }

        if (moreButton != null) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(this);
        }

        if (selectedButton == null) {
            selectedButton = MenuButton.Map;
        }

        selectedHomeSpotterButton = selectedButton;
        // selectedButton already equals the argument here, so applySelection treats it as already
        // selected and posts no event; it only refreshes the highlight.
        selectButton(selectedButton);
    }


    /**
     * After this, the next measure pass takes the normal path and records whatever height it is
     * offered.
     */
    public void resetMaxHeight() {
        maxHeight = 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Super state is wrapped in a Bundle with the two enums stored as Serializable;
        // onRestoreInstanceState unwraps the same keys.
        Bundle savedState = new Bundle();
        savedState.putParcelable("instanceState", super.onSaveInstanceState());
        savedState.putSerializable("selectedButton", selectedButton);
        savedState.putSerializable("selectedButtonHomeSpotter", selectedHomeSpotterButton);
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable superState= state;

        // Restore state for the View
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle)state;
            selectedHomeSpotterButton = (MenuButton)savedState.getSerializable("selectedButtonHomeSpotter");
            superState = savedState.getParcelable("instanceState");

            // Track when restoring a view so that event broadcasting can be forced. Do not use this for
            // anything else.
            isRestoring = true;
            MenuButton button = (MenuButton)savedState.getSerializable("selectedButton");
            // Example: saved Map on a freshly built view, where the constructor already selected
            // Map. wasAlreadySelected is true, but isRestoring forces a sticky event with trigger
            // false, because Map's flag is false.
            if ((button != null) && (button == MenuButton.HomeSpotter)) {
                selectButton(selectedHomeSpotterButton,
                        (selectedHomeSpotterButton == null) || selectedHomeSpotterButton.shouldTriggerEvent, true);
            } else {
                selectButton(button, (button == null) || button.shouldTriggerEvent, true);
            }
            isRestoring = false;
        }

        // Super is given the unwrapped inner state, not the Bundle.
        super.onRestoreInstanceState(superState);
    }





    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The agent picture posts its own event and never changes the selection.
        if (id == R.id.agent_picture) {
            notifyAgentPictureClicked();
        } else {
            selectButtonForView(view);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height > maxHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            maxHeight = height;
        } else {
            this.setMeasuredDimension(width, maxHeight);
        }
    }

    /**
     * Adds to the existing top padding, so calls accumulate: 8 plus 24 gives 32, and a second call
     * with 24 gives 56.
     */
    public void padAgentContainer(int top) {
        View container = (View) findViewById(R.id.agent_container);
        if( container != null ) {
            int paddingTop = container.getPaddingTop();
            paddingTop += top;

            container.setPadding(container.getPaddingLeft(), paddingTop, container.getPaddingRight(),
                    container.getPaddingBottom());
        }
    }

    /**
     * Zeroing maxHeight lets the next measure pass record the height after the header changes.
     * isInEditMode skips preferences and config in the layout editor.
     */
    public void updateAgentInfo() {
        maxHeight = 0;
        if (!isInEditMode()) {
            SharedPreferences prefs = BaseApplication.getAppPreferences();
            // A missing agentId defaults to "0", so only a stored id other than "0" counts as
            // agent mode.
            boolean isAgentMode = !"0".equals(prefs.getString("agentId", "0"));
            String agentNameString = "";
            String photo = "";

            // If we're in agent access only mode (and not a branded app) just use the agency contact
            if (AppConfig.getInstance().getBoolean("mraAgentAccessOnly") && !AgentBranding.isAppBranded()) {
                isAgentMode = false;
            }

            // Outside agent mode the name and photo stay empty, the picture loses its click
            // listener and the whole container is GONE.
            if (isAgentMode) {
                agentNameString = prefs.getString("agentName", "");
                photo = prefs.getString("agentPhoto", "");
            }


            if (agentName != null) {
                agentName.setText(agentNameString);
            }
            if (agentPicture != null) {
                agentPicture.downloadImage(photo);
                agentPicture.setOnClickListener(isAgentMode ? this : null);
            }
            if (agentContainer != null) {
                agentContainer.setVisibility(isAgentMode ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Only a TextView chat button can take a compound drawable, so any other view type is left
     * unchanged.
     */
    public void setChatIndicator(boolean indicator) {
        if ((chatButton != null) && (chatButton instanceof TextView)) {
            // Create the drawable
            Drawable normalDrawable =
                    getResources().getDrawable(R.drawable.ic_nav_menu_chat_normal);
            Drawable selectedDrawable =
                    getResources().getDrawable(R.drawable.ic_nav_menu_chat_selected);

            if (indicator) {
                // If indicator is enabled, add it to the normal and selected drawables
                int indicatorColor = getResources().getColor(R.color.indicator_color);
                // The dot is drawn onto bitmap copies of both icons, so the indicator shows
                // whether or not the button is selected.
                normalDrawable = DrawableUtil.overlayShape(getContext(),
                        DrawableUtil.toBitmap(normalDrawable),
                        indicatorColor,
                        DrawableUtil.Shape.DOT,
                        DrawableUtil.Alignment.TOP_RIGHT);
                selectedDrawable = DrawableUtil.overlayShape(getContext(),
                        DrawableUtil.toBitmap(selectedDrawable),
                        indicatorColor,
                        DrawableUtil.Shape.DOT,
                        DrawableUtil.Alignment.TOP_RIGHT);
            }

            // Build the final stateful drawable
            StateListDrawable compositeDrawable = new StateListDrawable();
            // StateListDrawable uses the first entry whose states match, so the pressed, focused
            // and selected entries must come before the empty catch-all.
            compositeDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
            compositeDrawable.addState(new int[] { android.R.attr.state_focused }, selectedDrawable);
            compositeDrawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
            // Handle views with no state (default drawable)
            compositeDrawable.addState(new int[] { }, normalDrawable);
            ((TextView)chatButton).setCompoundDrawablesWithIntrinsicBounds(
                    null, compositeDrawable, null, null);
        }
    }

    /**
     * Only removes highlights; selectedButton and selectedHomeSpotterButton keep their values.
     */
    public void clearSelection() {
        if (chatButton != null) {
            chatButton.setSelected(false);
        }
        if (mapButton != null) {
            mapButton.setSelected(false);
        }
        if (homeSpotterButton != null) {
            homeSpotterButton.setSelected(false);
        }
        if (moreButton != null) {
            moreButton.setSelected(false);
        }
        if (savedConsumerButton != null) {
            savedConsumerButton.setSelected(false);
        }
        if (savedMlsButton != null) {
            savedMlsButton.setSelected(false);
        }
    }

    /**
     * Defaults to triggering the event and a normal, non-sticky post.
     */
    public void selectButton(MenuButton button) {
        selectButton(button, true);
    }

    public void selectButton(MenuButton button, boolean shouldTriggerEvent) {
        selectButton(button, shouldTriggerEvent, false);
    }

    protected void selectButton(MenuButton button, boolean shouldTriggerEvent,
                                boolean postIsSticky) {
        // A null view covers AgentPicture, which has no button, and buttons missing from the
        // layout. In the second case the map view is highlighted while selectedButton records the
        // requested button.
        View buttonView = getButtonView(button);
        // Fall back to the map button when the button has no view
        applySelection((buttonView != null) ? buttonView : mapButton, button, shouldTriggerEvent,
                postIsSticky);
    }

    protected void selectButtonForView(View view) {
        int id = view.getId();
        // Any id not listed, including the map button's own, resolves to Map.
        MenuButton button = MenuButton.Map;
        if (id == R.id.btn_nav_menu_homespotter) {
            button = MenuButton.HomeSpotter;
        } else if (id == R.id.btn_nav_menu_more) {
            button = MenuButton.More;
        } else if (id == R.id.btn_nav_menu_saved_consumer) {
            button = MenuButton.SavedConsumer;
        } else if (id == R.id.btn_nav_menu_saved_mls) {
            button = MenuButton.SavedMls;
        } else if (id == R.id.btn_nav_chat) {
            button = MenuButton.Chat;
        }

        applySelection(view, button, true, false);
    }

    /**
     * HomeSpotter and Chat post events but leave the highlight and selectedButton unchanged.
     * Example: with More selected, tapping More again posts nothing, while tapping Chat posts
     * every time and More stays highlighted.
     */
    protected void applySelection(View view, MenuButton button, boolean shouldTriggerEvent,
                                  boolean postIsSticky) {
        if (button == MenuButton.AgentPicture) {
            notifyAgentPictureClicked();
        } else {
            // Special handling for HomeSpotter button since it is in multiple states
            boolean isSelectingHomeSpotter = button == MenuButton.HomeSpotter;
            boolean isSelectingChat = button == MenuButton.Chat;
            boolean wasAlreadySelected = (selectedButton == button);

            // If we aren't selecting HomeSpotter or Chat, then switch to requested button
            if (!isSelectingHomeSpotter && !isSelectingChat) {
                clearSelection();
                selectedButton = button;
                selectedHomeSpotterButton = selectedButton;
                if (view != null) {
                    view.setSelected(true);
                }
            }

            // If already selected, only send an event if forced
            if (!wasAlreadySelected || isRestoring) {
                // The reset flag comes from the enum constant, not from the caller.
                MenuButtonEvent event = new MenuButtonEvent(button, shouldTriggerEvent,
                        button.shouldResetState);
                // onRestoreInstanceState asks for sticky posting; clicks and the public
                // selectButton overloads post normally.
                if (postIsSticky) {
                    AppEventBus.postSticky(event);
                } else {
                    AppEventBus.postEvent(event);
                }
            }
        }
    }

    /**
     * Records and highlights without posting any event. It does nothing for a button with no view,
     * such as AgentPicture.
     */
    public void setSelectedButton(MenuButton button) {
        View view = getButtonView(button);
        if (view != null) {
            clearSelection();

            view.setSelected(true);
            selectedButton = button;
            selectedHomeSpotterButton = selectedButton;
        }
    }

    public MenuButton getLastViewForHomeSpotter() {
        return selectedHomeSpotterButton;
    }


    /**
     * Both ListingDetails variants share the map or HomeSpotter view; AgentPicture falls to
     * default and gets null.
     */
    private View getButtonView(MenuButton button) {
        View buttonView;
        switch (button) {
            case Chat:
                buttonView = chatButton;
                break;
            case HomeSpotter:
            case ListingDetailsHomeSpotter:
                buttonView = homeSpotterButton;
                break;
            case ListingDetails:
            case Map:
                buttonView = mapButton;
                break;
            case More:
                buttonView = moreButton;
                break;
            case SavedConsumer:
                buttonView = savedConsumerButton;
                break;
            case SavedMls:
                buttonView = savedMlsButton;
                break;
            default:
                buttonView = null;
                break;
        }
        return buttonView;
    }

    private void notifyAgentPictureClicked() {
        // The event asks to trigger without resetting state, and the selection is left as it was.
        AppEventBus.postEvent(new MenuButtonEvent(MenuButton.AgentPicture, true, false));
    }
}
