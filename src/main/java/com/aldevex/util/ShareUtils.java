package com.aldevex.util;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ShareUtils extends ShareUtils2
{
    /**
     * Returns null only if URL encoding throws.
     */
    public static Intent mapsIntent(HomeAnnotation listing)
    {
        Location l = null;

        // Without location permission, l stays null and the map opens with a destination only.
        try
        {
            l = new LocationHelper(BaseApplication.getInstance()).getLastKnownLocation();
        }
        catch (PermissionDeniedException e)
        {
        }

        Intent intent = null;

        try
        {
            // The destination is "address, city, state", URL-encoded so commas and spaces survive
            // the query string.
            String query = String.format("%s, %s, %s", listing.getAddress(), listing.getCity(), listing.getState());

            String url;

            if (l != null)
            {
                // %f writes six decimals for each coordinate.
                url = String.format(Locale.US,
                        "http://maps.google.com/maps?saddr=%f,%f&daddr=%s", l.getLatitude(), l.getLongitude(), URLEncoder.encode(query, "utf-8"));
            }
            else
            {
                url = String.format("http://maps.google.com/maps?daddr=%s", URLEncoder.encode(query, "utf-8"));
            }

            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Only the email path returns an Intent. Otherwise the share is sent right here and null is
     * returned, so callers must handle null.
     */
    public static Intent shareListing(HomeAnnotation listing)
    {
        AppConfig config = AppConfig.getInstance();

        String mls_number = listing.getMls();

        Intent localIntent = null;

        if (config.isEmailEnabled())
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, listing.getShareEmailSubject() + "(MLS#: " + mls_number + ")");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(listing.getShareEmailBody(true)));

            // When subjects are disabled, the subject set above is replaced with an empty string.
            if (!config.isSubjectEnabled())
                intent.putExtra(Intent.EXTRA_SUBJECT, "");

            // This is logged when the chooser is built, not when an email is actually sent.
            HsAnalytics.logEvent("ldp", "share property", "email",
                                  "SentEmailWithListingDetails", null, listing);

            localIntent = Intent.createChooser(intent, "Send email...");
        }
        else
        {
            String subject = null;

            if (config.isSubjectEnabled())
                subject = listing.getShareEmailSubject() + " (MLS#: " + mls_number + ")";

            String message = Html.fromHtml(listing.getShareEmailBody(false)).toString();

            ShareUtils.sendShareIntent(BaseApplication.getInstance(), null, subject, message);

            HsAnalytics.logEvent("ldp", "share property", null, null, null, listing);
        }

        return localIntent;
    }

    /**
     * The subject is blanked when subjects are disabled in the config, as in shareListing.
     */
    public static Intent contactEmailIntent(HomeAnnotation listing, String email, boolean sendEmailAnalytics)
    {
        AppConfig config = AppConfig.getInstance();

        if (sendEmailAnalytics)
        {
            HsAnalytics.logEvent("ldp", "share property", "email",
                                  "SentEmailWithListingDetails", null, listing);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Quick question for you");
        intent.putExtra(Intent.EXTRA_TEXT, listingHtml(listing));

        if (!config.isSubjectEnabled())
            intent.putExtra(Intent.EXTRA_SUBJECT, "");

        return Intent.createChooser(intent, "Send email...");
    }

    /**
     * Build an Html formatted page to email to an interested recipient.
     */
    private static Spanned listingHtml(HomeAnnotation listing)
    {
        // A null listing yields an empty Spanned, never null.
        Spanned html = new SpannableString("");

        if (listing != null)
        {
            String link = listing.getEmailFriendUrl();

            StringBuilder sb = new StringBuilder();
            sb.append(listing.getPriceText()).append("<br>");
            sb.append("MLS #: ").append(orNotAvailable(listing.getMls())).append("<br>");
            sb.append("BD: ").append(orNotAvailable(String.valueOf(listing.getBedrooms()))).append("<br>");
            sb.append("BA: ").append(orNotAvailable(listing.getBathroomsText())).append("<br>");
            sb.append("SF: ").append(orNotAvailable(listing.getSqrFootageText())).append("<br>");
            sb.append("YB: ").append(orNotAvailable(String.valueOf(listing.getYearBuilt()))).append("<br>");
            // The link is used both as the href and as the visible text.
            sb.append("<br>").append("<a href=\"").append(link).append("\">").append(link);

            Logger.debug("ListingUtils", "Html: " + sb.toString());

            // FROM_HTML_MODE_COMPACT requires API 24, and older releases only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                html = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT);
            }
            else
            {
                html = Html.fromHtml(sb.toString());
            }
        }

        return html;
    }

    /**
     * Null and empty strings both become "N/A".
     */
    private static String orNotAvailable(String property)
    {
        return TextUtils.isEmpty(property) ? "N/A" : property;
    }
}
