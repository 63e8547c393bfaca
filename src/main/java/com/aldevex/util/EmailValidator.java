package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Checks email addresses and hands emails and files to the apps that send them.
 */
public class EmailValidator {

    /**
     * True for a non-empty address that matches the platform's email address pattern.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Same check as isValidEmail.
     */
    public static boolean isValid(String email) {
        return isValidEmail(email);
    }

    /**
     * address may be a plain address or a whole mailto: link.
     */
    public static void sendEmail(Context context, String address) {
        sendEmail(context, null, address, null);
    }

    public static void sendEmail(Context context, String address, String subject) {
        sendEmail(context, null, address, subject);
    }

    public static void sendEmail(Context context, int titleRes, String address, String subject) {
        sendEmail(context, context.getString(titleRes), address, subject);
    }

    /**
     * Opens the email app chooser with the given chooser title (may be null), address and subject
     * (may be null).
     */
    public static void sendEmail(Context context, String title, String address, String subject) {
        if (context != null && address != null) {
            Uri uri = address.startsWith("mailto:") ? Uri.parse(address) : Uri.fromParts("mailto", address, null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            context.startActivity(Intent.createChooser(intent, title));
        }
    }

    /**
     * Offers the file to the apps that can send it, typed by its extension, with its name as the
     * subject.
     */
    public static void shareFile(Context context, File file) {
        if (context != null && file != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type != null ? type : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            context.startActivity(Intent.createChooser(intent, null));
        }
    }
}
