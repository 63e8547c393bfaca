/*
 * Holds one labeled value for an agent plus an optional action string, and classifies that action
 * by its scheme. getActionType takes the text before the first colon and matches it against the
 * Action enum's scheme names. getActionValue strips the scheme from email and phone actions.
 * isLink marks web and email actions.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RosterAgentExtra implements Parcelable {

	@SerializedName("label")
	private String label;

	@SerializedName("value")
	private String value;

	@SerializedName("action")
	private String action;

	public RosterAgentExtra(String label, String value, String action) {
		this.label = label;
		this.value = value;
		this.action = action;
	}
	
	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public Action getActionType() {
		// A null action is reported as UNKNOWN, so getActionValue and isLink never dereference it
		// through this path.
		if(action == null) {
			return Action.UNKNOWN;
		}
		
		// For example, "tel:123" gives "tel" and so PHONE; with no colon the whole string is
		// matched, so "https" alone gives HTTPS.
		String actionTypeName = action.contains(":") ? action.substring(0, action.indexOf(":")) : action;
		return Action.getAction(actionTypeName);
	}
	
	public String getActionValue() {
		Action actionType = getActionType();
		if(actionType == Action.EMAIL || actionType == Action.PHONE) {
			// replace removes every occurrence of the scheme and colon, not only the prefix;
			// "tel:123" gives "123".
			return action.replace(actionType.name + ":", "");
		}
		
		// Other types return the raw action, which can be null.
		return action;
	}
	
	public boolean isLink() {
		Action actionType = getActionType();
		// Phone actions do not count as links.
		return actionType == Action.HTTP || actionType == Action.HTTPS || actionType == Action.EMAIL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(action);
	}

	public static final Creator<RosterAgentExtra> CREATOR = new Creator<RosterAgentExtra>() {
		public RosterAgentExtra readExtra(Parcel parcel) {
			return new RosterAgentExtra(parcel);
		}

		public RosterAgentExtra[] newExtraArray(int size) {
			return new RosterAgentExtra[size];
		}

		@Override
		public RosterAgentExtra createFromParcel(Parcel in) {
			return readExtra(in);
		}

		@Override
		public RosterAgentExtra[] newArray(int size) {
			return newExtraArray(size);
		}
	};

	protected RosterAgentExtra(Parcel in) {
		label = in.readString();
		value = in.readString();
		action = in.readString();
	}

	public static enum Action {
		/**
		 * Each constant holds its scheme text; matching in getAction is exact and case-sensitive,
		 * so "MAILTO" gives UNKNOWN.
		 */
		EMAIL("mailto"), HTTP("http"), HTTPS("https"), PHONE("tel"), UNKNOWN("unknown");

		private String name;

		private Action(String name) {
			this.name = name;
		}

		/**
		 * name must be non-null; the scan returns the first constant whose scheme equals it.
		 */
		public static Action getAction(String name) {
			for (Action action : Action.values()) {
				if (name.equals(action.name)) {
					return action;
				}
			}

			return UNKNOWN;
		}
	}
}
