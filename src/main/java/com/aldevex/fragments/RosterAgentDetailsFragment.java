/*
 * Shows one roster agent's details in a dialog-style fragment, filling fixed views for name,
 * license, location and office, then filling numbered rows from the agent's extras by looking up
 * view ids at runtime from names such as agent_value_0. The agent arrives as a parcelable argument
 * from newInstance and is read back in onCreate, so createContentView relies on onCreate having
 * run first. Two buttons compete for space: one makes this agent the branded agent, the other
 * posts an event that shows the agent's listings, and the second appears only when the first is
 * hidden. Row taps go through performExtraAction, which emails, offers call or text, or opens a
 * web page, depending on the extra's action type.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.WebActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.RosterAgentExtra;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.AgentLoadTask;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Displays information about an agent from the agent roster.
 */
public class RosterAgentDetailsFragment extends BaseDialogFragment
{
	public static final String TAG = RosterAgentDetailsFragment.class.getSimpleName();

	/**
	 * Set in onCreate from the "agent" argument; every view and click handler below reads it
	 * without a null check.
	 */
	RosterAgent agent;

	/**
	 * The agent is stored under the "agent" key so it survives recreation of the fragment;
	 * onCreate must read it back with the same key.
	 */
	public static RosterAgentDetailsFragment newInstance(RosterAgent agent)
	{
		RosterAgentDetailsFragment fragment = new RosterAgentDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable("agent", agent);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getFallbackStyle()
	{
		return -9999;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		agent = getArguments().getParcelable("agent");
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_agent_details, container, false);

		final WebImage agentPhoto = (WebImage) view.findViewById(R.id.agent_photo);
		if(agentPhoto != null)
		{
			int placeholderTextSize = getResources().getDimensionPixelSize(R.dimen.placeholder_large_text_size);
			// The same initials drawable is used while loading and on error, so a missing or
			// failed photo still shows the agent's initials.
			PlaceholderDrawable placeholder = new PlaceholderDrawable(agent.getInitials(), placeholderTextSize);
			agentPhoto.setLoadingDrawable(placeholder);
			agentPhoto.setErrorDrawable(placeholder);
			agentPhoto.downloadImage(agent.getPhotoUrl());
		}

		TextView textView = (TextView) view.findViewById(R.id.agent_name);
		if (textView != null)
		{
			textView.setText(agent.getName());
			// Each header field follows one pattern: the text is set, and the view is hidden when
			// the value is null or empty, so no blank line is left in the layout.
			if (TextUtils.isEmpty(agent.getName()))
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) view.findViewById(R.id.agent_license_number);
		if (textView != null)
		{
			textView.setText(agent.getLicenseNumber());
			if (TextUtils.isEmpty(agent.getLicenseNumber()))
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) view.findViewById(R.id.agent_location);
		if (textView != null)
		{
			textView.setText(agent.getLocation());
			if (TextUtils.isEmpty(agent.getLocation()))
			{
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) view.findViewById(R.id.agent_office_name);
		if (textView != null)
		{
			textView.setText(agent.getOfficeName());
			if (TextUtils.isEmpty(agent.getOfficeName()))
			{
				textView.setVisibility(View.GONE);
			}
		}

		// If this agent is eligible for branding, show the button
		boolean brandingButtonVisible = true;
		// brandingButtonVisible starts as true, so a layout without this button also keeps the
		// listings button hidden.
		Button btnSelectAsAgent = (Button) view.findViewById(R.id.btn_set_as_agent);
		if (btnSelectAsAgent != null)
		{
			btnSelectAsAgent.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Both the fetch and the save run before the dialog is dismissed, and the
					// analytics label is then taken from the same roster agent.
					AgentLoadTask.fetchAgent(agent.getAgentId(), true);
					AgentBranding.saveAgent(agent, true);
					// Dismiss the fragment if shown as an alert
					if (isAlertStyle())
					{
						dismiss();
					}
					HsAnalytics.logEvent("agent branding", "set branded agent from directory", AgentBranding.getAgentLabel(agent), "AgentBrandingViaDirectory");
				}
			});

			// For example, opening the agent who is already the branded agent, or viewing as a
			// user in the agent role, hides the button.
			brandingButtonVisible = !AgentBranding.isAgentRole() && !AgentBranding.isCurrentAgent(agent) && agent.isBrandingAllowed();
			if (!brandingButtonVisible)
			{
				btnSelectAsAgent.setVisibility(View.GONE);
			}
		}

		// Show the agent listings button when the branding button is hidden
		Button btnGotoAgentListings = (Button) view.findViewById(R.id.btn_view_listings);
		if (btnGotoAgentListings != null)
		{
			// Otherwise the listings button keeps whatever visibility the layout gives it.
			if (!brandingButtonVisible && agent.isMyListingsEnabled())
			{
				btnGotoAgentListings.setVisibility(View.VISIBLE);
				btnGotoAgentListings.setOnClickListener(new View.OnClickListener()
				{
                    @Override
					public void onClick(View view)
					{
						// Navigate to the agent listings screen (the map, which shows them)
						dismissOrPop();
						// Criteria built from this agent are posted as an AnnotationEvent after
						// the fragment is dismissed or popped, so another screen handles showing
						// the listings.
						FilterCriteria agentSearchCriteria = SearchCriteriaFactory.forAgent(agent);
						AppEventBus.postEvent(new AnnotationEvent(agentSearchCriteria));
					}
				});
			}
		}

		final InlineMessageView messageView = (InlineMessageView) view.findViewById(R.id.agent_inline_message);
		if (messageView != null)
		{
			final View agentTitleView = view.findViewById(R.id.agent_inline_message_title);
			// The recipient is looked up by both agent ids, and the title is shown only if a
			// recipient is found.
			messageView.fetchRecipient(agent.getHsAgentId(), agent.getMlsAgentId(), new InlineMessageView.StatusListener() {
				@Override
				public void onRecipientFound(boolean found) {
					agentTitleView.setVisibility(found ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onMessageSent(boolean successful) {
					// Already handled by message view
				}
			});
			messageView.setSendToHint(agent.getFirstName());
			messageView.setTrackingInfo("chat", "send from agent roster", AgentBranding.getAgentLabel(agent));

			if (agentTitleView != null) {
				// Until the lookup answers, the title follows the message view's current
				// visibility.
				agentTitleView.setVisibility(messageView.getVisibility());
			}
		}

		// Add options going in the order they appear in the roster
		for (int i = 0; i < agent.getExtras().size(); i++)
		{
			// The row index i is the extra's position in the roster list, and layout ids are built
			// from it. For example, extras [Phone, Location, Email] fill rows 0 and 2, and row 1
			// stays as the layout has it.
			final RosterAgentExtra extra = agent.getExtras().get(i);
			// Ignore location and office because we use separate views to show those in the agent details view
			if (!extra.getLabel().equals("Location")
					&& !extra.getLabel().equals("Office"))
			{
				// Set the click listener or link
				View containerView = view.findViewById(getViewId("agent_field_container_" + i));
				// getIdentifier returns 0 for a name the layout doesn't declare, so every row view
				// is null-checked before use.
				if (containerView != null)
				{
					// Only set if the device supports the item action
					// i.e. don't add the phone link on devices without calling capability
					if (extra.getActionType() != RosterAgentExtra.Action.PHONE || PhoneUtils.hasTelephony())
					{
						// PHONE rows get a click handler only on devices with telephony; all other
						// types always get one, even types that performExtraAction ignores.
						containerView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								performExtraAction(extra);
							}
						});
					}
				}

				TextView labelView = (TextView) view.findViewById(getViewId("agent_key_" + i));
				if (labelView != null)
				{
					labelView.setText(extra.getLabel());
					labelView.setVisibility(View.VISIBLE);
				}

				TextView actionView = (TextView) view.findViewById(getViewId("agent_value_" + i));
				if (actionView != null)
				{
					actionView.setText(extra.getValue());
					actionView.setVisibility(View.VISIBLE);

					if (extra.isLink())
					{
						// A link's whole value is underlined and given the link colour. The
						// displayed text is getValue, while the tap uses getActionValue.
						SpannableString spanString = new SpannableString(extra.getValue());
						spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
						actionView.setText(spanString);
						actionView.setTextColor(ContextCompat.getColor(actionView.getContext(), R.color.default_link_text_color));
					}
				}

				// Show the appropriate action
				if (extra.getActionType() == RosterAgentExtra.Action.PHONE
						|| extra.getActionType() == RosterAgentExtra.Action.EMAIL)
				{
					// Icons appear only for phone and email rows, which is why the switch handles
					// just those two cases.
					ImageView iconView = (ImageView) view.findViewById(getViewId("agent_icon_" + i));

					if (iconView != null)
					{
						iconView.setVisibility(View.VISIBLE);

						// Set the action icon
						switch (extra.getActionType())
						{
						case EMAIL:
							iconView.setImageResource(R.drawable.ic_agent_email);
							break;
						case PHONE:
							iconView.setImageResource(R.drawable.ic_agent_phone);
							break;
						}
					}
				}

				// Show the divider
				View divider = view.findViewById(getViewId("agent_divider_" + i));
				// A divider is shown for each row that is filled, and skipped Location or Office
				// rows get none.
				if (divider != null) {
					divider.setVisibility(View.VISIBLE);
				}
			}
		}

		return view;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.agent_details;
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}

	private int getViewId(String stringId)
	{
		// Resolves an id by resource name in the app's package, so row names must match the layout
		// exactly. It needs getContext, so it is only valid while the fragment is attached.
		return getResources().getIdentifier(stringId, "id", this.getContext().getPackageName());
	}

	/**
	 * Dispatches on the extra's action type, and each branch logs its own analytics event with the
	 * agent label; unknown types do nothing.
	 */
	void performExtraAction(RosterAgentExtra extra)
	{
		// Set the click listener and link
		switch (extra.getActionType())
		{
		case EMAIL:
			EmailValidator.sendEmail(getActivity(), extra.getActionValue());
			HsAnalytics.logEvent("agent roster", "email agent", AgentBranding.getAgentLabel(agent), "EmailAgentViaDirectory");
			break;
		case PHONE:
			// The map is built once and shared by both callbacks, so call and text events carry
			// the same agent id and name.
			final Map extras = new HashMap();
			extras.put("Agent Id", agent.getAgentId());
			extras.put("Agent Name", agent.getName());

			PhoneUtils.showCallOrText(getActivity(), extra.getActionValue(), new PhoneUtils.CallOrTextListener()
			{
				@Override
				public void onCall(String phoneNumber)
				{
					HsAnalytics.logEvent("agent roster", "call agent", AgentBranding.getAgentLabel(agent), "CallAgentViaDirectory", extras);
				}

				@Override
				public void onText(String phoneNumber)
				{
					HsAnalytics.logEvent("agent roster", "text agent", AgentBranding.getAgentLabel(agent), "TextAgentViaDirectory", extras);
				}
			});
			break;
		case HTTP:
		case HTTPS:
			Intent intent = new Intent(getActivity(), WebActivity.class);
			// The URL goes under the "com.aldevex.URL" key, which the started activity has to read
			// by the same name.
			intent.putExtra("com.aldevex.URL", extra.getActionValue());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
