/*
 * Shows a block of HTML disclosure text beside an optional icon, and wraps the text around the
 * icon once the icon's size is known. loadFromJson turns raw line breaks into HTML breaks.
 * createView starts the icon download and formats the text at once, then formats it again from a
 * layout listener when the icon has a size. formatText turns the HTML into spans, reserves room at
 * the first character for the icon, and replaces each link with one that posts a widget action
 * event.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.adapters.spans.ImageMarginSpan;
import com.aldevex.events.AppEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.WebImage;

public class DisclosureWidget extends ListingDetailsWidget {

    private String iconUrl;
    private String disclosureText;
    /**
     * Measured icon width plus padding, in pixels, kept between formatText calls; it stays zero
     * until the icon is laid out with a nonzero width, and while it is zero formatText keeps
     * rebuilding the text.
     */
    private int imageWidth;

    public DisclosureWidget(JsonObject widgetJson, HomeAnnotation annotation) {

        super(widgetJson, annotation);
    }

    @Override
    public void loadFromJson(JsonObject widgetJson, HomeAnnotation annotation) {

        iconUrl = getJsonString(widgetJson, "icon_url");
        disclosureText = getJsonString(widgetJson, "value");
        if (disclosureText != null) {
            // Carriage returns are removed first, so a "\r\n" ending becomes a single newline and
            // yields one break, not two.
            disclosureText = disclosureText.replace("\r", "");
            // Plain newlines become HTML breaks because the text is later parsed as HTML. One
            // replace pass then shortens runs of three breaks to two, so "\n\n\n" gives two breaks
            // while six newlines give four.
            disclosureText = disclosureText.replace("\n", "<br />");
            // prevent too many line breaks
            disclosureText = disclosureText.replace("<br /><br /><br />", "<br /><br />");
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Disclosure;
    }

    @Override
    public boolean hasContent() {
        return disclosureText != null;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.view_detail_widget_disclosure, null, false);
        styleTitle((TextView) v.findViewById(R.id.widget_title));

        final TextView disclosureTextView = (TextView) v.findViewById(R.id.disclosure_text);
        final WebImage imageView = (WebImage) v.findViewById(R.id.disclosure_image);

        if (!TextUtils.isEmpty(iconUrl)) {
            imageView.downloadImage(iconUrl);
            // The icon's size is unknown until layout, so the text is reformatted on each layout
            // pass until the image has both a width and a height; the listener then removes
            // itself.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (imageView.getWidth() != 0 && imageView.getHeight() != 0) {

                        formatText(disclosureTextView, imageView);
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        // A freshly inflated TextView is empty, so this call always builds the text at once, using
        // whatever size the image has so far (zero before layout).
        formatText(disclosureTextView, imageView);

        return v;
    }

    /**
     * The text is rebuilt only when no positive icon width is cached or the TextView is still
     * empty; once both conditions are met, later layout passes leave the text alone.
     */
    void formatText(TextView disclosureTextView, WebImage imageView) {

        if (imageWidth <= 0 || disclosureTextView.getText().length() <= 0) {

            int imageHeight;
            imageWidth = imageView.getWidth();
            imageHeight = imageView.getHeight();

            if (imageWidth == 0) {
                imageWidth = 0;
            } else {
                // Padding is added only for an icon with a real width, so an unsized image leaves
                // no gap.
                imageWidth += disclosureTextView.getResources().getDimensionPixelSize(R.dimen.x_small_padding);
            }

            if (imageHeight == 0) {
                imageHeight = 0;
            } else {
                // Margin height is counted in text lines and rounded up; for example, a 48 px tall
                // icon with 20 px lines gives ceil(2.4) = 3 lines.
                imageHeight = (int) Math.ceil((double) imageHeight / disclosureTextView.getLineHeight());
            }

            SpannableString imageText = new SpannableString(Html.fromHtml(disclosureText));
            // The margin span covers only the first character, and it is skipped for empty text,
            // where the range 0..1 would be out of bounds.
            if (imageText.length() > 0) {
                imageText.setSpan(new ImageMarginSpan(imageWidth, imageHeight), 0, 1, 0);
            }

            // Each URLSpan is swapped for a LinkSpan with the same range and flags, so a tap posts
            // a WidgetActionEvent wrapping an Action for the URL on AppEventBus instead of opening
            // the link directly.
            URLSpan[] urlSpans = imageText.getSpans(0, disclosureText.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {

                int start = imageText.getSpanStart(urlSpan);
                int end = imageText.getSpanEnd(urlSpan);
                int flags = imageText.getSpanFlags(urlSpan);

                LinkSpan linkSpan = new LinkSpan(urlSpan.getURL(), new LinkSpan.OnLinkClickListener() {

                    @Override
                    public void onLinkClick(String url) {

                        AppEventBus.postEvent(new WidgetActionEvent(new Action(url)));
                    }
                });

                imageText.setSpan(linkSpan, start, end, flags);
                imageText.removeSpan(urlSpan);
            }

            disclosureTextView.setText(imageText);
            disclosureTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    // region Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes, after the base fields; imageWidth is not parceled
     * and starts again at zero.
     */
    protected DisclosureWidget(Parcel in) {
        super(in);

        iconUrl = in.readString();
        disclosureText = in.readString();
    }

    public static final Parcelable.Creator<DisclosureWidget> CREATOR = new Parcelable.Creator<DisclosureWidget>() {

        @Override
        public DisclosureWidget createFromParcel(Parcel in) {
            return new DisclosureWidget(in);
        }

        @Override
        public DisclosureWidget[] newArray(int size) {
            return new DisclosureWidget[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(iconUrl);
        dest.writeString(disclosureText);
    }

    // endregion
}
