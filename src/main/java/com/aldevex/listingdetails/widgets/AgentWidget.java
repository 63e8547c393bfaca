/*
 * Shows an agent's contact card on the listing details screen: name, office, photo or initials,
 * license, up to two phone numbers, an email link and an inline chat box. loadFromJson copies each
 * field from the JSON. createView fills the inflated layout, hides or blanks parts whose data is
 * missing, and wires taps to call, text, email or chat. Those taps log analytics events built from
 * analyticType and analyticLabel. The widget is its own call-or-text callback, so the user's
 * choice is logged through onCall or onText. Every field, including whether a chat message was
 * sent, is written to a Parcel and read back in the same order.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.DottedUnderlineSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ShareUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

public class AgentWidget extends ListingDetailsWidget implements PhoneUtils.CallOrTextListener {

    String name;
    String initials;
    String photo;
    String office;
    String license;
    String phone1Label;
    String phone1Display;
    String phone1Action;
    boolean phone1Sms;
    String phone2Label;
    String phone2Display;
    String phone2Action;
    boolean phone2Sms;
    String email;
    String chatRecipientId;
    /**
     * Set only by the inline message listener and carried through the parcel. This lets a rebuilt
     * view show the sent state again.
     */
    boolean messageSent;
    String analyticType;
    String analyticLabel;
    HomeAnnotation annotation;

    public AgentWidget(JsonObject json, HomeAnnotation homeAnnotation) {
        super(json, homeAnnotation);
    }

    @Override
    public void loadFromJson(JsonObject json, HomeAnnotation homeAnnotation) {
        name = getJsonString(json, "name");
        initials = getJsonString(json, "initials");
        photo = getJsonString(json, "photo");
        office = getJsonString(json, "office");
        license = getJsonString(json, "license");
        phone1Label = getJsonString(json, "phone1_label");
        phone1Display = getJsonString(json, "phone1_display");
        phone1Action = getJsonString(json, "phone1_action");
        // A missing key means false.
        phone1Sms = json.has("phone1_sms") && json.get("phone1_sms").getAsBoolean();
        phone2Label = getJsonString(json, "phone2_label");
        phone2Display = getJsonString(json, "phone2_display");
        phone2Action = getJsonString(json, "phone2_action");
        phone2Sms = json.has("phone2_sms") && json.get("phone2_sms").getAsBoolean();
        email = getJsonString(json, "email");
        chatRecipientId = getJsonString(json, "chat_recipient_id");
        analyticType = getJsonString(json, "analytic_type");
        analyticLabel = getJsonString(json, "analytic_label");
        this.annotation = homeAnnotation;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Agent;
    }

    @Override
    public boolean hasContent() {
        // Needs both the inherited title and an agent name. createView reads name without a null
        // check when it builds the chat hint.
        return this.title != null && this.name != null;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(
                R.layout.view_detail_widget_agent,
                null,
                false);

        // Set the title of the section
        TextView title = (TextView) view.findViewById(R.id.widget_title);
        styleTitle(title);

        // Agent name
        TextView nameText = (TextView) view.findViewById(R.id.agent_name);
        // Each view lookup is null-checked, so a layout without that view still inflates and
        // binds.
        if(nameText != null) {
            nameText.setText(this.name);
        }

        // Agency
        TextView agencyText = (TextView) view.findViewById(R.id.agent_office);
        if(agencyText != null) {
            if(this.office != null) {
                agencyText.setText(this.office);
            } else {
                // Hide the view but keep its space in the layout
                agencyText.setVisibility(View.INVISIBLE);
            }
        }

        // Photo (or initials)
        WebImage photoView = (WebImage) view.findViewById(R.id.agent_photo);
        if(photoView != null) {
            if(this.photo != null) {
                // The photo URL takes precedence over initials. With neither, the image keeps
                // whatever the layout gives it.
                photoView.forceDownloadImage(this.photo, true);
            } else if(this.initials != null) {
                int textSize = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.normal_text_size);
                // Draws the initials as a placeholder with a fixed fill color and white text,
                // sized to the normal text size.
                PlaceholderDrawable drawable = new PlaceholderDrawable(this.initials, textSize, 0xFF42A5F5, Color.WHITE, true);
                photoView.setImageDrawable(drawable);
            }
        }

        // License id
        TextView licenseText = (TextView) view.findViewById(R.id.agent_license);
        if(licenseText != null) {
            if(this.license != null) {
                licenseText.setText(this.license);
            } else {
                // Unlike the office, a missing license collapses its space with GONE.
                licenseText.setVisibility(View.GONE);
            }
        }

        // Phone 1
        TextView phoneOneText = (TextView) view.findViewById(R.id.agent_phone_one);
        if(phoneOneText != null) {
            // The row is shown only when label, display text and dialed value are all present.
            if(this.phone1Label != null && this.phone1Display != null && this.phone1Action != null) {
                // The label becomes "label: display", with a DottedUnderlineSpan on the number
                // part.
                phoneOneText.setText(buildPhoneLabel(this.phone1Label, this.phone1Display));

                // Software layer for drawing the dashed underline
                phoneOneText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                phoneOneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // If SMS is enabled let the user choose call or text, otherwise call.
                        if (phone1Sms) {
                            // Passing this as the listener lets onCall or onText log
                            // whichever the user picks.
                            PhoneUtils.showCallOrText(v.getContext(), phone1Action, AgentWidget.this);
                        }
                        else {
                            PhoneUtils.callPhone(v.getContext(), phone1Action);
                            // No chooser is shown here, so onCall is invoked directly to log the
                            // same event the chooser path logs.
                            onCall(phone1Action);
                        }
                    }
                });


            } else {
                phoneOneText.setVisibility(View.GONE);
            }

        }

        // Phone 2
        TextView phoneTwoText = (TextView) view.findViewById(R.id.agent_phone_two);
        if(phoneTwoText != null) {
            if(this.phone2Label != null && this.phone2Display != null && this.phone2Action != null) {
                phoneTwoText.setText(buildPhoneLabel(this.phone2Label, this.phone2Display));

                // Software layer for drawing the dashed underline
                phoneTwoText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                phoneTwoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // see phone 1 above
                        if (phone2Sms) {
                            PhoneUtils.showCallOrText(v.getContext(), phone2Action, AgentWidget.this);
                        }
                        else {
                            PhoneUtils.callPhone(v.getContext(), phone2Action);
                            onCall(phone2Action);
                        }
                    }
                });
            } else {
                // Hide the phone(s)
                phoneTwoText.setVisibility(View.GONE);
            }
        }

        // Agent email
        View emailLink = view.findViewById(R.id.agent_email);
        if(emailLink != null) {
            // Send agent an email
            if(this.email != null) {
                emailLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click handler's local `email` shadows the field, hence the
                        // AgentWidget.this qualifier.
                        Intent email = ShareUtils.contactEmailIntent(annotation, AgentWidget.this.email, false);
                        v.getContext().startActivity(email);
                        // With analyticType "listing agent", this logs action "email listing
                        // agent" and name "EmailListingAgent".
                        HsAnalytics.logEvent("ldp", "email " + analyticType, analyticLabel, "Email" + toTitleCase(analyticType), null, annotation);

                    }
                });
            } else {
                // Don't display if there is no email
                emailLink.setVisibility(View.GONE);
            }
        }

        InlineMessageView inlineMessage = (InlineMessageView) view.findViewById(R.id.agent_inline_message);
        if (inlineMessage != null) {
            inlineMessage.setConversationId(this.chatRecipientId);
            inlineMessage.setHomeAnnotationToAttach(annotation);

            // Sends the hint with the first name only: "Jane Doe" gives "Jane". A name with no
            // space, or one starting with a space, is used whole.
            String sendToName = name;
            int firstSpace = sendToName.indexOf(" ");
            if (firstSpace > 0 && firstSpace < sendToName.length()) {
                sendToName = sendToName.substring(0, firstSpace);
            }

            inlineMessage.setSendToHint(sendToName);
            // Storing the result in messageSent lets the sent state survive a view rebuild and a
            // parcel round trip.
            inlineMessage.setStatusListener(new InlineMessageView.StatusListener() {
                @Override

                public void onRecipientFound(boolean hasRecipient) { }

                @Override
                public void onMessageSent(boolean success) {
                    messageSent = success;
                }
            });

            // Restores the sent state on a view built after a message already went out.
            if (messageSent) {
                inlineMessage.setSentState(true);
            }

            inlineMessage.setTrackingInfo("chat", "send from ldp widget", analyticLabel);

        }

        return view;
    }

    private Spannable buildPhoneLabel(String label, String display) {

        // The dotted underline's length is measured from this whole string, not just the number.
        // The span still starts where the number begins.
        String fullText = label + ": " + display;

        DottedUnderlineSpan underline = new DottedUnderlineSpan(fullText);

        Spannable content = new SpannableString(fullText);

        int firstCharIndex = label.length() + 2;
        // The end index is exclusive, so the span covers the number minus its last character. For
        // "Cell: 555-1234", the span is chars 6 to 13, which is "555-123".
        int lastCharIndex = fullText.length() - 1;

        // Keep the start from passing the end
        if(firstCharIndex > lastCharIndex) {
            // With an empty display, "Cell: " gives first 6 and last 5. The start is moved to 5,
            // so the span is empty.
            firstCharIndex = lastCharIndex;
        }

        content.setSpan(underline, firstCharIndex, lastCharIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return content;
    }

    /**
     * Capitalizes the first letter of each space-separated word, lowercases the rest and drops the
     * spaces. Empty parts from repeated spaces are skipped, so "listing  agent" gives
     * "ListingAgent". Null returns null.
     */
    static String toTitleCase(String base) {
        if (base == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(base.length());
        String[] parts = base.split(" ");
        for (String part : parts) {
            if (!part.isEmpty()) {
                String firstLetter = part.substring(0, 1).toUpperCase();
                String otherLetters = part.substring(1).toLowerCase();
                sb.append(firstLetter);
                sb.append(otherLetters);
            }
        }

        return sb.toString();
    }

    @Override
    public void onCall(String number) {
        // The number is not logged. The event uses only the analytics fields and the annotation.
        HsAnalytics.logEvent("ldp", "call " + analyticType, analyticLabel, "Call" + toTitleCase(analyticType), null, annotation);
    }

    @Override
    public void onText(String number) {
        HsAnalytics.logEvent("ldp", "text " + analyticType, analyticLabel, "Text" + toTitleCase(analyticType), null, annotation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the parcel constructor field for field. Booleans are stored as
        // bytes 1 and 0.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(initials);
        dest.writeString(photo);
        dest.writeString(office);
        dest.writeString(license);
        dest.writeString(phone1Label);
        dest.writeString(phone1Display);
        dest.writeString(phone1Action);
        dest.writeByte(phone1Sms ? (byte)1 : 0);
        dest.writeString(phone2Label);
        dest.writeString(phone2Display);
        dest.writeString(phone2Action);
        dest.writeByte(phone2Sms ? (byte)1 : 0);
        dest.writeString(email);
        dest.writeString(chatRecipientId);
        dest.writeByte(messageSent ? (byte)1 : 0);
        dest.writeString(analyticType);
        dest.writeString(analyticLabel);
        // writeValue accepts null, so a missing annotation survives the round trip. A non-null
        // annotation must be a type Parcel.writeValue can write.
        dest.writeValue(annotation);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Any byte other than 1 reads back
     * as false.
     */
    protected AgentWidget(Parcel in) {
        super(in);
        name = in.readString();
        initials = in.readString();
        photo = in.readString();
        office = in.readString();
        license = in.readString();
        phone1Label = in.readString();
        phone1Display = in.readString();
        phone1Action = in.readString();
        phone1Sms = in.readByte() == 1;
        phone2Label = in.readString();
        phone2Display = in.readString();
        phone2Action = in.readString();
        phone2Sms = in.readByte() == 1;
        email = in.readString();
        chatRecipientId = in.readString();
        messageSent = in.readByte() == 1;
        analyticType = in.readString();
        analyticLabel = in.readString();
        annotation = (HomeAnnotation) in.readValue(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AgentWidget createFromParcel(Parcel source) {
            return new AgentWidget(source);
        }

        @Override
        public AgentWidget[] newArray(int size) {
            return new AgentWidget[size];
        }
    };
}
