/*
 * Checks DbHelper's database through the Db* row classes, with a plain Application as the context.
 * setUp opens the writable database for db and then empties it, so each test starts with no rows
 * and the tests can run in any order. The tests cover accounts, dates and the latest exchange, the
 * name and custom name of a user, and unread and group counts. saveExchange sets only the fields
 * those queries read, and it fails the test if a save fails.
 */
package com.renvetro.ss.teamnote_chatt.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DbHelper's tables and helpers, used through the Db* row classes as the app uses them. A plain
 * Application stands in for App, which the database does not need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbHelperTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The handle is opened before the clear, and every test body then works through this one
        // handle.
        db = DbHelper.getInstance(context).getWritableDatabase();
        DbHelper.clearDatabase();
    }

    @Test
    public void accountIsWrittenReadBackAndCleared() {
        // getByUser gives a row object even when nothing is stored; findByUser gives null in that
        // case, as the check after the clear shows. After the save, found.id equals account.id, so
        // save gives the new row its id.
        DbAccount account = DbAccount.getByUser(db, "alice");
        account.active = true;
        assertTrue(account.save(db));

        DbAccount found = DbAccount.findByUser(db, "alice");
        assertEquals(account.id, found.id);
        assertEquals("alice", found.user);

        DbHelper.clearDatabase();
        assertNull(DbAccount.findByUser(db, "alice"));
    }

    @Test
    public void datesKeepTheirMillisecondsAndSortInTimeOrder() {
        // The 123 ms part checks that the string form keeps milliseconds, and null maps back to
        // null.
        Date newest = new Date(1700000000123L);
        assertEquals(newest, DbHelper.getDateFromString(DbHelper.getStringFromDate(newest)));
        assertNull(DbHelper.getDateFromString(DbHelper.getStringFromDate(null)));

        // CoreService moves a message 1 ms before another. 2022-11-28 must sort before 2023-11-14.
        saveExchange(5L, "user.bob", 1, 0, null, new Date(newest.getTime() - 1));
        // The rows are saved out of time order (newest-1 ms, newest, then 351 days earlier), so
        // the latest exchange must come from the stored datetimes and not from the order of
        // insertion.
        saveExchange(5L, "user.bob", 1, 0, null, newest);
        saveExchange(5L, "user.bob", 1, 0, null, new Date(newest.getTime() - 351L * 24 * 3600 * 1000));
        assertEquals(newest, DbExchange.getLatestExchangeByUser(db, "user.bob").datetime);
    }

    @Test
    public void nameFallsBackFromContactNameToNicknameToDefault() {
        assertEquals("NO NAME GROUP", DbHelper.getNameByUser(db, 5L, "group.g", "NO NAME GROUP"));
        // The two-argument form falls back to the app's name_noName string, and the four-argument
        // form falls back to the default it is given.
        assertEquals(context.getString(R.string.name_noName), DbHelper.getNameByUser(db, 5L, "user.bob"));

        DbPerson person = DbPerson.getByUser(db, 5L, "user.bob");
        person.nickname = "Bobby";
        person.save(db);
        DbContact contact = DbContact.getByUser(db, 5L, "user.bob");
        // An empty contact name counts as absent, so the nickname is used; an unset customname
        // gives null.
        contact.name = "";
        contact.save(db);
        assertEquals("Bobby", DbHelper.getNameByUser(db, 5L, "user.bob"));
        assertNull(DbHelper.getCustomNameByUser(db, 5L, "user.bob"));

        contact.name = "Bob";
        contact.save(db);
        person.customname = "My Bob";
        person.save(db);
        // A non-empty contact name wins over the nickname, and customname does not replace it
        // here. Names are kept per aid, so aid 6 has none and gets the default.
        assertEquals("Bob", DbHelper.getNameByUser(db, 5L, "user.bob"));
        assertEquals("My Bob", DbHelper.getCustomNameByUser(db, 5L, "user.bob"));
        assertEquals("NO NAME", DbHelper.getNameByUser(db, 6L, "user.bob", "NO NAME"));
    }

    @Test
    public void unreadCountsOnlyUnreadReceivedMessagesOfTheMode() {
        saveExchange(5L, "user.bob", DbExchange.TYPE_ANOTHER, 0, null, new Date());
        saveExchange(5L, "user.bob", DbExchange.TYPE_ANOTHER, 0, false, new Date());
        saveExchange(5L, "public.news", DbExchange.TYPE_ANOTHER, 0, null, new Date());
        saveExchange(5L, "user.bob", DbExchange.TYPE_ANOTHER, 0, true, new Date());
        saveExchange(5L, "user.bob", DbExchange.TYPE_ANOTHER, 1, null, new Date());
        saveExchange(5L, "user.bob", DbExchange.TYPE_SELF, 0, null, new Date());
        saveExchange(6L, "user.bob", DbExchange.TYPE_ANOTHER, 0, null, new Date());
        // Aid 5 has four unread TYPE_ANOTHER rows. Three have biz null or false, public.news among
        // them, and make 3 when biz mode is false; the biz=true row makes 1. The read row, the
        // TYPE_SELF row and aid 6's row count in neither mode.
        assertEquals(3, DbHelper.getUnreadCount(db, 5L, false));
        assertEquals(1, DbHelper.getUnreadCount(db, 5L, true));

        List<Long> ids = new ArrayList<>();
        for (int type : new int[]{2, 2, 1}) {
            DbFriendplazaMessage message = new DbFriendplazaMessage();
            message.userId = 9L;
            message.type = type;
            message.datetime = new Date();
            message.save(db);
            ids.add(message.id);
        }
        // Of the three types, only the two type 2 messages count as unread. updateUnread on all
        // three ids brings the count to 0.
        assertEquals(2, DbHelper.getFriendplazaMessageUnreadCount(db));
        assertTrue(DbFriendplazaMessage.updateUnread(db, ids));
        assertEquals(0, DbHelper.getFriendplazaMessageUnreadCount(db));

        for (long aid : new long[]{5L, 6L}) {
            DbContactGroup.getByGnameAndUser(db, aid, ":biz", "group.g").save(db);
        }
        DbContactGroup.getByGnameAndUser(db, 5L, ":all", "group.g").save(db);
        // The biz count is per aid and counts only ":biz" groups: aid 6's group and aid 5's ":all"
        // group are left out.
        assertEquals(1, DbHelper.getBizGroupCount(db, 5L));
    }

    /**
     * biz is a Boolean so that a test can also store null.
     */
    private void saveExchange(long aid, String user, int type, int read, Boolean biz, Date datetime) {
        DbExchange exchange = new DbExchange();
        exchange.aid = aid;
        exchange.user = user;
        exchange.type = type;
        exchange.read = read;
        exchange.biz = biz;
        exchange.datetime = datetime;
        assertTrue(exchange.save(db));
    }
}
