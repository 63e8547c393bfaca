/*
 * Wraps either a widget type or an Action, plus an optional home annotation set afterwards, as a
 * parcelable event; Action.perform posts one for action types 2 to 4 through AppEventBus. Each
 * constructor fills only one of type and action and leaves the other null.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

public class WidgetActionEvent implements Parcelable {

    WidgetType type;
    Action action;
    HomeAnnotation annotation;

    public WidgetActionEvent(WidgetType type) {
        this.type = type;
    }

    public WidgetActionEvent(Action action) {
        this.action = action;
    }

    public WidgetType getType() {
        return type;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Delegates to the wrapped action, so it needs an event built from an Action rather than from
     * a WidgetType.
     */
    public String getUrl() {
        return action.getUrl();
    }

    public HomeAnnotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(HomeAnnotation annotation) {
        this.annotation = annotation;
    }

    protected WidgetActionEvent(Parcel in) {
        type = WidgetType.determineType(in.readString());
        action = in.readParcelable(Action.class.getClassLoader());
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as an empty string, which WidgetType.determineType receives on
        // read; the order type, action, annotation must match the Parcel constructor.
        dest.writeString(type == null ? "" : type.key);
        dest.writeParcelable(action, flags);
        dest.writeParcelable(annotation, flags);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public WidgetActionEvent createFromParcel(Parcel in) {
            return new WidgetActionEvent(in);
        }

        @Override
        public WidgetActionEvent[] newArray(int size) {
            return new WidgetActionEvent[size];
        }
    };


}
