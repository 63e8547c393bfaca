/*
 * Builds and starts Android intents for sharing the app, sharing or emailing a listing, and
 * opening map directions. sendShareIntent queries every activity that accepts text/plain
 * ACTION_SEND and builds one explicit, labelled intent per exported target. Apps that also accept
 * text/html get the HTML type and a subject, listed social apps can get a preset's agent text, and
 * all targets appear in one chooser. If no target qualifies, a plain chooser is shown instead.
 * shareApp picks the subject and message from AppConfig keys, string resources and agent branding
 * before calling it. mapsIntent and contactEmailIntent return intents for the caller to start;
 * shareListing does too when email sharing is enabled.
 */
package com.aldevex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.ShareMessages;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.ShareInfoTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareUtils
{
	private final static String TAG = ShareUtils.class.getSimpleName();
	
	// Social apps that receive the agent text of a preset when one is set.
	private final static String[] SOCIAL_APP_PACKAGES = {
		"com.facebook.katana", "com.twitter.android", "com.dotsandlines.carbon", "it.mvilla.android.fenix",
		"com.levelup.touiteur", "com.klinker.android.twitter_l", "com.mill_e.twitterwrapper",
		"org.mariotaku.twidere", "com.handmark.tweetcaster", "com.twidroid", "com.jv.materialfalcon", "com.aaplab.robird"
	};
	
	/**
	 * With a customer short code configured, only the task is executed and false is returned.
	 * Otherwise the app is shared at once without a preset and true is returned.
	 */
	public static boolean shareAppWithTask(Context context, ShareInfoTask task, String agentId, String agentName) {
		boolean shareFlag = false;

		AppConfig config = AppConfig.getInstance();
		
		if (config.hasValue("mraCustomerShortCode")) {
			task.execute();
		} else {
			shareApp(context, null, agentId, agentName);
			shareFlag = true;
		}
		
		return shareFlag;
	}
	
	/**
	 * Builds the subject and message for sharing the app, logs the share event and starts the share intent.
	 */
	public static void shareApp(Context context, ShareMessages preset, String agentId, String agentName) {

		AppConfig config = AppConfig.getInstance();

		// this can be used to override the default messaging when calling share intent.
		boolean customMsg = false;
		// A preset counts only if its text is non-empty; it then replaces the default message.
		if (preset != null && !TextUtils.isEmpty(preset.getText())) { 
			customMsg = true;
		}

		CharSequence shareMessage = null;
		String subjectMessage = null;
		String mraShareAppUrl = config.getString("mraShareAppUrl");
		String agencyName = config.getString("AgencyName");

		// Without a preset, both the share URL and the agency name are required. If either is
		// missing, the method logs an error and shares nothing.
		if (!customMsg &&
				(TextUtils.isEmpty(mraShareAppUrl) || TextUtils.isEmpty(agencyName))) {
			Logger.error(TAG, "There was an error sharing the app. Please check that brand.xml file for <mraShareAppUrl> and <AgencyName> are present and filled in.");
		} else {
			
			SharedPreferences prefs = BaseApplication.getAppPreferences();	
			
			Resources res = context.getResources();
			
			// A preset subject is used when present; an empty one falls back to the default title
			// below.
			if (customMsg)
				subjectMessage = preset.getSubject();
			
			Map<String, String> params = new HashMap<String, String>();
			// Branded apps use the agent title (agency and agent name) and the share URL followed
			// by the stored agentHostName, which is empty if unset. Only branded shares add agent
			// id and name to the analytics parameters.
			if (AgentBranding.isAppBranded()) {
				
				if (TextUtils.isEmpty(subjectMessage))
					subjectMessage = String.format( res.getString(R.string.default_agent_share_title),  agencyName, agentName);
				
				if (!customMsg) {
					String mraShareAppLink = mraShareAppUrl + prefs.getString("agentHostName", "");
					String mraShareAppMessage = config.getString("mraShareAppAgentMessage");
					
					if ( TextUtils.isEmpty(mraShareAppMessage) ) {						
						mraShareAppMessage =  String.format( res.getString(R.string.default_agent_share_message), agencyName );	
					}
	
					// concat joins with no separator, so the link follows the message text
					// directly.
					shareMessage = TextUtils.concat(mraShareAppMessage, mraShareAppLink);
				}
		
				params.put("Agent ID", agentId);
				params.put("Agent Name", agentName);
				
			} else {
				if (TextUtils.isEmpty(subjectMessage))
					subjectMessage = String.format( res.getString(R.string.default_share_title), agencyName);
				
				if (!customMsg) {
					String mraShareAppMessage = config.getString("mraShareAppMessage");
					if ( TextUtils.isEmpty(mraShareAppMessage) ) {
						mraShareAppMessage =  String.format( res.getString(R.string.default_share_message), agencyName );				
					}
	
					shareMessage = TextUtils.concat(mraShareAppMessage, mraShareAppUrl);
				}
				
			}
			
			// The label depends on whether the user has the agent role, not on whether the app is
			// branded.
			HsAnalytics.logEvent("menu", 
					"send share this app",
					AgentBranding.isAgentRole() ?
					"agent sharing" :
					"consumer sharing",
					params);
			
			sendShareIntent(context, preset, subjectMessage, shareMessage);
		}
	}
	
	/**
	 * Build the share intent and start activity.
	 * 
	 * @param context
	 * @param preset
	 * @param subjectMessage
	 * @param shareMessage
	 */
	public static void sendShareIntent(Context context, ShareMessages preset, String subjectMessage, CharSequence shareMessage) {
		
		// The preset test is repeated because callers such as shareListing call this method
		// directly, passing a null preset.
		boolean customMsg = false;
		if (preset != null && !TextUtils.isEmpty(preset.getText())) { 
			customMsg = true;
		}
		
		// ----- attempt to build multiple targets for ACTION_SEND
		
		Intent targetShareIntent = new Intent(Intent.ACTION_SEND); 
		targetShareIntent.setType("text/plain");
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		PackageManager manager = context.getPackageManager();		
		if (manager != null) {

			List<ResolveInfo> activities = manager.queryIntentActivities(targetShareIntent, 0);
			
			if (activities != null && !activities.isEmpty()) {
				
				List<String> htmlPkgs = getHtmlSharePackages(context);
				
				List<String> socialPkgs = Arrays.asList(SOCIAL_APP_PACKAGES);
				
				for (ResolveInfo ri : activities) {
					boolean exported = ri.activityInfo.exported;
					String packageName = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;
					
					// Only exported activities with both a package and a class name become
					// targets, since each intent names an explicit component.
					if (exported && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
						Intent targetedShareIntent = null;
						boolean supportsHtml = listContains(htmlPkgs, packageName);
							
						targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						targetedShareIntent.setType(supportsHtml ? "text/html" : "text/plain");
						targetedShareIntent.setPackage(packageName);
						targetedShareIntent.setComponent(new ComponentName(packageName, className));
						// Subjects go only to HTML-capable packages, and never to com.android.mms.
						if (shouldAttachSubject(htmlPkgs, packageName)) {
							targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);
						}
						
						CharSequence text = null;
	
						// With a preset, each app gets its own text from buildShareText; otherwise
						// every target gets the same shareMessage.
						if (customMsg) {
							text = buildShareText(packageName, preset, htmlPkgs, socialPkgs);						
						} else			
							text = shareMessage; // default
						
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
						
						if (supportsHtml) {
							// The preset's raw HTML string is used when present; otherwise the
							// same text as EXTRA_TEXT.
							targetedShareIntent.putExtra(Intent.EXTRA_HTML_TEXT,
									customMsg && !TextUtils.isEmpty(preset.getHtmlText()) ? preset.getHtmlText() : text);
						}
						
						// LabeledIntent keeps each app's own label and icon in the chooser.
						LabeledIntent li = new LabeledIntent(targetedShareIntent, packageName, ri.loadLabel(manager), ri.icon);
						targetedShareIntents.add(li);
					}				
				}
				
				// -------- launch the share chooser if we have a list of intents
				
				if (targetedShareIntents.size() > 0) {
					// The last target becomes the chooser's base intent, and the rest are passed
					// as initial intents, so all of them appear. Example: with 3 targets, the
					// third is wrapped and the first two are added. FLAG_ACTIVITY_NEW_TASK lets a
					// non-activity context, such as the application context that shareListing
					// passes, start the chooser.
					Intent chooserIntent = targetedShareIntents.remove(targetedShareIntents.size() - 1);
					chooserIntent = Intent.createChooser(chooserIntent, context.getString(R.string.share_via));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooserIntent);
					
					return;
				}
				
			}
		}
		
		// fall-back default
		targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMessage);
		// The fallback sends the preset's plain text, without HTML or agent variants.
		targetShareIntent.putExtra(Intent.EXTRA_TEXT, customMsg ? preset.getText() : shareMessage);
		targetShareIntent = Intent.createChooser(targetShareIntent, context.getString(R.string.share_via));
		targetShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(targetShareIntent);
		
	}
	
	private static CharSequence buildShareText(String packageName, ShareMessages preset,
			List<String> htmlPkgs, List<String> socialPkgs) {
		CharSequence text = null;
		
		// The order is: parsed HTML for HTML-capable packages, then agent text for listed social
		// apps, then plain text. String.valueOf turns a Spanned result into a plain string without
		// spans.
		if (!TextUtils.isEmpty(preset.getHtmlText()) && htmlPkgs.contains(packageName)) {
			text = Html.fromHtml(preset.getHtmlText());
		} else if (!TextUtils.isEmpty(preset.getAgentText()) && socialPkgs.contains(packageName)) {
			text = preset.getAgentText();
		} else
			text = preset.getText(); // default
		
		return String.valueOf(text);
	}
	
	// case sensitive lookup of a package name in the list.
	private static boolean listContains(List<String> list, String name) {
		return list.contains(name);
	}
	
	// attach the subject only for html capable packages, never for the sms intent
	private static boolean shouldAttachSubject(List<String> htmlPkgs, String packageName) {
		return !"com.android.mms".equalsIgnoreCase(packageName) && htmlPkgs.contains(packageName);
	}
	
	/**
	 * Gets the supported html share package names.
	 * @return A list of values for use with EXTRA_HTML_TEXT share intent.
	 */
	private static List<String> getHtmlSharePackages(Context context) {
		// One entry per matching activity, so a package can appear more than once; this does not
		// affect the contains checks.
		List<String> list = new ArrayList<String>();
		
		Intent testIntent = new Intent(Intent.ACTION_SEND);
		testIntent.setType("text/html");
		if (context.getPackageManager() != null) {
			List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(testIntent, 0);
			if (activities != null && !activities.isEmpty()) {
				for (ResolveInfo ri : activities) {
					String packageName = ri.activityInfo.packageName;
					list.add(packageName);
				}
			}
		}
		
		return list;
	}

    public static Intent mapsIntent(HomeAnnotation listing)
    {
        Location l = null;

        try
        {
            // A permission denial leaves l null, and the URL then has only a destination.
            l = new LocationHelper(BaseApplication.getInstance()).getLastKnownLocation();
        }
        catch (PermissionDeniedException e)
        {
        }

        Intent intent = null;

        try
        {
            // The destination is "address, city, state", URL-encoded as UTF-8.
            String query = String.format("%s, %s, %s", listing.getAddress(), listing.getCity(), listing.getState());

            String url;

            if (l != null)
            {
                // Locale.US keeps a dot as the decimal separator on any device locale; %f gives
                // six decimals, for example saddr=37.774900,-122.419400.
                url = String.format(Locale.US,
                        "http://maps.google.com/maps?saddr=%f,%f&daddr=%s", l.getLatitude(), l.getLongitude(), URLEncoder.encode(query, "utf-8"));
            }
            else
            {
                url = String.format("http://maps.google.com/maps?daddr=%s", URLEncoder.encode(query, "utf-8"));
            }

            // The intent stays null only if the UTF-8 encoding throws.
            intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return intent;
    }

    public static Intent shareListing(HomeAnnotation listing)
    {
        AppConfig config = AppConfig.getInstance();

        String mls_number = listing.getMls();

        Intent localIntent = null;

        // With email enabled, a mailto: chooser is returned, carrying the listing subject with its
        // MLS number and an HTML body.
        if (config.isEmailEnabled())
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, listing.getShareEmailSubject() + "(MLS#: " + mls_number + ")");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(listing.getShareEmailBody(true)));

            // When subjects are disabled, the subject is overwritten with an empty string.
            if (!config.isSubjectEnabled())
                intent.putExtra(Intent.EXTRA_SUBJECT, "");

            HsAnalytics.logEvent("ldp", "share property", "email",
                                  "SentEmailWithListingDetails", null, listing);

            localIntent = Intent.createChooser(intent, "Send email...");
        }
        else
        {
            // Without email, the share is started here through sendShareIntent with the
            // application context, and the method returns null. The subject stays null when
            // subjects are disabled.
            String subject = null;

            if (config.isSubjectEnabled())
                subject = listing.getShareEmailSubject() + " (MLS#: " + mls_number + ")";

            String message = Html.fromHtml(listing.getShareEmailBody(false)).toString();

            ShareUtils.sendShareIntent(BaseApplication.getInstance(), null, subject, message);

            HsAnalytics.logEvent("ldp", "share property", null, null, null, listing);
        }

        return localIntent;
    }

    public static Intent contactEmailIntent(HomeAnnotation listing, String email, boolean sendEmailAnalytics)
    {
        AppConfig config = AppConfig.getInstance();

        if (sendEmailAnalytics)
        {
            HsAnalytics.logEvent("ldp", "share property", "email",
                                  "SentEmailWithListingDetails", null, listing);
        }

        // The recipient comes from the mailto URI. The subject is fixed, and the body is the HTML
        // summary from listingHtml.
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
        // A null listing yields an empty body.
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
            // The link is used both as the anchor's target and as its visible text.
            sb.append("<br>").append("<a href=\"").append(link).append("\">").append(link);

            Logger.debug("ListingUtils", "Html: " + sb.toString());

            // Html.fromHtml with a mode flag exists only from API 24; older versions use the
            // single-argument form.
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

    private static String orNotAvailable(String property)
    {
        // Null and empty values both show as "N/A".
        return TextUtils.isEmpty(property) ? "N/A" : property;
    }
}
