/*
 * Models a tappable action whose string kind is mapped once, at construction, to an int code that
 * perform uses to choose what to do. Codes 0, 1, 5 and 6 act directly on the url by copying it to
 * the clipboard, opening email, sending an SMS or placing a call. Codes 2, 3 and 4 are posted on
 * AppEventBus as a WidgetActionEvent wrapping this action, and -1 means unrecognized and does
 * nothing. The shorter constructors chain to the five-argument one and reuse the type string as
 * url and title where those are omitted.
 */
package com.aldevex.listingdetails.models;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.events.AppEventBus;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

public class Action implements Parcelable {

    String url;
    String title;
    int type;
    String userAgent;
    boolean protectedFlag;

    /**
     * With one argument the same string is type, url and title, so new Action("tel:555") gets type
     * 6 and perform passes "tel:555" to PhoneUtils.callPhone.
     */
    public Action(String type) {
        this(type, type, type);
    }

    public Action(String type, String url) {
        this(type, url, url);
    }

    public Action(String type, String url, String title) {
        this(type, url, title, false);
    }

    public Action(String type, String url, String title, boolean protectedFlag) {
        this(type, url, title, null, protectedFlag);
    }


    public Action(String type, String url, String title, String userAgent, boolean protectedFlag) {
        this.type = parseType(type);
        this.url = url;
        this.title = title;
        this.userAgent = userAgent;
        this.protectedFlag = protectedFlag;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public void perform(Context context) {
        if (getType() == -1)
            return;

        switch (getType()) {
            case 0:
                //copy to clipboard
                ClipboardManager clipboard = (ClipboardManager) BaseApplication.getService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getUrl(), getUrl());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                break;

            //mailto link
            case 1:
                EmailValidator.sendEmail(context, getUrl());
                break;

            case 5:
                PhoneUtils.sendSms(context, getUrl());
                break;

            case 6:
                PhoneUtils.callPhone(context, getUrl());
                break;

            // These types are not handled here; they go out as an event carrying this action for
            // whatever subscribes on the bus.
            case 2:
            case 3:
            case 4:
                AppEventBus.postEvent(new WidgetActionEvent(this));
                break;
        }
    }


    private int parseType(String type) {
        if (type != null) {
            return type.contains("copy") ? 0 : (type.equals("edit-photos")
                    ? 2 : (type.contains("mailto:") ? 1 : ((type.equals("edit-listing") ||
                    type.equals("web-view") || type.contains("http://") || type.contains("https://"))
                    ? 3 : ("pdf-view".equals(type) ? 4 : (type.contains("sms:") ? 5 : (type.contains(
                            "tel:") ? 6 : -1))))));

        }
        return -1;
    }

    /**
     * Fields are read in the order writeToParcel writes them, with the flag stored as a byte of 1
     * or 0.
     */
    protected Action(Parcel in) {
        type = in.readInt();
        url = in.readString();
        title = in.readString();
        userAgent = in.readString();
        protectedFlag = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(userAgent);
        dest.writeByte((byte) (protectedFlag ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

}
