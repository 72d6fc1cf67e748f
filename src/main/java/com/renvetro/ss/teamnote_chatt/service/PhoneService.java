/*
 * Runs a single voice call as a background service and draws its own call screen over other apps
 * through the window manager. An outgoing call starts at a confirm view. The call button sends
 * three server checks whose results meet in pendingConnect, which creates the call on the server
 * and then starts the SIP phone. An incoming call starts from a push body; when the SIP phone is
 * not registering, a one-shot server query decides whether to start the phone. Phone helper
 * listener callbacks drive view modes, sounds, the call timer and the end of the call, while
 * KeepHandler polls the server every second and registers or removes SIP state. Static flags and
 * the target JID let other classes ask whether a call is active, and each outcome is written into
 * the chat message tied to the call id.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.draw.DrawFragment;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.phone.PhoneParams;
import com.renvetro.ss.teamnote_chatt.phone.PhoneStateTask;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone.ViewMode;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallUserProp;
import com.renvetro.ss.teamnote_chatt.phone.serialize.PushReceiveCallState;
import com.renvetro.ss.teamnote_chatt.receiver.DeviceConnectedReceiver;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken.ApiFinishCallback;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import library.painter.PainterActivity;
import library.primus_phone.PrimusPhoneHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通常電話のSIP処理を実行するクラス
 */
public class PhoneService extends BaseService implements ViewNormalPhone.OnViewNormalPhoneListener, SensorEventListener {

    private static final String TAG = "PhoneService";

    /**
     * Patterns used by formatTime: calls under an hour show minutes and seconds, and longer ones
     * add hours.
     */
    private static final String HOUR_FORMAT = "HH:mm:ss";
    private static final String MINUTES_FORMAT = "mm:ss";

    /**
     * These work out to NORMAL = 1, FRIEND_PLAZA = 1 + 2 = 3, and both ready counts = 3, so either
     * way pendingConnect acts only when the third of the three pre-call results arrives.
     */
    private static final int PHONE_USETYPE_NORMAL = 1;
    private static final int PHONE_USETYPE_FRIEND_PLAZA = PHONE_USETYPE_NORMAL + 2;
    private static final int PHONE_NORMAL_READY_COUNT = PHONE_USETYPE_NORMAL + 2;
    private static final int PHONE_FRIEND_PLAZA_READY_COUNT = PHONE_USETYPE_FRIEND_PLAZA;


    /**
     * Launch type read from EXTRA_LAUNCH_TYPE: CALL starts the outgoing confirm flow, and ANSWER
     * handles an incoming call push.
     */
    public enum TYPE {
        CALL, ANSWER
    }

    /**
     * Call outcome whose status string updatePhoneStatus writes as message_status into the chat
     * message body for the call id.
     */
    public enum MESSAGE_STATUS {
        NO_RESPONSE("no_response"), NOT_INCOMING("not_incoming"), MISSED_CALL(
                "missed_call"), CANCEL("cancel"), SUCCESS_END("success_end"), UNEXPECTED_END("unexpected_end");

        public String status;

        MESSAGE_STATUS(String status) {
            this.status = status;
        }
    }

    /**
     * Static so other classes can read it; it is set in initialize and cleared first in onDestroy.
     * Server callbacks and delayed runnables check it and do nothing once the service is going
     * away.
     */
    public static boolean isRunning;
    /**
     * Tracks whether mViewNormalPhone is attached to the window manager; each addView is guarded
     * by it, and removePhoneView and the home receiver clear it.
     */
    public static boolean isViewOnDisplay;
    /**
     * Kept from the last start intent that carried a launch type; updatePhoneStatus and the
     * keep-alive poll use it to choose between NO_RESPONSE and MISSED_CALL.
     */
    public static TYPE mLaunchType;
    /**
     * Last requested view mode, set on the calling thread before the matching view change is
     * posted to the main thread.
     */
    public static ViewMode sViewMode;

    private App mApp;
    private Intent mIntent;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * Counts the pre-call results passed to pendingConnect; an AtomicInteger, so each increment
     * yields a distinct count.
     */
    private AtomicInteger phoneReadyCnt = new AtomicInteger();
    /**
     * Best alert so far among the pre-call results. The lower number wins, and the start at
     * Integer.MAX_VALUE means any first message is taken.
     */
    private int connectingShowAlertPriority = Integer.MAX_VALUE;
    private String connectingShowAlertMessage;

    // 電話帳画面からのコールの場合は通話ボタンが押されるまで
    // 他の通話状態表示を阻害しないようにする為のフラグ
    private int mPhoneUseType = PHONE_USETYPE_NORMAL;

    /**
     * Callee flags from the user-property request; getPostCall reads the first element to explain
     * a failed call creation.
     */
    private CallUserProp[] mCallUserProp;
    private FriendPlazaUser mFriendPlazaUser;

    private String mTargetNickname;
    private PhoneParams mPhoneParams;
    /**
     * Server call id from call creation or from the keep-alive reply; used to find the chat
     * message to update and to delete the call on cancel.
     */
    private long mCallId;
    /**
     * Normalized JID of the one user being called or answered; isInConversation and
     * getTargetUserJID read it, and it is cleared at the end of onDestroy.
     */
    private static String sTargetJID;      //static 相手のJID
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Set in onCalling once the call connects; it decides between SUCCESS_END and the other
     * outcomes, and whether an error shows an alert or just stops the service.
     */
    private boolean inConversation;
    /**
     * Set when the call button starts the pre-call checks; together with inConversation it stops a
     * later start intent from restarting the outgoing flow.
     */
    private boolean inCallProcessing;

    private NameManager mNameManager;
    private PowerManager mPowerManager;
    private ViewNormalPhone mViewNormalPhone;

    private PrimusPhoneHelper.PrimusPhoneListener mPrimusListener;
    private PhoneStateListener mPhoneStateListener;

    private BroadcastReceiver mHomeButtonReceiver;
    private BroadcastReceiver mFinishDrawingReceiver;
    private BroadcastReceiver mVolumeChangedReceiver;
    private BroadcastReceiver mHeadSetReceiver;

    private Timer mTimer;
    /**
     * Elapsed seconds shown by the timer, also saved as talking_time in the message.
     */
    private int mCallingTime;
    private MESSAGE_STATUS mMessageStatus;

    /**
     * Number of incoming pushes not yet closed. Each ANSWER start raises it, user buttons lower
     * it, and so does a 4041 keep-alive reply while more than one push is pending.
     */
    private int answerProcessCnt;

    private static Calendar mCalendar;
    private static SimpleDateFormat sHourFormat;
    private static SimpleDateFormat sMinuteFormat;

    /**
     * Set when an incoming call arrives while a drawing screen is in front, so
     * FinishDrawingReceiver can show the answer view later.
     */
    private boolean isPendingDisplayView;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Created with the service on the main thread; it handles keep-alive polls, SIP register and
     * remove requests, and dial retries.
     */
    private Handler mKeepHandler = new KeepHandler();
    private final long interval = 300000;

    /**
     * Reset by onRegistering and raised by onRegisterFail.
     */
    private int errorRegistCount = 0;
    /**
     * Set by onErrorLog for the phase the error came in and cleared in initPhoneSDK; onCallEnd
     * uses these flags to pick its alert.
     */
    private boolean isErrorDialFinish = false;
    private boolean isErrorCallFinish = false;

    /**
     * Marks that the phone helper already reported onNoCall once. The next onNoCall, or a new
     * initPhoneSDK, closes the phone and clears it.
     */
    private boolean isCallEnd;
    /**
     * True between the helper's onRegistering and onNotRegistered or closePhone; decides whether
     * an ending call goes through hangup or straight to stopSelf.
     */
    private boolean isRegistering;

    /**
     * A started service only; returning null means no component can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // The calendar and formats are static and are recreated on every start; formatTime depends
        // on them, so it must not run before the first start.
        mCalendar = Calendar.getInstance();
        sMinuteFormat = new SimpleDateFormat(MINUTES_FORMAT);
        sHourFormat = new SimpleDateFormat(HOUR_FORMAT);

        // A null intent just returns.
        if (intent != null) {
            mIntent = intent;

            mFriendPlazaUser = intent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);
            // The use type changes only while idle, so a friend-plaza extra cannot alter the ready
            // count of a call already under way.
            if (!inConversation && !inCallProcessing) {
                if (mFriendPlazaUser != null) {
                    mPhoneUseType = PHONE_USETYPE_FRIEND_PLAZA;
                }
            }

            // A start without a launch type re-shows the conversation view of the current call
            // instead of starting a new flow.
            if (mIntent.getSerializableExtra(App.EXTRA_LAUNCH_TYPE) != null) {
                doMainProcess();
            } else {
                showConversation(null);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // without a new intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        // Cleared first so that pending callbacks and runnables checking isRunning stop acting
        // while teardown runs.
        isRunning = false;
        isPendingDisplayView = false;

        stopTimer();

        mSensorManager.unregisterListener(this);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Writes the final outcome before sTargetJID is cleared below, because the update uses the
        // current call id and target.
        updatePhoneStatus(mCallId, sTargetJID);
        // Drops queued polls and dial retries so the handler does not call the server or dial
        // after the service is gone.
        mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
        mKeepHandler.removeMessages(KeepHandler.WHAT_DIAL_TRY);
        resetLastCallSipStatus();

        mApp.getPhoneHelper().stopInCalling();
        mApp.getPhoneHelper().stopRing();
        mApp.getPhoneHelper().getAudioControler().abandonFocus();

        if (mHomeButtonReceiver != null) {
            mApp.unregisterReceiver(mHomeButtonReceiver);
            mHomeButtonReceiver = null;
        }

        if (mFinishDrawingReceiver != null) {
            mApp.unregisterReceiver(mFinishDrawingReceiver);
            mFinishDrawingReceiver = null;
        }

        if (mVolumeChangedReceiver != null) {
            mApp.unregisterReceiver(mVolumeChangedReceiver);
            mVolumeChangedReceiver = null;
        }

        // Removes the ongoing-call notification posted with id 1001 when dialing or ringing.
        Intents.cancelNotification(mApp, 1001);

        removePhoneView();

        inConversation = false;
        inCallProcessing = false;

        answerProcessCnt = 0;
        // Cleared last, so isInConversation reports false for every user from here on.
        sTargetJID = null;

        super.onDestroy();
    }

    /**
     * onCreateメソッドで一度だけ実行する初期化
     */
    private void initialize() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        isRunning = true;

        // The reset below runs before mPhoneParams is created, which is why resetLastCallSipStatus
        // checks it for null.
        mApp = (App) getApplicationContext();
        // 残っている発着信情報を削除
        resetLastCallSipStatus();
        mNameManager = new NameManager(mApp);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mWindowManager = CtxUtil.getWindowManager(getApplicationContext());
        mPowerManager = CtxUtil.getPowerManager(mApp);
        mPhoneParams = new PhoneParams();
        // One view instance is reused for every mode, and this service listens to all of its
        // buttons.
        mViewNormalPhone = new ViewNormalPhone(getApplicationContext());
        mViewNormalPhone.setOnViewNormalPhoneListener(this);
        mLayoutParams = createWindowManagerLp();

        // These three receivers are registered on the application context and unregistered in
        // onDestroy; the headset receiver is handled separately by onCalling and closePhone.
        mHomeButtonReceiver = new HomeButtonReceiver();
        mApp.registerReceiver(mHomeButtonReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mFinishDrawingReceiver = new FinishDrawingReceiver();
        mApp.registerReceiver(mFinishDrawingReceiver, new IntentFilter(App.ACTION_DRAWING_FINISHED));
        mVolumeChangedReceiver = new VolumeChangedReceiver();
        mApp.registerReceiver(mVolumeChangedReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    /**
     * 実際の処理を行うメソッド
     */
    private void doMainProcess() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Any other launch type falls through and does nothing.
        mLaunchType = (TYPE) mIntent.getSerializableExtra(App.EXTRA_LAUNCH_TYPE);

        // 発信
        if (mLaunchType == TYPE.CALL) {
            // A CALL start is ignored while a call is being set up or is running.
            if (!inCallProcessing && !inConversation) {
                doCallPreProcess();
            }

            // 着信
        } else if (mLaunchType == TYPE.ANSWER) {
            // An ANSWER start is handled even during outgoing setup, but not during a
            // conversation.
            if (!inConversation) {
                doAnswerProcess();
            }
        }
    }

    /**
     * 発信前処理を行うメソッド
     */
    private void doCallPreProcess() {
        String jid = mIntent.getStringExtra(App.EXTRA_USER);

        // 発着信中の場合には相手が違えば無視する。
        if (!TextUtils.isEmpty(sTargetJID) && !sTargetJID.equals(UserUtil.parseJid(jid))) {
            return;
        }
        // Stored normalized, so a repeated start for the same user passes the check above; the
        // first start sets it.
        sTargetJID = UserUtil.parseJid(jid);

        Logger.dbg(TAG, "TargetJID : " + sTargetJID);

        // The nickname is resolved before setUserInfo posts it to the view and before the confirm
        // view is shown.
        mTargetNickname = new NameManager(getApplicationContext()).getPriorityName(sTargetJID);
        setUserInfo();
        showCallConfirm(getString(R.string.msg_info_normal_freecall_dialog_confirmcall));
    }

    /**
     * 発信を行うメソッド
     */
    private void doCallProcess() {
        // Sends three independent requests. Each callback reports once to pendingConnect with a
        // priority (user property 3, availability 1, purchase 2), and only the third report
        // decides whether to create the call or show the best alert.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Set before the network check, so a failed check still blocks new CALL starts.
        inCallProcessing = true;
        if (!mApp.isNetworkAvailable()) {
            showAlert(getString(R.string.msg_networkDisconnected));
            return;
        }
        // 相手がキャパを持っているか
        PhoneStateTask.taskGetCallUserProperty(mApp, sTargetJID, getGetCallUserProperty());
        // 利用可能であるか
        PhoneStateTask.taskGetPhoneAvailable(mApp, mPhoneUseType, "1", getPhoneAvailable());
        // 購入済みか
        PhoneStateTask.taskGetPhonePurchased(mApp, mPhoneUseType, "1", getPhonePurchased());
    }

    /**
     * 着信プッシュを受信した際に行う処理
     */
    private void doAnswerProcess() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Counted before any check, so a blocked caller or a later 4041 reply still sees this push
        // in the count.
        answerProcessCnt++;
        Logger.dbg(TAG, "incoming phone to me");
        // 残っている発着信情報を削除
        resetLastCallSipStatus();

        // 着信処理
        PushReceiveCallState receiveCallState = new Gson().fromJson(mIntent.getStringExtra(App.EXTRA_BODY), PushReceiveCallState.class);
        // The push body is JSON mapped to PushReceiveCallState, and its sender becomes the target
        // JID.
        String targetJid = UserUtil.parseJid(receiveCallState.sender_username);
        Logger.dbg(TAG, "TargetJID : " + targetJid);
        mViewNormalPhone.setEndButtonEnabled(true);

        String userName = UserUtil.parseUsername(targetJid);
        // Calls from blocked users are dropped at once. The nickname is resolved first, so the
        // status update in onDestroy has a name to use.
        if (BlockManager.getInstance(getApplicationContext()).isBlocked(userName)) {
            mTargetNickname = new NameManager(getApplicationContext()).getPriorityName(targetJid);
            stopSelf();
            return;
        }

        // The pushed call state is kept both in mPhoneParams and in the app, so a later
        // resetLastCallSipStatus sees its call id.
        mPhoneParams.copyCallState(receiveCallState);
        mApp.saveCallState(mPhoneParams.getCallState());

        // SIP未登録の場合は KeepHandler で着信の生存確認を行う
        if (!isRegistering) {
            // While the SIP phone is not registering, one server query decides whether the pushed
            // call is still live before the phone starts; see WHAT_ONESHOT_CONFIRM_ALIVE.
            Message message = new Message();
            message.what = KeepHandler.WHAT_ONESHOT_CONFIRM_ALIVE;
            Bundle data = new Bundle();
            data.putLong(KeepHandler.BUNDLE_KEY_CALL_ID, receiveCallState.call_id);
            data.putString(KeepHandler.BUNDLE_KEY_TARGET_JID, targetJid);
            message.setData(data);
            mKeepHandler.sendMessage(message);
        }
    }

    /**
     * 画面がスリープ状態か否かの判定を行う。
     * APIバージョンによって使用するメソッドが異なる場合
     * 自動判断を行う
     *
     * @return trueの場合は 画面が表示中
     */
    private boolean isScreenOn() {

        // isInteractive exists from API 20 (KITKAT_WATCH); older versions fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return mPowerManager.isInteractive();
        } else {
            return mPowerManager.isScreenOn();
        }
    }

    /**
     * スリープ状態だった場合に画面を表示する処理
     */
    private void doScreenOn() {
        if (!isScreenOn()) {
            // The wake lock is made once and then reused; onDestroy releases it if it is held.
            if (mWakeLock == null) {
                mWakeLock = mPowerManager.newWakeLock(268435466, "PHONE_TAG");
            }
            final PowerManager.WakeLock wakeLock = mWakeLock;
            // The lock is acquired after 500 ms, and only if the service is still running and the
            // lock is not already held, so a quick stop leaves it unacquired.
            mMainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (wakeLock != null && isRunning && !wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }
            }, 500);
        }
    }

    /**
     * WindowManagerに追加するViewのLayoutParams
     *
     * @return LayoutParams
     */
    private LayoutParams createWindowManagerLp() {
        // A fixed overlay window of 1024 by 1024 pixels.
        LayoutParams lp = new LayoutParams(1024, 1024);

        lp.type = LayoutParams.TYPE_SYSTEM_ERROR;
        // Not focusable, so key input stays with the window behind. Not touch modal, so touches
        // outside the view reach other windows. The layout flags let the window cover the screen
        // and decor areas.
        lp.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        lp.format = PixelFormat.TRANSLUCENT;

        return lp;
    }

    /**
     * ユーザーのアイコン等を設定するメソッド
     */
    private void setUserInfo() {
        // Runs only when a person row exists for this account and target; the photo lookup and all
        // view changes happen later on the main thread.
        DbHelper helper = DbHelper.getInstance(getApplicationContext());
        final SQLiteDatabase db = helper.getReadableDatabase();

        if (DbPerson.findWoPhotoByUser(db, mApp.getAID(), sTargetJID) != null) {
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    mViewNormalPhone.setUserDefault(sTargetJID);
                    mViewNormalPhone.setName(mTargetNickname);

                    // A recycled bitmap cannot be drawn, so it is skipped and the default image
                    // set above stays.
                    Bitmap bmp = DbPerson.findPhoto2ByUser(db, mApp.getAID(), sTargetJID);
                    if (bmp != null && !bmp.isRecycled()) {
                        mViewNormalPhone.setPhoto(bmp);
                    }
                }
            });
        }
    }

    /**
     * 通話処理を開始するメソッド
     */
    private void startTimer() {
        // Only one timer exists; a second call while it runs does nothing.
        if (mTimer == null) {
            mTimer = new Timer();
            // Ticks at a fixed rate, starting at 0 ms and then every 1000 ms, with each tick
            // posted to the main thread. The time is shown before it is incremented, so the
            // display reads 00:00, then 00:01, and so on.
            mTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mViewNormalPhone.setMessage(formatTime(mCallingTime));
                            // Each tick marks the call as successful and saves the current
                            // duration into the chat message, so the stored talking time follows
                            // the call second by second.
                            mMessageStatus = MESSAGE_STATUS.SUCCESS_END;
                            updatePhoneStatus(mCallId, sTargetJID);
                            mCallingTime++;
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * 通話処理を停止するメソッド
     */
    private void stopTimer() {
        if (mTimer != null) {
            // cancel stops further ticks and purge drops cancelled tasks; setting the field to
            // null lets startTimer create a new timer.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * 通話時間の表示文字列を作成するメソッド
     *
     * @param time 通話時間(秒)
     * @return MM:SS形式
     */
    private static String formatTime(int time) {
        // Example: 125 s gives minute 2 and second 5, shown as 02:05. 3725 s gives hour 1, minute
        // 125 / 60 = 2 and second 5, shown as 01:02:05.
        if (time < 3600) {
            // The shared static calendar is cleared so fields from the previous call do not leak
            // into the result.
            mCalendar.clear();
            mCalendar.set(Calendar.MINUTE, time / 60);
            mCalendar.set(Calendar.SECOND, time % 60);

            return sMinuteFormat.format(mCalendar.getTime());
        } else {
            mCalendar.clear();
            mCalendar.set(Calendar.HOUR_OF_DAY, time / 3600);
            mCalendar.set(Calendar.MINUTE, time % 3600 / 60);
            mCalendar.set(Calendar.SECOND, time % 3600 % 60);

            return sHourFormat.format(mCalendar.getTime());
        }
    }

    /**
     * 発着信確認画面を表示するメソッド
     *
     * @param message 表示メッセージ
     */
    private void showCallConfirm(final String message) {
        // The mode is recorded at once, while the view change runs later on the main thread.
        sViewMode = ViewMode.CONFIRM;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mViewNormalPhone.changeDisplayMode(ViewMode.CONFIRM);

                if (!TextUtils.isEmpty(message)) {
                    mViewNormalPhone.setMessage(message);
                }

                // The view is attached only if it is not attached yet and the service is still
                // running; if the service stopped before the post ran, nothing is added.
                if (!isViewOnDisplay) {
                    if (isRunning) {
                        mWindowManager.addView(mViewNormalPhone, mLayoutParams);
                    } else {
                        return;
                    }
                    isViewOnDisplay = true;
                }
            }
        });
    }

    /**
     * 通話画面を表示するメソッド
     *
     * @param message 表示メッセージ
     */
    private void showConversation(final String message) {
        // Add errors are caught, so the posted runnable still finishes and marks the view as
        // displayed.
        sViewMode = ViewMode.CONVERSATION;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mViewNormalPhone.changeDisplayMode(ViewMode.CONVERSATION);

                if (!TextUtils.isEmpty(message)) {
                    mViewNormalPhone.setMessage(message);
                }

                if (!isViewOnDisplay) {
                    if (isRunning) {
                        try {
                            mWindowManager.addView(mViewNormalPhone, mLayoutParams);
                        } catch (IllegalArgumentException e) {
                            // 追加に失敗しても処理を続ける
                        } catch (IllegalStateException e) {
                            // 追加に失敗しても処理を続ける
                        }
                    } else {
                        return;
                    }
                    isViewOnDisplay = true;
                }
            }
        });
    }

    /**
     * 着信画面を表示するメソッド
     *
     * @param message 表示メッセージ
     */
    private void showAnswer(final String message) {

        // While a drawing screen is in front, the answer view is not shown; the flag lets
        // FinishDrawingReceiver call this again once drawing ends.
        if (PainterActivity.isForeGround || DrawFragment.isForeGround) {
            isPendingDisplayView = true;
        } else {

            // The screen is woken first so the incoming call view is visible on a sleeping device.
            if (!isScreenOn()) {
                doScreenOn();
            }

            sViewMode = ViewMode.ANSWER;

            mMainHandler.post(new Runnable() {

                @Override
                public void run() {

                    mViewNormalPhone.changeDisplayMode(ViewMode.ANSWER);

                    if (!TextUtils.isEmpty(message)) {
                        mViewNormalPhone.setMessage(message);
                    }

                    if (!isViewOnDisplay) {
                        if (isRunning) {
                            try {
                                mWindowManager.addView(mViewNormalPhone, mLayoutParams);
                            } catch (IllegalArgumentException e) {
                                // 追加に失敗しても処理を続ける
                            } catch (IllegalStateException e) {
                                // 追加に失敗しても処理を続ける
                            }
                            isViewOnDisplay = true;
                        } else {
                            return;
                        }
                    }
                }
            });
        }
    }

    /**
     * 発信確認結果からの流れ処理
     *
     * @param alertPriority 表示優先度(小さいほど優先)
     * @param alertMessage  表示するアラート文言
     */
    private void pendingConnect(int alertPriority, String alertMessage) {
        // Each result adds one. With three results per outgoing attempt, the count that equals the
        // ready count of 3 belongs to the last result.
        int count = phoneReadyCnt.incrementAndGet();

        // Keeps only the highest-priority message. Example: purchase fails first (2), then
        // availability fails (1), then the property check succeeds (3, null). The availability
        // message is kept and shown on the third result.
        if (!TextUtils.isEmpty(alertMessage)
                && connectingShowAlertPriority > alertPriority) {
            connectingShowAlertMessage = alertMessage;
            connectingShowAlertPriority = alertPriority;
        }

        // If no result gave a message, the third result creates the call on the server, and
        // getPostCall continues from there.
        if (TextUtils.isEmpty(connectingShowAlertMessage)) {

            if ((mPhoneUseType == PHONE_USETYPE_NORMAL && count == PHONE_NORMAL_READY_COUNT)
                    || (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA && count == PHONE_FRIEND_PLAZA_READY_COUNT)) {
                if (sTargetJID != null) {
                    PhoneStateTask.taskCreateCallState(mApp, sTargetJID, "normal", getPostCall());
                }
            }
        } else {
            if ((mPhoneUseType == PHONE_USETYPE_NORMAL && count == PHONE_NORMAL_READY_COUNT)
                    || (mPhoneUseType == PHONE_USETYPE_FRIEND_PLAZA && count == PHONE_FRIEND_PLAZA_READY_COUNT)) {
                showAlert(connectingShowAlertMessage);
            }
        }
    }

    /**
     * アラートを表示するメソッド
     *
     * @param {@link String} message 表示メッセージ
     */
    private void showAlert(final String message) {
        // Alert text goes through setAlertMessage rather than setMessage.
        sViewMode = ViewMode.ALERT;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                mViewNormalPhone.changeDisplayMode(ViewMode.ALERT);
                if (!TextUtils.isEmpty(message)) {
                    mViewNormalPhone.setAlertMessage(message);
                }
                if (!isViewOnDisplay) {
                    if (isRunning) {
                        try {
                            mWindowManager.addView(mViewNormalPhone, mLayoutParams);
                        } catch (IllegalArgumentException e) {
                            // 追加に失敗しても処理を続ける
                        } catch (IllegalStateException e) {
                            // 追加に失敗しても処理を続ける
                        }
                    } else {
                        return;
                    }
                    isViewOnDisplay = true;
                }
            }
        });
    }

    /**
     * 近接センサーロック画面を表示するメソッド
     */
    private void showProximityLock() {
        // Attaches the view if needed so the proximity cover can show, then switches the view to
        // its proximity layout.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!isViewOnDisplay) {
                    if (isRunning) {
                        try {
                            mWindowManager.addView(mViewNormalPhone, mLayoutParams);
                        } catch (IllegalArgumentException e) {
                            // 追加に失敗しても処理を続ける
                        } catch (IllegalStateException e) {
                            // 追加に失敗しても処理を続ける
                        }
                    }
                }
                mViewNormalPhone.showProximityLayout();
            }
        });
    }

    /**
     * 近接センサーロック画面を消すメソッド
     */
    private void hideProximityLock() {
        // Turns the proximity cover off on the main thread, matching showProximityLock.
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!isViewOnDisplay) {
                    if (isRunning) {
                        try {
                            mWindowManager.removeView(mViewNormalPhone);
                        } catch (IllegalArgumentException e) {
                            // 削除に失敗しても処理を続ける
                        } catch (IllegalStateException e) {
                            // 削除に失敗しても処理を続ける
                        }
                    }
                }
                mViewNormalPhone.hideProximityLayout();
            }
        });
    }

    /**
     * 電話SDKを初期化して起動するメソッド
     *
     * @param sip targetのsip
     */
    private void initPhoneSDK(String sip) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Both ring sounds point at the same raw resource in this app package.
        String pkg = mApp.getPackageName();
        Uri phoneSound = Uri.parse("android.resource://" + pkg + "/" + R.raw.phone_ring);
        Uri messageSound = Uri.parse("android.resource://" + pkg + "/" + R.raw.phone_ring);

        // If onNoCall already marked the previous session as ending, that session is closed before
        // a new one starts; closePhone also clears isCallEnd.
        if (isCallEnd) {
            closePhone();
        }

        // Starts the one-second keep-alive loop and asks the server to register the SIP state for
        // the current call.
        mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_KEEP_ALIVE);
        mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_SIP_REGIST);
        // The error flags belong to one session, so they are cleared before the new listener can
        // set them.
        isErrorDialFinish = false;
        isErrorCallFinish = false;

        // The target SIP decides whether onNoCall schedules a dial: outgoing calls pass the
        // callee's id, and the incoming path passes an empty string.
        mPrimusListener = getNormalTalkListener(sip);
        mApp.initPhone(mPrimusListener);

        String subject = mApp.getString(R.string.com_appName);

        // Starts the phone with settings built from the saved call state's SIP data, the app name
        // as subject, and the two sounds.
        mApp.getPhoneHelper().startPhone(mPhoneParams.getCallState().sip.convertPhoneSetting(subject, phoneSound, messageSound));
    }

    /**
     * 通話処理を終了するメソッド
     */
    public void closePhone() {
        // Each step below is guarded, so repeat calls only repeat the server request, and only
        // while a call id is saved.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        isCallEnd = false;
        Logger.dbg(TAG, "isRegistering: " + isRegistering);
        // Only a registering phone is closed, and the flag is cleared first.
        if (isRegistering) {
            isRegistering = false;
            mApp.closePhone();
        }
        CallState lastCallState = mApp.getCallState();
        // A saved call id means the server still holds SIP state for it, so that state is
        // requested with both flags false.
        if (lastCallState.call_id > 0) {
            PhoneStateTask.taskRequestSipState(mApp, null, lastCallState, false, false, null);
        }
        mKeepHandler.removeMessages(KeepHandler.WHAT_DIAL_TRY);
        // The receiver was registered in onCalling; it is unregistered here so each connected call
        // registers a fresh one.
        if (mHeadSetReceiver != null) {
            mApp.unregisterReceiver(mHeadSetReceiver);
            mHeadSetReceiver = null;
        }
    }

    /**
     * アプリが残っている場合に、残っている発着信情報を削除するメソッド
     */
    private void resetLastCallSipStatus() {
        // Does nothing unless a call id above 0 is saved; otherwise it closes the phone and clears
        // the params, which can still be null during initialize.
        if (mApp.getCallState().call_id > 0) {
            // 発着信情報がある場合は削除
            Logger.dbg(TAG, "sip.call_id clear");
            closePhone();
            if (mPhoneParams != null) {
                mPhoneParams.clear();
            }
        }
    }

    /**
     * スピーカーフォンの有効/無効を切り替えるメソッド
     *
     * @param isHandsFree trueにするとスピーカーフォンを有効にする
     */
    public void setHandsFree(boolean isHandsFree) {
        // Speaker routing goes through the helper's audio controller; the speaker button, onNoCall
        // and headset connection all use it.
        mApp.getPhoneHelper().getAudioControler().setHandsFree(isHandsFree);
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when it closes system
     * dialogs, for example on the home key.
     */
    public class HomeButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.dbg(TAG, "HomeButtonReceiver#onReceive");
            if (isViewOnDisplay) {
                // The answer view stays, so an incoming call can still be taken. Other modes are
                // hidden, and a still-unconfirmed outgoing call also ends the service.
                if (mViewNormalPhone.getViewMode() != ViewMode.ANSWER) {
                    mWindowManager.removeView(mViewNormalPhone);
                    isViewOnDisplay = false;
                    if (mViewNormalPhone.getViewMode() == ViewMode.CONFIRM) {
                        stopSelf();
                    }
                }
            }

        }

    }

    /**
     * Shows the answer view that showAnswer deferred, once the drawing screen finishes.
     */
    public class FinishDrawingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.dbg(TAG, "FinishDrawingReceiver#onReceive");
            if (isPendingDisplayView) {
                showAnswer(getString(R.string.msg_info_freecall_incoming));
            }

        }

    }

    /**
     * Copies each system volume change into the phone's audio stream when the two differ, using
     * the stream value from the broadcast extras.
     */
    public class VolumeChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int nowPhoneVolume = mApp.getPhoneHelper().getAudioControler().getStreamVolume();
            int setPhoneVolume = (Integer) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");

            if (nowPhoneVolume != setPhoneVolume) {
                Logger.dbg(TAG, "set stream volume = " + setPhoneVolume);
                mApp.getPhoneHelper().getAudioControler().setStreamVolume(setPhoneVolume, 0);
            }

        }

    }

    @Override
    public void onMuteButtonClick(boolean isMute) {
        Logger.dbg(TAG, "#onMuteButtonClick set Volume Mute is " + isMute);

        mApp.getPhoneHelper().mute(isMute);
    }

    @Override
    public void onSpeakerButtonClick(boolean isHandsFree) {
        setHandsFree(isHandsFree);
    }

    @Override
    public void onRejectButtonClick() {
        // Each dismiss button closes one pending incoming push, and the count is not lowered below
        // 0.
        if (answerProcessCnt > 0) {
            answerProcessCnt--;
        }

        removePhoneView();
        // CANCEL is set before hangup, so the status written later records a cancel rather than a
        // missed call or no response.
        mMessageStatus = MESSAGE_STATUS.CANCEL;
        mApp.getPhoneHelper().hangup();
    }

    @Override
    public void onAnswerButtonClick() {
        // Answering switches to the conversation view at once; the timer starts only when
        // onCalling reports the connection.
        mApp.getPhoneHelper().answer();

        showConversation(null);
    }

    @Override
    public void onEndButtonClick() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (answerProcessCnt > 0) {
            answerProcessCnt--;
        }

        removePhoneView();
        mApp.getPhoneHelper().hangup();

        // Polling stops now so a poll reply cannot race the deletion below.
        mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);

        // Before the call connects, if a server call id exists, that call is deleted;
        // getDeleteCall then removes the SIP state and stops the service. Once connected, the
        // hangup above ends the call through onCallEnd.
        if (!inConversation && mCallId != 0) {
            mMessageStatus = MESSAGE_STATUS.CANCEL;
            PhoneStateTask.taskDeleteCallState(mApp, String.valueOf(mCallId), getDeleteCall());
        }
    }

    @Override
    public void onOkButtonClick() {
        if (answerProcessCnt > 0) {
            answerProcessCnt--;
        }

        removePhoneView();

        // OK closes the alert and ends the service.
        stopSelf();
    }

    @Override
    public void onCallButtonClick() {
        // Disabled first so a second tap cannot start another round of pre-call checks.
        mViewNormalPhone.setCallButtonEnabled(false);
        showCallConfirm(getString(R.string.msg_info_freecall_prepareing));
        doCallProcess();
    }

    @Override
    public void onCallCancelButtonClick() {
        removePhoneView();

        stopSelf();
    }

    @Override
    public void onCloseButtonClick() {
        if (answerProcessCnt > 0) {
            answerProcessCnt--;
        }

        // Only hides the view; the service and any call keep running.
        removePhoneView();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of 0 is treated as the sensor being covered.
            if (event.values[0] == 0) {
                // かざされた時の処理
                showProximityLock();
            } else {
                // 離された時の処理
                hideProximityLock();
            }
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Reports priority 3 to pendingConnect. A body without a code key is a success; the first
     * member's normal flag says whether the callee supports this call, and if it is false the
     * saved call state is also reset.
     */
    private ApiFinishCallback getGetCallUserProperty() {
        return new ApiFinishCallback() {

            @Override
            public void callback(String json) {
                Logger.dbg(TAG, "getGetCallUserProperty result: " + json);
                if (!isRunning) {
                    return;
                }

                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        if (!jsonObject.has("code")) {
                            mCallUserProp = new Gson().fromJson(jsonObject.getString("members"), CallUserProp[].class);
                            if (mCallUserProp != null) {
                                if (!mCallUserProp[0].normal) {
                                    pendingConnect(3, getString(R.string.msg_info_freecall_version));
                                    resetLastCallSipStatus();
                                } else {
                                    pendingConnect(3, null);
                                }
                            }
                        } else {
                            pendingConnect(3, getString(R.string.msg_info_freecall_finished_error_shutdown));
                        }
                    } catch (JSONException e) {
                        pendingConnect(3, getString(R.string.msg_info_freecall_finished_error_shutdown));
                    }
                }
            }
        };
    }

    /**
     * Result of creating the call. On success it stores the call id and state, posts the
     * ongoing-call notification, looks up the callee's SIP id by username, and starts the SIP
     * phone with it.
     */
    private ApiFinishCallback getPostCall() {
        return new ApiFinishCallback() {

            @Override
            public void callback(String json) {
                Logger.dbg(TAG, "getPostCall result: " + json);
                if (!isRunning) {
                    return;
                }

                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        if (!jsonObject.has("code")) {
                            CallState callState = new Gson().fromJson(json, CallState.class);
                            if (callState != null) {
                                mCallId = callState.call_id;
                                String notiBody = getString(R.string.msg_info_sentFreeCall, mTargetNickname);
                                Intents.sendNotification(mApp, notiBody, mApp.getString(R.string.com_appName), notiBody, false, false, 1001, Intents.PENDING_TYPE.PHONE_SERVICE,
                                        ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"));
                                mPhoneParams.setCallState(callState);
                                mApp.saveCallState(callState);
                                if (sTargetJID != null) {
                                    mTargetSIP = callState.getCallUser(UserUtil.parseUsername(sTargetJID)).sip_id;
                                    initPhoneSDK(mTargetSIP);
                                }
                            } else {
                                showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                                Logger.dbg(TAG, "state is Null");
                            }
                        } else {
                            // An error code is explained with the callee's flags. Incoming off
                            // shows the denied alert and sets NOT_INCOMING, busy shows the busy
                            // alert, and otherwise the service stops unless a conversation is
                            // running.
                            if (!mCallUserProp[0].incoming) {
                                mMessageStatus = MESSAGE_STATUS.NOT_INCOMING;
                                showAlert(getString(R.string.msg_info_denied_incomng, mTargetNickname));
                                resetLastCallSipStatus();
                            } else if (mCallUserProp[0].busy) {
                                showAlert(getString(R.string.msg_info_freecall_busy, mTargetNickname));
                                resetLastCallSipStatus();
                            } else {
                                if (inConversation) {
                                    showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                                } else {
                                    stopSelf();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // An unreadable reply shows an alert during a conversation; otherwise the
                        // service simply stops.
                        if (inConversation) {
                            showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                        } else {
                            stopSelf();
                        }
                    }
                }
            }
        };
    }

    /**
     * Result of deleting the call after a cancel: success drops the SIP state and stops the
     * service, and a reply with a code leaves things as they are.
     */
    private ApiFinishCallback getDeleteCall() {
        return new ApiFinishCallback() {

            @Override
            public void callback(String json) {
                Logger.dbg(TAG, "getDeleteCall result: " + json);
                if (!isRunning) {
                    return;
                }

                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);

                        if (!jsonObject.has("code")) {
                            mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_SIP_REMOVE);
                            stopSelf();
                        }
                    } catch (JSONException e) {
                        if (inConversation) {
                            showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                        } else {
                            stopSelf();
                        }
                    }
                }
            }
        };
    }

    /**
     * 利用可否の確認結果を受け取るコールバック
     */
    private ApiFinishCallback getPhoneAvailable() {
        return new ApiFinishCallback() {

            @Override
            public void callback(String json) {
                if (!isRunning || TextUtils.isEmpty(json)) {
                    return;
                }

                try {
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.getInt("http_status") == 200) {
                            if (jsonObject.getBoolean("result")) {
                                pendingConnect(1, null);
                            } else {
                                pendingConnect(1, getString(R.string.msg_err_phone_out_of_service));
                            }
                        } else {
                            pendingConnect(1, getString(R.string.msg_info_freecall_finished_error_shutdown));
                        }
                    } else {
                        pendingConnect(1, getString(R.string.msg_info_freecall_finished_error_shutdown));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pendingConnect(1, getString(R.string.msg_info_freecall_finished_error_shutdown));
                }
            }
        };
    }

    /**
     * 購入済み確認通知
     */
    private ApiFinishCallback getPhonePurchased() {
        return new ApiFinishCallback() {

            @Override
            public void callback(String json) {
                if (!isRunning || TextUtils.isEmpty(json)) {
                    return;
                }

                try {
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.getInt("http_status") == 200) {
                            if (jsonObject.getBoolean("result")) {
                                pendingConnect(2, null);
                            } else {
                                pendingConnect(2, getString(R.string.msg_err_not_yet_purchased));
                            }
                        } else {
                            pendingConnect(2, getString(R.string.msg_info_freecall_finished_error_shutdown));
                        }
                    } else {
                        pendingConnect(2, getString(R.string.msg_info_freecall_finished_error_shutdown));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pendingConnect(2, getString(R.string.msg_info_freecall_finished_error_shutdown));
                }
            }
        };
    }

    /**
     * 通話状態の確認とSIP登録状態の更新を行うハンドラ
     */
    private class KeepHandler extends Handler {

        /**
         * Message kinds: one server check for a pushed call, a repeating keep-alive poll, SIP
         * state register and remove requests, and a delayed dial retry.
         */
        static final public int WHAT_ONESHOT_CONFIRM_ALIVE = 0;
        static final public int WHAT_KEEP_ALIVE = 1;
        static final public int WHAT_SIP_REGIST = 2;
        static final public int WHAT_SIP_REMOVE = 3;
        static final public String BUNDLE_KEY_CALL_ID = "BUNDLE_KEY_CALL_ID";
        static final public String BUNDLE_KEY_TARGET_JID = "BUNDLE_KEY_TARGET_JID";
        public static final int WHAT_DIAL_TRY = 4;

        /**
         * Delay in milliseconds before a dial retry and between retries.
         */
        static final public int DIAL_RETRY_INTERVAL = 1000;

        @Override
        public void handleMessage(Message msg) {

            Logger.dbg(TAG, "KeepHandler what: " + msg.what);
            switch (msg.what) {

                // Asks the server about the pushed call id and target user before any SIP phone is
                // started.
                case WHAT_ONESHOT_CONFIRM_ALIVE:
                    Bundle bundle = msg.getData();
                    final long callIdKeepAlive = bundle.getLong(BUNDLE_KEY_CALL_ID);
                    final String targetJid = bundle.getString(BUNDLE_KEY_TARGET_JID);
                    PhoneStateTask.taskKeepAlive(mApp, callIdKeepAlive, UserUtil.parseUsername(targetJid), new ApiFinishCallback() {
                        @Override
                        public void callback(String json) {
                            if (!isRunning) {
                                return;
                            }
                            if (!TextUtils.isEmpty(json)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);

                                    // No code means the reply names the live call. If it is
                                    // connected and not cancelled, its id and caller become the
                                    // current call, and the phone starts with an empty target SIP,
                                    // so no dial retry is scheduled. Otherwise the ids are kept
                                    // for the status update and the service stops.
                                    if (!jsonObject.has("code")) {
                                        Long remoteCallId = jsonObject.getLong("call_id");
                                        String username = jsonObject.getString("username");
                                        String remoteJid = UserUtil.parseJid(username);

                                        NameManager mNameManager = new NameManager(getApplicationContext());
                                        mTargetNickname = mNameManager.getPriorityName(remoteJid);
                                        if (jsonObject.getBoolean("is_connect") && !jsonObject.getBoolean("is_cancel")) {
                                            mCallId = remoteCallId;
                                            sTargetJID = remoteJid;
                                            setUserInfo();
                                            initPhoneSDK("");
                                        } else {
                                            mCallId = remoteCallId;
                                            sTargetJID = remoteJid;
                                            stopSelf();
                                        }
                                    } else {
                                        // With code 4041 and one pending push, the service ends
                                        // for that call. With two or more, only that call's
                                        // message is updated and the count drops, so the service
                                        // keeps waiting for the newer push; for example, a count
                                        // of 2 becomes 1.
                                        if (jsonObject.getLong("code") == 4041) {

                                            mTargetNickname = mNameManager.getPriorityName(targetJid);
                                            if (answerProcessCnt < 2) {
                                                mCallId = callIdKeepAlive;
                                                sTargetJID = targetJid;
                                                stopSelf();
                                            } else {
                                                updatePhoneStatus(callIdKeepAlive, targetJid);
                                                answerProcessCnt--;
                                            }
                                        } else {
                                            // Any other code stops the service.
                                            stopSelf();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    break;

                // Polls the server about mCallId once per second while the call is being set up or
                // is running.
                case WHAT_KEEP_ALIVE:
                    PhoneStateTask.taskKeepAlive(mApp, mCallId, UserUtil.parseUsername(sTargetJID), new ApiFinishCallback() {
                        @Override
                        public void callback(String json) {
                            Logger.dbg(TAG, "taskKeepAlive result: " + json);

                            if (isRunning && !TextUtils.isEmpty(json)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);

                                    if (!jsonObject.has("code")) {
                                        // Not connected or cancelled: polling stops, SUCCESS_END
                                        // is recorded if talking or MISSED_CALL for an unanswered
                                        // incoming call. Then a registering phone is hung up so
                                        // onCallEnd finishes; otherwise the service stops at once.
                                        if (!jsonObject.getBoolean("is_connect") || jsonObject.getBoolean("is_cancel")) {
                                            removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
                                            if (inConversation) {
                                                mMessageStatus = MESSAGE_STATUS.SUCCESS_END;
                                            } else {
                                                if (mLaunchType == TYPE.ANSWER) {
                                                    mMessageStatus = MESSAGE_STATUS.MISSED_CALL;
                                                }
                                            }
                                            if (isRegistering) {
                                                mApp.getPhoneHelper().hangup();
                                            } else {
                                                stopSelf();
                                            }
                                        }
                                    } else {
                                        // An error reply stops polling; it shows an alert during a
                                        // conversation and otherwise stops the service.
                                        mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
                                        if (inConversation) {
                                            showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                                        } else {
                                            stopSelf();
                                        }
                                    }
                                } catch (Exception e) {
                                    mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
                                    if (inConversation) {
                                        showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                                    } else {
                                        stopSelf();
                                    }
                                }
                            } else {
                                // If the service is not running or the reply is empty, polling
                                // stops.
                                removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
                            }
                        }
                    });
                    // The next poll is queued before the reply arrives; the callback's
                    // removeMessages is what ends the loop.
                    sendEmptyMessageDelayed(KeepHandler.WHAT_KEEP_ALIVE, 1000);
                    break;

                case WHAT_SIP_REGIST:
                    // Registers the SIP state of the current call on the server; initPhoneSDK
                    // sends this.
                    PhoneStateTask.taskRequestSipState(mApp, null, mPhoneParams.getCallState(), true, true, null);
                    break;

                case WHAT_SIP_REMOVE:
                    // Releases that SIP state; sent after a call ends or a cancel is confirmed.
                    PhoneStateTask.taskRequestSipState(mApp, null, mPhoneParams.getCallState(), false, false, null);
                    break;

                case WHAT_DIAL_TRY:
                    // msg.obj holds the target SIP id from onNoCall.
                    final String forDial = msg.obj.toString();
                    final Message keepMsg = new Message();
                    // The looper recycles msg after handleMessage returns, so a copy is what gets
                    // queued again.
                    keepMsg.copyFrom(msg);
                    // Checks the SIP state of the current call before dialing the stored SIP id.
                    PhoneStateTask.taskGetSipState(mApp, null, mPhoneParams.getCallState(), false, false, new ApiFinishCallback() {
                        @Override
                        public void callback(String json) {
                            if (!isRunning) {
                                return;
                            }
                            if (!TextUtils.isEmpty(json) && hasMessages(KeepHandler.WHAT_DIAL_TRY)) {
                                removeMessages(KeepHandler.WHAT_DIAL_TRY);

                                mApp.getPhoneHelper().dial(forDial);
                            }
                        }
                    });
                    // An empty or failed lookup never reaches the callback, so the retry is queued
                    // here. Only a response that still finds it queued dials, and drops it.
                    sendMessageDelayed(keepMsg, DIAL_RETRY_INTERVAL);
                    break;
            }
        }
    }

    /**
     * 指定ユーザーと通話処理中か判定する
     *
     * @param jid 判定するユーザーのJID
     * @return 通話処理中の場合true
     */
    public static boolean isInConversation(String jid) {
        // True only while the service runs and the given JID, once normalized, equals the current
        // target; empty input gives false.
        return isRunning && !TextUtils.isEmpty(jid) && UserUtil.parseJid(jid).equals(sTargetJID);
    }

    /**
     * Normalized JID of the current target, or null when idle or after onDestroy.
     */
    public static String getTargetUserJID() {
        return sTargetJID;
    }

    /**
     * Target SIP id for dial retries. getNormalTalkListener sets it and onDialing clears it, so
     * only the first onNoCall of an outgoing call schedules a dial.
     */
    private String mTargetSIP;

    /**
     * Builds the phone helper listener that turns SIP events into view changes, sounds, timers and
     * the final result; it also records the target SIP id.
     */
    private PrimusPhoneHelper.PrimusPhoneListener getNormalTalkListener(String targetSip) {
        mTargetSIP = targetSip;
        return new PrimusPhoneHelper.PrimusPhoneListener() {

            @Override
            public void onInComing(String call) {
                Logger.dbg(TAG, "Listener: onInComing: " + call);
                // Incoming call: notification 1001, audio focus, the ringtone, and the answer
                // view, which may be deferred behind a drawing screen.
                String msgWait = getString(R.string.msg_info_normal_freecall_push_receivecall, mTargetNickname);
                Intents.sendNotification(mApp, msgWait, mApp.getString(R.string.com_appName), msgWait, false, false, 1001, Intents.PENDING_TYPE.PHONE_SERVICE,
                        ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"));

                mApp.getPhoneHelper().getAudioControler().focusGain(null);

                mApp.getPhoneHelper().startRing(null, 0, false);

                showAnswer(getString(R.string.msg_info_freecall_incoming));
            }

            @Override
            public void onHold(String call) {
                Logger.dbg(TAG, "Listener: onHold");
            }

            @Override
            public void onDisconnect() {
                Logger.dbg(TAG, "Listener: onDisconnect");
                // A disconnect from the helper is turned into a hangup, which leads on to
                // onCallEnd.
                mApp.getPhoneHelper().hangup();
            }

            @Override
            public void onDialing(String call) {
                Logger.dbg(TAG, "Listener: onDialing");
                // Dialing has begun, so a later onNoCall must not queue another dial.
                mTargetSIP = "";

                showConversation(getString(R.string.msg_info_freecall_dialing));
                mApp.getPhoneHelper().getAudioControler().focusGain(null);

                mApp.getPhoneHelper().startRing(null, 0, true);

                mViewNormalPhone.setEndButtonEnabled(true);
            }

            @Override
            public void onCalling(String call) {
                Logger.dbg(TAG, "Listener: onCalling: " + call);

                // The headset receiver lives from connection until closePhone.
                mHeadSetReceiver = DeviceConnectedReceiver.getHeadSetConnectedReceiver(getHeadSetCallback());
                mApp.registerReceiver(mHeadSetReceiver, DeviceConnectedReceiver.getHeadSetFilter());

                mApp.getPhoneHelper().stopRing();

                mApp.getPhoneHelper().startInCalling(null, 0, null);
                // Marks the call as connected before the timer starts; from here an end counts as
                // SUCCESS_END and errors show alerts.
                inConversation = true;
                mViewNormalPhone.setMessage(formatTime(mCallingTime));
                startTimer();

                // Proximity listening starts only with a live conversation, and onDestroy
                // unregisters it.
                mSensorManager.registerListener(PhoneService.this, mProximity, SensorManager.SENSOR_DELAY_UI);
            }

            @Override
            public void onNoCall() {
                Logger.dbg(TAG, "Listener: onNoCall");
                // The speaker is turned off on every no-call state.
                setHandsFree(false);

                // Example for an outgoing call: the first onNoCall queues a dial after 1000 ms and
                // sets isCallEnd, and a later onNoCall closes the phone. For an incoming call, the
                // first onNoCall only sets the flag.
                if (isCallEnd) {
                    Logger.dbg(TAG, "isCallEnd: " + isCallEnd);
                    closePhone();
                } else {
                    if (!TextUtils.isEmpty(mTargetSIP)) {
                        Logger.dbg(TAG, "targetSip: " + mTargetSIP);

                        Message message = new Message();
                        message.what = KeepHandler.WHAT_DIAL_TRY;
                        message.obj = mTargetSIP;
                        mKeepHandler.sendMessageDelayed(message, KeepHandler.DIAL_RETRY_INTERVAL);
                    }

                    isCallEnd = true;
                }
            }

            @Override
            public void onCallEnd(String call) {
                Logger.dbg(TAG, "Listener: onCallEnd: " + call);

                // Stops call sounds and audio focus, the keep-alive loop and any pending SIP
                // register, then asks for the SIP state to be released.
                mApp.getPhoneHelper().stopInCalling();

                mApp.getPhoneHelper().stopRing();
                mApp.getPhoneHelper().getAudioControler().abandonFocus();
                mKeepHandler.removeMessages(KeepHandler.WHAT_KEEP_ALIVE);
                mKeepHandler.removeMessages(KeepHandler.WHAT_SIP_REGIST);

                mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_SIP_REMOVE);

                stopTimer();

                // Dial errors show the no-response alert; call errors show the shutdown alert and
                // set UNEXPECTED_END. A clean end disables the end button, plays the end tone and
                // stops the service.
                if (isErrorDialFinish) {
                    showAlert(getString(R.string.msg_info_freecall_finished_no_response));
                } else if (isErrorCallFinish) {
                    showAlert(getString(R.string.msg_info_freecall_finished_error_shutdown));
                    mMessageStatus = MESSAGE_STATUS.UNEXPECTED_END;
                } else {
                    mViewNormalPhone.setEndButtonEnabled(false);

                    mApp.getPhoneHelper().getAudioControler().startEndTone(97, 2000);

                    stopSelf();
                }
            }

            // Remembers which phase an error came in, so onCallEnd can choose its alert.
            @Override
            public void onErrorLog(PrimusPhoneHelper.PhoneState state, String message) {
                switch (state) {
                    case DIALING:
                        isErrorDialFinish = true;
                        break;
                    case CALLING:
                        isErrorCallFinish = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNotRegistered() {
                Logger.dbg(TAG, "Listener: onNotRegistered");
                // Clearing this sends later keep-alive endings straight to stopSelf and lets a new
                // incoming push run the one-shot alive check.
                isRegistering = false;
            }

            @Override
            public void onRegistering() {
                Logger.dbg(TAG, "Listener: onRegistering");
                isRegistering = true;
                errorRegistCount = 0;
            }

            @Override
            public void onRegisterFail() {
                Logger.dbg(TAG, "Listener: onRegisterFail");
                // Each failure is counted and the phone is stopped.
                errorRegistCount++;
                Logger.dbg(TAG, "errorRegistCount: " + errorRegistCount);
                if (errorRegistCount >= 0) {
                    mApp.getPhoneHelper().stopPhone();
                }
            }
        };
    }

    /**
     * Viewを削除するメソッド
     */
    private void removePhoneView() {
        // Detaching a view the window manager no longer holds throws; that is ignored, and the
        // flag is cleared either way.
        if (isViewOnDisplay) {
            try {
                mWindowManager.removeView(mViewNormalPhone);
            } catch (IllegalArgumentException e) {
                // java.lang.IllegalArgumentException: View=ViewNormalPhone
                // not attached to window manager
            }
            isViewOnDisplay = false;
        }
    }

    /**
     * 通話結果をメッセージに反映するメソッド
     */
    private void updatePhoneStatus(Long callId, String jid) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        // The outcome is filled in only when nothing has set it yet: SUCCESS_END if talking,
        // NO_RESPONSE for an unanswered outgoing call, and MISSED_CALL otherwise.
        if (mMessageStatus == null) {
            if (inConversation) {
                mMessageStatus = MESSAGE_STATUS.SUCCESS_END;
            } else {
                if (mLaunchType == TYPE.CALL) {
                    mMessageStatus = MESSAGE_STATUS.NO_RESPONSE;
                } else {
                    mMessageStatus = MESSAGE_STATUS.MISSED_CALL;
                    String notificationBody = String.format("%s: %s",
                            mTargetNickname, getString(R.string.msg_info_normal_freecall_push_missedcall));

                    // The missed-call notification, id 1002, is skipped when that chat is active;
                    // otherwise it is posted and recorded as the last phone notify.
                    if (!mApp.checkActiveChat(null, jid, null, "")) {

                        Intents.sendNotification(mApp, notificationBody,
                                mApp.getString(R.string.com_appName), notificationBody,
                                false, false, 1002,
                                Intents.PENDING_TYPE.CHAT_ACTIVITY,
                                ThemeUtil.getResourceId(mApp.getThemeId(), "PHONE_BUTTON_HANGUP"), sTargetJID);

                        mApp.setLastPhoneNotify(null, jid, null, "");
                    }
                }
            }
        }

        SQLiteDatabase dbWrite = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();

        // The chat message for this call id gets message_status and talking_time merged into its
        // JSON body, and a successful save is announced by a local broadcast carrying the user
        // JID.
        DbExchange updateExchange = DbExchange.getExchangeByCallId(dbWrite, callId);
        if (updateExchange != null) {
            String body = updateExchange.body;

            try {
                JSONObject update = new JSONObject(body);
                update.putOpt("message_status", mMessageStatus.status);
                update.putOpt("talking_time", formatTime(mCallingTime));

                updateExchange.body = " " + update.toString();
                if (updateExchange.save(dbWrite)) {
                    Intent messageUpdated = new Intent(App.ACTION_MESSAGE_UPDATED);
                    messageUpdated.putExtra(App.EXTRA_USER, jid);
                    LocalBroadcastManager.getInstance(mApp).sendBroadcast(messageUpdated);
                }
            } catch (Exception e) {
                // Any failure in parsing or saving is only printed.
                e.printStackTrace();
            }
        }
    }

    private DeviceConnectedReceiver.Callback<DeviceConnectedReceiver.HeadSetConnecter> getHeadSetCallback() {
        return new DeviceConnectedReceiver.Callback<DeviceConnectedReceiver.HeadSetConnecter>() {

            // Disconnect needs no action.
            @Override
            public void DisConnect(DeviceConnectedReceiver.HeadSetConnecter headSetConnecter) {
            }

            @Override
            public void Connected(DeviceConnectedReceiver.HeadSetConnecter headSetConnecter) {
                // イヤホンにつないだときは強制的にフォンに切り替え
                setHandsFree(false);
                // Keeps the speaker button in step with the routing set above.
                mViewNormalPhone.setSpeakerMode(false);
            }
        };
    }
}
