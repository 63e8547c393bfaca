package com.aldevex.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.BaseApplication;

/**
 * Model object that holds an agent's account subscription values.
 */
public class AgentSubscription extends BaseModel implements Parcelable {
	/**
	 * The agent's first name
	 */
	private String first_name;
	/**
	 * The agent's last name
	 */
	private String last_name;
	/**
	 * The agent's username.
	 */
	private String username;
	/**
	 * The agent's email.
	 */
	private String email_address;
	/**
	 * Whether the agent is on a trial. "1" for yes.
	 */
	private String trial;
	/**
	 * Whether the agent's trial has expired. "1" for yes.
	 */
	private String trial_expired;
	/**
	 * Whether the agent has a subscription. "1" for yes.
	 */
	private String subscription;
	/**
	 * Whether the agent is currently a paying member.
	 */
	private String paying_member;
	
	/**
	 * Initializes all values to empty string
	 */
	public AgentSubscription() {
		// Every field starts as "". All flag checks then return false and needsToStartTrial is
		// false.
		first_name = "";
		last_name = "";
		username = "";
		email_address = "";
		trial = "";
		trial_expired = "";
		subscription = "";
		paying_member = "";
		error = "";
	}
	
	/**
	 * This is used to represent the error tag if one exists.
	 * 'User does not exist' means the trial needs to be started.
	 */
	private String error;
	
	/**
	 * Reads in the same order writeToParcel writes. error comes last.
	 */
	public AgentSubscription(Parcel in){
		first_name = in.readString();
		last_name = in.readString();
		username = in.readString();
		email_address = in.readString();
		trial = in.readString();
		trial_expired = in.readString();
		subscription = in.readString();
		paying_member = in.readString();
		error = in.readString();
	}
	
	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String last_name) {
		this.last_name = last_name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmailAddress() {
		return email_address;
	}

	public void setEmailAddress(String email_address) {
		this.email_address = email_address;
	}

	/**
	 * Only "1" counts as true. Empty, null or any other value is false. The same rule applies to
	 * the other has/is checks.
	 */
	public boolean hasTrial() {
		return "1".equals(trial);
	}

	public void setTrial(String trial) {
		this.trial = trial;
	}
	
	
	public boolean hasTrialExpired() {
		return "1".equals(trial_expired);
	}

	public void setTrialExpired(String trial_expired) {
		this.trial_expired = trial_expired;
	}

	public boolean hasSubscription() {
		return "1".equals(subscription);
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public boolean isAPayingMember() {
		return "1".equals(paying_member);
	}

	public void setPayingMember(String paying_member) {
		this.paying_member = paying_member;
	}

	/**
	 * Requires an exact, case-sensitive match of the error text.
	 */
	public boolean needsToStartTrial() {
		return "User does not exist".equals(error);
	}

	public void setError(String error) {
		this.error = error;
	}
	
	/**
	 * Store and retrieve the current trial email
	 */

	public static void setTrialEmail(String email) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		SharedPreferences sp = BaseApplication.getAppPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("trialEmail", email);
		editor.apply();
	}

	public static String getTrialEmail() {
		SharedPreferences sp = BaseApplication.getAppPreferences();
		// Returns "" when no email was ever stored.
		return sp.getString("trialEmail", "");
	}

	/**
	 * Set and get the current trial status
	 */

	public static void setTrialStatus(boolean isActive) {
		SharedPreferences sp = BaseApplication.getAppPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("trialIsActive", isActive);
		editor.apply();
	}

	public static boolean isTrialActive() {
		SharedPreferences sp = BaseApplication.getAppPreferences();
		// Defaults to false when never set.
		return sp.getBoolean("trialIsActive", false);
	}

	/**
	 * Returns the values in this model as a String
	 */
	@Override public String toString() {
		// Output includes the username and email address.
		String props = "";
		props += "first_name: " + first_name + "\n";
		props += "last_name: " + last_name + "\n";
		props += "username: " + username + "\n";
		props += "email_address: " + email_address + "\n";
		props += "trial: " + trial + "\n";
		props += "trial_expired: " + trial_expired + "\n";
		props += "subscription: " + subscription + "\n";
		props += "paying_member: " + paying_member + "\n";
		props += "error: " + error;
		return props;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(first_name);
		out.writeString(last_name);
		out.writeString(username);
		out.writeString(email_address);
		out.writeString(trial);
		out.writeString(trial_expired);
		out.writeString(subscription);
		out.writeString(paying_member);
		out.writeString(error);
	}
	
	public static final Parcelable.Creator<AgentSubscription> CREATOR
	= new Parcelable.Creator<AgentSubscription>() {
		public AgentSubscription createFromParcel(Parcel in) {
			return new AgentSubscription(in);
		}
		public AgentSubscription[] newArray(int size) {
			return new AgentSubscription[size];
		}
	};
}
