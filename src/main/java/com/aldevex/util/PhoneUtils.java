/*
 * Validates, formats and normalizes phone numbers, and starts the dialer or SMS app for them.
 * showCallOrText and showCallOrTextDialog offer a Call or Text choice. Each button routes through
 * callPhone or sendSms, which normalize the number and first use checkPhoneAvailable to confirm
 * that the device has a phone, showing an alert if it does not. The optional CallOrTextListener is
 * told of the choice afterwards.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

    /**
     * Called after the dialer or SMS attempt for the pressed button, whether or not that attempt
     * went ahead.
     */
    public interface CallOrTextListener {
        void onCall(String phone);
        void onText(String phone);
    }

    private static final String TAG = PhoneUtils.class.getSimpleName();

    public static boolean isValidPhoneNumber(final String phone, boolean rejectTollFree) {
        boolean valid = true;
        // 10-11 digits (11 digits should start with "1")
        if(phone != null) {
            String pd = phone.replaceAll("\\D+", "");
            // Non-digits are stripped first. Digits starting with 1 must number exactly 11;
            // otherwise there must be exactly 10, and with rejectTollFree a 10-digit number
            // beginning with one of the listed toll-free codes fails. (555) 123-4567 gives
            // 5551234567, which is valid, and a string with no digits fails the length check.
            if(!TextUtils.isEmpty(pd) && pd.startsWith("1")) {
                if(pd.length() != 11) valid = false;
            }
            else {
                if(pd.length() != 10) valid = false;
                else if(rejectTollFree &&
                    pd.matches("1?(800|888|877|866|855|844).*")) { // toll free number
                    valid = false;
                }
            }
        }
        else valid = false;
        return valid;
    }

    public static boolean isTestAccount(String phone, String email) {
        // True only for that exact phone string together with an email that contains the given
        // domain in any letter case.
        return "1234567890".equals(phone) && email.toLowerCase().contains("@mailinator.com");
    }

    public static boolean hasTelephony() {
        final TelephonyManager telMgr = (TelephonyManager) BaseApplication.getService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, as on a Wi-Fi-only tablet.
        return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String formatPhoneNumber(String phone) {
        String formattedPhone = phone;
        if (!TextUtils.isEmpty(phone)) {
            formattedPhone = phone.replaceAll("\\D+", "");
            // Any digit string longer than 10 loses its first digit: 15551234567 becomes
            // 5551234567 and then (555) 123-4567. Other lengths come back as bare digits, and null
            // or empty input comes back unchanged.
            if(formattedPhone.length() > 10) {
                formattedPhone = formattedPhone.substring(1); // trim leading '1'
            }
            if(formattedPhone.length() == 10) { // convert 10-digit phone to (###) ###-####
                formattedPhone = "(" + formattedPhone.substring(0,3) + ") " +
                    formattedPhone.substring(3,6) + "-" + formattedPhone.substring(6,10);
            }
        }
        return formattedPhone;
    }

    public static String normalizePhoneOrZip(String value) {
        String digits = value.replaceAll("[^0-9]", "");
        // Group 2 is a 5- or 6-digit zip, and groups 3 to 5 are a 10-digit number with an optional
        // leading 1. 555.123.4567 becomes +15551234567 and 90210 stays 90210; anything else is
        // returned with its original punctuation.
        Pattern pattern = Pattern.compile("^(([0-9]{5,6})|1?([0-9]{3})([0-9]{3})([0-9]{4}))$");
        Matcher m = pattern.matcher(digits);
        if (m.find()) {
            String zip = m.group(2);
            String prefix = m.group(3);
            String trunk = m.group(4);
            String number = m.group(5);
            if (zip != null) {
                value = zip;
            } else if (prefix != null && trunk != null && number != null) {
                value = "+1" + prefix + trunk + number;
            }
        }
        return value;
    }

    public static void callPhone(Context context, String phone) {
        if (context != null && phone != null && checkPhoneAvailable(context, true)) {
            String n = normalizePhoneOrZip(phone);
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", n, null));
            context.startActivity(intent);
        }
    }

    public static void sendSms(Context context, String phone) {
        if (context != null && phone != null && checkPhoneAvailable(context, false)) {
            String n = normalizePhoneOrZip(phone);
            try {
                // When no app handles sms URIs, the exception is printed and nothing else happens.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", n, null)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showCallOrText(Context context, String phone, CallOrTextListener listener) {
        // Uses the standard title resource; showCallOrTextDialog accepts a custom title or null
        // for none.
        showCallOrTextDialog(context, context.getString(R.string.call_or_text_title), phone, listener);
    }

    public static void showCallOrTextDialog(final Context context, String _title, final String phone, final CallOrTextListener listener) {
        // A null context or phone shows nothing and calls no listener.
        if (context != null && phone != null) {
            String message = context.getResources().getString(R.string.call_or_text_messsage);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (_title != null) {
                builder.setTitle(_title);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.call_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneUtils.callPhone(context, phone);
                            if (listener != null) {
                                listener.onCall(phone);
                            }
                        }
                    })
                    .setNegativeButton(R.string.sms_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PhoneUtils.sendSms(context, phone);
                            if(listener != null) {
                                listener.onText(phone);
                            }
                        }
                    });
            builder.show();
        }
    }

    static boolean checkPhoneAvailable(Context context, boolean isCall) {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, an alert with the call or SMS wording is shown and false is
        // returned, so the caller skips the intent.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.no_phone_available_title)
                    .setMessage(isCall ? R.string.no_phone_available_message : R.string.no_sms_available_message)
                    .setNeutralButton(R.string.ok, null)
                    .show();
            result = false;
        }
        return result;
    }
}
