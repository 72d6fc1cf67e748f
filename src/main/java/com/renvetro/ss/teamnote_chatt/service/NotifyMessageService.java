/*
 * Turns one incoming chat message, delivered as intent extras to a short-lived started service,
 * into a pop-up drawn over other apps through WindowManager, and for some messages also posts a
 * system notification once team details have been fetched. onStartCommand reads the extras and
 * calls initialize. initialize classifies the body through ChatInfo.BodyFactory, drops the cases
 * that need no pop-up, and picks one show method. Each show method posts to mMainHandler, inflates
 * its view once, adds it to the window and fills it in. All layouts share one set of widget fields
 * and the mIntent field, which always refer to the layout set up last. Button handlers remove the
 * window view and stop the service, and some open an activity or send a reply through the bound
 * CoreService, while wake locks and a keyguard lock light the screen over the lock screen until
 * tap, fade-out or destroy.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.TeamServiceSingleton;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.entity.OutputPlain;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRoomDetailActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import okhttp3.Headers;

import org.jivesoftware.smack.packet.Message;

/**
 * メッセージ着信時のイベントを処理する
 *
 */
public class NotifyMessageService extends BaseService {
    /**
     * Set once by the static block below to the enclosing class's simple name, so log lines are
     * tagged NotifyMessageService.
     */
    private static final String TAG;

    /**
     * Tag passed to KeyguardManager.newKeyguardLock in disableKeyguard; the wake-lock tag below is
     * passed to both newWakeLock calls in this class.
     */
    private static final String NOTIFY_KEYGUARD_TAG = "NOTIFY_KEYGUARD_TAG";
    private static final String NOTIFY_WAKELOCK_TAG = "NOTIFY_WAKELOCK_TAG";

    /**
     * Total on-screen time of the short message pop-up, in ms. For the first pop-up the hide is
     * posted 2000 - 500 = 1500 ms after the 500 ms fade-in ends, so the fade-out starts 2000 ms
     * after the fade-in began.
     */
    private static final int NOTICE_VIEW_DISPLAY_TIME = 2000;
    /**
     * Duration in ms of the pop-up fade-in and fade-out, and also the delay removeWindowView waits
     * before taking a view off the window.
     */
    private static final int NOTICE_VIEW_FADE_TIME = 500;
    /**
     * Delay in ms between creating the screen wake lock in ackwireDelayedWakeLock and acquiring
     * it.
     */
    private static final int NOTICE_VIEW_WAKE_DELAY_TIME = 500;
    /**
     * Timeout in ms given to the delayed wake lock, after which it releases itself.
     */
    private static final int NOTICE_VIEW_WAKE_LOCK_TIME = 5000;

    private Map<String, String> map;

    /**
     * Team id from the INTENT_KEY_TEAMID extra; refreshTeamInfo compares it with the saved team to
     * choose which team to fetch, and it is passed on to the system notification.
     */
    private String pushTeamId;
    /**
     * サービス接続. bindService()の第3引数にセット.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Core Service の参照.
     */
    private CoreService mService;
    /**
     * サービスがバインドしているか否かのフラグ.
     */
    private boolean mBound;
    /**
     * The foreground notification (API 26 and newer), shown again at each start.
     */
    private Notification mForegroundNotification;

    /**
     * System services fetched again on every onStartCommand; they are null until the first start,
     * so none of the methods that use them may run before it.
     */
    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    private WindowManager mWindowManager;

    /**
     * Wake lock made by the ackwire methods; each new call releases the previous one first, and
     * onDestroy releases it if it is still held.
     */
    private android.os.PowerManager.WakeLock mWakeLock;
    /**
     * Window parameters built on first use and then reused by this service instance; addWindowView
     * picks one of them from isScreenOff.
     */
    private WindowManager.LayoutParams mScreenOnWindowLayoutParams;
    private WindowManager.LayoutParams mScreenOffWindowLayoutParams;
    /**
     * Non-null only between a disableKeyguard call that actually disabled the lock screen and the
     * matching reenableKeyguard.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private LayoutInflater mLayoutInflater;
    /**
     * The view last added to the window. removeWindowView and removeWindowViewPrompt remove
     * whatever this points to when their posted runnable runs, not when they are called.
     */
    private View mCurrentView;

    /**
     * Each pop-up view is inflated at most once per service instance and then reused.
     * removeWindowView with isfinish stops the service, so a later message is handled by a fresh
     * instance that inflates again.
     */
    private View mViewNotifyMessage;
    private View mViewNotifyReply;
    private View mViewNotifyPublicMessage;
    private View mViewNotifyDrawChat;
    private View mViewNotifyDrawRoomInit;
    private View mViewNotifyDrawRoomReserve;
    private View mViewNotifyNearFriend;

    /**
     * Set in initialize when the screen is off or the lock screen is up. It selects the full-width
     * dimming window parameters and sends plain messages to the reply or public dialog instead of
     * the short pop-up.
     */
    private boolean isScreenOff;
    private boolean isRinging;
    /**
     * True only when disableKeyguard itself disabled the lock screen, so reenableKeyguard never
     * re-enables a lock this service did not take.
     */
    private boolean isForceDisabledKeyGuard;
    /**
     * Set while a drawing-chat or draw-room dialog is shown; while it is true, initialize stops
     * the service for any further message instead of showing it.
     */
    private boolean isShowDrawChatDialog;
    /**
     * Set while the near-friend dialog is shown. Ordinary messages that arrive meanwhile are
     * dropped without stopping the service, so the dialog stays up.
     */
    private boolean isShowNearFriendDialog;
    /**
     * Number of short pop-ups shown and not yet faded out. Only a count of 1 or less fades the
     * view in; a larger count just schedules another fade-out.
     */
    private int mViewNotifyMessageCount;
    /**
     * True while a dialog-style view is in the window: addWindowView sets it and both remove
     * methods clear it. While it is true, plain messages go to the reply or public dialog.
     */
    private boolean isShowNotifyDialog;

    /**
     * Copied from INTENT_KEY_FROM_CHAT for drawing-chat messages; decides whether OK broadcasts to
     * an open chat or starts ChatActivity.
     */
    private boolean mIsFromChat;
    /**
     * True when the sender address starts with "public."; selects the public-message dialog over
     * the reply dialog.
     */
    private boolean isPublicMessage;
    /**
     * True when the fromUserId extra is present and not "0".
     */
    private boolean isFriendPlazaMessage;

    /**
     * Widget references shared by all pop-up layouts. Each init or refresh method points them into
     * its own view, so setName, setMessage and the others write into the layout set up last.
     */
    private EditTextMessage myReplyMessage;
    private ProfileImageView myPhoto;
    private Button mySend;
    private TextView myName;
    private TextView myAlertMessage;
    private ViewGroup myArea;
    private TextView myMessage;
    private Button myOkButton;
    private Button myCancelButton;
    private FrameLayout myOkFrame;
    private FrameLayout myCloseFrame;
    private FrameLayout myCancelFrame;
    private FrameLayout myOpenChatFrame;


    /**
     * Intent of the message currently shown. Button handlers read its extras, and the chat buttons
     * retarget this same intent at ChatActivity and start it.
     */
    private Intent mIntent;
    /**
     * Removes the pop-up and stops the service when the app broadcasts App.ACTION_CHAT_OPEN.
     */
    private BroadcastReceiver mChatOpenReceiver;
    private Gson mGson;
    /**
     * Body classification and values captured by initialize for the asynchronous team callback in
     * refreshTeamInfo, which passes them to App.showMessageNotification.
     */
    private boolean isBodyTypePlain;
    private boolean isBodyTypeDrawChat;
    private boolean isBodyTypeNearFriend;
    private boolean isBodyDrawRoomSession;
    private boolean isBodyDrawRoomSessionMember;
    private boolean noticeBody;
    /**
     * Sender name and body after masking for the body-preview setting, as the notification should
     * show them.
     */
    private String nFromUserName_;
    private String nFromUser_;
    private String nBody_;
    private String nFromUserId_;
    /**
     * Holds the team fetch subscription; refreshTeamInfo creates a new one on each call.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Set only when a contact-add body arrives; it makes initialize stop the service without a
     * pop-up.
     */
    private boolean isBodyContactAdd;
    private Boolean isRootUser_;
    private Intent intent_;
    /**
     * True for both draw-room body types, the session and the session-member one.
     */
    private boolean isBodyDrawRoom;

    static {
        // The anonymous subclass lets the static block reach this class through getEnclosingClass
        // without naming it.
        final Object anon = new Object() {
        };
        TAG = anon.getClass().getEnclosingClass().getSimpleName();
    }

    /**
     * Binding is not supported; the service is driven only by start requests, each carrying one
     * message.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per service instance, before the first onStartCommand. On API 26 and newer it
     * becomes a foreground service, then it registers the chat-open receiver and binds
     * CoreService. mService is filled asynchronously by CoreServiceConnection, so it can still be
     * null while the first message is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 通知チャネルを作成し、フォアグラウンドで開始する
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//api 26
            final String CHANNEL_ID_SERVICE = "teamnote.notify.service";

            // IMPORTANCE_MIN and VISIBILITY_SECRET keep the foreground notification quiet and hide
            // it from the lock screen. A service started with startForegroundService must call
            // startForeground promptly, at every start: onStartCommand calls it again.
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SERVICE, "teamnote system", NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            final NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.createNotificationChannel(channel);
            // Decoded launcher icon used as the notification's large icon.
            final Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
            mForegroundNotification =
                    new Notification.Builder(this, CHANNEL_ID_SERVICE)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(bitmap)
                            .build();
            // Id 102 is reused in onStartCommand, so repeated calls update this one notification
            // rather than adding another.
            startForeground(102, mForegroundNotification);
        }

        Logger.dbg(TAG, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        mChatOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                removeWindowView(true);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_CHAT_OPEN);
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mChatOpenReceiver, filter);
        // CoreServiceへのコネクションをセット
        mServiceConnection = getServiceConnection();

        // mBound keeps bindService's result; when binding fails it stays false and onDestroy skips
        // unbindService.
        if (!mBound) {
            // CoreServiceに接続
            final Intent serviceIntent = Intents.getCoreServiceIntent(this.getApplicationContext());
            // BIND_AUTO_CREATE starts CoreService if it is not already running.
            mBound = this.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles one message per start. The intent must carry INTENT_KEY_FROMUSER, because initialize
     * calls startsWith on it. START_NOT_STICKY means the system does not restart a killed service
     * with a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start that finds the service running (its pop-up still up) comes through
        // startForegroundService too.
        if (mForegroundNotification != null) {
            // Null below API 26, where onCreate builds no foreground notification.
            startForeground(102, mForegroundNotification);
        }

        Logger.dbg(TAG, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // The services and Gson are created again on each start, replacing those of the previous
        // start.
        mLayoutInflater = LayoutInflater.from(this.getApplicationContext());
        mGson = new Gson();
        mPowerManager = CtxUtil.getPowerManager(this.getApplicationContext());
        mKeyguardManager = CtxUtil.getKeyguardManager(this.getApplicationContext());
        mWindowManager = CtxUtil.getWindowManager(this.getApplicationContext());
        String fromUser = intent.getStringExtra(Intents.INTENT_KEY_FROMUSER);
        String fromUserName = intent.getStringExtra(Intents.INTENT_KEY_FROMUSERNAME);
        String fromUserId = intent.getStringExtra(Intents.INTENT_KEY_FROMUSERID);
        String body = intent.getStringExtra(Intents.INTENT_KEY_BODY);
        boolean isFromChat = intent.getBooleanExtra(Intents.INTENT_KEY_FROM_CHAT, false);
        boolean isForegroundDrawChat = intent.getBooleanExtra(Intents.INTENT_KEY_DRAW_CHAT_IS_FOREGROUND, false);
        boolean isRootUser = intent.getBooleanExtra(Intents.INTENT_KEY_ISROOTUSER, false);
        String teamId = intent.getStringExtra(Intents.INTENT_KEY_TEAMID);
        // initialize may call stopSelf and return at once; the views it shows are added later, on
        // mMainHandler.
        initialize(fromUser, fromUserName, fromUserId, body, isFromChat, isForegroundDrawChat, isRootUser, teamId, intent);

        // Drops foreground state and its notification as soon as the message has been dispatched;
        // the pop-up window stays while the service keeps running in the background.
        stopForeground(true);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only what onCreate bound, then clears mService so getCoreService returns null
        // from here on.
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
            mService = null;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChatOpenReceiver);
        // Releases the screen wake lock only if it is still held.
        releaseWakeLock();
        stopForeground(true);
        Logger.dbg(TAG, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Decides from the body type, the app settings and the current dialog state whether to post a
     * system notification through refreshTeamInfo, and whether to show a pop-up and which one.
     * Each early return either stops the service or leaves the dialog already shown as it is.
     */
    private void initialize(String fromUser, final String fromUserName, String fromUserId, String body, boolean isFromChat, boolean isForegroundDrawChat, boolean isRootUser, String teamId, Intent intent) {
        Logger.dbg(TAG, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // The raw body is parsed once; the instanceof checks below derive every body-type flag
        // from its class.
        final ChatInfo.Body bodyObj = ChatInfo.BodyFactory.create(body);
        this.isBodyTypePlain = bodyObj instanceof ChatInfo.PlainBody;
        this.noticeBody = this.mApp.getNoticeBody();
        String fromUserName_ = fromUserName;
        String body_ = body;
        // With body preview off, plain text bodies are masked: the name becomes the app name and
        // the body the generic received-message text, for both the pop-up and the notification.
        // Other body types keep their text.
        if (this.isBodyTypePlain && !this.noticeBody) {
            fromUserName_ = this.getString(R.string.com_appName);
            body_ = this.getString(R.string.msg_gotMessage);
        }
        this.isBodyTypeDrawChat = bodyObj instanceof ChatInfo.DrawBody;
        this.isBodyTypeNearFriend = bodyObj instanceof ChatInfo.NearFriendBody;
        this.isBodyDrawRoomSession = bodyObj instanceof ChatInfo.DrawRoomSessionBody;
        this.isBodyDrawRoomSessionMember = bodyObj instanceof ChatInfo.DrawRoomSessionMemberBody;
        this.isPublicMessage = fromUser.startsWith("public.");
        // Example: fromUserId "123" makes this true; null, "" or "0" make it false.
        this.isFriendPlazaMessage = (!TextUtils.isEmpty(fromUserId) && !fromUserId.equals("0"));
        final boolean isBodyContactAdd_ =  bodyObj instanceof  ChatInfo.ContactAddBody;
        if( isBodyContactAdd_ ) {
            this.isBodyContactAdd = isBodyContactAdd_;
            // For a contact-add body the displayed name comes from the body's nickname instead of
            // the name extra.
            fromUserName_ =  ((ChatInfo.ContactAddBody)bodyObj).getNickname();
        }
        this.nFromUserName_ = fromUserName_;
        this.nFromUser_= fromUser;
        this.nBody_= body_;
        this.nFromUserId_= fromUserId;
        this.isRootUser_= isRootUser;
        this.intent_= intent;
        this.pushTeamId= teamId;
        // Both draw-room body types are cast to ChatInfo.DrawRoomBody just below, so this relies
        // on both being subtypes of it.
        if (this.isBodyDrawRoomSession || this.isBodyDrawRoomSessionMember) {
            this.isBodyDrawRoom =true;
            // A closed room ends here: no notification and no join dialog.
            if("close".equals( ((ChatInfo.DrawRoomBody)bodyObj).getStatus())) {
                //send to closed
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                // Tells in-app listeners the room closed before the service stops.
                localBroadcastManager.sendBroadcast(new Intent(App.ACTION_WAIWA_ROOM_CLOSED));
                stopSelf();
                return;
            }
        }
        // Posts the system notification asynchronously for messages not marked as coming from a
        // chat screen, and for draw-room, near-friend and contact-add bodies. It runs before the
        // pop-up checks below, so those checks can suppress the pop-up but not this notification.
        if (!isFromChat || this.isBodyDrawRoomSession || this. isBodyDrawRoomSessionMember || (this.isBodyTypeNearFriend || this.isBodyContactAdd) ) {
            refreshTeamInfo();
        }
        // With pop-ups turned off, a message whose fromUserId is empty or "0" stops here unless
        // its body is a drawing chat. Example: a plain text from such a sender with pop-ups off
        // ends the service.
        if (!this.mApp.getNoticePopup() && ((TextUtils.isEmpty(fromUserId) || fromUserId.equals("0")) && !this.isBodyTypeDrawChat)) {
            stopSelf();
            return;
        }

        // Stops the service when a drawing-chat or draw-room dialog is already up, when the
        // drawing chat is in the foreground and the body is not a drawing chat, for contact-add
        // bodies, and for friend-plaza messages other than drawing chat.
        if (this.isShowDrawChatDialog || (isForegroundDrawChat && !this.isBodyTypeDrawChat ) || this.isBodyContactAdd || (this.isFriendPlazaMessage && !this.isBodyTypeDrawChat ) ) {
            stopSelf();
            return;
        }
        // Ordinary messages are ignored while the near-friend dialog is up; the service keeps
        // running so that dialog stays.
        if (!this.isBodyTypeDrawChat && !this.isBodyTypeNearFriend && !this.isBodyDrawRoom) {
            if (this.isShowNearFriendDialog) {
                return;
            }
        }
        // A draft in the reply box wins: the new message is dropped, so the open reply dialog
        // keeps its sender and intent.
        if (this.myReplyMessage != null && !TextUtils.isEmpty(this.myReplyMessage.getText())) {
            return;
        }

        // The screen is off or the lock screen is up; both cases use the full-width dimming
        // window.
        this.isScreenOff = (!isScreenOn() || isKeyguardRestrictedInputMode());

        // Order of checks: drawing chat, then draw room, then near friend, then plain messages,
        // shown either as a dialog (screen off or a dialog already up) or as the short pop-up.
        if (this.isBodyTypeDrawChat) {
            if (this.isFriendPlazaMessage) {
                // A friend-plaza drawing-chat message is shown only when mApp.checkActiveChat
                // returns true for that sender; otherwise it returns and the service keeps
                // running.
                if (!this.mApp.checkActiveChat(null, fromUser, fromUserId, null)) {
                    return;
                }
            }
            this.mIsFromChat = isFromChat;
            showNotifyDrawChat(fromUser, fromUserName_, fromUserId, body_, intent);
        } else if (this.isBodyDrawRoom) {
            if (this. isBodyDrawRoomSession) {
                showNotifyDrawRoomInit(((ChatInfo.DrawRoomSessionBody) bodyObj), fromUser, fromUserName_, body_, intent);
            }else if (this.isBodyDrawRoomSessionMember) {
                showNotifyDrawRoomReserve(((ChatInfo.DrawRoomSessionMemberBody) bodyObj), fromUser, fromUserName_, body_, intent);
            }
        } else if (this.isBodyTypeNearFriend) {
            showNotifyNearFriend(fromUser, fromUserName_, body_, intent);
        } else if (this.isScreenOff || this.isShowNotifyDialog) {
            // Screen off or a dialog already present: the message gets a dialog, and public-room
            // messages get one without a reply box.
            if (this.isPublicMessage) {
                showNotifyPublicMessage(fromUser, fromUserName_, body_, intent);
            } else {
                showNotifyReplyMessage(fromUser, fromUserName_, body_, intent);
            }
        } else {
            // Screen on with no dialog up: the short self-hiding pop-up.
            showNotifyMessage(fromUserName_, body_, intent);
        }
    }

    /**
     * Chooses the team id to fetch, then fetches team details and, on success, posts the system
     * notification with the values captured in initialize. Example: saved team "A" with pushTeamId
     * "B" fetches "B"; pushTeamId "A" gives ""; pushTeamId "" keeps "A"; with no saved team
     * pushTeamId is used as it is. pushTeamId must be non-null whenever a team is saved.
     */
    private  void  refreshTeamInfo() {
        TeamSharePreferences.getInstance(this.getApplicationContext()).getTeam();

        String finalTeamId = "";
        if( TeamSharePreferences.getInstance(this.getApplicationContext()).getTeam() != null ) {
            finalTeamId = TeamSharePreferences.getInstance(this.getApplicationContext()).getTeam().getTeamId();
            if( !this.pushTeamId.equals("") ) {
                if (!finalTeamId.equals(this.pushTeamId))
                    finalTeamId = this.pushTeamId;
                else
                    finalTeamId = "";
            }
        }else{
            finalTeamId=this.pushTeamId;
        }
        final BaseCallbackTask<Team> task = new GetDetailTeamTask(this.getBaseContext(), false, finalTeamId);
        // Effectively final copy, so the callback can read the chosen id.
        String finalTeamId1 = finalTeamId;
        this.mCompositeDisposable = new CompositeDisposable();
        this.mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
            // A TeamInfo is built only when no team is saved or the saved team's lastUpdateAt
            // differs from the fetched one; when they match, teamInfoOld stays null and the
            // notification receives null. Each field passes through CtxUtil.checkStringNull.
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onSuccess(Object obj, Headers headers) {
                Team teamInfo = ((Team)obj) ;
                TeamInfo teamInfoOld = null;

               if(  teamInfo != null    ) {
                   if (TeamSharePreferences.getInstance(getApplicationContext()).getTeam() != null) {
                       if (!TextUtils.equals(TeamSharePreferences.getInstance(getApplicationContext()).getTeam().getLastUpdateAt(), teamInfo.getLastUpdateAt())) {
                           teamInfoOld = new TeamInfo();
                           // The id is the one requested, which is "" when the pushed team equals
                           // the saved team.
                           teamInfoOld.setTeamId(CtxUtil.checkStringNull(finalTeamId1));
                           teamInfoOld.setTeamHash(CtxUtil.checkStringNull(teamInfo.getTeamHash()));
                           teamInfoOld.setSportId(CtxUtil.checkStringNull(teamInfo.getSportId()));
                           teamInfoOld.setSportName(CtxUtil.checkStringNull(teamInfo.getSportName()));
                           teamInfoOld.setTeamName(CtxUtil.checkStringNull(teamInfo.getTeamName()));
                           teamInfoOld.setTeamAbbr(CtxUtil.checkStringNull(teamInfo.getTeamAbbr()));
                           teamInfoOld.setTeamIsPublic(CtxUtil.checkStringNull(teamInfo.getTeamIsPublic()));
                           teamInfoOld.setTeamGender(CtxUtil.checkStringNull(teamInfo.getTeamGender()));
                           teamInfoOld.setTeamMembers(CtxUtil.checkStringNull(teamInfo.getTeamMembers()));
                           teamInfoOld.setCityId(CtxUtil.checkStringNull(teamInfo.getCityId()));
                           teamInfoOld.setChatTeamKey(CtxUtil.checkStringNull(teamInfo.getChatTeamKey()));
                           teamInfoOld.setCityPrefName(CtxUtil.checkStringNull(teamInfo.getCityPrefName()));
                           teamInfoOld.setCityName(CtxUtil.checkStringNull(teamInfo.getCityName()));
                           teamInfoOld.setLastUpdateAt(CtxUtil.checkStringNull(teamInfo.getLastUpdateAt()));

                           TeamServiceSingleton.getInstance().getTeamService();

                       }
                   } else {
                       teamInfoOld = new TeamInfo();
                       teamInfoOld.setTeamId(CtxUtil.checkStringNull(finalTeamId1));
                       teamInfoOld.setTeamHash(CtxUtil.checkStringNull(teamInfo.getTeamHash()));
                       teamInfoOld.setSportId(CtxUtil.checkStringNull(teamInfo.getSportId()));
                       teamInfoOld.setSportName(CtxUtil.checkStringNull(teamInfo.getSportName()));
                       teamInfoOld.setTeamName(CtxUtil.checkStringNull(teamInfo.getTeamName()));
                       teamInfoOld.setTeamAbbr(CtxUtil.checkStringNull(teamInfo.getTeamAbbr()));
                       teamInfoOld.setTeamIsPublic(CtxUtil.checkStringNull(teamInfo.getTeamIsPublic()));
                       teamInfoOld.setTeamGender(CtxUtil.checkStringNull(teamInfo.getTeamGender()));
                       teamInfoOld.setTeamMembers(CtxUtil.checkStringNull(teamInfo.getTeamMembers()));
                       teamInfoOld.setCityId(CtxUtil.checkStringNull(teamInfo.getCityId()));
                       teamInfoOld.setChatTeamKey(CtxUtil.checkStringNull(teamInfo.getChatTeamKey()));
                       teamInfoOld.setCityPrefName(CtxUtil.checkStringNull(teamInfo.getCityPrefName()));
                       teamInfoOld.setCityName(CtxUtil.checkStringNull(teamInfo.getCityName()));
                       teamInfoOld.setLastUpdateAt(CtxUtil.checkStringNull(teamInfo.getLastUpdateAt()));
                       TeamServiceSingleton.getInstance().getTeamService();
                   }
                   // Only this success path with a non-null team posts the notification; onError
                   // and onFailed post nothing.
                   App.showMessageNotification(getApplicationContext(), nFromUserName_, nFromUser_, nBody_, nFromUserId_,
                           noticeBody, isBodyTypeDrawChat, isBodyDrawRoomSession,
                           isBodyDrawRoomSessionMember, isBodyTypeNearFriend, isBodyContactAdd, isFriendPlazaMessage, isRootUser_, pushTeamId, teamInfoOld, intent_);
               }
            }
            @Override
            public void onError(Object obj, Headers headers) {
            }

            @Override
            public void onFailed(Integer failCode) {
            }
        }));
    }

    /**
     * Shows the drawing-chat invitation dialog. The flag is set first, so messages arriving
     * meanwhile stop in initialize. removeWindowViewPrompt posts before the show runnable on the
     * same handler, and handler posts run in order, so the old mCurrentView is removed before it
     * is replaced.
     */
    private void showNotifyDrawChat(final String nFromUser, final String nFromUserName, final String nFromUserId, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        this.isShowDrawChatDialog = true;
        // The chat that OK opens starts drawing with this target (its party, group or the sender).
        String party = intent.getStringExtra(App.EXTRA_PARTY);
        String group = intent.getStringExtra(App.EXTRA_GROUP);
        // Example: party empty and group "g1" gives "g1"; with both empty the sender is the
        // target.
        mApp.setShowDrawChatTarget(!TextUtils.isEmpty(party) ? party : !TextUtils.isEmpty(group) ? group : nFromUser);
        disableKeyguard();
        ackwireDelayedWakeLock();
        removeWindowViewPrompt();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Inflated and added only the first time; later runs only refresh the intent and
                // texts.
                if (mViewNotifyDrawChat == null) {
                    initViewNotifyDrawChat(nFromUser, nFromUserName, nFromUserId, nBody, intent);
                    mCurrentView = mViewNotifyDrawChat;
                    addWindowView(null, true);
                }
                setCurrentIntent(intent);
                // A non-empty fromUserId hides the photo and name.
                if (!TextUtils.isEmpty(nFromUserId)) {
                    myPhoto.setVisibility(View.GONE);
                    myName.setVisibility(View.GONE);
                } else {
                    setPhoto(nFromUser);
                    setName(nFromUserName);
                }
                setMessage(nBody);
            }
        });
    }

    /**
     * Draw-room start dialog, with the same ordering as showNotifyDrawChat. The layout is inflated
     * here, and refreshViewNotifyDrawRoomInit rebinds its texts and buttons on each message.
     */
    private void showNotifyDrawRoomInit(ChatInfo.DrawRoomSessionBody drawRoomSessionBody, final String nFromUser, final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        this.isShowDrawChatDialog = true;
        disableKeyguard();
        ackwireDelayedWakeLock();
        removeWindowViewPrompt();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewNotifyDrawRoomInit == null) {
                    mViewNotifyDrawRoomInit = mLayoutInflater.inflate(R.layout.view_notify_draw_room, null);
                    mCurrentView = mViewNotifyDrawRoomInit;
                    addWindowView(null, true);
                }
                refreshViewNotifyDrawRoomInit(drawRoomSessionBody, nFromUser, nFromUserName, nBody, intent);
            }
        });
    }

    /**
     * Same flow as showNotifyDrawRoomInit, for a room-member body; both draw-room dialogs use the
     * view_notify_draw_room layout but keep it in separate fields.
     */
    private void showNotifyDrawRoomReserve(ChatInfo.DrawRoomSessionMemberBody drawRoomSessionMemberBody, final String nFromUser, final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        this.isShowDrawChatDialog = true;
        disableKeyguard();
        ackwireDelayedWakeLock();
        removeWindowViewPrompt();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewNotifyDrawRoomReserve == null) {
                    mViewNotifyDrawRoomReserve = mLayoutInflater.inflate(R.layout.view_notify_draw_room, null);
                    mCurrentView = mViewNotifyDrawRoomReserve;
                    addWindowView(null, true);
                }
                refreshViewNotifyDrawRoomReserve(drawRoomSessionMemberBody, nFromUser, nFromUserName, nBody, intent);
            }
        });
    }

    /**
     * Short pop-up for a plain message with the screen on. It keeps the screen bright with a wake
     * lock that has no timeout and leaves the keyguard alone. Example for one message: fade-in at
     * 0 to 500 ms, hide posted to run at 2000 ms, fade-out ends at 2500 ms, and the window view
     * goes 500 ms later, which stops the service.
     */
    private void showNotifyMessage(final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        ackwireWakeLock();

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counted before the view check, so the first message sees 1 and fades in.
                mViewNotifyMessageCount++;

                if (mViewNotifyMessage == null) {
                    initViewNotifyMessage(intent);
                    mCurrentView = mViewNotifyMessage;
                    addWindowView(null, false);
                }
                setCurrentIntent(intent);
                setName(nFromUserName);
                setMessage(nBody);
                final Animation fadeout = AnimationUtils.loadAnimation(NotifyMessageService.this.getApplicationContext(), android.R.anim.fade_out);
                fadeout.setDuration(NOTICE_VIEW_FADE_TIME);
                fadeout.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every fade-out that ends removes the window view, even while
                                // newer messages are still counted, and lets the screen go off.
                                mViewNotifyMessageCount--;
                                myArea.setVisibility(View.GONE);
                                ViewUtil.cleanupView((TextView) mViewNotifyMessage.findViewById(R.id.myMessage));
                                releaseWakeLock();
                                removeWindowView(true);
                            }
                        });
                    }
                });
                final Runnable noticeHideProc = new Runnable() {
                    @Override
                    public void run() {
                        myArea.startAnimation(fadeout);
                    }
                };

                // Later messages reuse the visible view without a new fade-in and post another
                // fade-out 2000 ms later; each fade-out that ends decrements the count.
                if (mViewNotifyMessageCount <= 1) {
                    final Animation fadein = AnimationUtils.loadAnimation(NotifyMessageService.this.getApplicationContext(), android.R.anim.fade_in);
                    fadein.setDuration(NOTICE_VIEW_FADE_TIME);
                    fadein.setAnimationListener(new AnimationAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMainHandler.postDelayed(noticeHideProc, NOTICE_VIEW_DISPLAY_TIME - NOTICE_VIEW_FADE_TIME);
                        }
                    });
                    myArea.startAnimation(fadein);
                } else {
                    mMainHandler.postDelayed(noticeHideProc, NOTICE_VIEW_DISPLAY_TIME);
                }
            }
        });
    }

    /**
     * Reply dialog for private and group messages when the screen is off or a dialog is up; it
     * disables the lock screen and wakes the screen 500 ms later for 5 s.
     */
    private void showNotifyReplyMessage(final String nFromUser, final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        disableKeyguard();
        ackwireDelayedWakeLock();

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewNotifyReply == null) {
                    initViewNotifyReplyMessage(intent);
                    mCurrentView = mViewNotifyReply;
                    addWindowView(null, true);
                }
                // While a draft is being typed the shown sender, text and mIntent stay as they
                // are, so Send still goes to the conversation the draft was written for.
                if (myReplyMessage.getText() == null || TextUtils.isEmpty(myReplyMessage.getText().toString())) {
                    setCurrentIntent(intent);
                    setPhoto(nFromUser);
                    setName(nFromUserName);
                    setMessage(nBody);
                }
            }
        });
    }

    /**
     * Same as the reply dialog but for public-room messages and without a reply box; here the
     * intent and content are replaced on every message.
     */
    private void showNotifyPublicMessage(final String nFromUser, final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        disableKeyguard();
        ackwireDelayedWakeLock();

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewNotifyPublicMessage == null) {
                    initViewNotifyPublicMessage(intent);
                    mCurrentView = mViewNotifyPublicMessage;
                    addWindowView(null, true);
                }
                setCurrentIntent(intent);
                setPhoto(nFromUser);
                setName(nFromUserName);
                setMessage(nBody);
            }
        });
    }

    /**
     * Near-friend dialog; setAlertMessage formats the sender name into the no-friend text.
     */
    private void showNotifyNearFriend(final String nFromUser, final String nFromUserName, final String nBody, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        this.isShowNearFriendDialog = true;
        disableKeyguard();
        ackwireDelayedWakeLock();
        removeWindowViewPrompt();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mViewNotifyNearFriend == null) {
                    initViewNotifyNearFriend(nFromUser, nBody, intent);
                    mCurrentView = mViewNotifyNearFriend;
                    addWindowView(null, true);
                }
                setCurrentIntent(intent);
                setMessage(nBody);
                setAlertMessage(nFromUserName);
            }
        });
    }

    /**
     * Inflates the drawing-chat dialog once and wires OK and cancel. Both buttons clear
     * isShowDrawChatDialog and remove the view, which stops the service.
     */
    private void initViewNotifyDrawChat(final String nFromUser, String fromUserName, final String nFromUserId, final String body, final Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (mViewNotifyDrawChat == null) {
            mViewNotifyDrawChat = mLayoutInflater.inflate(R.layout.view_notify_draw_chat_message, null);
            myPhoto = ((ProfileImageView) mViewNotifyDrawChat.findViewById(R.id.myPhoto));
            setPhoto(nFromUser);
            myName = (TextView) mViewNotifyDrawChat.findViewById(R.id.edtFirstNameJP);
            myMessage = (TextView) mViewNotifyDrawChat.findViewById(R.id.myMessage);
            setMessage(body);

            setCurrentIntent(intent);

            myOkFrame = (FrameLayout) mViewNotifyDrawChat.findViewById(R.id.myOkFrame);
            myOkFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reenableKeyguard();
                    removeWindowView(true);
                    // When the message came from a chat screen, the open chat is told by
                    // broadcast; otherwise ChatActivity is started from the message intent.
                    if (mIsFromChat) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                        localBroadcastManager.sendBroadcast(new Intent(App.ACTION_DRAWCHAT_OPEN));
                    } else {
                        // setClass changes mIntent itself, so ChatActivity receives the message's
                        // own extras plus the ones added here.
                        mIntent.setClass(getApplicationContext(), ChatActivity.class);
                        mIntent.putExtra(App.EXTRA_FROM, "FROM_NOTIFY_DIALOG");
                        // 友だち広場のユーザの場合、相手のユーザ情報を設定する
                        if (!TextUtils.isEmpty(nFromUserId)) {
                            FriendPlazaUser friendPlazaUser = new FriendPlazaUser();
                            // nFromUserId must hold a number here; Long.valueOf throws
                            // NumberFormatException otherwise.
                            friendPlazaUser.id = Long.valueOf(nFromUserId);
                            friendPlazaUser.username = nFromUser;
                            mIntent.putExtra(App.EXTRA_FRIENDPLAZA_USER, friendPlazaUser);
                        }
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                    }
                    isShowDrawChatDialog = false;
                }
            });

            myCancelFrame = (FrameLayout) mViewNotifyDrawChat.findViewById(R.id.myCancelFrame);
            myCancelFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the drawing target that showNotifyDrawChat set.
                    mApp.setShowDrawChatTarget(null);
                    reenableKeyguard();
                    removeWindowView(true);
                    isShowDrawChatDialog = false;
                }
            });
        }
    }

    /**
     * Reply dialog: Send saves and queues a text reply, sends a read reply and closes; Close only
     * closes; Open chat starts ChatActivity with the message intent.
     */
    private void initViewNotifyReplyMessage(Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (mViewNotifyReply == null) {
            mViewNotifyReply = mLayoutInflater.inflate(R.layout.view_notify_reply_message, null);
            myPhoto = ((ProfileImageView) mViewNotifyReply.findViewById(R.id.myPhoto));
            myName = (TextView) mViewNotifyReply.findViewById(R.id.edtFirstNameJP);
            myMessage = (TextView) mViewNotifyReply.findViewById(R.id.myMessage);

            setCurrentIntent(intent);

            mySend = (Button) mViewNotifyReply.findViewById(R.id.mySend);
            mySend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String party = mIntent.getStringExtra(App.EXTRA_PARTY);
                    String group = mIntent.getStringExtra(App.EXTRA_GROUP);
                    ArrayList<String> userList = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    // The conversation is derived from the message intent's party, group and user
                    // list; a null ChatParam, like an empty draft, leaves the dialog open and
                    // sends nothing.
                    ChatActivity.ChatParam chatParam = ChatActivity.ChatParamFacotry.create(DbHelper.getInstance(getApplicationContext()).getWritableDatabase(), mApp.getAID(), party, group, userList, null);
                    // 入力がある場合のみ送信する
                    if (chatParam != null &&  myReplyMessage.getText() != null && !TextUtils.isEmpty(myReplyMessage.getText().toString())) {
                        doSendPlain(myReplyMessage.getText().toString(), chatParam);
                        doReadSend();
                        reenableKeyguard();
                        removeWindowView(true);
                    }
                }
            });
            myReplyMessage = (EditTextMessage) mViewNotifyReply.findViewById(R.id.myReplyMessage);
            myReplyMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout mDialogBoxLayout = (LinearLayout) mViewNotifyReply.findViewById(R.id.dialog_box_layout);
                    Rect r = new Rect();
                    mViewNotifyReply.getWindowVisibleDisplayFrame(r);//ウィンドウの表示領域を取得します
                    // Example: root height 1920 and visible bottom 1200 give 720, more than -50,
                    // so the margin becomes -90; root 800 and visible bottom 900 give -100, which
                    // is used as it is.
                    int heightDiff = mViewNotifyReply.getRootView().getHeight() - r.bottom;//ルートビューの高さと表示領域の下端の差を取得します
                    if (heightDiff > -50) {//差が-50より大きいときは上マージンを-90に固定
                        heightDiff = -90;
                    }
                    // Keeps the box's measured size and centres it, shifted by the top margin.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mDialogBoxLayout.getMeasuredWidth(), mDialogBoxLayout.getMeasuredHeight());
                    params.setMargins(params.leftMargin, heightDiff, params.rightMargin, 0);
                    params.gravity = Gravity.CENTER;
                    mDialogBoxLayout.setLayoutParams(params);
                }
            });
            myReplyMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            myCloseFrame = (FrameLayout) mViewNotifyReply.findViewById(R.id.myCloseFrame);
            myCloseFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reenableKeyguard();
                    removeWindowView(true);
                }
            });

            myOpenChatFrame = (FrameLayout) mViewNotifyReply.findViewById(R.id.myOpenChatFrame);
            myOpenChatFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reenableKeyguard();
                    removeWindowView(true);
                    mIntent.setClass(getApplicationContext(), ChatActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
            });
        }
    }

    private void initViewNotifyPublicMessage(Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (mViewNotifyPublicMessage == null) {
            mViewNotifyPublicMessage = mLayoutInflater.inflate(R.layout.view_notify_public_message, null);
            myPhoto = ((ProfileImageView) mViewNotifyPublicMessage.findViewById(R.id.myPhoto));
            myName = (TextView) mViewNotifyPublicMessage.findViewById(R.id.edtFirstNameJP);
            myMessage = (TextView) mViewNotifyPublicMessage.findViewById(R.id.myMessage);

            setCurrentIntent(intent);

            myCloseFrame = (FrameLayout) mViewNotifyPublicMessage.findViewById(R.id.myCloseFrame);
            myCloseFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reenableKeyguard();
                    removeWindowView(true);
                }
            });

            myOpenChatFrame = (FrameLayout) mViewNotifyPublicMessage.findViewById(R.id.myOpenChatFrame);
            myOpenChatFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reenableKeyguard();
                    removeWindowView(true);
                    mIntent.setClass(getApplicationContext(), ChatActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
            });
        }
    }

    /**
     * Runs for every draw-room start message: it rebinds the shared widget fields into this view
     * and replaces the button listeners, so OK joins the room of the latest body.
     */
    private void refreshViewNotifyDrawRoomInit(ChatInfo.DrawRoomSessionBody drawRoomSessionBody, String nFromUser, String nFromUserName, String nBody, Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        myOkFrame = (FrameLayout) mViewNotifyDrawRoomInit.findViewById(R.id.myOkFrame);
        myMessage = (TextView) mViewNotifyDrawRoomInit.findViewById(R.id.myMessage);
        myOkButton = (Button) mViewNotifyDrawRoomInit.findViewById(R.id.myOkButton);
        myCancelButton = (Button) mViewNotifyDrawRoomInit.findViewById(R.id.myCancelButton);
        setCurrentIntent(intent);
        final String topic = drawRoomSessionBody.getTopic();
        final int drawRoomId = drawRoomSessionBody.getDrawRoomId();
        final String drawRoomNo = drawRoomSessionBody.getDrawRoomNo();
        final int drawRoomSessionId = drawRoomSessionBody.getDrawRoomSessionId();
        final String startedAt = drawRoomSessionBody.getStartedAt();
        String message = this.getString(R.string.msg_info_waiwai_chat_start_message,topic);
        String btnOk = this.getString(R.string.msg_info_waiwai_chat_join);
        myOkFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String drawRoomTitle = mApp.getUsername();
                String nickName = mApp.getProfileNickname();
                String class_ = NotifyMessageService.class.getName();
                Bundle bundle = new Bundle();
                // Builds the room entry intent from the user's name, nickname and the room values
                // captured above, passing this class name as the caller.
                Intent intent = mApp.getEnterRoomIntent(false, drawRoomId, drawRoomNo, nickName, drawRoomTitle, topic, drawRoomSessionId, false, bundle, class_);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Cancels system notification id 0 before closing the dialog.
                cancelNotification();
                reenableKeyguard();
                removeWindowView(true);
            }
        });

        myMessage.setText(message);
        myOkButton.setText(btnOk);
        myCancelButton.setText(getString(R.string.com_cancel));
        myCancelFrame = (FrameLayout) mViewNotifyDrawRoomInit.findViewById(R.id.myCancelFrame);
        myCancelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reenableKeyguard();
                removeWindowView(true);
            }
        });
    }

    /**
     * Member variant of the draw-room dialog: OK opens the room detail screen for the body's room
     * id.
     */
    private void refreshViewNotifyDrawRoomReserve(ChatInfo.DrawRoomSessionMemberBody drawRoomSessionMemberBody, String nFromUser, String nFromUserName, String nBody, Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        myOkFrame = (FrameLayout) mViewNotifyDrawRoomReserve.findViewById(R.id.myOkFrame);
        myMessage = (TextView) mViewNotifyDrawRoomReserve.findViewById(R.id.myMessage);
        myOkButton = (Button) mViewNotifyDrawRoomReserve.findViewById(R.id.myOkButton);
        myCancelButton = (Button) mViewNotifyDrawRoomReserve.findViewById(R.id.myCancelButton);
        setCurrentIntent(intent);
        final int drawRoomId = drawRoomSessionMemberBody.getDrawRoomId();
        String message = this.getString(R.string.msg_info_waiwai_chat_reserve_message, drawRoomSessionMemberBody.getTopic());
        myOkFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DrawRoomDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(App.EXTRA_DRAW_ROOM_ID, drawRoomId);
                startActivity(intent);
                cancelNotification();
                reenableKeyguard();
                removeWindowView(true);
            }
        });
        myMessage.setText(message);
        myOkButton.setText("OK");
        myCancelButton.setText(getString(R.string.com_cancel));
        myCancelFrame = (FrameLayout) mViewNotifyDrawRoomReserve.findViewById(R.id.myCancelFrame);
        myCancelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reenableKeyguard();
                removeWindowView(true);
            }
        });
    }

    /**
     * Tapping the pop-up releases the wake lock and opens ChatActivity with mIntent; no keyguard
     * call is made because initialize uses this pop-up only when the screen is on and unlocked.
     */
    private void initViewNotifyMessage(Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (mViewNotifyMessage == null) {
            mViewNotifyMessage = mLayoutInflater.inflate(R.layout.view_notify_message, null);
            myArea = (ViewGroup) mViewNotifyMessage.findViewById(R.id.myArea);
            myName = (TextView) mViewNotifyMessage.findViewById(R.id.edtFirstNameJP);
            myMessage = (TextView) mViewNotifyMessage.findViewById(R.id.myMessage);

            setCurrentIntent(intent);

            myArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    releaseWakeLock();
                    removeWindowView(true);
                    mIntent.setClass(getApplicationContext(), ChatActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
            });
        }
    }

    /**
     * Near-friend dialog: OK tries to add the sender as a contact, Cancel records the sender
     * through mApp.setMayFriendList and broadcasts a refresh; both then close the dialog.
     */
    private void initViewNotifyNearFriend(final String nFromUser, final String nBody, Intent intent) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

        if (mViewNotifyNearFriend == null) {
            mViewNotifyNearFriend = mLayoutInflater.inflate(R.layout.view_notify_near_friend, null);
            myMessage = (TextView) mViewNotifyNearFriend.findViewById(R.id.myMessage);
            myAlertMessage = (TextView) mViewNotifyNearFriend.findViewById(R.id.myAlertMessage);

            setCurrentIntent(intent);

            myOkFrame = (FrameLayout) mViewNotifyNearFriend.findViewById(R.id.myOkFrame);
            myOkFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isShowNearFriendDialog = false;
                    CoreService service = getCoreService();
                    // Checks run in order: network, CoreService connection, existing contact, then
                    // adding. Each failure shows its own toast, and the dialog closes in every
                    // case.
                    if (!mApp.isNetworkAvailable()) {
                        Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (service != null && CoreService.isCommunicable(service)) {
                        if (service.exiContact2(nFromUser)) {
                            Toast.makeText(getApplicationContext(), R.string.msg_err_alreadyAddedContact, Toast.LENGTH_SHORT).show();
                        } else if (service.addContact2(nFromUser)) {
                            // The roster is synced and the success toast shown only when both
                            // addContact2 and mApp.addFriendRequestAndResponse succeed.
                            if (mApp.addFriendRequestAndResponse(nFromUser)) {
                                service.syncAllRosterAsync();
                                Toast.makeText(getApplicationContext(), R.string.msg_info_addContact, Toast.LENGTH_SHORT).show();
                                boolean isResistUser = mApp.responseRegisterSql(UserUtil.parseJid(nFromUser));
                                // When the registration step returns true, the read-send queue is
                                // processed and listeners are told to refresh.
                                if (isResistUser) {
                                    service.procReadSendQueueAsync();
                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                                    localBroadcastManager.sendBroadcast(new Intent(App.ACTION_SUPPLEMENT_REFRESH));
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                    }
                    reenableKeyguard();
                    removeWindowView(true);
                }
            });

            myCancelFrame = (FrameLayout) mViewNotifyNearFriend.findViewById(R.id.myCancelFrame);
            myCancelFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mApp.setMayFriendList(nFromUser);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                    localBroadcastManager.sendBroadcast(new Intent(App.ACTION_SUPPLEMENT_REFRESH));
                    reenableKeyguard();
                    removeWindowView(true);
                }
            });
        }
    }

    /*
     * doReadSend()
     * ------------
     * 既読返信処理
     *
     */
    private void doReadSend() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        /*
         * 既読送信
         */
        String toUser = mIntent.getStringExtra(Intents.INTENT_KEY_FROMUSER);
        // The read reply goes to the sender in mIntent's INTENT_KEY_FROMUSER extra, with a
        // single-space body and, as properties, system=reply and the INTENT_KEY_UUID extra.
        String uuid = mIntent.getStringExtra(Intents.INTENT_KEY_UUID);
        // 移動先をセット
        Message message = new Message(toUser, Message.Type.chat);
        message.setBody(" ");
        message.setProperty("system", "reply");
        message.setProperty("uuid", uuid);

        CoreService service = getCoreService();

        // disconnectSync runs, then resetMqttManager is scheduled 200 ms later and loginAsync 200
        // ms after that; sendMessage below runs right away, before either delayed step.
        if (service != null) {

            service.disconnectSync();
            // new Handler() uses the calling thread's looper, which is the main one when this runs
            // from the Send click.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    service.resetMqttManager();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            service.loginAsync();
                        }
                    }, 200);
                }
            }, 200);

            service.sendMessage(message);
        } else {
            // Without a bound CoreService nothing is sent and the connection error toast is shown.
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a typed reply: replaces Unicode emoji through EmojiMapUtil, saves it with
     * doSendMessageNoToast and, on success, recycles the CoreService connection as doReadSend
     * does, processes the read-send queue and cancels notification id 0.
     */
    private boolean doSendPlain(final String v, final ChatActivity.ChatParam chatParam) {
        // Unicode絵文字を置換
        String rep = EmojiMapUtil.replaceUnicodeEmojis(v);
        Logger.dbg(TAG, "#" + String.format("PLAIN: %s -> %s", v, rep));

        boolean succ = doSendMessageNoToast(new ChatInfo.PlainBody(rep), chatParam, null);

        // 送信後、接続を作り直す
        if (succ) {
            CoreService service = getCoreService();
            if (service != null) {
                service.disconnectSync();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        service.resetMqttManager();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                service.loginAsync();
                            }
                        }, 200);
                    }
                }, 200);

                getCoreService().procReadSendQueueAsync();
                Intents.cancelNotification(getApplicationContext(), 0);
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A false result means the body was blank or saving threw.
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
        }

        return succ;
    }

    /**
     * Stores an outgoing message locally. It returns true once the exchange row and the
     * latest-message row are saved, whatever the network or CoreService state, and false for a
     * blank body or any exception.
     */
    private boolean doSendMessageNoToast(final ChatInfo.Body body, final ChatActivity.ChatParam chatParam, final ChatInfo.Extra extra) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        String bodyStr = "";
        if (body != null) {
            bodyStr = body.toRawBody();
        }

        String extraStr = "";
        if (extra != null) {
            extraStr = extra.toRawExtra();
        }

        // 空または半角空白だけの場合は送信しない
        if (TextUtils.isEmpty(bodyStr) || bodyStr.trim().length() < 1) {
            // Example: a body of "   " trims to length 0 and returns false before anything is
            // written.
            return false;
        }

        String party = "";
        String user = "";
        String guser = "";

        SQLiteDatabase db;

        try {
            String uuid = UUID.randomUUID().toString();

            // One target is filled per ChatParam type and the others stay ""; an unknown type sets
            // all three to null.
            if (chatParam instanceof ChatActivity.UserChatParam) {
                user = ((ChatActivity.UserChatParam) chatParam).targetUser;
                guser = "";
            } else if (chatParam instanceof ChatActivity.GroupChatParam) {
                guser = ((ChatActivity.GroupChatParam) chatParam).targetGroup;
                user = "";
            } else if (chatParam instanceof ChatActivity.PartyChatParam) {
                party = ((ChatActivity.PartyChatParam) chatParam).targetParty;
                guser = "";
                user = "";
            } else {
                party = null;
                user = null;
                guser = null;
            }

            // Both rows are written in one transaction: endTransaction in the finally block
            // commits only if setTransactionSuccessful was reached and rolls back otherwise.
            db = DbHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
            db.beginTransaction();

            try {
                // DBに保存
                DbExchange exchange = new DbExchange();
                exchange.aid = mApp.getAID();
                exchange.party = party;
                exchange.user = user;
                exchange.type = DbExchange.TYPE_SELF;
                exchange.body = bodyStr;
                exchange.extra = extraStr;
                exchange.send = 0; // 未送信
                exchange.datetime = new Date();
                exchange.read = 0;
                exchange.uuid = uuid;
                exchange.guser = guser;
                exchange.biz = false;

                exchange.save(db);

                // 最新テーブルに保存
                DbLatestMessage latest = new DbLatestMessage();
                String sql = null;
                String[] args = null;

                // Finds this conversation's latest_message row by party, else by group, else by
                // user. The user query requires a null or empty party and guser, so group rows for
                // the same user do not match.
                if (!TextUtils.isEmpty(party)) {
                    sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? " + "AND latest_message.party = ?";
                    args = new String[]{Long.toString(mApp.getAID()), party};
                } else if (!TextUtils.isEmpty(guser)) {
                    sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? " + "AND latest_message.guser = ?";
                    args = new String[]{Long.toString(mApp.getAID()), guser};
                } else {
                    sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ? " + "AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1"
                            + " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                    // With an unknown ChatParam type user is null, and String.valueOf turns it
                    // into "null".
                    args = new String[]{Long.toString(mApp.getAID()), String.valueOf(user)};
                }

                Cursor cursor = db.rawQuery(sql, args);
                if (cursor != null && cursor.moveToFirst()) {
                    // When a row exists its id is copied into latest before save; otherwise
                    // latest.id keeps its default.
                    latest.id = cursor.getLong(0);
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
                latest.save(db);
                db.setTransactionSuccessful();

                // These toasts only report the state; the row was saved with send 0 and true is
                // still returned.
                CoreService service = getCoreService();
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                } else if (service == null || !CoreService.isCommunicable(service)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                }
            } finally {
                db.endTransaction();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setCurrentIntent(Intent intent) {
        mIntent = intent;
    }

    /**
     * Shows the sender's stored photo when the person exists and a usable bitmap is stored; an
     * unknown person, a null bitmap or a recycled one falls back to the theme's default image for
     * that user.
     */
    private void setPhoto(final String user) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        SQLiteDatabase db = DbHelper.getInstance(this.getApplicationContext()).getReadableDatabase();
        DbPerson person = DbPerson.findWoPhotoByUser(db, mApp.getAID(), UserUtil.parseJid(user));

        if (person != null) {
            Bitmap bitmap = null;
            bitmap = DbPerson.findPhoto2ByUser(db, mApp.getAID(), UserUtil.parseJid(user));
            if (bitmap != null && !bitmap.isRecycled()) {
                myPhoto.setImageBitmap(bitmap);
            } else {
                myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), user));
            }
        } else {
            myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), user));
        }
    }

    /**
     * Rich text is used only for plain bodies whose canEmo returns true; every other body is
     * rendered as plain text, and if that text is JSON its notification_message field is shown
     * instead.
     */
    private void setMessage(String nBody) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        ChatInfo.Body body = ChatInfo.BodyFactory.create(nBody);
        if( ! ( ( body instanceof  ChatInfo.PlainBody ) && ((ChatInfo.PlainBody)body).canEmo() )  ) {
            StringBuilder plainBuilder = new StringBuilder();
            ChatInfo.BodyFactory.create(nBody).outputPlain(plainBuilder, getApplicationContext());
            if( OutputPlain.isJson(plainBuilder.toString()) ) {
                OutputPlain plain =  mGson.fromJson( plainBuilder.toString(),OutputPlain.class);
                plainBuilder = new StringBuilder(plain.notification_message);
            }
            myMessage.setText(plainBuilder.toString());
        }
        else {
            SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
            body.outputMessage(messageBuilder, this.getApplicationContext(), myMessage, false);
            myMessage.setText(messageBuilder);
        }
    }

    private void setName(String nFromUserName) {
        myName.setText(nFromUserName);
    }

    private void setAlertMessage(String nFromUserName) {
        myAlertMessage.setText(getString(R.string.com_no_friend_message, nFromUserName));
    }

    /**
     * Without explicit params, the window type follows isScreenOff as computed in initialize. A
     * dialog view sets isShowNotifyDialog, which makes later plain messages use the reply or
     * public dialog instead of the short pop-up. If addView fails (no overlay permission), the
     * keyguard is enabled again and the service stops; the flag is left unchanged.
     */
    private void addWindowView(WindowManager.LayoutParams layoutParams, boolean dialog) {
        if (layoutParams == null) {
            if (this.isScreenOff) {
                layoutParams = getScreenOffWindowLayoutParams();
            } else {
                layoutParams = getScreenOnWindowLayoutParams();
            }
        }
        try {
            mWindowManager.addView(mCurrentView, layoutParams);
            if (dialog) {
                this.isShowNotifyDialog = true;
            }
        } catch (Exception e) {
            reenableKeyguard();
            stopSelf();
        }
    }

    /**
     * Removal is posted 500 ms later so a running fade-out can finish, and the runnable reads
     * mCurrentView only when it runs. IllegalArgumentException, thrown when the view is not
     * attached, is swallowed; in that case the field is not cleared and the service is not
     * stopped.
     */
    private void removeWindowView(final boolean isfinish) {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mCurrentView != null) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWindowManager.removeView(mCurrentView);
                        isShowNotifyDialog = false;
                        if (isfinish) {
                            mCurrentView = null;
                            stopSelf();
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }, NOTICE_VIEW_FADE_TIME);
        }
    }

    /**
     * Removes the current view on the next handler turn with no delay, keeping mCurrentView and
     * the service, so a new dialog can take its place.
     */
    private void removeWindowViewPrompt() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mCurrentView != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWindowManager.removeView(mCurrentView);
                        isShowNotifyDialog = false;
                    } catch (IllegalArgumentException e) {
                    }
                }
            });
        }
    }

    /**
     * Screen-off window: full width, with FLAG_DIM_BEHIND and dimAmount 1.0 blackening everything
     * behind it. Without FLAG_NOT_FOCUSABLE the window can take focus, so the reply box can
     * receive keyboard input. Built once and cached.
     */
    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams getScreenOffWindowLayoutParams() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mScreenOffWindowLayoutParams == null) {
            mScreenOffWindowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                mScreenOffWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            else
                mScreenOffWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; //2038
            mScreenOffWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mScreenOffWindowLayoutParams.dimAmount = 1.0f;
            mScreenOffWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
        }
        return mScreenOffWindowLayoutParams;
    }

    /**
     * Screen-on window: sized to its content, not focusable so the app underneath keeps key input,
     * and allowed to extend past the screen limits.
     */
    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams getScreenOnWindowLayoutParams() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mScreenOnWindowLayoutParams == null) {
            mScreenOnWindowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                mScreenOnWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            else
                mScreenOnWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; //2038
            mScreenOnWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            mScreenOnWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
        }
        return mScreenOnWindowLayoutParams;
    }

    /**
     * True while the lock screen is shown and restricts input.
     */
    private boolean isKeyguardRestrictedInputMode() {
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    private boolean isScreenOn() {
        return mPowerManager.isScreenOn();
    }

    /**
     * Disables the lock screen only when this service holds no keyguard lock and the lock screen
     * is up; a second call while a lock is held does nothing.
     */
    @SuppressWarnings("deprecation")
    private void disableKeyguard() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mKeyguardLock == null && isKeyguardRestrictedInputMode()) {
            this.isForceDisabledKeyGuard = true;
            mKeyguardLock = mKeyguardManager.newKeyguardLock(NOTIFY_KEYGUARD_TAG);
            mKeyguardLock.disableKeyguard();
        }
    }

    /**
     * Undoes only a disable made by disableKeyguard; in any other state it does nothing.
     */
    private void reenableKeyguard() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        if (mKeyguardLock != null && this.isForceDisabledKeyGuard) {
            this.isForceDisabledKeyGuard = false;
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    private void ackwireDelayedWakeLock() {
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
        // not just keeps it on. The lock it replaces is released first.
        releaseWakeLock();
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NOTIFY_WAKELOCK_TAG);

        // The screen is woken 500 ms after the call. The lock is acquired with a 5000 ms timeout,
        // so it releases itself.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads mWakeLock when it runs, so if the lock was replaced in the meantime, the
                // newer one is acquired.
                if (mWakeLock != null) {
                    mWakeLock.acquire(NOTICE_VIEW_WAKE_LOCK_TIME);
                }
            }
        }, NOTICE_VIEW_WAKE_DELAY_TIME);
    }

    /**
     * Immediate wake lock used by the short screen-on pop-up.
     */
    private void ackwireWakeLock() {
        releaseWakeLock();
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NOTIFY_WAKELOCK_TAG);
        // Acquired with no timeout, so it is held until releaseWakeLock runs: the pop-up's tap or
        // fade-out, the next lock, or onDestroy.
        mWakeLock.acquire();
    }

    /**
     * The reference is kept after release. isHeld guards against releasing a lock that was never
     * acquired or whose timeout has already run out, which would throw.
     */
    private void releaseWakeLock() {
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
    }

    /**
     * Clears the system notification with id 0.
     */
    private void cancelNotification() {
        CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(0);
    }

    // =========================================================================
    // ユーティリティ
    // =========================================================================

    /**
     * CoreServiceを取得する.
     *
     */
    public CoreService getCoreService() {
        // Null before CoreServiceConnection connects, after it disconnects and after onDestroy;
        // callers check for null.
        return mService;
    }

    /**
     * サービス接続.
     *
     */
    protected ServiceConnection getServiceConnection() {
        // Subclasses may return a different connection.
        return new NotifyMessageService.CoreServiceConnection();
    }

    /**
     * CoreServiceの接続.
     *
     */
    protected class CoreServiceConnection extends BaseCoreServiceConnection {
        /**
         * Keeps mService in step with the binding: set when CoreService connects, cleared when it
         * disconnects.
         */
        @Override
        public void onConnected(final CoreService service) {
            mService = service;
        }

        @Override
        public void onDisconnected() {
            mService = null;
        }
    }
}
