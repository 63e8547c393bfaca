/*
 * Shows a list of RosterAgent records in a RecyclerView, one row per agent, and turns taps in a
 * row into app events, analytics logs, web pages, emails or calls. onCreateViewHolder and
 * onBindViewHolder pass the work to inflateViewHolder and bindViewHolder, which operate on
 * AgentViewHolder rows. bindViewHolder fills in the name, photo, optional labels, buttons, a
 * letter section header and up to ten key/value extras, then hides any extra rows left empty. The
 * agents list is shared state: setAgents replaces it and clear empties it, and both refresh the
 * whole list. Section headers compare each agent only with the one before it, so a letter repeats
 * unless the list is ordered by last name.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.widgets.PlaceholderDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentRosterAdapter extends RecyclerView.Adapter {

	/**
	 * Obtained once in initialize from the context's layout inflater service and reused for every
	 * row.
	 */
	protected LayoutInflater inflater;
	/**
	 * Never null: initialize starts it empty and setAgents ignores null. setAgents keeps the
	 * caller's list object itself, so clear() empties that same list.
	 */
	protected List<RosterAgent> agents;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because inflateViewHolder creates an AgentViewHolder whatever the
		// viewType.
		bindViewHolder((AgentViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	// CONSTRUCTORS
	public AgentRosterAdapter(Context context) {
		initialize(context);
	}

	// IMPLEMENTATION

	private void initialize(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		agents = new ArrayList<>();
	}

	/**
	 * Returns the live list, not a copy; changes made through it reach the screen only after a
	 * notify call.
	 */
	public List<RosterAgent> getAgents() {
		return agents;
	}

	/**
	 * A null argument keeps the current list but still triggers a full refresh.
	 */
	public void setAgents(List<RosterAgent> inAgents) {
		if (inAgents != null) {
			agents = inAgents;
		}
		notifyDataSetChanged();
	}

	public void clear() {
		agents.clear();
		notifyDataSetChanged();
	}

	// RECYCLER VIEW METHODS

	public AgentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		// The parent supplies layout params, and attachToRoot is false because RecyclerView adds
		// the view itself.
		View itemView = inflater.inflate(
				R.layout.list_agent_details_item, parent, false);
		return new AgentViewHolder(itemView);
	}

	public void bindViewHolder(final AgentViewHolder holder, int position) {
		// If the entry is null nothing is set, so a recycled row keeps whatever the previous agent
		// left in it.
		final RosterAgent agent = agents.get(position);
		if (agent != null) {
			holder.nameView.setText(agent.getName());

			// Set photo image and placeholder
			PlaceholderDrawable placeholder = new PlaceholderDrawable(agent.getInitials());
			// The same initials placeholder is used while the photo loads and when the download
			// fails.
			holder.photoView.setLoadingDrawable(placeholder);
			holder.photoView.setErrorDrawable(placeholder);
			holder.photoView.downloadImage(agent.getPhotoUrl());

			// License number
			// Hide label if not populated
			if (holder.licenseView != null) {
				// Visibility is set in both branches because rows are recycled: a row that hid
				// this label for one agent must show it again for the next.
				if (TextUtils.isEmpty(agent.getLicenseNumber())) {
					holder.licenseView.setVisibility(View.GONE);
				}
				else {
					holder.licenseView.setText(agent.getLicenseNumber());
					holder.licenseView.setVisibility(View.VISIBLE);
				}
			}

			// Location
			// Hide label if not populated
			if(holder.locationView != null) {
				if (TextUtils.isEmpty(agent.getLocation())) {
					holder.locationView.setVisibility(View.GONE);
				}
				else {
					holder.locationView.setText(agent.getLocation());
					holder.locationView.setVisibility(View.VISIBLE);
				}
			}

			// Office name
			// Hide label if not populated
			if (holder.officeView != null) {
				if (TextUtils.isEmpty(agent.getOfficeName())) {
					holder.officeView.setVisibility(View.GONE);
				} else {
					holder.officeView.setText(agent.getOfficeName());
					holder.officeView.setVisibility(View.VISIBLE);
				}
			}

			// Listings button
			if (holder.listingsButton != null) {
				boolean isMyListingsEnabled = agent.isMyListingsEnabled();
				// The listener is set even when the button is hidden; it only fires once the
				// button is visible.
				holder.listingsButton.setVisibility(isMyListingsEnabled ? View.VISIBLE : View.GONE);
				// Listeners are rebound on every bind so that each closure captures this row's
				// current agent and not an earlier one.
				holder.listingsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openListings(agent);
					}
				});
			}

			// Set as agent button
			if (holder.setAsAgentButton != null) {
				// Shown only when the user is not in the agent role, this agent is not already the
				// current one, and the agent allows branding.
				boolean showButton = !AgentBranding.isAgentRole()
						&& !AgentBranding.isCurrentAgent(agent)
						&& agent.isBrandingAllowed();
				holder.setAsAgentButton.setVisibility((showButton) ? View.VISIBLE : View.GONE);
				holder.setAsAgentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setAsAgent(agent);
						// The row is rebound so that isCurrentAgent now hides the button.
						// getAdapterPosition is used instead of the captured position, which can
						// be stale after list changes.
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
			}

			// First letter of last name
			if (holder.sectionHeader != null) {
				// Position 0 always gets a header when the last name is set, and so does an agent
				// whose predecessor is null or has no last name.
				boolean showSection = true;
				if (!TextUtils.isEmpty(agent.getLastName())) {
					if(position > 0) {
						RosterAgent prevAgent = agents.get(position - 1);
						if (prevAgent != null && !TextUtils.isEmpty(prevAgent.getLastName())) {
							String firstChar = agent.getLastName().substring(0, 1);
							String previousFirstChar = prevAgent.getLastName().substring(0, 1);
							// The comparison ignores case. For example, "stone" after "Smith"
							// compares "s" with "S", so the header is hidden; "Adams" after
							// "Smith" shows "A".
							showSection = !firstChar.equalsIgnoreCase(previousFirstChar);
						}
					}

					if (showSection) {
						// The header uses the first character as stored, so a last name in
						// lowercase gives a lowercase letter.
						holder.sectionHeader.setText(agent.getLastName().substring(0, 1));
						holder.sectionHeader.setVisibility(View.VISIBLE);
					}
					else {
						holder.sectionHeader.setVisibility(View.GONE);
					}
				}
				else {
					holder.sectionHeader.setVisibility(View.GONE);
				}
			}

			// Handle item click
			if (holder.sectionHeader != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The keyboard is closed using the section header view's window before the
						// agent is posted.
						KeyboardHelper.hideKeyboard(holder.sectionHeader);
						selectAgent(agent);
					}
				});
			}

			// Go through the list of extras
			RosterAgentExtra extra;
			TextView tv;
			// Ten matches the ten key/value view pairs in AgentViewHolder; any extras past the
			// tenth are not shown.
			final int maxExtras = 10;
			for (int i = 0; i < maxExtras; i++) {
				extra = null;
				// Slots past the agent's own extras stay null and are cleared to empty text, so
				// recycled rows drop values left by earlier agents.
				if (i < agent.getExtras().size()) {
					extra = agent.getExtras().get(i);
				}

				// Populate the labels view
				tv = holder.getKeyView(i);
				if (tv != null) {
					if (extra != null) {
						// The label gets a trailing colon, for example "Email:".
						tv.setText(String.format("%s:", extra.getLabel()));
					}
					else {
						tv.setText("");
					}
				}

				// Populate the values view
				tv = holder.getValueView(i);
				if (tv != null) {
					if (extra != null) {
						tv.setText(extra.getValue());
						// The tag carries the extra to handleExtraClick, which reads it back from
						// the clicked view.
						tv.setTag(extra);

						// PHONE extras are clickable only when the device has telephony; every
						// other action type is always clickable.
						if (extra.getActionType() != RosterAgentExtra.Action.PHONE || PhoneUtils.hasTelephony()) {
							tv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									handleExtraClick(agent, (TextView) v);
								}
							});
						}

						if (extra.isLink()) {
							SpannableString str = new SpannableString(extra.getValue());
							// An underline span covering the whole value marks the text as a link.
							str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
							tv.setText(str);

							// Set link text color
							@ColorRes int linkTextColorRes = R.color.default_link_text_color;
							// The color is set in both branches so that a recycled view never
							// keeps the link color for plain text.
							tv.setTextColor(ContextCompat.getColor(tv.getContext(), linkTextColorRes));
						}
						else {
							// Set plain text color
							@ColorRes int textColorRes = R.color.default_text_color;
							tv.setTextColor(ContextCompat.getColor(tv.getContext(), textColorRes));
						}
					}
					else {
						tv.setText("");
					}
				}
			}

			// Hide empty key/value containers
			View keyView;
			// A second pass is needed because it reads the text the first pass just set. The key
			// view's parent is taken as the container for the pair, and it is hidden when none of
			// its TextView children has text.
			for (int i = 0; i < maxExtras; i++) {
				keyView = holder.getKeyView(i);
				if (keyView != null) {
					ViewGroup container = (ViewGroup) keyView.getParent();
					boolean hasContent = false;

					// Find out if there is any content populated in the container
					View childView;
					for (int k = 0; k < container.getChildCount(); k++) {
						childView = container.getChildAt(k);
						if (childView instanceof TextView && ((TextView) childView).getText().length() > 0) {
							hasContent = true;
							break;
						}
					}

					// If the content is empty, hide it
					if (!hasContent) {
						container.setVisibility(View.GONE);
					}
					else {
						container.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return agents.size();
	}

	// INTERNAL STUFF

	void handleExtraClick(final RosterAgent agent, TextView tv) {
		// Value views that were never bound to an extra have no tag, so clicks on them do nothing.
		if (tv.getTag() != null) {
			RosterAgentExtra extra = (RosterAgentExtra)tv.getTag();
			Intent intent;
			// Only EMAIL, HTTP, HTTPS and PHONE do anything; any other action type is ignored.
			switch (extra.getActionType()) {
				case EMAIL:
					// Send an email
					EmailValidator.sendEmail(tv.getContext(), extra.getActionValue());

					// Log email event
					HsAnalytics.logEvent("agent roster", "email agent",
							AgentBranding.getAgentLabel(agent), "EmailAgentViaDirectory");

					break;
				case HTTP:
				case HTTPS:
					// Launch the web view passing the extra value as the URL
					intent = new Intent(tv.getContext(), WebActivity.class);
					// The action value is passed under the extra key "com.aldevex.URL".
					intent.putExtra("com.aldevex.URL", extra.getActionValue());
					tv.getContext().startActivity(intent);
					break;
				case PHONE:
					// Prompt the user to call or text the number
					final Map<String, String> params = new HashMap<>();
					params.put("Agent Id", agent.getAgentId());
					params.put("Agent Name", agent.getName());
					PhoneUtils.showCallOrText(tv.getContext(), extra.getActionValue(), new PhoneUtils.CallOrTextListener() {
						@Override
						public void onCall(String phoneNumber) {
							// Log call event
							HsAnalytics.logEvent("agent roster", "call agent",
									AgentBranding.getAgentLabel(agent), "CallAgentViaDirectory", params);
						}
						@Override
						public void onText(String phoneNumber) {
							// Log text event
							HsAnalytics.logEvent("agent roster", "text agent",
									AgentBranding.getAgentLabel(agent), "TextAgentViaDirectory", params);
						}
					});
					break;
			}
		}
	}

	void setAsAgent(RosterAgent agent) {
		// Fetches the agent, stores it as the branded agent, and logs the event; a null agent does
		// nothing.
		if (agent != null) {
			// Fetch the associated agent
			AgentLoadTask.fetchAgent(agent.getAgentId(), true);

			// Save the agent details
			AgentBranding.saveAgent(agent, true);

			// Log branded agent event
			HsAnalytics.logEvent("agent branding", "set branded agent from directory",
					AgentBranding.getAgentLabel(agent), "AgentBrandingViaDirectory");
		}
	}

	void openListings(RosterAgent agent) {
		// Post a search for the agent's listings
		AppEventBus.postEvent(new AnnotationEvent(SearchCriteriaFactory.forAgent(agent)));
	}

	void selectAgent(RosterAgent agent) {
		// Post the selected agent
		AppEventBus.postEvent(agent);

		// Log select event
		HsAnalytics.logEvent("agent roster", "select agent", AgentBranding.getAgentLabel(agent));

	}
}
