/*
 * Shows the branded agent's saved profile and offers ways to edit it or remove the agent. All
 * profile values are read key by key from the app's shared preferences. createContentView inflates
 * the layout, places the logo and photo, and calls populateAgentInfo to fill the name, broker,
 * photo, phone, email and license fields. It then wires the buttons according to the user's role
 * and the feature flags. Every view lookup is null-checked, so a layout that lacks a view simply
 * skips that part, and rootView must be set by createContentView before any populate method runs.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.WebImage;

public class AgentProfileFragment extends BaseDialogFragment {
    public static final String TAG = AgentProfileFragment.class.getSimpleName();

    /**
     * Set by createContentView. populateAgentInfo returns early while it is null, and
     * populatePhoneNumber and populateEmail assume it is already set.
     */
    private View rootView;

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }
    @Override
    public int getFallbackStyle() {
        return -9999;
    }

    @Override
    public int getTitleResId() {
        // An agent viewing their own profile gets the self title; any other role gets the
        // branded-agent title.
        return AgentBranding.isAgentRole() ? R.string.agent_profile_self_title : R.string.agent_profile_branded_title;
    }

    /**
     * The arguments bundle is empty, because everything shown is read from preferences when the
     * view is created.
     */
    public static AgentProfileFragment newInstance() {
        AgentProfileFragment fragment = new AgentProfileFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_agent_profile, container, false);

        if(rootView != null) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            // Stays false unless the logo view exists, so a layout without a logo view always gets
            // the centered photo below.
            boolean hasMrtDetails = false;

            WebImage mrtLogo = (WebImage) rootView.findViewById(R.id.agent_mls_logo);
            if(mrtLogo != null) {
                String logoUrl = appPrefs.getString("agentMlsLogo", "");
                // The logo shows only for the agent role with a non-empty stored logo URL. For
                // example, a non-agent user who has a logo URL stored still gets the logo set to
                // GONE.
                hasMrtDetails = !TextUtils.isEmpty(logoUrl) && AgentBranding.isAgentRole();
                if(hasMrtDetails) {
                    mrtLogo.downloadImage(logoUrl);
                }

                mrtLogo.setVisibility(hasMrtDetails ? View.VISIBLE : View.GONE);
            }

            WebImage mainPhoto = (WebImage) rootView.findViewById(R.id.agent_photo);
            if(mainPhoto != null) {
                mainPhoto.downloadImage(appPrefs.getString("agentPhoto", ""));

                // Without a logo the photo would stay anchored left of the hidden logo, so it is
                // re-centered. CENTER_HORIZONTAL is added, LEFT_OF is cleared by the 0 anchor and
                // the right margin is zeroed. Only RelativeLayout params accept these rules, hence
                // the instanceof check.
                if(!hasMrtDetails && mainPhoto.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainPhoto.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                    layoutParams.rightMargin = 0;

                    mainPhoto.setLayoutParams(layoutParams);
                }
            }

            populateAgentInfo();

            // Takes the role value only when the remove-preferred button exists. The edit button
            // below reads it, so without that button the edit button is never made visible or
            // wired.
            boolean isAgentRole = false;
            View btnRemovePreferredAgent = rootView.findViewById(R.id.btn_remove_preferred_agent);

            if(btnRemovePreferredAgent != null) {
                isAgentRole = AgentBranding.isAgentRole();
                // Removing a preferred agent is offered to non-agents only; an agent is looking at
                // their own profile.
                btnRemovePreferredAgent.setVisibility(isAgentRole ? View.GONE : View.VISIBLE);
                btnRemovePreferredAgent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePreferredAgent();
                    }
                });
            }

            View btnRemoveBrandedAgent = rootView.findViewById(R.id.btn_remove_branded_agent);
            if (btnRemoveBrandedAgent != null) {
                btnRemoveBrandedAgent.setVisibility(View.VISIBLE);
                btnRemoveBrandedAgent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeBrandedAgent();
                    }
                });

                // The button starts visible and already has its listener, then is hidden unless
                // the mraRemoveAgentBranding flag is on.
                if (!AppConfig.getInstance().isEnabled("mraRemoveAgentBranding")) {
                    btnRemoveBrandedAgent.setVisibility(View.GONE);
                }
            }

            View btnEditProfile = rootView.findViewById(R.id.btn_edit_profile);
            if(btnEditProfile != null) {
                // When this test fails, the edit button keeps whatever visibility the layout gives
                // it and gets no listener.
                if(isAgentRole && AgentBranding.isAgentRole()) {
                    btnEditProfile.setVisibility(View.VISIBLE);
                    btnEditProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEditProfileClick(v);
                        }
                    });
                }
            }
        }

        return rootView;
    }

    /**
     * Public so the profile can be refilled from preferences once the view exists; before
     * createContentView it does nothing. Text fields fall back to empty strings when a key is
     * missing.
     */
    public void populateAgentInfo() {
        if(rootView == null) {
            return;
        }

        SharedPreferences appPrefs = BaseApplication.getAppPreferences();
        TextView nameView = (TextView) rootView.findViewById(R.id.agent_name);
        if(nameView != null) {
            String agentName = appPrefs.getString("agentName",  "");
            nameView.setText(agentName);
        }

        TextView brokerNameView = (TextView) rootView.findViewById(R.id.agent_broker_name);
        if(brokerNameView != null) {
            String brokerName = appPrefs.getString("agentOfficeName", "");
            brokerNameView.setText(brokerName);
            // An empty office name hides the line instead of leaving a blank row.
            brokerNameView.setVisibility(TextUtils.isEmpty(brokerName) ? View.GONE : View.VISIBLE);
        }

        String photoUrl = appPrefs.getString("agentPhoto", "");
        WebImage civicPhoto = (WebImage) rootView.findViewById(R.id.agent_photo);
        if(civicPhoto != null) {
            civicPhoto.downloadImage(photoUrl);
        }

        // Phone runs before email because both set the same divider, and the later call decides
        // its final visibility.
        populatePhoneNumber();

        populateEmail();

        TextView licenseNumberView = (TextView) rootView.findViewById(R.id.agent_license_number);
        if(licenseNumberView != null) {
            String licenseNumber = appPrefs.getString("agentLicenseNumber", "");
            if(!TextUtils.isEmpty(licenseNumber)) {
                licenseNumberView.setVisibility(View.VISIBLE);
                licenseNumberView.setText(licenseNumber);
            } else {
                licenseNumberView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the phone row only for a non-empty number; the text is set even when the row is
     * hidden.
     */
    void populatePhoneNumber() {
        //Phone Number
        final TextView phoneNumberView = (TextView) rootView.findViewById(R.id.phone_number_value);
        if (phoneNumberView != null) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            final String phone = appPrefs.getString("agentPhoneNumber",  "");
            boolean hasPhone = !TextUtils.isEmpty(phone);
            phoneNumberView.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            phoneNumberView.setText(phone);

            View phoneContainerView = rootView.findViewById(R.id.agent_phone_number_container);
            if(phoneContainerView != null) {
                phoneContainerView.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                // Without telephony the row is still shown but a tap does nothing. With telephony,
                // a tap asks PhoneUtils to offer call or text, and the chosen action is logged.
                if(PhoneUtils.hasTelephony()) {
                    phoneContainerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhoneUtils.showCallOrText(getActivity(), phone, new PhoneUtils.CallOrTextListener() {
                                @Override
                                public void onCall(String phone) {
                                    HsAnalytics.logEvent("agent branding", "call branded agent", AgentBranding.getAgentLabel(), "CallBrandedAgent");
                                }

                                @Override
                                public void onText(String phone) {
                                    HsAnalytics.logEvent("agent branding", "text branded agent", AgentBranding.getAgentLabel(), "TextBrandedAgent");
                                }
                            });
                        }
                    });
                }

                // populateEmail also sets this divider and runs after this method, so the final
                // state follows the email. For example, a phone number with no email ends with the
                // divider GONE.
                View topDivider = rootView.findViewById(R.id.phone_container_divider);
                if (topDivider != null) {
                    topDivider.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Mirrors populatePhoneNumber for the email address. Here the tap listener is always attached,
     * and a tap sends an email through EmailValidator before logging the event.
     */
    void populateEmail() {
        //Email Address
        final TextView emailView = (TextView) rootView.findViewById(R.id.email_value);
        if (emailView != null) {
            SharedPreferences appPrefs = BaseApplication.getAppPreferences();
            final String email = appPrefs.getString("agentEmail",  "");
            boolean hasEmail = !TextUtils.isEmpty(email);
            emailView.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
            emailView.setText(email);

            View emailContainerView = rootView.findViewById(R.id.agent_email_container);
            if(emailContainerView != null) {
                // Same divider id as the phone row; the visibility set here overrides the one from
                // populatePhoneNumber.
                View topDivider = rootView.findViewById(R.id.phone_container_divider);
                if (topDivider != null) {
                    topDivider.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
                }

                emailContainerView.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
                emailContainerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EmailValidator.sendEmail(getActivity(), email);
                        HsAnalytics.logEvent("agent branding", "email branded agent", AgentBranding.getAgentLabel(), "EmailBrandedAgent");
                    }
                });
            }
        }
    }

    /**
     * Opens the edit screen. On API 21 and up with an attached activity, the tapped button and the
     * agent photo are passed as shared elements named actionButton and agentImage, and this
     * fragment fades out while the edit screen fades in. Below 21, both pairs stay null and the
     * screen opens without the shared move.
     */
    void onEditProfileClick(View v) {
        EditProfileFragment fragment = EditProfileFragment.newInstance();
        Pair btnButtonIntoEdit = null;
        Pair agentImageIntoEdit = null;
        if(getActivity() != null && Build.VERSION.SDK_INT >= 21) {
            //Set up the transitions and fade the rest of the view out
            Transition moveTransition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.bounds_change_transition);
            fragment.setSharedElementEnterTransition(moveTransition);
            fragment.setEnterTransition(new Fade());

            setExitTransition(new Fade());
            // The same bounds transition is reused for the return, so the shared elements move
            // back when the user goes back.
            fragment.setSharedElementReturnTransition(moveTransition);

            View agentImage = rootView.findViewById(R.id.agent_photo);
            btnButtonIntoEdit = Pair.create(v, "actionButton");
            agentImageIntoEdit = Pair.create(agentImage, "agentImage");
        }

        FragmentUtil.showFragment(getFragmentManager(), fragment, btnButtonIntoEdit, agentImageIntoEdit);
        HsAnalytics.logEvent("agent branding", "edit my profile", AgentBranding.getAgentLabel());
    }

    /**
     * With mraAgentRemovalConfirmationDialog off, branding is cleared and this screen closes at
     * once. With it on, the same two steps run only after the user confirms. The tap is logged in
     * both cases.
     */
    void removeBrandedAgent() {
        HsAnalytics.logEvent("agent branding", "tap remove branded agent", AgentBranding.getAgentLabel());
        if (!AppConfig.getInstance().isEnabled("mraAgentRemovalConfirmationDialog")) {
            AgentBranding.clearBranding(true);
            dismissOrPop();
            return;
        }

        SharedPreferences appPrefs = BaseApplication.getAppPreferences();
        // A missing name gives an empty string, so the message reads "remove  as your preferred
        // agent?" with a double space.
        String agentName = appPrefs.getString("agentName", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.setTitle("Remove Agent?")
                .setMessage("Do you want to remove " + agentName + " as your preferred agent?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AgentBranding.clearBranding(true);
                        dismissOrPop();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only logs the decline; the dialog closes and the branding stays.
                        HsAnalytics.logEvent("agent branding", "decline remove branded agent", AgentBranding.getAgentLabel());
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Needs an attached activity; a detached fragment returns before logging. Unlike
     * removeBrandedAgent, it hands the removal to BrandPromptFragment, shown in alert style.
     */
    void removePreferredAgent() {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        HsAnalytics.logEvent("agent branding", "tap remove branded agent", AgentBranding.getAgentLabel());

        BrandPromptFragment brandPromptFragment = BrandPromptFragment.newInstance(null,
                new BrandPromptFragment.BrandPromptListener() {
                    @Override
                    public void onSuccess() {
                        // Closes this screen after a successful prompt, but only when this
                        // fragment is itself shown in alert style.
                        if(isAlertStyle()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });

        brandPromptFragment.setAlertStyle(true);
        brandPromptFragment.show(getFragmentManager(), BrandPromptFragment.class.getSimpleName());
    }
}
