/*
 * Resolves a chat user to a contact display name in two steps: a phone number is looked up for the
 * user in the local SQLite table import, then that number is matched against the device contacts
 * through the PhoneLookup content provider. The three-argument getAddressName ties the steps
 * together and gates the contacts query on the READ_CONTACTS permission. It records the permission
 * outcome in static fields that every call shares.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class ContactManager {
    /**
     * Parameterised query, so the user is bound through the ? placeholder rather than concatenated
     * into the SQL.
     */
    private static final String SELECT_SQL = "SELECT number FROM import WHERE user = ?";
    /**
     * Shared by all calls, so a value set by one call, or later by the permission callback, is
     * what a following call reads at the check in getAddressName.
     */
    private static boolean isPermission = false;
    private static RxPermission mRxPermission;
    private static CompositeDisposable mCompositeDisposable;

    /**
     * Returns the number from the first matching row, or null for a null user or no match; the
     * cursor is closed on both paths.
     */
    public static String getNumber(String user, SQLiteDatabase db) {
        if (user == null) {
            return null;
        }

        final String[] params = new String[] { user };
        Cursor cursor = db.rawQuery(SELECT_SQL, params);
        if (cursor.moveToFirst()) {
            String number = cursor.getString(cursor.getColumnIndex("number"));
            cursor.close();
            return number;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns an empty string, not null, when no contact matches the number.
     */
    public static String getAddressName(final Context context, String phoneNumber) {
        String name = "";
        // Uri.encode escapes the number so characters such as + or spaces stay inside one path
        // segment of the filter URI.
        Cursor cursor = context.getContentResolver()
                .query(Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)
                        ),
                        new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME},
                        null, null, null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        cursor.close();
        return name;
    }

    /**
     * Returns an empty string when the user has no stored number or the shared permission flag is
     * false at the check.
     */
    public static String getAddressName(final Context context, SQLiteDatabase db, String user) {
        String number = getNumber(user, db);
        mRxPermission = RealRxPermission.getInstance((Application)context.getApplicationContext());
        mCompositeDisposable = new CompositeDisposable();

        if (number != null) {
            // When the permission is not yet granted, a request is started and its result arrives
            // later in the subscriber, which updates the shared flag and shows a toast on denial.
            // This call does not wait and reads the flag as it stands.
            if (!mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)) {
                mCompositeDisposable.add(mRxPermission.requestEach(Manifest.permission.READ_CONTACTS).subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if(mRxPermission.isGranted(Manifest.permission.READ_CONTACTS)){
                            isPermission = true;
                        } else {
                            isPermission = false;
                            Toast.makeText(context, context.getResources().getString(R.string.contact_permission), Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
            } else {
                isPermission = true;
            }

            if (isPermission) {
                return getAddressName(context, number);
            }
        }
        return "";
    }
}
