package com.renvetro.ss.teamnote_chatt.task;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Phone-book sync: the numbers of the device's contacts go to sync.php, and the users the server
 * matches become contacts, on the device and in the account's roster on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @After
    public void release() throws Exception {
        Accounts.release();
    }

    /** The device's phone book: two numbers, one of them a registered user's. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{1, "Bob", "090-4000-0002"});
            cursor.addRow(new Object[]{2, "Pizza shop", "0120-000-000"});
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

    @Test
    public void matchedNumbersBecomeContacts() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JSONObject ann = Accounts.register(app, "ann", "09040000001");
        JSONObject bob = Accounts.register(app, "bob", "09040000002");
        Accounts.signIn(app, ann);
        CoreService core = Accounts.bindCoreService(app);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);

        BaseContactSyncTask task = new BaseContactSyncTask(app, core, app);
        task.execute();
        assertTrue(task.get(10, TimeUnit.SECONDS));

        String bobJid = UserUtil.parseJid(bob.getString("username"));
        assertNotNull(DbContact.findByUser(DbHelper.getInstance(app).getReadableDatabase(), app.getAID(), bobJid));
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("username", ann.getString("username"));
        params.putString("password", ann.getString("password"));
        params.putString("mode", "roster");
        params.putString("action", "list");
        JSONArray roster = new JSONObject(RemoteContents.post("https://app.example/api/001/contact.php", params))
                .getJSONArray("list");
        assertEquals(1, roster.length());
        assertEquals(bobJid, roster.getJSONObject(0).getString("jid"));
        assertEquals("Bob", roster.getJSONObject(0).getString("edit_nick"));
    }
}
