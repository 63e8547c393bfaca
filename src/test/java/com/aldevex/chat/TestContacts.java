/*
 * A read-only contacts provider for Robolectric, serving the four rows of PHONES. Two URI kinds
 * are answered. "/data/phones" filters on name or number with a LIKE-style argument, and
 * "/phone_lookup/" matches on the last ten digits of a number. Any other path gets an empty cursor
 * with the requested columns. Each match becomes one cursor row, built column by column from the
 * projection through value().
 */
package com.aldevex.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The device's contacts for tests (Robolectric has no contacts provider): a few people, one with
 * two phones. Answers the phone list (with its "column like ?" filter), the phone lookup by number,
 * and an empty owner profile.
 */
public class TestContacts extends ContentProvider {
    // contact_id, display_name, number, type (2 mobile, 3 work)
    static final String[][] PHONES = {
            {"1", "Dana Whitfield", "(217) 555-0111", "2"},
            {"2", "Sam Seller", "(217) 555-0199", "2"},
            {"2", "Sam Seller", "(217) 555-0198", "3"},
            {"3", "Lee Neighbor", "(217) 555-0177", "2"},
    };

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded. There is nothing to prepare, because the
        // data is the static table.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The cursor always has exactly the caller's projection as its columns, even when it ends
        // up with no rows.
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath();
        // Any path other than a lookup or the phone list, such as the owner profile, returns here
        // with no rows.
        boolean lookup = path.startsWith("/phone_lookup/");
        if (!lookup && !path.startsWith("/data/phones")) {
            return cursor;
        }
        // For a lookup, only the digits of the last segment count. For the list, the first
        // argument has its % wildcards stripped and is lower-cased, and with no arguments the
        // empty string matches every row through contains().
        String wanted = lookup ? digits(uri.getLastPathSegment()) : args == null ? "" : args[0].replace("%", "").toLowerCase();
        for (String[] row : PHONES) {
            // A lookup needs at least ten digits and compares the last ten: "+1 (217) 555-0111"
            // gives "12175550111", whose last ten digits match row 1. A list selection beginning
            // "display_name" matches the lower-cased name, any other selection matches the
            // number's digits, and a null selection takes every row.
            boolean match = lookup ? wanted.length() >= 10 && digits(row[2]).endsWith(wanted.substring(wanted.length() - 10))
                    : selection == null || (selection.startsWith("display_name") ? row[1].toLowerCase() : digits(row[2])).contains(wanted);
            if (!match) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = value(projection[i], row);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Maps a projection column to a field of the row, and returns null for any column it does not
     * know. "_id" returns the contact id, so both of Sam Seller's phones share it.
     */
    private static Object value(String column, String[] row) {
        if (column.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) || column.equals("_id")) return row[0];
        if (column.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) return row[1];
        if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) return row[2];
        // Builds a "+1" plus digits form, so "(217) 555-0111" becomes "+12175550111".
        if (column.equals(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)) return "+1" + digits(row[2]);
        if (column.equals(ContactsContract.CommonDataKinds.Phone.TYPE)) return row[3];
        if (column.equals(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) return "1";
        return null;
    }

    /**
     * Keeps only the digits 0 to 9, so every comparison ignores spaces, brackets and dashes.
     */
    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not kept: insert returns null, and delete and update report zero rows
        // changed.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
