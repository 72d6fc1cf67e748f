package com.renvetro.ss.teamnote_chatt;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.draw.DrawFragment;
import com.renvetro.ss.passcode.FivetalkAppLock;
import com.renvetro.ss.teamnote_chatt.database.DbAccount;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.NotifyMessageService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.AnnouncementWebActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRoomDetailActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRuleActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.InviteContactActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.StartActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.WebActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.model.Family;
import com.renvetro.ss.teamnote_chatt.ui.model.Sport;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RxBus;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import library.passcode.AppLockManager;
import library.primus_phone.PrimusPhoneHelper;

/**
 * The Application: the broadcast and extra keys every screen shares, the user's settings and the
 * account (SharedPreferences and the account row of DbAccount), the process-wide chat state, the
 * activity lifecycle count behind the foreground/background broadcasts, and the intents that
 * start the chat, draw and web screens.
 */
public class App extends Application {

    private static final String PACKAGE_NAME = App.class.getPackage().getName();
    private static final String ACTION = PACKAGE_NAME + ".action.";
    private static final String EXTRA = PACKAGE_NAME + ".extra.";

    /** Local broadcasts (LocalBroadcastManager) unless a receiver registers globally. */
    public static final String ACTION_APPLICATION_FINISH = ACTION + "APPLICATION_FINISH";
    public static final String ACTION_APPLICATION_FOREGROUND = ACTION + "APPLICATION_FOREGROUND";
    public static final String ACTION_APPLICATION_BACKGROUND = ACTION + "APPLICATION_BACKGROUND";
    public static final String ACTION_AUSMARTPASS_LICENSE_CHECKED = ACTION + "AUSMARTPASS_LICENSE_CHECKED";
    public static final String ACTION_PASSCODE_LOCK_CHECKED = ACTION + "PASSCODE_LOCK_CHECKED";
    public static final String ACTION_CHAT_OPEN = ACTION + "CHAT_OPEN";
    public static final String ACTION_DRAWCHAT_OPEN = ACTION + "DRAWCHAT_OPEN";
    public static final String ACTION_CONTACT_UPDATED = ACTION + "CONTACT_UPDATED";
    public static final String ACTION_DOWNLOAD_UPDATED = ACTION + "DOWNLOAD_UPDATED";
    public static final String ACTION_DRAWING_FINISHED = ACTION + "DRAWING_FINISHED";
    public static final String ACTION_EMAIL_AUTHORIZED = ACTION + "EMAIL_AUTHORIZED";
    public static final String ACTION_FREE_PHONE_INCOMING = ACTION + "FREE_PHONE_INCOMING";
    public static final String ACTION_FRIENDPLAZA_SETTING_CHANGED_RECEIVED = ACTION + "FRIENDPLAZA_SETTING_CHANGED_RECEIVED";
    public static final String ACTION_FRIENDPLAZA_THREAD_LIST_UPDATED = ACTION + "FRIENDPLAZA_THREAD_LIST_UPDATED";
    public static final String ACTION_FRIEND_PLAZA_DELETED = ACTION + "FRIEND_PLAZA_DELETED";
    public static final String ACTION_GREETING_DOWNLOAD_UPDATED = ACTION + "GREETING_DOWNLOAD_UPDATED";
    public static final String ACTION_GROUP_WITHDRAW = ACTION + "GROUP_WITHDRAW";
    public static final String ACTION_INTERVAL = ACTION + "INTERVAL";
    public static final String ACTION_MASK_DOWNLOAD = ACTION + "MASK_DOWNLOAD";
    public static final String ACTION_MESSAGE_RECEIVED = ACTION + "MESSAGE_RECEIVED";
    public static final String ACTION_MESSAGE_UPDATED = ACTION + "MESSAGE_UPDATED";
    public static final String ACTION_PREMIUM_MESSAGE_RESTORE_PROGRESS = ACTION + "PREMIUM_MESSAGE_RESTORE_PROGRESS";
    public static final String ACTION_PREMIUM_RESTORE_FINISHED = ACTION + "PREMIUM_RESTORE_FINISHED";
    public static final String ACTION_PREMIUM_SECRET_ALBUM_RESTORE_PROGRESS = ACTION + "PREMIUM_SECRET_ALBUM_RESTORE_PROGRESS";
    public static final String ACTION_STAMP_UPDATED = ACTION + "STAMP_UPDATED";
    public static final String ACTION_SUPPLEMENT_REFRESH = ACTION + "SUPPLEMENT_REFRESH";
    public static final String ACTION_SYNC_ROSTER_FINISHED = ACTION + "SYNC_ROSTER_FINISHED";
    public static final String ACTION_THEME_CHANGED = ACTION + "THEME_CHANGED";
    public static final String ACTION_UPDATE_SECRET_ALBUM = ACTION + "UPDATE_SECRET_ALBUM";
    public static final String ACTION_VERSIONCHECK_FINISH = ACTION + "VERSIONCHECK_FINISH";
    public static final String ACTION_WAIWA_ROOM_CLOSED = ACTION + "WAIWA_ROOM_CLOSED";

    /** Intent extra and argument keys. */
    public static final String EXTRA_ACCOUNT_DELETED = EXTRA + "ACCOUNT_DELETED";
    public static final String EXTRA_ADDED_USER_LIST = EXTRA + "ADDED_USER_LIST";
    public static final String EXTRA_ALERT = EXTRA + "ALERT";
    public static final String EXTRA_AUSMARTPASS_LICENSE_CHECK_RESULT = EXTRA + "AUSMARTPASS_LICENSE_CHECK_RESULT";
    public static final String EXTRA_AUTH = EXTRA + "AUTH";
    public static final String EXTRA_BODY = EXTRA + "BODY";
    public static final String EXTRA_BUNIQ = EXTRA + "BUNIQ";
    public static final String EXTRA_CONTACT_EDIT = EXTRA + "CONTACT_EDIT";
    public static final String EXTRA_COUNTRY = EXTRA + "COUNTRY";
    public static final String EXTRA_DATACLEAR = EXTRA + "DATACLEAR";
    public static final String EXTRA_DRAW_ROOM_ID = EXTRA + "DRAW_ROOM_ID";
    public static final String EXTRA_DRAW_ROOM_MAX_MEMBER_COUNT = EXTRA + "DRAW_ROOM_MAX_MEMBER_COUNT";
    public static final String EXTRA_EXCHANGE_ID_LIST = EXTRA + "EXCHANGE_ID_LIST";
    public static final String EXTRA_EXCLUDE_LIST = EXTRA + "EXCLUDE_LIST";
    public static final String EXTRA_EXTRA = EXTRA + "EXTRA";
    public static final String EXTRA_FACEBOOK_USER_ID = EXTRA + "FACEBOOK_USER_ID";
    public static final String EXTRA_FBLOGIN = EXTRA + "FBLOGIN";
    public static final String EXTRA_FILES = EXTRA + "FILES";
    public static final String EXTRA_FIRST = EXTRA + "FIRST";
    public static final String EXTRA_FRIENDPLAZA_USER = EXTRA + "FRIENDPLAZA_USER";
    public static final String EXTRA_FROM = EXTRA + "FROM";
    public static final String EXTRA_GROUP = EXTRA + "GROUP";
    public static final String EXTRA_ID = EXTRA + "ID";
    public static final String EXTRA_INVITED_LIST = EXTRA + "INVITED_LIST";
    public static final String EXTRA_INVITE_LIST = EXTRA + "INVITE_LIST";
    public static final String EXTRA_INVITE_MODE = EXTRA + "INVITE_MODE";
    public static final String EXTRA_LAUNCH_TYPE = EXTRA + "LAUNCH_TYPE";
    public static final String EXTRA_LOCKOUTED = EXTRA + "LOCKOUTED";
    public static final String EXTRA_LOGIN_EMAIL = EXTRA + "LOGIN_EMAIL";
    public static final String EXTRA_LOGIN_PASS = EXTRA + "LOGIN_PASS";
    public static final String EXTRA_MEMBER_LIST = EXTRA + "MEMBER_LIST";
    public static final String EXTRA_MESSAGE_RESTORE_PROGRESS = EXTRA + "MESSAGE_RESTORE_PROGRESS";
    public static final String EXTRA_MODE = EXTRA + "MODE";
    public static final String EXTRA_NAME = EXTRA + "NAME";
    public static final String EXTRA_NOCHECK_LIST = EXTRA + "NOCHECK_LIST";
    public static final String EXTRA_NUMBER = EXTRA + "NUMBER";
    public static final String EXTRA_PARTY = EXTRA + "PARTY";
    public static final String EXTRA_PARTY_MEMBER_LIST = EXTRA + "PARTY_MEMBER_LIST";
    public static final String EXTRA_PUBLIC_ACCOUNT_ID = EXTRA + "PUBLIC_ACCOUNT_ID";
    public static final String EXTRA_SECRET_ALBUM_RESTORE_PROGRESS = EXTRA + "SECRET_ALBUM_RESTORE_PROGRESS";
    public static final String EXTRA_TAB = EXTRA + "TAB";
    public static final String EXTRA_TARGET_COIN = EXTRA + "TARGET_COIN";
    public static final String EXTRA_TARGET_ITEM = EXTRA + "TARGET_ITEM";
    public static final String EXTRA_USER = EXTRA + "USER";
    public static final String EXTRA_USERID = EXTRA + "USERID";
    public static final String EXTRA_USERS = EXTRA + "USERS";
    public static final String EXTRA_USER_LIST = EXTRA + "USER_LIST";

    /**
     * Start stage: 0 until StartActivity runs (RoutingActivity routes only then), 1 started, 2 the
     * e-mail step of registration sent, 3 the registration profile saved.
     */
    public static int start_flg = 0;

    /** Sport chosen on SportFragment, handed to the team screens. */
    public static Sport SPORT;

    /** ISO 3166 country codes offered by the country pickers. */
    public static final String[] COUNTRY_LIST = Locale.getISOCountries();

    /** Process-wide event bus for profile, sport and member events. */
    public static final RxBus mRxBus = new RxBus();

    /** Whether a call may be started from any draw chat (version2.php "anyone_chat_call"). */
    public boolean mAnyoneChatCall;

    /**
     * Where the app stands for the passcode lock: RETURNED_TO_FOREGROUND from the moment an
     * activity starts again after none was running until setRunningActivity confirms the return.
     */
    public enum AppStatus {
        FOREGROUND,
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
    }

    /**
     * A user's vCard as vcard.php exchanges it: nickname, photo (type and bytes), birthday and
     * sex, plus the registration details the server returns with it.
     */
    public static class ProfileData {
        private String mNickname;
        private String mPhotoType;
        private byte[] mPhoto;
        private String mBirthday;
        private String mSex;
        private String mFacebookUserId;
        private String mFirstRegistType;
        private String mNumber;

        public ProfileData(String nickname) {
            mNickname = nickname;
        }

        /**
         * The profile entered at registration. The nickname is "last first" of the Japanese name,
         * as setFullName stores it, or of the alphabet name when no Japanese name was entered.
         */
        public ProfileData(String firstNameJp, String lastNameJp, String firstName, String lastName,
                           Bitmap photo, String birthday, String sex) {
            String nickname = (CtxUtil.checkStringNull(lastNameJp) + " " + CtxUtil.checkStringNull(firstNameJp)).trim();
            mNickname = nickname.isEmpty()
                    ? (CtxUtil.checkStringNull(lastName) + " " + CtxUtil.checkStringNull(firstName)).trim() : nickname;
            if (photo != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                mPhotoType = "image/jpeg";
                mPhoto = out.toByteArray();
            }
            mBirthday = birthday;
            mSex = sex;
        }

        public String getNickname() {
            return mNickname;
        }

        /** binval is the Base64 text of the image; an empty one means no photo. */
        public void setPhoto(String type, String binval) {
            mPhotoType = type;
            mPhoto = TextUtils.isEmpty(binval) ? null : Base64.decode(binval, Base64.DEFAULT);
        }

        public boolean hasPhoto() {
            return mPhoto != null && mPhoto.length > 0;
        }

        public String getPhotoType() {
            return mPhotoType;
        }

        public String getPhotoBinvalAsBase64() {
            return hasPhoto() ? Base64.encodeToString(mPhoto, Base64.NO_WRAP) : null;
        }

        /** SHA-1 of the photo bytes in lower-case hex, or null without a photo. */
        public String getPhotoHash() {
            if (!hasPhoto()) {
                return null;
            }
            try {
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(mPhoto)) {
                    hash.append(String.format("%02x", b));
                }
                return hash.toString();
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }

        public String getBirthday() {
            return mBirthday;
        }

        public void setBirthday(String birthday) {
            mBirthday = birthday;
        }

        public String getSex() {
            return mSex;
        }

        public void setSex(String sex) {
            mSex = sex;
        }

        public void setFacebookUserId(String facebookUserId) {
            mFacebookUserId = facebookUserId;
        }

        public void setFirstRegistType(String firstRegistType) {
            mFirstRegistType = firstRegistType;
        }

        public void setNumber(String number) {
            mNumber = number;
        }
    }

    /** Key prefix of the account's entries in the app state file; clearUserAccount drops them. */
    private static final String ACCOUNT = "account.";
    private static final String NOTIFICATION_CHANNEL_ID = "teamnote.message";
    /** Notification id of chat messages; ChatActivity cancels it when that chat opens. */
    private static final int NOTIFICATION_ID_MESSAGE = 0;
    /** The au Smart Pass edition is not built here; this is the standard edition. */
    private static final String APP_EDITION = "standard";
    private static final String DRAW_URL_PRIVATE = "http://chat.example:8080/draw/private";
    private static final String DRAW_URL_PUBLIC = "http://chat.example:8080/draw/public";
    /** The help page, as WebActivity recognises it to show its "how to" button. */
    private static final String HELP_URL = "https://app-host.example/inapp/help.php";
    /** Greeting download status "complete" (ACTION_GREETING_DOWNLOAD_UPDATED). */
    private static final int GREETING_DOWNLOAD_COMPLETE = 2;

    private final Gson mGson = new Gson();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Activities created and not yet destroyed, oldest first. */
    private final List<Activity> mActivities = new ArrayList<>();
    private int mRunningActivity;
    private AppStatus mAppStatus = AppStatus.BACKGROUND;

    private Long mAid;
    private String mAidUser;
    private int mCheckedLockout;
    private String[] mActiveChat;
    private String[] mLastNotify;
    private String[] mLastPhoneNotify;
    private int mChatTransferTouchIndex;
    private String mShowDrawChatTarget;
    private Family mFamily;
    private int mNavigationBarHeight;
    private int mPendingCount;
    private PrimusPhoneHelper mPhoneHelper;

    /**
     * Counts started activities for the foreground/background broadcasts and keeps the activity
     * stack for isTopActivity, isRootActivity and getCurrentActivity.
     */
    private final ActivityLifecycleCallbacks mActivityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            incrementRunningActivity();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            decrementRunningActivity();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mActivities.remove(activity);
        }
    };

    /**
     * Sets up what the screens rely on: Realm, the activity tracking, the passcode lock and the
     * preset stamps.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        registerActivityLifecycleCallbacks(mActivityCallbacks);
        AppLockManager.getsInstance().setCurrentAppLock(new FivetalkAppLock(this));
        AppLockManager.getsInstance().getCurrentAppLock().enable();
        deployStamp();
    }

    //-----------------------------------------------------------------------------
    // Static helpers

    /** Folder for saved and shared images (app-specific pictures folder), created if missing. */
    public static File getImageDirectory(Context context) {
        return getMediaDirectory(context, Environment.DIRECTORY_PICTURES);
    }

    /** Folder for saved videos (app-specific movies folder), created if missing. */
    public static File getMovieDirectory(Context context) {
        return getMediaDirectory(context, Environment.DIRECTORY_MOVIES);
    }

    private static File getMediaDirectory(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        dir.mkdirs();
        return dir;
    }

    /** The "lang" parameter of the API: the device language, e.g. "ja". */
    public static String getApiLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static void setMultilineEllipsize(TextView textView, int maxLines, TextUtils.TruncateAt where) {
        textView.setMaxLines(maxLines);
        textView.setEllipsize(where);
    }

    /**
     * JIDs of a message's "members" property (comma separated user names or JIDs) without the
     * receiver "to", with the sender "from" included.
     */
    public static List<String> getMemberList(String members, String to, String from) {
        List<String> list = new ArrayList<>();
        String self = UserUtil.parseUsername(to);
        List<String> names = new ArrayList<>();
        if (!TextUtils.isEmpty(members)) {
            names.addAll(Arrays.asList(members.split(",")));
        }
        if (from != null) {
            names.add(from);
        }
        for (String name : names) {
            String username = UserUtil.parseUsername(name.trim());
            String jid = UserUtil.parseJid(username);
            if (!TextUtils.isEmpty(username) && !username.equals(self) && !list.contains(jid)) {
                list.add(jid);
            }
        }
        return list;
    }

    /**
     * Posts the system notification of a received message (NotifyMessageService). Tapping it
     * opens the chat of the intent (with the team switch "NOTIPUSHINFO" when the message belongs
     * to another team), or the draw room of a draw room message. Friend plaza messages use the
     * friend plaza sound and vibration settings.
     */
    public static void showMessageNotification(Context context, String fromUserName, String fromUser, String body,
                                               String fromUserId, boolean noticeBody, boolean isDrawChat,
                                               boolean isDrawRoomSession, boolean isDrawRoomSessionMember,
                                               boolean isNearFriend, boolean isContactAdd, boolean isFriendPlaza,
                                               Boolean isRootUser, String teamId, TeamInfo teamInfoOld, Intent intent) {
        App app = (App) context.getApplicationContext();
        if (!app.getNoticeEnabled()) {
            return;
        }
        ChatInfo.Body bodyObj = ChatInfo.BodyFactory.create(body);
        String title = fromUserName;
        StringBuilder text = new StringBuilder();
        if (noticeBody) {
            bodyObj.outputPlain(text, app);
        } else {
            title = app.getString(R.string.com_appName);
            text.append(app.getString(R.string.msg_gotMessage));
        }

        Intent content = new Intent(intent);
        if (isDrawRoomSession || isDrawRoomSessionMember) {
            content.setClass(app, DrawRoomDetailActivity.class);
            content.putExtra(EXTRA_DRAW_ROOM_ID, ((ChatInfo.DrawRoomBody) bodyObj).getDrawRoomId());
        } else {
            content.setClass(app, ChatActivity.class);
            if (teamInfoOld != null) {
                content.putExtra("NOTIPUSHINFO", teamInfoOld);
            }
        }
        content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean sound = isFriendPlaza ? app.isFriendPlazaNotifySound() : app.getNoticeSound();
        boolean vibration = isFriendPlaza ? app.isFriendPlazaNotifyVibration() : app.getNoticeVibration();
        app.postNotification(NOTIFICATION_ID_MESSAGE, title, text.toString(), content, sound, vibration);
    }

    //-----------------------------------------------------------------------------
    // Preferences: the user's settings are the default SharedPreferences (StartActivity clears them
    // before a new registration or login); the account and the app's own state are in "app".

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences getState() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    /** Writes value under key; null removes the key and a Date is stored as its time. */
    private static void put(SharedPreferences prefs, String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Date) {
            editor.putLong(key, ((Date) value).getTime());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private static Date getDate(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0L)) : null;
    }

    private ArrayList<String> getStringList(SharedPreferences prefs, String key) {
        ArrayList<String> list = mGson.fromJson(prefs.getString(key, null), new TypeToken<ArrayList<String>>() {
        }.getType());
        return list != null ? list : new ArrayList<String>();
    }

    private void putStringList(SharedPreferences prefs, String key, Collection<String> list) {
        put(prefs, key, list != null ? mGson.toJson(list) : null);
    }

    //-----------------------------------------------------------------------------
    // Account: credentials and identity, and the account row of DbAccount

    /** The account's user name (registration or login); "" without an account. */
    public String getUsername() {
        return getState().getString(ACCOUNT + "username", "");
    }

    /**
     * The account's own user name, which registration and login store; the user names of its
     * family members are derived from it.
     */
    public String getUsernameRoot() {
        return getUsername();
    }

    public void setUsernameRoot(String username) {
        put(getState(), ACCOUNT + "username", username);
    }

    /** Never null; "" when no password is stored. */
    public String getPassword() {
        return getState().getString(ACCOUNT + "password", "");
    }

    public void setPassword(String password) {
        put(getState(), ACCOUNT + "password", password);
    }

    /** Passwords by user name, as the login returns them. */
    public void setPasswordMap(Map<String, String> passwords) {
        put(getState(), ACCOUNT + "password_map", mGson.toJson(passwords));
    }

    /** An account exists once a user name and its password are stored (registration or login). */
    public boolean hasUserAccount() {
        return !TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword());
    }

    /** Stores the registered account and makes its DbAccount row the only active one. */
    public synchronized void setUserAccount(String country, String number, String devid, String user, String pass) {
        getState().edit()
                .putString(ACCOUNT + "country", country)
                .putString(ACCOUNT + "number", number)
                .putString(ACCOUNT + "devid", devid)
                .putString(ACCOUNT + "username", user)
                .putString(ACCOUNT + "password", pass)
                .apply();
        SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
        DbAccount.clearActive(db);
        DbAccount account = DbAccount.getByUser(db, user);
        account.active = true;
        account.save(db);
        mAid = account.id;
        mAidUser = user;
    }

    /**
     * Id of the account row of the current user, created on first use (a login stores only the
     * credentials); -1 without a user.
     */
    public synchronized Long getAID() {
        String user = getUsername();
        if (TextUtils.isEmpty(user)) {
            return -1L;
        }
        if (mAid == null || !user.equals(mAidUser)) {
            SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
            DbAccount account = DbAccount.getByUser(db, user);
            if (account.id == null) {
                account.active = true;
                account.save(db);
            }
            mAid = account.id;
            mAidUser = user;
        }
        return mAid != null ? mAid : -1L;
    }

    /** Drops the account's entries (the push token stays) and deactivates its account row. */
    public synchronized void clearUserAccount() {
        SharedPreferences.Editor editor = getState().edit();
        for (String key : getState().getAll().keySet()) {
            if (key.startsWith(ACCOUNT) && !key.equals(ACCOUNT + "regid")) {
                editor.remove(key);
            }
        }
        editor.apply();
        DbAccount.clearActive(DbHelper.getInstance(this).getWritableDatabase());
        mAid = null;
        mAidUser = null;
    }

    /** As clearUserAccount; clearSettings also resets the user's settings (local data clear). */
    public void clearUserAccount(boolean clearSettings) {
        clearUserAccount();
        if (clearSettings) {
            getSettings().edit().clear().apply();
        }
    }

    public String getDevid() {
        return getState().getString(ACCOUNT + "devid", "");
    }

    public String getUserCountry() {
        return getState().getString(ACCOUNT + "country", "");
    }

    public void setUserNumber(String number) {
        put(getState(), ACCOUNT + "number", number);
    }

    /** The searchable user ID that setUserId stores. */
    public String getUserId_2() {
        return getState().getString(ACCOUNT + "user_id", "");
    }

    public void setUserId(String userId) {
        put(getState(), ACCOUNT + "user_id", userId);
    }

    public String getUserEmail() {
        return getState().getString(ACCOUNT + "email", "");
    }

    public void setUserEmail(String email) {
        put(getState(), ACCOUNT + "email", email);
    }

    /** The e-mail address waiting for confirmation. */
    public String getUserTmpEmail() {
        return getState().getString(ACCOUNT + "tmp_email", "");
    }

    public void setUserTmpEmail(String email) {
        put(getState(), ACCOUNT + "tmp_email", email);
    }

    public void setUserBirthDay(String birthday) {
        put(getState(), ACCOUNT + "birthday", birthday);
    }

    public void setUserSex(String sex) {
        put(getState(), ACCOUNT + "sex", sex);
    }

    public void setFullName(String name) {
        put(getState(), ACCOUNT + "nickname", name);
    }

    /** The user's own nickname (setFullName, saveMyProfile). */
    public String getProfileNickname() {
        return getState().getString(ACCOUNT + "nickname", "");
    }

    /** The names entered at registration, read back by key ("first_name_jp", "last_name" ...). */
    public void setNameAcc(String firstNameJp, String lastNameJp, String firstName, String lastName, String name) {
        getState().edit()
                .putString(ACCOUNT + "first_name_jp", firstNameJp)
                .putString(ACCOUNT + "last_name_jp", lastNameJp)
                .putString(ACCOUNT + "first_name", firstName)
                .putString(ACCOUNT + "last_name", lastName)
                .putString(ACCOUNT + "name", name)
                .apply();
    }

    public String getNameAcc(String key) {
        return getState().getString(ACCOUNT + key, "");
    }

    /** Keeps the profile entered at registration and sends it to the server (vcard.php put). */
    public void saveMyProfile(ProfileData data) {
        setFullName(data.getNickname());
        setUserBirthDay(data.getBirthday());
        setUserSex(data.getSex());

        Bundle args = new Bundle();
        args.putString("mode", "put");
        args.putString("username", getUsername());
        args.putString("password", getPassword());
        args.putString("nickname", data.getNickname());
        if (data.hasPhoto()) {
            args.putString("photo[type]", data.getPhotoType());
            args.putString("photo[binval]", data.getPhotoBinvalAsBase64());
        }
        args.putString("birthday", data.getBirthday());
        args.putString("sex", data.getSex());
        AsyncTaskExecutionHelper.executeParallel(new BaseApiTask(Api.PATH_VCARD, this) {
        }, args);
    }

    public String getFacebookUserId() {
        return getState().getString(ACCOUNT + "facebook_user_id", "");
    }

    public void setFacebookUserId(String facebookUserId) {
        put(getState(), ACCOUNT + "facebook_user_id", facebookUserId);
    }

    /** Business (office) account id. */
    public String getBuniq() {
        return getState().getString(ACCOUNT + "buniq", "");
    }

    public void setBuniq(String buniq) {
        put(getState(), ACCOUNT + "buniq", buniq);
    }

    /** How the account was last authenticated ("begin", "restore_begin", ...). */
    public String getAuthMode() {
        return getState().getString(ACCOUNT + "auth_mode", "");
    }

    public void setAuthMode(String mode) {
        put(getState(), ACCOUNT + "auth_mode", mode);
    }

    /** Whether StartActivity goes straight to the main screen. */
    public boolean isAutoAuth() {
        return getState().getBoolean(ACCOUNT + "auto_auth", false);
    }

    public void setAutoAuth(boolean autoAuth) {
        put(getState(), ACCOUNT + "auto_auth", autoAuth);
    }

    /** OAuth access token of the /service API. */
    public String getToken() {
        return getState().getString(ACCOUNT + "token", null);
    }

    public void setAccessToken(String token) {
        put(getState(), ACCOUNT + "token", token);
    }

    /** Push (FCM) registration token. */
    public String getRegId() {
        return getState().getString(ACCOUNT + "regid", "");
    }

    public void setRegId(String regId) {
        put(getState(), ACCOUNT + "regid", regId);
    }

    /** Lockout check state: 0 not checked, 1 checking, 2 checked. */
    public int getCheckedLockout() {
        return mCheckedLockout;
    }

    public void setCheckedLockout(int checkedLockout) {
        mCheckedLockout = checkedLockout;
    }

    public boolean isExistAccountOfficial() {
        return getState().getBoolean(ACCOUNT + "official", false);
    }

    public void setAccountOfficial(boolean exists) {
        put(getState(), ACCOUNT + "official", exists);
    }

    //-----------------------------------------------------------------------------
    // Team

    public void setTeamInfo(TeamInfo teamInfo) {
        TeamSharePreferences.getInstance(this).saveTeamInfor(teamInfo);
    }

    /** Stores the current team; the service becomes the one that serves it. */
    public void setTeamInfo(TeamInfo teamInfo, CoreService coreService) {
        setTeamInfo(teamInfo);
        if (coreService != null) {
            TeamServiceSingleton.getInstance().setTeamService(coreService);
        }
    }

    public void clearTeamInfo(CoreService coreService) {
        TeamSharePreferences.getInstance(this).removeTeam();
        if (coreService != null) {
            TeamServiceSingleton.getInstance().setTeamService(coreService);
        }
    }

    /** The family member being registered or edited (team application by proxy). */
    public Family getFamily() {
        return mFamily;
    }

    public void setFamily(Family family) {
        mFamily = family;
    }

    public void removeFamily() {
        mFamily = null;
    }

    //-----------------------------------------------------------------------------
    // Application state and UI

    public int getThemeId() {
        return getSettings().getInt("theme_id", ThemeUtil.THEME_DEFAULT_INDEX);
    }

    public void setThemeId(int themeId) {
        put(getSettings(), "theme_id", themeId);
    }

    public boolean getLargeFontMode() {
        return getSettings().getBoolean("large_font", false);
    }

    public void setLargeFontMode(boolean largeFont) {
        put(getSettings(), "large_font", largeFont);
    }

    /** "private" or "office" (business account chats). */
    public String getAppMode() {
        return getSettings().getString("app_mode", "private");
    }

    public void setAppMode(String mode) {
        put(getSettings(), "app_mode", mode);
    }

    public String getAppEdition() {
        return APP_EDITION;
    }

    public boolean isNetworkAvailable() {
        return CtxUtil.isActiveNetworkConnected(this);
    }

    public int getStatusBarHeight() {
        return getState().getInt("status_bar_height", 0);
    }

    public void setStatusBarHeight(int height) {
        put(getState(), "status_bar_height", height);
    }

    public void setNavigationBarHeight(int height) {
        mNavigationBarHeight = height;
    }

    public Point getScreenSize() {
        Point size = new Point();
        CtxUtil.getWindowManager(this).getDefaultDisplay().getSize(size);
        return size;
    }

    public void runOnUiThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * The running-activity count: activities started and not stopped, plus one for each screen
     * that leaves for another app's activity (camera, gallery) and takes it back on return. The
     * app goes to the background when it falls to 0 and returns when it leaves 0.
     */
    public void incrementRunningActivity() {
        if (mRunningActivity++ == 0) {
            mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APPLICATION_FOREGROUND));
        }
    }

    public void decrementRunningActivity() {
        if (mRunningActivity > 0 && --mRunningActivity == 0) {
            mAppStatus = AppStatus.BACKGROUND;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APPLICATION_BACKGROUND));
        }
    }

    /** Sets the count, e.g. to 1 once the passcode is entered; the app then counts as running. */
    public void setRunningActivity(int count) {
        mRunningActivity = count;
        mAppStatus = count > 0 ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    /** Whether the newest activity is of the named class. */
    public boolean isTopActivity(String className) {
        Activity top = getCurrentActivity();
        return top != null && top.getClass().getName().equals(className);
    }

    /** Whether an activity of this class is the root of its task. */
    public boolean isRootActivity(Class<?> activityClass) {
        for (Activity activity : mActivities) {
            if (activity.getClass() == activityClass) {
                return activity.isTaskRoot();
            }
        }
        return false;
    }

    /** The newest activity not yet destroyed, or null. */
    public Activity getCurrentActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /** Closes every screen (ACTION_APPLICATION_FINISH). */
    public void finishApplication() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APPLICATION_FINISH));
    }

    /** Starts the main screen as a new task and closes the given screen. */
    public void restartTop(Activity activity) {
        restart(activity, MainActivity.class);
    }

    /** Starts the start (splash) screen as a new task and closes the given screen. */
    public void restartSplash(Activity activity) {
        restart(activity, StartActivity.class);
    }

    private void restart(Activity activity, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Tells StartActivity that the au Smart Pass licence check passed. */
    public void broadcastLicenseCheckSuccess() {
        Intent intent = new Intent(ACTION_AUSMARTPASS_LICENSE_CHECKED);
        intent.putExtra(EXTRA_AUSMARTPASS_LICENSE_CHECK_RESULT, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Puts a launcher shortcut to the start screen (after install). */
    public void createAppShortCut() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "start")
                .setShortLabel(getString(R.string.com_appName))
                .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(intent)
                .build();
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
    }

    public boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //-----------------------------------------------------------------------------
    // Chat state

    /** The chat on screen: party, user or group JID, friend plaza user id, business id. */
    public void setActiveChat(String party, String user, String userId, String buniq) {
        mActiveChat = new String[]{party, user, userId, buniq};
    }

    public void clearActiveChat() {
        mActiveChat = null;
    }

    /** Whether the given chat is the one on screen. */
    public boolean checkActiveChat(String party, String user, String userId, String buniq) {
        return isSameChat(mActiveChat, new String[]{party, user, userId, buniq});
    }

    /** The chat of the last message notification. */
    public void setLastNotify(String party, String user, String userId, String buniq) {
        mLastNotify = new String[]{party, user, userId, buniq};
    }

    public boolean checkActiveChatEqLastNotify() {
        return isSameChat(mActiveChat, mLastNotify);
    }

    /** The chat of the last missed call notification. */
    public void setLastPhoneNotify(String party, String user, String userId, String buniq) {
        mLastPhoneNotify = new String[]{party, user, userId, buniq};
    }

    public boolean checkActiveChatEqLastPhoneNotify() {
        return isSameChat(mActiveChat, mLastPhoneNotify);
    }

    /**
     * Party chats are the same when their parties are; others when user (by user name), friend
     * plaza id ("", null and "0" meaning none) and business id (null meaning "") all are.
     */
    private static boolean isSameChat(String[] a, String[] b) {
        if (a == null || b == null) {
            return false;
        }
        String partyA = CtxUtil.checkStringNull(a[0]);
        String partyB = CtxUtil.checkStringNull(b[0]);
        if (!partyA.isEmpty() || !partyB.isEmpty()) {
            return partyA.equals(partyB);
        }
        return TextUtils.equals(UserUtil.parseUsername(a[1]), UserUtil.parseUsername(b[1]))
                && plazaId(a[2]).equals(plazaId(b[2]))
                && CtxUtil.checkStringNull(a[3]).equals(CtxUtil.checkStringNull(b[3]));
    }

    private static String plazaId(String id) {
        return TextUtils.isEmpty(id) || "0".equals(id) ? "" : id;
    }

    /**
     * Records the members of a party chat (exchange_party rows of this account), which ChatActivity
     * needs to open it; true when every member is stored. Only the membership is kept.
     */
    public boolean prepareParty(Date date, String opener, String party, Collection<String> users, boolean isOffice) {
        Long aid = getAID();
        if (aid < 0 || TextUtils.isEmpty(party)) {
            return false;
        }
        SQLiteDatabase db = DbHelper.getInstance(this).getWritableDatabase();
        boolean result = true;
        db.beginTransaction();
        try {
            for (String user : users) {
                if (DbExchangeParty.findByParty(db, aid, party, user) == null) {
                    DbExchangeParty member = new DbExchangeParty();
                    member.aid = aid;
                    member.party = party;
                    member.user = user;
                    result &= member.save(db);
                }
            }
            if (result) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /** Draft of a chat's input field, by chat. */
    public String getChatRestoreMessage(String target) {
        return getSettings().getString("chat_restore." + target, null);
    }

    public void setChatRestoreMessage(String target, String message) {
        put(getSettings(), "chat_restore." + target, message);
    }

    public void removeChatRestoreMessage(String target) {
        put(getSettings(), "chat_restore." + target, null);
    }

    public void setChatBackground(String background) {
        put(getSettings(), "chat_background", background);
    }

    public String getChatEmojiLastSelectCategory() {
        return getSettings().getString("chat_emoji_category", null);
    }

    public void setChatEmojiLastSelectCategory(String category) {
        put(getSettings(), "chat_emoji_category", category);
    }

    public String getChatStampLastSelectCategory() {
        return getSettings().getString("chat_stamp_category", null);
    }

    public void setChatStampLastSelectCategory(String category) {
        put(getSettings(), "chat_stamp_category", category);
    }

    /** Emoji used, newest first. */
    public List<Res.Emo> getEmojiHistoryList() {
        List<Res.Emo> list = new ArrayList<>();
        for (String key : getStringList(getSettings(), "emoji_history")) {
            Res.Emo emo = Res.getEmo(key);
            if (emo != null) {
                list.add(emo);
            }
        }
        return list;
    }

    public void setEmojiHistory(Res.Emo emo) {
        ArrayList<String> keys = getStringList(getSettings(), "emoji_history");
        keys.remove(emo.getKey());
        keys.add(0, emo.getKey());
        putStringList(getSettings(), "emoji_history", keys);
    }

    /** The message to transfer picked in the image viewer; 0 for none. */
    public int getChatTransferTouchIndex() {
        return mChatTransferTouchIndex;
    }

    public void setChatTransferTouchIndex(int index) {
        mChatTransferTouchIndex = index;
    }

    /** The four canned messages (EditCustomMessageActivity stores them tab separated). */
    public String[] getUserCustomMessageList() {
        return getSettings().getString("custom_message", "\t\t\t").split("\t", -1);
    }

    public void setUserCustomMessage(String messages) {
        put(getSettings(), "custom_message", messages);
    }

    /** Chat (party or user JID) whose drawing is to start once it opens. */
    public String getShowDrawChatTarget() {
        return mShowDrawChatTarget;
    }

    public void setShowDrawChatTarget(String target) {
        mShowDrawChatTarget = target;
    }

    public boolean getEnableStampPreview() {
        return getSettings().getBoolean("stamp_preview", true);
    }

    public void setStampPreview(boolean enabled) {
        put(getSettings(), "stamp_preview", enabled);
    }

    public void setStampInitialized(boolean initialized) {
        put(getState(), "stamp_initialized", initialized);
    }

    /** Copies the preset stamps out of the APK: all on first run, again after an app update. */
    public void deployStamp() {
        int versionCode = CtxUtil.getPackageInfo(this).versionCode;
        if (!getState().getBoolean("stamp_initialized", false)) {
            setStampInitialized(true);
            new StampManager(this).deployForNew();
        } else if (getState().getInt("stamp_version", versionCode) != versionCode) {
            new StampManager(this).deployForUpdate();
        }
        put(getState(), "stamp_version", versionCode);
    }

    /** Greeting data is available once its download has completed. */
    public boolean isGreetingInitialized() {
        return getGreetingDownloadStatus() == GREETING_DOWNLOAD_COMPLETE;
    }

    public int getGreetingDownloadStatus() {
        return getState().getInt("greeting_download_status", 0);
    }

    public void setGreetingDownloadStatus(int status) {
        put(getState(), "greeting_download_status", status);
    }

    /** Stamp codes being downloaded (JSON list of DownloadStampService). */
    public String getDownloadTaskList() {
        return getState().getString("download_tasks", null);
    }

    public void setDownloadTaskList(String json) {
        put(getState(), "download_tasks", json);
    }

    /** Mask ids being downloaded (JSON list of DownloadMaskService). */
    public String getDownloadMaskTaskList() {
        return getState().getString("download_mask_tasks", null);
    }

    public void setDownloadMaskTaskList(String json) {
        put(getState(), "download_mask_tasks", json);
    }

    //-----------------------------------------------------------------------------
    // Notifications

    /**
     * Hands a received message to NotifyMessageService (pop-up and system notification); false
     * when notifications are off. The intent is the chat to open from it.
     */
    public boolean launchNotifyActivity(String uuid, String fromUserName, String fromUser, String fromUserId,
                                        String body, String party, String group, boolean isFromChat,
                                        Boolean isRootUser, String fromRootUser, Intent intent) {
        if (!getNoticeEnabled()) {
            return false;
        }
        Intent service = new Intent(intent);
        service.setClass(this, NotifyMessageService.class);
        service.putExtra(Intents.INTENT_KEY_UUID, uuid);
        service.putExtra(Intents.INTENT_KEY_FROMUSERNAME, fromUserName);
        service.putExtra(Intents.INTENT_KEY_FROMUSER, fromUser);
        service.putExtra(Intents.INTENT_KEY_FROMUSERID, fromUserId);
        service.putExtra(Intents.INTENT_KEY_BODY, body);
        if (!TextUtils.isEmpty(party)) {
            service.putExtra(EXTRA_PARTY, party);
        }
        if (!TextUtils.isEmpty(group)) {
            service.putExtra(EXTRA_GROUP, group);
        }
        service.putExtra(Intents.INTENT_KEY_FROM_CHAT, isFromChat);
        service.putExtra(Intents.INTENT_KEY_DRAW_CHAT_IS_FOREGROUND, DrawFragment.isForeGround);
        service.putExtra(Intents.INTENT_KEY_ISROOTUSER, isRootUser != null && isRootUser);
        service.putExtra(Intents.INTENT_KEY_TEAMID, CtxUtil.checkStringNull(fromRootUser));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        return true;
    }

    /** Notification of a notice from the service's administrator; opens the app. */
    public void showAdminNotification(String user, String title, String body) {
        if (getNoticeEnabled()) {
            postNotification(user.hashCode(), title, body, new Intent(this, StartActivity.class),
                    getNoticeSound(), getNoticeVibration());
        }
    }

    private void postNotification(int id, String title, String text, Intent content, boolean sound, boolean vibration) {
        NotificationManager manager = CtxUtil.getNotificationManager(this);
        // from Android 8 a channel's sound and vibration are what sounds: one channel for each setting
        String channelId = NOTIFICATION_CHANNEL_ID + (sound ? "" : ".silent") + (vibration ? ".vibrate" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.com_appName), NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibration);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults((sound ? NotificationCompat.DEFAULT_SOUND : 0) | (vibration ? NotificationCompat.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(this, id, content, flags));
        manager.notify(id, builder.build());
    }

    public boolean getNoticeEnabled() {
        return getSettings().getBoolean("notice_enabled", true);
    }

    public void setNoticeEnabled(boolean enabled) {
        put(getSettings(), "notice_enabled", enabled);
    }

    public boolean getNoticeSound() {
        return getSettings().getBoolean("notice_sound", true);
    }

    public void setNoticeSound(boolean enabled) {
        put(getSettings(), "notice_sound", enabled);
    }

    public boolean getNoticeVibration() {
        return getSettings().getBoolean("notice_vibration", true);
    }

    public void setNoticeVibration(boolean enabled) {
        put(getSettings(), "notice_vibration", enabled);
    }

    /** Pop-up of received messages (NotifyMessageService). */
    public boolean getNoticePopup() {
        return getSettings().getBoolean("notice_popup", true);
    }

    public void setNoticePopup(boolean enabled) {
        put(getSettings(), "notice_popup", enabled);
    }

    /** Message text shown in notifications. */
    public boolean getNoticeBody() {
        return getSettings().getBoolean("notice_body", true);
    }

    public void setNoticeBody(boolean enabled) {
        put(getSettings(), "notice_body", enabled);
    }

    public void setNoticeDefaultAlertShow(boolean show) {
        put(getSettings(), "notice_default_alert_show", show);
    }

    //-----------------------------------------------------------------------------
    // Contacts, search, location

    public boolean isAutoAddFriend() {
        return getSettings().getBoolean("auto_add_friend", false);
    }

    public void setAutoAddFriend(boolean enabled) {
        put(getSettings(), "auto_add_friend", enabled);
    }

    public boolean isNotifyAddFriend() {
        return getSettings().getBoolean("notify_add_friend", true);
    }

    public void setNotifyAddFriend(boolean enabled) {
        put(getSettings(), "notify_add_friend", enabled);
    }

    public boolean isPermitIdSearch() {
        return getSettings().getBoolean("permit_id_search", true);
    }

    public void setPermitIdSearch(boolean enabled) {
        put(getSettings(), "permit_id_search", enabled);
    }

    public boolean isPermitPhoneSearch() {
        return getSettings().getBoolean("permit_phone_search", true);
    }

    public void setPermitPhoneSearch(boolean enabled) {
        put(getSettings(), "permit_phone_search", enabled);
    }

    public void setSearchAllow(boolean allow) {
        put(getSettings(), "search_allow", allow);
    }

    public Date getContactSyncDatetime() {
        return getDate(getSettings(), "contact_sync");
    }

    public void setContactSync(Date date) {
        put(getSettings(), "contact_sync", date);
    }

    public void setContactSyncNextDatetime(Date date) {
        put(getSettings(), "contact_sync_next", date);
    }

    /** Whether the contact sync dialog is still to be offered. */
    public boolean isSyncContactMessageShow() {
        return getSettings().getBoolean("sync_contact_message_show", true);
    }

    public void setSyncContactMessageShow(boolean show) {
        put(getSettings(), "sync_contact_message_show", show);
    }

    public void setPendingCount(int count) {
        mPendingCount = count;
    }

    /** Senders of near-friend requests not yet answered (user names or JIDs). */
    public ArrayList<String> getMayFriendList() {
        return getStringList(getSettings(), "may_friend_list");
    }

    public void setMayFriendList(String user) {
        ArrayList<String> list = getMayFriendList();
        if (!TextUtils.isEmpty(user) && !list.contains(user)) {
            list.add(user);
            putStringList(getSettings(), "may_friend_list", list);
        }
    }

    public void deleteMayFriendList(String user) {
        ArrayList<String> list = getMayFriendList();
        if (list.remove(user)) {
            putStringList(getSettings(), "may_friend_list", list);
        }
    }

    /** Drops the near-friend request state (pending and answered requests). */
    public void deleteMayPreference() {
        put(getSettings(), "may_friend_list", null);
        put(getSettings(), "answered_friend_list", null);
    }

    /**
     * Marks the near-friend request of this user as answered (and no longer pending); false when
     * it was answered before.
     */
    public boolean addFriendRequestAndResponse(String user) {
        deleteMayFriendList(user);
        ArrayList<String> answered = getStringList(getSettings(), "answered_friend_list");
        if (answered.contains(user)) {
            return false;
        }
        answered.add(user);
        putStringList(getSettings(), "answered_friend_list", answered);
        return true;
    }

    /**
     * Queues the acceptance of a near-friend request to jid (an exchange row that the send queue
     * delivers); true when it was queued.
     */
    public boolean responseRegisterSql(String jid) {
        Long aid = getAID();
        if (aid < 0) {
            return false;
        }
        DbExchange exchange = new DbExchange();
        exchange.aid = aid;
        exchange.party = "";
        exchange.user = jid;
        exchange.type = DbExchange.TYPE_SELF;
        exchange.body = " {\"type\":\"" + ChatInfo.NearFriendBody.TYPE + "\",\"response\":\"OK\"}";
        exchange.extra = "";
        exchange.send = 0;
        exchange.datetime = new Date();
        exchange.read = 0;
        exchange.uuid = UUID.randomUUID().toString();
        exchange.biz = false;
        return exchange.save(DbHelper.getInstance(this).getWritableDatabase());
    }

    /** A user accepted this user's near-friend request: offered for adding on the supplement tab. */
    public void receiveResponse(String from) {
        setMayFriendList(from);
    }

    public boolean getAutoCheckInMode() {
        return getSettings().getBoolean("auto_check_in", false);
    }

    public void setAutoCheckInMode(boolean enabled) {
        put(getSettings(), "auto_check_in", enabled);
    }

    public boolean getGpsSearchMode() {
        return getSettings().getBoolean("gps_search", false);
    }

    public void setGpsSearchMode(boolean enabled) {
        put(getSettings(), "gps_search", enabled);
    }

    public boolean getMapDisplayMode() {
        return getSettings().getBoolean("map_display", false);
    }

    public void setMapDisplayMode(boolean enabled) {
        put(getSettings(), "map_display", enabled);
    }

    public boolean getAdminInvitation() {
        return getSettings().getBoolean("admin_invitation", false);
    }

    public void setAdminInvitation(boolean enabled) {
        put(getSettings(), "admin_invitation", enabled);
    }

    //-----------------------------------------------------------------------------
    // Friend plaza

    /** The user's friend plaza id; 0 without a friend plaza profile. */
    public long getFriendPlazaMyId() {
        return getSettings().getLong("friend_plaza_id", 0L);
    }

    public void setFriendPlazaMyId(long id) {
        put(getSettings(), "friend_plaza_id", id);
    }

    public String getFriendPlazaMyName() {
        return getSettings().getString("friend_plaza_name", "");
    }

    public void setFriendPlazaMyName(String name) {
        put(getSettings(), "friend_plaza_name", name);
    }

    public boolean isFriendPlazaOpen() {
        return getSettings().getBoolean("friend_plaza_open", false);
    }

    public void setFriendPlazaOpen(boolean open) {
        put(getSettings(), "friend_plaza_open", open);
    }

    public boolean isFriendPlazaDispMenu() {
        return getSettings().getBoolean("friend_plaza_disp_menu", true);
    }

    public void setFriendPlazaDispMenu(boolean display) {
        put(getSettings(), "friend_plaza_disp_menu", display);
    }

    public boolean isFriendPlazaNotifySound() {
        return getSettings().getBoolean("friend_plaza_notify_sound", false);
    }

    public void setFriendPlazaNotifySound(boolean enabled) {
        put(getSettings(), "friend_plaza_notify_sound", enabled);
    }

    public boolean isFriendPlazaNotifyVibration() {
        return getSettings().getBoolean("friend_plaza_notify_vibration", false);
    }

    public void setFriendPlazaNotifyVibration(boolean enabled) {
        put(getSettings(), "friend_plaza_notify_vibration", enabled);
    }

    public boolean isFriendPlazaAgree() {
        return getSettings().getBoolean("friend_plaza_agree", false);
    }

    public void setFriendPlazaAgree(boolean agree) {
        put(getSettings(), "friend_plaza_agree", agree);
    }

    /** Whether the friend plaza menu setting has been sent to the server (update.php). */
    public boolean isFriendCircleMenuDispMigrated() {
        return getSettings().getBoolean("friend_circle_menu_disp_migrated", false);
    }

    public void setFriendCircleMenuDispMigrated(boolean migrated) {
        put(getSettings(), "friend_circle_menu_disp_migrated", migrated);
    }

    /** Whether the privacy settings have been sent to the server (update.php). */
    public boolean isPrivateParameterMigrated() {
        return getSettings().getBoolean("private_parameter_migrated", false);
    }

    public void setPrivateParameterMigrated(boolean migrated) {
        put(getSettings(), "private_parameter_migrated", migrated);
    }

    //-----------------------------------------------------------------------------
    // Free call (SIP) and drawing

    public PrimusPhoneHelper getPhoneHelper() {
        mPhoneHelper = PrimusPhoneHelper.getInstance(this);
        return mPhoneHelper;
    }

    /** Routes the phone's call events to the listener of the call being set up. */
    public void initPhone(PrimusPhoneHelper.PrimusPhoneListener listener) {
        getPhoneHelper().setPrimusPhoneListener(listener);
    }

    /** Stops the phone if it was started. */
    public void closePhone() {
        if (mPhoneHelper != null) {
            mPhoneHelper.stopPhone();
            mPhoneHelper = null;
        }
    }

    /** Detaches the previous call's listener from a started phone. */
    public void releaseSip() {
        if (mPhoneHelper != null) {
            mPhoneHelper.setPrimusPhoneListener(null);
        }
    }

    /** The current call; call_id -1 when there is none. */
    public CallState getCallState() {
        CallState state = mGson.fromJson(getState().getString("call_state", null), CallState.class);
        if (state == null) {
            state = new CallState();
            state.clear();
        }
        return state;
    }

    public void saveCallState(CallState state) {
        put(getState(), "call_state", mGson.toJson(state));
    }

    public void removeCallState() {
        put(getState(), "call_state", null);
    }

    /** Whether free calls may come in. */
    public boolean getIncomingEnabled() {
        return getSettings().getBoolean("incoming_enabled", true);
    }

    public void setIncomingEnabled(boolean enabled) {
        put(getSettings(), "incoming_enabled", enabled);
    }

    /** Whether the phone button notice of a draw chat has been shown. */
    public boolean isDrawNoticePhone() {
        return getSettings().getBoolean("draw_notice_phone", false);
    }

    public void setDrawNoticePhone(boolean shown) {
        put(getSettings(), "draw_notice_phone", shown);
    }

    /** Whether the phone button notice of a draw room has been shown. */
    public boolean isDrawRoomNoticePhone() {
        return getSettings().getBoolean("draw_room_notice_phone", false);
    }

    public void setDrawRoomNoticePhone(boolean shown) {
        put(getSettings(), "draw_room_notice_phone", shown);
    }

    /** The user agreed to the rules of drawing with friends (DrawRuleActivity). */
    public void setDrawAgreePrivate(boolean agree) {
        put(getSettings(), "draw_agree_private", agree);
    }

    //-----------------------------------------------------------------------------
    // Intents

    /** One-to-one chat with the user. */
    public Intent getChatIntent(String user) {
        ArrayList<String> users = new ArrayList<>(1);
        users.add(user);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(EXTRA_USER_LIST, users);
        return intent;
    }

    /** One-to-one chat with the user that starts drawing. */
    public Intent getChatIntentWithDraw(String user) {
        return getChatIntent(user).putExtra(EXTRA_MODE, "draw");
    }

    /**
     * Drawing with the members of a chat; the first time through the rules of drawing with
     * friends. extra carries the chat (EXTRA_PARTY, EXTRA_USER, EXTRA_GROUP).
     */
    public Intent getPrivateDrawIntent(String[] elements, String nickname, String account, String title,
                                       String[] invitedList, FriendPlazaUser friendPlazaUser,
                                       boolean isBackground, Bundle extra) {
        Intent intent = getDrawIntent(DRAW_URL_PRIVATE, "team", nickname, account, title, isBackground, extra);
        intent.putExtra("draw.elements", elements);
        intent.putExtra("draw.invited_list", invitedList);
        intent.putExtra("draw.feature_image", true);
        intent.putExtra(EXTRA_FRIENDPLAZA_USER, friendPlazaUser);
        if (getSettings().getBoolean("draw_agree_private", false)) {
            return intent;
        }
        return getDrawRuleIntent(intent, Api.PATH_PRIVATE_DRAW_RULE, "private", null, extra);
    }

    /** Drawing with anyone (matched by the server), through its rules. */
    public Intent getPublicDrawIntent(String nickname, String account, String activityName) {
        Intent intent = getDrawIntent(DRAW_URL_PUBLIC, "match", nickname, account, null, false, null);
        return getDrawRuleIntent(intent, Api.PATH_PUBLIC_DRAW_RULE, "public", activityName, null);
    }

    /** Entering an open draw room session, through the draw room rules. */
    public Intent getEnterRoomIntent(boolean isEnterWithPost, int drawRoomId, String drawRoomNo, String nickname,
                                     String account, String topic, int drawRoomSessionId, boolean isBackground,
                                     Bundle extra, String activityName) {
        Intent intent = getDrawIntent(DRAW_URL_PUBLIC, "enter_room", nickname, account, topic, isBackground, extra);
        intent.putExtra("draw.room", drawRoomNo);
        intent.putExtra("draw.draw_room_id", drawRoomId);
        intent.putExtra("draw.draw_room_session_id", drawRoomSessionId);
        Intent rule = getDrawRuleIntent(intent, Api.PATH_WAIWAI_DRAW_RULE, "waiwai_enter", activityName, extra);
        rule.putExtra("draw.draw_room_session_id", drawRoomSessionId);
        rule.putExtra("draw.draw_room_enter_withpost", isEnterWithPost);
        return rule;
    }

    /** Opening a draw room session, through the draw room rules. */
    public Intent getInitRoomIntent(String nickname, String account, int drawRoomId, String topic,
                                    boolean isBackground, Bundle extra, String activityName) {
        Intent intent = getDrawIntent(DRAW_URL_PUBLIC, "init_room", nickname, account, topic, isBackground, extra);
        intent.putExtra("draw.draw_room_id", drawRoomId);
        return getDrawRuleIntent(intent, Api.PATH_WAIWAI_DRAW_RULE, "waiwai_init", activityName, extra);
    }

    private Intent getDrawIntent(String url, String act, String nickname, String account, String title,
                                 boolean isBackground, Bundle extra) {
        Intent intent = new Intent(this, DrawActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra("draw.url", url);
        intent.putExtra("draw.act", act);
        intent.putExtra("draw.nickname", nickname);
        intent.putExtra("draw.account", account);
        intent.putExtra("draw.title", title);
        intent.putExtra("draw.feature_receiver", isBackground);
        return intent;
    }

    /** DrawRuleActivity showing the rules at url, which starts drawIntent once they are agreed. */
    private Intent getDrawRuleIntent(Intent drawIntent, String url, String referrer, String activityName, Bundle extra) {
        Intent intent = new Intent(this, DrawRuleActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_REFERRER, referrer);
        intent.putExtra(Intent.EXTRA_INTENT, drawIntent);
        intent.putExtra("Activity", activityName);
        return intent;
    }

    /** InviteContactActivity for the device contact with this lookup key. */
    public Intent getInviteContactIntent(String lookupKey) {
        Intent intent = new Intent(this, InviteContactActivity.class);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
        return intent;
    }

    /** The news (announcement) page. */
    public Intent getNewsIntent() {
        return new Intent(this, AnnouncementWebActivity.class).setData(Uri.parse(Api.PATH_NEWS));
    }

    public Intent getHelpIntent() {
        return getWebIntent(HELP_URL);
    }

    public Intent getUsePolicyIntent() {
        return getWebIntent(Api.PATH_USE_POLICY);
    }

    public Intent getPrivacyPolicyIntent() {
        return getWebIntent(Api.PATH_PRIVACY_POLICY);
    }

    public Intent getAupassAppPrivacyPolicyIntent() {
        return getWebIntent(Api.PATH_USE_APPLY_POLICY_AUPASS);
    }

    /** Legal notice of paid services (Specified Commercial Transactions Act). */
    public Intent getTokushoHoIntent() {
        return getWebIntent(Api.PATH_PURCHASE_TOKUSHOHO);
    }

    /** Legal notice of prepaid coins (Payment Services Act). */
    public Intent getKessaiHoIntent() {
        return getWebIntent(Api.PATH_PURCHASE_KESSAIHO);
    }

    public Intent getInquiryIntent() {
        return getWebIntent(Api.PATH_INQUIRY);
    }

    public Intent getExplainIdIntent() {
        return getWebIntent(Api.PATH_EXPLAIN_ID);
    }

    public Intent getExplainFriendPlazaIntent() {
        return getWebIntent(Api.PATH_EXPLAIN_FRIEND_PLAZA);
    }

    private Intent getWebIntent(String url) {
        return new Intent(this, WebActivity.class).setData(Uri.parse(url));
    }

    //-----------------------------------------------------------------------------
    // Campaigns, news, popups

    /** Reads a scheme link or the install referrer: its "lp" (landing page) joins the LP list. */
    public void procParams(Uri uri) {
        String lp = uri.getQueryParameter("lp");
        if (!TextUtils.isEmpty(lp)) {
            ArrayList<String> list = getLpList();
            if (!list.contains(lp)) {
                list.add(lp);
                setLpList(list);
            }
        }
    }

    /** Landing pages (campaigns) the user came from; their stamps are given out. */
    public ArrayList<String> getLpList() {
        return getStringList(getSettings(), "lp_list");
    }

    public void setLpList(List<String> list) {
        putStringList(getSettings(), "lp_list", list);
    }

    /** Landing pages not yet announced on the main screen. */
    public ArrayList<String> getNewLpList() {
        return getStringList(getSettings(), "new_lp_list");
    }

    public void setNewLpList(List<String> list) {
        putStringList(getSettings(), "new_lp_list", list);
    }

    public String getInstallReferrer() {
        return getState().getString("install_referrer", null);
    }

    public void setInstallReferrer(String referrer) {
        put(getState(), "install_referrer", referrer);
    }

    public boolean getInstallRefDone() {
        return getState().getBoolean("install_referrer_done", false);
    }

    public void setInstallRefDone(boolean done) {
        put(getState(), "install_referrer_done", done);
    }

    /** Invitation campaign: 5 invitations sent. */
    public boolean getCpInvitePhase1() {
        return getSettings().getBoolean("cp_invite_phase1", false);
    }

    public void setCpInvitePhase1(boolean reached) {
        put(getSettings(), "cp_invite_phase1", reached);
    }

    /** Invitation campaign: 10 invitations sent. */
    public boolean getCpInvitePhase2() {
        return getSettings().getBoolean("cp_invite_phase2", false);
    }

    public void setCpInvitePhase2(boolean reached) {
        put(getSettings(), "cp_invite_phase2", reached);
    }

    /** Serial of the last news pop-up shown. */
    public int getPopupSerialCurrent() {
        return getSettings().getInt("popup_serial_current", 0);
    }

    public void setPopupSerialCurrent(int serial) {
        put(getSettings(), "popup_serial_current", serial);
    }

    /** Serial of the newest news pop-up (version check). */
    public int getPopupSerialLatest() {
        return getSettings().getInt("popup_serial_latest", 0);
    }

    public void setPopupSerialLatest(int serial) {
        put(getSettings(), "popup_serial_latest", serial);
    }

    public int getNewsUnreadCount() {
        return getSettings().getInt("news_unread_count", 0);
    }

    public void setNewsUnreadCount(int count) {
        put(getSettings(), "news_unread_count", count);
    }

    public Date getNewsLastCheckDatetime() {
        return getDate(getSettings(), "news_last_check");
    }

    public void setNewsLastCheckDatetime(Date date) {
        put(getSettings(), "news_last_check", date);
    }

    public Date getNewsLastViewDatetime() {
        return getDate(getSettings(), "news_last_view");
    }

    public void setNewsLastViewDatetime(Date date) {
        put(getSettings(), "news_last_view", date);
    }

    /** Key of the last fortune drawn (Res.getFortuneMap). */
    public String getFortuneResult() {
        return getSettings().getString("fortune_result", null);
    }

    public void setFortuneResult(String key, Date date) {
        put(getSettings(), "fortune_result", key);
        put(getSettings(), "fortune_last", date);
    }

    public Date getFortuneLastDatetime() {
        return getDate(getSettings(), "fortune_last");
    }

    /** Start of the day after the last fortune, when it is gone; null without one. */
    public Date getFortuneGoneDatetime() {
        Date last = getFortuneLastDatetime();
        if (last == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(last);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The first-visit pop-up (inapp/start.php) is still to be shown. */
    public boolean isShowInitialPopup() {
        return getSettings().getBoolean("show_initial_popup", false);
    }

    public void setShowInitialPopup(boolean show) {
        put(getSettings(), "show_initial_popup", show);
    }

    /** The near-friend explanation has been shown. */
    public boolean showedFirstPopUp() {
        return getSettings().getBoolean("first_popup", false);
    }

    public void setFirstPopUp(boolean shown) {
        put(getSettings(), "first_popup", shown);
    }

    /** Time of the last message backup restored. */
    public long getBackupDate() {
        return getSettings().getLong("backup_date", 0L);
    }

    public void setBackupDate(long time) {
        put(getSettings(), "backup_date", time);
    }
}
