/*
 * Lists the contact menu actions, each carrying a selectable flag, a flag for whether it is a
 * secondary button, and a default button text resource. Constants built with only the selectable
 * flag are primary buttons and have no default text. isSelectable also needs the app-wide
 * contact_menu_selection resource to be true, so setting that resource false makes every option
 * unselectable.
 */
package com.aldevex.views;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;

public enum ContactMenuOption {
    AppFeedback(false, true, R.string.contact_app_feedback),
    AppSuggestions(false, true, R.string.app_suggestions),
    AgentRoster(true),
    BillingIssues(false, true, R.string.billing_issues),
    BookAShowing(true),
    CallAgency(false),
    CallAgent(false),
    CallOffice(false),
    Chat(false),
    ContactUs(true),
    EditProfile(false),
    EmailAgency(false),
    EmailAgent(false),
    EmailOffice(false),
    Favorites(true),
    FindAnAgent(true),
    HomeSpotter(false),
    Intercom(false, true, R.string.help_and_support),
    /**
     * The only constant that has a default text but is not marked secondary.
     */
    LaunchMatrix(false, false, R.string.contact_launch_matrix),
    Logout(false, true, R.string.logout),
    MlsCarts(true),
    MortgageCalculator(true),
    MyListings(false),
    MyListingsIdx(false),
    MyContacts(true),
    RateApp(false, true, R.string.contact_rate_app),
    SavedSearches(true),
    Search(false),
    SearchNearby(false),
    /**
     * The flag is read from AppConfig once, when the enum class is initialised. ShareApp is a
     * secondary button, selectable when chat is enabled.
     */
    ShareApp(AppConfig.getInstance().getBoolean("mraEnableChat"), true, R.string.contact_share_app),
    ShowAgentProfile(false),
    ShowContactHours(false),
    ShowEula(false, true, R.string.contact_eula),
    ShowPrivacyPolicy(false, true, R.string.contact_privacy_policy),
    ShowTermsOfUse(false, true, R.string.contact_terms_of_use),
    SmsAgent(false),
    ShowDisclosure(false, true, R.string.contact_disclosure_title),
    WebAction(false, true, R.string.web_page),
    SELECT_DEFAULT(false);

    private final boolean selectable;
    private final boolean isSecondary;
    private final int defaultButtonText;

    private ContactMenuOption(boolean selectable) {
        // -1 marks that no default text resource is set, so callers must check for it before using
        // the value as a resource id.
        this(selectable, false, -1);
    }

    private ContactMenuOption(boolean selectable, boolean isSecondary, int defaultButtonText) {
        this.selectable = selectable;
        this.isSecondary = isSecondary;
        this.defaultButtonText = defaultButtonText;
    }

    public boolean isSelectable() {
        // The resource is read on each call, not stored in the constant, so both conditions must
        // hold at the moment of the call.
        return selectable && BaseApplication.getAppResources().getBoolean(R.bool.contact_menu_selection);
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public int getDefaultButtonText() {
        return defaultButtonText;
    }
}
