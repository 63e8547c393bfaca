/*
 * Routes the map screen's menu input to dialog fragments, to other activities or back to
 * MapActivity's own map methods. The inputs are bottom-bar buttons, contact-menu options, deep
 * links, the footer's chat and AR buttons, and widget and web actions. It shares the activity's
 * package-visible state (navigationBar, contactMenuView, mapFragment, locationHelper) and calls
 * its runSearch, refreshSearch and onSearchClicked. The bus handlers run only while MapActivity
 * keeps it registered, while onMenuButtonResult, reloadAccountViews and updateChatIndicator are
 * called directly. Chat and AR open for a result under MENU_BUTTON_REQUEST, so a button they
 * return re-enters through onMenuButtonResult.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.location.Location;
import android.util.Pair;
import android.view.View;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.auth.AgentSessionManager;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.events.ChatStatusEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.WebPageEvent;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.AgentSearchFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MyAccountDialogFragment;
import com.aldevex.fragments.OnboardingTutorialOverlayFragment;
import com.aldevex.fragments.SavedSearchesFragment;
import com.aldevex.fragments.ShareAppFragment;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.models.DeepLink;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.user.SessionManager;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.views.ContactMenuOption;
import com.aldevex.views.ContactMenuView;
import com.aldevex.views.MapFooterView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.views.UserAccountView;
import com.aldevex.widgets.NavigationBar;

import io.intercom.android.sdk.Intercom;

/**
 * The map screen's menus: the bottom bar (MenuButtonEvent), the title bar (NavigationBar), the
 * footer (FooterEvent), the contact menu's options (ContactMenuOption) and the screens they open.
 * MapActivity registers it on the event bus while it is resumed.
 */
public class MapMenus implements NavigationBar.NavigationBarListener {

    private final MapActivity activity;
    private final UserAccountView accountView;
    private final NavigationMenuView navigationMenu;
    private final MapFooterView footer;

    public MapMenus(MapActivity activity) {
        this.activity = activity;
        // Any of these views may be missing from the layout, so every use below checks for null.
        accountView = (UserAccountView) activity.findViewById(R.id.user_account_view);
        navigationMenu = (NavigationMenuView) activity.findViewById(R.id.navigation_menu);
        footer = (MapFooterView) activity.findViewById(R.id.map_footer);
        if (activity.navigationBar != null) {
            // Runs after MapActivity set itself as the listener, and sets this object instead, so
            // title-bar taps arrive here.
            activity.navigationBar.setNavigationBarListener(this);
        }
        if (accountView != null) {
            // The contact menu lives inside the account view and is stored on the activity for
            // deep links and reloads.
            activity.contactMenuView = (ContactMenuView) accountView.findViewById(R.id.contact_info_view);
        }
    }

    /** The bottom bar; restored selections that should not trigger arrive unselected. */
    public void onEventMainThread(MenuButtonEvent event) {
        // Unselected events are ignored, so restored selections open nothing.
        if (!event.isSelected()) {
            return;
        }
        // There is no default case; buttons not listed open nothing here.
        switch (event.getButton()) {
            case Map:
                // The map and the account views are mutually exclusive: each clears the back stack
                // and hides the other.
                showMap();
                break;
            case More:
                showAccount();
                break;
            case SavedConsumer:
                show(MyAccountDialogFragment.newInstance());
                break;
            case SavedMls:
                show(SavedSearchesFragment.newInstance());
                break;
            case Chat:
                openChat();
                break;
            case HomeSpotter:
                openHomeSpotter();
                break;
            case AgentPicture:
                show(AgentProfileFragment.newInstance());
                break;
        }
    }

    /** The contact menu's options that ContactMenuView posts for the screen to open. */
    public void onEventMainThread(ContactMenuOption option) {
        // Each option either opens a dialog fragment, starts another screen or runs a map action
        // on the activity.
        switch (option) {
            case AgentRoster:
            case FindAnAgent:
                show(AgentSearchFragment.newInstance());
                break;
            case Chat:
                openChat();
                break;
            case Favorites:
                show(MyAccountDialogFragment.newInstance());
                break;
            case HomeSpotter:
                openHomeSpotter();
                break;
            case Intercom:
                // Shows the Intercom messenger directly.
                Intercom.client().displayMessenger();
                break;
            case Logout:
                // The agent session is logged out only if it is active; the consumer session
                // always is. The account views are then reloaded.
                if (AgentSessionManager.isLoggedIn()) {
                    AgentSessionManager.getInstance().logout();
                }
                SessionManager.logout();
                reloadAccountViews();
                break;
            case MlsCarts:
                show(MlsCartsFragment.newInstance());
                break;
            case MortgageCalculator:
                show(MortgageCalculatorFragment.newInstance(null));
                break;
            case MyContacts:
                show(ContactsFragment.newInstance(false));
                break;
            case MyListings:
            case MyListingsIdx:
                selectMap();
                // The map is shown first, then the agent's listings run as a fixed search using
                // the agentId stored in the app preferences.
                activity.runSearch(SearchCriteriaFactory.forMyListings(
                        BaseApplication.getAppPreferences().getString("agentId", "")));
                break;
            case SavedSearches:
                show(SavedSearchesFragment.newInstance());
                break;
            case Search:
                // Does the same as the title bar's search button.
                onSearchClicked();
                break;
            case SearchNearby:
                searchNearby();
                break;
            case ShareApp:
                show(ShareAppFragment.newInstance());
                break;
            case ShowAgentProfile:
                show(AgentProfileFragment.newInstance());
                break;
            case EditProfile:
                show(EditProfileFragment.newInstance());
                break;
            default:
                break;
        }
    }

    /**
     * A deep link, sticky: a chat on-boarding step posts it, DeepLinkHandler posts one from outside
     * before it opens this screen. Opens what its path names.
     */
    public void onEventMainThread(DeepLink link) {
        // Removed first, so the sticky link is not handled again at the next registration.
        AppEventBus.removeStickyEvent(link);
        // A link without a path type is dropped after removal.
        if (link.getPathType() == null) {
            return;
        }
        switch (link.getPathType()) {
            case Tutorial:
                show(OnboardingTutorialOverlayFragment.newInstance());
                break;
            case ShareApp:
                // Delegates to the contact menu, which opens the share option as if tapped.
                if (activity.contactMenuView != null) {
                    activity.contactMenuView.activateOption(ContactMenuOption.ShareApp);
                }
                break;
            case Menu:
                // The Menu path selects the More button, which shows the account view.
                onContactClicked();
                break;
            case ChatConversation:
            case ChatMessage:
                openChat();
                break;
            case ListingDetail:
                DeepLinkHandler.openDeepLink(link);
                break;
            default:
                // Any other path returns to the map.
                selectMap();
                break;
        }
    }

    /** Disclosure, EULA, privacy, terms and web actions of the contact menu. */
    public void onEventMainThread(WidgetActionEvent event) {
        // The whole event travels as the widgetAction extra to the action screen.
        Intent intent = new Intent(activity, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", event);
        activity.startActivity(intent);
    }

    public void onEventMainThread(WebPageEvent event) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("com.aldevex.URL", event.getUrl());
        activity.startActivity(intent);
    }

    /** The footer's chat and AR buttons (MapActivity switches map and list and draws). */
    public void onEventMainThread(MapFooterView.FooterEvent event) {
        // Only chat and AR are handled here; MapActivity handles the footer's other buttons.
        if (event.getButtonType() == MapFooterView.ButtonType.Chat) {
            openChat();
        } else if (event.getButtonType() == MapFooterView.ButtonType.HomeSpotter) {
            openHomeSpotter();
        }
    }

    public void onEventMainThread(ChatStatusEvent event) {
        updateChatIndicator();
    }

    public void onEventMainThread(ChatManager.ConversationsChangedEvent event) {
        updateChatIndicator();
    }

    void updateChatIndicator() {
        // One unread check drives both the navigation menu's indicator and the footer's chat icon.
        boolean unread = ChatManager.getInstance().hasUnreadMessages();
        if (navigationMenu != null) {
            navigationMenu.setChatIndicator(unread);
        }
        if (footer != null) {
            footer.updateChatIcon(unread);
        }
    }

    /** Reloads the views that follow the signed-in account (after Log out or a sign-in). */
    void reloadAccountViews() {
        // The contact menu reloads its options, which differ between signed-in and signed-out
        // accounts.
        if (activity.contactMenuView != null) {
            activity.contactMenuView.loadContactMenu();
        }
        if (navigationMenu != null) {
            navigationMenu.updateAgentInfo();
        }
    }

    /**
     * A bottom-bar button returned by a screen this one started (AR, chat, listing details). It
     * arrives before onResume registers this on the bus, so it is handled here directly.
     */
    void onMenuButtonResult(Intent data) {
        // A result without the extra, or without data, leaves everything unchanged.
        NavigationMenuView.MenuButton button = data != null
                ? (NavigationMenuView.MenuButton) data.getSerializableExtra("navigationMenuButton") : null;
        if (button != null) {
            if (navigationMenu != null) {
                // The navigation menu's selection is set first, so the bar matches the screen the
                // handler then opens.
                navigationMenu.setSelectedButton(button);
            }
            onEventMainThread(new MenuButtonEvent(button, true, false));
        }
    }

    /** The title bar's breadcrumb: a title shows back mode, none the drawer mode. */
    void showBreadcrumb(CharSequence text, int resId) {
        NavigationBar bar = activity.navigationBar;
        if (bar != null) {
            // A non-empty text is preferred over the resource id; a resId of 0 or less with no
            // text shows drawer mode.
            if (text != null && text.length() > 0) {
                bar.setBackNavigation(text.toString());
            } else if (resId > 0) {
                bar.setBackNavigation(resId);
            } else {
                bar.showDrawerMode();
            }
        }
    }

    @Override
    public void onContactClicked() {
        // The title bar's contact button shows the account view through the More button.
        if (navigationMenu != null) {
            navigationMenu.selectButton(NavigationMenuView.MenuButton.More);
        }
    }

    /** The title bar's back tap. */
    @Override
    public void getInputView() {
        // Pops one back-stack entry; when there is nothing to pop, it returns to the map.
        if (!FragmentUtil.popBackStack(activity.getFragmentManager())) {
            selectMap();
        }
    }

    @Override
    public void onTitleChanged(CharSequence title, CharSequence subtitle) {
    }

    @Override
    public void onSearchClicked() {
        // Forwards to the activity, which opens or reuses the filter screen.
        activity.onSearchClicked();
    }

    private void show(BaseDialogFragment fragment) {
        // Every menu screen opens as a dialog fragment through FragmentUtil with no shared-element
        // pairs.
        FragmentUtil.showFragment(activity.getFragmentManager(), fragment, new Pair[0]);
    }

    void selectMap() {
        // With a navigation menu the selection goes through its Map button; without one the map is
        // shown directly.
        if (navigationMenu != null) {
            navigationMenu.selectButton(NavigationMenuView.MenuButton.Map);
        } else {
            showMap();
        }
    }

    private void showMap() {
        // Closes every open dialog fragment before showing the map.
        FragmentUtil.popAllBackStack(activity.getFragmentManager());
        if (accountView != null) {
            accountView.setVisibility(View.GONE);
        }
        setMapVisible(true);
    }

    private void showAccount() {
        // Closes every dialog fragment, then swaps the map area for the account view.
        FragmentUtil.popAllBackStack(activity.getFragmentManager());
        setMapVisible(false);
        if (accountView != null) {
            accountView.setVisibility(View.VISIBLE);
        }
    }

    /** The map and list area (the footer switches between the two inside it). */
    private void setMapVisible(boolean visible) {
        View map = activity.findViewById(R.id.map_fragment_container);
        // Hides the container's parent, which holds both the map and the list, so the list is
        // hidden as well.
        if (map != null && map.getParent() instanceof View) {
            ((View) map.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void openChat() {
        // Tablets get the tablet chat container.
        Intent intent = new Intent(activity, BaseApplication.isTablet()
                ? ChatContainerTabletActivity.class : ChatContainerActivity.class);
        // Started for a result so a bottom-bar button it returns reaches onMenuButtonResult.
        activity.startActivityForResult(intent, MapActivity.MENU_BUTTON_REQUEST);
    }

    private void openHomeSpotter() {
        activity.startActivityForResult(new Intent(activity, HomeSpotterActivity.class), MapActivity.MENU_BUTTON_REQUEST);
    }

    /** Moves the map to the device's last known location, which searches there. */
    private void searchNearby() {
        // Shows the map first so the search result is visible.
        selectMap();
        try {
            Location location = activity.locationHelper != null ? activity.locationHelper.getLastKnownLocation() : null;
            if (location != null && activity.mapFragment != null) {
                activity.mapFragment.showLocation(location.getLatitude(), location.getLongitude());
                // Searches explicitly, because onMapMoved re-searches only user-triggered moves.
                activity.refreshSearch();
            }
        } catch (Exception e) {
            // Any failure, including a denied location permission, is shown as a non-fatal error.
            activity.showError(e.getMessage(), false);
        }
    }
}
