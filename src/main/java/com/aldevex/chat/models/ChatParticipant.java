/*
 * Holds one chat participant's contact details: uuid, first and last name, email, a main phone
 * plus a label-to-number map, an avatar url or resource, and flags for primary and visible.
 * Identity rests on three keys: equals matches when normalized phone, email or uuid agree, and
 * getIdentifier returns the first non-empty of them in that order. Names arrive either already
 * split or as one full name, which splitName cuts at the first space. Instances convert to and
 * from JSON through Gson, and to and from a Parcel in a fixed field order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.util.PhoneUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatParticipant implements Parcelable {
    protected String uuid;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected String phone;
    /**
     * Keyed by label, so a second number added under the same label replaces the first.
     */
    protected Map<String, String> phoneNumbers;
    protected int avatarResource;

    protected String avatarUrl;
    protected String externalKey;
    protected String alternateId;

    protected boolean primary;
    protected String sourceId;
    /**
     * Starts true; setPrimary overrides it.
     */
    protected boolean visible = true;

    public ChatParticipant(String uuid, String fullName) {
        this(uuid, fullName, "");
    }

    /**
     * Passes the whole full name through as the first name, then splits it: "Ann Lee Smith" gives
     * first name "Ann" and last name "Lee Smith".
     */
    public ChatParticipant(String uuid, String fullName, String phone) {
        this(uuid, fullName, "", "", phone);
        Pair<String, String> result = splitName(fullName);
        this.firstName = result.first;
        this.lastName = result.second;
    }

    public ChatParticipant(String uuid, String firstName, String lastName, int avatarResource) {
        this(uuid, firstName, lastName, "", "", avatarResource);
    }

    public ChatParticipant(String uuid, String firstName, String lastName, String email, String phone) {
        this(uuid, firstName, lastName, email, phone, "");
    }

    public ChatParticipant(String uuid, String firstName, String lastName, String email, String phone, String avatarUrl) {
        this(uuid, firstName, lastName, email, phone, "", avatarUrl);
    }

    /**
     * The empty label passed to addPhoneNumber is stored as "Phone".
     */
    public ChatParticipant(String uuid, String firstName, String lastName, String email, String phone, int avatarResource) {
        this.uuid = uuid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.avatarResource = avatarResource;
        phoneNumbers = new HashMap<>();
        // An empty phone adds nothing to the map.
        addPhoneNumber("", phone);
    }

    public ChatParticipant(String uuid, String firstName, String lastName, String email, String phone,
            String phoneLabel, String avatarUrl) {
        this.uuid = uuid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.avatarUrl = avatarUrl;
        phoneNumbers = new HashMap<>();
        addPhoneNumber(phoneLabel, phone);
    }

    /**
     * Never returns null, so equals and getIdentifier can call string methods on the result
     * directly.
     */
    public String getUuid() {
        return uuid != null ? uuid :  "";
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFormattedPhone() {
        return PhoneUtils.formatPhoneNumber(phone);
    }

    public String getPhoneLabel() {
        return findPhoneLabel(phone);
    }

    /**
     * Scans the map for a number exactly equal to the argument and returns its label, or "" if
     * none matches. No formatting is applied, so "555-0100" does not match "5550100". If two
     * labels hold the same number, HashMap iteration order decides which label is returned.
     */
    public String findPhoneLabel(String formattedPhone) {
        final Iterator<Map.Entry<String, String>> it = phoneNumbers.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(formattedPhone)) {
                return String.valueOf(entry.getKey());
            }
        }
        return "";
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Keeps only digits and dots, then prefixes "1" when fewer than 11 characters remain. Example:
     * "(555) 010-0199" becomes "5550100199", which has ten characters, so the result is
     * "15550100199". An empty or null phone yields "".
     */
    private String getNormalizedPhone() {
        String s = "";
        if (!TextUtils.isEmpty(phone)) {
            s = phone.replaceAll("[^\\d.]", "");
            if (s.length() < 11) {
                s = "1" + s;
            }
        }
        return s;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInitials() {
        // Returns null unless both names are non-empty; otherwise joins the first character of
        // each.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            return firstName.substring(0, 1) + lastName.substring(0, 1);
        }
        return null;
    }

    public String getFullName() {
        // Trimming removes the gap left by an empty part: first "Ann" with last "" gives "Ann". A
        // null part is formatted as the text "null".
        return String.format("%s %s", firstName, lastName).trim();
    }

    public String getDisplayName() {
        // Prefers the first name, then the raw phone, else returns null.
        if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        } else if (!TextUtils.isEmpty(phone)) {
            return phone;
        }
        return null;
    }

    public void setFullName(String name) {
        // A name that PhoneUtils accepts as a phone number is stored, formatted, as the first name
        // with an empty last name. Any other name is split at its first space.
        if (PhoneUtils.isValidPhoneNumber(name, false)) {
            firstName = PhoneUtils.formatPhoneNumber(name);
            lastName = "";
        } else {
            Pair<String, String> result = splitName(name);
            firstName = result.first;
            lastName = result.second;
        }
    }

    public boolean hasName() {
        // True only when the first name is non-empty and not a phone number, and the last name is
        // non-empty.
        return firstName != null && !PhoneUtils.isValidPhoneNumber(firstName, false) && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
    }

    public String getAvatarUrl() {
        return avatarUrl != null ? avatarUrl : "";
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getAvatarResource() {
        return avatarResource;
    }

    public void setAvatarResource(int avatarResource) {
        this.avatarResource = avatarResource;
    }

    public String getExternalKey() {
        return externalKey != null ? externalKey : "";
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public String getAlternateId() {
        return alternateId != null ? alternateId : "";
    }

    public void setAlternateId(String alternateId) {
        this.alternateId = alternateId;
    }

    public void setPhoneNumbers(Map<String, String> phoneNumbers) {
        // Replaces the contents of the existing map, not the map itself, and does nothing when
        // there is no map.
        if (this.phoneNumbers != null) {
            this.phoneNumbers.clear();
            this.phoneNumbers.putAll(phoneNumbers);
        }
    }

    public void addPhoneNumber(String phoneLabel, String phoneNumber) {
        if (phoneNumbers != null && !TextUtils.isEmpty(phoneNumber)) {
            // A label that is blank after trimming becomes "Phone"; a non-blank label is stored
            // untrimmed.
            phoneLabel = TextUtils.isEmpty(phoneLabel.trim()) ? "Phone" : phoneLabel;
            phoneNumbers.put(phoneLabel, phoneNumber);
        }
    }

    public Map<String, String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
        // Visibility follows primary: making a participant primary shows it, and clearing primary
        // hides it.
        setVisible(primary);
    }

    public boolean isVisible() {
        return visible;
    }

    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns an identifier for this participant: the normalized phone,
     * else the email, else the uuid.
     *
     * @return the identifier
     */
    public String getIdentifier() {
        String identifier = getNormalizedPhone();
        if (TextUtils.isEmpty(identifier)) {
            identifier = getEmail();
            if (TextUtils.isEmpty(identifier)) {
                identifier = getUuid();
                if (TextUtils.isEmpty(identifier)) {
                    identifier = "";
                }
            }
        }
        return identifier;
    }

    public static String toJson(ChatParticipant chatParticipant) {
        return new Gson().toJson(chatParticipant);
    }

    public static ChatParticipant fromJson(String json) {
        ChatParticipant chatParticipant = null;
        // Returns null when Gson reports a syntax error, after printing the stack trace.
        try {
            chatParticipant = new Gson().fromJson(json, ChatParticipant.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return chatParticipant;
    }

    public boolean isNewMessagePlaceholder() {
        // A placeholder is recognized by its uuid and full name together.
        // createNewMessagePlaceholder builds one whose name splits into "New" and "Message", which
        // getFullName rejoins.
        return "TEMP_MESSAGE".equals(getUuid())
                && "New Message".equals(getFullName());
    }

    public static ChatParticipant createNewMessagePlaceholder() {
        return new ChatParticipant("TEMP_MESSAGE", "New Message");
    }

    @Override
    public boolean equals(Object object) {
        boolean wasEqual = false;
        if (object != null && object instanceof ChatParticipant) {
            // A placeholder equals only another placeholder.
            if (isNewMessagePlaceholder()) {
                wasEqual = isNewMessagePlaceholder() == ((ChatParticipant) object).isNewMessagePlaceholder();
            } else {
                // One shared key is enough: the same normalized phone, email or uuid, each checked
                // only when this side's value is non-empty. Example: "555-0100" and "(555) 0100"
                // both normalize to "15550100", so they match even when their emails differ.
                wasEqual = (!TextUtils.isEmpty(getNormalizedPhone()) && getNormalizedPhone().equals(((ChatParticipant) object).getNormalizedPhone()))
                        || (!TextUtils.isEmpty(getEmail()) && getEmail().equals(((ChatParticipant) object).getEmail()))
                        || (!TextUtils.isEmpty(getUuid()) && getUuid().equals(((ChatParticipant) object).getUuid()));
            }
        }
        return wasEqual;
    }

    /**
     * equals matches on any one of phone, email or uuid, so participants equal through their email
     * may differ in phone: no one of the three can decide the hash, and all share one.
     */
    @Override
    public int hashCode() {
        return -1;
    }

    @Override
    public String toString() {
        return getFullName() + " (" + getNormalizedPhone() + ")";
    }

    public static final Parcelable.Creator<ChatParticipant> CREATOR = new Parcelable.Creator<ChatParticipant>() {
        public ChatParticipant createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public ChatParticipant[] newArray(int size) {
            return newParticipantArray(size);
        }

        public ChatParticipant parseParcel(Parcel parcel) {
            ChatParticipant participant;
            // Fields are read in the order writeToParcel writes them, so a change on one side
            // needs the same change on the other.
            int avatarResource = parcel.readInt();
            String uuid = parcel.readString();
            String firstName = parcel.readString();
            String lastName = parcel.readString();
            String email = parcel.readString();
            String phone = parcel.readString();
            String avatarUrl = parcel.readString();
            String sourceId = parcel.readString();
            String externalKey = parcel.readString();
            String alternateId = parcel.readString();
            Map<String, String> phoneNumbers = new HashMap<>();
            // readMap fills the given map in place.
            parcel.readMap(phoneNumbers, Map.class.getClassLoader());
            boolean isPrimary = parcel.readInt() == 1;
            boolean isVisible = parcel.readInt() == 1;
            // A zero avatar resource selects the constructor that takes an avatar url; any other
            // value selects the one that takes the resource.
            if (avatarResource == 0) {
                participant = new ChatParticipant(uuid, firstName, lastName, email, phone, avatarUrl);
            } else {
                participant = new ChatParticipant(uuid, firstName, lastName, email, phone, avatarResource);
            }
            participant.setExternalKey(externalKey);
            participant.setAlternateId(alternateId);
            participant.setSourceId(sourceId);
            // Replaces the single phone entry the constructor added with the full parceled map.
            participant.setPhoneNumbers(phoneNumbers);
            participant.setPrimary(isPrimary);
            // Runs after setPrimary, which would otherwise leave visibility equal to the primary
            // flag.
            participant.setVisible(isVisible);
            return participant;
        }

        public ChatParticipant[] newParticipantArray(int size) {
            return new ChatParticipant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(avatarResource);
        dest.writeString(uuid);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(avatarUrl);
        dest.writeString(sourceId);
        dest.writeString(externalKey);
        dest.writeString(alternateId);
        dest.writeMap(phoneNumbers);
        dest.writeInt(primary ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
    }

    public static Pair<String, String> splitName(String fullName) {
        String firstName = "", lastName = "";
        if (!TextUtils.isEmpty(fullName)) {
            // Splits at the first space only: "Mary Ann Lee" gives "Mary" and "Ann Lee", and
            // "Cher" gives "Cher" and "". A leading space gives an empty first name, and null or
            // empty input gives two empty strings.
            final String[] tokens = fullName.split(" ", 2);
            if (tokens.length > 1) {
                firstName = tokens[0];
                lastName = tokens[1];
            } else if (tokens.length == 1) {
                firstName = tokens[0];
            }
        }
        return new Pair<>(firstName, lastName);
    }
}
