/*
 * Renders one tappable button on a listing-details screen from an action item taken from the
 * widget JSON's "value" object, and carries that item through parcelling. loadFromJson fills
 * actionItem, hasContent reports whether it was found, and createView expects it to be non-null.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ButtonActionWidget extends ListingDetailsWidget {

  // Rebuilds the widget through the Parcel constructor, which reads fields in the order
  // writeToParcel wrote them.
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ButtonActionWidget>() {
    public ButtonActionWidget createFromParcel(Parcel source) {
      return new ButtonActionWidget(source);
    }

    public ButtonActionWidget[] newArray(int size) {
      return new ButtonActionWidget[size];
    }
  };

  ActionItem actionItem;

  public ButtonActionWidget(JsonObject json, HomeAnnotation annotation) {
    super(json, annotation);
  }

  protected ButtonActionWidget(Parcel in) {
    super(in);
    // Read after the superclass fields, in the same order writeToParcel writes them.
    actionItem = in.readParcelable(ActionItem.class.getClassLoader());
  }

  @Override
  public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
    // Without a "value" key, actionItem keeps its current value, so a fresh widget reports no
    // content.
    if(json.has("value")) {
      JsonObject jActionItem = json.get("value").getAsJsonObject();
      if (jActionItem != null) {
        actionItem = new ActionItem(jActionItem);
      }
    }
  }

  @Override
  public WidgetType getWidgetType() {
    return WidgetType.ButtonAction;
  }

  @Override
  public boolean hasContent() {
    return actionItem != null;
  }

  @Override
  public View createView(LayoutInflater layoutInflater) {
    ViewGroup parent = (ViewGroup) layoutInflater.inflate(R.layout.view_detail_widget_button_action, null, false);

    styleTitle((TextView) parent.findViewById(R.id.widget_title));

    TextView button = (TextView) parent.findViewById(R.id.btn_action_text);

    // actionItem must be non-null here, so check hasContent before calling createView.
    button.setText(actionItem.getTitle());
    int iconResId = actionItem.getIconResource();
    // A resource id of 0 means no icon, so the button shows only its title.
    if(iconResId != 0) {
      int iconPadding = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.normal_padding);
      button.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
      button.setCompoundDrawablePadding(iconPadding);
    }

    parent.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The Action is built from the item on each tap; a null result makes the tap do nothing.
        Action action = actionItem.toAction();
        if(action != null) {
          action.perform(v.getContext());
        }
      }
    });

    return parent;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Written after the superclass fields so the Parcel constructor reads them back in the same
    // order.
    dest.writeParcelable(actionItem, flags);
  }
}
