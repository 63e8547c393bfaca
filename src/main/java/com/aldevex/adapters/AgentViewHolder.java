/*
 * Holds the views of one agent roster row, looked up by id once in the constructor so that binding
 * never searches the layout again. Single views are public fields. The ten extra rows are kept in
 * two parallel lists, read by index through getKeyView and getValueView, so index i in each list
 * belongs to the same key/value pair.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class AgentViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Each of these fields is null when the inflated layout lacks its id, which is why the adapter
	 * checks each one before use.
	 */
	public TextView nameView;
	public WebImage photoView;
	public TextView locationView;
	public TextView officeView;
	public TextView licenseView;
	public View setAsAgentButton;
	public View listingsButton;
	public TextView sectionHeader;

	/**
	 * Always holds ten entries, indexes 0 to 9 for ids agent_key_0 to agent_key_9. An entry is
	 * null when that id is missing from the layout.
	 */
	private List<TextView> keyViews = new ArrayList<>();
	/**
	 * Parallel to keyViews: index i holds agent_value_i, and an entry is null when that id is
	 * missing.
	 */
	private List<TextView> valueViews = new ArrayList<>();

	public AgentViewHolder(View itemView) {
		super(itemView);

		// Name
		nameView = (TextView)itemView.findViewById(R.id.agent_name);

		// Photo
		photoView = (WebImage)itemView.findViewById(R.id.agent_photo);

		// Location
		locationView = (TextView)itemView.findViewById(R.id.agent_location);

		// Office name
		officeView = (TextView) itemView.findViewById(R.id.agent_office_name);

		// License number
		licenseView = (TextView) itemView.findViewById(R.id.agent_license_number);

		// Set as Agent button
		setAsAgentButton = itemView.findViewById(R.id.btn_set_as_agent);

		// Listings
		listingsButton = itemView.findViewById(R.id.btn_view_listings);

		// First letter of last name
		sectionHeader = (TextView)itemView.findViewById(R.id.agent_list_section_header);

		// Key/values
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_0));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_1));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_2));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_3));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_4));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_5));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_6));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_7));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_8));
		keyViews.add((TextView)itemView.findViewById(R.id.agent_key_9));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_0));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_1));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_2));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_3));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_4));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_5));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_6));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_7));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_8));
		valueViews.add((TextView)itemView.findViewById(R.id.agent_value_9));
	}

	// Returns the corresponding key view
	public TextView getKeyView(int index) {
		// Out-of-range indexes return null instead of throwing; for example, index 10 or -1 gives
		// null, which callers treat as no slot.
		if (index >= 0 && index < keyViews.size()) {
			return keyViews.get(index);
		}
		return null;
	}

	// Returns the corresponding value view
	public TextView getValueView(int index) {
		// Same bounds rule as getKeyView, checked against the value list.
		if (index >= 0 && index < valueViews.size()) {
			return valueViews.get(index);
		}
		return null;
	}
}
