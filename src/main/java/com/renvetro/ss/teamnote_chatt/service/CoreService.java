/*
 * Keeps the MQTT chat session alive and mirrors contacts, profiles and messages between the server
 * and the local SQLite and Realm stores. Bound clients reach the instance through LocalBinder,
 * while broadcast receivers react to connectivity changes, shutdown, a one-minute interval alarm
 * and foreground/background changes. Work is spread over five executors: Operations serializes
 * login, disconnect, lock-out checks and outgoing-queue flushes, Messages handles incoming
 * messages one by one in procMessage, and SyncAllRosters, RosterEntries and People run roster and
 * profile refreshes. Received messages are acknowledged with sendReceive, pending outgoing rows
 * are resent until updMessage sets send to 1, and many public methods lock the service instance.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.AccountManager;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MQTTManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MessageConst;
import com.renvetro.ss.teamnote_chatt.mqtt.MsgMap;
import com.renvetro.ss.teamnote_chatt.service.core.Roster;
import com.renvetro.ss.teamnote_chatt.service.core.RosterEntry;
import com.renvetro.ss.teamnote_chatt.service.core.RosterGroup;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Applications;
import com.renvetro.ss.teamnote_chatt.ui.model.Members;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetMemberListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmController;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.UserDB;
import com.renvetro.ss.teamnote_chatt.ui.response.ApplicationResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.AppliedUserResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.MemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.PendingMemberListResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started-and-bound Android service; mApp, the App object used throughout for credentials, the
 * account id and UI hooks, comes from the BaseService superclass. onCreate must run before other
 * members are used, since the MQTT manager, database helper and name manager are created there and
 * the flows below dereference them.
 */
public class CoreService extends BaseService {
    private static final String TAG = CoreService.class.getSimpleName();

    /**
     * Repeat period of the inexact RTC alarm set in startSystemMonitor: 60 * 1000 = 60,000 ms, so
     * roughly once a minute an ACTION_INTERVAL broadcast triggers a queue flush or a login
     * attempt; inexact alarms may be batched and delivered later than this.
     */
    private static final int INTERVAL_TIME_MILLIS = 60 * 1000;
    /**
     * Number of connection checks isCommunicable makes before reporting failure; with 3, a
     * disconnected client is checked at counts 0, 1 and 2, and the fourth call sees the limit,
     * resets the counter and returns false.
     */
    private static final int MAX_CONNECT_RETRY = 3;

    /**
     * Switch for the periodic work: when false, the alarm interval becomes 0 and the receiver
     * ignores ACTION_INTERVAL; it is true here, so both paths are active.
     */
    private static final boolean ENABLED_INTERVAL = true;

    /**
     * Database helper obtained in onCreate; most methods open their readable or writable database
     * from it, while procMessage also calls DbHelper.getInstance directly.
     */
    private DbHelper mDbHelper;

    /**
     * Returned from onBind so that in-process clients can cast the IBinder to LocalBinder and call
     * getService to reach this instance directly, without IPC.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * MQTT transport created in onCreate with this service as its second argument; login,
     * disconnect, sendMessage and sendReceive all go through it, and its RemoteException failures
     * are turned into false results or ignored.
     */
    private MQTTManager mMQTTManager;

    /**
     * Outcome of the background check in communicate: COMMUNICATED when already connected or when
     * loginSync returned true, DISAUTHORIZED when loginSync returned false, DISCONNECTED only when
     * no service was given.
     */
    private enum COMMUNICATE_RESULT {COMMUNICATED, DISAUTHORIZED, DISCONNECTED}

    /**
     * Binder handed out by onBind; getService returns the enclosing service, which works only for
     * clients running in the same process.
     */
    class LocalBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * Static factories, one per executor, so each executor's threads carry a readable name;
     * because they are static, their counters keep rising across service instances in one process,
     * so a second instance's operations thread is named "Operations #2".
     */
    private final static ThreadFactory mThreadFactoryOperations;
    private final static ThreadFactory mThreadFactoryMessages;
    private final static ThreadFactory mThreadFactorySyncAllRosters;
    private final static ThreadFactory mThreadFactoryRosterEntries;
    private final static ThreadFactory mThreadFactoryPeople;

    static {
        mThreadFactoryOperations = new NamedThreadFactory("Operations");
        mThreadFactoryMessages = new NamedThreadFactory("Messages");
        mThreadFactorySyncAllRosters = new NamedThreadFactory("SyncAllRosters");
        mThreadFactoryRosterEntries = new NamedThreadFactory("RosterEntries");
        mThreadFactoryPeople = new NamedThreadFactory("People");
    }

    /**
     * Executors created in the constructor and shut down in onDestroy; a standard executor rejects
     * tasks submitted after shutdown with RejectedExecutionException.
     */
    private final ExecutorService mExecutorServiceOperations;
    private final ExecutorService mExecutorServiceMessages;
    private final ExecutorService mExecutorServiceSyncAllRosters;
    private final ExecutorService mExecutorServiceRosterEntries;
    private final ExecutorService mExecutorServicePeople;

    /**
     * The three single-thread executors run their tasks strictly in submission order. The two
     * ThreadPoolExecutors have a core size of 1 and a maximum of 4, but a pool only starts threads
     * beyond its core when the queue refuses a task, and an unbounded LinkedBlockingQueue never
     * refuses one, so roster-entry and people tasks also run one at a time; the one-second
     * keep-alive applies only to threads above the core size.
     */
    public CoreService() {
        mExecutorServiceOperations = Executors.newSingleThreadExecutor(mThreadFactoryOperations);
        mExecutorServiceMessages = Executors.newSingleThreadExecutor(mThreadFactoryMessages);
        mExecutorServiceSyncAllRosters = Executors.newSingleThreadExecutor(mThreadFactorySyncAllRosters);
        mExecutorServiceRosterEntries = new ThreadPoolExecutor(1, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), mThreadFactoryRosterEntries);
        mExecutorServicePeople = new ThreadPoolExecutor(1, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), mThreadFactoryPeople);
    }

    /**
     * Name lookup helper created in onCreate; procMessage resets it at the start of each incoming
     * message and uses getPriorityName for caller names and notifications.
     */
    private NameManager mNameManager;

    /**
     * Guard for doLockoutCheck: set for the duration of a lock-out request and checked on entry,
     * so an overlapping call returns without posting a second request.
     */
    private boolean onLockoutChecking;

    @Override
    public void onCreate() {
        super.onCreate();

        mMQTTManager = new MQTTManager(getApplicationContext(), this);
        mDbHelper = DbHelper.getInstance(getApplicationContext());
        mNameManager = new NameManager(getApplicationContext());

        startSystemMonitor();

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_APPLICATION_FOREGROUND);
        filter.addAction(App.ACTION_APPLICATION_BACKGROUND);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mApplicationLayerReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only ACTION_INTERVAL is handled here; any other start intent just keeps the service
        // started under START_STICKY_COMPATIBILITY.
        String action = intent.getAction();

        // The flush is queued on the Operations executor, so stopSelf(startId) can run at once;
        // stopSelf with a start id stops the service only if no newer start request has arrived,
        // and a bound service keeps running until its clients have also unbound.
        if (App.ACTION_INTERVAL.equals(action)) {
            procReadSendQueueAsync();
            stopSelf(startId);
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mApplicationLayerReceiver);

        stopSystemMonitor();
        disconnectSync();

        mExecutorServicePeople.shutdown();
        mExecutorServiceRosterEntries.shutdown();
        mExecutorServiceSyncAllRosters.shutdown();

        mExecutorServiceMessages.shutdown();
        try {
            if (!mExecutorServiceMessages.awaitTermination(10, TimeUnit.SECONDS)) {
                mExecutorServiceMessages.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutorServiceMessages.shutdownNow();
        }

        mExecutorServiceOperations.shutdown();
        try {
            if (!mExecutorServiceOperations.awaitTermination(10, TimeUnit.SECONDS)) {
                mExecutorServiceOperations.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExecutorServiceOperations.shutdownNow();
        }
    }

    /**
     * Connection-check counter kept in a static field, so every instance shares it; isCommunicable
     * sets it back to 0 before it returns, so it holds a non-zero value only in the middle of one
     * recursive check.
     */
    private static AtomicInteger sRetryCnt = new AtomicInteger();

    /**
     * Checks the MQTT connection up to MAX_CONNECT_RETRY times by recursing, with no wait between
     * checks. Trace when disconnected: the counter goes 0 -> 1 -> 2 -> 3, then the limit branch
     * resets it and returns false; if isConnected becomes true at any step, the counter is reset
     * and true is returned. Being synchronized, the recursive calls re-enter the monitor they
     * already hold, and callers on any thread, the main thread included, wait while another
     * synchronized method of this service runs.
     */
    public synchronized boolean isCommunicable() {
        int retryCnt = sRetryCnt.get();
        Logger.dbg(TAG, "#isCommunicable | retry cnt = " + retryCnt);

        if (retryCnt < MAX_CONNECT_RETRY) {
            if (!mMQTTManager.isConnected()) {
                sRetryCnt.getAndIncrement();
                return isCommunicable();
            } else {
                sRetryCnt.set(0);
                return true;
            }
        } else {
            sRetryCnt.set(0);
            return false;
        }
    }

    /**
     * Null-safe wrapper: a missing service is reported as not communicable instead of throwing.
     */
    public static boolean isCommunicable(CoreService service) {
        return (service != null) && service.isCommunicable();
    }

    /**
     * Runs the connection check off the main thread and reports the outcome through the listener.
     * In doInBackground a service that is already connected yields COMMUNICATED; otherwise
     * loginSync blocks until the login task on the Operations executor ends, and its result picks
     * COMMUNICATED or DISAUTHORIZED. onPostExecute runs on the main thread, so listener callbacks
     * may touch the UI; with a null listener the task is just a background login attempt.
     */
    public static void communicate(final CoreService service, final CommunicateTaskListener listener) {
        AsyncTask<Void, Void, COMMUNICATE_RESULT> task = new AsyncTask<Void, Void, COMMUNICATE_RESULT>() {
            @Override
            protected COMMUNICATE_RESULT doInBackground(Void... params) {
                COMMUNICATE_RESULT result = COMMUNICATE_RESULT.DISCONNECTED;
                if (service != null) {
                    result = service.isCommunicable() ? COMMUNICATE_RESULT.COMMUNICATED : service.loginSync() ? COMMUNICATE_RESULT.COMMUNICATED : COMMUNICATE_RESULT.DISAUTHORIZED;
                }
                return result;
            }

            @Override
            protected void onPostExecute(COMMUNICATE_RESULT result) {
                if (listener != null) {
                    switch (result) {
                        case COMMUNICATED:
                            listener.onCommunicated(service);
                            break;

                        case DISAUTHORIZED:
                            listener.onDisauthorized();
                            break;

                        case DISCONNECTED:
                            listener.onDisconnected();
                            break;
                    }
                }
            }
        };

        AsyncTaskExecutionHelper.executeParallel(task);
    }

    /**
     * Runs on the Operations executor through disconnectAsync and holds the service lock, so it
     * cannot interleave with a login, a queue flush or a send. A RemoteException from the
     * transport is swallowed, so callers cannot tell whether the disconnect succeeded.
     */
    private synchronized void disconnectInternal() {
        Logger.dbg("internal", "disconnectInternal/begin");

        try {
            mMQTTManager.disconnect();
        } catch (RemoteException e) {
        }

        Logger.dbg("internal", "disconnectInternal/end");
    }

    /**
     * Last submitted disconnect task; while it is still pending, disconnectAsync returns it
     * instead of queuing a second disconnect.
     */
    private Future<Void> mFutureDisconnect = null;

    /**
     * Coalesces requests: a new task is submitted only when none exists or the previous one is
     * done, so two calls made before the first task has run share one Future.
     */
    public Future<Void> disconnectAsync() {
        if ((mFutureDisconnect == null) || mFutureDisconnect.isDone()) {
            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    disconnectInternal();

                    return null;
                }
            };

            mFutureDisconnect = mExecutorServiceOperations.submit(callable);
        }

        return mFutureDisconnect;
    }

    /**
     * Blocks the caller until the disconnect task finishes; an interruption or a failure inside
     * the task is printed and not rethrown.
     */
    public void disconnectSync() {
        Future<Void> future = disconnectAsync();
        try {
            future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Operations executor through loginAsync. Reads the current credentials from the
     * App, passes them with the broker address to MQTTManager.setUp and then starts connect; it
     * returns true once connect returns, so the result only says that a connection attempt was
     * started, and isCommunicable is what later tells whether the broker is reachable.
     */
    private synchronized boolean loginInternal() {
        Logger.dbg("internal", "loginInternal/begin");

        App app = mApp;

        String username = app.getUsername();
        String password = app.getPassword();

        Bundle data = new Bundle();
        data.putString("provider", "tcp://chat.example");
        data.putString("username", username);
        data.putString("password", password);

        mMQTTManager.setUp(data);
        mMQTTManager.connect();

        return true;
    }

    /**
     * Last submitted login task, shared by overlapping callers in the same way as
     * mFutureDisconnect.
     */
    private Future<Boolean> mFutureLogin = null;

    /**
     * Queues loginInternal on the Operations executor behind any pending disconnect, lock-out
     * check or queue flush, and returns the existing Future while a login is still pending.
     */
    public Future<Boolean> loginAsync() {
        if ((mFutureLogin == null) || mFutureLogin.isDone()) {
            Callable<Boolean> callable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return loginInternal();
                }
            };

            mFutureLogin = mExecutorServiceOperations.submit(callable);
        }

        return mFutureLogin;
    }

    /**
     * Waits for the login task; returns false if the wait is interrupted or loginInternal threw,
     * and otherwise returns its result.
     */
    public boolean loginSync() {
        Future<Boolean> future = loginAsync();
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Converts a Smack Message into the MsgMap the MQTT transport sends: the sender is the current
     * user's JID, and type, recipient and body come from the message. Each property value is cast
     * to String, so a non-String property throws ClassCastException, which is not caught here;
     * friend properties with empty values are left out. Only a RemoteException from the transport
     * makes this return false.
     */
    public synchronized boolean sendMessage(Message message) {
        try {
            MsgMap msgMap = new MsgMap()
                    .setMsgType("message")
                    .setType(message.getType().toString())
                    .setFromJid(UserUtil.parseJid(mApp.getUsername()))
                    .setToJid(message.getTo())
                    .setBody(message.getBody());

            for (String propertyName : message.getPropertyNames()) {
                msgMap.setProperty(propertyName, (String) message.getProperty(propertyName));
            }

            for (String friendPropertyName : message.getFriendPropertyNames()) {
                String friendProperty = (String) message.getFriendProperty(friendPropertyName);
                if (!TextUtils.isEmpty(friendProperty)) {
                    msgMap.setFriendProperty(friendPropertyName, friendProperty);
                }
            }

            mMQTTManager.sendMessage(msgMap.toMap());
        } catch (RemoteException e) {
            return false;
        }

        return true;
    }

    /**
     * Acknowledges a received message by its server id through the transport and returns false
     * only on RemoteException; procMessage and updMessage call it once a message is stored or
     * deliberately dropped, and do not check the result.
     */
    private synchronized boolean sendReceive(String mid) {
        boolean result = true;

        try {
            mMQTTManager.sendReceive(mid);
        } catch (RemoteException e) {
            result = false;
        }

        return result;
    }

    /**
     * Profile of the current user; the null argument makes the overload below fall back to the
     * username stored in the App.
     */
    public synchronized App.ProfileData getProfileData() {
        return getProfileData(null);
    }

    /**
     * Fetches a vcard by posting mode "get" to the vcard endpoint on a parallel AsyncTask and
     * blocking on its result, so the caller waits for the network round trip while holding the
     * service lock. An empty or missing response gives a ProfileData with a null nickname; a
     * response that is not JSON or whose status is not "ok" gives null; an "ok" response gives the
     * parsed profile and also updates the stored e-mail addresses.
     */
    public synchronized App.ProfileData getProfileData(String user) {
        App.ProfileData ret = null;

        Bundle data = new Bundle();
        data.putString("mode", "get");
        if (TextUtils.isEmpty(user)) {
            data.putString("user", mApp.getUsername());
        } else {
            data.putString("user", user);
        }

        String result = null;

        try {
            AsyncTask<Bundle, Void, String> job = new AsyncTask<Bundle, Void, String>() {
                @Override
                protected String doInBackground(Bundle... params) {
                    return RemoteContents.post("https://chat.example/api/001/vcard.php", params[0]);
                }
            };

            AsyncTaskExecutionHelper.executeParallel(job, data);
            // get() waits for doInBackground; an interruption or failure leaves result null, which
            // leads to the empty-response branch below.
            result = job.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(result)) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ((obj != null) && "ok".equals(obj.optString("status"))) {
                String nickname = obj.optString("nickname");
                String firstRegistType = obj.optString("first_regist_type");
                String facebookUserId = obj.optString("facebook_user_id");
                String number = obj.optString("number");

                String loginEmail = obj.optString("login_email");
                String tmpEmail = obj.optString("tmp_email");

                // photo is an optional object; when it is absent, both type and binval stay null
                // and are passed to setPhoto as such.
                JSONObject photoJSONObject = obj.optJSONObject("photo");

                String photoType = null;
                String photoBinval = null;
                if (photoJSONObject != null) {
                    photoType = photoJSONObject.optString("type");
                    photoBinval = photoJSONObject.optString("binval");
                }
                String birthday = obj.optString("birthday");
                String sex = obj.optString("sex");

                ret = new App.ProfileData(nickname);
                ret.setPhoto(photoType, photoBinval);
                ret.setFacebookUserId(facebookUserId);
                ret.setFirstRegistType(firstRegistType);
                ret.setNumber(number);
                ret.setBirthday(birthday);
                ret.setSex(sex);

                // A confirmed login e-mail wins over a temporary one, and whichever is stored, the
                // other is cleared to an empty string; when both are empty, the App's e-mail
                // fields are left as they were.
                if (!TextUtils.isEmpty(loginEmail)) {
                    mApp.setUserEmail(loginEmail);
                    mApp.setUserTmpEmail("");
                } else if (!TextUtils.isEmpty(tmpEmail)) {
                    mApp.setUserTmpEmail(tmpEmail);
                    mApp.setUserEmail("");
                }
            }
        } else {
            ret = new App.ProfileData(null);
        }

        return ret;
    }

    /**
     * Uploads the profile with mode "put", the current credentials and the profile fields; the
     * photo fields are sent only when the profile has a photo, with the binary value
     * Base64-encoded by getPhotoBinvalAsBase64. Blocks like getProfileData and returns true only
     * when the response parses as JSON with status "ok"; a network failure, an empty body or bad
     * JSON all give false.
     */
    public synchronized boolean updProfileData(App.ProfileData data) {
        boolean ret = true;

        Bundle args = new Bundle();
        args.putString("mode", "put");
        args.putString("username", mApp.getUsername());
        args.putString("password", mApp.getPassword());
        args.putString("nickname", data.getNickname());
        if (data.hasPhoto()) {
            args.putString("photo[type]", data.getPhotoType());
            args.putString("photo[binval]", data.getPhotoBinvalAsBase64());
            data.getPhotoHash();
        }
        args.putString("birthday", data.getBirthday());
        args.putString("sex", data.getSex());

        String result = null;
        try {
            AsyncTask<Bundle, Void, String> task = new AsyncTask<Bundle, Void, String>() {
                @Override
                protected String doInBackground(Bundle... params) {
                    return RemoteContents.post("https://chat.example/api/001/vcard.php", params[0]);
                }
            };

            AsyncTaskExecutionHelper.executeParallel(task, args);
            result = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        JSONObject obj = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((obj == null) || !"ok".equals(obj.optString("status"))) {
            ret = false;
        }

        return ret;
    }

    //////////////////////////////////////////////////////////////////////
    public boolean updateIntroduction(String user, String introduction) {
        // Stores a new introduction on the existing contact row of the current account and returns
        // false when the user has no contact row. The save runs inside a transaction that is
        // marked successful only if save reports success, so a failed save is rolled back and the
        // method returns false.
        boolean ret = false;

        SQLiteDatabase writableDb = mDbHelper.getWritableDatabase();
        DbContact contact = DbContact.findByUser(writableDb, getApp().getAID(), user);
        if (contact == null)
            return false;
        writableDb.beginTransaction();
        try {
            contact.introduction = introduction;
            if (contact.save(writableDb)) {
                writableDb.setTransactionSuccessful();
                ret = true;
            }
        } finally {
            writableDb.endTransaction();
        }

        return ret;
    }
    //////////////////////////////////////////////////////////////////////
    // Contact2

    public boolean addContactGroup(String gname, String user) {
        // Overload that opens the writable database itself.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return addContactGroup(db, gname, user);
    }

    /**
     * Adds a user to a contact group: the server roster is updated first through
     * XMPP_addRosterGroup, and the local contact_group row is saved only when that succeeds. A
     * negative account id means no account is set up, and nothing is done. If the server accepted
     * the change but the local save fails, IllegalStateException is thrown, so the caller gets an
     * exception instead of false.
     */
    public boolean addContactGroup(SQLiteDatabase db, String gname, String user) {
        boolean ret = false;

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        if (XMPP_addRosterGroup(user, gname)) {
            DbContactGroup contactGroup = DbContactGroup.getByGnameAndUser(db, aid, gname, user);
            if (contactGroup.save(db)) {
                ret = true;
            } else {
                throw new IllegalStateException();
            }
        }

        return ret;
    }

    public boolean delContactGroup(String gname, String user) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return delContactGroup(db, gname, user);
    }

    /**
     * Removes a user from a group on the server first and then deletes the matching local row if
     * one exists; the result is true whenever the server call succeeded, even when no local row
     * was present, and a failed local delete throws IllegalStateException.
     */
    public boolean delContactGroup(SQLiteDatabase db, String gname, String user) {
        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        boolean ret = false;

        if (XMPP_delRosterGroup(user, gname)) {
            DbContactGroup contactGroup = DbContactGroup.findByGnameAndUser(db, aid, gname, user);
            if (contactGroup != null) {
                if (!contactGroup.destroy(db)) {
                    throw new IllegalStateException();
                }
            }
            ret = true;
        }

        return ret;
    }

    public boolean exiContact2(String user) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return exiContact2(db, user);
    }

    /**
     * A user counts as a contact only when both the contact row and its membership row in the
     * ":all" group exist for the current account; either one missing, or no account, gives false.
     */
    public boolean exiContact2(SQLiteDatabase db, String user) {
        boolean ret = true;

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        DbContact contact = DbContact.findByUser(db, aid, user);
        if (contact == null) {
            ret = false;
        }

        DbContactGroup contactGroup = DbContactGroup.findByGnameAndUser(db, aid, ":all", user);
        if (contactGroup == null) {
            ret = false;
        }

        return ret;
    }

    /**
     * Adds a contact without a display name.
     */
    public boolean addContact2(String user) {
        String name = null;
        return addContact2(user, name);
    }

    public boolean addContact2(String user, String name) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return addContact2(db, user, name);
    }

    public boolean addContact2(SQLiteDatabase db, String user) {
        String name = null;
        return addContact2(db, user, name);
    }

    /**
     * Registers the user on the server roster under ":all" and then mirrors this locally: the
     * contact row is created or loaded with getByUser, its name is overwritten only when a
     * non-empty name is given, and the ":all" membership row is saved. The two saves run outside a
     * transaction, and a failure in either throws IllegalStateException; a server failure or a
     * missing account returns false without touching the database.
     */
    public boolean addContact2(SQLiteDatabase db, String user, String name) {
        boolean ret = false;

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        // This list is passed along, but XMPP_addRosterEntry replaces it with the same single
        // ":all" group.
        String[] gnameArray = new String[]{
                ":all",
        };

        if (XMPP_addRosterEntry(user, name, gnameArray)) {
            DbContact contact = DbContact.getByUser(db, aid, user);
            if (!TextUtils.isEmpty(name)) {
                contact.name = name;
            }

            if (contact.save(db)) {
                DbContactGroup contactGroup = DbContactGroup.getByGnameAndUser(db, aid, ":all", user);
                if (contactGroup.save(db)) {
                    ret = true;
                } else {
                    throw new IllegalStateException();
                }
            } else {
                throw new IllegalStateException();
            }
        }

        return ret;
    }

    public boolean delContact2(String user) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return delContact2(db, user);
    }

    /**
     * Removing a contact means leaving the ":all" group on the server and locally. For group
     * conversations (users starting with "group.") the exchange rows stored for that group in the
     * current account are also deleted, whether or not the server call succeeded; the return value
     * reflects only the group removal.
     */
    public boolean delContact2(SQLiteDatabase db, String user) {
        boolean ret = delContactGroup(db, ":all", user);

        if (user.startsWith("group.")) {
            String table = "exchange";
            String whereClause = "aid = ? AND guser = ?";

            db.delete(table, whereClause, new String[]{
                    String.valueOf(mApp.getAID()),
                    user,
            });
        }

        return ret;
    }

    /**
     * Syncs several users from the in-memory roster, suppressing the per-user broadcasts and
     * sending one ACTION_CONTACT_UPDATED that carries the whole list afterwards. Returns true if
     * at least one user synced; an empty list returns false but still broadcasts an empty user
     * array.
     */
    public boolean syncRosterInternal(List<String> userList, boolean updPerson) {
        boolean ret = false;

        for (String user : userList) {
            if (syncRosterInternal(user, updPerson, false)) {
                ret = true;
            }
        }

        Intent intent = new Intent(App.ACTION_CONTACT_UPDATED);
        intent.putExtra(App.EXTRA_USERS, userList.toArray(new String[0]));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        return ret;
    }

    /**
     * Single-user sync that sends its own ACTION_CONTACT_UPDATED broadcast.
     */
    public boolean syncRosterInternal(String user, boolean updPerson) {
        return syncRosterInternal(user, updPerson, true);
    }

    /**
     * Makes the local contact and contact_group rows for one user match the Roster singleton,
     * which syncAllRosterInternal fills through roster.fetch. When the roster has an entry,
     * missing group rows are added, rows for groups the roster no longer lists are deleted, and
     * name and introduction are copied; when it has none, the user's group and contact rows are
     * deleted. Each branch runs in one transaction that commits only if the follow-up counts show
     * no stale rows remain; otherwise the whole branch is rolled back and false is returned.
     */
    public boolean syncRosterInternal(String user, boolean updPerson, boolean bc) {
        boolean ret = false;

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        RosterEntry entry = Roster.getInstance().getEntry(user);

        if (entry != null) {
            List<String> gname = new ArrayList<>();
            for (RosterGroup g : entry.getGroups()) {
                gname.add(g.getName());
            }

            db.beginTransaction();
            try {
                boolean okContactGroup = true;
                for (String gn : gname) {
                    // getByGnameAndUser hands back an unsaved row when none exists; only such new
                    // rows are saved, so existing memberships are left untouched.
                    DbContactGroup contactGroup = DbContactGroup.getByGnameAndUser(db, aid, gn, user);
                    if (contactGroup.isNew()) {
                        if (!contactGroup.save(db)) {
                            okContactGroup = false;
                            break;
                        }
                    }
                }

                // Builds the stale-row filter. Example with roster groups [":all", ":fav"]: "aid =
                // ? AND user = ? AND gname NOT IN (" plus the placeholders from createPlaceholder
                // plus ")", with args [aid, user, ":all", ":fav"], which deletes every other group
                // of that user. With no roster groups the NOT IN part is left out, so all of the
                // user's group rows are deleted.
                String where = "";
                where += String.format("%s = ? AND %s = ?", "aid", "user");
                if (gname.size() > 0) {
                    where += " AND ";
                    where += "gname";
                    where += " NOT IN (";
                    where += DbHelper.createPlaceholder(gname);
                    where += ")";
                }

                List<String> whereArgs = new ArrayList<>();
                whereArgs.add(String.valueOf(aid));
                whereArgs.add(String.valueOf(user));
                for (String gn : gname) {
                    whereArgs.add(gn);
                }

                db.delete("contact_group", where, whereArgs.toArray(new String[whereArgs.size()]));

                // Runs the same filter again after the delete; any remaining match means the
                // delete did not take effect, so the transaction is not committed.
                long affected = DbHelper.queryNumEntries(db, "contact_group", where, whereArgs.toArray(new String[whereArgs.size()]));
                if (affected > 0) {
                    okContactGroup = false;
                }

                // Group conversations get extra cleanup: if the user is no longer in ":all", its
                // stored exchange rows are deleted, and if the account has no business groups
                // left, the exchange rows flagged biz are removed as well.
                if (user.startsWith("group.")) {
                    long count = DbHelper.queryNumEntries(db,
                            "contact_group",
                            "aid = ? AND user = ? AND gname = ?",
                            new String[]{
                                    String.valueOf(aid),
                                    String.valueOf(user),
                                    ":all",
                            });

                    if (count < 1) {
                        String table = "exchange";
                        String whereClause = "aid = ? AND guser = ?";

                        db.delete(table, whereClause, new String[]{
                                String.valueOf(aid),
                                user,
                        });
                    }

                    long count2 = DbHelper.getBizGroupCount(db, aid);
                    if (count2 < 1) {
                        String table = "exchange";
                        // COALESCE treats a NULL biz column as 0, so only rows explicitly set to 1
                        // are deleted.
                        String whereClause = "aid = ? AND COALESCE(biz,0) = 1";

                        db.delete(table, whereClause, new String[]{
                                String.valueOf(aid),
                        });
                    }
                }

                // The contact row is created if needed and gets its name and introduction from the
                // roster, trimmed, with empty values stored as NULL; the save result is not
                // checked, and the row is committed only together with the group changes.
                DbContact contact = DbContact.getByUser(db, aid, user);
                contact.name = TextUtils.isEmpty(entry.getName()) ? null : entry.getName().trim();
                contact.introduction = TextUtils.isEmpty(entry.getIntroduction()) ? null : entry.getIntroduction().trim();
                contact.save(db);

                if (okContactGroup) {
                    db.setTransactionSuccessful();
                    ret = true;
                }
            } finally {
                db.endTransaction();
            }
        } else {
            // The roster has no entry for this user: all of the user's group and contact rows are
            // deleted and recounted, and group conversations also lose their exchange rows and,
            // when no business group is left, the biz rows.
            db.beginTransaction();
            try {
                boolean okContactGroup = true;
                DbContactGroup.deleteByUser(db, aid, user);
                long affected1 = DbContactGroup.countByUser(db, aid, user);
                if (affected1 > 0) {
                    okContactGroup = false;
                }

                DbContact.deleteByUser(db, aid, user);
                long affected2 = DbContact.countByUser(db, aid, user);
                if (affected2 > 0) {
                    okContactGroup = false;
                }

                if (user.startsWith("group.")) {
                    String table = "exchange";
                    String whereClause = "aid = ? AND guser = ?";

                    db.delete(table, whereClause, new String[]{
                            String.valueOf(aid),
                            user,
                    });

                    long count = DbHelper.getBizGroupCount(db, aid);
                    if (count < 1) {
                        String table1 = "exchange";
                        String whereClause1 = "aid = ? AND COALESCE(biz,0) = 1";

                        db.delete(table1, whereClause1, new String[]{
                                String.valueOf(aid),
                        });
                    }
                }

                if (okContactGroup) {
                    db.setTransactionSuccessful();
                    ret = true;
                }
            } finally {
                db.endTransaction();
            }
        }

        // The broadcast goes out even when the transaction was rolled back, so listeners must
        // re-read the database instead of assuming the sync succeeded.
        if (bc) {
            Intent intent = new Intent(App.ACTION_CONTACT_UPDATED);
            intent.putExtra(App.EXTRA_USERS, new String[]{user});
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        return ret;
    }

    /**
     * Full roster refresh, run on the SyncAllRosters executor. Order: fetch the roster from the
     * server; sync all entries on the RosterEntries executor and wait; refresh the profiles of
     * blocked and hidden users; delete contact rows that are not in the roster; force-refresh
     * profiles whose roster update time changed; record creation dates in Realm; add the official
     * account when it is absent; broadcast ACTION_SYNC_ROSTER_FINISHED. A failed fetch also
     * broadcasts the finish action before returning false, while a missing account returns false
     * without broadcasting.
     */
    public boolean syncAllRosterInternal() {
        boolean ret = false;

        App app = mApp;
        Long aid = app.getAID();
        if (aid < 0) {
            return false;
        }

        Roster roster = Roster.getInstance();
        if (!roster.fetch(app)) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_SYNC_ROSTER_FINISHED));

            return false;
        }

        List<String> userList = new ArrayList<>();

        // Tracks whether the official account is known: if the stored flag is false but the roster
        // contains the fixed official JID, the flag is set, so the account is not added again
        // below.
        boolean existAccountOfficial = mApp.isExistAccountOfficial();
        for (RosterEntry rosterEntry : roster.getEntries()) {
            String user = rosterEntry.getUser();
            userList.add(user);

            if (!existAccountOfficial) {
                if (user.equals("public.official@messaging.example")) {
                    mApp.setAccountOfficial(true);
                    existAccountOfficial = true;
                }
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // get() blocks this thread until the single list sync submitted to the RosterEntries
        // executor has finished, so the contact rows it writes exist before the deletions and
        // comparisons below.
        List<Future<Boolean>> futures = new ArrayList<>();

        boolean updPerson = true;
        futures.add(syncRosterAsync(userList, updPerson));

        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        // Blocked and hidden users need not be on the roster, so their person rows are refreshed
        // separately; updPerson false selects the non-forced path, which skips users refreshed
        // within the last ten minutes, and each call waits for its People-pool task.
        BlockManager blockManager = BlockManager.getInstance(getApplicationContext());
        for (Iterator<?> blockIterator = blockManager.iterator(); blockIterator.hasNext(); ) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) blockIterator.next();
            String user = (String) entry.getKey();
            user = UserUtil.parseJid(user);

            updPerson = false;
            updPersonSync(user, updPerson);
        }

        HiddenManager hiddenManager = HiddenManager.getInstance(getApplicationContext());
        for (Iterator<?> hiddenIterator = hiddenManager.iterator(); hiddenIterator.hasNext(); ) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) hiddenIterator.next();
            String user = (String) entry.getKey();
            user = UserUtil.parseJid(user);

            updPerson = false;
            updPersonSync(user, updPerson);
        }

        // Deletes contact rows of the account whose user is not in the roster. Example: roster [a,
        // b] gives "aid = ? AND user NOT IN (" plus placeholders plus ")" with args [aid, a, b].
        // An empty roster leaves only "aid = ?", which deletes every contact row of the account.
        // The delete runs outside any transaction, and a leftover match afterwards makes the
        // result false.
        String where = "";
        where += String.format("%s = ?", "aid");
        if (userList.size() > 0) {
            where += " AND ";
            where += "user";
            where += " NOT IN (";
            where += DbHelper.createPlaceholder(userList);
            where += ")";
        }

        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(String.valueOf(aid));
        for (String user : userList) {
            whereArgs.add(user);
        }

        boolean okContact = true;

        db.delete("contact", where, whereArgs.toArray(new String[whereArgs.size()]));

        long affected = DbHelper.queryNumEntries(db, "contact", where, whereArgs.toArray(new String[whereArgs.size()]));
        if (affected > 0) {
            okContact = false;
        }

        ret = okContact;

        // Detects changed contacts: when the roster's update time differs from the contact's
        // stored datetime (NULL counts as 0), the profile is force-refreshed synchronously on this
        // thread and the new time is stored. Example: stored NULL and roster time 5000 gives 0 !=
        // 5000, so the profile is fetched and datetime becomes 5000; the next run sees equal
        // values and skips it. Users without a contact row are skipped, and a failed save sets the
        // result to false and ends the loop, so later users get neither the check nor the Realm
        // update.
        for (String user : userList) {
            RosterEntry rosterEntry = roster.getEntry(user);
            long entryUpdatetime = rosterEntry.getUpdatetime();
            DbContact contact = DbContact.findByUser(db, mApp.getAID(), user);
            if (contact == null) {
                continue;
            }

            long contactDatetime = (contact.datetime == null) ? 0 : contact.datetime.getTime();
            if (entryUpdatetime != contactDatetime) {
                updPersonInternal(user, true);

                contact.datetime = new Date(entryUpdatetime);
                if (!contact.save(db)) {
                    ret = false;
                    break;
                }
            }

            // Realm keys use the bare username, and the current user is not written. The creation
            // date is copied into a final local because the Runnable runs later on the UI thread,
            // after this loop has moved on.
            final String chatKey = UserUtil.parseUsername(user);

            final long creationDate = rosterEntry.getCreationdate();

            if (!chatKey.equals(mApp.getUsername())) {
                // Each Realm write is posted to the UI thread, where RealmController is used; an
                // existing user gets only its time updated, and a new one gets a UserDB holding
                // the chat key and the time.
                mApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RealmController realmController = RealmController.getInstance();
                        if (realmController.isExistUser(chatKey)) {
                            realmController.editTimeUser(chatKey, String.valueOf(creationDate));
                        } else {
                            UserDB userRealm = new UserDB();
                            userRealm.setChatKey(chatKey);
                            userRealm.setTime(String.valueOf(creationDate));
                            realmController.saveUser(userRealm);
                        }
                    }
                });
            }
        }

        // Adds the official account through the normal add path when neither the stored flag nor
        // the roster showed it; addContact2 talks to the server and can throw
        // IllegalStateException when a local save fails.
        if (!existAccountOfficial) {
            addContact2("public.official@messaging.example");
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(App.ACTION_SYNC_ROSTER_FINISHED));
        return ret;
    }

    /**
     * Refreshes one person's profile row from the vcard endpoint. isEffective true forces the
     * fetch; false skips it when the person row was updated within ten minutes (60 * 10 * 1000 =
     * 600,000 ms). Example: a last update 540,000 ms ago is inside the limit, so nothing is
     * fetched and true is returned; with no person row yet, the fetch happens. The request runs
     * synchronously on the calling thread, which in this class is a People-pool or SyncAllRosters
     * thread.
     */
    private boolean updPersonInternal(String user, boolean isEffective) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return updPersonInternal(db, user, isEffective);
    }

    private boolean updPersonInternal(SQLiteDatabase db, String user, boolean isEffective) {
        boolean ret = true;

        boolean update = true;

        if (!isEffective) {
            DbPerson person = DbPerson.findByUser(db, mApp.getAID(), user);
            if (person != null) {
                long nowDatetime = System.currentTimeMillis();
                Date datetime = person.datetime;
                long datetimeMS = (datetime == null) ? 0 : datetime.getTime();
                // second holds the row's age in milliseconds; a NULL datetime counts as 0, so the
                // age is large and the refresh happens.
                long second = nowDatetime - datetimeMS;

                if (second <= 60 * 10 * 1000) {
                    update = false;
                }
            }
        }

        if (update) {
            // From here the result reports the fetch: false unless the response is JSON with
            // status "ok" and the person row is then saved.
            ret = false;

            String url = "https://chat.example/api/001/vcard.php";

            Bundle data = new Bundle();
            data.putString("mode", "get");
            data.putString("user", user);

            String result = RemoteContents.post(url, data);

            if (!TextUtils.isEmpty(result)) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if ((obj != null) && "ok".equals(obj.optString("status"))) {
                    String nickname = obj.optString("nickname");

                    byte[] photo = null;
                    JSONObject photoObj = obj.optJSONObject("photo");
                    if (photoObj != null) {
                        String photoBinval = photoObj.optString("binval");
                        if (!TextUtils.isEmpty(photoBinval)) {
                            // The photo arrives Base64-encoded; an absent or empty binval leaves
                            // photo null, which is passed on to setPhoto as is.
                            photo = Base64.decode(photoBinval, Base64.DEFAULT);
                        }
                    }

                    ret = updPersonByData(db, user, nickname, null, photo);
                }
            }
        }

        return ret;
    }

    /**
     * Public entry for writing profile data that is already known, using the writable database
     * from the helper.
     */
    public boolean updPersonByData(String user, String customName, String ahash, byte[] photo) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return updPersonByData(db, user, customName, ahash, photo);
    }

    /**
     * Writes profile data for one user: the given customName becomes the contact's name (when a
     * contact row exists) and the person's nickname, while the person's customname is replaced
     * only when the roster entry carries a non-empty custom name. Photo and ahash are stored as
     * given, null included, and datetime is set to now, which restarts the ten-minute window
     * checked by updPersonInternal. The contact save result is ignored; the return value is the
     * person save result, or false with no account.
     */
    private boolean updPersonByData(SQLiteDatabase writableDb, String user, String customName, String ahash, byte[] photo) {
        boolean ret = true;

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        String name = "";
        Roster roster = Roster.getInstance();
        RosterEntry entry = roster.getEntry(user);
        if (entry != null && !TextUtils.isEmpty(entry.getCustomName()))
            name = entry.getCustomName();

        DbContact contact = DbContact.findByUser(writableDb, aid, user);
        if (contact != null) {
            contact.name = customName;
            contact.save(writableDb);
        }

        DbPerson person = DbPerson.getByUser(writableDb, aid, user);
        person.nickname = customName;
        if (!TextUtils.isEmpty(name))
            person.customname = name;
        person.setPhoto(photo);
        person.ahash = ahash;
        person.ahash = ahash;
        person.datetime = new Date();
        ret = person.save(writableDb);

        return ret;
    }

    //////////////////////////////////////////////////////////////////////

    private synchronized boolean procReadSendQueueInternal() {
        // Sends read receipts for received messages that were read locally but whose receipt has
        // not gone out (type 2, send < 1, read > 0), first from friendplaza_message and then, if
        // all of those succeeded, from exchange for the current account, each in _id order. It
        // needs a live connection and stops at the first failed send. Nothing here marks a row as
        // sent, so rows are picked again on later flushes until updMessage sets send to 1;
        // affected stays 0 and is only logged.
        Logger.dbg("internal", "procReadSendQueueInternal/begin");

        if (!isCommunicable()) {
            Logger.dbg("internal", "procReadSendQueueInternal/abend,!ic");
            return false;
        }

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long affected = 0;

        boolean result = true;
        // friendplaza
        {
            // This query has no aid condition, unlike the exchange query below.
            String sql = "SELECT _id, user, userId, uuid FROM friendplaza_message  WHERE type = 2 AND send < 1 AND read > 0 ORDER BY _id ASC";

            Cursor c = db.rawQuery(sql, null);
            try {
                if (!c.moveToFirst()) {
                    result = true;
                } else {

                    int idCol = c.getColumnIndex("_id");
                    int userCol = c.getColumnIndex("user");
                    int userIdCol = c.getColumnIndex("userId");
                    int uuidCol = c.getColumnIndex("uuid");

                    do {
                        c.getLong(idCol);
                        Long userId = c.getLong(userIdCol);
                        String user = c.getString(userCol);
                        String uuid = c.getString(uuidCol);

                        // A receipt is a chat message back to the original sender with a one-space
                        // body, system "reply" and the uuid of the message that was read; the
                        // receiving side matches it by that uuid in procMessage's reply branch.
                        Message message = new Message(user, Message.Type.chat);
                        message.setBody(" ");
                        message.setProperty("system", "reply");
                        message.setProperty("uuid", uuid);

                        // Friend-plaza routing ids are added only when both the partner's id and
                        // this user's id are non-zero.
                        if (userId != null && userId != 0 && mApp.getFriendPlazaMyId() != 0) {
                            message.setFriendProperty("to_userid", String.valueOf(userId));
                            message.setFriendProperty("from_userid", String.valueOf(mApp.getFriendPlazaMyId()));
                        }

                        if (!sendMessage(message)) {
                            result = false;
                            break;
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if ((null != c) && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }

        Logger.dbg("internal", "procReadSendQueueInternal/friendplaza result = " + result);
        // exchange
        if (result) {
            // The same receipt scan for ordinary conversations, limited to the current account; it
            // is skipped when a friendplaza receipt failed.
            String sql = "SELECT _id, user, uuid FROM exchange WHERE aid = ? AND type = 2 AND send < 1 AND read > 0 ORDER BY _id ASC";

            String[] selectionArgs = new String[]{
                    Long.toString(aid),
            };

            Cursor c = db.rawQuery(sql, selectionArgs);
            try {
                if (!c.moveToFirst()) {
                    result = true;
                } else {

                    int idCol = c.getColumnIndex("_id");
                    int userCol = c.getColumnIndex("user");
                    int uuidCol = c.getColumnIndex("uuid");

                    do {
                        c.getLong(idCol);
                        String user = c.getString(userCol);
                        String uuid = c.getString(uuidCol);

                        // Receipts go to the stored user column, which holds the sender of the
                        // message that was read.
                        Message message = new Message(user, Message.Type.chat);
                        message.setBody(" ");
                        message.setProperty("system", "reply");
                        message.setProperty("uuid", uuid);

                        if (!sendMessage(message)) {
                            result = false;
                            break;
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if ((null != c) && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }


        Logger.dbg("internal", "procReadSendQueueInternal/end"
                + ",result=" + result
                + ",affected=" + affected);

        return result;
    }

    /**
     * Pending combined flush task, reused while it has not finished.
     */
    private Future<Boolean> mFutureProcReadSendQueue = null;

    /**
     * Queues one flush on the Operations executor: read receipts first and then, only if they all
     * went out, the pending outgoing messages. Callers that arrive while a flush is still queued
     * or running receive the same Future, so interval ticks, connectivity events and app
     * backgrounding do not stack up further flushes.
     */
    public Future<Boolean> procReadSendQueueAsync() {
        if ((mFutureProcReadSendQueue == null) || mFutureProcReadSendQueue.isDone()) {
            Callable<Boolean> callable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    boolean ret = procReadSendQueueInternal();

                    if (ret) {
                        procPlanSendQueueInternal();
                    }

                    return ret;
                }
            };

            mFutureProcReadSendQueue = mExecutorServiceOperations.submit(callable);
        }

        return mFutureProcReadSendQueue;
    }

    //////////////////////////////////////////////////////////////////////

    private synchronized boolean procPlanSendQueueInternal() {
        // Resends queued outgoing messages: rows of type 1 or -1 with send < 1,
        // friendplaza_message first and then exchange for the current account, in _id order. After
        // each successful hand-off only datetime is set to now and ACTION_MESSAGE_UPDATED is
        // broadcast; send stays below 1 until updMessage sets it to 1, so a row not yet marked is
        // sent again on the next flush. The scan stops at the first failure, and affected counts
        // only the exchange updates.
        Logger.dbg("internal", "procPlanSendQueueInternal/begin");

        if (!isCommunicable()) {
            Logger.dbg("internal", "procPlanSendQueueInternal/abend,!ic");
            return false;
        }

        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long affected = 0;

        boolean result = true;

        // friendplaza
        {
            String sql = ""
                    + "SELECT _id, user, userId, body, extra, uuid FROM friendplaza_message WHERE type in ("
                    + "'1','-1'"
                    + ") AND send < 1 ORDER BY _id ASC";

            Cursor c = db.rawQuery(sql, null);
            try {
                if (!c.moveToFirst()) {
                    result = true;
                } else {

                    int idCol = c.getColumnIndex("_id");
                    int userCol = c.getColumnIndex("user");
                    int userIdCol = c.getColumnIndex("userId");
                    int bodyCol = c.getColumnIndex("body");
                    int extraCol = c.getColumnIndex("extra");
                    int uuidCol = c.getColumnIndex("uuid");

                    do {
                        long id = c.getLong(idCol);
                        String user = c.getString(userCol);
                        Long userId = c.getLong(userIdCol);
                        String body = c.getString(bodyCol);
                        String extra = c.getString(extraCol);
                        String uuid = c.getString(uuidCol);

                        // The stored body, uuid and optional extra are sent unchanged; the uuid is
                        // what updMessage later uses to find this row and mark it sent.
                        Message message = new Message(user, Message.Type.chat);
                        message.setBody(body);
                        message.setProperty("uuid", uuid);
                        if (!TextUtils.isEmpty(extra)) {
                            message.setProperty("extra", extra);
                        }

                        if (userId != null && userId != 0 && mApp.getFriendPlazaMyId() != 0) {
                            message.setFriendProperty("to_userid", String.valueOf(userId));
                            message.setFriendProperty("from_userid", String.valueOf(mApp.getFriendPlazaMyId()));
                        }

                        if (!sendMessage(message)) {
                            result = false;
                            break;
                        } else {
                            // Only the datetime column changes; the broadcast names user and
                            // userId so listeners can reload that conversation.
                            String dateString = DbHelper.getStringFromDate(new Date());

                            ContentValues values = new ContentValues();
                            values.put("datetime", dateString);

                            String table = "friendplaza_message";
                            String whereClause = "_id = ?";

                            db.update(table, values, whereClause, new String[]{
                                    Long.toString(id),
                            });

                            Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                            intent.putExtra(App.EXTRA_USER, user);
                            intent.putExtra(App.EXTRA_USERID, userId);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if ((null != c) && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }

        // exchange
        if (result) {
            // Exchange rows also carry routing columns: party for multi-user chats, guser for
            // groups, and the biz and denypush flags, each of which adds a property below.
            String sql = ""
                    + "SELECT _id, party, user, body, extra, uuid, guser, biz, denypush FROM exchange WHERE aid = ? AND type in ("
                    + "'1','-1'"
                    + ") AND send < 1 ORDER BY _id ASC";

            String[] selectionArgs = new String[]{
                    Long.toString(aid),
            };

            Cursor c = db.rawQuery(sql, selectionArgs);
            try {
                if (!c.moveToFirst()) {
                    result = true;
                } else {

                    int idCol = c.getColumnIndex("_id");
                    int partyCol = c.getColumnIndex("party");
                    int userCol = c.getColumnIndex("user");
                    int bodyCol = c.getColumnIndex("body");
                    int extraCol = c.getColumnIndex("extra");
                    int uuidCol = c.getColumnIndex("uuid");
                    int guserCol = c.getColumnIndex("guser");
                    int bizCol = c.getColumnIndex("biz");
                    int denypushCol = c.getColumnIndex("denypush");

                    do {
                        long id = c.getLong(idCol);
                        String party = c.getString(partyCol);
                        String user = c.getString(userCol);
                        String body = c.getString(bodyCol);
                        String extra = c.getString(extraCol);
                        String uuid = c.getString(uuidCol);
                        String guser = c.getString(guserCol);
                        boolean biz = (c.getInt(bizCol) > 0);
                        boolean denypush = (c.getInt(denypushCol) > 0);

                        String to;
                        if (!TextUtils.isEmpty(party)) {
                            to = party + "@broadcast.messaging.example";
                        } else if (!TextUtils.isEmpty(guser)) {
                            to = guser.replace("@", "@broadcast.");
                        } else {
                            to = user;
                        }
                        Message message = new Message(to, Message.Type.chat);
                        message.setBody(body);
                        message.setProperty("uuid", uuid);
                        if (!TextUtils.isEmpty(extra)) {
                            message.setProperty("extra", extra);
                        }
                        // The party or group name also travels as a property, which procMessage on
                        // the receiving side reads to choose the conversation.
                        if (!TextUtils.isEmpty(party)) {
                            message.setProperty("party", party);
                        } else if (!TextUtils.isEmpty(guser)) {
                            message.setProperty("group", guser);
                        }
                        // Business messages carry the App's buniq when one is set; without it the
                        // property is omitted.
                        if (biz) {
                            String buniq = mApp.getBuniq();
                            if (!TextUtils.isEmpty(buniq)) {
                                message.setProperty("buniq", buniq);
                            }
                        }
                        if (denypush) {
                            message.setProperty("deny_push", "1");
                        }

                        if (!sendMessage(message)) {
                            result = false;
                            break;
                        } else {
                            String dateString = DbHelper.getStringFromDate(new Date());

                            ContentValues values = new ContentValues();
                            values.put("datetime", dateString);

                            String table = "exchange";
                            String whereClause = "_id = ?";

                            affected += db.update(table, values, whereClause, new String[]{
                                    Long.toString(id),
                            });

                            Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                            intent.putExtra(App.EXTRA_PARTY, party);
                            intent.putExtra(App.EXTRA_GROUP, guser);
                            intent.putExtra(App.EXTRA_USER, user);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if ((null != c) && !c.isClosed()) {
                    c.close();
                    c = null;
                }
            }
        }

        Logger.dbg("internal", "procPlanSendQueueInternal/end"
                + ",result=" + result
                + ",affected=" + affected);

        return result;
    }
    //////////////////////////////////////////////////////////////////////

    public void procMessage(final Message message, final Date now, final boolean isDelay, final String mid) {
        // Queues the message on the Messages executor, whose single thread handles incoming
        // messages one at a time in arrival order, so the database writes for one message finish
        // before the next starts. now is the receive time used as the stored datetime, isDelay
        // affects only the notification choice, and mid is the server message id passed to
        // sendReceive once the message is stored or deliberately dropped.
        mExecutorServiceMessages.submit(new Runnable() {

            // Fetches a party's member list from the party endpoint with the current credentials,
            // blocking this Messages thread. Returns false when the response is empty or not JSON,
            // lists no members, or does not include the current user; a status other than "ok"
            // returns true without changes. When the user is listed, the other members (with the
            // chat domain appended) plus the official account go to App.prepareParty and, on
            // success, into loseUserList for the caller's block check and profile refresh.
            private boolean updateParty(String systemType, String party, List<String> loseUserList) {
                Bundle data = new Bundle();
                data.putString("mode", "get");
                data.putString("username", mApp.getUsername());
                data.putString("password", mApp.getPassword());
                data.putString("partyname", party);

                String result = null;

                try {
                    AsyncTask<Bundle, Void, String> asyncTask = new AsyncTask<Bundle, Void, String>() {

                        @Override
                        protected String doInBackground(Bundle... params) {
                            return RemoteContents.post("https://chat.example/api/001/party.php", params[0]);
                        }
                    };

                    AsyncTaskExecutionHelper.executeParallel(asyncTask, data);

                    result = asyncTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(result))
                    return false;

                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (obj == null)
                    return false;

                if ("ok".equals(obj.optString("status"))) {
                    String partyname = obj.optString("partyname");
                    JSONArray userList = obj.optJSONArray("userList");

                    String me = mApp.getUsername();
                    boolean found = false;
                    Set<String> users = new HashSet<>();

                    // Empty items are skipped; the current user's own entry only sets found and is
                    // not added to users.
                    if ((userList != null) && (userList.length() > 0)) {
                        for (int i = 0; i < userList.length(); ++i) {
                            String item = userList.optString(i);

                            if (TextUtils.isEmpty(item)) {
                                continue;
                            }

                            if (me.equals(item)) {
                                found = true;
                            } else {
                                users.add(item + "@messaging.example");
                            }
                        }

                        // The official account is added to every non-empty member set.
                        users.add("public.official" + "@" + "messaging.example");
                    }

                    // The current user is not a member of the party.
                    if (!found) {
                        return false;
                    }

                    boolean isOffice = "office".equals(mApp.getAppMode());
                    boolean success = mApp.prepareParty(now, systemType, partyname, users, isOffice);
                    if (success) {

                        for (String u : users) {
                            loseUserList.add(u);
                        }
                    }

                }

                return true;
            }

            @Override
            public void run() {
                // Bare addresses drop any resource part, so from and to are plain JIDs usable as
                // database keys.
                String from = StringUtils.parseBareAddress(message.getFrom());
                String to = StringUtils.parseBareAddress(message.getTo());
                String body = message.getBody();
                Date datetime = now;

                mNameManager.reset();
                // Chat messages are user content (non-empty body, no system property), read
                // receipts (system "reply") or announcements (system "announce"); anything else is
                // acknowledged and ignored. The chat branch returns at its end, so chat messages
                // do not reach the data-message handling below.
                if (Message.Type.chat == message.getType()) {
                    String system = (String) message.getProperty("system");
                    String uuid = (String) message.getProperty("uuid");
                    String members = (String) message.getProperty("members");
                    String extra = (String) message.getProperty("extra");
                    String group = (String) message.getProperty("group");
                    String party = (String) message.getProperty("party");
                    String buniq = (String) message.getProperty("buniq");
                    String sendType = (String) message.getProperty("send_type");
                    String toUserId = (String) message.getFriendProperty("to_userid");
                    String fromEntry = (String) message.getFriendProperty("from_userid");
                    // Conversation key: the group JID for group messages, otherwise the sender;
                    // the read-receipt branch and the active-chat check use it.
                    String user = TextUtils.isEmpty(group) ? from : group;

                    // A non-zero to_userid friend property marks a friend-plaza message, which is
                    // stored in friendplaza_message instead of exchange.
                    boolean friendplaza = !TextUtils.isEmpty(toUserId) && !"0".equals(toUserId);

                    List<String> loseUserList;
                    boolean isBlock;
                    // Works out the other participants (loseUserList) and whether the message is
                    // blocked. For a party, the locally known members are used for ordinary
                    // messages, while system messages or unknown parties refresh the member list
                    // from the server through updateParty, passing the sender's name only for
                    // ordinary messages. The message is blocked if any participant is on the block
                    // list.
                    if (!TextUtils.isEmpty(party)) {
                        isBlock = false;
                        loseUserList = new ArrayList<>();

                        Long aid = mApp.getAID();
                        if (aid > -1L) {
                            DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
                            SQLiteDatabase db = dbHelper.getReadableDatabase();
                            List<DbExchangeParty> exchangePartyList = DbExchangeParty.findByParty(db, aid, party);
                            if (exchangePartyList.size() > 0 && TextUtils.isEmpty(system)) {
                                for (DbExchangeParty exchangeParty : exchangePartyList) {
                                    loseUserList.add(exchangeParty.user);
                                }
                            } else {
                                String nickname = TextUtils.isEmpty(system) ? StringUtils.parseName(from) : "";
                                updateParty(nickname, party, loseUserList);
                            }

                            for (String loseUser : loseUserList) {
                                if (BlockManager.getInstance(getApplicationContext()).isBlocked(UserUtil.parseUsername(loseUser))) {
                                    isBlock = true;
                                    break;
                                }
                            }
                        }
                    } else if (!TextUtils.isEmpty(members)) {
                        // Multi-recipient messages without a party carry their recipients in
                        // members; App.getMemberList builds the list from it and the two
                        // addresses, and such messages are not treated as blocked.
                        loseUserList = App.getMemberList(members, to, from);
                        isBlock = false;
                    } else {
                        // One-to-one message: blocked when the sender's username is on the block
                        // list.
                        String accountUsername = UserUtil.parseUsername(from);
                        isBlock = BlockManager.getInstance(getApplicationContext()).isBlocked(accountUsername);
                        loseUserList = null;
                    }

                    // Blocked messages are acknowledged and dropped: nothing is stored, broadcast
                    // or notified.
                    if (isBlock) {
                        sendReceive(mid);
                        return;
                    }

                    // Refreshes the profiles of all participants, or of the sender alone, through
                    // non-forced People-pool tasks, which skip anyone refreshed in the last ten
                    // minutes and broadcast ACTION_CONTACT_UPDATED.
                    if (loseUserList != null && loseUserList.size() > 0) {
                        for (String userItem : loseUserList) {
                            updPersonAsync(userItem, false);
                        }
                    } else {
                        updPersonAsync(from, false);
                    }

                    long affected = 0;
                    // User content: the body is parsed into a ChatInfo body type, which decides
                    // how the message is stored, acknowledged and announced.
                    if (!TextUtils.isEmpty(body) && TextUtils.isEmpty(system)) {
                        ChatInfo.Body _body = ChatInfo.BodyFactory.create(body);

                        // A shared contact card also refreshes the profile of the contact it
                        // names.
                        if (_body instanceof ChatInfo.ContactBody) {
                            String contactUser = UserUtil.parseJid(((ChatInfo.ContactBody) _body).getUsername());
                            updPersonAsync(contactUser, false);
                        }

                        // Non-null form of buniq, used for the active-chat check and the
                        // notification intent.
                        String buniqToSend = buniq != null ? buniq : "";
                        Long aid = mApp.getAID();

                        boolean isDrawPhoneBody = (_body instanceof ChatInfo.DrawPhoneBody);
                        boolean isDrawRoomPhoneBody = (_body instanceof ChatInfo.DrawRoomPhoneBody);
                        boolean isNormalPhoneBody = (_body instanceof ChatInfo.NormalPhoneBody);
                        boolean isDrawBody = (_body instanceof ChatInfo.DrawBody);
                        boolean isNearFriendBody = (_body instanceof ChatInfo.NearFriendBody);
                        boolean isDrawRoomBody = (_body instanceof ChatInfo.DrawRoomBody);
                        boolean isContactBody = (_body instanceof ChatInfo.ContactAddBody);
                        boolean isDeleteAccountBody = (_body instanceof ChatInfo.DeleteAccountBody);
                        boolean isClearBody = (_body instanceof ChatInfo.ClearBody);
                        boolean isMessageDeleteBody = (_body instanceof ChatInfo.MessageDeleteBody);

                        // Account deletion request: it is acknowledged first, then
                        // AccountManager.executeWithdraw runs with a callback that, on success,
                        // restarts MainActivity in a new task with the deleted flag; the message
                        // itself is not stored.
                        if (isDeleteAccountBody) {
                            sendReceive(mid);
                            AccountManager accountManager = new AccountManager(mApp);
                            accountManager.executeWithdraw(CoreService.this, new AccountManager.CallBack() {
                                @Override
                                public void onFinishExecute(boolean success, String message) {
                                    if (success) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(App.EXTRA_ACCOUNT_DELETED, true);
                                        startActivity(intent);
                                    }
                                }
                            });
                            return;
                        }

                        // Data-clear request, handled the same way through executeClear and the
                        // data-clear flag.
                        if (isClearBody) {
                            sendReceive(mid);
                            AccountManager accountManager = new AccountManager(mApp);
                            accountManager.executeClear(CoreService.this, new AccountManager.CallBack() {
                                @Override
                                public void onFinishExecute(boolean success, String message) {
                                    if (success) {
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra(App.EXTRA_DATACLEAR, true);
                                        startActivity(intent);
                                    }
                                }
                            });
                            return;
                        }

                        // Message deletion: acknowledged, then the exchange rows whose uuids are
                        // listed are removed through DbExchange.deleteByUuidList. Processing goes
                        // on, so the deletion message itself is stored below with the hidden type
                        // in exchange or type -1 in friendplaza_message.
                        if (isMessageDeleteBody) {
                            sendReceive(mid);
                            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

                            List<String> uuidList = new ArrayList<>();
                            JSONArray uuidArray = ((ChatInfo.MessageDeleteBody) _body).getUuidJSONArray();
                            try {
                                for (int i = 0; i < uuidArray.length(); i++) {
                                    String item = (String) uuidArray.get(i);
                                    uuidList.add(item);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            DbExchange.deleteByUuidList(db, uuidList);
                        }

                        // These five values are assigned on each path that reaches the broadcast
                        // step and drive the broadcast and notification decisions after the
                        // storage branches.
                        boolean recorded;
                        ChatInfo.PhoneBody phoneBody;
                        String partyOfLatest;
                        boolean containsMessageStatus;
                        String notificationString;

                        // Without an account the final else branch runs: nothing is stored and
                        // nothing is acknowledged.
                        if (aid > -1L) {
                            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
                            // Duplicate detection: affected becomes the number of stored rows with
                            // this uuid, counted in friendplaza_message without an account filter
                            // or in the current account's exchange rows; a message without a uuid
                            // keeps affected at 0.
                            if (!TextUtils.isEmpty(uuid)) {
                                String sql;
                                String[] selectionArgs;
                                if (friendplaza) {
                                    selectionArgs = new String[]{
                                            uuid,
                                    };
                                    sql = "SELECT COUNT(*) FROM friendplaza_message WHERE uuid = ?";
                                } else {
                                    selectionArgs = new String[]{
                                            Long.toString(aid),
                                            uuid,
                                    };
                                    sql = "SELECT COUNT(*) FROM exchange WHERE aid = ? AND uuid = ?";
                                }
                                affected = DatabaseUtils.longForQuery(db, sql, selectionArgs);
                            }

                            // Body-specific handling. Draw-phone bodies get the sender's display
                            // name set on the body, and they, like draw-room, draw-room-phone,
                            // near-friend and contact-add bodies, force affected to 1, so the
                            // storage branches treat them as duplicates. Normal phone bodies keep
                            // the duplicate count and supply the call id used to find an existing
                            // call row; other bodies have no call id.
                            Long callId;
                            if (isDrawPhoneBody) {
                                ChatInfo.DrawPhoneBody drawBody = (ChatInfo.DrawPhoneBody) _body;
                                String fromNickName = mNameManager.getPriorityName(from);
                                drawBody.setToUserNickName(fromNickName);
                                affected = 1L;
                                callId = null;
                                phoneBody = null;
                            } else if (!isDrawRoomPhoneBody
                                    && !isDrawRoomBody
                                    && !isNearFriendBody
                                    && !isContactBody) {
                                if (isNormalPhoneBody) {
                                    phoneBody = (ChatInfo.NormalPhoneBody) _body;
                                    callId = phoneBody.getCallStatus().call_id;
                                } else {
                                    callId = null;
                                    phoneBody = null;
                                }
                            } else {
                                affected = 1L;
                                callId = null;
                                phoneBody = null;
                            }

                            // Friend-plaza storage: a new message addressed to another
                            // friend-plaza id is acknowledged and dropped. Otherwise it is saved
                            // as received (type 2, or -1 for a deletion message) and unread with
                            // send 0, the sender's friend-plaza user row is created if missing,
                            // and the message is acknowledged only after these saves succeed. A
                            // duplicate is neither stored nor acknowledged here.
                            if (friendplaza) {
                                if (affected < 1) {
                                    if (!toUserId.equals(String.valueOf(mApp.getFriendPlazaMyId()))) {
                                        sendReceive(mid);
                                        return;
                                    }

                                    // fromEntry is the sender's friend-plaza id and becomes the
                                    // stored userId.
                                    long entryValue = Long.valueOf(fromEntry);
                                    DbFriendplazaMessage friendplazaMessage = new DbFriendplazaMessage();
                                    friendplazaMessage.user = from;
                                    friendplazaMessage.userId = entryValue;
                                    friendplazaMessage.type = isMessageDeleteBody ? -1 : 2;
                                    friendplazaMessage.body = (TextUtils.isEmpty(body) ? "" : body);
                                    friendplazaMessage.extra = (TextUtils.isEmpty(extra) ? "" : extra);
                                    friendplazaMessage.send = 0;
                                    friendplazaMessage.datetime = datetime;
                                    friendplazaMessage.read = 0;
                                    friendplazaMessage.uuid = (TextUtils.isEmpty(uuid) ? "" : uuid);
                                    friendplazaMessage.mid = (TextUtils.isEmpty(mid) ? "" : mid);

                                    recorded = friendplazaMessage.save(db);

                                    if (recorded) {
                                        DbFriendplazaUser friendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, entryValue);
                                        if (friendplazaUser == null) {
                                            DbFriendplazaUser newUser = new DbFriendplazaUser();
                                            newUser.userId = entryValue;
                                            newUser.username = from;
                                            newUser.is_deleted = 0;
                                            newUser.is_block = 0;
                                            newUser.is_myaccount = 0;
                                            recorded = newUser.save(db);

                                            if (recorded) {
                                                sendReceive(mid);
                                            }
                                        } else {
                                            sendReceive(mid);
                                        }
                                    }
                                    partyOfLatest = "";
                                    containsMessageStatus = false;
                                } else {
                                    partyOfLatest = "";
                                    containsMessageStatus = false;
                                    recorded = false;
                                }
                                notificationString = null;
                            } else if (affected < 1 || isNormalPhoneBody) {
                                // Exchange storage, reached by new messages and by every normal
                                // phone message outside the friend plaza, since a phone body can
                                // update an existing call row even when its uuid was seen. Three
                                // cases follow: send_type "2", multi-recipient messages without a
                                // party, and everything else through a call-id lookup. send_type
                                // "2" messages are stored as TYPE_SELF (hidden for a deletion
                                // message) with send 1 and read 0, under the given party or group.
                                if ("2".equals(sendType)) {
                                    String body_;

                                    ChatInfo.Body tempBody = ChatInfo.BodyFactory.create(body);

                                    if (tempBody instanceof ChatInfo.NormalPhoneBody) {
                                        ChatInfo.NormalPhoneBody normalBody = (ChatInfo.NormalPhoneBody) ChatInfo.BodyFactory.create(body);

                                        // A normal phone body without message_status, received
                                        // while PhoneService is not running, gets a no-response
                                        // status inserted after its first two characters. Example:
                                        // " {"call_id":...}" becomes "
                                        // {"message_status":"<status>","call_id":...}", which
                                        // relies on the body starting with a space and an opening
                                        // brace.
                                        if ((normalBody.getCallStatus().message_status == null) && (!PhoneService.isRunning)) {
                                            String tempStr = "";
                                            tempStr += "\"message_status\":\"";
                                            tempStr += PhoneService.MESSAGE_STATUS.NO_RESPONSE.status;
                                            tempStr += "\",";

                                            String subBefore = body.substring(0, 2);
                                            String subAfter = body.substring(2);
                                            body_ = subBefore + tempStr + subAfter;
                                        } else {
                                            body_ = body;
                                        }
                                    } else if (!(tempBody instanceof ChatInfo.PlainBody)) {
                                        // Any other structured body is stored empty; plain text is
                                        // kept.
                                        body_ = "";
                                    } else {
                                        body_ = body;
                                    }

                                    DbExchange exchange = new DbExchange();
                                    exchange.aid = aid;
                                    exchange.party = (party != null) ? party : "";
                                    exchange.user = from;
                                    exchange.type = isMessageDeleteBody ? DbExchange.TYPE_HIDDEN : DbExchange.TYPE_SELF;
                                    exchange.body = body_;
                                    exchange.extra = extra;
                                    exchange.send = 1;
                                    exchange.datetime = datetime;
                                    exchange.read = 0;
                                    exchange.uuid = uuid;
                                    exchange.guser = (group != null) ? group : "";
                                    exchange.biz = Boolean.FALSE;
                                    exchange.mid = mid;
                                    if (callId != null) {
                                        exchange.callId = callId;
                                    }
                                    recorded = exchange.save(db);
                                    if (recorded) {
                                        // Updates the conversation's latest_message summary: the
                                        // existing row's _id is looked up by party, by group, or
                                        // for a one-to-one chat by user with empty party and
                                        // guser, copied into latest when found, and the exchange
                                        // fields are copied over before the save.
                                        DbLatestMessage latest = new DbLatestMessage();

                                        String sql;
                                        String[] selectionArgs;
                                        if (!TextUtils.isEmpty(party)) {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), party};
                                        } else if (!TextUtils.isEmpty(group)) {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), group};
                                        } else {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), from};
                                        }

                                        Cursor c = db.rawQuery(sql, selectionArgs);

                                        try {
                                            if (c != null && c.moveToFirst()) {
                                                latest.id = c.getLong(0);
                                            }
                                        } finally {
                                            if ((null != c) && !c.isClosed()) {
                                                c.close();
                                                c = null;
                                            }
                                        }

                                        latest.aid = exchange.aid;
                                        latest.party = exchange.party;
                                        latest.user = exchange.user;
                                        latest.type = exchange.type;
                                        latest.body = exchange.body;
                                        latest.extra = exchange.extra;
                                        latest.datetime = exchange.datetime;
                                        latest.uuid = exchange.uuid;
                                        latest.guser = exchange.guser;
                                        latest.biz = exchange.biz;

                                        recorded = latest.save(db);
                                    }
                                    partyOfLatest = "";
                                    containsMessageStatus = false;
                                    notificationString = null;
                                } else if (TextUtils.isEmpty(party) && (loseUserList != null) && (loseUserList.size() > 1)) {
                                    // Multi-recipient message outside a party: obtainByUsers
                                    // supplies party records for the recipient list, and the
                                    // message is filed under the first one's party with guser
                                    // NULL. Messages from senders for which
                                    // UserUtil.isTconnectUser is true are stored already sent and
                                    // read. When no party record comes back, nothing is stored or
                                    // acknowledged.
                                    List<DbExchangeParty> exchangePartyList = DbExchangeParty.obtainByUsers(db, aid, loseUserList);
                                    if (exchangePartyList.size() > 0) {
                                        partyOfLatest = exchangePartyList.get(0).party;

                                        DbExchange exchange = new DbExchange();
                                        exchange.aid = aid;
                                        exchange.party = partyOfLatest;
                                        exchange.user = from;
                                        exchange.type = isMessageDeleteBody ? DbExchange.TYPE_HIDDEN : DbExchange.TYPE_ANOTHER;
                                        exchange.body = body;
                                        exchange.extra = extra;
                                        exchange.send = UserUtil.isTconnectUser(from) ? 1 : 0;
                                        exchange.datetime = datetime;
                                        exchange.read = UserUtil.isTconnectUser(from) ? 1 : 0;
                                        exchange.uuid = uuid;
                                        exchange.guser = null;
                                        exchange.biz = !TextUtils.isEmpty(buniq);
                                        exchange.mid = mid;
                                        if (callId != null) {
                                            exchange.callId = callId;
                                        }
                                        recorded = exchange.save(db);
                                        if (recorded) {
                                            DbLatestMessage latest = new DbLatestMessage();

                                            String sql;
                                            String[] selectionArgs;
                                            // Same summary update as above, keyed by the party
                                            // just found, or by the sender when it is empty.
                                            if (!TextUtils.isEmpty(partyOfLatest)) {
                                                sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                                                selectionArgs = new String[]{Long.toString(mApp.getAID()), partyOfLatest};
                                            } else {
                                                sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                                                selectionArgs = new String[]{Long.toString(mApp.getAID()), from};
                                            }

                                            Cursor c = db.rawQuery(sql, selectionArgs);

                                            try {
                                                if (c != null && c.moveToFirst()) {
                                                    latest.id = c.getLong(0);
                                                }
                                            } finally {
                                                if ((null != c) && !c.isClosed()) {
                                                    c.close();
                                                    c = null;
                                                }
                                            }

                                            latest.aid = exchange.aid;
                                            latest.party = exchange.party;
                                            latest.user = exchange.user;
                                            latest.type = exchange.type;
                                            latest.body = exchange.body;
                                            latest.extra = exchange.extra;
                                            latest.datetime = exchange.datetime;
                                            latest.uuid = exchange.uuid;
                                            latest.guser = exchange.guser;
                                            latest.biz = exchange.biz;

                                            recorded = latest.save(db);
                                        }
                                    } else {
                                        partyOfLatest = "";
                                        recorded = false;
                                    }
                                    notificationString = null;
                                    containsMessageStatus = false;
                                } else {
                                    // Remaining messages (one-to-one, party or group, and normal
                                    // phone bodies) go through a call-id lookup: an existing row
                                    // with the same call id is updated in place and keeps its
                                    // original body, otherwise a new row is created. Deletion
                                    // messages are stored hidden, and rows from senders for which
                                    // isTconnectUser is true are marked sent and read.
                                    notificationString = null;
                                    DbExchange exchangeByCallId = DbExchange.getExchangeByCallId(db, callId);
                                    boolean isUpdate = false;
                                    if (exchangeByCallId == null) {
                                        exchangeByCallId = new DbExchange();
                                    } else {
                                        isUpdate = true;
                                    }

                                    exchangeByCallId.aid = aid;
                                    exchangeByCallId.party = TextUtils.isEmpty(party) ? "" : party;
                                    exchangeByCallId.user = from;
                                    exchangeByCallId.type = isMessageDeleteBody ? DbExchange.TYPE_HIDDEN : DbExchange.TYPE_ANOTHER;
                                    if (!isUpdate) {
                                        exchangeByCallId.body = body;
                                    }
                                    exchangeByCallId.extra = extra;
                                    exchangeByCallId.send = UserUtil.isTconnectUser(from) ? 1 : 0;
                                    exchangeByCallId.datetime = datetime;
                                    exchangeByCallId.read = UserUtil.isTconnectUser(from) ? 1 : 0;
                                    exchangeByCallId.uuid = TextUtils.isEmpty(uuid) ? "" : uuid;
                                    exchangeByCallId.guser = TextUtils.isEmpty(group) ? null : group;
                                    exchangeByCallId.biz = !TextUtils.isEmpty(buniq);
                                    exchangeByCallId.mid = mid;
                                    if (callId != null) {
                                        exchangeByCallId.callId = callId;
                                    }

                                    recorded = exchangeByCallId.save(db);
                                    if (recorded) {
                                        DbLatestMessage latest = new DbLatestMessage();

                                        String sql;
                                        String[] selectionArgs;
                                        // Same latest_message update keyed by party, group or
                                        // sender.
                                        if (!TextUtils.isEmpty(party)) {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), party};
                                        } else if (!TextUtils.isEmpty(group)) {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), group};
                                        } else {
                                            sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                                            selectionArgs = new String[]{Long.toString(mApp.getAID()), from};
                                        }

                                        Cursor c = db.rawQuery(sql, selectionArgs);

                                        try {
                                            if (c != null && c.moveToFirst()) {
                                                latest.id = c.getLong(0);
                                            }
                                        } finally {
                                            if ((null != c) && !c.isClosed()) {
                                                c.close();
                                                c = null;
                                            }
                                        }

                                        latest.aid = exchangeByCallId.aid;
                                        latest.party = exchangeByCallId.party;
                                        latest.user = exchangeByCallId.user;
                                        latest.type = exchangeByCallId.type;
                                        latest.body = exchangeByCallId.body;
                                        latest.extra = exchangeByCallId.extra;
                                        latest.datetime = exchangeByCallId.datetime;
                                        latest.uuid = exchangeByCallId.uuid;
                                        latest.guser = exchangeByCallId.guser;
                                        latest.biz = exchangeByCallId.biz;

                                        recorded = latest.save(db);
                                    }

                                    // For phone bodies, containsMessageStatus records whether the
                                    // stored body, which for an updated call is the first body
                                    // received, already has a message_status; it is false when
                                    // that body cannot be parsed.
                                    if (isNormalPhoneBody) {
                                        try {
                                            String bodyStr = exchangeByCallId.body;
                                            bodyStr = bodyStr.trim();
                                            JSONObject obj = new JSONObject(bodyStr);
                                            containsMessageStatus = obj.has("message_status");
                                            partyOfLatest = "";
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            partyOfLatest = "";
                                            containsMessageStatus = false;
                                        }
                                    } else {
                                        partyOfLatest = "";
                                        containsMessageStatus = false;
                                    }
                                }

                                // A message stored in any exchange branch is acknowledged here;
                                // one that was not recorded stays unacknowledged.
                                if (recorded) {
                                    sendReceive(mid);
                                }

                                if (recorded && TextUtils.isEmpty("")) {
                                    mNameManager.getPriorityName(from);
                                }
                            } else {
                                // Duplicates and bodies forced to affected 1 are acknowledged
                                // without being stored.
                                sendReceive(mid);
                                partyOfLatest = "";
                                containsMessageStatus = false;
                                recorded = false;
                                notificationString = null;
                            }
                        } else {
                            notificationString = null;
                            phoneBody = null;
                            partyOfLatest = "";
                            containsMessageStatus = false;
                            recorded = false;
                        }

                        // For the broadcast and notification below, a message without a party
                        // takes the party it was filed under, or the empty string.
                        if (TextUtils.isEmpty(party)) {
                            if (!TextUtils.isEmpty(partyOfLatest)) {
                                party = partyOfLatest;
                            } else {
                                party = "";
                            }
                        }

                        // A phone body's own notification text is used when there is a phone body;
                        // the other paths set notificationString to null.
                        String notification = (phoneBody != null) ? phoneBody.getCallStatus().notification : notificationString;

                        // An incoming normal call starts PhoneService in answer mode when its
                        // send_type is not "2", it has no notification text and the stored body
                        // has no message_status yet; in that case the received broadcast below is
                        // skipped.
                        boolean isLaunchService = isNormalPhoneBody && (!"2".equals(sendType)) && (TextUtils.isEmpty(notification)) && !containsMessageStatus;
                        if (isLaunchService) {

                            Intent serviceIntent = new Intent(mApp, PhoneService.class);

                            serviceIntent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.ANSWER);
                            serviceIntent.putExtra(App.EXTRA_BODY, body.trim());

                            mApp.startService(serviceIntent);
                        } else if (!isDrawPhoneBody && !isDrawRoomPhoneBody && recorded) {
                            // Stored messages other than draw-phone bodies announce
                            // ACTION_MESSAGE_RECEIVED; friend-plaza messages also carry the
                            // sender's friend-plaza id.
                            Intent intent = new Intent(App.ACTION_MESSAGE_RECEIVED);
                            intent.putExtra(App.EXTRA_PARTY, party);
                            intent.putExtra(App.EXTRA_GROUP, group);
                            intent.putExtra(App.EXTRA_USER, from);

                            if (friendplaza) {
                                intent.putExtra(App.EXTRA_USERID, Long.valueOf(fromEntry));
                            }
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (isDrawPhoneBody || isDrawRoomPhoneBody) {
                            // Draw-phone bodies are never stored but are forwarded as
                            // ACTION_FREE_PHONE_INCOMING with the raw body, plus the room nickname
                            // for draw-room phone bodies.
                            Intent intent = new Intent(App.ACTION_FREE_PHONE_INCOMING);
                            intent.putExtra(App.EXTRA_BODY, body);
                            if (isDrawRoomPhoneBody) {
                                ChatInfo.DrawRoomPhoneBody roomBody = (ChatInfo.DrawRoomPhoneBody) ChatInfo.BodyFactory.create(body);
                                intent.putExtra(App.EXTRA_NAME, roomBody.getNickname());
                            }
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }

                        // Decides whether to notify (inactive true). For stored messages other
                        // than phone and deletion bodies: when checkActiveChat reports this
                        // conversation open, draw bodies notify and others notify only while the
                        // keyguard is up; when it is not open, a notification is shown unless the
                        // message was delayed or has send_type "2". Example: chat open and screen
                        // unlocked gives keyguard false, so no notification.
                        if (recorded) {
                            boolean inactive = false;
                            if (!isNormalPhoneBody && !isMessageDeleteBody) {
                                if (mApp.checkActiveChat(party, user, fromEntry, buniqToSend)) {
                                    boolean keyguard = CtxUtil.getKeyguardManager(getApplicationContext()).inKeyguardRestrictedInputMode();
                                    inactive = isDrawBody ? true : keyguard;
                                } else if (isDelay || "2".equals(sendType)) {
                                    inactive = false;
                                } else {
                                    inactive = true;
                                }

                            }

                            if (inactive) {
                                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);

                                if (TextUtils.isEmpty(party)) {
                                    if (TextUtils.isEmpty(group)) {
                                        ArrayList<String> users = new ArrayList<>(1);
                                        users.add(from);
                                        intent.putExtra(App.EXTRA_USER_LIST, users);
                                    } else {
                                        intent.putExtra(App.EXTRA_GROUP, group);
                                    }
                                } else {
                                    intent.putExtra(App.EXTRA_PARTY, party);
                                }
                                intent.putExtra(App.EXTRA_BUNIQ, buniqToSend);

                                // A near-friend request answered with response "OK" is handed to
                                // App.receiveResponse instead of showing a notification; the check
                                // depends on the body starting with a space and a brace.
                                if (body.startsWith(" {")) {
                                    JSONObject obj = null;
                                    try {
                                        obj = new JSONObject(body.trim());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (obj != null && obj.optString("type").equals("near_friend_request") && "OK".equals(obj.optString("response"))) {
                                        mApp.receiveResponse(from);
                                        return;
                                    }
                                }
                                // setLastNotify records the conversation only when
                                // launchNotifyActivity reports that the notification was launched.
                                if (mApp.launchNotifyActivity(uuid, mNameManager.getPriorityName(from), from, fromEntry, body, party, group, false, false, "", intent)) {
                                    mApp.setLastNotify(party, from, fromEntry, buniqToSend);
                                }
                            }
                        }
                    } else if ("reply".equals(system) && !TextUtils.isEmpty(uuid)) {
                        // Read receipt for a message this user sent, identified by its uuid.
                        Long aid = mApp.getAID();

                        if (aid > -1L) {

                            SQLiteDatabase db = mDbHelper.getWritableDatabase();
                            // Friend-plaza receipts addressed to this user's id mark the matching
                            // sent message (type 1) read once and broadcast an update; the receipt
                            // is acknowledged in each case.
                            if (friendplaza) {
                                if (!toUserId.equals(String.valueOf(mApp.getFriendPlazaMyId()))) {
                                    sendReceive(mid);
                                    return;
                                }

                                DbFriendplazaMessage friendplazaMessage = DbFriendplazaMessage.getFriendPlazaMessageByUUIDAndType(db, uuid, 1);
                                if (friendplazaMessage != null && friendplazaMessage.read == 0) {
                                    friendplazaMessage.read = 1;

                                    if (friendplazaMessage.save(db)) {
                                        Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                                        intent.putExtra(App.EXTRA_USER, from);
                                        intent.putExtra(App.EXTRA_USERID, Long.valueOf(fromEntry));
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }

                                    sendReceive(mid);
                                } else {
                                    sendReceive(mid);
                                }

                            } else {
                                // Exchange receipts: the sent message (type 1) with this uuid is
                                // loaded with its readers JSON, a map from reader key to read
                                // time. A reader already present means a repeated receipt, which
                                // is acknowledged and ignored; otherwise the reader is added and
                                // read becomes the number of readers. Example: {"a": t1} plus a
                                // receipt keyed "b" gives {"a": t1, "b": now} and read = 2. The
                                // reader key is user, so a group receipt is keyed by the group
                                // JID.
                                String messageParty = "";
                                String messageUser = "";
                                String guser = "";
                                int read = 0;
                                String readersJson = "";
                                boolean queried = false;

                                Cursor c = db.rawQuery("SELECT party, user, guser, read, readers FROM exchange WHERE aid = ? AND type = 1 AND uuid = ?", new String[]{Long.toString(aid), uuid});
                                try {
                                    if (c.moveToFirst()) {
                                        int partyColumn = c.getColumnIndex("party");
                                        int userColumn = c.getColumnIndex("user");
                                        int guserColumn = c.getColumnIndex("guser");
                                        int readColumn = c.getColumnIndex("read");
                                        int readersColumn = c.getColumnIndex("readers");

                                        messageParty = c.getString(partyColumn);
                                        messageUser = c.getString(userColumn);
                                        guser = c.getString(guserColumn);
                                        read = c.getInt(readColumn);
                                        readersJson = c.getString(readersColumn);
                                        queried = true;
                                    }
                                } finally {
                                    if ((null != c) && !c.isClosed()) {
                                        c.close();
                                        c = null;
                                    }
                                }

                                if (queried) {
                                    Gson gson = new Gson();

                                    Map<String, Long> readers = new HashMap<>();

                                    if (!TextUtils.isEmpty(readersJson)) {
                                        readers = gson.fromJson(readersJson, HashMap.class);

                                        for (Map.Entry<String, Long> reader : readers.entrySet()) {
                                            if (reader.getKey().equals(user)) {
                                                sendReceive(mid);
                                                return;
                                            }
                                        }
                                    }

                                    readers.put(user, now.getTime());
                                    readersJson = gson.toJson(readers);
                                    read = readers.size();

                                    ContentValues values = new ContentValues();
                                    values.put("read", read);
                                    values.put("readers", readersJson);

                                    String table = "exchange";
                                    String whereClause = "aid = ? AND type = ? AND uuid = ?";

                                    long updated = db.update(table, values, whereClause, new String[]{
                                            Long.toString(aid),
                                            Integer.toString(1),
                                            uuid,
                                    });

                                    // The receipt is acknowledged when the row was updated or when
                                    // no matching message exists; an update that touches no row
                                    // leaves it unacknowledged.
                                    if (updated > 0) {
                                        sendReceive(mid);

                                        Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                                        intent.putExtra(App.EXTRA_PARTY, messageParty);
                                        intent.putExtra(App.EXTRA_GROUP, guser);
                                        intent.putExtra(App.EXTRA_USER, messageUser);
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                } else {
                                    sendReceive(mid);
                                }
                            }

                        }
                    } else if ("announce".equals(system) && !TextUtils.isEmpty(extra)) {
                        // Announcements are handled only when exactly one of group and party is
                        // set, which the XOR checks; with both or neither, nothing is stored or
                        // acknowledged.
                        if (!TextUtils.isEmpty(group) ^ !TextUtils.isEmpty(party)) {
                            Long aid = mApp.getAID();

                            SQLiteDatabase db = mDbHelper.getWritableDatabase();
                            boolean duplicated = false;

                            // A duplicate is detected by the same extra payload in the same group
                            // or party; it is acknowledged and not stored.
                            if (!TextUtils.isEmpty(group)) {
                                duplicated = DbExchange.isDuplicateGroupAnnounce(db, aid, group, extra);
                            } else if (!TextUtils.isEmpty(party)) {
                                duplicated = DbExchange.isDuplicatePartyAnnounce(db, aid, party, extra);
                            }

                            if (duplicated) {
                                sendReceive(mid);
                            }

                            boolean recorded = false;
                            // The announcement is stored as a system row with empty user, body and
                            // uuid and then becomes the conversation's latest message; without an
                            // account it is neither stored nor acknowledged.
                            if ((aid > -1L) && !duplicated) {
                                DbExchange exchange = new DbExchange();
                                exchange.aid = aid;
                                exchange.party = TextUtils.isEmpty(party) ? "" : party;
                                exchange.user = "";
                                exchange.type = DbExchange.TYPE_SYSTEM;
                                exchange.body = "";
                                exchange.extra = extra;
                                exchange.send = 0;
                                exchange.datetime = datetime;
                                exchange.read = 0;
                                exchange.uuid = "";
                                exchange.guser = TextUtils.isEmpty(group) ? null : group;
                                exchange.biz = !TextUtils.isEmpty(buniq);
                                exchange.mid = mid;
                                recorded = exchange.save(db);
                                if (recorded) {
                                    DbLatestMessage latest = new DbLatestMessage();

                                    String sql;
                                    String[] selectionArgs;
                                    if (!TextUtils.isEmpty(party)) {
                                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.party = ?";
                                        selectionArgs = new String[]{Long.toString(mApp.getAID()), party};
                                    } else if (!TextUtils.isEmpty(group)) {
                                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.guser = ?";
                                        selectionArgs = new String[]{Long.toString(mApp.getAID()), group};
                                    } else {
                                        sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                                        selectionArgs = new String[]{Long.toString(mApp.getAID()), from};
                                    }

                                    Cursor c = db.rawQuery(sql, selectionArgs);

                                    try {
                                        if (c != null && c.moveToFirst()) {
                                            latest.id = c.getLong(0);
                                        }
                                    } finally {
                                        if ((null != c) && !c.isClosed()) {
                                            c.close();
                                            c = null;
                                        }
                                    }

                                    latest.aid = exchange.aid;
                                    latest.party = exchange.party;
                                    latest.user = exchange.user;
                                    latest.type = exchange.type;
                                    latest.body = exchange.body;
                                    latest.extra = exchange.extra;
                                    latest.datetime = exchange.datetime;
                                    latest.uuid = exchange.uuid;
                                    latest.guser = exchange.guser;
                                    latest.biz = exchange.biz;
                                    recorded = latest.save(db);
                                }
                            }

                            // The broadcast carries the extra payload and an empty user, matching
                            // the stored row, which has no sender.
                            if (recorded) {
                                sendReceive(mid);

                                Intent intent = new Intent(App.ACTION_MESSAGE_RECEIVED);
                                intent.putExtra(App.EXTRA_PARTY, party);
                                intent.putExtra(App.EXTRA_GROUP, group);
                                intent.putExtra(App.EXTRA_USER, "");
                                intent.putExtra(App.EXTRA_EXTRA, extra);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            }
                        }
                    } else {
                        // Messages that match none of the branches above, such as an empty body
                        // without system, a reply without uuid, an announce without extra, or
                        // another system value, are acknowledged and ignored.
                        sendReceive(mid);
                    }

                    return;
                }

                // Data messages: the body's JSON type is read; an e-mail authentication notice
                // stores the confirmed address, clears the temporary one, acknowledges and
                // broadcasts ACTION_EMAIL_AUTHORIZED. Other data messages, including ones whose
                // body is not JSON, are only acknowledged.
                if (Message.Type.data == message.getType()) {
                    String bodyType = null;
                    try {
                        JSONObject obj = new JSONObject(body.trim());
                        bodyType = obj.optString("type", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (MessageConst.DataBodyType.email_auth.toString().equals(bodyType)) {
                        String authedEmail = (String) message.getProperty("authed_email");

                        if (!TextUtils.isEmpty(authedEmail)) {
                            mApp.setUserEmail(authedEmail);
                            mApp.setUserTmpEmail("");
                        }

                        sendReceive(mid);
                        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(App.ACTION_EMAIL_AUTHORIZED));

                        return;
                    }

                    sendReceive(mid);

                    return;
                }

                // Message types other than chat and data are acknowledged without processing.
                sendReceive(mid);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////

    public Future<Boolean> syncRosterAsync(final List<String> userList, final boolean updPerson) {
        // Queues a list sync on the RosterEntries executor; unlike login and disconnect, repeated
        // calls are not coalesced, so each call adds a task.
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return syncRosterInternal(userList, updPerson);
            }
        };

        return mExecutorServiceRosterEntries.submit(callable);
    }

    /**
     * Queues a single-user sync, with its own broadcast, on the RosterEntries executor.
     */
    public Future<Boolean> syncRosterAsync(final String user, final boolean updPerson) {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return syncRosterInternal(user, updPerson);
            }
        };

        return mExecutorServiceRosterEntries.submit(callable);
    }

    /**
     * Blocking form of syncRosterAsync; returns false when interrupted or when the sync threw.
     */
    public boolean syncRosterSync(String user, boolean updPerson) {
        Future<Boolean> future = syncRosterAsync(user, updPerson);
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each call queues a full refresh on the single SyncAllRosters thread, so overlapping requests
     * run one after another rather than in parallel.
     */
    public Future<Boolean> syncAllRosterAsync() {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return syncAllRosterInternal();
            }
        };
        return mExecutorServiceSyncAllRosters.submit(callable);
    }

    /**
     * Loads a team's pending applications and mirrors them into Realm as users with status
     * "pending" and favorite flag "0". The request is made only when
     * CtxUtil.checkStringEmptyBoolean(teamId) is false. The subscription is added to the caller's
     * CompositeDisposable, so disposing that cancels the request; errors are only logged and
     * failures ignored.
     */
    public void getPendingListRetrofit(String teamId, CompositeDisposable subscription) {
        if (!CtxUtil.checkStringEmptyBoolean(teamId)) {
            GetPendingListTask task = new GetPendingListTask(mApp, teamId);
            Disposable mSubscription = task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    PendingMemberListResponse listResponse = (PendingMemberListResponse) object;
                    if (listResponse != null) {
                        List<Applications> applications = listResponse.getApplications();
                        for (Applications apply : applications) {
                            String nameComplete = "";
                            String playerGrade = "";
                            // Name and grade come from the first applied user: the name is last
                            // name, a space, then first name, with missing parts as empty strings.
                            // Example: last "A" with no first name gives "A ".
                            if (apply.getAppliedUsers() != null) {
                                List<?> user = apply.getAppliedUsers();
                                ApplicationResponse firstUser = (ApplicationResponse) user.get(0);
                                nameComplete = returnText(firstUser.getPlayerLastName()) + " " + returnText(firstUser.getPlayerFirstName());
                                playerGrade = returnText(firstUser.getPlayerGrade());
                            }

                            // New users are created and existing ones edited; relationship and
                            // comment are passed raw to the constructor but normalized with
                            // returnText when editing.
                            if (!RealmController.getInstance().isExistUser(apply.getChatUsername())) {
                                UserDB userDB = new UserDB(apply.getChatUsername(), "pending",
                                        apply.getApplicationId(), apply.getApplicationRole(), "0",
                                        apply.getApplicationRoleRelationship(), apply.getApplicationComment(),
                                        nameComplete, playerGrade);
                                RealmController.getInstance().saveUser(userDB);
                            } else {
                                RealmController.getInstance().editUser(apply.getChatUsername(), "pending",
                                        apply.getApplicationId(), apply.getApplicationRole(), "0",
                                        returnText(apply.getApplicationRoleRelationship()), returnText(apply.getApplicationComment()),
                                        nameComplete, playerGrade);
                            }
                        }
                    }
                }

                @Override
                public void onError(Object object, Headers headers) {
                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer responseCode) {

                }
            });
            subscription.add(mSubscription);
        }
    }

    /**
     * Turns null or empty into an empty string, so callers get "" instead of null.
     */
    private String returnText(String text) {
        return TextUtils.isEmpty(text) ? "" : text;
    }

    /**
     * Loads the team's members into Realm with status "member" and an empty comment. The favorite
     * flag is "1" when the user's roster entry, looked up first with the chat domain appended and
     * then as given, belongs to the ":fav" group, and "0" otherwise; it reads the Roster
     * singleton, so it reflects the last roster fetch.
     */
    public void getMemberListRetrofit(String teamId, CompositeDisposable subscription) {
        if (!CtxUtil.checkStringEmptyBoolean(teamId)) {
            GetMemberListTask task = new GetMemberListTask(mApp, teamId);
            Disposable mSubscription = task.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object object, Headers headers) {
                    MemberListResponse response = (MemberListResponse) object;

                    if (response != null) {
                        Roster roster = Roster.getInstance();

                        List<Members> members = response.getMembers();
                        for (Members item : members) {
                            String nameComplete = "";
                            String playerGrade = "";

                            if (item.getAppliedUsers() != null) {
                                List<?> user = item.getAppliedUsers();
                                AppliedUserResponse firstUser = (AppliedUserResponse) user.get(0);
                                nameComplete = returnText(firstUser.getPlayerLastName()) + " " + returnText(firstUser.getPlayerFirstName());
                                playerGrade = returnText(firstUser.getPlayerGrade());
                            }

                            String chatUsername = item.getChatUsername();
                            RosterEntry entry = roster.getEntry(chatUsername + "@" + "messaging.example");
                            if (entry == null) {
                                entry = roster.getEntry(chatUsername);
                            }

                            boolean isBelongingToFavoriteFolder = false;
                            if (entry != null) {
                                for (RosterGroup rosterGroup : entry.getGroups()) {
                                    String rosterGroupName = rosterGroup.getName();
                                    if (":fav".equals(rosterGroupName)) {
                                        isBelongingToFavoriteFolder = true;
                                        break;
                                    }
                                }
                            }

                            if (!RealmController.getInstance().isExistUser(item.getChatUsername())) {
                                UserDB userDB = new UserDB(item.getChatUsername(), "member", item.getTeamMemberId(), item.getMemberRole(),
                                        isBelongingToFavoriteFolder ? "1" : "0", returnText(item.getMemberRoleRelationship()), "", nameComplete, playerGrade);

                                RealmController.getInstance().saveUser(userDB);
                            } else {
                                RealmController.getInstance().editUser(item.getChatUsername(), "member", item.getTeamMemberId(), item.getMemberRole(),
                                        isBelongingToFavoriteFolder ? "1" : "0", returnText(item.getMemberRoleRelationship()), "", nameComplete, playerGrade);
                            }
                        }
                    }
                }

                @Override
                public void onError(Object object, Headers headers) {
                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer responseCode) {

                }
            });

            subscription.add(mSubscription);
        }
    }

    /**
     * Blocking full roster refresh; false when interrupted or when the refresh threw.
     */
    public boolean syncAllRosterSync() {
        Future<Boolean> future = syncAllRosterAsync();
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Queues a profile refresh on the People pool; with isBroadcast, ACTION_CONTACT_UPDATED is
     * sent after the refresh whether it succeeded or not, and the Future carries the refresh
     * result.
     */
    public Future<Boolean> updPersonAsync(final String user, final boolean forceUpdate, final boolean isBroadcast) {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean isSuccess = updPersonInternal(user, forceUpdate);

                if (isBroadcast) {
                    Intent intent = new Intent(App.ACTION_CONTACT_UPDATED);
                    intent.putExtra(App.EXTRA_USERS, new String[]{user});
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

                return isSuccess;
            }
        };

        return mExecutorServicePeople.submit(callable);
    }

    /**
     * Broadcasting variant, used by procMessage and contactRoster.
     */
    public Future<Boolean> updPersonAsync(final String user, final boolean forceUpdate) {
        return updPersonAsync(user, forceUpdate, true);
    }

    /**
     * Blocking form; it must not be called from a People-pool task, since with one running thread
     * that task would wait for a task queued behind itself.
     */
    public boolean updPersonSync(String user, boolean forceUpdate, boolean isBroadcast) {
        Future<Boolean> future = updPersonAsync(user, forceUpdate, isBroadcast);
        try {
            return future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean updPersonSync(String user, boolean forceUpdate) {
        return updPersonSync(user, forceUpdate, true);
    }

    //////////////////////////////////////////////////////////////////////

    private boolean isMonitoringSystem;

    /**
     * Starts background monitoring once; the flag makes repeated calls from onCreate and the
     * foreground receiver return early. One receiver is registered for shutdown, connectivity
     * changes and the interval action, and an inexact repeating RTC alarm starting now broadcasts
     * ACTION_INTERVAL about every minute. RTC alarms do not wake the device, so a tick falling
     * during sleep is delivered when it next wakes.
     */
    private void startSystemMonitor() {
        if (isMonitoringSystem) {
            return;
        }

        isMonitoringSystem = true;

        registerReceiver(mSystemMonitorReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        registerReceiver(mSystemMonitorReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mSystemMonitorReceiver, new IntentFilter(App.ACTION_INTERVAL));

        int type = AlarmManager.RTC;
        long triggerAtTime = System.currentTimeMillis();
        long intervalMillis = ENABLED_INTERVAL ? INTERVAL_TIME_MILLIS : 0;
        AlarmManager manager = CtxUtil.getAlarmManager(getApplicationContext());

        Intent intent = new Intent(App.ACTION_INTERVAL);
        // Request code 0 and FLAG_UPDATE_CURRENT yield a PendingIntent equal to the one built in
        // stopSystemMonitor, which is what lets cancel find this alarm.
        PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        manager.setInexactRepeating(type, triggerAtTime, intervalMillis, operation);
        Logger.dbg("startSystemMonitor", "AlarmManager#setInexactRepeating");
    }

    /**
     * Stops monitoring: cancels the interval alarm by rebuilding the matching PendingIntent and
     * unregisters the receiver, which removes all three of its filters in one call; an
     * IllegalArgumentException for an unregistered receiver is only printed.
     */
    private void stopSystemMonitor() {
        if (!isMonitoringSystem) {
            return;
        }

        isMonitoringSystem = false;

        AlarmManager manager = CtxUtil.getAlarmManager(getApplicationContext());

        Intent intent = new Intent(App.ACTION_INTERVAL);
        PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        manager.cancel(operation);
        Logger.dbg("startSystemMonitor", "AlarmManager#cancel");

        try {
            unregisterReceiver(mSystemMonitorReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the lock endpoint whether the account is locked, blocking this Operations thread until
     * the response arrives; credentials are added only when both are set. Any JSON response sets
     * the checked-lockout state to 2, so the connectivity receiver stops queuing checks, and a
     * status other than "ok" counts as locked out and restarts MainActivity with the lock-out
     * flag. A failed request changes nothing, so the next connectivity change tries again.
     */
    private void doLockoutCheck() {
        if (onLockoutChecking) {
            return;
        }
        onLockoutChecking = true;

        Bundle args = new Bundle();
        args.putAll(CtxUtil.getCommonApiParam(getApplicationContext()));

        if (!TextUtils.isEmpty(mApp.getUsername()) && !TextUtils.isEmpty(mApp.getPassword())) {
            args.putString("username", mApp.getUsername());
            args.putString("password", mApp.getPassword());
        }

        BaseJsonTask task = new BaseJsonTask("https://chat.example/service/v1/users/lock", getApplicationContext());
        AsyncTaskExecutionHelper.executeParallel(task, args);

        JSONObject obj = null;
        boolean lockout = false;

        try {
            obj = (JSONObject) task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        if (obj != null) {
            mApp.setCheckedLockout(2);

            if (!"ok".equals(obj.optString("status"))) {
                lockout = true;
            }
        }

        if (lockout) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(App.EXTRA_LOCKOUTED, true);
            startActivity(intent);
        }

        onLockoutChecking = false;
    }

    /**
     * Receives system broadcasts on the main thread; the real work is queued on executors, but
     * isCommunicable runs inline and waits for the service lock.
     */
    private final BroadcastReceiver mSystemMonitorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {

                Logger.dbg("receiver", "ACTION_SHUTDOWN");

                // The disconnect is only queued; the receiver does not wait for it.
                disconnectAsync();
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Without a logged-in username there is nothing to reconnect.
                if (TextUtils.isEmpty(mApp.getUsername())) {
                    Logger.dbg("receiver", "CONNECTIVITY_ACTION, return because no user account");
                    return;
                }

                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                Logger.dbg("receiver", "CONNECTIVITY_ACTION, info = " + info);

                // On a usable network: when a lock-out check is pending (state 1) it is queued on
                // the Operations executor instead of reconnecting; otherwise a connected client
                // flushes its queues and a disconnected one starts a login. A failure while
                // reading the lock-out state is ignored and treated as no pending check.
                if ((info != null) && info.isConnectedOrConnecting()) {
                    boolean lockoutChecking = false;
                    try {
                        if (mApp.getCheckedLockout() == 1) {
                            lockoutChecking = true;
                        }
                    } catch (Exception e) {
                    }
                    if (lockoutChecking) {
                        mExecutorServiceOperations.submit(new Runnable() {
                            @Override
                            public void run() {
                                doLockoutCheck();
                            }
                        });
                    } else {
                        if (isCommunicable()) {
                            procReadSendQueueAsync();
                        } else {
                            loginAsync();
                        }
                    }

                    // The connection changed: release the phone unless a call is running.
                    if (!PhoneService.isRunning) {
                        mApp.releaseSip(); // release previous sip config.
                        mApp.closePhone();
                    }
                }
            } else if (intent.getAction().equals(App.ACTION_INTERVAL)) {

                // Interval tick: the same flush-or-login choice as for connectivity, without the
                // lock-out check.
                Logger.dbg("receiver", "ACTION_INTERVAL");

                if (ENABLED_INTERVAL) {
                    if (isCommunicable()) {
                        procReadSendQueueAsync();
                    } else {
                        loginAsync();
                    }
                }
            }
        }
    };

    /**
     * Reacts to the app moving to the foreground or background. Foreground restarts monitoring and
     * reconnects MQTT directly, without going through loginAsync. Background queues a flush if
     * connected, stops the alarm and receivers, and disconnects at once on the main thread.
     */
    private final BroadcastReceiver mApplicationLayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.ACTION_APPLICATION_FOREGROUND)) {
                Logger.dbg("mApplicationLayerReceiver", "ACTION_APPLICATION_FOREGROUND");

                startSystemMonitor();
                if (mMQTTManager != null) {
                    mMQTTManager.connect();
                }
            } else if (intent.getAction().equals(App.ACTION_APPLICATION_BACKGROUND)) {
                Logger.dbg("mApplicationLayerReceiver", "ACTION_APPLICATION_BACKGROUND");

                if (isCommunicable()) {
                    procReadSendQueueAsync();
                }

                stopSystemMonitor();

                try {
                    if (mMQTTManager != null) {
                        mMQTTManager.disconnect();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Names threads "<prefix> #n", with n counting from 1 per factory, so a thread name shows
     * which executor it belongs to.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        private String mPrefix;

        public NamedThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, mPrefix + " #" + mCount.getAndIncrement());
        }

    }

    /**
     * Callbacks from communicate, delivered on the main thread after the background check.
     */
    public interface CommunicateTaskListener {
        void onCommunicated(CoreService service);

        void onDisauthorized();

        void onDisconnected();
    }

    /**
     * Sends one roster change to the contact endpoint and blocks until it completes. The request
     * carries the common API parameters, the credentials, mode "roster", the action, the user, the
     * nickname when non-empty, and the complete desired group list joined with commas, e.g.
     * [":all", ":fav"] becomes ":all,:fav". Returns true only for a JSON reply with status "ok",
     * which also queues a forced profile refresh of the user.
     */
    boolean contactRoster(String action, String user, String nickname, String[] gname) {
        App app = mApp;

        Bundle data = new Bundle();
        data.putAll(CtxUtil.getCommonApiParam(app));
        data.putString("username", app.getUsername());
        data.putString("password", app.getPassword());

        data.putString("mode", "roster");
        data.putString("action", action);
        data.putString("user", user);
        if (!TextUtils.isEmpty(nickname)) {
            data.putString("nickname", nickname);
        }
        data.putString("groups", TextUtils.join(",", gname));

        String result = null;

        try {
            AsyncTask<Bundle, Void, String> task = new AsyncTask<Bundle, Void, String>() {

                @Override
                protected String doInBackground(Bundle... params) {
                    return RemoteContents.post("https://chat.example/api/001/contact.php", params[0]);
                }
            };

            AsyncTaskExecutionHelper.executeParallel(task, data);
            result = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        JSONObject obj = null;
        boolean ret = false;

        if (!TextUtils.isEmpty(result)) {
            try {
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((obj != null) && "ok".equals(obj.optString("status"))) {
                ret = true;

                updPersonAsync(user, true);
            }
        }

        return ret;
    }

    /**
     * Adding a roster entry ignores the given groups and always sends the single ":all" group with
     * action "set".
     */
    boolean XMPP_addRosterEntry(String user, String nickname, String[] gname) {
        gname = new String[]{":all"};

        return contactRoster("set", user, nickname, gname);
    }

    /**
     * Sends the full group list the user should have: the locally stored groups plus the new one,
     * deduplicated by the HashSet, so adding an existing group resends the same list in
     * unspecified order. Uses action "admin"; a missing account returns false.
     */
    boolean XMPP_addRosterGroup(String user, String gname) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        List<DbContactGroup> databaseContactGroupList = DbContactGroup.findByUser(db, aid, user);

        Set<String> gNameSet = new HashSet<>();
        for (DbContactGroup databaseContactGroup : databaseContactGroupList) {
            gNameSet.add(databaseContactGroup.gname);
        }

        gNameSet.add(gname);

        String[] gnameArray = gNameSet.toArray(new String[gNameSet.size()]);

        String action = "admin";
        String nickname = null;

        return contactRoster(action, user, nickname, gnameArray);
    }

    /**
     * Sends the stored groups minus the removed one; e.g. stored {":all", ":fav"} minus ":fav"
     * sends ":all". Users whose JID starts with "public." use action "set", all others "admin".
     */
    boolean XMPP_delRosterGroup(String user, String gname) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Long aid = mApp.getAID();
        if (aid < 0) {
            return false;
        }

        List<DbContactGroup> databaseContactGroupList = DbContactGroup.findByUser(db, aid, user);

        Set<String> gNameSet = new HashSet<>();
        for (DbContactGroup databaseContactGroup : databaseContactGroupList) {
            gNameSet.add(databaseContactGroup.gname);
        }

        gNameSet.remove(gname);

        String[] gnameArray = gNameSet.toArray(new String[gNameSet.size()]);
        String action = null;
        String nickname = null;

        if (user.startsWith("public.")) {
            action = "set";
            return contactRoster(action, user, nickname, gnameArray);
        } else {
            action = "admin";
            return contactRoster(action, user, nickname, gnameArray);
        }
    }

    /**
     * Marks a message this user sent as sent, using a MsgMap that carries its uuid, message id and
     * timestamp: the row is found by uuid and type (2 for receipts, 1 for chat messages), gets the
     * message id and send = 1, and chat messages also take the timestamp. A from_userid friend
     * property, when present, selects friendplaza_message instead of exchange. Party and group
     * messages are acknowledged here.
     */
    public void updMessage(MsgMap msg) {
        String uuid = msg.getProperty("uuid");
        String mid = msg.getMsgId();
        String toUserId = msg.getFriendProperty("from_userid");
        Date datetime = msg.getTimestamp();
        String party = msg.getProperty("party");
        String group = msg.getProperty("group");

        String system = msg.getProperty("system");
        // 2: read receipt, 1: chat message
        int type = "reply".equals(system) ? 2 : 1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Keeps the party's system row ordered before this message: if its datetime is not
        // earlier, it is moved to one millisecond before the message. Example: system row at 1000
        // and message at 1000 gives 999.
        if (!TextUtils.isEmpty(party)) {
            DbExchange partySystemExchange = DbExchange.getPartySystemExchangePartyUsername(db, party);
            if (partySystemExchange != null && datetime != null) {
                if (partySystemExchange.datetime.getTime() >= datetime.getTime()) {
                    partySystemExchange.datetime = new Date(datetime.getTime() - 1);
                    partySystemExchange.save(db);
                }
            }

            sendReceive(mid);

        } else if (!TextUtils.isEmpty(group)) {
            sendReceive(mid);
        }

        // Without uuid, message id or timestamp there is nothing to match, so only the
        // acknowledgement above happens.
        if (!TextUtils.isEmpty(uuid)
                && !TextUtils.isEmpty(mid)
                && (datetime != null)) {
            Long aid = mApp.getAID();

            if (aid < 0) {
                return;
            }

            if (toUserId != null) {
                DbFriendplazaMessage frienplazaMessage = DbFriendplazaMessage.getFriendPlazaMessageByUUIDAndType(db, uuid, type);
                if (frienplazaMessage != null) {
                    if (type != 2) {
                        frienplazaMessage.datetime = datetime;
                    }
                    frienplazaMessage.mid = mid;
                    frienplazaMessage.send = 1;

                    if (frienplazaMessage.save(db)) {
                        Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                        intent.putExtra(App.EXTRA_USER, msg.getToJid());
                        intent.putExtra(App.EXTRA_USERID, Long.valueOf(toUserId));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            } else {
                DbExchange exchange = DbExchange.getExchangeByUUIDAndType(db, aid, uuid, type);
                if (exchange != null) {
                    if (type != 2) {
                        exchange.datetime = datetime;
                    }
                    exchange.mid = mid;
                    exchange.send = 1;

                    if (exchange.save(db)) {
                        Intent intent = new Intent(App.ACTION_MESSAGE_UPDATED);
                        intent.putExtra(App.EXTRA_PARTY, msg.getProperty("party"));
                        intent.putExtra(App.EXTRA_GROUP, msg.getProperty("group"));
                        intent.putExtra(App.EXTRA_USER, msg.getToJid());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }

            }
        }
    }

    /**
     * Does nothing before onCreate has created the manager.
     */
    public void resetMqttManager() {
        if (mMQTTManager != null) {
            mMQTTManager.reset();
        }
    }
}
