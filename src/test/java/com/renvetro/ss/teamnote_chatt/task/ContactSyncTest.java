/*
 * Two tests share the phone book of PhoneBookFixture. One runs BaseContactSyncTask on a signed-in
 * account with CoreService bound, then checks both the local DbContact row and ann's roster as the
 * server lists it through contact.php. The other puts in a subclass that records the cursor each
 * query returns, so it can check that ContactManager closes that cursor after a lookup finds no
 * one. Accounts.release() runs after each test.
 */
package com.renvetro.ss.teamnote_chatt.task;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.PhoneBookFixture;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.ContactManager;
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

    @Test
    public void matchedNumbersBecomeContacts() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JSONObject ann = Accounts.register(app, "ann", "09040000001");
        JSONObject bob = Accounts.register(app, "bob", "09040000002");
        Accounts.signIn(app, ann);
        CoreService core = Accounts.bindCoreService(app);
        // the device's phone book: two numbers, one of them a registered user's
        PhoneBookFixture.install();
        // Bob registered as 09040000002 without hyphens, so the match has to hold across this
        // formatting. The shop's number belongs to no registered user, so it must not become a
        // contact.
        PhoneBookFixture.add("Bob", "090-4000-0002");
        PhoneBookFixture.add("Pizza shop", "0120-000-000");

        BaseContactSyncTask task = new BaseContactSyncTask(app, core, app);
        task.execute();
        // get blocks for at most ten seconds until the task ends; on a hang it throws
        // TimeoutException and fails the test. True is the task's success result.
        assertTrue(task.get(10, TimeUnit.SECONDS));

        String bobJid = UserUtil.parseJid(bob.getString("username"));
        // Looks up the contact row by the app's account id and bob's jid, as parsed from his
        // username.
        assertNotNull(DbContact.findByUser(DbHelper.getInstance(app).getReadableDatabase(), app.getAID(), bobJid));
        // Asks the server for ann's roster directly with her own credentials, so this check does
        // not depend on the device's database.
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("username", ann.getString("username"));
        params.putString("password", ann.getString("password"));
        params.putString("mode", "roster");
        params.putString("action", "list");
        JSONArray roster = new JSONObject(RemoteContents.post("https://app.example/api/001/contact.php", params))
                .getJSONArray("list");
        // There is exactly one entry, because the shop's number matched no one. Its edit_nick is
        // the phone book's name "Bob".
        assertEquals(1, roster.length());
        assertEquals(bobJid, roster.getJSONObject(0).getString("jid"));
        assertEquals("Bob", roster.getJSONObject(0).getString("edit_nick"));
    }

    /** A number that matches no contact has no name, and its lookup's cursor is closed. */
    @Test
    public void unmatchedNumberHasNoNameAndItsLookupIsClosed() {
        // Registers Lookups under the contacts authority, so ContactManager's queries reach it.
        Robolectric.setupContentProvider(Lookups.class, ContactsContract.AUTHORITY);
        // This number was never added to the phone book, and a miss yields the empty string.
        assertEquals("", ContactManager.getAddressName(RuntimeEnvironment.getApplication(), "0120-000-000"));
        assertTrue(Lookups.cursor.isClosed());
    }

    /** The phone book, keeping the cursor it answered last. */
    public static class Lookups extends PhoneBookFixture {
        /**
         * It is static, so the test can read it without holding the provider instance. Every query
         * overwrites it, so it only keeps the last cursor.
         */
        static Cursor cursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns the parent's cursor unchanged, after keeping a reference to it.
            return cursor = super.query(uri, projection, selection, args, sortOrder);
        }
    }
}
