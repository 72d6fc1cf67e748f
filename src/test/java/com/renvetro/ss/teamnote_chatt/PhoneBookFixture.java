package com.renvetro.ss.teamnote_chatt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's phone book with the names, numbers and e-mail addresses a test or a run
 * puts into it. It answers queries of the phone numbers table (Phone.CONTENT_URI) and of the e-mail
 * table (Email.CONTENT_URI, the entries that have one) with the columns asked for, and of one contact
 * (Contacts.CONTENT_URI by its id, or Contacts.CONTENT_LOOKUP_URI by its lookup key). An entry's ids
 * (_ID, CONTACT_ID, LOOKUP_KEY) are all its place in the book, from 1, and a selection such as
 * "contact_id = ?" picks the entries whose ids are its argument.
 */
public class PhoneBookFixture extends ContentProvider {

    private static final List<String[]> ENTRIES = new ArrayList<>();

    /** Registers the phone book and empties it. */
    public static void install() {
        ENTRIES.clear();
        Robolectric.setupContentProvider(PhoneBookFixture.class, ContactsContract.AUTHORITY);
    }

    /** Puts a name with its number into the phone book. */
    public static void add(String name, String number) {
        add(name, number, null);
    }

    /** Puts a name with its number and e-mail address into the phone book. */
    public static void add(String name, String number, String email) {
        ENTRIES.add(new String[]{name, number, email});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // both tables keep the number or address in one column (Phone.NUMBER and Email.ADDRESS are data1);
        // a contact's row is its name and ids alone
        int data = uri.toString().startsWith(Phone.CONTENT_URI.toString()) ? 1
                : uri.toString().startsWith(Email.CONTENT_URI.toString()) ? 2
                : uri.toString().startsWith(Contacts.CONTENT_URI.toString()) ? 0 : -1;
        String[] columns = projection != null ? projection : data == 0 ? new String[]{Contacts._ID, Contacts.DISPLAY_NAME}
                : new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (data < 0) {
            return cursor;
        }
        // the id a contact's address ends with (its photo's address names none), or the one the selection asks for
        String id = data == 0 ? uri.getLastPathSegment() : selection != null && args != null && args.length > 0 ? args[0] : null;
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (ENTRIES.get(i)[data] == null || (id != null && !id.equals(String.valueOf(i + 1)))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                // an e-mail row names its address by the entry's name too (Email.DISPLAY_NAME is data4)
                row[c] = Phone.DISPLAY_NAME.equals(columns[c]) || (data == 2 && Email.DISPLAY_NAME.equals(columns[c])) ? ENTRIES.get(i)[0]
                        : Phone.NUMBER.equals(columns[c]) ? ENTRIES.get(i)[data] : (Object) (i + 1);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
