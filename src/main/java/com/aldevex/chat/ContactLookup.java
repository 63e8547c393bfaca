/*
 * Reads the device's phone contacts through the Android contacts provider, either to list and
 * search them as ChatParticipant objects or to fill in a participant's name, photo and phone from
 * a matching contact. Each public entry point that checks the READ_CONTACTS permission returns a
 * fallback when PermissionHelper throws PermissionDeniedException: an empty list, the participant
 * named after its phone or email, or the formatted number. Lookups by number go through the
 * PhoneLookup filter URI, and each cursor opened here is closed by the method that reads it.
 * getProfileNameAndPhone reaches lookupDisplayName, which reads its result through
 * queryDisplayName and readStringColumn.
 */
package com.aldevex.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for looking up and searching contact information on the device
 */
public class ContactLookup {

    private static final String LOG_TAG = ContactLookup.class.getSimpleName();

    /**
     * An empty search string skips the filter and the result limit, so this returns every contact
     * with a valid number, with the extra numbers of one contact merged into a single participant.
     */
    public static List<ChatParticipant> getContacts(Context context) {
        return searchContacts(context, "", true);
    }

    /**
     * Searches the phone contacts of the device.
     *
     * @param searchString The text to search for
     * @param includeNumbersInName whether further phone numbers of the same contact are added to one participant
     * @return A list of the contacts found, or an empty list for no contacts found.
     */
    public static List<ChatParticipant> searchContacts(Context context, String searchString, boolean includeNumbersInName) {
        Cursor cursor = null;
        Map<String, ChatParticipant> contactsById;
        List<ChatParticipant> contacts;

        try {
            // The permission check comes first so that no query is issued without READ_CONTACTS; a
            // denial yields an empty list rather than an exception.
            PermissionHelper.checkPermissions(new String[] {Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            return new ArrayList<>();
        }

        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        // A value of -1 means no limit; it stays -1 only when the search string is empty.
        int maxResults = -1;
        String selection = null;
        String[] selectionArgs = null;

        String column;

        // For a non-empty search, isNameQuery picks the column: "Anna" filters display_name, while
        // "+1 (555) 123-4567" filters the normalized number with a search string normalized by
        // PhoneUtils.
        if (!TextUtils.isEmpty(searchString)) {
            maxResults = 10;

            if (isNameQuery(searchString)) {
                column = "display_name";
            } else {
                // Search the normalized phone number with a normalized search string
                column = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;

                searchString = PhoneUtils.normalizePhoneOrZip(searchString);
            }

            // The value is bound as a selection argument and wrapped in % on both sides, so the
            // LIKE matches the text anywhere in the column.
            selection = column + " like ?";
            selectionArgs = new String[] {"%" + searchString + "%"};
        }

        ContentResolver cr = context.getContentResolver();

        contactsById = new HashMap<>();
        contacts = new ArrayList<>();

        try {
            // Rows come back one per phone number, sorted by display name, so a contact with two
            // numbers appears as two rows sharing one CONTACT_ID.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // If the query returns null, this call throws and the catch below ends the method with
            // the still-empty list.
            if (cursor.getCount() > 0) {
                int id_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int name_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int number_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int image_uri_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                int type_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int label_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                int has_phone_number_field = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);

                ChatParticipant participant;

                int count = 0;
                while (cursor.moveToNext()) {
                    String has_phone_number =
                            cursor.getString(has_phone_number_field);
                    // Only rows whose contact has a phone number are examined or counted toward
                    // the limit.
                    if (Integer.parseInt(has_phone_number) > 0) {
                        String id = cursor.getString(id_field);
                        String display_name = cursor.getString(name_field);
                        String number = cursor.getString(number_field);
                        String image_uri = cursor.getString(image_uri_field);
                        String label = cursor.getString(label_field);
                        String type = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                                cursor.getInt(type_field), label);

                        // Rows with numbers that PhoneUtils rejects add nothing to the result, but
                        // they still count toward maxResults below.
                        if (PhoneUtils.isValidPhoneNumber(number, true)) {
                            number = PhoneUtils.formatPhoneNumber(number);

                            // check the hash map to verify if this contact already has a phone number
                            // listed or not
                            if (includeNumbersInName && contactsById.containsKey(id)) {
                                participant = contactsById.get(id);
                                participant.addPhoneNumber(type, number);
                            } else {
                                Pair<String, String> name = ChatParticipant.splitName(display_name);
                                // The normalized number goes into the first constructor slot and
                                // the formatted number into a later one, together with the type
                                // label from getTypeLabel and the photo URI.
                                participant = new ChatParticipant(PhoneUtils.normalizePhoneOrZip(number),
                                        name.first, name.second, "", number, type, image_uri);

                                if (includeNumbersInName) {
                                    contactsById.put(id, participant);
                                }

                                contacts.add(participant);
                            }
                        }

                        // The counter grows before it is compared, so with a limit of 10 the loop
                        // stops right after the eleventh counted row has been handled; merged and
                        // invalid rows use up the budget as well.
                        if (maxResults > -1 && ++count > maxResults) {
                            break;
                        }
                    }
                }
            }

            return contacts;
        } catch (Exception ex) {
            // Any failure during the query or the loop is printed and swallowed; the participants
            // collected before it are then returned.
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only after the catch, returning whatever was added before the exception.
        return contacts;
    }

    private static boolean isNameQuery(String searchString) {
        // The pattern accepts an optional leading +, any spaces or opening parentheses, then a
        // digit followed only by digits, spaces, parentheses and hyphens; "555-1234" is a number
        // query, while "555a" and "Anna" are name queries.
        return searchString != null && !searchString.matches("\\+?[\\s(]*\\d[\\d\\s()-]*");
    }

    /**
     * Fills in the participant's name, photo and phone number from the device contact matching its phone number.
     *
     * @param context The context
     * @param participant the participant to enrich
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static ChatParticipant enrichParticipant(Context context, ChatParticipant participant) {
        String email, phone;
        ContentResolver cr;
        Cursor cursor;
        Uri uri;

        email = participant.getEmail();
        phone = participant.getPhone();

        // Without permission the participant's own phone, or failing that its email, becomes its
        // full name, and no contact query is made.
        try {
            PermissionHelper.checkPermissions(new String[] {Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            // no read contacts permission, use the phone number or the email as the participant name
            if (!TextUtils.isEmpty(phone)) {
                participant.setFullName(phone);
            } else if (!TextUtils.isEmpty(email)) {
                participant.setFullName(email);
            }

            if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(participant.getEmail())) {
                participant.setEmail(email);
            }

            return participant;
        }

        cr = context.getContentResolver();

        // lookup the contact based on the phone number
        if (PhoneUtils.isValidPhoneNumber(phone, true)) {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            cursor = cr.query(uri, new String[] {ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);

            // fillParticipant takes over the cursor and closes it before returning.
            participant = fillParticipant(cursor, participant);
        }

        return participant;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ChatParticipant fillParticipant(Cursor cursor, ChatParticipant participant) {
        String name = null;
        String photoUri = null;
        String email = participant.getEmail();
        String phone = participant.getPhone();

        // Only the first matching contact row is used.
        if (cursor.moveToFirst()) {
            // there's a contact registered to this phone number
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));

            if (TextUtils.isEmpty(phone)) {
                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            }
        }

        // An existing display name is never overwritten; otherwise the contact name wins, then the
        // phone, then the email.
        if (TextUtils.isEmpty(participant.getDisplayName())) {
            if (!TextUtils.isEmpty(name)) {
                participant.setFullName(name);
            } else if (!TextUtils.isEmpty(phone)) {
                participant.setFullName(phone);
            } else if (!TextUtils.isEmpty(email)) {
                participant.setFullName(email);
            }
        }

        if (!TextUtils.isEmpty(photoUri)) {
            participant.setAvatarUrl(photoUri);
        }

        if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(participant.getEmail())) {
            participant.setEmail(email);
        }

        // A number read from the contact is stored only if the participant had no phone.
        if (!TextUtils.isEmpty(phone) && TextUtils.isEmpty(participant.getPhone())) {
            participant.setPhone(phone);
        }

        // The cursor is closed here because enrichParticipant hands it over without closing it.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return participant;
    }

    /**
     * Gets the name of the device owner from the profile contact.
     *
     * @param context The context
     * @return Array with the first and last name, or with the display name found for the profile phone number; null if neither is found.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String[] getProfileNameAndPhone(Context context) {
        String[] return_vals = null;
        Cursor cursor;
        String[] projection;

        String mimetype;

        // Targets the data rows of the device owner's profile contact rather than the regular
        // contacts table.
        Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        projection = new String[] {ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

        // No sort order is given, so the provider's row order decides whether a name row or a
        // phone row is read first.
        cursor = context.getContentResolver().query(profileUri, projection,
                "mimetype=? OR mimetype=?",
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null) {
            // The loop ends at the first row that yields a result, so at most one of the two kinds
            // of rows supplies the answer.
            while (cursor.moveToNext() && return_vals == null) {

                mimetype = cursor.getString(cursor.getColumnIndex("mimetype"));

                switch (mimetype) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        String last_name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        String first_name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));

                        // A two-element array signals first and last name; missing parts become
                        // empty strings so callers never see null elements.
                        return_vals = new String[2];

                        if (first_name == null) {
                            first_name = "";
                        }

                        return_vals[0] = first_name;

                        if (last_name == null) {
                            last_name = "";
                        }

                        return_vals[1] = last_name;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        String phone = PhoneUtils.formatPhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        // lookupDisplayName returns the formatted number itself when no contact
                        // matches, so equality means nothing was found and the loop moves on to
                        // the next row.
                        String display_name = lookupDisplayName(context, phone);
                        if (!phone.equals(display_name)) {
                            // A one-element array signals a display name found by looking up the
                            // profile's phone number.
                            return_vals = new String[1];
                            return_vals[0] = display_name;
                        }
                        break;
                }
            }

            cursor.close();
        }

        return return_vals;
    }

    /**
     * Finds the display name for a phone number based on a contact.
     *
     * @param context The context
     * @param phoneNumber the phone number to search for
     * @return The display name if found; otherwise the formatted phone number
     */
    public static String lookupDisplayName(Context context, String phoneNumber) {
        String phone_display_name = null;
        Uri uri;

        try {
            PermissionHelper.checkPermissions(new String[] {Manifest.permission.READ_CONTACTS});
        } catch (PermissionDeniedException e) {
            // Without permission the formatted input is returned, matching the result for an
            // unknown number.
            return PhoneUtils.formatPhoneNumber(phoneNumber);
        }

        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // A null here means either no matching contact or only "Me" rows, and both fall back to
        // the formatted number.
        phone_display_name = queryDisplayName(context, uri);

        if (phone_display_name == null) {
            phone_display_name = PhoneUtils.formatPhoneNumber(phoneNumber);
        }

        return phone_display_name;
    }

    private static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor;
        // Only DISPLAY_NAME is read from the result; _ID is requested but never used.
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};

        // The cursor is handed to readStringColumn, which closes it.
        cursor = context.getContentResolver().query(uri, projection, null, null, null);

        return readStringColumn(cursor, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    private static String readStringColumn(Cursor cursor, String columnName) {
        String val = null;

        if (cursor != null) {
            // The loop stops at the first value that survives the "Me" check; a null cursor skips
            // the loop and the method returns null.
            while (cursor.moveToNext() && val == null) {
                val = cursor.getString(cursor.getColumnIndex(columnName));

                // Skip the value "Me" and keep looking
                if (val.equals("Me")) {
                    val = null;
                }
            }

            // The cursor is closed here, so callers must not reuse it after this returns.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return val;
    }
}
