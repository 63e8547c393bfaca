package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.AppConfig;

import java.io.Serializable;
import java.util.Map;

/**
 * A generic class to hold basic Agent information.
 */
public class Agent implements Parcelable, Serializable {

	private static final long serialVersionUID = 6329457399379776232L;
	private String agent_id;
	private String first_name;
	private String last_name;
	private String email_address;
	private String primary_phone;
	private String cell_phone;
	private String office_id;
	private String city;
	private String state;
	private String office_full_name;
	private String office_phone;
	private String photo_url;
	private int photo_width;
	private int photo_height;
	private String mls_logo;
	private String logo_url;
	private int logo_width;
	private int logo_height;
	private String license_number;
	private String is_company;
	private String bg_color;
	private String header_color;
	private String header_text;
	private String text_color;
	private String url;
	private String phone;
	private String short_url;
	private String marketing_name;
	private String agent_website;
	private String enabled;
	private String is_office;
	private String app_dist;
	private String host_name;
	private String unbrand;

	private boolean disable_idx;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
	 * reordering a field means changing both methods, or every later field is read from the wrong
	 * slot.
	 */
	public Agent(Parcel in) {
		agent_id = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		email_address = in.readString();
		primary_phone = in.readString();
		cell_phone = in.readString();
		office_id = in.readString();
		city = in.readString();
		state = in.readString();
		office_full_name = in.readString();
		office_phone = in.readString();
		photo_url = in.readString();
		photo_width = in.readInt();
		photo_height = in.readInt();
		mls_logo = in.readString();
		logo_url = in.readString();
		logo_width = in.readInt();
		logo_height = in.readInt();
		license_number = in.readString();
		is_company = in.readString();
		bg_color = in.readString();
		header_color = in.readString();
		header_text = in.readString();
		text_color = in.readString();
		url = in.readString();
		phone = in.readString();
		short_url = in.readString();
		marketing_name = in.readString();
		agent_website = in.readString();
		enabled = in.readString();
		is_office = in.readString();
		app_dist = in.readString();
		host_name = in.readString();
		// disable_idx travels as one byte, with 1 meaning true, written between host_name and
		// unbrand, so it must be read at this point.
		disable_idx = (in.readByte() == 1);
		unbrand = in.readString();
	}

	public Agent(){};

	/**
	 * Grabs the keys/values out of the map of agent tags.
	 */
	public Agent(Map<String, String> map){
		// Keys take the form "agent[name]". A missing key leaves its field null. Fields never read
		// here (cell_phone, primary_phone, office_id, city, state, is_office, unbrand and others)
		// stay null, and disable_idx stays false.
		agent_id = map.get("agent[agent_id]");
		first_name = map.get("agent[first_name]");
		last_name = map.get("agent[last_name]");
		marketing_name = map.get("agent[marketing_name]");
		email_address = map.get("agent[email_address]");
		// The feature flag picks whether primary or cell phone is tried first. An empty or missing
		// value falls through to primary, then to office phone. Example: flag off, cell "" and
		// primary "555-0100" gives phone "555-0100". With the flag on, cell phone is never
		// consulted.
		if (AppConfig.getInstance().isFeatureEnabled("mraAgentBrandUsePrimaryPhone")){
			phone = map.get("agent[primary_phone]");
		}else {
			phone = map.get("agent[cell_phone]");
		}
		if (TextUtils.isEmpty(phone)) {
			phone = map.get("agent[primary_phone]");
		}
		if (TextUtils.isEmpty(phone)) {
			phone = map.get("agent[office_phone]");
		}
		photo_url = map.get("agent[photo_url]");
		// A missing or non-numeric size leaves the dimension at 0, because parse errors are
		// swallowed. Example: "120px" gives 0.
		String temp = map.get("agent[photo_width]");
		if (temp != null) {
			try {
				photo_width = Integer.parseInt(temp);
			} catch (Exception e) {}
		}
		temp = map.get("agent[photo_height]");
		if (temp != null) {
			try {
				photo_height = Integer.parseInt(temp);
			} catch (Exception e) {}
		}
		logo_url = map.get("agent[logo_url]");
		temp = map.get("agent[logo_width]");
		if (temp != null) {
			try {
				logo_width = Integer.parseInt(temp);
			} catch (Exception e) {}
		}
		temp = map.get("agent[logo_height]");
		if (temp != null) {
			try {
				logo_height = Integer.parseInt(temp);
			} catch (Exception e) {}
		}
		license_number = map.get("agent[license_number]");
		is_company = map.get("agent[is_company]");
		header_color = map.get("agent[header_color]");
		bg_color = map.get("agent[bg_color]");
		text_color = map.get("agent[text_color]");
		short_url = map.get("agent[short_url]");
		agent_website = map.get("agent[agent_website]");
		host_name = map.get("agent[host_name]");
		enabled = map.get("agent[enabled]");
	}

	/**
	 * @return agent's id.
	 */
	public String getAgentId() {
		return agent_id;
	}
	
	/**
	 * @return agent's short_url (webid)
	 */
	public String getShortUrl() {
		return short_url;
	}
	
	/**
	 * @return "1" if agent is a company
	 */
	public String getIsCompany() {
		return is_company;
	}

	/**
	 * @return agent's first name.
	 */
	public String getFirstName() {
		// Name, email, phone, office and license getters return "" instead of null. The other
		// String getters can return null.
		return (first_name != null) ? first_name : "";
	}

	/**
	 * @return agent's last name.
	 */
	public String getLastName() {
		return (last_name != null) ? last_name : "";
	}

	/**
	 * @return agent's marketing_name if set, otherwise the name in the format: first last
	 */
	public String getName() {
		// Example: with no marketing name, first "Ann" and last null give "Ann", because trim
		// drops the trailing space.
		return !TextUtils.isEmpty(marketing_name) ? marketing_name : String.format(
				"%s %s",
				getFirstName(),
				getLastName()).trim();
	}

	/**
	 * @return agent's marketing_name if set, otherwise the name in the format: last, first
	 * when both are defined, or the two names joined as backup
	 */
	public String getDisplayName() {
		// Example: "Ann" and "Lee" give "Lee, Ann". With only "Ann" the result is "Ann", and with
		// neither it is "". The fallback joins with no separator because at most one of the two is
		// non-empty there.
		if (!TextUtils.isEmpty(marketing_name)) {
			return marketing_name;
		} else if (!TextUtils.isEmpty(last_name) && !TextUtils.isEmpty(first_name)) {
			return String.format(
					"%s, %s",
					getLastName(),
					getFirstName());
		} else {
			return String.format(
					"%s%s",
					getFirstName(),
					getLastName());
		}
	}


	/**
	 * Method for returning display name specific to the directory. The marketing name is used
	 * unless the "mraAgentDisableMarketingName" feature is enabled.
     */
	public String getDisplayNameForDirectory() {
		// The flag hides the marketing name only here. getName and getDisplayName still prefer it.
		if (!TextUtils.isEmpty(marketing_name) && !AppConfig.getInstance().isFeatureEnabled("mraAgentDisableMarketingName")) {
			return marketing_name;
		} else {
			return String.format(
					"%s %s",
					getFirstName(),
					getLastName()).trim();
		}
	}

	/**
	 * @return if entry is the actual Office (vs Agent)
	 */
	public boolean isOffice() {
		// Only the exact string "1" counts as true. The same rule applies to enabled, app_dist and
		// unbrand.
		return is_office != null && is_office.equals("1");
	}

	/**
	 * @return agent's email address.
	 */
	public String getEmail() {
		return (email_address != null) ? email_address : "";
	}

	/**
	 * @return agent's cell phone.
	 */
	public String getCellPhone() {
		return (cell_phone != null) ? cell_phone : "";
	}
	
	/**
	 * @return agent's primary phone.
	 */
	public String getPrimaryPhone() {
		return (primary_phone != null) ? primary_phone : "";
	}

	/**
	 * @return agent's office name.
	 */
	public String getOfficeName() {
		return (office_full_name != null) ? office_full_name : "";
	}

	/**
	 * @return agent's office phone.
	 */
	public String getOfficePhone() {
		return (office_phone != null) ? office_phone : "";
	}
	
	/**
	 * @return the agent's phone, prioritizes primary -> cell -> other -> office
	 */
	public String getPhoneNumber() {
		// Order is primary, then cell, then the merged phone field, then office. When all are
		// empty it returns "" through getOfficePhone. Agents built from a map have only the merged
		// field set.
		return !TextUtils.isEmpty(primary_phone) ? primary_phone :
			!TextUtils.isEmpty(cell_phone) ? cell_phone :
			!TextUtils.isEmpty(phone) ? phone :
				getOfficePhone();
	}

	/**
	 * @return agent's office Id number.
	 */
	public String getOfficeId() {
		return office_id;
	}

	/**
	 * @return agent's city.
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return agent's state.
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return a URL String of the agent's photo.
	 */
	public String getPhotoUrl() {
		return photo_url;
	}
	
	/**
	 * @return an int, of how wide the agent's photo is
	 */
	public int getPhotoWidth() {
		return photo_width;
	}
	
	/**
	 * @return an int, of how high the agent's photo is
	 */
	public int getPhotoHeight() {
		return photo_height;
	}

	/**
	 * @return current MLS logo.
	 */
	public String getMlsLogoUrl() {
		return mls_logo;
	}

	/**
	 * @return a URL String of the agent's logo.
	 */
	public String getLogoUrl() {
		return logo_url;
	}
	
	public int getLogoWidth() {
		return logo_width;
	}
	
	public int getLogoHeight() {
		return logo_height;
	}

	public String getLicenseNumber() {
		return (license_number != null) ? license_number : "";
	}

	public String getBgColor() { return bg_color; }
	
	public String getHeaderColor() {
		return header_color;
	}
	
	public String getHeaderText() {
		return header_text;
	}
	
	public String getTextColor() {
		return text_color;
	}

	public String getUrl() {return url;}

	public String getAgentWebsite() {
		return agent_website;
	}

	public boolean isAgentEnabled() {
		return "1".equals(enabled);
	}

	public boolean appDist() {
		return "1".equals(app_dist);
	}

	public String getHostName(){
		return host_name;
	}

	/**
	 * @return true if agent has disabled IDX Listings
	 */
	public boolean isIdxDisabled() {
		return disable_idx;
	}

	/**
	 * @return true if should unbrand
     */
	public boolean shouldUnbrand() { return "1".equals(unbrand); }


	/**
	 * Prints only id, names and city. Null fields appear as "null".
	 */
	@Override public String toString() {
		String output = "";
		output += "agentId: " + agent_id;
		output += " firstName: " + first_name;
		output += " lastName: " + last_name;
		output += " city: " + city;
		return output;
	}

	/* Parcelable methods */

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must write in the same order the Parcel constructor reads.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(agent_id);
		out.writeString(first_name);
		out.writeString(last_name);
		out.writeString(email_address);
		out.writeString(primary_phone);
		out.writeString(cell_phone);
		out.writeString(office_id);
		out.writeString(city);
		out.writeString(state);
		out.writeString(office_full_name);
		out.writeString(office_phone);
		out.writeString(photo_url);
		out.writeInt(photo_width);
		out.writeInt(photo_height);
		out.writeString(mls_logo);
		out.writeString(logo_url);
		out.writeInt(logo_width);
		out.writeInt(logo_height);
		out.writeString(license_number);
		out.writeString(is_company);
		out.writeString(bg_color);
		out.writeString(header_color);
		out.writeString(header_text);
		out.writeString(text_color);
		out.writeString(url);
		out.writeString(phone);
		out.writeString(short_url);
		out.writeString(marketing_name);
		out.writeString(agent_website);
		out.writeString(enabled);
		out.writeString(is_office);
		out.writeString(app_dist);
		out.writeString(host_name);
		out.writeByte((byte)(disable_idx ? 1 : 0));
		out.writeString(unbrand);
	}

	/**
	 * Android uses this CREATOR to rebuild an Agent from a Parcel.
	 */
	public static final Parcelable.Creator<Agent> CREATOR
			= new Parcelable.Creator<Agent>() {
		public Agent createFromParcel(Parcel in) {
			return new Agent(in);
		}
		public Agent[] newArray(int size) {
			return new Agent[size];
		}
	};
}
