/*
 * Holds one action entry parsed from a JSON object, with title, subtitle, icon and the fields
 * needed to build an Action. toAction turns the stored action string, url, title, user agent and
 * protection flag into an Action, and getIconResource maps the icon name to a drawable resource.
 * Parceling writes every field in declaration order, with the flag as a byte.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.GsonUtils;

public class ActionItem implements Parcelable {
    String title;
    String subTitle;
    String action;
    String url;
    String icon;
    String iconUrl;
    String userAgent;
    boolean isProtected;

    public ActionItem(JsonObject item) {
        title = GsonUtils.getString(item, "title");
        subTitle = GsonUtils.getString(item, "sub_title");
        action = GsonUtils.getString(item, "action");
        url = GsonUtils.getString(item, "url");
        icon = GsonUtils.getString(item, "icon");
        iconUrl = GsonUtils.getString(item, "icon_url");
        userAgent = GsonUtils.getString(item, "user_agent");
        // A missing "is_protected" key counts as false; a present key is read with getAsBoolean.
        isProtected = item.has("is_protected") && item.get("is_protected").getAsBoolean();
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Returns null when Action.parseType does not recognize the action string; for example
     * "pdf-view" yields type 4 and the Action is returned, while an unknown string gives -1 and
     * null.
     */
    public Action toAction() {
        Action result = new Action(action, url, title, userAgent, isProtected);
        return result.getType() == - 1 ? null : result;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Names are compared exactly and case-sensitively; a null or unlisted icon gives 0, which is
     * not a drawable id, so a result of 0 means no built-in drawable applies.
     */
    public int getIconResource() {
        return "cloud".equals(icon) ? R.drawable.icv_details_action_cloud
                :"desktop".equals(icon) ? R.drawable.icv_details_action_desktop
                :"doc".equals(icon) ? R.drawable.icv_details_action_doc
                :"edit-listing".equals(icon) ? R.drawable.icv_details_action_edit
                :"edit-photos".equals(icon) ? R.drawable.icv_details_action_photos
                :"funds".equals(icon) ? R.drawable.icv_details_action_funds
                :"house".equals(icon) ? R.drawable.icv_details_action_house
                :"pdf".equals(icon) ? R.drawable.icv_details_action_pdf
                :"piggybank".equals(icon) ? R.drawable.icv_details_action_piggybank
                :"spacio".equals(icon) ? R.drawable.icv_details_action_spacio
                :"showing".equals(icon) ? R.drawable.icv_details_action_showing
                :"showingtime".equals(icon) ? R.drawable.icv_details_action_showingtime
                :"icon_virtual_tour".equals(icon) ? R.drawable.ic_virtual_tour : 0;
    }

    /**
     * Reads the seven strings and the protection byte in the same order writeToParcel writes them.
     */
    protected ActionItem(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        action = in.readString();
        url = in.readString();
        icon = in.readString();
        iconUrl = in.readString();
        userAgent = in.readString();
        isProtected = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(action);
        dest.writeString(url);
        dest.writeString(icon);
        dest.writeString(iconUrl);
        dest.writeString(userAgent);
        dest.writeByte((byte) (isProtected ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ActionItem createFromParcel(Parcel in) {
            return new ActionItem(in);
        }

        @Override
        public ActionItem[] newArray(int size) {
            return new ActionItem[size];
        }
    };
}
