/*
 * Runs a shared drawing canvas that mirrors strokes, background images and stamps between room
 * members over a socket.io connection. onCreate reads the launch arguments, and onViewCreated
 * binds the views, sends each local touch as a :draw event and connects. LocalIOCallback picks a
 * join flow from the act argument and queues incoming :draw and :notify events on a background
 * HandlerThread, which applies them to DrawView. A once-per-second runnable runs the partner-wait
 * and background-keep timers, dialog buttons keyed by request code drive joining, leaving and
 * saving, and AsyncTasks write the canvas to files for saving and sharing.
 */
package library.draw;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.soundcloud.android.crop.Crop;
import com.renvetro.ss.teamnote_chatt.Api;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import library.draw.util.DataUri;
import library.draw_core.DrawView;
import library.draw_core.ViewUtils;
import library.painter_core.PenColorPopupWindow;
import library.painter_core.PenDrawable;
import library.painter_core.PenWidthPopupWindow;
import library.painter_core.StampHelper;
import library.painter_core.StampView;
import library.socialshare.activity.FacebookShareActivity;
import library.socialshare.activity.ShareContactListActivity;
import library.socialshare.activity.TwitterShareActivity;
import library.socialshare.dialog.ShareSelectDialogFragment;
import library.socialshare.entity.SocialShareEntity;

import org.json.JSONObject;

/*
 * 캔버스 관리
 *
 */
public class BaseDrawFragment extends Fragment
        implements View.OnClickListener,
        ISimpleDialogListener, ListDialogFragment.Listener, ShareSelectDialogFragment.Listener,
        OnBackPressedListener, DrawFragmentCallback, StampView.DrawStampListener{

    /**
     * Package name that hasInastagram looks up and that InstagramTask addresses its ACTION_SEND
     * intent to.
     */
    private static final String INSTAGRAM_APP = "com.instagram.android";
    private static final String TAG = BaseDrawFragment.class.getSimpleName();
    private static final boolean LOG_LC = false;

    /**
     * Socket event names. LocalIOCallback tells incoming events apart by comparing the hash codes
     * of these strings, so the same constants must be used when emitting and when matching.
     */
    private static final String EVENT_APP_NOTIFY = ":notify";
    private static final String EVENT_APP_CONTROL = ":control";

    private static final String EVENT_APP_DRAW = ":draw";
    static final String TAG_DRAW = "draw";

    static final String TAG_DIALOG_SAVE = "dialog_save";
    static final String TAG_DIALOG_WAIT = "dialog_wait";

    /**
     * Request codes set as dialog and list targets. onPositiveButtonClicked,
     * onNegativeButtonClicked and onItemClick switch on them to learn which dialog produced a
     * click, so each code must stay unique among the dialogs this fragment opens.
     */
    static final int REQUEST_MEMBERS = -1;
    static final int REQUEST_CALLER = 100;
    static final int REQUEST_CALLEE = 101;
    static final int REQUEST_SAVE = 150;
    static final int REQUEST_SHARE = 140;
    protected static final int REQUEST_GALLERY = 130;
    static final int REQUEST_BACK = 110;
    static final int REQUEST_WAIT = 111;

    /**
     * Fragment tags. The wait tag is looked up by the timer and by updateStatus to find the wait
     * dialog already on screen or to remove it.
     */
    static final String TAG_DIALOG_BACK = "dialog_back";
    static final String TAG_DIALOG_TIMEOUT_CLOSE = "dialog_timeout_close";
    protected static final String TAG_DIALOG_FORCE_CLOSE = "dialog_force_close";
    protected static final int REQUEST_CONNECTION = 160;
    protected static final int REQUEST_FORCE_CLOSE = 170;
    static final int REQUEST_TIMEOUT_CLOSE = 180;

    /**
     * Size of the square image InstagramTask produces. getFitScale fits the capture inside it, and
     * getInstagramBitmap centres the result on white.
     */
    private static int INSTAGRAM_WIDTH = 640;
    private static int INSTAGRAM_HEIGHT = 640;

    private static int DEFAULT_STAMP_WIDTH = 150;
    private static int DEFAULT_STAMP_HEIGHT = 140;

    /**
     * Fallback timer settings that restoreParameter puts back and applyParameter replaces with
     * server values: prompt the lone user after 10 s, show at most 3 prompts before the limit
     * message, and end the screen after 60 s spent outside the app.
     */
    static final long DEFAULT_WAIT_TIME_IN_MILLIS = 10 * 1000;
    static final int DEFAULT_WAIT_COUNT_LIMIT = 3;

    static final long DEFAULT_KEEP_TIME_IN_MILLIS = 60 * 1000;
    /**
     * Milliseconds a pen popup stays visible after a choice before it dismisses itself.
     */
    static final int POPUP_DISMISS_DELAY = 40;

    /**
     * Gate for incoming :draw events; onAppDraw drops every event while it is false. It is cleared
     * while a matched partner's connect dialog is pending and set again when the user accepts or
     * an enter_room notice arrives.
     */
    boolean connectMatchDraw=true;

    /**
     * Argument keys read in onCreate. The join acknowledgements read the act and room-session keys
     * again through getArguments, so callers must keep these keys in the fragment's arguments.
     */
    static class Consts {
        static final String EXTRA_URL = "draw.url";
        static final String EXTRA_ACT = "draw.act";

        private static final String EXTRA_NICK_NAME = "draw.nickname";
        private static final String EXTRA_ACCOUNT = "draw.account";

        static final String EXTRA_ROOM = "draw.room";
        static final String EXTRA_ELEMENTS = "draw.elements";

        static final String EXTRA_BACK_TEXT = "draw.extra_back_text";
        private static final String EXTRA_BACK_CONFIRM_TEXT = "draw.extra_back_confirm_text";
        private static final String EXTRA_TITLE = "draw.title";

        static final String EXTRA_FEATURE_IMAGE = "draw.feature_image";
        private static final String EXTRA_FEATURE_RECEIVER = "draw.feature_receiver";

        private static final String EXTRA_INVITED_LIST = "draw.invited_list";

        static final String EXTRA_DRAW_ROOM_ID = "draw.draw_room_id";
        private static final String EXTRA_DRAW_ROOM_SESSION_ID = "draw.draw_room_session_id";
    }

    /**
     * Gallery list positions. onGalleryClicked fills its array by these indexes and onItemClick
     * switches on the same index, so the two must stay aligned.
     */
    static final int GALLERY_ITEM_COUNT = 2;
    static final int GALLERY_ITEM_ID_FILE = 0;
    static final int GALLERY_ITEM_ID_DELETE = 1;

    static final int SHARE_ITEM_ID_SAVE = 0;
    static final int SHARE_ITEM_ID_USER_REPORT = 1;

    /**
     * Share list sizes: one slot, or one more when the report entry gets its own slot at the end.
     */
    static final int SHARE_ITEM_COUNT = 1;
    static final int SHARE_ITEM_COUNT_ADD_REPORT = SHARE_ITEM_COUNT + 1;

    /**
     * Setting the socket library's java.util.logging logger to WARNING in a static initializer
     * quiets its routine logging for the whole process from the moment this class loads.
     */
    static final Logger loggerIoSocket = Logger.getLogger("io.socket");
    static {
        loggerIoSocket.setLevel(Level.WARNING);
    }

    /**
     * Timer
     *
     */
    final Handler mHandler = new Handler();

    /**
     * Picks the compression in outputBitmap: INSTAGRAM writes JPEG and every other value writes
     * PNG.
     */
    private enum FileType {
        SAVE(0),
        MAIL(1),
        TWITTER(2),
        FACEBOOK(3),
        INSTAGRAM(4),

        ;

        final int nativeInt;

        FileType(int ni) {
            nativeInt = ni;
        }
    }

    /**
     * My Value
     *
     */
    protected FragmentActivity mActivity;
    /**
     * Host activity cast in onAttach. It supplies display names and picture picking, and receives
     * control results, notices and user reports.
     */
    DrawActivityCallback mCallback;
    /**
     * Countdown handler created once by initRemainTime. executeBack and onDestroy remove its
     * pending tick so no timeout dialog appears after leaving.
     */
    private Handler mKeepHandler;
    /**
     * Last join notice stored by setNotifyDataSender. It is read when the connect dialog is
     * accepted, when a deferred dialog is shown in onResume, and to choose the public type in
     * joinAsInitRoom.
     */
    private DrawEntity.NotifyData mNotifyData;
    String mUrl;
    /**
     * Join mode from the arguments. LocalIOCallback.onConnect switches on it, and joinAsOther
     * rewrites new to join after a successful create, so a reconnect rejoins the same room.
     */
    String mAct;

    String mNickname;
    String mAccount;
    String mRoom;
    /**
     * Accounts of the other party. They are sent in team requests, and a match or join notice
     * replaces them with the partner's single account.
     */
    String[] mElements;
    /**
     * Invited accounts. getMemberList lists them in this order and marks those not currently in
     * the room.
     */
    String[] mInvitedList;
    protected String mTitle;

    /**
     * Seconds left in a timed room; each KeepHandler tick subtracts one.
     */
    long mRemainTime;
    boolean mFeatureImage;
    boolean mFeatureReceiver;
    /**
     * Server-tunable timers. applyParameter writes them from acknowledgement callbacks that are
     * not posted to the main handler, while the main-thread timer reads them.
     */
    long mWaitTimeInMillis = DEFAULT_WAIT_TIME_IN_MILLIS;
    int mWaitCountLimit = DEFAULT_WAIT_COUNT_LIMIT;
    long mKeepTimeInMillis = DEFAULT_KEEP_TIME_IN_MILLIS;

    /**
     * Last state seen by the connectivity receiver. onConnectedChanged acts only when it changes.
     */
    protected boolean mNetworkConnected = false;
    /**
     * -1 means no free-call note. Any other value is a string resource id that is appended to the
     * leave confirmation and also replaces the next forwarded notice once.
     */
    protected int mBackConfirmTextWithFreeCall = -1;

    /**
     * Pixel offsets of the 320x400 dp drawing frame inside myDraw, recomputed on each layout.
     * Every coordinate sent or received is converted with these offsets and mDensity, so both
     * peers share one dp frame whatever their screen size.
     */
    float mOffsetX, mOffsetY;
    float mDensity;

    boolean mDebug = true;
    IOCallback mIOCallback;

    /**
     * Current room members. Changes go only through the synchronized reset, add and remove
     * methods. updateStatus reads the size to decide whether the user is alone, and one member
     * means only the user.
     */
    protected final List<DrawEntity.Client> mRoomMemberList = new ArrayList<DrawEntity.Client>();

    /**
     * Socket
     */
    SocketIO mSocket;

    /**
     * My View
     */
    protected boolean isDrawRoomChat;
    protected Button myBack;
    protected Button myDone;
    protected TextView myTitle;
    protected ImageButton myDiscard;
    protected ViewGroup myHeader;

    /**
     * Button label held either as a string resource id (Integer) or as a CharSequence. Every use
     * branches on its runtime type.
     */
    Object mBackText;
    protected Object mBackConfirmText;

    protected DrawView myDraw;
    ImageView myDrawCapture;

    ViewGroup myOffline;
    Button myRetry;

    ViewGroup myPartnerStatus;
    TextView myPartnerStatusMessage;

    FrameLayout myRemainTimeLayout;
    TextView myRemainTime;
    ViewGroup myFooter;
    ImageButton myPenWidth;
    ImageButton myPenColor;
    ImageButton myEraser;
    ImageButton myShare;
    ImageButton myCamera;
    ImageButton myGallery;
    ViewGroup myPenToolbar;
    ViewGroup myStampToolbar;
    ImageButton myStamp;
    protected ImageButton myStampMenu;
    protected ImageButton myPen;
    protected ImageButton myStampRotateLeft;
    protected ImageButton myStampRotateRight;
    protected ImageButton myStampScaleDown;
    protected ImageButton myStampScaleUp;


    /**
     * mWaitStart records when the user became the only member, or is null. mWaitNumber counts the
     * wait prompts shown. mKeepStart records when the screen was paused, or is null while resumed.
     */
    Date mWaitStart = null;
    int mWaitNumber = 0;
    Date mKeepStart = null;

    /**
     * Popups are created on first use and reused on later clicks.
     */
    PenWidthPopupWindow mPenWidthPopupWindow = null;
    PenColorPopupWindow mPenColorPopupWindow = null;

    Toast mToast;
    FrameLayout myProgressBar;
    boolean mFirstConnection=false;
    /**
     * Set when the connect dialog could not be shown because the fragment state was already saved.
     * onResume then shows it from mNotifyData.
     */
    boolean isPendingShowDialog = false;

    /**
     * True while a connect dialog is on screen, so a second join notice does not stack another
     * one. Any dialog button resets it.
     */
    boolean connectionDialog=false;
    /**
     * True once the exit-room API callback has fired, so preFinish and onDestroy do not call that
     * API a second time.
     */
    protected boolean isPreFinished = false;
    protected boolean isRoomSession = false;
    /**
     * Set when an init_room socket disconnects, so the next onConnect re-enters the existing room
     * instead of creating it again.
     */
    boolean isOwnerDisconnect=false;

    /**
     * Lifecycle
     *
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be both a FragmentActivity and a DrawActivityCallback; otherwise attaching
        // fails with IllegalStateException.
        if (!(activity instanceof FragmentActivity)) {
            throw new IllegalStateException();
        }
        mActivity = (FragmentActivity) activity;

        if (!(activity instanceof DrawActivityCallback)) {
            throw new IllegalStateException();
        }
        mCallback = (DrawActivityCallback) activity;

        // Registered on each attach and unregistered in onDetach. This keeps registrations paired
        // when the retained instance is reattached to a new activity.
        mActivity.registerReceiver(mConnectivityActionReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        /*
         * Arguments
         */
        Bundle args = getArguments();

        mUrl = args.getString(Consts.EXTRA_URL);
        mAct = args.getString(Consts.EXTRA_ACT);

        mNickname = args.getString(Consts.EXTRA_NICK_NAME);
        mAccount = args.getString(Consts.EXTRA_ACCOUNT);

        mRoom = args.getString(Consts.EXTRA_ROOM);
        mElements = args.getStringArray(Consts.EXTRA_ELEMENTS);

        // Falls back to a string resource id when the argument is absent, so mBackText is never
        // null after onCreate; the confirmation text below follows the same rule.
        mBackText = args.get(Consts.EXTRA_BACK_TEXT);
        if (mBackText == null) {
            mBackText = R.string.draw_com_leave;
        }

        mBackConfirmText = args.get(Consts.EXTRA_BACK_CONFIRM_TEXT);
        if (mBackConfirmText == null) {
            mBackConfirmText = R.string.draw_msg_confirm_leave;
        }

        mTitle = args.getString(Consts.EXTRA_TITLE);

        mFeatureImage = args.getBoolean(Consts.EXTRA_FEATURE_IMAGE);
        mFeatureReceiver = args.getBoolean(Consts.EXTRA_FEATURE_RECEIVER);

        mInvitedList = args.getStringArray(Consts.EXTRA_INVITED_LIST);

        // Density converts between the shared dp frame and this device's pixels in every draw
        // event.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensity = dm.density;

        /*
         * Values
         */
        mOffsetX = mOffsetY = 0.0f;

        // getInt returns 0 when a key is absent, so a fragment without room arguments carries room
        // and session ids of 0.
        mDrawRoomId = args.getInt(Consts.EXTRA_DRAW_ROOM_ID);
        mDrawRoomSessionId = args.getInt(Consts.EXTRA_DRAW_ROOM_SESSION_ID);

        // Only init_room and enter_room count as room chat. That mode shows the remaining-time
        // bar, calls the exit-room API on leaving, and reports the whole member list.
        if (!TextUtils.isEmpty(mAct) && (mAct.equals("init_room") || mAct.equals("enter_room"))) {
            isDrawRoomChat = true;
        }

        /*
         * Socket
         */
        restoreParameter();

        /*
         * Retain Fragment
         */
        setRetainInstance(true);

        /*
         * Callback
         */
        mIOCallback = new LocalIOCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        final int layoutId = R.layout.draw_fragment_draw;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle inState) {
        super.onViewCreated(view, inState);

        /*
         * View
         */
        myHeader = findView(view, R.id.myHeader);
        myBack = findView(view, R.id.myBack);
        myDone = findView(view, R.id.myDone);
        myTitle = findView(view, R.id.myTitle);
        myDiscard = findView(view, R.id.myDiscard);
        myDraw = findView(view, R.id.myDraw);
        myDrawCapture = findView(view, R.id.myDrawCapture);
        myOffline = findView(view, R.id.myOffline);
        myRetry = findView(view, R.id.myRetry);

        myPartnerStatus = findView(view, R.id.myPartnerStatus);

        myFooter = findView(view, R.id.myFooter);
        myPenWidth = findView(view, R.id.myPenWidth);
        myPenColor = findView(view, R.id.myPenColor);
        myEraser = findView(view, R.id.myEraser);
        myPenToolbar = findView(view, R.id.myPenToolBar);
        myStampToolbar = findView(view, R.id.myStampToolBar);
        myStamp = findView(view, R.id.myStamp);
        myStampMenu = findView(view, R.id.myStampMenu);
        myPen = findView(view, R.id.myPen);
        myStampRotateLeft = findView(view, R.id.myStampRotateLeft);
        myStampRotateRight = findView(view, R.id.myStampRotateRight);
        myStampScaleDown = findView(view, R.id.myStampScaleDown);
        myStampScaleUp = findView(view, R.id.myStampScaleUp);
        myShare = findView(view, R.id.myShare);
        myCamera = findView(view, R.id.myCamera);
        myGallery = findView(view, R.id.myGallery);
        myProgressBar = findView(view, R.id.myProgressBar);
        myPartnerStatusMessage = findView(view, R.id.myPartnerStatusMessage);

        myRemainTimeLayout = findView(view, R.id.myRemainTimeLayout);
        myRemainTime = findView(view, R.id.myRemainTime);
        // The remaining-time bar is shown only in room chat; KeepHandler writes its text.
        if(isDrawRoomChat) {
            myRemainTimeLayout.setVisibility(View.VISIBLE);
        }

        /*
         * Invisible
         */
        view.setVisibility(View.INVISIBLE);
        // The root view and the canvas stay invisible until showUI runs after a join is
        // acknowledged with status 200.
        myDraw.setVisibility(View.INVISIBLE);

        /*
         * Listener
         */
        myBack.setOnClickListener(this);
        myDone.setOnClickListener(this);
        myTitle.setOnClickListener(this);
        myDiscard.setOnClickListener(this);
        myRetry.setOnClickListener(this);
        myPenWidth.setOnClickListener(this);
        myPenColor.setOnClickListener(this);
        myEraser.setOnClickListener(this);
        myShare.setOnClickListener(this);
        myCamera.setOnClickListener(this);
        myGallery.setOnClickListener(this);
        myPen.setOnClickListener(this);
        myStamp.setOnClickListener(this);
        myStampRotateLeft.setOnClickListener(this);
        myStampRotateRight.setOnClickListener(this);
        myStampScaleDown.setOnClickListener(this);
        myStampScaleUp.setOnClickListener(this);

        // Drawing modes used throughout: 0 draws, 1 erases and 2 places stamps.
        final Resources r = getResources();
        myDraw.setLineWidth(PenWidthPopupWindow.getDefaultPenWidth(r));
        myDraw.setDrawingColor(PenColorPopupWindow.getDefaultPenColor());
        myDraw.setDrawingMode(0); // draw

        // Centers the 320x400 dp drawing area inside the view
        ViewUtils.addOnGlobalLayoutListener(myDraw,
                new ViewUtils.OnGlobalLayoutListener() {
            @Override
            public boolean onGlobalLayout(View target) {
                // Centres the frame in pixels. Example: a 1080x1500 px view at density 3 gives
                // mOffsetX = (1080 - 960) * 0.5 = 60 and mOffsetY = (1500 - 1200) * 0.5 = 150.
                final int w = target.getWidth();
                final int h = target.getHeight();
                mOffsetX = (w - 320 * mDensity) * 0.5f;
                mOffsetY = (h - 400 * mDensity) * 0.5f;

                return true;
            }
        });

        // The stamp helper reports local stamp add, edit and delete through onAddStamp,
        // onEditStamp and onDeleteStamp, which broadcast them.
        myDraw.getStampHelper().setListener(this);
        // Only broadcasts the gesture. It always returns false, so DrawView's own onTouchEvent
        // still draws locally. Nothing is sent until a room has been assigned.
        myDraw.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (TextUtils.isEmpty(mRoom)) {
                    return false;
                }
                final int action = event.getActionMasked();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    final int index = event.getActionIndex();

                    // Screen pixels become frame dp. With offset 60 and density 3, a touch at x =
                    // 360 is sent as (360 - 60) / 3 = 100.
                    final float pointX = (event.getX(index) - mOffsetX) / mDensity;
                    final float pointY = (event.getY(index) - mOffsetY) / mDensity;
                    final int id = event.getPointerId(index);

                    final int color;
                    final float lineWidth;
                    final String globalCoOp;
                    // Receivers map destination-out to PorterDuff DST_OUT, which erases, so the
                    // colour value sent with it has no visible effect.
                    if (myDraw.getDrawingMode() == 1) { // eraser
                        color = 0xff000000; // dummy color
                        globalCoOp = "destination-out";
                    } else if (myDraw.getDrawingMode() == 2) { // stamp
                        // Stamp mode sends no stroke; stamp changes travel through the StampView
                        // callbacks instead.
                        return false;
                    } else {
                        color = myDraw.getDrawingColor();
                        globalCoOp = "source-over";
                    }
                    // Line width is sent in dp too, and each receiver multiplies it by its own
                    // density.
                    lineWidth = myDraw.getLineWidth() / mDensity;

                    final DrawEntity.DrawData startedData = DrawEntity.newDrawDataAsStart(mRoom, id,
                            pointX, pointY, color, lineWidth, globalCoOp);
                    final JSONObject startedJson = DrawEntity.toJSONObject(startedData);
                    mSocket.emit(EVENT_APP_DRAW, null, new Object[] { startedJson });

                    break;

                // Java matches cases by value, so the default placed here still does not catch the
                // UP and CANCEL cases below it; every other action, including ACTION_MOVE, is sent
                // as a move for each active pointer.
                default:
                    // A move event carries every active pointer, so each pointer's position is
                    // sent under its pointer id as the stroke index.
                    final int count = event.getPointerCount();
                    for (int i = 0; i < count; i++) {
                        final int id1 = event.getPointerId(i);
                        final int index1 = event.findPointerIndex(id1);

                        final float pointX1 = (event.getX(index1) - mOffsetX) / mDensity;
                        final float pointY1 = (event.getY(index1) - mOffsetY) / mDensity;

                        final DrawEntity.DrawData movedData =
                                DrawEntity.newDrawDataAsMove(mRoom,  id1, pointX1, pointY1);
                        final JSONObject movedJson = DrawEntity.toJSONObject(movedData);
                        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { movedJson });
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Only the pointer that lifted ends its stroke; the other pointers keep
                    // drawing.
                    final int id2 = event.getPointerId(event.getActionIndex());

                    final DrawEntity.DrawData endedData =
                            DrawEntity.newDrawDataAEnd(mRoom,  id2);
                    final JSONObject endedJson = DrawEntity.toJSONObject(endedData);
                    mSocket.emit(EVENT_APP_DRAW, null, new Object[] { endedJson });
                    break;

                // A cancelled gesture ends every pointer's stroke, as DrawView commits them.
                case MotionEvent.ACTION_CANCEL:
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        final JSONObject cancelledJson = DrawEntity.toJSONObject(
                                DrawEntity.newDrawDataAEnd(mRoom, event.getPointerId(i)));
                        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { cancelledJson });
                    }
                    break;
                }

                return false;
            }
        });

        /*
         * View Initialize
         */
        if (mBackText != null) {
            // The label type decides the setText overload: an Integer is a resource id and a
            // CharSequence is shown as is.
            if (mBackText instanceof Integer) {
                myBack.setText((Integer) mBackText);
            } else if (mBackText instanceof CharSequence) {
                myBack.setText((CharSequence) mBackText);
            }
        }

        if (mTitle != null) {
            myTitle.setText(mTitle);
        }

        // Without the image feature the camera and gallery buttons are removed. onResume sets
        // camera visibility again from the storage state.
        if (!mFeatureImage) {
            myCamera.setVisibility(View.GONE);
            myGallery.setVisibility(View.GONE);
        }

        /*
         * View
         */
        mOnline = true;
        updateStatus();

        // Opens the socket now. onConnect in LocalIOCallback then sends the join request for the
        // current mode.
        tryConnecting();

        // Self-reposting timer on mHandler, run about once a second. It stops when the fragment is
        // detached (mActivity null) and keeps running while paused, which the keep check needs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final long currentTimeMillis = System.currentTimeMillis();
                if (mActivity == null) {
                    return;
                }

                // Wait prompt. It needs a resumed fragment, a wait start recorded by updateStatus,
                // and a non-empty member list. With the defaults the prompt appears once more than
                // 10 s have passed; a negative wait time turns this check off.
                if (mWaitTimeInMillis >= 0 && mWaitStart != null
                        && isResumed() && mRoomMemberList.size() > 0) {
                    final long deltaTimeInMillis =
                            currentTimeMillis - mWaitStart.getTime();
                    if (deltaTimeInMillis > mWaitTimeInMillis) {
                        final Fragment oldF = getFragmentManager().
                                findFragmentByTag(TAG_DIALOG_WAIT);
                        // The tag lookup keeps a single wait dialog on screen. mWaitStart is not
                        // reset here, so the check repeats each second until the dialog is
                        // answered.
                        if (oldF == null) {
                            SimpleDialogBuilder builder = null;

                            // With a limit of 3, the first three prompts offer Wait and the back
                            // label; the fourth shows the limit message with only the back label
                            // and resets the count to 0. A limit of zero or less never reaches the
                            // limit message.
                            if (mWaitCountLimit <= 0 || mWaitNumber < mWaitCountLimit) {
                                mWaitNumber++;
                                builder = SimpleDialogFragment.
                                        createBuilder(mActivity, getFragmentManager()).
                                        setTag(TAG_DIALOG_WAIT).
                                        setTargetFragment(getFragment(), REQUEST_WAIT).
                                        setCancelable(false).
                                        setPositiveButtonText(R.string.draw_com_wait);

                                if (mBackText instanceof Integer) {
                                    builder.setNegativeButtonText((Integer) mBackText);
                                } else if (mBackText instanceof CharSequence) {
                                    builder.setNegativeButtonText(mBackText.toString());
                                }

                                builder.setMessage(R.string.draw_msg_confirm_wait);
                            } else {
                                mWaitNumber = 0;
                                builder = SimpleDialogFragment.
                                        createBuilder(mActivity, getFragmentManager()).
                                        setTag(TAG_DIALOG_WAIT).
                                        setTargetFragment(getFragment(), REQUEST_WAIT).
                                        setCancelable(false);
                                if (mBackText instanceof Integer) {
                                    builder.setNegativeButtonText((Integer) mBackText);
                                } else if (mBackText instanceof CharSequence) {
                                    builder.setNegativeButtonText(mBackText.toString());
                                }
                                builder.setMessage(R.string.draw_msg_waitLimit);
                            }
                            builder.show();
                        }
                    }
                }

                // Background keep check. It is active only between onPause, which sets mKeepStart,
                // and onResume, which clears it.
                if (mKeepTimeInMillis >= 0 && mKeepStart != null) {
                    final ActivityManager am = (ActivityManager)mActivity.
                            getSystemService(Context.ACTIVITY_SERVICE);
                    final List<ActivityManager.RunningTaskInfo> stack =
                            am.getRunningTasks(1);

                    final ActivityManager.RunningTaskInfo topTask;
                    final boolean myApp;
                    // When the top task's base activity belongs to this app's package, the clock
                    // restarts at now, so only time spent outside the app counts toward the limit.
                    if (stack != null && stack.size() > 0 && (topTask = stack.get(0)) != null &&
                            topTask.baseActivity != null &&
                            mActivity.getPackageName().equals(topTask.baseActivity.getPackageName())) {
                        myApp = true;
                    } else {
                        myApp = false;
                    }

                    if (myApp) {
                        mKeepStart = new Date(currentTimeMillis);
                    } else {
                        final long deltaTimeInMillis =
                                currentTimeMillis - mKeepStart.getTime();
                        // With the 60 s default, once more than 60 s pass outside the app,
                        // preFinish closes the screen, leaving the room first when it is an
                        // unfinished room session.
                        if (deltaTimeInMillis > mKeepTimeInMillis) {
                            preFinish();
                        }
                    }
                }

                // Reschedules itself; the only stop is the detached check at the top.
                mHandler.postDelayed(this, 1000);
            }
        });

        // Posted to myDraw instead of run inline. An optional path argument names an image file
        // that is decoded and broadcast as the background through sendImage.
        myDraw.post(new Runnable() {
            @Override
            public void run() {
                Bundle arguments = getArguments();
                String filePath = arguments.getString("path");

                if (filePath != null) {
                    final Bitmap b = BitmapFactory.decodeFile(filePath,
                            new BitmapFactory.Options());

                    sendImage(b);
                }
            }
        });

    }

    /**
     * Starts a crop of the given file with an aspect ratio matching myDraw, writing to a fixed
     * file in the cache directory. Example: a 1080x1350 canvas gives t = 125.0, so the aspect is
     * 100:125 and the output is capped at 1080x1350. A null path does nothing.
     */
    public void ReceiveImageCrop(String imageString){
        if (imageString != null) {

            Uri userCameraImageUri = Uri.fromFile(new File(imageString));
            double t = 100.0 * myDraw.getHeight() / myDraw.getWidth();
            int aspectRatioY = (int) (t + 0.5d);
            Uri destinatinUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            new Crop(userCameraImageUri).output(destinatinUri).withAspect(100,aspectRatioY).withMaxSize(myDraw.getWidth(),myDraw.getHeight()).start(getActivity());
        }
    }

    /**
     * Brings the toolbar icons and the eraser selection in line with myDraw's current width,
     * colour and mode once the views exist.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        applyPenWidth(myDraw.getLineWidth());
        applyPenColor(myDraw.getDrawingColor());

        final boolean selected = myDraw.getDrawingMode() == 1; // eraser
        applyEraserSelected(selected);
    }

    /**
     * Unchecked cast: the type of the field it is assigned to decides T. A layout id bound to a
     * different view class fails with ClassCastException at that assignment.
     */
    protected <T extends View> T findView(View v, int id) {
        return (T)v.findViewById(id);
    }

    public boolean hasFeatureImage() {
        return mFeatureImage;
    }

    public boolean hasFeatureReceiver() {
        return mFeatureReceiver;
    }

    /*
     * Callback
     */
    protected void onConnect(String[] elements) {
    }

    /**
     * Subclass hook run from the socket disconnect callback after the status refresh has been
     * posted to the main handler.
     */
    protected void onDisconnect() {
    }

    /**
     * Subclass hook called on the event thread for every parsed notice that is not returned from
     * early, after any acknowledgement has been sent.
     */
    protected void onAppNotify(DrawEntity.NotifyData resultData) {
    }

    /**
     * Subclass hook. Outside room chat, updateStatus passes true when online with a partner
     * present.
     */
    protected void onShowNoConnection(boolean noConnection) {
    }

    /**
     * Repeated broadcasts with an unchanged state are ignored. Losing the network disconnects the
     * socket, whose onDisconnect then refreshes the status. Regaining it does not reconnect by
     * itself; Retry does that.
     */
    private void onConnectedChanged(boolean connected) {
        if (mNetworkConnected == connected) {
            return;
        }
        mNetworkConnected = connected;

        if (mNetworkConnected) {
            if (mDebug) {
                Log.d(TAG_DRAW, "Netowrk Connected");
            }
        } else {
            if (mDebug) {
                Log.d(TAG_DRAW, "Netowrk Disconnected");
            }
            if (mSocket != null) {
                mSocket.disconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        myDraw.onResume();
        // Clearing mKeepStart turns off the background-keep check in the timer.
        mKeepStart = null;
        // Recycles the previous capture bitmap before hiding its view. The drawable there must be
        // a BitmapDrawable or the cast fails.
        if (myDrawCapture.getDrawable() != null) {
            Bitmap icon = ((BitmapDrawable) myDrawCapture.getDrawable()).getBitmap();
            icon.recycle();
        }
        myDrawCapture.setVisibility(View.GONE);

        // Share and camera depend on external storage, where the share files are written, so they
        // are shown only while it is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            myShare.setVisibility(View.GONE); //공유하기 버튼 지우기
            myCamera.setVisibility(View.GONE);  //카메라 버튼 지우기
        }else{
            myShare.setVisibility(View.VISIBLE);
            myCamera.setVisibility(View.VISIBLE);
        }

        // Shows a connect dialog that an earlier join notice could not show because state had been
        // saved. It pauses incoming drawing and resets the wait counters as the direct path does.
        if (isPendingShowDialog) {
            isPendingShowDialog = false;
            connectMatchDraw = false;
            mElements = new String[] {mNotifyData.sender.account};
            showConnectDialog(mNotifyData.sender.nickname);
            mWaitStart = null;
            mWaitNumber = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        myDraw.onPause();
        // Starts the background clock that the timer compares against the keep limit.
        mKeepStart = new Date();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Calls the exit-room API only for a room session that has not exited yet. Here the
        // callback only records completion, because the activity is already going away.
        if (isRoomSession && isDrawRoomChat && !isPreFinished) {
            executeExitRoomApi(mDrawRoomSessionId, new DrawApiCallback() {
                @Override
                public void onFinishApi(String response) {
                    isPreFinished = true;
                }
            });
        }

        // Stops the countdown so no timeout dialog is raised after destruction.
        if (mKeepHandler != null) {
            mKeepHandler.removeMessages(KeepHandler.WHAT_COUNT_DOWN);
        }

        if (mSocket != null) {
            // A leave control is sent only while connected and inside a room, then the socket is
            // closed in every case.
            if (mSocket.isConnected() && !TextUtils.isEmpty(mRoom)) {
                final DrawEntity.ControlData leftData =
                        DrawEntity.newControlDataAsLeave(mRoom);
                final JSONObject leftJson = DrawEntity.toJSONObject(leftData);
                mSocket.emit(EVENT_APP_CONTROL, null, new Object[] { leftJson });
            }
            mSocket.disconnect();
        }

        // Quitting the event thread ends its looper; HandlerThread.quit discards any events still
        // queued.
        if (mIOCallback instanceof LocalIOCallback) {
            ((LocalIOCallback) mIOCallback).mEventThread.quit();
        }

        // Removes the fixed-name share file that the share tasks write.
        File cacheFile = createFile(true);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Finishes the host activity. For an un-exited room-chat session it first calls the exit-room
     * API and finishes only inside that callback; otherwise it finishes at once.
     */
    private void preFinish() {
        if (isRoomSession && !isPreFinished && isDrawRoomChat) {
            executeExitRoomApi(mDrawRoomSessionId, new DrawApiCallback() {
                @Override
                public void onFinishApi(String response) {
                    isPreFinished = true;
                    mActivity.finish();
                }
            });
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach. Setting mActivity to null is what stops the
        // timer and the posted runnables that check it.
        mActivity.unregisterReceiver(mConnectivityActionReceiver);
        mActivity = null;
    }

    /**
     * Reads the active network on each connectivity broadcast; no active network counts as
     * disconnected.
     */
    BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            final boolean connected = networkInfo != null && networkInfo.isConnected();

            onConnectedChanged(connected);
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The four stamp buttons rotate the selected stamp by 5 degrees or
        // scale it by 0.1 and then broadcast its new state.
        final int id = v.getId();
        if (id == R.id.myDone) {
            onDoneClicked();
        } else if (id == R.id.myBack) {
            onBackClicked();
        } else if (id == R.id.myTitle) {
            onTitleClicked();
        } else if (id == R.id.myDiscard) {
            onDiscardClicked();
        } else if (id == R.id.myPenWidth) {
            onPenWidthClicked();
        } else if (id == R.id.myPenColor) {
            onPenColorClicked();
        } else if (id == R.id.myEraser) {
            onEraserClicked();
        } else if (id == R.id.myShare) {
            onShareClicked();
        } else if (id == R.id.myCamera) {
            onCameraClicked();
        } else if (id == R.id.myGallery) {
            onGalleryClicked();
        } else if (id == R.id.myRetry) {
            onRetryClicked();
        } else if (id == R.id.myStamp) {
            showStampToolbar();
        } else if (id == R.id.myPen) {
            hideStampToolbar();
        } else if (id == R.id.myStampRotateLeft) {
            myDraw.getStampHelper().rotate(-5);
            toolBtnEmit(myDraw.getStampHelper().getSelectedStamp());
        } else if (id == R.id.myStampRotateRight) {
            myDraw.getStampHelper().rotate(5);
            toolBtnEmit(myDraw.getStampHelper().getSelectedStamp());
        } else if (id == R.id.myStampScaleDown) {
            myDraw.getStampHelper().scale(-0.1f);
            toolBtnEmit(myDraw.getStampHelper().getSelectedStamp());
        } else if (id == R.id.myStampScaleUp) {
            myDraw.getStampHelper().scale(0.1f);
            toolBtnEmit(myDraw.getStampHelper().getSelectedStamp());
        }
    }

    /**
     * Sends the stamp's centre. Example: a stamp at (300, 600) px sized 120x90 gives (360, 645),
     * which getStampEmitParams converts to dp. A null stamp, meaning none is selected, sends
     * nothing.
     */
    public void toolBtnEmit(StampView stampView) {
        if (stampView != null) {
            float cX = stampView.getStampX() + stampView.getStampWidth() / 2.0f;
            float cY = stampView.getStampY() + stampView.getStampHeight() / 2.0f;
            final JSONObject json = getStampEmitParams(stampView, cX, cY);
            mSocket.emit(EVENT_APP_DRAW, null, new Object[] { json });
        }
    }

    @Override
    public void showToast(final CharSequence text) {

        if (mActivity == null && isAdded()) {
            return;
        }

        // Posted to the main handler so callers on the event thread can use it; the toast appears
        // only while attached and resumed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    return;
                }

                if (!isResumed()) {
                    return;
                }

                final Context appContext = mActivity.getApplicationContext();
                final Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_LONG);
                // The latest toast is kept in mToast.
                mToast = toast;

                final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
                // A 4 dp margin; at density 3 that is (int) 12.5 = 12 px.
                final int pixels = (int) (dm.density * 4 + 0.5f); // dp to px

                // Moves the toast below each top bar that is visible: the header, the offline
                // banner and the partner status.
                int yOffset = pixels;
                if (myHeader.getVisibility() == View.VISIBLE) {
                    yOffset += myHeader.getHeight();
                }

                if (myOffline.getVisibility() == View.VISIBLE) {
                    yOffset += myOffline.getHeight();
                }

                if (myPartnerStatus.getVisibility() == View.VISIBLE) {
                    yOffset += myPartnerStatus.getHeight();
                }

                toast.setGravity(Gravity.TOP | Gravity.RIGHT, pixels, yOffset);
                toast.show();
            }
        });
    }

    /*
     * DrawFragmentCallback
     */
    @Override
    public void sendImage(Bitmap b) {
        // Draws the bitmap into the 320x400 dp frame at the current offsets, replacing the
        // previous background, then broadcasts it so receivers place it in their own frame.
        final RectF freeHandBounds = new RectF(0, 0,
                320 * mDensity, 400 * mDensity);
        freeHandBounds.offset(mOffsetX, mOffsetY);

        myDraw.clearImage();
        myDraw.drawImage(b, freeHandBounds);

        final DrawEntity.DrawData imageData = DrawEntity.newDrawDataAsImage(mRoom, b);
        final JSONObject imageJson = DrawEntity.toJSONObject(imageData);
        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { imageJson });
    }

    /**
     * Socket
     *
     */
    private void tryConnecting() {
        // Drops any existing socket before building a new one. The URL is passed through
        // Api.toServer first. Exceptions from creating or connecting are printed and swallowed,
        // and LocalIOCallback reports the outcome.
        if (mSocket != null) {
            if (mSocket.isConnected()) {
                mSocket.disconnect();
            }
            mSocket = null;
        }

        try {
            mSocket = new SocketIO(Api.toServer(mUrl));
            mSocket.connect(mIOCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRetryClicked() {
        // Shows the online state at once, and reconnects only when the socket is not already
        // connected.
        mOnline = true;
        updateStatus();

        if (!mSocket.isConnected()) {
            tryConnecting();
        }
    }

    /**
     * Socket callbacks. Connection changes and errors are handled directly, while named events are
     * passed as Messages to a dedicated HandlerThread, so draw and notify events are processed one
     * at a time in arrival order.
     */
    class LocalIOCallback implements IOCallback {
        final HandlerThread mEventThread;
        final Handler mEventHandler;
        public LocalIOCallback() {
            // For https URLs the SSL context is set as SocketIO's default socket factory, which
            // applies to every later SocketIO instance; failures are printed and the connection
            // proceeds without it.
            if (mUrl.startsWith("https")) {
                try {
                    SocketIO.setDefaultSSLSocketFactory(getFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Started here and quit in onDestroy; mEventHandler runs on its looper.
            mEventThread = new HandlerThread("Event");
            mEventThread.start();

            final Looper eventLooper = mEventThread.getLooper();
            mEventHandler = new Handler(eventLooper, new Handler.Callback() {

                // Hash codes computed once. on() stores event.hashCode() in msg.what, so a ":draw"
                // event matches EVENT_APP_DRAW_HASH_CODE. Events matching neither value are
                // ignored.
                final int EVENT_APP_NOTIFY_HASH_CODE = EVENT_APP_NOTIFY.hashCode();
                final int EVENT_APP_DRAW_HASH_CODE = EVENT_APP_DRAW.hashCode();
                final boolean LOGGER_ENABLED = true;
                // TimingLogger records splits for each message, and dumpToLog prints them only
                // when the TimingLogger tag is loggable at VERBOSE level.
                final TimingLogger mLogger =
                        LOGGER_ENABLED ? new TimingLogger("TimingLogger", "EventHandler") : null;

                @Override
                public boolean handleMessage(final Message msg) {
                    if (LOGGER_ENABLED) {
                        mLogger.reset();
                    }

                    final int what = msg.what;
                    // Catching Throwable keeps the event thread alive after any failure while
                    // applying an event.
                    try {
                        if (what == EVENT_APP_DRAW_HASH_CODE) {
                            final JSONObject resultJson = (JSONObject)msg.obj;
                            onAppDraw(null, resultJson);
                            if (LOGGER_ENABLED) {
                                mLogger.addSplit("onAppDraw");
                            }
                        } else if (what == EVENT_APP_NOTIFY_HASH_CODE) {
                            final JSONObject resultJson = (JSONObject)msg.obj;
                            onAppNotify(null, resultJson);
                            if (LOGGER_ENABLED) {
                                mLogger.addSplit("onAppNotify");
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    if (LOGGER_ENABLED) {
                        mLogger.dumpToLog();
                    }

                    // Returning false lets Handler call its own handleMessage, which does nothing
                    // here.
                    return false;
                }
            });
        }

        /**
         * Builds an SSLContext that trusts the certificates in a bundled BKS keystore, with a
         * different raw resource below API 17. The stream is closed in finally even if loading
         * fails.
         */
        public SSLContext getFactory() throws Exception {
            final KeyStore keyStore = KeyStore.getInstance("BKS");

            int store;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                store = R.raw.node_ssl;
            } else {
                store = R.raw.node_ssl_v1;
            }

            final InputStream in = getResources().openRawResource(store);
            try {
                keyStore.load(in, "talkfive".toCharArray());
            } finally {
                in.close();
            }

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keyStore);

            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, tmf.getTrustManagers(), null);

            return sc;
        }

        @Override
        public void onConnect() {
            // Runs on each successful connection, including reconnects, so every mode sends its
            // join request again.
            if (mDebug) {
                Log.d(TAG_DRAW, "onConnect");
            }

            final String act = mAct;
            if ("team".equals(act)) {
                // The info request is sent and its answer handled later in the acknowledgement.
                // The hook receives the elements that were sent, not the server's reply.
                final DrawEntity.ControlData infoData = checkByInfo();
                BaseDrawFragment.this.onConnect(infoData.elements);
            } else if ("match".equals(act)) {
                joinAsMatch();

            } else if ("init_room".equals(act)) {
                // After an owner disconnect the room already exists, so the rejoin uses enter_room
                // with the kept mRoom.
                if(isOwnerDisconnect) {
                    joinAsEnterRoom();
                } else {
                    joinAsInitRoom();
                }
            } else if ("enter_room".equals(act)) {
                joinAsEnterRoom();
            } else {
                joinAsOther(act);
            }
        }

        @Override
        public void onDisconnect() {
            if (mDebug) {
                Log.d(TAG_DRAW, "onDisconnect");
            }

            // The refresh is posted and runs later on the main thread; the flag for init_room is
            // set right away.
            refresh();
            BaseDrawFragment.this.onDisconnect();

            if ("init_room".equals(mAct)) {
                isOwnerDisconnect = true;
            }

        }

        @Override
        public void onMessage(JSONObject json, IOAcknowledge ack) {
            if (mDebug) {
                Log.d(TAG_DRAW, "onMessage");
            }
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
            if (mDebug) {
                Log.d(TAG_DRAW, "onMessage");
            }
        }

        /**
         * Runs on the socket library's thread. Only the event's hash code and the first argument
         * (when it is a JSONObject, else null) are passed on. The acknowledgement is not
         * forwarded, so onAppDraw and onAppNotify receive a null ack.
         */
        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            final Message msg = Message.obtain();
            msg.what = event.hashCode();
            msg.obj = args != null && args.length > 0 && args[0] instanceof JSONObject ?
                    (JSONObject)args[0] : null;
            mEventHandler.sendMessage(msg);
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            if (mDebug) {
                Log.d(TAG_DRAW, "onError");
            }

            socketIOException.printStackTrace();
            refresh();

            // Once the UI is shown, errors only refresh the status. Before that, receiver mode
            // closes the screen and other modes show a no-connection dialog whose OK runs
            // executeBack.
            if (isShownUI()) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null) {
                        return;
                    }

                    if (mFeatureReceiver) {
                        preFinish();
                    } else {
                        showNoConnection();
                    }

                }
            });

        }

        /**
         * Posted to the main handler. The member list is cleared when there is no socket
         * connection or no room, and mOnline mirrors the socket state.
         */
        private void refresh() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final boolean disconnected =
                            mSocket == null || !mSocket.isConnected();
                    final boolean noRoom = mRoom == null;
                    if (disconnected || noRoom) {
                        resetRoomMemberList(null);
                    }

                    mOnline = !disconnected;
                    updateStatus();
                }
            });
        }

        /**
         * Applies one :notify event on the event thread: it updates the member list, may ask to
         * connect a new partner, then posts a status update and forwards the notice to the host.
         */
        private void onAppNotify(IOAckAdapter ack, JSONObject json) {
            final DrawEntity.NotifyData result = DrawEntity.fromJSONObject(json, DrawEntity.NotifyData.class);

            if (result != null) {
                final String act = result.act;
                // text and match notices are dropped entirely: no status update, no
                // acknowledgement and no subclass hook.
                if ("text".equals(act) || "match".equals(act)) {
                    return;
                } else if ("join".equals(act)) {
                    mFirstConnection=true;
                    addToRoomMemberList(result.sender);

                    // The title shows the looking-for text only when updateStatus found the user
                    // alone without a fixed title, so this branch is the matching case. It pauses
                    // incoming drawing and asks the user to accept the newcomer.
                    if(myTitle.getText().equals(getString(R.string.draw_msg_lookingFor))) {
                        try {
                            connectMatchDraw = false;

                            mElements = new String[]{result.sender.account};
                            setNotifyDataSender(result);

                            showConnectDialog(result.sender.nickname);
                            mWaitStart = null;
                            mWaitNumber = 0;
                        } catch (IllegalStateException e) {
                            isPendingShowDialog = true;
                        }
                        // Returns before the posted update, the acknowledgement and the hook; the
                        // dialog answer handles the rest.
                        return;
                    }

                } else if ("enter_room".equals(act)) {
                    // An enter_room newcomer is accepted without a dialog, and incoming drawing is
                    // turned on.
                    try {
                        mFirstConnection=true;
                        connectMatchDraw = true;
                        addToRoomMemberList(result.sender);
                        mElements = new String[]{result.sender.account};
                        mWaitStart = null;
                        mWaitNumber = 0;
                    } catch (IllegalStateException e) {
                        isPendingShowDialog = true;
                    }
                } else if ("leave".equals(act)) {
                    // Removal matches by socket id, so each entry for that connection is dropped.
                    removeFromRoomMemberList(result.sender);
                }

                // UI work is posted to the main handler. A joining member is sent the current
                // background so both canvases start the same.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus();
                        final String act = result.act;
                        if ("join".equals(act) || "enter_room".equals(act)) {
                            final Bitmap background = myDraw.getCanvasBackground();
                            emitBackground(background);
                        }

                        // The free-call note replaces exactly one forwarded notice, then resets to
                        // -1.
                        if (mBackConfirmTextWithFreeCall == -1) {
                            mCallback.onReceivedNotifyData(result);
                        } else {
                            mCallback.onReceivedNotifyData(getString(R.string.draw_msg_memberLeaved_freecall_finished, mTitle));
                            mBackConfirmTextWithFreeCall = -1;
                        }
                    }
                });
            }

            if (ack != null) {
                final DrawEntity.BaseResult ackData = new DrawEntity.BaseResult();
                ackData.status = DrawEntity.STATUS_OK;

                ack.callback(DrawEntity.toJSONObject(ackData));
            }

            BaseDrawFragment.this.onAppNotify(result);
        }

        /**
         * Nothing is sent when there is no background or it has been recycled.
         */
        private void emitBackground(final Bitmap background) {
            if (background != null && !background.isRecycled()) {
                final DrawEntity.DrawData imageData = DrawEntity.newDrawDataAsImage(mRoom, background);
                final JSONObject imageJson = DrawEntity.toJSONObject(imageData);
                mSocket.emit(EVENT_APP_DRAW, null, new Object[] { imageJson });
            }
        }

        /**
         * Applies one :draw event. Stroke calls go to myDraw directly from the event thread; stamp
         * changes are posted to the main looper through the local handler.
         */
        private void onAppDraw(IOAckAdapter ack, JSONObject json) {
            final DrawEntity.DrawData result = DrawEntity.fromJSONObject(json, DrawEntity.DrawData.class);
            final Handler handler = new Handler(Looper.getMainLooper());

            if (result != null) {
                final String act = result.act;
                final String sid = result.sid;

                // Returns before any acknowledgement while incoming drawing is paused.
                if(connectMatchDraw == false){
                    return;
                }
                if ("move".equals(act)) {
                    final int index = result.index;
                    // Reverse of the sending conversion: 100 dp at density 3 with offset 60 lands
                    // at 100 * 3 + 60 = 360 px.
                    final float pointX = result.pointX * mDensity + mOffsetX;
                    final float pointY = result.pointY * mDensity + mOffsetY;
                    myDraw.touchMoved(sid, index, pointX, pointY);

                } else if ("start".equals(act)) {
                    final int index = result.index;
                    final float pointX = result.pointX * mDensity + mOffsetX;
                    final float pointY = result.pointY * mDensity + mOffsetY;
                    int color;
                    try {
                        // Combines canvas-style alpha and colour. Example: globalAlpha 0.5 gives
                        // (int)(127.5 + 0.5) = 128, and with strokeStyle "#ff0000" the colour is
                        // (128 << 24) | 0xff0000 = 0x80ff0000.
                        final int alpha = (int) (result.globalAlpha * 255 + 0.5);
                        final int rgb = Color.parseColor(result.strokeStyle) & 0x00ffffff;
                        color = (alpha << 24) | rgb;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        color = Color.GRAY;
                    }

                    final float lineWidth = result.lineWidth * mDensity;
                    final PorterDuff.Mode mode;
                    // Any composite mode other than destination-out draws normally.
                    if ("source-over".equals(result.globalCoOp)) {
                        mode = PorterDuff.Mode.SRC_OVER;
                    } else if ("destination-out".equals(result.globalCoOp)) {
                        mode = PorterDuff.Mode.DST_OUT;
                    } else {
                        mode = PorterDuff.Mode.SRC_OVER;
                    }
                    myDraw.touchStarted(sid, index, pointX, pointY, color, lineWidth, mode);

                } else if ("end".equals(act)) {
                    final int index = result.index;
                    myDraw.touchEnded(sid, index);

                } else if ("clear".equals(act)) {
                    // Every clear removes all stamps, whatever the layer. The layer then picks
                    // strokes, background or both ("all").
                    final String layer = result.layer;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myDraw.getStampHelper().deleteAllStamp();
                        }
                    });

                    if ("all".equals(layer) || "line".equals(layer)) {
                        myDraw.clearStroke();
                        showToast(getString(R.string.draw_msg_clearCanvas));
                    }

                    if ("all".equals(layer) || "image".equals(layer)) {
                        myDraw.clearImage();
                        showToast(getString(R.string.draw_msg_deleteBackground));
                    }

                } else if ("image".equals(act)) {
                    // Only JPEG and PNG data URIs are drawn; other types are ignored.
                    final DataUri dataUri =
                            DataUri.parse(result.uri, Charset.forName("UTF-8"));

                    final String mimeType = dataUri.getMime();
                    if ("image/jpeg".equalsIgnoreCase(mimeType) ||
                            "image/png".equalsIgnoreCase(mimeType)) {
                        final byte[] data = dataUri.getData();

                        Bitmap image = null;
                        try {
                            image = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // The four points are dp corners. Example: (0,0) to (320,400) at
                            // density 3 with offsets (60,150) becomes (60,150) to (1020,1350).
                            final RectF offset = new RectF(result.pointX1 * mDensity, result.pointY1 * mDensity, result.pointX2 * mDensity, result.pointY2 * mDensity);
                            offset.offset(mOffsetX, mOffsetY);

                            myDraw.clearImage();
                            myDraw.drawImage(image, offset);

                        } finally {
                            // The decoded bitmap is recycled as soon as drawImage returns, so
                            // DrawView must not keep a reference to it.
                            if (image != null && !image.isRecycled()) {
                                image.recycle();
                            }
                        }
                    }
                } else if ("stamp_add".equals(act)) {
                    // The stamp is decoded here and added on the main thread under the sender's
                    // uuid, which later edit and delete events use to find it.
                    final DataUri dataUri = DataUri.parse(result.uri, Charset.forName("UTF-8"));
                    final String mimeType = dataUri.getMime();
                    if ("image/jpeg".equalsIgnoreCase(mimeType) ||
                            "image/png".equalsIgnoreCase(mimeType)) {
                        final byte[] data = dataUri.getData();

                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        final float x = result.pointx * mDensity + mOffsetX;
                        final float y = result.pointy * mDensity + mOffsetY;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                myDraw.addStamp(bitmap, (int) x, (int) y, result.uuid);
                            }
                        });
                    }
                } else if ("stamp_edit".equals(act)) {
                    // The received point is the stamp centre in dp. Example: 100 dp at density 3
                    // with offset 60 gives 360 px, and for a 120 px wide stamp the runnable moves
                    // its left edge to 300.
                    final int x = (int) (result.pointx * mDensity + mOffsetX);
                    final int y = (int) (result.pointy * mDensity + mOffsetY);

                    StampHelper stampHelper = myDraw.getStampHelper();
                    final StampView stampView = stampHelper.getReceiveStamp(result.uuid);
                    // An unknown uuid drops its map entry and returns without acknowledging.
                    if (stampView == null) {
                        stampHelper.getReceiveHasMap().remove(result.uuid);
                        return;
                    }

                    // Posted to the stamp view so it runs on the UI thread. The previous point is
                    // recorded before the translate, then the received scale and rotation are
                    // applied.
                    stampView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (stampView != null) {
                                final int pX = (int) stampView.getStampX();
                                final int pY = (int) stampView.getStampY();
                                stampView.setPreviousPoint(pX, pY);
                                final int nX = (int) (x - stampView.getStampWidth() / 2.0f);
                                final int nY = (int) (y - stampView.getStampHeight() / 2.0f);

                                stampView.translate(nX, nY);
                                stampView.scale(result.scale);
                                stampView.rotate(result.rotate, true);
                            }
                        }
                    });

                } else if ("stamp_delete".equals(act)) {
                    // A delete without a uuid is ignored; a known uuid is removed on the main
                    // thread.
                    if ((result.uuid) != null) {
                        final StampHelper stampHelper = myDraw.getStampHelper();
                        final StampView stampView = stampHelper.getReceiveStamp(result.uuid);
                        if (stampView == null) {
                            stampHelper.getReceiveHasMap().remove(result.uuid);
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (stampHelper != null) {
                                    stampHelper.removeStamp(stampView);
                                }
                            }
                        });
                    }
                }
            }

            if (ack != null) {
                final DrawEntity.BaseResult ackData = new DrawEntity.BaseResult();
                ackData.status = DrawEntity.STATUS_OK;

                ack.callback(DrawEntity.toJSONObject(ackData));
            }
        }
    }

    /**
     * Writes the bitmap, creating parent folders and the file as needed. Returns false when the
     * file still does not exist or an IOException occurs, true otherwise; the stream is closed in
     * every case. PNG ignores the quality value of 100.
     */
    private boolean outputBitmap(Bitmap image, File file, FileType type) {
        FileOutputStream out = null;
        try {
            File parent = file.getParentFile();

            if (!file.exists()) {
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }

            if (!file.exists()) {
                return false;
            }

            out = new FileOutputStream(file);
            if (type == FileType.INSTAGRAM) {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } else {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Each share task runs the same steps: show the progress bar on the main thread, capture and
     * write the canvas off it, then hide the bar and open the target or toast a save failure. This
     * one sends the plain capture, without the logo.
     */
    private class MailTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public MailTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {
            mFile = params[0];
            final Bitmap capture = myDraw.getCapturedBitmap();

            return outputBitmap(capture, mFile, FileType.MAIL);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Returns when the fragment has lost its activity, because the intent and toasts below
            // need it.
            if(getActivity()==null){
                return;
            }

            hideProgressBar();
            if (result.booleanValue()) {
                // The written file is passed to the contact list screen as the intent's data URI.
                final Intent intent = new Intent(mActivity.getApplicationContext(), ShareContactListActivity.class);
                intent.setData(Uri.fromFile(mFile));
                startActivity(intent);
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_err_failedToSave, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stamps the logo on the capture and falls back to the plain capture if getTitleLogoBitmap
     * returns null.
     */
    private class TwitterTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public TwitterTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {

            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();
            Bitmap imageLogoBitmap =  getTitleLogoBitmap(capturedBitmap);

            if(imageLogoBitmap != null){
                return outputBitmap(imageLogoBitmap, mFile, FileType.TWITTER);
            }else {
                return outputBitmap(capturedBitmap, mFile, FileType.TWITTER);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(getActivity()==null){
                return;
            }

            hideProgressBar();
            if (result.booleanValue()) {
                final Intent intent = new Intent(getActivity().getApplicationContext(), TwitterShareActivity.class);
                final SocialShareEntity entity = new SocialShareEntity();
                entity.title = getString(R.string.draw_tw_share_dialog_title);
                entity.placeHolder = getString(R.string.draw_tw_share_dialog_placeholder
                        , getString(R.string.draw_com_appName), getString(R.string.draw_url_googlePlayDetails_by_mail), getString(R.string.draw_url_itunesConnectDetails_by_mail));
                entity.positiveButtonText = getString(R.string.draw_tw_share_dialog_button);

                entity.uri = Uri.fromFile(mFile);
                entity.completeTitle = getString(R.string.draw_tw_share_complete_dialog_title);
                entity.completeMessage = getString(R.string.draw_tw_share_complete_dialog_message);
                entity.errorTitle = getString(R.string.draw_tw_share_error_dialog_title);
                entity.errorMessage = getString(R.string.draw_tw_share_error_dialog_message);
                // The share screen reads its texts and file URI from the entity stored under this
                // key.
                intent.putExtra("BUNDLE_KEY_ENTITY", entity);


                startActivity(intent);
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_err_failedToSave, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same steps as TwitterTask with its own strings and share activity.
     */
    private class FacebookTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public FacebookTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {

            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();

            Bitmap imageLogoBitmap =  getTitleLogoBitmap(capturedBitmap);

            if(imageLogoBitmap != null){
                return outputBitmap(imageLogoBitmap, mFile, FileType.FACEBOOK);
            }else {
                return outputBitmap(capturedBitmap, mFile, FileType.FACEBOOK);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(getActivity()==null){
                return;
            }

            hideProgressBar();
            if (result) {
                final Intent intent = new Intent(getActivity().getApplicationContext(), FacebookShareActivity.class);
                final SocialShareEntity entity = new SocialShareEntity();
                entity.title = getString(R.string.draw_fb_share_dialog_title);
                entity.placeHolder = getString(R.string.draw_fb_share_dialog_placeholder
                        , getString(R.string.draw_com_appName), getString(R.string.draw_url_googlePlayDetails_by_mail), getString(R.string.draw_url_itunesConnectDetails_by_mail));
                entity.positiveButtonText = getString(R.string.draw_fb_share_dialog_button);
                entity.uri = Uri.fromFile(mFile);
                entity.completeTitle = getString(R.string.draw_fb_share_complete_dialog_title);
                entity.completeMessage = getString(R.string.draw_fb_share_complete_dialog_message);
                entity.errorTitle = getString(R.string.draw_fb_share_error_dialog_title);
                entity.errorMessage = getString(R.string.draw_fb_share_error_dialog_message);
                intent.putExtra("BUNDLE_KEY_ENTITY", entity);


                startActivity(intent);
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_err_failedToSave, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fits the capture into the fixed square, centres it on white with the logo, and writes JPEG.
     */
    private class InstagramTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public InstagramTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {

            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();

            // Example: a 1080x1350 capture gives scale 640 / 1350, about 0.474, so it shrinks to
            // 512x640.
            float scale = getFitScale(BaseDrawFragment.INSTAGRAM_WIDTH, BaseDrawFragment.INSTAGRAM_HEIGHT, capturedBitmap.getWidth(), capturedBitmap.getHeight());
            int originWidth = (int) (capturedBitmap.getWidth()*scale);
            int originHeight = (int) (capturedBitmap.getHeight()*scale);

            Bitmap originCaptureBitmap = Bitmap.createScaledBitmap(capturedBitmap, originWidth, originHeight, true);

            // Centring offsets: for 512x640 that is x = (640 - 512) / 2 = 64 and y = 0.
            float x = (float) ((BaseDrawFragment.INSTAGRAM_WIDTH - originWidth)/2.0);
            float y = (float) ((BaseDrawFragment.INSTAGRAM_HEIGHT - originHeight)/2.0);

            Bitmap bottom = getInstagramBitmap(originCaptureBitmap, x, y);
            return outputBitmap(bottom, mFile, FileType.INSTAGRAM);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(getActivity()==null){
                return;
            }

            hideProgressBar();
            if(result) {
                Intent sendActionIntent = new Intent(Intent.ACTION_SEND);
                sendActionIntent.setPackage(INSTAGRAM_APP);
                sendActionIntent.setType("image/*");
                sendActionIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                sendActionIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.draw_in_share_dialog_placeholder
                        , getString(R.string.draw_com_appName), getString(R.string.draw_url_googlePlayDetails_by_mail), getString(R.string.draw_url_itunesConnectDetails_by_mail)));
                try {
                    startActivity(sendActionIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_err_failedToSave, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes a logo-stamped PNG (FileType.TWITTER selects PNG) and sends it with ACTION_SEND to
     * the package hasWeibo checks, only when that package is installed.
     */
    private class WeiboTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public WeiboTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {

            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();

            Bitmap imageLogoBitmap =  getTitleLogoBitmap(capturedBitmap);
            if(imageLogoBitmap != null){
                return outputBitmap(imageLogoBitmap, mFile, FileType.TWITTER);
            }else {
                return outputBitmap(capturedBitmap, mFile, FileType.TWITTER);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressBar();
            if (result.booleanValue()) {
                if(!hasWeibo(getActivity()))
                    return;

                try {
                    String ShareText = getActivity().getString(R.string.draw_fb_share_dialog_placeholder
                            , getString(R.string.draw_com_appName), getString(R.string.draw_url_googlePlayDetails_by_mail), getString(R.string.draw_url_itunesConnectDetails_by_mail));

                    Intent sendActionIntent = new Intent();

                    sendActionIntent.setAction(Intent.ACTION_SEND);
                    sendActionIntent.setPackage("com.sina.weibo");
                    sendActionIntent.setType("image/*");
                    sendActionIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                    sendActionIntent.putExtra(Intent.EXTRA_TEXT, ShareText);

                    getActivity().startActivity(sendActionIntent);

                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Same as WeiboTask, but the intent names an explicit component of the package hasWeChat
     * checks.
     */
    private class WeChatTask extends AsyncTask<File, Void, Boolean> {
        private File mFile;

        public WeChatTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {
            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();

            Bitmap imageLogoBitmap =  getTitleLogoBitmap(capturedBitmap);
            if(imageLogoBitmap != null){
                return outputBitmap(imageLogoBitmap, mFile, FileType.TWITTER);
            }else {
                return outputBitmap(capturedBitmap, mFile, FileType.TWITTER);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgressBar();
            if (result.booleanValue()) {
                if(!hasWeChat(getActivity()))
                    return;
                try {
                    String ShareText = getActivity().getString(R.string.draw_fb_share_dialog_placeholder
                            , getString(R.string.draw_com_appName), getString(R.string.draw_url_googlePlayDetails_by_mail), getString(R.string.draw_url_itunesConnectDetails_by_mail));

                    Intent sendActionIntent = new Intent();

                    sendActionIntent.setAction(Intent.ACTION_SEND);
                    sendActionIntent.setComponent(new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI"));
                    sendActionIntent.setType("image/*");
                    sendActionIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFile));
                    sendActionIntent.putExtra(Intent.EXTRA_TEXT, ShareText);//같이 날라가는 부분

                    getActivity().startActivity(sendActionIntent);

                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Writes the plain capture to a timestamped file. A successful save is passed to the media
     * scanner so it shows up in gallery apps.
     */
    private class SaveTask extends AsyncTask<File, Void, Boolean> {

        private File mFile;

        public SaveTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(File... params) {
            mFile = params[0];
            final Bitmap capturedBitmap = myDraw.getCapturedBitmap();

            return outputBitmap(capturedBitmap, mFile, FileType.SAVE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(getActivity() == null){
                return;
            }

            hideProgressBar();
            if (result.booleanValue()) {
                Log.d(TAG, "Scan\u3000Start\u3000|\u3000 path:" + mFile.toString());
                MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
                        new String[] { mFile.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(TAG, "Scan\u3000Completed\u3000|\u3000 path:" + path + ", uri:" + uri.toString());
                            }
                        });
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_info_saved, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity.getApplicationContext(), R.string.draw_msg_err_failedToSave, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both methods are called from the tasks' main-thread callbacks.
     */
    protected void showProgressBar() {
        myProgressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressBar() {
        myProgressBar.setVisibility(View.GONE);
    }

    /*
     * Task Method
     */
    private void saveCanvas() {
        // Saved images get a time-based name and are kept; share files below use the fixed cache
        // name and are deleted in onDestroy.
        final File cacheFile = createFile(false);
        SaveTask task = new SaveTask();
        task.execute(cacheFile);
    }

    private void shareMail() {
        final File cacheFile = createFile(true);
        MailTask task = new MailTask();
        task.execute(cacheFile);
    }

    private void shareTwitter() {
        final File cacheFile = createFile(true);
        TwitterTask task = new TwitterTask();
        task.execute(cacheFile);
    }

    private void shareFacebook() {
        final File cacheFile = createFile(true);
        FacebookTask task = new FacebookTask();
        task.execute(cacheFile);
    }

    /**
     * Returns without starting anything when the target package is not installed; its file uses
     * the .jpeg name to match the JPEG output.
     */
    private void shareInstagram() {
        if (hasInastagram() == false)
            return;

        final File cacheFile = createInstagramFile(true);
        InstagramTask task = new InstagramTask();
        task.execute(cacheFile);
    }

    private void shareWeibo() {
        final File cacheFile = createFile(true);
        WeiboTask task = new WeiboTask();
        task.execute(cacheFile);
    }

    private void shareWeChat() {
        final File cacheFile = createFile(true);
        WeChatTask task = new WeChatTask();
        task.execute(cacheFile);
    }

    /**
     * Builds the path in a fixed subfolder of the public Pictures directory. Cache files reuse one
     * name and overwrite each other; saved files are named with the current time in milliseconds.
     * mkdir creates only the last folder; outputBitmap's mkdirs covers missing parents.
     */
    private File createFile(boolean isCache) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "teamnote");
        if (!storageDir.exists()) {

            storageDir.mkdir(); //폴더가 없으면 폴더 만들기 , 동기화가 보장되지 않음.
        }

        String fileName = "";
        if (isCache) {
            fileName = "share_image";
        } else {
            fileName = String.valueOf(System.currentTimeMillis());
        }

        return new File(storageDir, fileName + ".png");
    }

    /**
     * Same naming rules as createFile with a .jpeg extension.
     */
    private File createInstagramFile(boolean isCache) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "teamnote");
        if (!storageDir.exists()) {

            storageDir.mkdir(); //폴더가 없으면 폴더 만들기 , 동기화가 보장되지 않음.
        }

        String fileName = "";
        if (isCache) {
            fileName = "share_image";
        } else {
            fileName = String.valueOf(System.currentTimeMillis());
        }

        return new File(storageDir, fileName + ".jpeg");
    }

    /**
     * Draws the scaled capture at (x, y) on a white square of the fixed size, then adds the logo,
     * which returns a new copy.
     */
    private Bitmap getInstagramBitmap(final Bitmap bitmap, final float x, final float y) {
        Paint paint = new Paint();
        final Bitmap bottomBitmap =
                Bitmap.createBitmap(INSTAGRAM_WIDTH, INSTAGRAM_HEIGHT, Bitmap.Config.ARGB_8888);
        final Canvas bottomCanvas = new Canvas(bottomBitmap);
        bottomCanvas.drawColor(Color.WHITE);

        bottomCanvas.drawBitmap(bitmap, x, y, paint);

        return getTitleLogoBitmap(bottomBitmap);
    }

    /**
     * Returns a mutable ARGB copy with the logo drawn at the bottom right at one third of the
     * width, keeping the logo's aspect; the input bitmap is left unchanged. Example: a 960 px wide
     * image and a 600x150 logo give 320x80, placed at x = 640, y = height - 80.
     */
    public Bitmap getTitleLogoBitmap(final Bitmap bitmap){

        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);

        // Load an image from resources as a Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inDither = true;
        Bitmap logoImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.fivetalk_title_logo, options);
        float mutableWidth = mutableBitmap.getWidth();
        float mutableHeight = mutableBitmap.getHeight();
        float logoImageWidth = logoImage.getWidth();
        float logoImageHeight = logoImage.getHeight();

        // Logo takes a third of the image width, placed at the bottom right
        float logoImageScaleValue = mutableWidth / 3.0f;
        int scaledWidth = (int) logoImageScaleValue;
        int scaledHeight = (int) (scaledWidth * logoImageHeight/logoImageWidth);


        int x = mutableBitmap.getWidth() - scaledWidth;
        int y = mutableBitmap.getHeight() - scaledHeight;

        Matrix m = new Matrix();
        m.postScale(scaledWidth / logoImageWidth, scaledHeight / logoImageHeight);
        m.postTranslate(x, y);

        Paint p = new Paint();
        p.setFilterBitmap(true);

        canvas.drawBitmap(logoImage, m, p);
        // The logo is recycled once drawn into the copy, because nothing else references it.
        logoImage.recycle();

        return mutableBitmap;
    }


    private void onDoneClicked() {
        executeDone();
    }

    /**
     * Shows a confirmation whose OK runs executeBack. The message is the confirm text, a newline,
     * and the free-call string, which is empty when the value is -1. A confirm value of any other
     * type skips the dialog and leaves at once.
     */
    private void onBackClicked() {
        final Object backConfirmText = mBackConfirmText;
        if (backConfirmText instanceof Integer ||
                backConfirmText instanceof CharSequence) {

            final String freeCallString;
            if ( mBackConfirmTextWithFreeCall > -1) {
                freeCallString = getString(mBackConfirmTextWithFreeCall);
            } else {
                freeCallString = "";
            }

            SimpleDialogBuilder builder = SimpleDialogFragment.
                    createBuilder(mActivity, getFragmentManager()).
                    setTag(TAG_DIALOG_BACK).
                    setTargetFragment(getFragment(), REQUEST_BACK).
                    setNegativeButtonText(android.R.string.cancel).
                    setPositiveButtonText(android.R.string.ok);

            StringBuilder sb = new StringBuilder();
            if (mBackConfirmText instanceof Integer) {
                sb.append(getString((Integer)mBackConfirmText));
            } else {
                sb.append((CharSequence)mBackConfirmText);
            }
            sb.append("\n" + freeCallString);

            builder.setMessage(sb.toString());

            builder.show();
        } else {
            executeBack();
        }
    }

    private void onTitleClicked() {
        // The member list opens only when there are members and the built list has more than one
        // entry.
        if (mRoomMemberList.isEmpty()) {
            return;
        }

        final String title = getString(R.string.draw_com_memberList);
        final List<MemberListDialogFragment.Item> items = getMemberList();
        if (items != null && items.size() > 1) {
            MemberListDialogFragment.show(getFragmentManager(), this, REQUEST_MEMBERS,
                    title, items.toArray(new MemberListDialogFragment.Item[ items.size() ]));
        }
    }

    /**
     * Without an invitation list, every member is listed as present. Otherwise invited accounts
     * come first in invitation order and are marked present when in the room, followed by members
     * who were not invited. Example: invited [a, b] with room [a, c] gives a present, b absent, c
     * present.
     */
    private List<MemberListDialogFragment.Item> getMemberList() {
        final List<MemberListDialogFragment.Item> items =
                new ArrayList<MemberListDialogFragment.Item>();

        if (mInvitedList == null || mInvitedList.length == 0) {
            for (DrawEntity.Client c : mRoomMemberList) {
                final String text = (String) mCallback.getDisplayName(c);
                final MemberListDialogFragment.Item i =
                        new MemberListDialogFragment.Item(c.account, text, true);
                items.add(i);

            }

            return items;
        }

        final Map<String, DrawEntity.Client> map =
                new HashMap<String, DrawEntity.Client>();

        for (DrawEntity.Client client : mRoomMemberList) {
            final String account = client.account;
            map.put(account, client);
        }

        for (String account : mInvitedList) {
            DrawEntity.Client client = map.get(account);

            final boolean loaded;
            if (client != null) {
                map.remove(account);
                loaded = true;

            } else {
                // A placeholder client with an empty nickname lets the host build a display name
                // for an absent invitee.
                client = new DrawEntity.Client();
                client.account = account;
                client.nickname = "";

                loaded = false;
            }

            final String text = (String) mCallback.getDisplayName(client);
            final MemberListDialogFragment.Item i =
                    new MemberListDialogFragment.Item(account, text, loaded);
            items.add(i);
        }

        // Leftover members come from a HashMap, so their order is not the room order.
        for (DrawEntity.Client client : map.values()) {
            final String text = (String) mCallback.getDisplayName(client);
            final MemberListDialogFragment.Item i =
                    new MemberListDialogFragment.Item(client.account, text, true);
            items.add(i);
        }

        return items;
    }

    private void onDiscardClicked() {
        executeDiscard();
    }

    /**
     * Creates the popup once and reuses it. After showing it, a post to its content view marks the
     * current width in dp, for example 9 px at density 3 gives 3 dp.
     */
    private void onPenWidthClicked() {
        myPenWidth.setSelected(true);

        PenWidthPopupWindow w = mPenWidthPopupWindow;
        if (w == null) {
            w = new PenWidthPopupWindow(mActivity, new PenWidthPopupWindow.Callback() {

                @Override
                public void onItemClick(final PopupWindow window) {
                    final PenWidthPopupWindow w = (PenWidthPopupWindow)window;

                    // The dismiss runs POPUP_DISMISS_DELAY ms after the choice, while the new
                    // width is applied at once.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            window.dismiss();
                        }
                    }, POPUP_DISMISS_DELAY);

                    final Resources r = getResources();
                    final float penWidth =
                            w.getPenWidth(r);
                    applyPenWidth(penWidth);
                }
            });
            // Deselects the toolbar button however the popup closes.
            w.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    myPenWidth.setSelected(false);
                }
            });

            mPenWidthPopupWindow = w;
        }
        w.showAsDropDown(myPenWidth, 0, 0);

        final PenWidthPopupWindow popupWindow = w;
        w.getContentView().post(new Runnable() {
            @Override
            public void run() {
                final float width = myDraw.getLineWidth();
                final DisplayMetrics dm = getResources().getDisplayMetrics();
                final float penWidth = width / dm.density;

                popupWindow.setPenWidthInDp(penWidth);
            }
        });
    }

    /**
     * Same popup pattern as the width popup. Choosing a colour also turns the eraser off.
     */
    private void onPenColorClicked() {
        myPenColor.setSelected(true);

        PenColorPopupWindow w = mPenColorPopupWindow;
        if (w == null) {
            w = new PenColorPopupWindow(mActivity, new PenColorPopupWindow.Callback() {

                @Override
                public void onItemClick(final PopupWindow window) {
                    final PenColorPopupWindow w = (PenColorPopupWindow)window;

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            window.dismiss();
                        }
                    }, POPUP_DISMISS_DELAY);

                    final int penColor = w.getPenColor();
                    applyPenColor(penColor);
                    applyEraserSelected(false);
                }
            });
            w.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    myPenColor.setSelected(false);
                }
            });

            mPenColorPopupWindow = w;
        }
        w.showAsDropDown(myPenColor, 0, 0);

        final PenColorPopupWindow popupWindow = w;
        w.getContentView().post(new Runnable() {
            @Override
            public void run() {
                final int color = myDraw.getDrawingColor();
                popupWindow.setPenColor(color);
            }
        });
    }

    private void onEraserClicked() {
        // The toggle value is read now and applied on the next main-loop pass.
        final boolean enabled = !myEraser.isSelected();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                applyEraserSelected(enabled);
            }
        });
    }

    private void onShareClicked() {
         final String title = getString(R.string.draw_share_title);
        String country = Locale.getDefault().getCountry();

        final ShareSelectDialogFragment.ShareListItem[] items;
        if(hasInastagram() && !Locale.CHINA.getCountry().equals(country)){
            items = new ShareSelectDialogFragment.ShareListItem[SHARE_ITEM_COUNT];
        }else {
            items = new ShareSelectDialogFragment.ShareListItem[SHARE_ITEM_COUNT_ADD_REPORT];
        }

        // The save entry always takes the first slot; the report entry is written to the last
        // slot.
        ShareSelectDialogFragment.ShareListItem item = new ShareSelectDialogFragment.ShareListItem();
        item.itemText = getString(R.string.draw_share_save);
        item.iconResourceId = R.drawable.draw_ic_save;

        items[0] = item;

        // 차이나 온리
        if(Locale.CHINA.getCountry().equals(country)){
            hasWeibo(getActivity());
            hasWeChat(getActivity());
        }

        ShareSelectDialogFragment.ShareListItem itemReport = new ShareSelectDialogFragment.ShareListItem();
        itemReport.itemText = getString(R.string.draw_user_report);
        itemReport.setCustomizeId(SHARE_ITEM_ID_USER_REPORT);

        items[items.length - 1] = itemReport;

        ShareSelectDialogFragment.show(getFragmentManager(), this, REQUEST_SHARE, title, items);
    }

    /**
     * True when the package is installed; a null context returns false.
     */
    public static boolean hasWeibo(Context context) {
        if (context==null) return false;
        PackageManager packageManager=context.getPackageManager();
        try {
            packageManager.getApplicationInfo("com.sina.weibo", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasWeChat(Context context) {
        if(context==null) return false;
        PackageManager packageManager=context.getPackageManager();
        try {
            packageManager.getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same package lookup for the target app, through getActivity, so it must be called while
     * attached.
     */
    private Boolean hasInastagram() {
        try {
            getActivity().getPackageManager().getApplicationInfo(INSTAGRAM_APP, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onCameraClicked() {
        mCallback.beginTakePicture();
    }

    private void onGalleryClicked() {
        final String title = getString(R.string.draw_gallery_image);

        final String[] items = new String[GALLERY_ITEM_COUNT];
        items[GALLERY_ITEM_ID_FILE] = getString(R.string.draw_gallery_fromFile);
        items[GALLERY_ITEM_ID_DELETE] = getString(R.string.draw_gallery_delete);

        ListDialogFragment.show(getFragmentManager(), this, REQUEST_GALLERY, title, items);
    }

    /**
     * The pixel width, truncated to int, is passed as the icon's size argument so the icon
     * reflects the stroke; the same width goes to myDraw.
     */
    private void applyPenWidth(float penWidth) {
        final float dm = penWidth;
        final PenDrawable d = PenDrawable.newInstance(
                getResources(), 0xff222222, (int)dm, false);
        myPenWidth.setImageDrawable(d);

        myDraw.setLineWidth(penWidth);
    }

    /**
     * The icon is 32 dp; at density 3 that is (int)(96.5) = 96 px.
     */
    private void applyPenColor(int color) {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int iconSize = (int)(32 * dm.density + 0.5);

        final PenDrawable d = PenDrawable.newInstance(
                getResources(), color, iconSize);
        myPenColor.setImageDrawable(d);

        myDraw.setDrawingColor(color);
    }

    /**
     * Selection and drawing mode change together: eraser is mode 1, drawing is mode 0.
     */
    private void applyEraserSelected(boolean selected) {
        myEraser.setSelected(selected);

        myDraw.setDrawingMode(selected ? 1 : 0); // eraser : draw
    }

    private void executeDone() {
        preFinish();
    }

    /**
     * Stops the countdown and drops the handler so initRemainTime could start again, marks the
     * result cancelled, then leaves through preFinish.
     */
    protected void executeBack() {
        if (mKeepHandler != null) {
            mKeepHandler.removeMessages(KeepHandler.WHAT_COUNT_DOWN);
            mKeepHandler = null;
        }

        mActivity.setResult(Activity.RESULT_CANCELED);
        preFinish();
    }

    /**
     * Clears strokes and stamps locally and broadcasts a clear of the line layer; receivers remove
     * their stamps on any clear.
     */
    private void executeDiscard() {
        myDraw.clearStroke();
        myDraw.getStampHelper().deleteAllStamp();
        showToast(getString(R.string.draw_msg_clearCanvas));

        final DrawEntity.DrawData clearedData =
                DrawEntity.newDrawDataAsClear(mRoom, "line");
        final JSONObject clearedJson = DrawEntity.toJSONObject(clearedData);

        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { clearedJson });
    }

    /**
     * Clears the background locally and tells the others to clear their image layer.
     */
    private void clearImageEmit() {
        myDraw.clearImage();

        final DrawEntity.DrawData clearedData =
                DrawEntity.newDrawDataAsClear(mRoom, "image");
        final JSONObject clearedJson = DrawEntity.toJSONObject(clearedData);

        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { clearedJson });
    }

    /**
     * Synchronized on the fragment like the other member-list methods and the partner scan in
     * updateStatus. A null or empty array leaves the list empty.
     */
    private synchronized void resetRoomMemberList(DrawEntity.Client[] members) {
        mRoomMemberList.clear();

        if (members != null && members.length > 0) {
            for (DrawEntity.Client c : members) {
                mRoomMemberList.add(c);
            }
        }
    }

    private synchronized void removeFromRoomMemberList(DrawEntity.Client client) {
        for (Iterator<DrawEntity.Client> iter = mRoomMemberList.iterator(); iter.hasNext(); ) {
            final DrawEntity.Client c = iter.next();
            if (client.sid.equals(c.sid)) {
                iter.remove();
            }
        }
    }

    /**
     * Removes entries with the same socket id first, so a repeated join replaces the member
     * instead of adding a duplicate.
     */
    private synchronized void addToRoomMemberList(DrawEntity.Client client) {
        removeFromRoomMemberList(client);
        mRoomMemberList.add(client);
    }

    /**
     * A missing properties block restores the defaults instead of keeping older server values.
     */
    private synchronized void applyParameter(DrawEntity.ServerProperties properties) {
        if (properties != null) {
            mWaitTimeInMillis = properties.waitTime;
            mWaitCountLimit = properties.waitCount;
            mKeepTimeInMillis = properties.keepTime;
        } else {
            restoreParameter();
        }
    }

    private synchronized void restoreParameter() {
        mWaitTimeInMillis = DEFAULT_WAIT_TIME_IN_MILLIS;
        mWaitCountLimit = DEFAULT_WAIT_COUNT_LIMIT;
        mKeepTimeInMillis = DEFAULT_KEEP_TIME_IN_MILLIS;
    }

    /**
     * Called from the acknowledgement before the posted UI work. Status 200 sets the room, members
     * and timers and runs the help hook; any other status leaves no room, no members and default
     * timers.
     */
    final synchronized void setupRoom(DrawEntity.ControlResult cr) {
        if (cr.status == 200) {
            mRoom = cr.room;
            resetRoomMemberList(cr.members);
            applyParameter(cr.properties);
            showRoomHelp();

        } else {
            mRoom = null;
            resetRoomMemberList(null);
            restoreParameter();
        }
    }

    protected boolean mOnline;
    /**
     * Syncs the offline banner, the waiting banner, the wait timer and the title with mOnline and
     * the member count. It returns early while detached.
     */
    protected void updateStatus() {
        if (mActivity == null) {
            return;
        }

        myOffline.setVisibility(mOnline ? View.GONE : View.VISIBLE);
        // Online with at most one member means only the user is present; for example a list
        // holding just the user's own entry shows the waiting banner.
        final boolean showLooking = mOnline && mRoomMemberList.size() <= 1;

        if(!isDrawRoomChat) {
            onShowNoConnection(mOnline & !showLooking);
        }
        showHeadMessage(showLooking, getString(R.string.draw_msg_waitingFor));

        if (showLooking) {
            // The wait start is recorded once and kept across repeated updates, so the timer
            // measures from the first time the user was alone.
            if (mWaitStart == null) {
                mWaitStart = new Date();
            }

        } else {
            mWaitStart = null;
            mWaitNumber = 0;

            // Once a partner is present, any open wait dialog is removed, allowing state loss
            // because this can run after state is saved.
            final Fragment oldF = getFragmentManager().
                    findFragmentByTag(TAG_DIALOG_WAIT);
            if (oldF instanceof SimpleDialogFragment) {
                mActivity.getSupportFragmentManager().beginTransaction().
                        remove(oldF).
                        commitAllowingStateLoss();
            }
        }

        final CharSequence title;
        if (TextUtils.isEmpty(mTitle)) {
            // Without a fixed title, the first member whose account differs from mAccount names
            // the screen; mAccount must not be null here.
            if (mOnline && mRoomMemberList.size() > 1) {
                DrawEntity.Client partner = null;
                synchronized (this) {
                    for (DrawEntity.Client client : mRoomMemberList) {
                        if (!mAccount.equals(client.account)) {
                            partner = client;
                            break;
                        }
                    }
                }
                // With no other account found, the title is cleared and the method stops.
                if (partner == null) {
                    myTitle.setText("");
                    return;
                }
                title = mCallback.getDisplayName(partner);
                // The name is stored in mTitle, so later updates keep it even after the partner
                // leaves.
                mTitle = title.toString();
            } else {
                title = getString(R.string.draw_msg_lookingFor);
            }

        } else {
            title = mTitle;
        }

        myTitle.setText(title);
    }

    /**
     * The message is set only when showing; hiding leaves the old text.
     */
    protected void showHeadMessage(boolean show, String msg) {
        myPartnerStatus.setVisibility(show ? View.VISIBLE: View.GONE);
        if (show) {
            myPartnerStatusMessage.setText(msg);
        }
    }

    /**
     * Set by showUI. onError checks it to decide between a status refresh and closing or showing
     * the no-connection dialog.
     */
    boolean mIsShownUI;

    /**
     * Client
     *
     */
    private DrawEntity.ControlData checkByInfo() {
        // Sends an info request for the team elements. The acknowledgement goes online and reports
        // the result; with status 200 and members it joins as team (receiver mode requires a
        // connected socket), and with no members receiver mode closes while others show the
        // calling dialog.
        final DrawEntity.ControlData checkedData =
                DrawEntity.newControlDataAsInfo(mNickname, mAccount, mElements);
        checkedData.properties = buildClientProperties();

        final JSONObject checkedJson = DrawEntity.toJSONObject(checkedData);
        if (mDebug) {
            Log.d(TAG_DRAW, "data: " + checkedJson);
        }

        final DrawEntity.ControlData data = checkedData;
        final IOAckAdapter ack = new IOAckAdapter() {

            @Override
            void callback(JSONObject json) {
                if (mDebug) {
                    Log.d(TAG_DRAW, "callback: " + json);
                }

                final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                        json, DrawEntity.ControlResult.class);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnline = true;
                        updateStatus();
                        mCallback.onReturnedControlResult(data, result);

                        // Only status 200 continues; any other status is just reported to the
                        // host.
                        if (result.status == 200) {
                            if (result.members != null && result.members.length > 0) {
                                if (mFeatureReceiver) {
                                    if (mSocket == null || !mSocket.isConnected()) {
                                        showNoConnection();
                                    } else {
                                        joinAsTeam();
                                    }
                                } else {
                                    joinAsTeam();
                                }
                            } else {
                                if (mFeatureReceiver) {
                                    preFinish();
                                } else {
                                    // The calling dialog uses REQUEST_CALLER: OK joins as team if
                                    // still connected, and Cancel closes through preFinish.
                                    SimpleDialogFragment.
                                            createBuilder(mActivity, getFragmentManager()).
                                            setTargetFragment(getFragment(), REQUEST_CALLER).
                                            setCancelable(false).
                                            setMessage(R.string.draw_msg_calling).
                                            setPositiveButtonText(android.R.string.ok).
                                            setNegativeButtonText(android.R.string.cancel).
                                            show();
                                }
                            }
                        }
                    }
                });
            }
        };
        mSocket.emit(EVENT_APP_CONTROL, ack, new Object[] { checkedJson });

        return checkedData;
    }

    /**
     * Joins the team room. The acknowledgement sets up the room on its own thread, then shows the
     * UI on success, goes online and reports the result on the main thread.
     */
    private void joinAsTeam() {
        final DrawEntity.ControlData joinedData =
                DrawEntity.newControlDataAsTeam(mNickname, mAccount, mElements);
        joinedData.properties = buildClientProperties();

        final JSONObject joinedJson = DrawEntity.toJSONObject(joinedData);
        if (mDebug) {
            Log.d(TAG_DRAW, "data: " + joinedJson);
        }

        final DrawEntity.ControlData data = joinedData;
        final IOAckAdapter ack = new IOAckAdapter() {

            @Override
            void callback(JSONObject json) {
                if (mDebug) {
                    Log.d(TAG_DRAW, "callback: " + json);
                }

                final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                        json, DrawEntity.ControlResult.class);
                setupRoom(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.status == 200) {
                            showUI();
                        }
                        mOnline = true;
                        updateStatus();
                        mCallback.onReturnedControlResult(data, result);
                    }
                });
            }
        };
        mSocket.emit(EVENT_APP_CONTROL, ack, new Object[] { joinedJson });
    }

    /**
     * Empty hooks for room-chat APIs that subclasses override. Each receives a callback that the
     * callers here use to learn when the call finished.
     */
    protected void executeInitRoomApi(int drawroomSession, final String publicType, final DrawApiCallback callback) {}
    protected void executeEnterRoomApi(int drawRoomId, final DrawApiCallback callback) {}
    protected void executeExitRoomApi(int drawroomSession, final DrawApiCallback callback) {}
    public interface DrawApiCallback {
        void onFinishApi(String response);
    }


    protected int mDrawRoomId;
    protected int mDrawRoomSessionId;
    /**
     * Starts the countdown once. It does nothing while a handler exists or while the fragment is
     * not added, and the first tick runs immediately.
     */
    final void initRemainTime() {

        if (mKeepHandler != null || !isAdded()) {
            return;
        }
        mKeepHandler = new KeepHandler();
        mKeepHandler.sendEmptyMessage(KeepHandler.WHAT_COUNT_DOWN);
    }

    protected void showRoomHelp() { }

    /**
     * A no-argument Handler bound to the looper of the thread that creates it. Each tick takes one
     * second off mRemainTime, refreshes the text when the minute changes, and reschedules itself
     * until time runs out.
     */
    private class KeepHandler extends Handler {
        public static final int WHAT_COUNT_DOWN = 0;
        public static final int COUNT_DOWN_INTERVAL = 1000;

        long oldRemain = Long.MAX_VALUE;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_COUNT_DOWN) {
                --mRemainTime;
                long mRemainMin;
                // Splits seconds into hours and minutes. Example: 3725 becomes 3724 after the
                // decrement, giving 1 hour and (3724 % 3600) / 60 = 2 minutes; 1799 gives 0 hours
                // and 29 minutes.
                long mRemainHour = mRemainTime / 3600;

                if (mRemainHour == 0) {
                    mRemainMin = (mRemainTime / 60);
                } else {
                    mRemainMin = ((mRemainTime % 3600) / 60);
                }
                final String remainText = getString(R.string.draw_room_head_remain_time, mRemainHour, mRemainMin);

                // oldRemain starts at Long.MAX_VALUE, so the first tick always writes the text.
                if (this.oldRemain != mRemainMin) {
                    myRemainTime.setText(remainText);
                    this.oldRemain = mRemainMin;
                }

                // At zero the ticks stop and a non-cancelable dialog appears; its OK runs
                // executeBack through REQUEST_TIMEOUT_CLOSE.
                if (mRemainTime <= 0) {
                    removeMessages(WHAT_COUNT_DOWN);

                    SimpleDialogBuilder builder = SimpleDialogFragment.
                            createBuilder(mActivity, getFragmentManager()).
                            setTag(TAG_DIALOG_TIMEOUT_CLOSE).
                            setTargetFragment(getFragment(), REQUEST_TIMEOUT_CLOSE).
                            setPositiveButtonText(android.R.string.ok);

                    builder.setMessage(getString(R.string.draw_room_msg_info_waiwai_chat_fix_available_time));
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    sendEmptyMessageDelayed(WHAT_COUNT_DOWN, COUNT_DOWN_INTERVAL);
                }
            }
        }
    }

    /**
     * Creates the room for init_room and does nothing when the request cannot be built.
     */
    private void joinAsInitRoom() {
        final DrawEntity.ControlData joinedData =
                DrawEntity.newControlDataAsInitRoom(mNickname, mAccount);
        if (joinedData == null) {
            return;
        }
        joinedData.properties = buildClientProperties();

        final JSONObject joinedJson = DrawEntity.toJSONObject(joinedData);
        if (mDebug) {
            Log.d(TAG_DRAW, "data: " + joinedJson);
        }

        final DrawEntity.ControlData data = joinedData;
        final IOAckAdapter ack = new IOAckAdapter() {

            @Override
            void callback(final JSONObject json) {
                if (mDebug) {
                    Log.d(TAG_DRAW, "callback: " + json);
                }

                final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                        json, DrawEntity.ControlResult.class);
                setupRoom(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.status == 200) {
                            showUI();
                            int drawroomSession = getArguments().getInt(Consts.EXTRA_DRAW_ROOM_SESSION_ID);

                            String publicType = "";

                            String act = getArguments().getString("draw.act");
                            String initRoom = DrawApi.INITIATE_ROOM_TEXT;
                            String joinRoom = DrawApi.JOIN_ROOM_TEXT;
                            String invalidate = "invalidate";

                            if (mNotifyData != null) {
                                publicType = invalidate;
                            } else {
                                publicType = DrawApi.ACT_INIT_ROOM.equals(act) ? initRoom : joinRoom;
                            }

                            executeInitRoomApi(drawroomSession, publicType, new DrawApiCallback() {
                                @Override
                                public void onFinishApi(String response) {
                                }
                            });
                        }

                        mOnline = true;
                        updateStatus();
                        mCallback.onReturnedControlResult(data, result);
                    }
                });
            }
        };
        // The server's acknowledgement goes to InitRoomAckAdapter, built with this fragment and
        // the request data.
        mSocket.emit(EVENT_APP_CONTROL, new InitRoomAckAdapter(this, data), new Object[] { joinedJson });
    }

    /**
     * Enters the existing room named by mRoom; it is also used for an owner's reconnect.
     */
    private void joinAsEnterRoom() {
        final DrawEntity.ControlData joinedData =
                DrawEntity.newControlDataAsEnterRoom(mNickname, mAccount, mRoom);
        joinedData.properties = buildClientProperties();

        final JSONObject joinedJson = DrawEntity.toJSONObject(joinedData);
        if (mDebug) {
            Log.d(TAG_DRAW, "data: " + joinedJson);
        }

        final DrawEntity.ControlData data = joinedData;
        final IOAckAdapter ack = new IOAckAdapter() {
            @Override
            void callback(final JSONObject json) {
                if (mDebug) {
                    Log.d(TAG_DRAW, "callback: " + json);
                }

                final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                        json, DrawEntity.ControlResult.class);
                setupRoom(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.status == 200) {
                            showUI();

                            int drawRoomId = getArguments().getInt(Consts.EXTRA_DRAW_ROOM_ID);

                            executeEnterRoomApi(drawRoomId, new DrawApiCallback() {
                                @Override
                                public void onFinishApi(String response) {
                                }
                            });
                        }

                        mOnline = true;
                        updateStatus();
                        mCallback.onReturnedControlResult(data, result);
                    }
                });
            }
        };
        // The acknowledgement goes to EnterRoomAckAdapter, built with this fragment and the
        // request data.
        mSocket.emit(EVENT_APP_CONTROL, new EnterRoomAckAdapter(this, data), new Object[] { joinedJson });
    }

    /**
     * Makes the root and canvas visible and records that the UI is shown; it must run on the main
     * thread with the view created.
     */
    final void showUI() {
        mIsShownUI = true;

        getView().setVisibility(View.VISIBLE);
        myDraw.setVisibility(View.VISIBLE);

    }

    private boolean isShownUI() {
        return mIsShownUI;
    }

    private void joinAsMatch() {  // init != match 다름.
        final String nickname = mNickname;
        final String account = mAccount;
        // Cleared here and set again when a join notice arrives.
        mFirstConnection=false;

        final DrawEntity.ControlData joinedData =
                DrawEntity.newControlDataAsMatch(nickname, account);
        joinedData.properties = buildClientProperties();

        final JSONObject joinedJson = DrawEntity.toJSONObject(joinedData);
        if (mDebug) {
            Log.d(TAG_DRAW, "data: " + joinedJson);
        }

        final DrawEntity.ControlData data = joinedData;
        final IOAckAdapter ack = new IOAckAdapter() {

            @Override
            void callback(JSONObject json) {
                if (mDebug) {
                    Log.d(TAG_DRAW, "callback: " + json);
                }

                final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                        json, DrawEntity.ControlResult.class);
                // Sets up the room on the acknowledging thread, then does the UI work on the main
                // handler.
                setupRoom(result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.status == 200) {
                            showUI();
                        }

                        // A two-member result means a partner was already waiting. The first
                        // member becomes the partner, incoming drawing pauses, and the connect
                        // dialog asks the user to accept.
                        if(result.members != null && result.members.length == 2){
                            connectMatchDraw = false;
                            mElements = new String[]{result.members[0].account};
                            showConnectDialog(result.members[0].nickname);
                            mWaitStart = null;
                            mWaitNumber = 0;
                        }

                        mCallback.onReturnedControlResult(data, result);
                    }
                });
            }
        };
        mSocket.emit(EVENT_APP_CONTROL, ack, new Object[] { joinedJson });
    }

    /**
     * new creates a room and join enters mRoom. Any other act sends nothing, so the screen stays
     * invisible.
     */
    private void joinAsOther(final String act) {
        final String nickname = mNickname;
        final String account = mAccount;
        final String room = mRoom;

        final DrawEntity.ControlData joinedData;
        if ("new".equals(act)) {
            joinedData = DrawEntity.newControlDataAsNew(nickname, account);

        } else if ("join".equals(act)) {
            mFirstConnection=true;
            joinedData = DrawEntity.newControlDataAsJoin(nickname, account, room);

        } else {
            joinedData = null;
        }

        if (joinedData != null) {
            joinedData.properties = buildClientProperties();

            final JSONObject joinedJson = DrawEntity.toJSONObject(joinedData);
            if (mDebug) {
                Log.d(TAG_DRAW, "data: " + joinedJson);
            }

            final DrawEntity.ControlData data = joinedData;
            final IOAckAdapter ack = new IOAckAdapter() {

                @Override
                void callback(JSONObject json) {
                    if (mDebug) {
                        Log.d(TAG_DRAW, "callback: " + json);
                    }

                    final DrawEntity.ControlResult result = DrawEntity.fromJSONObject(
                            json, DrawEntity.ControlResult.class);
                    // After a successful create, mAct becomes join so a reconnect enters the
                    // created room instead of making another one.
                    if (result.status == 200) {
                        if ("new".equals(act)) {
                            mAct = "join";
                        }
                    }

                    setupRoom(result);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.status == 200) {
                                showUI();
                            }
                            mOnline = true;
                            updateStatus();
                            mCallback.onReturnedControlResult(data, result);
                        }
                    });
                }
            };
            mSocket.emit(EVENT_APP_CONTROL, ack, new Object[] { joinedJson });
        }
    }

    /**
     * Non-cancelable, with target REQUEST_BACK, so its OK leaves through executeBack.
     */
    private void showNoConnection() {
        SimpleDialogFragment.
                createBuilder(mActivity, getFragmentManager()).
                setTargetFragment(getFragment(), REQUEST_BACK).
                setCancelable(false).
                setMessage(R.string.draw_com_noConnection).
                setPositiveButtonText(android.R.string.ok).
                show();
    }

    /**
     * Passes the first acknowledgement argument to callback when it is a JSONObject, otherwise
     * null. Subclasses parse it with DrawEntity.fromJSONObject.
     */
    static abstract class IOAckAdapter implements IOAcknowledge {

        abstract void callback(JSONObject json);

        @Override
        public void ack(Object... args) {
            final JSONObject json = args != null && args.length > 0 && args[0] instanceof JSONObject ?
                    (JSONObject)args[0] : null;
            callback(json);
        }
    }

    /**
     * Describes the client for join requests: UI language, app version (empty if the package
     * lookup fails), package, OS release and device model. It returns null while detached.
     */
    private DrawEntity.ClientProperties buildClientProperties() {
        if (mActivity == null) {
            return null;
        }

        final Context context = mActivity.getApplicationContext();
        final String language = context.getResources().getConfiguration().locale.getLanguage();

        final String packageName = context.getPackageName();
        final PackageManager manager = context.getPackageManager();
        String version;

        try {
            version = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }

        final DrawEntity.ClientProperties properties = new DrawEntity.ClientProperties();
        properties.language = language;

        properties.agent = new DrawEntity.ClientProperties.Agent();
        properties.agent.appName = "Fivetalk";
        properties.agent.appVersion = version;
        properties.agent.appPackage = packageName;

        properties.agent.osName = "Android";
        properties.agent.osVersion = Build.VERSION.RELEASE;
        properties.agent.deviceModel = Build.MODEL;

        return properties;
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Positive buttons by request code. Calling and callee dialogs join as team when
        // connected; the save dialog writes the file; close, timeout and back dialogs leave; wait
        // restarts the wait clock.
        switch (requestCode) {
            case REQUEST_CALLER:
                if (mSocket == null || !mSocket.isConnected()) {
                    showNoConnection();
                } else {
                    joinAsTeam();
                }
                break;

            case REQUEST_CALLEE:
                if (mSocket == null || !mSocket.isConnected()) {
                    showNoConnection();
                } else {
                    joinAsTeam();
                }
                break;

            case REQUEST_SAVE:
                saveCanvas();
                break;

            // Accepting a partner turns incoming drawing back on, clears local strokes, stamps and
            // background while broadcasting the clears, then takes the partner's account and name
            // from the stored notice.
            case REQUEST_CONNECTION:{
                connectMatchDraw=true;
                executeDiscard();
                clearImageEmit();
                DrawEntity.NotifyData notifyData=getNotifyData();
                if(notifyData!=null) {
                    mCallback.onReceivedNotifyData(notifyData);
                    mElements = new String[]{notifyData.sender.account};
                    if (TextUtils.isEmpty(mTitle)) {
                        mTitle = notifyData.sender.nickname;
                    }
                }
                updateStatus();
            }
                break;

            case REQUEST_FORCE_CLOSE:
            case REQUEST_TIMEOUT_CLOSE:
                executeBack();
                break;

            case REQUEST_BACK:
                executeBack();
                break;

            case REQUEST_WAIT:
                // Restarts the wait clock only while still alone; a null start means a partner
                // arrived meanwhile.
                if (mWaitStart != null) {
                    mWaitStart = new Date();
                }
                break;
        }
        // Any positive answer frees the guard so a later connect dialog can appear.
        connectionDialog=false;
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Declining a call or a connection closes through preFinish; the wait dialog's back label
        // leaves through executeBack.
        switch (requestCode) {
            case REQUEST_CALLER:
                preFinish();
                break;

            case REQUEST_CALLEE:
                preFinish();
            break;
            case REQUEST_CONNECTION:
                preFinish();
                break;

            case REQUEST_WAIT:
                executeBack();
                break;
        }
        connectionDialog=false;

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public boolean onBackPressed() {
        // Always consumed: back goes through the same confirmation as the back button.
        onBackClicked();

        return true;
    }

    @Override
    public void onItemClick(int requestCode, String text, int index) {
        switch (requestCode) {
            // Gallery choices by index: pick a file through the host, or delete the background
            // locally and broadcast an image-layer clear.
            case REQUEST_GALLERY:
                switch (index) {
                    case GALLERY_ITEM_ID_FILE:
                        mCallback.beginPickImage();
                        break;
                    case GALLERY_ITEM_ID_DELETE:
                        myDraw.clearImage();
                        showToast(getString(R.string.draw_msg_deleteBackground));

                        final DrawEntity.DrawData clearedData =
                                DrawEntity.newDrawDataAsClear(mRoom, "image");
                        final JSONObject clearedJson = DrawEntity.toJSONObject(clearedData);

                        mSocket.emit(EVENT_APP_DRAW, null, new Object[] { clearedJson });
                        break;
                }

                break;

            case REQUEST_SHARE:
                // Share choices are matched by their displayed text against string resources, so
                // the list texts must come from the same resources.
                if (getString(R.string.draw_share_save).equals(text)) {
                    SimpleDialogBuilder builder =
                            SimpleDialogFragment.createBuilder(mActivity, getFragmentManager()).
                                    setTag(TAG_DIALOG_SAVE).
                                    setTargetFragment(getFragment(), REQUEST_SAVE).
                                    setNegativeButtonText(android.R.string.cancel).
                                    setPositiveButtonText(android.R.string.ok);

                    builder.setMessage(R.string.draw_msg_confirm_save);
                    builder.show();
                } else if (getString(R.string.draw_share_mail).equals(text)) {
                    shareMail();
                } else if (getString(R.string.draw_share_twitter).equals(text)) {
                    shareTwitter();
                } else if (getString(R.string.draw_share_facebook).equals(text)) {

                    shareFacebook();
                } else if (getString(R.string.draw_share_instagram).equals(text)) {

                    if(hasInastagram()){
                        shareInstagram();
                    }
                } else if(getString(R.string.draw_user_report).equals(text)) {
                    if(isDrawRoomChat){
                        ArrayList<MemberListDialogFragment.Item> items = (ArrayList<MemberListDialogFragment.Item>) getMemberList();
                        mCallback.UserReportTask(null, items);

                    }else{
                        // Outside room chat the report names the element that is not the user's
                        // own account; when the first element is the user, a second element must
                        // exist.
                        mCallback.UserReportTask(mElements[0].equals(mAccount) ? mElements[1] : mElements[0], null);
                    }
                } else if(getString(R.string.draw_share_weibo).equals(text)) {
                        shareWeibo();
                } else if(getString(R.string.draw_share_wechat).equals(text)) {
                        shareWeChat();
                }
                break;
        }
    }

    protected String[] getElements() {
        return mElements;
    }

    /*
     * Stamp
     */

    private void showStampToolbar(){
        // Stamp mode hides the pen toolbar and switches the helper to stamp editing;
        // hideStampToolbar reverses both and returns to drawing.
        myPenToolbar.setVisibility(View.GONE);
        myStampToolbar.setVisibility(View.VISIBLE);
        myDraw.setDrawingMode(2); // stamp
        myDraw.getStampHelper().toggleMode(true);
    }

    private void hideStampToolbar(){
        myPenToolbar.setVisibility(View.VISIBLE);
        myStampToolbar.setVisibility(View.GONE);
        myDraw.setDrawingMode(0); // draw
        myDraw.getStampHelper().toggleMode(false);
    }

    /**
     * Broadcasts a new stamp with its bitmap, uuid and touch point converted to frame dp, with the
     * stamp's height added to y.
     */
    @Override
    public void onAddStamp(View stamp, MotionEvent event) {
        int index = event.getActionIndex();
        float pointX = (event.getX(index) - mOffsetX) / mDensity;
        float pointY = (event.getY(index) - mOffsetY) / mDensity;

        if (stamp instanceof StampView) {
            String uuid = ((StampView) stamp).getUuid();

            Bitmap b = ((BitmapDrawable)((StampView) stamp).getStampDrawable()).getBitmap();

            final DrawEntity.DrawData clearedData =
                    DrawEntity.newDrawDataAddStamp(mRoom, mAccount, uuid, b, pointX,pointY + ((StampView) stamp).getStampHeight());
            final JSONObject clearedJson = DrawEntity.toJSONObject(clearedData);

            mSocket.emit(EVENT_APP_DRAW, null, new Object[]{clearedJson});
        }
    }

    /**
     * Only the uuid is sent; receivers look the stamp up by it.
     */
    @Override
    public void onDeleteStamp(View stamp) {
        if (stamp instanceof StampView) {
            String uuid = ((StampView) stamp).getUuid();
            final DrawEntity.DrawData clearedData =
                    DrawEntity.newDrawDataDeleteStamp(mRoom,mAccount, uuid);
            final JSONObject clearedJson = DrawEntity.toJSONObject(clearedData);

            mSocket.emit(EVENT_APP_DRAW, null, new Object[]{clearedJson});
        }
    }

    /**
     * Sends the stamp's centre, scale and rotation after a local edit, as toolBtnEmit does for the
     * toolbar buttons.
     */
    @Override
    public void onEditStamp(View stamp) {
        if (stamp instanceof StampView) {
            StampView stampView = (StampView) stamp;
            float x = stampView.getStampX() + stampView.getStampWidth() / 2.0f;
            float y = stampView.getStampY() + stampView.getStampHeight() / 2.0f;
            final JSONObject json = getStampEmitParams(stampView, x, y);
            mSocket.emit(EVENT_APP_DRAW, null, new Object[] { json });
        }
    }

    /**
     * Converts a pixel centre to frame dp. Example: x = 460 with offset 60 at density 3 gives (460
     * - 60) / 3, about 133.3. A null stamp returns null.
     */
    public JSONObject getStampEmitParams(StampView stampView, float x, float y) {
        JSONObject json = null;
        if (stampView != null) {
            x = x - mOffsetX;
            y = (y - mOffsetY) / mDensity;

            String uuid = stampView.getUuid();
            float scale = stampView.getScale();
            float rotate = stampView.getRotate();
            final DrawEntity.DrawData clearedData =
                    DrawEntity.newDrawDataEditStamp(mRoom, mAccount, uuid, x / mDensity, y, scale, rotate);
            json = DrawEntity.toJSONObject(clearedData);
        }
        return json;
    }

    private void setNotifyDataSender(DrawEntity.NotifyData data) {
        mNotifyData = data;
    }

    private DrawEntity.NotifyData getNotifyData() {
        return mNotifyData;
    }

    /**
     * A null nickname shows nothing. The guard flag keeps one connect dialog at a time, and its
     * answers go to REQUEST_CONNECTION.
     */
    private void showConnectDialog(String nickname){
        if(nickname == null)
            return;

        if(connectionDialog == false) {
            SimpleDialogFragment.
                    createBuilder(mActivity, getFragmentManager()).
                    setTargetFragment(getFragment(), REQUEST_CONNECTION).
                    setCancelable(false).
                    setMessage(getString(R.string.draw_msg_confirm_connection, nickname)).
                    setPositiveButtonText(R.string.draw_msg_connection_accept).
                    setNegativeButtonText(R.string.draw_msg_connection_Cancel).show();

            connectionDialog=true;
        }

    }

    /**
     * Returns the scale that fits the source inside the target while keeping its aspect. For a
     * square target the second branch runs: 1200x900 gives 640 / 1200, about 0.533, so 640x480,
     * while a taller source is scaled by height.
     */
    private float getFitScale(int to_Width, int to_height, int origin_width, int origin_height) {
        float scale = 0;
        if(to_Width < to_height) {
            if(origin_width < origin_height) {
                scale = (float) to_height/origin_height;
                if( (origin_width * scale) > to_Width ) {
                    scale = (float) to_Width / origin_width;
                }
            }else {
                scale = (float) to_Width/origin_width;
            }

        } else {
            if(origin_width >= origin_height) {
                scale = (float) to_Width/origin_width;
                if( (origin_height * scale) > to_height ) {
                    scale = (float) to_height / origin_height;
                }
            }else {
                scale = (float) to_height/origin_height;
            }
        }

        return scale;
    }

    /**
     * Target fragment for every dialog built here; subclasses can return another fragment to
     * receive the button callbacks.
     */
    protected Fragment getFragment(){
        return this;
    }

}
