/*
 * Shows a listing's public and agent remarks in one ViewFlipper, with two buttons that switch
 * between them. The agent text sits at child index 0 and the public text at index 1. showingPublic
 * records which side is displayed, so a later createView on the same instance reopens that side.
 * Each button gets a listener and text only when its remarks exist, and its label is replaced only
 * by a non-empty title. The four strings are parcelled in a fixed order; showingPublic is not
 * among them.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public class RemarksWidget extends ListingDetailsWidget {

    String publicRemarksTitle;
    String agentRemarksTitle;
    String publicRemarks;
    String agentRemarks;
    /**
     * Starts on the agent side; changed by the button handlers and forced to true when there are
     * no agent remarks.
     */
    boolean showingPublic = false;

    public RemarksWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
        publicRemarks = getJsonString(json, "public_remarks");
        agentRemarks = getJsonString(json, "agent_remarks");
        publicRemarksTitle = getJsonString(json, "public_remarks_title");
        agentRemarksTitle = getJsonString(json, "agent_remarks_title");
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Remarks;
    }

    @Override
    public boolean hasContent() {
        // Either remarks string being non-null is enough; titles alone do not count.
        return publicRemarks != null || agentRemarks != null;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_detail_widget_remarks, null, false);

        Animation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(280);
        Animation outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(280);
        final ViewFlipper remarksViewFlipper = (ViewFlipper) view.findViewById(R.id.remarks_view_flipper);
        remarksViewFlipper.setInAnimation(inAnimation);
        remarksViewFlipper.setOutAnimation(outAnimation);
        // With no agent remarks the public side is forced; when only agent remarks exist the flag
        // keeps its current value.
        if (agentRemarks == null) {
            showingPublic = true;
        }
        // true maps to child 1 and false to child 0; for example agentRemarks null gives
        // showingPublic true and child 1.
        remarksViewFlipper.setDisplayedChild(showingPublic ? 1 : 0);

        final Button agentButton = (Button) view.findViewById(R.id.btn_agent_remarks);
        final Button publicButton = (Button) view.findViewById(R.id.btn_public_remarks);

        // Button wiring needs both buttons, because each handler updates the selection of the
        // other.
        if (publicButton != null && agentButton != null) {
            if (agentRemarks != null) {
                // Selection mirrors showingPublic so the highlighted button matches the displayed
                // child.
                agentButton.setSelected(!showingPublic);
                agentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the already selected button are ignored, so the flipper only
                        // moves on a real switch.
                        if (!v.isSelected()) {
                            publicButton.setSelected(false);
                            agentButton.setSelected(true);
                            remarksViewFlipper.showNext();
                            // The flag is updated after the flip so a rebuilt view opens on this
                            // side too.
                            showingPublic = false;
                        }
                    }
                });

                TextView remarksText = (TextView) view.findViewById(R.id.agent_remarks_text);
                if (remarksText != null) {
                    remarksText.setText(agentRemarks);
                }
            }

            if (publicRemarks != null) {
                publicButton.setSelected(showingPublic);
                publicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!v.isSelected()) {
                            publicButton.setSelected(true);
                            agentButton.setSelected(false);
                            // showPrevious here and showNext in the agent handler move the flipper
                            // in opposite directions between the two sides.
                            remarksViewFlipper.showPrevious();
                            showingPublic = true;
                        }
                    }
                });

                TextView remarksText = (TextView) view.findViewById(R.id.public_remarks_text);
                if (remarksText != null) {
                    remarksText.setText(publicRemarks);
                }
            }

            // Without a non-empty title the button keeps the text from the layout.
            if (!TextUtils.isEmpty(publicRemarksTitle)) {
                publicButton.setText(publicRemarksTitle);
            }

            if (!TextUtils.isEmpty(agentRemarksTitle)) {
                agentButton.setText(agentRemarksTitle);
            }
        }

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state first, then the four strings in the exact order the Parcel constructor
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(publicRemarks);
        dest.writeString(agentRemarks);
        dest.writeString(publicRemarksTitle);
        dest.writeString(agentRemarksTitle);
    }

    protected RemarksWidget(Parcel in) {
        super(in);
        publicRemarks = in.readString();
        agentRemarks = in.readString();
        publicRemarksTitle = in.readString();
        agentRemarksTitle = in.readString();
    }

    /**
     * Creator methods delegate to helpers that call the protected Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RemarksWidget parseParcel(Parcel source) {
            return new RemarksWidget(source);
        }

        public RemarksWidget[] newWidgetArray(int size) {
            return new RemarksWidget[size];
        }

        @Override
        public RemarksWidget createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public RemarksWidget[] newArray(int size) {
            return newWidgetArray(size);
        }
    };
}
