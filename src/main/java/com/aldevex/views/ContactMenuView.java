/*
 * Builds a scrollable side menu from a configuration Bundle, fills in its agent and office
 * details, and turns button taps into actions. `loadContactMenu` drives setup: it picks a menu
 * Bundle with `selectMenuBundle`, inflates its layout, registers each configured button in
 * `buttonParameters` through `setupButtons`, then applies account mode, selection, logo, office
 * and agent details in that order. Taps reach `onClick`, which looks up the button's Bundle by
 * view id and passes it to `handleButtonAction`. That method tracks the single selected option and
 * dispatches to one action method per option. Most action methods post the option to
 * `AppEventBus`, while some place a call, send an email or open a dialog themselves.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.BaseActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.fragments.FeedbackFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.models.ShareMessages;
import com.aldevex.tasks.ShareInfoTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.Logger;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.RateAppDialog;
import com.aldevex.widgets.WebImage;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * A ScrollView that is its own click listener for every registered menu button, so all taps funnel
 * into `onClick`.
 */
public class ContactMenuView extends ScrollView implements View.OnClickListener
{
    private static final String TAG = ContactMenuView.class.getSimpleName();

    /**
     * Whether the reduced "my account" button set is shown; it only changes inside `setAgentMode`
     * and survives through saved instance state.
     */
    boolean myAccountMenu;
    /**
     * The option of the currently highlighted button, or null; `handleButtonAction` compares
     * against it to ignore repeated taps on an already selected option.
     */
    ContactMenuOption selectedOption;
    /**
     * The view currently in the selected state, kept so `setSelectedButton` can clear it before
     * selecting another.
     */
    View selectedButton;
    /**
     * Maps a button view id to the configuration Bundle it was set up from. It holds only buttons
     * that `setupButton` made visible and clickable, and it is null until the first `setupButtons`
     * call.
     */
    SparseArray<Bundle> buttonParameters;
    /**
     * Extra top padding for the contact list, remembered so a later reload can reapply it to
     * freshly inflated views.
     */
    int contactListOffset = 0;
    String agentId;
    String agentName;
    /**
     * The share-info request in flight, if any, kept so `shareApp` can check it before starting
     * another.
     */
    ShareInfoTask shareRequest;

    /**
     * Uses the theme attribute as the default style so XML and code construction get the same
     * styling.
     */
    public ContactMenuView(Context context)
    {
        this(context, null, R.attr.contactInfoViewStyle);
    }

    public ContactMenuView(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.contactInfoViewStyle);
    }

    /**
     * Builds the whole menu during construction, so the view is populated before it is attached.
     * Field initializers have already run by the time `loadContactMenu` executes.
     */
    public ContactMenuView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        loadContactMenu();
    }

    /**
     * May be called again to rebuild the menu after branding or account data changes. If no menu
     * Bundle is configured, nothing is removed or inflated, and the previous views stay.
     */
    public void loadContactMenu()
    {
        // Load user data from preferences
        SharedPreferences prefs = BaseApplication.getAppPreferences();
        // A null agent id means no agent is set. `setupButton` and the Find an Agent logic below
        // test for this.
        agentId = prefs.getString("agentId", null);
        agentName = prefs.getString("agentName", "");

        // Determine which contact menu to use depending on branding, if any
        AppConfig appConfig = AppConfig.getInstance();
        // Chooses between the branded and the default menu Bundle; see `selectMenuBundle` for the
        // rules.
        Bundle menuBundle = selectMenuBundle(appConfig);
        if (menuBundle != null)
        {
            // Inflate layout with correct included sub-layout
            removeAllViews();
            // Old views are removed first so repeated loads replace the layout instead of stacking
            // a second copy inside the ScrollView.
            inflateMenuLayout(menuBundle);

            // Determine whether to show equal housing icon
            boolean showEqualHousing = menuBundle.getBoolean("mraShowEqualHousingIcon");
            // Not every layout contains this icon, so a missing view is skipped rather than
            // treated as an error.
            View v = findViewById(R.id.equal_housing_icon);
            if (v != null)
            {
                v.setVisibility(showEqualHousing ? VISIBLE : GONE);
            }

            // Set up contact list padding if needed
            if (contactListOffset != 0)
            {
                // The newly inflated list lacks the padding marker tag, so the remembered offset
                // is applied again here.
                setContactListOffset(contactListOffset);
            }
            // Must run before `setAgentMode`, because that method iterates `buttonParameters`,
            // which stays null until `setupButtons` creates it.
            setupButtons(menuBundle);

            // Apply the account menu mode
            setAgentMode(myAccountMenu);

            // Re-select the same button if we had a selection
            if (selectedOption != null)
            {
                // Runs after button setup because `selectMatchingButton` only picks buttons that
                // are currently VISIBLE; no action is published, only the highlight is restored.
                selectMatchingButton(selectedOption, false);
            }

            // Setup app and/or agent logo
            updateLogo();

            // Office information
            Bundle officeInfo = menuBundle.getBundle("officeInfo");
            // Office details are applied after `updateLogo` because `setOfficeInfo` can override
            // the logo's visibility based on the current MLS data.
            if (officeInfo != null && appConfig.isFeatureEnabled("mraOfficeBrandingEnabled"))
            {
                setOfficeInfo(officeInfo);
            }

            // Agent information
            Bundle agentInfo = menuBundle.getBundle("agentInfo");
            if (agentInfo != null)
            {
                // Agent views and their texts are filled from stored preferences, using the view
                // ids the info Bundle provides.
                populateAgentInfo(prefs, agentInfo);
            }

            // With office branding and a known agent, show either the agent header or the Find an Agent button
            if( appConfig.isFeatureEnabled("mraOfficeBrandingEnabled") &&  null != agentId )
            {
                // Passes true when the agent's office is not the branded one.
                // `setFindAgentVisibility` then hides both the agent header and the Find an Agent
                // button; false shows both.
                setFindAgentVisibility( ! AgentBranding.isAgentOffice() );
            }
        }
    }

    /**
     * Wraps the superclass state in a Bundle together with account mode, selection and button
     * parameters, so they survive recreation.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putBoolean("isMyAccountMenu", myAccountMenu);
        state.putSerializable("currentSelectionType", selectedOption);
        state.putSparseParcelableArray("contactButtonParameters", buttonParameters);
        return state;
    }

    /**
     * Unwraps the Bundle from `onSaveInstanceState` and hands only the inner superclass state to
     * ScrollView. Any other Parcelable is passed through unchanged. Restoring only assigns the
     * fields; it does not re-run `setAgentMode` or reselect a button.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable)
    {
        if(parcelable instanceof Bundle)
        {
            Bundle state = (Bundle) parcelable;
            parcelable = state.getParcelable("instanceState");
            myAccountMenu = state.getBoolean("isMyAccountMenu");
            selectedOption = (ContactMenuOption) state.getSerializable("currentSelectionType");
            buttonParameters = state.getSparseParcelableArray("contactButtonParameters");
        }
        super.onRestoreInstanceState(parcelable);
    }

    /**
     * Pads the contact list view at most once per inflated layout, marking it with a tag. The
     * offset is stored even when the list view is missing, so the next `loadContactMenu` can apply
     * it.
     */
    public void setContactListOffset(int offset)
    {
        View v = findViewById(R.id.contact_list);
        if (v != null && !"paddingAdded".equals(v.getTag()))
        {
            // The padding is based on this ScrollView's own padding, not the list's. For example,
            // with a top padding of 8 px and an offset of 48, the list gets 56 px of top padding.
            v.setPadding(
                    getPaddingLeft(),
                    getPaddingTop() + offset,
                    getPaddingRight(),
                    getPaddingBottom());
            v.setTag("paddingAdded");
        }
        contactListOffset = offset;
    }

    /**
     * Returns the branded menu only when the app is agent-branded, the config is not the default
     * branding, and a branded Bundle exists. Otherwise it returns the default Bundle, which may be
     * null.
     */
    protected Bundle selectMenuBundle(AppConfig appConfig)
    {
        Bundle menuBundle = null;

        // Try app-branded menu first
        if (AgentBranding.isAppBranded() && !appConfig.isDefaultBranding())
        {
            menuBundle = appConfig.getBundle("mraContactMenuBranded");
            if (menuBundle != null)
            {
                return menuBundle;
            }
        }

        // Default menu
        menuBundle = appConfig.getBundle("mraContactMenu");
        return menuBundle;
    }

    /**
     * A `menuLayout` of 0 means the Bundle gave no layout, because `getInt` returns 0 for a
     * missing key. The fallback layout then depends on branding.
     */
    protected ViewGroup inflateMenuLayout(Bundle menuBundle)
    {
        int menuLayout = menuBundle.getInt("menuLayout");
        if (menuLayout == 0)
        {
            if (AgentBranding.isAppBranded())
            {
                menuLayout = R.layout.contact_menu_agent;
            }
            else
            {
                menuLayout = R.layout.contact_menu;
            }
        }

        // Inflating with this view as root attaches the layout to the ScrollView and returns the
        // root itself.
        return (ViewGroup) inflate(getContext(), menuLayout, this);
    }

    protected void setupButtons(Bundle menuBundle)
    {
        // A fresh map discards registrations from any earlier load, so old view ids no longer
        // receive actions.
        buttonParameters = new SparseArray<>();
        ArrayList<Bundle> buttonList = menuBundle.getParcelableArrayList("buttonList");
        if (buttonList != null)
        {
            for (Bundle buttonBundle : buttonList)
            {
                // Each button is set up inside its own try, so one bad entry is logged and the
                // remaining buttons are still processed.
                try
                {
                    setupButton(buttonBundle);
                }
                catch (Exception e)
                {
                    Logger.logErrorWithCause(TAG, "Error setting up contact menu buttons", e);
                }
            }
        }
    }

    /**
     * Reads one button's configuration and decides whether it is hidden or shown and registered.
     * Only buttons that end in the final branch get a click listener and an entry in
     * `buttonParameters`.
     */
    private void setupButton(Bundle buttonBundle)
    {
        int buttonId = buttonBundle.getInt("buttonId");
        boolean isHidden = buttonBundle.getBoolean("isHidden");
        String buttonType = buttonBundle.getString("buttonFunction");
        String buttonTitle = buttonBundle.getString("buttonTitle");
        String buttonSubTitle = buttonBundle.getString("buttonSubTitle");
        View button;
        try
        {
            // An unknown function name throws IllegalArgumentException, caught below. A missing
            // name makes `Enum.valueOf` throw NullPointerException, which reaches the catch in
            // `setupButtons`.
            ContactMenuOption functionType = ContactMenuOption.valueOf(buttonType);
            // Secondary options have no view in the layout and are built in code; primary options
            // must already exist under their configured id.
            if (functionType.isSecondary())
            {
                button = createSecondaryButton(buttonBundle, functionType);
            }
            else
            {
                // If the layout has no view with this id, `button` is null and the entry is
                // silently skipped.
                button = findViewById(buttonId);
            }

	        // Check if button is supported and/or needs to be set up
            if (button != null)
            {
                // Hide call button without telephony support
                if (functionType == ContactMenuOption.CallAgency && !PhoneUtils.hasTelephony())
                {
                    // Hidden buttons take no listener and are not registered, so `setAgentMode`
                    // and `onClick` never touch them. The first matching branch wins, so the later
                    // `isHidden` check does not apply here.
                    button.setVisibility(GONE);
                }

                // Hide Find an Agent button when an agent is already set
                else if (functionType == ContactMenuOption.FindAnAgent && !TextUtils.isEmpty(agentId) && !AgentBranding.isAgentOffice())
                {
                    // Runs only when a non-empty agent id is stored and the agent is not the
                    // office agent.
                    button.setVisibility(GONE);

                    // A selection pointing at a now-hidden button is dropped, so later reselection
                    // does not target it.
                    if (selectedOption == ContactMenuOption.FindAnAgent)
                    {
                        clearSelection();
                    }
                }

                // Hide the share button when IDX is disabled
                else if (functionType == ContactMenuOption.ShareApp
                         && AppConfig.getInstance().isFeatureEnabled("mraDisableIdx"))
                {
                    button.setVisibility(GONE);
                }

                else if (!isHidden)
                {
                    // Text is only applied to TextView subclasses such as Button; other views keep
                    // their layout content.
                    if (button instanceof TextView)
                    {
                        if (!TextUtils.isEmpty(buttonTitle))
                        {
                            ((TextView) button).setText(buttonTitle);
                        }
                        if (!TextUtils.isEmpty(buttonSubTitle))
                        {
                            // Replaces the text just set with a two-part spannable. An empty title
                            // falls back to the view's existing text.
                            setTitleWithSubtitle((TextView) button, buttonTitle, buttonSubTitle);
                        }
                    }

                    // Forced VISIBLE because secondary buttons are created GONE and layout buttons
                    // may start hidden.
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener(this);
                    // Registered under the configured id, which `onClick` uses to find this Bundle
                    // again.
                    buttonParameters.put(buttonId, buttonBundle);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Joins title and subtitle with a space and colours everything after the title with the light
     * text colour.
     */
    void setTitleWithSubtitle(TextView button, String title, String subtitle)
    {
        if (TextUtils.isEmpty(title))
        {
            title = button.getText().toString();
        }
        String formattedText = title + " " + subtitle;

        int subTextColor = ContextCompat.getColor(getContext(), R.color.default_text_light_color);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(subTextColor);
        SpannableString spannableString = new SpannableString(formattedText);
        // The span starts at the title length, so the separating space is included. For example,
        // "Call" plus "(9-5)" gives "Call (9-5)", and the span covers indices 4 to 10.
        spannableString.setSpan(colorSpan, title.length(), formattedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        button.setText(spannableString);
    }

    /**
     * Creates a styled single-line Button for a secondary option and appends it to the contact app
     * list. It returns null when the resolved text is empty.
     */
    View createSecondaryButton(Bundle buttonBundle, ContactMenuOption functionType)
    {
        int buttonId = buttonBundle.getInt("buttonId");
        String text = buttonBundle.getString("buttonTitle");
        // Only a missing title triggers the option's default text; an explicitly empty title
        // yields no button at all.
        if (text == null)
        {
            text = getResources().getString(functionType.getDefaultButtonText());
        }
        Button button = null;
        if (!TextUtils.isEmpty(text))
        {
            Resources res = getResources();

            int height = res.getDimensionPixelSize(R.dimen.contact_secondary_row_height);
            int paddingLeft = res.getDimensionPixelSize(R.dimen.contact_secondary_row_left_padding);
            int paddingRight = res.getDimensionPixelSize(R.dimen.contact_secondary_row_right_padding);
            ColorStateList textColor = ContextCompat.getColorStateList(getContext(), R.color.contact_app_row_text_color);
            int textSize = res.getDimensionPixelSize(R.dimen.contact_secondary_text_size);
            // The button style is set entirely in code from dimension and colour resources,
            // matching the secondary row look.
            int backgroundResource = R.drawable.bg_contact_menu_button;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            button = new Button(getContext());
            button.setId(buttonId);
            button.setLayoutParams(params);
            button.setBackgroundResource(backgroundResource);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setMaxLines(1);
            button.setPadding(paddingLeft, 0, paddingRight, 0);
            button.setText(text);
            button.setTextColor(textColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Created GONE; `setupButton` decides afterwards whether to show it.
            button.setVisibility(GONE);
            CalligraphyUtils.applyFontToTextView(button, Typeface.DEFAULT);
            // Clearing the outline provider on API 21 and above removes the view outline, so the
            // button casts no elevation shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                button.setOutlineProvider(null);
            }

            // Without a `contact_app_list` container, the button is still returned but never
            // attached, so `findViewById` in `selectMatchingButton` and `setAgentMode` cannot find
            // it.
            ViewGroup container = (ViewGroup) findViewById(R.id.contact_app_list);
            if (container != null)
            {
                container.addView(button);
            }
        }
        return button;
    }

    /**
     * Picks the logo image and its visibility. A configured resource id wins; otherwise the
     * contact-specific drawable is tried, then the generic one.
     */
    protected void updateLogo()
    {
        ImageView imgLogo = (ImageView) findViewById(R.id.logo);
        if (imgLogo != null)
        {
            int logoResId = AppConfig.getInstance().getInt("mraContactLogo");
            if (logoResId != 0)
            {
                imgLogo.setImageResource(logoResId);
            }
            else
            {
                // Prefer contact logo, then generic logo
                Drawable d = null;
                // Looking up the contact logo may throw if the resource cannot be resolved. The
                // exception is swallowed so the generic logo can be used instead.
                try
                {
                    d = ContextCompat.getDrawable(getContext(), R.drawable.logo_contact);
                }
                catch (Exception e)
                {
                    // Fall back to the generic logo
                }
                if (d == null)
                {
                    d = ContextCompat.getDrawable(getContext(), R.drawable.logo);
                }
                if (d != null)
                {
                    imgLogo.setImageDrawable(d);
                }
            }

            // Hide logo if agent-branded
            if (!AgentBranding.isAppBranded() && !AgentBranding.isAgentRole())
            {
                // The logo shows only for an unbranded, non-agent app. `setOfficeInfo` may later
                // change this again.
                imgLogo.setVisibility(VISIBLE);
            }
            else
            {
                imgLogo.setVisibility(GONE);
            }
        }
    }

    /**
     * The info Bundle maps field names to view ids in the inflated layout, and preferences with
     * matching names supply the values. A zero id or a missing view skips that field.
     */
    protected void populateAgentInfo(SharedPreferences prefs, Bundle infoBundle)
    {
        // Both the agent header and the edit-profile button only become clickable for branded or
        // agent-role apps; each tap publishes its option to the event bus.
        if (AgentBranding.isAppBranded() || AgentBranding.isAgentRole())
        {
            // Setup clicking on agent profile
            View headerView = findViewById(R.id.agent_info_container);
            if (headerView != null)
            {
                headerView.setVisibility(VISIBLE);
                headerView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        publishOption(ContactMenuOption.ShowAgentProfile);
                    }
                });
            }

            // Setup editing profile
            View editProfile = findViewById(R.id.btn_edit_profile);
            if (editProfile != null)
            {
                editProfile.setVisibility(VISIBLE);
                editProfile.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        publishOption(ContactMenuOption.EditProfile);
                    }
                });
            }
        }
        // The agent name is shown even when empty, because its text comes from the `agentName`
        // field with an empty default.
        int resId = infoBundle.getInt("agentName");
        if (resId != 0)
        {
            TextView tv = (TextView) findViewById(resId);
            if (tv != null)
            {
                tv.setVisibility(VISIBLE);
                tv.setText(agentName);
                // The optional name colour is reused for office name and licence, so all three
                // agent texts share one colour.
                if( infoBundle.containsKey("agentNameColor") )
                {
                    final int color = infoBundle.getInt( "agentNameColor", Color.WHITE );
                    tv.setTextColor( color );
                }
            }
        }

        // Unlike the agent name, the office name row is hidden when the stored value is empty.
        resId = infoBundle.getInt("officeName");
        if (resId != 0)
        {
            TextView tv = (TextView) findViewById(resId);
            if (tv != null)
            {
                String officeName = prefs.getString("agentOfficeName", "");
                if (!TextUtils.isEmpty(officeName))
                {
                    tv.setVisibility(VISIBLE);
                    tv.setText(officeName);
                    if( infoBundle.containsKey("agentNameColor") )
                    {
                        final int color = infoBundle.getInt( "agentNameColor", Color.WHITE );
                        tv.setTextColor( color );
                    }
                }
                else
                {
                    tv.setVisibility(GONE);
                }
            }
        }

        TextView tvLicense = (TextView) findViewById(R.id.agent_license_number);
        if (tvLicense != null)
        {
            String license = prefs.getString("agentLicenseNumber", "");
            if (!TextUtils.isEmpty(license))
            {
                tvLicense.setVisibility(VISIBLE);
                tvLicense.setText(license);
                if( infoBundle.containsKey("agentNameColor") )
                {
                    final int color = infoBundle.getInt( "agentNameColor", Color.WHITE );
                    tvLicense.setTextColor( color );
                }
            }
            else
            {
                tvLicense.setVisibility(GONE);
            }
        }

        // MLS logo
        boolean showedMLSLogo = false;
        // `showedMLSLogo` records whether the MLS logo was actually shown, which decides the photo
        // placement below.
        resId = infoBundle.getInt("agentMlsLogo");
        if (resId != 0)
        {
            View v = findViewById(resId);
            if (v != null && v instanceof WebImage)
            {
                String logoUrl = prefs.getString("agentMlsLogo", "");
                if (!TextUtils.isEmpty(logoUrl))
                {
                    showedMLSLogo = true;
                    v.setVisibility(VISIBLE);
                    ((WebImage) v).downloadImage(logoUrl);
                }
            }
        }

        // The photo view is shown and a download started even when the stored URL is empty, unlike
        // the logo views around it.
        resId = infoBundle.getInt("agentPhoto");
        if (resId != 0 && findViewById(resId) instanceof WebImage)
        {
            WebImage iv = (WebImage) findViewById(resId);
            String photoUrl = prefs.getString("agentPhoto", "");
            if (iv != null)
            {
                iv.setVisibility(VISIBLE);
                iv.downloadImage(photoUrl);

                // Center the photo when no MLS logo is shown
                if (!showedMLSLogo && iv.getLayoutParams() instanceof RelativeLayout.LayoutParams)
                {
                    // Without an MLS logo beside it, the photo is centred: the CENTER_HORIZONTAL
                    // rule is added, LEFT_OF is cleared by passing 0 as its anchor, and the right
                    // margin is removed.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    params.rightMargin = 0;
                    iv.setLayoutParams(params);
                }
            }
        }

        // Agent logo
        resId = infoBundle.getInt("agentLogo");
        // The agent logo is shown only when the view is a WebImage and a non-empty URL is stored.
        if (resId != 0)
        {
            View v = findViewById(resId);
            if (v != null && v instanceof WebImage)
            {
                String agentLogoUrl = prefs.getString("agentLogo", "");
                if (!TextUtils.isEmpty(agentLogoUrl))
                {
                    v.setVisibility(VISIBLE);
                    ((WebImage) v).downloadImage(agentLogoUrl);
                }
            }
        }
    }

    /**
     * Re-applies only the office section using the same Bundle choice as `loadContactMenu`,
     * without re-inflating or touching buttons.
     */
    public void refreshOfficeInfo()
    {
        // Determine which contact menu would be used depending on branding, if any
        AppConfig appConfig = AppConfig.getInstance();
        Bundle menuBundle = selectMenuBundle(appConfig);
        if (menuBundle != null)
        {
            // Office information
            Bundle officeInfo = menuBundle.getBundle("officeInfo");
            if (officeInfo != null && appConfig.isFeatureEnabled("mraOfficeBrandingEnabled"))
            {
                setOfficeInfo(officeInfo);
            }
        }
    }

    /**
     * Fills the office rows from the current MLS values. `isSingleMLS` is recomputed by the name,
     * phone and email rows in turn. The address rows, office icon and logo then follow whichever
     * value was computed last.
     */
    protected void setOfficeInfo(Bundle infoBundle)
    {
        int resId;
        // This first value only survives when none of the name, phone or email rows exist in the
        // layout.
        boolean isSingleMLS = MlsSwitcher.getInstance().getCurrentMls() == null;
        MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();

        // The container is made visible unconditionally; individual rows below hide themselves
        // when their value is empty.
        View tv = findViewById(R.id.office_info);
        if (tv != null)
        {
            tv.setVisibility(View.VISIBLE);
        }

        resId = infoBundle.getInt("officeName");
        if (resId != 0)
        {
            tv = findViewById(resId);
            if (tv != null)
            {
                // Worked case: a non-empty MLS info, a phone "555" and an empty summary leave
                // `isSingleMLS` true after the email row. In that case both address rows and the
                // icon are hidden and the logo is shown.
                isSingleMLS = TextUtils.isEmpty(mlsSwitcher.getCurrentMlsInfo());
                tv.setVisibility(isSingleMLS ? GONE : VISIBLE);
                ((TextView) tv).setText(mlsSwitcher.getCurrentMlsInfo());
            }
        }

        resId = infoBundle.getInt("officePhone");
        if (resId != 0)
        {
            tv = findViewById(resId);
            if (tv != null)
            {
                // This same detail value is what `callOffice` dials, so the row and the CallOffice
                // button agree.
                final String phone = mlsSwitcher.getCurrentMlsDetail();
                isSingleMLS = TextUtils.isEmpty(phone);
                tv.setVisibility(isSingleMLS ? GONE : VISIBLE);
                ((TextView) tv).setText(phone);

                // The phone row only becomes tappable on devices with telephony; otherwise it is
                // plain text.
                if (!TextUtils.isEmpty(phone) && PhoneUtils.hasTelephony())
                {
                    tv.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Each tap places the call and logs the number it used as an analytics
                            // parameter.
                            PhoneUtils.callPhone(view.getContext(), phone);

                            Map<String, String> map = new HashMap<>();
                            map.put("Agency Phone Number", phone);
                            HsAnalytics.logEvent("menu", "call company", null, "CallCompany", map);
                        }
                    });
                }
            }
        }

        resId = infoBundle.getInt("officeEmail");
        if (resId != 0)
        {
            final TextView emailView = (TextView) findViewById(resId);
            if (emailView != null)
            {
                // This summary value is used as the office email address, the same source
                // `emailOffice` uses.
                final String email = mlsSwitcher.getCurrentMlsSummary();
                isSingleMLS = TextUtils.isEmpty(email);
                emailView.setVisibility(isSingleMLS ? GONE : VISIBLE);
                emailView.setText(email);

                if (!TextUtils.isEmpty(email))
                {
                    emailView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Reads the address from the view at tap time rather than the captured
                            // string, so the current text is what gets emailed.
                            String mail = String.valueOf(emailView.getText());
                            EmailValidator.sendEmail(getContext(), mail);

                            Map<String, String> map = new HashMap<>();
                            map.put("Agency Email", mail);
                            HsAnalytics.logEvent("menu", "email company", null, "EmailCompany", map);
                        }
                    });
                }
            }
        }

        // The address rows do not compute their own flag; they reuse the value left by the rows
        // above.
        resId = infoBundle.getInt("officeAddress1");
        if (resId != 0)
        {
            tv = findViewById(resId);
            if (tv != null)
            {
                tv.setVisibility(isSingleMLS ? GONE : VISIBLE);
                ((TextView) tv).setText(mlsSwitcher.getCurrentMlsStatus());
            }
        }

        resId = infoBundle.getInt("officeAddress2");
        if (resId != 0)
        {
            tv = findViewById(resId);
            if (tv != null)
            {
                tv.setVisibility(isSingleMLS ? GONE : VISIBLE);
                ((TextView) tv).setText(mlsSwitcher.getCurrentMlsLabel());
            }
        }

        resId = infoBundle.getInt("officeIcon");
        if (resId != 0)
        {
            View v = findViewById(resId);
            if (v != null)
            {
                v.setVisibility(isSingleMLS ? GONE : VISIBLE);
            }
        }

        // Show or hide logo
        ImageView imgLogo = (ImageView) findViewById(R.id.logo);
        if (imgLogo != null)
        {
            // The logo is the inverse of the office rows: it shows only when the last check found
            // no MLS data.
            imgLogo.setVisibility(isSingleMLS ? VISIBLE : GONE);
        }
    }

    /**
     * Only has an effect on tablets when agent-access-only mode is off; elsewhere button
     * visibility and `myAccountMenu` stay as they were.
     */
    public void setAgentMode(boolean isMyAccountMenu)
    {
        if (BaseApplication.isTablet() && !AppConfig.getInstance().isFeatureEnabled("mraAgentAccessOnly"))
        {
            // Iterates only registered buttons, so views that `setupButton` hid for telephony,
            // agent or IDX reasons stay hidden in both modes.
            for (int index = 0; index < buttonParameters.size(); index++)
            {
                Bundle buttonBundle = buttonParameters.valueAt(index);
                if (buttonBundle != null)
                {
                    try
                    {
                        int buttonId = buttonBundle.getInt("buttonId");
                        String buttonType = buttonBundle.getString("buttonFunction");
                        View button = findViewById(buttonId);
                        // Looked up before the null check, so an unknown function throws and is
                        // caught per button without stopping the loop.
                        ContactMenuOption functionType = ContactMenuOption.valueOf(buttonType);
                        if (button != null)
                        {
                            // Account mode keeps only selectable options. Favorites and
                            // SavedSearches are hidden in both modes on this path.
                            if (isMyAccountMenu)
                            {
                                boolean showButton = functionType.isSelectable() &&
                                        functionType != ContactMenuOption.Favorites &&
                                        functionType != ContactMenuOption.SavedSearches;
                                button.setVisibility(showButton ? VISIBLE : GONE);
                            }
                            else
                            {
                                boolean showButton =
                                        functionType != ContactMenuOption.Favorites &&
                                        functionType != ContactMenuOption.SavedSearches;
                                button.setVisibility(showButton ? VISIBLE : GONE);
                            }
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Stored only here, so `loadContactMenu` can reapply the same mode after a rebuild.
            myAccountMenu = isMyAccountMenu;
        }
    }

    /**
     * Highlights the matching button without running its action.
     */
    public void selectOption(ContactMenuOption type)
    {
        selectMatchingButton(type, false);
    }

    /**
     * Runs the matching button's action as if it had been tapped, including selection for
     * selectable options.
     */
    public void activateOption(ContactMenuOption type)
    {
        selectMatchingButton(type, true);
    }

    /**
     * Clearing the selection first gets past the repeated-tap check in `handleButtonAction`, so
     * the same option is published again. If nothing was selected, the null option makes
     * `selectMatchingButton` activate the first visible button.
     */
    public void reactivateSelection()
    {
        if (BaseApplication.isTablet())
        {
            ContactMenuOption option = selectedOption;
            clearSelection();
            activateOption(option);
        }
    }

    public ContactMenuOption getSelectedButtonType()
    {
        return selectedOption;
    }

    /**
     * Only forgets the option; the previously selected view keeps its selected state until
     * `setSelectedButton` replaces it.
     */
    public void clearSelection()
    {
        selectedOption = null;
    }

    /**
     * Walks the configured button list in order and acts on the first visible button whose
     * function matches. A null `buttonType` matches any function.
     */
    private void selectMatchingButton(ContactMenuOption buttonType, boolean doClick)
    {
        // The list is re-read from the current configuration rather than `buttonParameters`, so
        // buttons are matched in their configured order.
        ArrayList<Bundle> buttonList =
                selectMenuBundle(AppConfig.getInstance()).getParcelableArrayList("buttonList");
        if (buttonList != null)
        {
            for (Bundle buttonBundle : buttonList)
            {
                ContactMenuOption functionType;
                try
                {
                    functionType = ContactMenuOption.valueOf(buttonBundle.getString("buttonFunction"));
                }
                catch (IllegalArgumentException e)
                {
                    // setupButton skipped this button, so it cannot be selected
                    continue;
                }
                // With a null type every entry qualifies, so the first visible button is chosen.
                boolean shouldSelect = buttonType == null || functionType == buttonType;
                if (shouldSelect)
                {
                    int buttonId = buttonBundle.getInt("buttonId");
                    View button = findViewById(buttonId);
                    // Invisible or missing buttons are passed over, so matching continues with
                    // later entries of the same function.
                    if (button != null && button.getVisibility() == VISIBLE)
                    {
                        // Clicking goes through `handleButtonAction`, which also selects
                        // selectable options. The non-click path sets the selection directly and
                        // publishes nothing.
                        if (doClick)
                        {
                            handleButtonAction(button, buttonBundle);
                        }
                        else
                        {
                            selectedOption = functionType;
                            setSelectedButton(button);
                        }
                        // Stops after the first acted-on button, so at most one button is selected
                        // or activated per call.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one view in the selected state by clearing the previous one first; `button`
     * must not be null.
     */
    private void setSelectedButton(View button)
    {
        if (selectedButton != null)
        {
            selectedButton.setSelected(false);
        }
        selectedButton = button;
        selectedButton.setSelected(true);
    }

    /**
     * Taps on views with no registered Bundle, or before `setupButtons` has run, are ignored.
     */
    @Override
    public void onClick(View view)
    {
        Bundle bundle = null;
        if (buttonParameters != null)
        {
            bundle = buttonParameters.get(view.getId());
        }

        if (bundle != null)
        {
            handleButtonAction(view, bundle);
        }
    }

    /**
     * Selectable options update the highlight and `selectedOption` before dispatch; non-selectable
     * ones act without changing the selection. Any exception from parsing or from an action is
     * reported with the button id rather than propagated.
     */
    protected void handleButtonAction(View button, Bundle buttonBundle)
    {
        try
        {
            ContactMenuOption function = ContactMenuOption.valueOf(buttonBundle.getString("buttonFunction"));

            // Check if function is selectable
            if (function.isSelectable())
            {
                // Ignore double-clicks if the button is already selected
                if (function == selectedOption)
                {
                    // A repeated tap on the already selected option does nothing, so its event is
                    // not published twice.
                    return;
                }
                // The keyboard is hidden before switching screens so it does not stay open over
                // the next content.
                KeyboardHelper.hideKeyboard(button);
                setSelectedButton(button);
                selectedOption = function;
            }

            // The boolean each action method returns is not used here. Options not listed in this
            // switch are still selected when selectable but trigger no action.
            switch (function)
            {
                case AppFeedback:
                    openAppFeedback(buttonBundle);
                    break;
                case AppSuggestions:
                    openAppSuggestions();
                    break;
                case AgentRoster:
                    openAgentRoster(buttonBundle);
                    break;
                case BillingIssues:
                    openBillingEmail();
                    break;
                case BookAShowing:
                    openBookAShowing(buttonBundle);
                    break;
                case CallAgency:
                    callAgency(buttonBundle);
                    break;
                case CallOffice:
                    callOffice(buttonBundle);
                    break;
                case Chat:
                    openChat(buttonBundle);
                    break;
                case ContactUs:
                    openContactUs(buttonBundle);
                    break;
                case EmailAgency:
                    emailAgency(buttonBundle);
                    break;
                case EmailOffice:
                    emailOffice(buttonBundle);
                    break;
                case Favorites:
                    openFavorites(buttonBundle);
                    break;
                case FindAnAgent:
                    openFindAnAgent(buttonBundle);
                    break;
                case HomeSpotter:
                    openHomeSpotter(buttonBundle);
                    break;
                case Intercom:
                    openIntercom(buttonBundle);
                    break;
                case Logout:
                    logout(buttonBundle);
                    break;
                case MlsCarts:
                    openMlsCarts(buttonBundle);
                    break;
                case MortgageCalculator:
                    openMortgageCalculator(buttonBundle);
                    break;
                case MyContacts:
                    openMyContacts(buttonBundle);
                    break;
                case MyListings:
                    openMyListings(buttonBundle);
                    break;
                case RateApp:
                    rateApp(buttonBundle);
                    break;
                case SavedSearches:
                    openSavedSearches(buttonBundle);
                    break;
                case Search:
                    openSearch(buttonBundle);
                    break;
                case SearchNearby:
                    openSearchNearby(buttonBundle);
                    break;
                case ShareApp:
                    shareApp(buttonBundle);
                    break;
                case ShowDisclosure:
                case ShowEula:
                case ShowPrivacyPolicy:
                case ShowTermsOfUse:
                case WebAction:
                case LaunchMatrix:
                    openWebAction(buttonBundle, function);
                    break;
            }
        }
        catch (Exception e)
        {
            // The message includes the view id so a failing configuration entry can be identified.
            Logger.reportError(TAG, "Error handling action for contact button ID " + button.getId(), e);
        }
    }

    ///////////////////////
    //      ACTIONS
    ///////////////////////

    protected boolean openAppFeedback(Bundle buttonBundle)
    {
        // Shows the feedback fragment only when hosted in a BaseActivity; in any other context
        // nothing happens and nothing is logged.
        if (getContext() instanceof BaseActivity)
        {
            BaseActivity activity = (BaseActivity) getContext();
            FeedbackFragment f = FeedbackFragment.newInstance();
            FragmentUtil.showFragment(activity.getFragmentManager(), f);
            HsAnalytics.logEvent("menu", "open app feedback");
        }
        return false;
    }

    /**
     * Opens an email to the configured billing address with a subject naming the configured brand.
     */
    protected boolean openBillingEmail()
    {
        // Send an email to the billing address
        String emailAddress = AppConfig.getInstance().getString("mraBillingEmail");
        String subjectFormat = "I have a billing question about my %s app.";
        String subject = String.format(subjectFormat, AppConfig.getInstance().getString("mraBrandName"));
        // The brand name is inserted through `%s`; a missing brand name formats as the text
        // "null".
        EmailValidator.sendEmail(getContext(), emailAddress, subject);
        return false;
    }

    /**
     * Opens the UserVoice forum with contact and knowledge-base sections turned off. It identifies
     * the user from the "APP_PREFS" preferences file when both an id and a name are stored.
     */
    protected boolean openAppSuggestions()
    {
        // This local `agentId` shadows the field and comes from a different preferences file than
        // `loadContactMenu` uses.
        SharedPreferences preferences = getContext().getSharedPreferences( "APP_PREFS", Context.MODE_PRIVATE );
        String agentId = preferences.getString( "uuid", "" );
        // The uuid key is preferred; the agent id key is only read when no uuid is stored.
        if(TextUtils.isEmpty(agentId))
            agentId = preferences.getString( "mraAgentId", "" );
        String name = preferences.getString( "fullName", "" );
        String email = preferences.getString( "email", "" );
        // With no stored email, an address is built from the id with a format string, so
        // `identifyUser` always receives a non-empty email.
        if(TextUtils.isEmpty(email))
            email = String.format(Locale.getDefault(), "hsuser-%s@mailinator.com", agentId );

        AppConfig config = AppConfig.getInstance();

        final String subdomain = config.getString("mraUserVoiceUrl");
        final int forumId = config.getInt("mraUserVoiceForumId");

        // create configuration based on set parameters
        Config uvConfig = new Config(subdomain);
        uvConfig.setShowContactUs(false);
        uvConfig.setShowKnowledgeBase(false);
        // A forum id of 0 means none is configured, and the SDK keeps its default forum.
        if (forumId != 0)
        {
            uvConfig.setForumId(forumId);
        }

        // identify the user when known
        if (!TextUtils.isEmpty(agentId) && !TextUtils.isEmpty(name))
        {
            // Skipped when either the id or the name is empty, leaving the user anonymous.
            uvConfig.identifyUser( agentId, name, email );
        }

        // initialize the SDK and launch it
        UserVoice.init(uvConfig, getContext());
        // `init` must run before `launchUserVoice` so the launch uses this configuration.
        UserVoice.launchUserVoice(getContext());
        HsAnalytics.logEvent("menu", "open app suggestions");
        return false;
    }

    /**
     * Publishes the roster option for a subscriber to open and logs an analytics event.
     */
    protected boolean openAgentRoster(Bundle buttonBundle)
    {
        publishOption(ContactMenuOption.AgentRoster);
        HsAnalytics.logEvent("agent roster", "open agent roster");
        return true;
    }

    /**
     * Publishes the showing option for the event bus to handle and logs the integration event.
     */
    protected boolean openBookAShowing(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.BookAShowing);

        HsAnalytics.logEvent("menu", "showing integration");

        return true;
    }

    /**
     * Dials the button's own phone number, or the agency number from configuration when the button
     * has none.
     */
    protected boolean callAgency(Bundle buttonBundle)
    {
        // Only a missing key triggers the config fallback; an empty string in the Bundle is kept
        // and ends in the error branch.
        String phone = buttonBundle.getString("buttonPhone");
        if (phone == null)
        {
            phone = AppConfig.getInstance().getString("AgencyPhoneNumber");
        }

        // An empty number is logged as an error instead of opening the dialler.
        if (!TextUtils.isEmpty(phone))
        {
            PhoneUtils.callPhone(getContext(), phone);
        }
        else
        {
            Logger.error(TAG, "Could not find agency phone number");
        }

        // The analytics event is logged whether or not a call was placed, with the phone value as
        // a parameter.
        Map<String, String> map = new HashMap<>();
        map.put("Agency phone number", phone);
        HsAnalytics.logEvent("menu", "call company", null, "CallCompany", map);

        return true;
    }

    /**
     * Dials the current MLS detail value, the same number the office phone row displays.
     */
    protected boolean callOffice(Bundle buttonBundle)
    {
        String phone = MlsSwitcher.getInstance().getCurrentMlsDetail();
        if (!TextUtils.isEmpty(phone))
        {
            PhoneUtils.callPhone(getContext(), phone);
        }
        else
        {
            Logger.error(TAG, "Could not find agent phone number");
        }
        return true;
    }

    /**
     * Delegates opening chat to an event bus subscriber.
     */
    protected boolean openChat(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.Chat);
        return true;
    }

    /**
     * Delegates the contact-us screen to an event bus subscriber.
     */
    protected boolean openContactUs(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.ContactUs);
        return true;
    }

    /**
     * Sends an email to the button's address or, failing that, the configured agency address, with
     * a configured or default subject.
     */
    protected boolean emailAgency(Bundle buttonBundle)
    {
        String emailAddress = buttonBundle.getString("buttonEmail");
        if (emailAddress == null)
        {
            emailAddress = AppConfig.getInstance().getString("AgencyEmailAddress");
        }

        if (!TextUtils.isEmpty(emailAddress))
        {
            // A missing configured subject falls back to the localized question string.
            String subject = AppConfig.getInstance()
                    .getString("AgencyEmailSubject");
            if (subject == null)
            {
                subject = getResources().getString(R.string.question);
            }

            // The title is passed as a string resource id, while `emailOffice` passes a title
            // string from the Bundle.
            EmailValidator.sendEmail(getContext(), R.string.email_us, emailAddress, subject);
        }
        else
        {
            Logger.error(TAG, "Could not find agency email address");
        }

        Map<String, String> map = new HashMap<>();
        map.put("Agency Email", emailAddress);
        HsAnalytics.logEvent("menu", "email company", null, "EmailCompany", map);

        return true;
    }

    /**
     * Emails the current MLS summary address, the value `setOfficeInfo` shows in the email row.
     */
    protected boolean emailOffice(Bundle buttonBundle)
    {
        MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();

        final String emailAddress = mlsSwitcher.getCurrentMlsSummary();
        if (!TextUtils.isEmpty(emailAddress))
        {
            String subject = AppConfig.getInstance().getString("mraAgentEmailSubject");
            if (subject == null) subject = getResources().getString(R.string.question);

            // The title may be null when the Bundle has no `dialogTitle`; it is passed on as is.
            final String dialogTitle = buttonBundle.getString("dialogTitle");
            EmailValidator.sendEmail(getContext(), dialogTitle, emailAddress, subject);
        }
        else
        {
            Logger.error(TAG, "Could not find agency email address");
        }

        return true;
    }

    /**
     * Publishes the favorites option for a subscriber to open.
     */
    protected boolean openFavorites(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.Favorites);
        return false;
    }

    /**
     * Publishes the find-agent option for a subscriber to open.
     */
    protected boolean openFindAnAgent(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.FindAnAgent);
        return true;
    }

    /**
     * Publishes the option and logs the augmented reality analytics event.
     */
    protected boolean openHomeSpotter(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.HomeSpotter);

        HsAnalytics.logEvent("augmented reality", "open spot", "from menu");

        return false;
    }

    /**
     * Publishes the option for a subscriber to open support messaging and logs the event.
     */
    protected boolean openIntercom(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.Intercom);

        HsAnalytics.logEvent("menu", "contact support");

        return true;
    }

    /**
     * When confirmation is enabled, the logout option is only published after the user picks Yes;
     * otherwise it is published at once.
     */
    protected boolean logout(Bundle buttonBundle)
    {
        if (AppConfig.getInstance().isFeatureEnabled("mraConfirmUserLogout"))
        {
            // Confirm with the user
            new AlertDialog.Builder(getContext())
                    .setTitle("Logout?")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Send custom event to EventBus.
                            publishOption(ContactMenuOption.Logout);
                        }
                    })
                    .setNegativeButton("No", null)
                    .create().show();
        }
        else
        {
            // Send custom event to EventBus.
            publishOption(ContactMenuOption.Logout);
        }

        // This event is logged as soon as the action runs, before any dialog answer, so a declined
        // logout is still counted.
        HsAnalytics.logEvent("menu", "log out");

        return true;
    }

    /**
     * Publishes the carts option and logs the MLS integration event.
     */
    protected boolean openMlsCarts(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.MlsCarts);

        HsAnalytics.logEvent("mls integration", "access carts", "from mls menu");

        return true;
    }

    /**
     * Publishes the calculator option and logs its analytics event.
     */
    protected boolean openMortgageCalculator(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.MortgageCalculator);

        HsAnalytics.logEvent("mortgage calculator", "open mortgage calculator", "from menu");

        return true;
    }

    /**
     * Publishes the contacts option and logs the MLS integration event.
     */
    protected boolean openMyContacts(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.MyContacts);

        HsAnalytics.logEvent("mls integration", "access contacts", "from mls menu");

        return true;
    }

    /**
     * Chooses which listings screen is published based on the button's user role.
     */
    protected boolean openMyListings(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        String role = buttonBundle.getString("userRole");
        // IDX and ListHub members get the IDX listings option and no analytics event; any other
        // role, including a missing one, gets the regular listings option.
        if (role != null && (role.equals("idxMember") || role.equals("listHubMember")))
        {
            publishOption(ContactMenuOption.MyListingsIdx);
        }
        else
        {
            publishOption(ContactMenuOption.MyListings);

            HsAnalytics.logEvent("menu", "my listings");
        }
        return true;
    }

    /**
     * Shows the rating dialog directly instead of going through the event bus.
     */
    protected boolean rateApp(Bundle buttonBundle)
    {
        RateAppDialog.show(getContext());
        return false;
    }

    /**
     * Publishes the saved-searches option; the analytics category depends on whether any MLS API
     * is enabled.
     */
    protected boolean openSavedSearches(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.SavedSearches);

        if (MraApiGateway.getInstance().isAnyApiEnabled())
        {
            HsAnalytics.logEvent("mls integration", "access saved searches", "from mls menu");
        }
        else
        {
            HsAnalytics.logEvent("account", "access saved searches", "from menu");
        }

        return true;
    }

    /**
     * Publishes the search option with no analytics event.
     */
    protected boolean openSearch(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.Search);

        return true;
    }

    /**
     * Publishes the nearby search option and logs it as a current-location search.
     */
    protected boolean openSearchNearby(Bundle buttonBundle)
    {
        // Send custom event to EventBus.
        publishOption(ContactMenuOption.SearchNearby);

        HsAnalytics.logEvent("search", "select current location", "from menu search nearby");

        return true;
    }

    /**
     * Sharing takes one of three paths: chat-enabled apps publish the option; apps with a customer
     * short code fetch share messages first; all others share at once without messages.
     */
    protected boolean shareApp(Bundle buttonBundle)
    {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.isFeatureEnabled("mraEnableChat"))
        {
            // Send custom event to EventBus.
            publishOption(ContactMenuOption.ShareApp);
        }
        else if (appConfig.hasKey("mraCustomerShortCode"))
        {
            // While `cancelTask` reports true for the previous request, no new task is created and
            // nothing is logged.
            if (TaskUtils.cancelTask(shareRequest, false))
            {
                // Skip if working already
                return false;
            }
            // The task is built with the stored agent id, and its callback shares using whatever
            // messages the request returns.
            shareRequest = new ShareInfoTask(agentId, new ShareInfoTask.ShareInfoCallback()
            {
                @Override
                public void onResult(ShareMessages messages)
                {
                    ShareUtils.shareApp(getContext(), messages, agentId, agentName);
                }
            });
            // `shareAppWithTask` receives the task and the agent details, so starting the request
            // is left to `ShareUtils`.
            ShareUtils.shareAppWithTask(getContext(), shareRequest, agentId, agentName);
        }
        else
        {
            // Null messages are passed when no message source is configured.
            ShareUtils.shareApp(getContext(), null, agentId, agentName);
        }

        // The label separates agent sharing from consumer sharing by the current role.
        HsAnalytics.logEvent("menu", "open share this app", AgentBranding.isAgentRole() ? "agent sharing" : "consumer sharing");

        return false;
    }

    /**
     * Turns a web-style option into an Action posted on the event bus. The URL comes from the
     * button, or from configuration for the four document options.
     */
    protected boolean openWebAction(Bundle buttonBundle, ContactMenuOption type)
    {
        String appConfigUrlKey = null;
        String analyticsActionName = null;
        // WebAction and LaunchMatrix have no config key, so their URL comes only from the button
        // Bundle. Those two options also log no analytics event.
        switch (type)
        {
            case ShowDisclosure:
                appConfigUrlKey = "mraDisclosureUrl";
                break;
            case ShowEula:
                appConfigUrlKey = "EULA";
                analyticsActionName = "terms of use";
                break;
            case ShowPrivacyPolicy:
                appConfigUrlKey = "mraPrivacyPolicyUrl";
                analyticsActionName = "privacy policy";
                break;
            case ShowTermsOfUse:
                appConfigUrlKey = "mraTermsOfUseUrl";
                analyticsActionName = "terms of use";
                break;
        }

        // A missing title falls back to the option's default text, the same rule
        // `createSecondaryButton` uses.
        String text = buttonBundle.getString("buttonTitle", null);
        if (text == null)
        {
            text = getResources().getString(type.getDefaultButtonText());
        }
        // Defaults to an empty string so the emptiness test below also covers a missing key.
        String url = buttonBundle.getString("buttonAction", "");
        // The button's own URL wins; configuration is only used when the button has none and the
        // option has a key.
        if (appConfigUrlKey != null && TextUtils.isEmpty(url))
        {
            // If the button doesn't have a url, get it based on the button type
            url = AppConfig.getInstance().getString(appConfigUrlKey);
        }

        // Only LaunchMatrix asks for confirmation before opening.
        boolean showConfirmationDialog = type == ContactMenuOption.LaunchMatrix;

        // The URL is passed twice, once for each of the Action's first two parameters.
        Action action = new Action(url, url, text, showConfirmationDialog);
        AppEventBus.postEvent(new WidgetActionEvent(action));

        // EULA and terms of use share one analytics name; disclosure logs nothing.
        if (analyticsActionName != null)
        {
            HsAnalytics.logEvent("menu", analyticsActionName);
        }

        return false;
    }

    /**
     * Applies the same state to both views: true hides the agent header and the Find an Agent
     * button, false shows both. Views missing from the layout are skipped.
     */
    private void setFindAgentVisibility( final boolean hide )
    {
        View view = findViewById( R.id.agent_header );
        if( null != view )
        {
            view.setVisibility( hide ? View.GONE : View.VISIBLE );
        }

        view = findViewById( R.id.btn_find_agent );
        if( null != view )
        {
            view.setVisibility( ! hide ? View.VISIBLE : View.GONE );
        }
    }

    ////////////////////////////////////
    //      Internal helper methods
    ////////////////////////////////////

    void publishOption(ContactMenuOption option)
    {
        // Send custom event to EventBus.
        AppEventBus.postEvent(option);
    }
}
