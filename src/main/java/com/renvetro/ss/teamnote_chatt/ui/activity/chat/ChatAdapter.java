/*
 * Renders the chat message list for ChatActivity, with one row layout for each of the three
 * message kinds (system, own and other). getView recycles a row, caches its child views in a
 * ViewHolder, and then runs a fixed sequence of display helpers; each helper shows, hides or
 * resets its own child view according to the message body type. A tap on a transfer thumbnail
 * stores the tapped view and starts loader 0 with this adapter as the callbacks: onCreateLoader
 * downloads the file into a cache file through fetchFile, and onLoadFinished opens the image
 * viewer on that file. Long-press dialogs set the static sViewMode and tell the activity, and
 * displayCheckBox reads sViewMode on the next bind. mViews remembers which message each row view
 * last showed; isSameStamp and getVisibleChatInfoList both rely on it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Base64;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.common.BitmapMemoryCache;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ContactPopupActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.FriendPlazaPopupUserActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SystemChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.SoundStampManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.renvetro.ss.video.ExVideoPlayActivity;
import com.loopj.android.image.RoundWebImageTask;
import com.loopj.android.image.RoundWebImageView;
import com.loopj.android.image.SmartImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The adapter is also the loader callback for the single image-download loader (id 0). The
 * thumbnail click handler sets the fields that onCreateLoader and onLoadFinished read, so those
 * callbacks depend on a tap having happened first.
 */
public class ChatAdapter extends ArrayAdapter<ChatInfo> implements LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Bundle key for the request body as a byte array; fetchFile reads it with getByteArray and
     * writes it when the method is POST.
     */
    public static final String EXTRA_POST_BODY = "POST_BODY";

    /**
     * Bundle key for the POST content type; fetchFile reads it together with the method and body.
     */
    public static final String EXTRA_POST_TYPE = "POST_TYPE";

    /**
     * 引数として渡すURLのGET/POST指定を保持するキー名です。
     */
    public static final String EXTRA_METHOD = "METHOD";

    /**
     * Content-type values that may be stored under EXTRA_POST_TYPE.
     */
    public static final String POST_TYPE_URLENCODED = "application/x-www-form-urlencoded";

    public static final String POST_TYPE_MULTIPART = "multipart/form-data";

    /**
     * Method values for EXTRA_METHOD; fetchFile compares them case-insensitively and uses GET when
     * the key is missing or empty.
     */
    public static final String METHOD_GET = "GET";

    public static final String METHOD_POST = "POST";
    /**
     * Static because the static nested AvaterOnClickListener reads it when it opens the contact
     * popup; setGroupName writes it, so every adapter instance shares one value.
     */
    private static String groupName;

    /**
     * Static so that the static NormalPhoneBodyOnClickListener can read it; setTargetUser sets it,
     * and the call button does nothing while it is null or empty.
     */
    private static String mPhoneTargetUsername;
    /**
     * Each listener below is built once and shared by every row. At event time it finds its row's
     * data through the view tags view_tag_info and view_tag_position, which getView and the
     * display helpers set on each bind.
     */
    private final AvaterOnClickListener mAvaterOnClickListener;
    private final FriendPlazaAvaterOnClickListener mFriendPlazaAvaterOnClickListener;
    private final GreetingBodyOnClickListener mGreetingBodyOnClickListener;
    private final DrawBodyOnClickListener mDrawBodyOnClickListener;

    private final ContactBodyOnClickListener mContactBodyOnClickListener;
    private final CoopBodyOnClickListener mCoopBodyOnClickListener;
    private final NormalPhoneBodyOnClickListener mNormalPhoneBodyOnClickListener;
    private final PlainBodyOnLongClickListener mPlainBodyOnLongClickListener;
    private final StampBodyOnLongClickListener mStampBodyOnLongClickListener;
    private final TransferBodyOnLongClickListener mTransferBodyOnLongClickListener;
    private final VideoBodyOnLongClickListener mVideoBodyOnLongClickListener;
    /**
     * Maps each row view to the message it last showed. Weak keys let discarded row views drop
     * out. isSameStamp reads the old entry before getView overwrites it, and
     * getVisibleChatInfoList lists the values.
     */
    private final WeakHashMap<View, ChatInfo> mViews = new WeakHashMap<View, ChatInfo>();
    /**
     * Keys of the Bundle that the thumbnail click handler builds and onCreateLoader unpacks: the
     * download Uri, the request extras and the transfer id that names the cache file.
     */
    private static final String KEY_URI = "uri";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_TID = "tid";
    // タップしたサムネイルView
    private ImageView mClickedTumb;
    // タップしたプログレスバー
    private ProgressBar mClickedProgressBar;
    // FriendPlazaアバタのroundedImage
    private Bitmap mRoundedImageBitmap;
    ChatActivity mChatActivity;
    /**
     * Static, captured from the first ViewHolder whose layout has a stamp view. displayStamp
     * restores these layout sizes when a stamp image fails to load.
     */
    private static int mStampDefaultWidth;
    private static int mStampDefaultHeight;
    private Context mAppContext;

    private App mApp;

    private LayoutInflater inflater;

    /**
     * In-memory avatar bitmaps looked up by user name in getAvatarBitmap before the database is
     * queried.
     */
    private BitmapMemoryCache cache;

    /**
     * 大きいフォントスタイルを使うかどうかを保持します。この値は、 {@link App#getLargeFontMode()} から取得されます。
     */
    private boolean simple;
    /**
     * Locale-aware time-of-day format from the application context; displayDatetime uses it for
     * the time under each message.
     */
    private DateFormat timeFormat;
    public static final String VIEW_MODE_DEFAULT = "VIEW_MODE_DEFAULT";
    public static final String VIEW_MODE_TRANSFER = "VIEW_MODE_TRANSFER";
    public static final String VIEW_MODE_DELETE = "VIEW_MODE_DELETE";
    /**
     * Static, so one mode is shared by all adapter instances. The change*Display helpers set it
     * from dialog choices, and displayCheckBox reads it to decide whether the selection check
     * boxes appear.
     */
    public static String sViewMode = VIEW_MODE_DEFAULT;
    /**
     * Touch listener attached to every talk message body view in displayBody.
     */
    private ChatOnTouchListener mChatOnTouchListener;
    /**
     * Written by setCache on the loader's background thread when a download decodes, and read in
     * onLoadFinished to open that file with its MIME type.
     */
    private File mCacheFile = null;
    private String mCacheMimeType = null;
    private StampManager mStampnManger;
    private SoundStampManager mSoundStampManager;

    /**
     * Span builder of each list position, filled by displayBody and overwritten when a position is
     * rebound; clearSpan walks these to release spans.
     */
    private SparseArray<SpannableStringBuilder> mSparseArray;

    /**
     * One player for every sound stamp. A tap is ignored while it is playing, so only one sound
     * plays at a time.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Passes layout resource 0 to the superclass because getView inflates its own layouts. The
     * large-font flag and the time format are read once here, so later setting changes apply only
     * to a new adapter.
     */
    public ChatAdapter(ChatActivity activity) {
        super(activity, 0);
        mChatActivity = activity;
        mAppContext = mChatActivity.getApplicationContext();
        mApp = activity.getApp();
        inflater = LayoutInflater.from(activity);

        cache = new BitmapMemoryCache();

        simple = mApp.getLargeFontMode();

        mChatOnTouchListener = new ChatOnTouchListener(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(mAppContext);

        mAvaterOnClickListener = new AvaterOnClickListener(activity);
        mFriendPlazaAvaterOnClickListener = new FriendPlazaAvaterOnClickListener(activity);
        mPlainBodyOnLongClickListener = new PlainBodyOnLongClickListener(activity);
        mGreetingBodyOnClickListener = new GreetingBodyOnClickListener(activity);
        mDrawBodyOnClickListener = new DrawBodyOnClickListener(activity);
        mContactBodyOnClickListener = new ContactBodyOnClickListener(activity);
        mCoopBodyOnClickListener = new CoopBodyOnClickListener(activity);
        mNormalPhoneBodyOnClickListener = new NormalPhoneBodyOnClickListener(activity);
        mStampBodyOnLongClickListener = new StampBodyOnLongClickListener(activity);
        mTransferBodyOnLongClickListener = new TransferBodyOnLongClickListener(activity);
        mVideoBodyOnLongClickListener = new VideoBodyOnLongClickListener(activity);

        mStampnManger = new StampManager(getContext());
        mSoundStampManager = new SoundStampManager(getContext());

        mSparseArray = new SparseArray<>();

        mediaPlayer = new MediaPlayer();
    }

    /**
     * Must cover every value getItemViewType can return, so the ListView recycles a row only into
     * a row of the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return ChatInfo.TYPE_COUNT;
    }

    /**
     * The message type doubles as the view type, so a recycled view always has the layout of its
     * own type.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Rows themselves are never clickable or selectable; all interaction goes through listeners on
     * child views such as the avatar, body, thumbnail and stamp.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Reuses or inflates the row for the message type, then fills it in by type. Own and other
     * messages run the same display helpers in the same order, other messages also get an avatar
     * and a name, and system messages get only body text.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        ViewHolder holder = null;
        int type = getItemViewType(position);

        ChatInfo info = getItem(position);

        // Has to run before mViews.put below, because it compares the new message with the one the
        // recycled view showed last.
        boolean sameStamp = isSameStamp(view, info);

        // Because getItemViewType separates the three layouts, a recycled view here always carries
        // a ViewHolder of the matching layout in its tag.
        switch (type) {
            case ChatInfo.TYPE_ID_SYSTEM: { // システムメッセージ
                if (v == null) {
                    v = inflater.inflate(R.layout.listitem_chat_system, parent, false);
                    holder = new ViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                break;
            }
            case ChatInfo.TYPE_ID_ONESELF: { // 自分のメッセージ
                if (v == null) {
                    v = inflater.inflate(R.layout.listitem_chat_self, parent, false);
                    holder = new ViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                break;
            }
            case ChatInfo.TYPE_ID_ANOTHER: { // 相手のメッセージ
                if (v == null) {
                    v = inflater.inflate(R.layout.listitem_chat_another, parent, false);
                    holder = new ViewHolder(v);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                break;
            }
        }

        // Records the new message for this view, which the next isSameStamp call on this view will
        // compare against.
        mViews.put(v, info);

        if (info != null) {
            switch (type) {
                case ChatInfo.TYPE_ID_ONESELF: {
                    TalkChatInfo talkChatInfo = (TalkChatInfo) info;
                    ImageView myAvatar = holder.myAvatar;
                    RoundWebImageView myFriendPlazaAvatar = holder.myFriendPlazaAvatar;
                    TextView myName = holder.myName;
                    ViewGroup myBalloon = holder.myBalloon;
                    ImageView myThumb = holder.myThumb;
                    ImageView mySubAvatar = holder.mySubAvatar;
                    TextView myBody = holder.myBody;
                    TextView myDatetime = holder.myDatetime;
                    TextView myRead = holder.myRead;
                    ProgressBar myProgressBar = holder.myProgressBar;
                    ImageView myStamp = holder.myStamp;
                    ProgressBar myStampProgressBar = holder.myStampProgressBar;
                    ImageView mySoundCheck = holder.mySoundCheck;
                    CheckBox myCheck = holder.myCheck;
                    ImageView myPlay = holder.myPlay;

                    // Position tags are read by the long-press listeners, which pass the list
                    // position to the activity for transfer or delete mode.
                    if (myThumb != null) {
                        myThumb.setTag(R.id.view_tag_position, position);
                    }
                    if (myBody != null) {
                        myBody.setTag(R.id.view_tag_position, position);
                        // Restores the layout's original body text size, because an earlier bind
                        // may have changed it (large-font mode, or 13sp for the alive message).
                        myBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.myBodyTextSize);
                    }
                    if (myStamp != null) {
                        myStamp.setTag(R.id.view_tag_position, position);
                    }
                    // Hides the app icon left over from a recycled coop row; displayAppImage shows
                    // it again only for a coop body with an icon URL.
                    if (holder.myAppImage != null) {
                        if (holder.myAppImage.getVisibility() == View.VISIBLE) {
                            holder.myAppImage.setVisibility(View.GONE);
                        }
                    }


                    // The order matters. displayThumb hides the stamp and the body. displayBody
                    // shows the body again if it has text. displayStamp then hides the body and
                    // the thumbnail for stamps. displayPhone adds the call icon last, on the body
                    // view that displayBody filled.
                    displayBalloon(myBalloon, talkChatInfo);
                    displayPlay(myPlay, talkChatInfo);
                    displaySubAvatar(mySubAvatar, talkChatInfo);
                    displayThumb(position, myThumb, myBody, myStamp, talkChatInfo, myProgressBar);
                    displayBody(position, myBody, talkChatInfo);
                    displayStamp(myStamp, talkChatInfo, myThumb, myBody, myStampProgressBar, sameStamp, mySoundCheck, type);
                    displayPhone(myBody, talkChatInfo);
                    displayAppImage(holder.myAppImage, talkChatInfo);
                    displayDatetime(myDatetime, talkChatInfo);
                    displayRead(myRead, talkChatInfo);
                    displayCheckBox(talkChatInfo, myCheck, position, (ListView) parent);
                    break;
                }

                // Same sequence as for own messages, plus the sender's avatar and name.
                case ChatInfo.TYPE_ID_ANOTHER: {
                    TalkChatInfo.AnotherChatInfo anotherChatInfo =
                            (TalkChatInfo.AnotherChatInfo) info;
                    ImageView myAvatar = holder.myAvatar;
                    RoundWebImageView myFriendPlazaAvatar = holder.myFriendPlazaAvatar;

                    TextView myName = holder.myName;
                    ViewGroup myBalloon = holder.myBalloon;
                    ImageView myThumb = holder.myThumb;
                    ImageView mySubAvatar = holder.mySubAvatar;
                    TextView myBody = holder.myBody;
                    TextView myDatetime = holder.myDatetime;
                    TextView myRead = holder.myRead;
                    ProgressBar myProgressBar = holder.myProgressBar;
                    ImageView myStamp = holder.myStamp;
                    ProgressBar myStampProgressBar = holder.myStampProgressBar;
                    ImageView mySoundCheck = holder.mySoundCheck;
                    ImageView myPlay = holder.myPlay;
                    CheckBox myCheck = holder.myCheck;
                    if (myThumb != null) {
                        myThumb.setTag(R.id.view_tag_position, position);
                    }
                    if (myBody != null) {
                        myBody.setTag(R.id.view_tag_position, position);
                        myBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.myBodyTextSize);
                    }
                    if (myStamp != null) {
                        myStamp.setTag(R.id.view_tag_position, position);
                    }
                    if (holder.myAppImage != null) {
                        if (holder.myAppImage.getVisibility() == View.VISIBLE) {
                            holder.myAppImage.setVisibility(View.GONE);
                        }
                    }

                    displayAvatar(myAvatar, myFriendPlazaAvatar, anotherChatInfo);
                    displayName(myName, anotherChatInfo);
                    displayBalloon(myBalloon, anotherChatInfo);
                    displayPlay(myPlay, anotherChatInfo);
                    displaySubAvatar(mySubAvatar, anotherChatInfo);
                    displayThumb(position, myThumb, myBody, myStamp, anotherChatInfo, myProgressBar);
                    displayBody(position, myBody, anotherChatInfo);
                    displayStamp(myStamp, anotherChatInfo, myThumb, myBody, myStampProgressBar, sameStamp,
                            mySoundCheck, type);
                    displayPhone(myBody, anotherChatInfo);
                    displayAppImage(holder.myAppImage, anotherChatInfo);
                    displayDatetime(myDatetime, anotherChatInfo);
                    displayRead(myRead, anotherChatInfo);
                    displayCheckBox(anotherChatInfo, myCheck, position, (ListView) parent);
                    break;
                }

                // System rows use only the body view; the other holder fields stay null for that
                // layout.
                case ChatInfo.TYPE_ID_SYSTEM: {
                    SystemChatInfo systemChatInfo = (SystemChatInfo) info;
                    TextView myBody = holder.myBody;
                    displayBody(myBody, systemChatInfo);
                    break;
                }
            }
        }

        return v;
    }

    /**
     * Large-font mode sets 18sp before the text is set; otherwise the size is set to 12
     * afterwards, and the single-argument setTextSize interprets 12 as sp. The text is always
     * white on the theme's system background.
     */
    private void displayBody(TextView myBody, SystemChatInfo info) {
        if (myBody != null) {

            if (simple) {
                myBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            myBody.setText(info.getText());
            myBody.setTextColor(0xFFFFFFFF);
            myBody.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(),
                    "CHAT_SYSTEM_BG"));

            if (!simple) {
                myBody.setTextSize(12);
            }
        }
    }

    /**
     * Friend plaza senders get the round web image view and other senders the plain avatar; the
     * unused view of the pair is hidden, so a recycled row never shows both. Nothing is shown when
     * the layout lacks either view.
     */
    private void displayAvatar(ImageView myAvatar, RoundWebImageView myFriendPlazaAvatar,
                               TalkChatInfo.AnotherChatInfo info) {

        if (info.getFriendPlazaUser() != null) {
            if (myAvatar != null && myFriendPlazaAvatar != null) {
                myAvatar.setVisibility(View.GONE);
                myFriendPlazaAvatar.setVisibility(View.VISIBLE);
                // The image address is the server base joined with the sender's photo path. Once
                // any download completes successfully, that bitmap is kept in mRoundedImageBitmap
                // and shown directly for later friend plaza rows, with no further request.
                String imageUrl = "https://chat-server.example/" + info.getFriendPlazaUser().photo;
                if (mRoundedImageBitmap != null) {
                    Bitmap bitmap = mRoundedImageBitmap;
                    myFriendPlazaAvatar.setImageBitmap(bitmap);
                } else {
                    myFriendPlazaAvatar.setImage(imageUrl, ThemeUtil.getUserDefault(mApp.getThemeId(), info.getUser()),
                            R.drawable.ic_contact_picture, null, new RoundWebImageTask.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean result, Bitmap bitmap) {
                                    if (result)
                                        mRoundedImageBitmap = bitmap;
                                }
                            });
                }
                myFriendPlazaAvatar.setTag(R.id.view_tag_info, info);
                myFriendPlazaAvatar.setOnClickListener(mFriendPlazaAvaterOnClickListener);
            }
        } else {
            if (myAvatar != null && myFriendPlazaAvatar != null) {
                myAvatar.setVisibility(View.VISIBLE);
                myFriendPlazaAvatar.setVisibility(View.GONE);
                String user = info.getUser();
                // Tries the cache and then the person table; when no photo is found, the theme's
                // default picture for the user is used.
                Bitmap avatar = getAvatarBitmap(user);
                if (avatar != null) {
                    myAvatar.setImageBitmap(avatar);
                } else {
                    myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), user));
                }
                myAvatar.setTag(R.id.view_tag_info, info);
                myAvatar.setOnClickListener(mAvaterOnClickListener);

            }
        }
    }

    /**
     * In large-font mode the size is set to 15sp; otherwise the size the layout had at inflation
     * is kept.
     */
    private void displayName(TextView name, TalkChatInfo.AnotherChatInfo info) {
        if (name != null) {

            if (simple) {
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }

            String userName = info.getName();

            name.setText(userName);
        }
    }

    /**
     * The body decides the balloon drawable through the Balloonable interface. A result of 0, or a
     * body that is not Balloonable, clears the background, so a recycled row does not keep the
     * previous balloon.
     */
    public void displayBalloon(ViewGroup myBalloon, TalkChatInfo talkChatInfo) {
        if (myBalloon == null) {
            return;
        }
        ChatInfo.Body body = talkChatInfo.getBody();
        int balloonResId = 0;
        if (body instanceof ChatInfo.Balloonable) {
            ChatInfo.Balloonable balloonableBody = (ChatInfo.Balloonable) body;
            balloonResId = balloonableBody.getBalloonResId(talkChatInfo, mApp);
        }
        if(balloonResId>0){
            myBalloon.setBackgroundResource(balloonResId);
        } else {
            myBalloon.setBackgroundDrawable(null);
        }
    }

    /**
     * Shows the thumbnail from the Base64 image in the message extra, or a drawn placeholder when
     * that image is an empty string, and binds the tap action by body type. myStamp and myBody are
     * used without null checks, so any layout with a thumbnail must also have both of them.
     */
    private void displayThumb(int position, ImageView myThumb, TextView myBody, ImageView myStamp, TalkChatInfo talkChatInfo,
                              final ProgressBar myProgressBar) {
        if (myThumb == null) {
            return;
        }

        // These hides and the re-enable reset a recycled row; the later helpers turn the body or
        // stamp back on when the message needs them.
        myStamp.setVisibility(View.GONE);
        myBody.setVisibility(View.GONE);
        myThumb.setEnabled(true);

        Bitmap thumbImage = null;
        ChatInfo.Body body = talkChatInfo.getBody();

        ChatInfo.Extra extra = talkChatInfo.getExtra();
        if (extra != null) {
            String thumbSource = extra.getThumb();
            if (!TextUtils.isEmpty(thumbSource)) {
                // The decoded bitmap is scaled by screen density with rounding. For example, a
                // 100x80 image at density 1.5 becomes (int)(150.5) x (int)(120.5) = 150x120, and
                // at density 2 it becomes 200x160.
                byte[] thumb = Base64.decode(thumbSource, Base64.DEFAULT);
                thumbImage = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
                if (thumbImage != null) {
                    // 大きさを調節する処理
                    float density = getContext().getResources().getDisplayMetrics().density;
                    Bitmap newSizedBitmap = Bitmap.createScaledBitmap(thumbImage,
                            (int) (thumbImage.getWidth() * density + 0.5f),
                            (int) (thumbImage.getHeight() * density + 0.5f), true);
                    // at density 1 the scaled bitmap is the decoded one itself, which stays
                    if (newSizedBitmap != thumbImage && !thumbImage.isRecycled()) {
                        thumbImage.recycle();
                        thumbImage = null;
                    }
                    thumbImage = newSizedBitmap;
                } else {
                    // サムネイルを復元できない場合はクリック操作を設定しない
                    body = null;
                }
            }
            // An empty thumbnail string means there is no media. A 640x300 white bitmap is drawn
            // with the no-media text, vertically centred: ascent is negative, so with ascent -56
            // and descent 15, y = 150 - (-41)/2 = 170.
            if (thumbSource != null && thumbSource.equals("")) {
                int wideWidth = 640;
                int wideHeight = 300;
                Bitmap wideBitmap = Bitmap.createBitmap(wideWidth, wideHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wideBitmap);
                canvas.drawColor(Color.WHITE);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                int size = 60;
                paint.setTextSize(size);
                int x = 10;
                int y = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);
                canvas.drawText(mAppContext.getString(R.string.com_noMediaData), x, y, paint);
                myThumb.setImageBitmap(wideBitmap);
                myThumb.setEnabled(false);
                thumbImage = wideBitmap;
            }
        }

        // A null bitmap here means there was no thumbnail string, so the view is cleared and
        // collapsed for this row.
        if (thumbImage != null) {
            myThumb.setImageBitmap(thumbImage);
            myThumb.setVisibility(View.VISIBLE);
        } else {
            myThumb.setImageDrawable(null);
            myThumb.setVisibility(View.GONE);
        }

        // Transfer bodies get the delete/transfer long-press dialog, and a tap downloads the file
        // and opens the viewer. Video bodies open the player. Any other body, or one cleared
        // because its thumbnail failed to decode, gets no click action.
        if (body instanceof ChatInfo.TransferBody) {
            final ChatInfo.TransferBody transferBody = (ChatInfo.TransferBody) body;
            myThumb.setOnLongClickListener(mTransferBodyOnLongClickListener);
            myThumb.setOnClickListener(new OnClickListener() {
                final DialogInterface.OnClickListener mTransferDialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 先頭の項目が選ばれた場合のみ転送ファイルを取得する
                        if (which < 1) {
                            mChatActivity.doCallTransferGet(transferBody.getTid());
                        }
                    }
                };

                @Override
                public void onClick(View v) {
                    // Loader callbacks receive no view, so the tapped thumbnail and its progress
                    // bar are kept in fields. The tags carry the position and the transfer id that
                    // onLoadFinished puts into the viewer intent.
                    mClickedTumb = myThumb;
                    mClickedTumb.setTag(R.id.view_tag_chat_touched_position, position);
                    mClickedTumb.setTag(R.id.view_tag_chat_touched_fid, transferBody.getTid());
                    mClickedProgressBar = myProgressBar;
                    Intent fetchIntent = new Intent();
                    fetchIntent.putExtra(EXTRA_METHOD, METHOD_POST);

                    // The POST body is the URL-encoded query built by Uri.Builder (mode=get, the
                    // App user name and password, and fid set to the transfer id), stored as bytes
                    // for fetchFile.
                    fetchIntent.putExtra(EXTRA_POST_BODY,
                            new Uri.Builder().appendQueryParameter("mode", "get")
                                    .appendQueryParameter("username", mApp.getUsername())
                                    .appendQueryParameter("password", mApp.getPassword())
                                    .appendQueryParameter("fid", transferBody.getTid()).build()
                                    .getEncodedQuery().getBytes());

                    Bundle args = new Bundle();
                    args.putParcelable(KEY_URI,
                            Uri.parse("https://chat-server.example/api/001/transfer.php"));
                    args.putBundle(KEY_EXTRA, fetchIntent.getExtras());
                    args.putString(KEY_TID, transferBody.getTid());
                    // restartLoader rather than initLoader, so that each tap discards any earlier
                    // id-0 loader and downloads with this tap's arguments.
                    mChatActivity.getSupportLoaderManager().restartLoader(0, args, ChatAdapter.this);
                }
            });
        } else if (body instanceof ChatInfo.VideoBody) {
            // Video thumbnails open the external player activity, which receives the API path, the
            // tapped position, the transfer id and the same URL-encoded request query as a string.
            final ChatInfo.VideoBody mVideoBody = (ChatInfo.VideoBody) body;
            myThumb.setOnLongClickListener(mVideoBodyOnLongClickListener);
            myThumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mAppContext, ExVideoPlayActivity.class);
                    intent.putExtra("extra_key_api_path", "https://chat-server.example/api/001/movie.php");
                    intent.putExtra("extra_key_touch_index", position);
                    intent.putExtra("extra_key_fid", mVideoBody.getTid());
                    intent.putExtra("extra_key_mode", "chat");

                    Uri fetchUri = new Uri.Builder().appendQueryParameter("mode", "get")
                            .appendQueryParameter("username", mApp.getUsername())
                            .appendQueryParameter("password", mApp.getPassword())
                            .appendQueryParameter("fid", mVideoBody.getTid()).build();

                    // If UTF-8 were unsupported, the body extra would stay null and the player
                    // would get no request body.
                    String body = null;
                    try {
                        body = new String(fetchUri
                                .getEncodedQuery().getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("extra_key_post_body", body);
                    mChatActivity.startActivity(intent);
                }
            });
        } else {
            myThumb.setOnClickListener(null);
        }
    }

    /**
     * Only coop bodies with a non-empty icon URL show the app image; getView has already hidden it
     * for every other row.
     */
    private void displayAppImage(SmartImageView myImage, TalkChatInfo talkChatInfo) {
        if (myImage == null || !(talkChatInfo.getBody() instanceof ChatInfo.CoopBody)) {
            return;
        }
        ChatInfo.CoopBody body = (ChatInfo.CoopBody) talkChatInfo.getBody();
        String iconUrl = body.getImageUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            myImage.setVisibility(View.VISIBLE);
            myImage.setImageUrl(iconUrl);
        }
    }

    /**
     * Runs only after a thumbnail tap has set mClickedProgressBar, and shows that bar until
     * onLoadFinished. The returned loader downloads the transfer, or reuses it from the cache
     * directory, and decodes it into a bitmap.
     */
    @Override
    public Loader<Bitmap> onCreateLoader(int id, final Bundle args) {
        mClickedProgressBar.setVisibility(View.VISIBLE);

        final Uri uri = args.getParcelable(KEY_URI);
        final Bundle extra = args.getBundle(KEY_EXTRA);
        final String tid = args.getString(KEY_TID);

        return new AsyncLoader<Bitmap>(mChatActivity) {
            @Override
            public Bitmap loadInBackground() {
                Bitmap bitmap = null;
                String mimeType = null;
                boolean bResult = false;
                // Prefers external cache storage and falls back to internal cache; with neither
                // available, the load yields null and onLoadFinished shows an error toast.
                File cacheDir = mChatActivity.getExternalCacheDir();

                if (cacheDir == null) {
                    cacheDir = mChatActivity.getCacheDir();
                    if (cacheDir == null) {
                        return null;
                    }
                }

                // The name "imageview-" plus the transfer id is the cache key: an existing file
                // skips the download, and clearCache removes other files with this prefix.
                File f = new File(cacheDir, "imageview-" + tid);
                try {
                    boolean fetched;
                    if (f.exists()) {
                        fetched = true;
                    } else {
                        // An empty file is created before the download; if the download or the
                        // decode fails, the finally block below deletes it, so the next tap tries
                        // again.
                        f.createNewFile();
                        fetched = fetchFile(uri, extra, f);
                    }
                    if (fetched) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(f);

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPurgeable = true;
                            bitmap = BitmapFactory.decodeStream(fis, null, opts);

                            if (bitmap != null) {
                                // BitmapFactory fills outMimeType during decoding; it is stored
                                // with the file so that the viewer knows the image format.
                                mimeType = opts.outMimeType;
                                bResult = true;
                            }
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                    fis = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Only a file that decoded successfully is kept and published through
                    // setCache. A failed download, or an existing cache file that no longer
                    // decodes, is deleted.
                    if (bResult) {
                        setCache(f, mimeType);
                    } else if (f.exists()) {
                        f.delete();
                    }
                }

                return bitmap;
            }
        };
    }

    /**
     * Hides the progress bar. On success it opens the image viewer on the cached file with a
     * scale-up animation from the tapped thumbnail. For example, a 200x160 thumbnail at screen
     * (40, 600) with a 48px status bar gives pivot X 40+100=140 and pivot Y 600+80-48=632.
     */
    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        mClickedProgressBar.setVisibility(View.GONE);

        Intent intent = Intents.getImageViewActivity(mChatActivity.getApplicationContext());
        int position[] = new int[2];
        mClickedTumb.getLocationOnScreen(position);

        // These tags were set by the thumbnail click handler just before it restarted the loader.
        int touchIndex = (Integer) mClickedTumb.getTag(R.id.view_tag_chat_touched_position);
        String touchFid = (String) mClickedTumb.getTag(R.id.view_tag_chat_touched_fid);

        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeScaleUpAnimation(mClickedTumb, 0, 0, mClickedTumb.getWidth(),
                        mClickedTumb.getHeight());

        if (data != null) {
            // Removes every other cached transfer image in the folder of the file about to be
            // opened.
            clearCache(mCacheFile);
            // mCacheFile and its MIME type were set by setCache during this load, because a null
            // bitmap never reaches this branch.
            intent.setData(Uri.fromFile(mCacheFile));
            intent.putExtra("EXTRA_MIME_TYPE", mCacheMimeType);
            intent.putExtra("EXTRA_ANIM_FROM_X", mClickedTumb.getWidth());
            intent.putExtra("EXTRA_ANIM_PIVOT_X", position[0] + mClickedTumb.getWidth() / 2);
            intent.putExtra("EXTRA_ANIM_PIVOT_Y", position[1] + mClickedTumb.getHeight() / 2
                    - mApp.getStatusBarHeight());
            intent.putExtra("EXTRA_TOUCH_INDEX", touchIndex);
            intent.putExtra("EXTRA_TOUCH_FID", touchFid);

            ContextCompat.startActivity(mChatActivity, intent, options.toBundle());
        } else {
            // A null bitmap means the download or the decode failed; the message depends on
            // whether the device is online at this moment.
            if (mApp.isNetworkAvailable()) {
                Toast.makeText( mChatActivity.getApplicationContext(), R.string.msg_err_file_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mChatActivity.getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The adapter keeps no reference to loader data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    /**
     * Sends the request to Api.toServer of the Uri and copies the whole response into dest in 1 KB
     * chunks. Returns true only when the copy finishes and flushes. A malformed URL, a failed
     * connection, or a read or write error returns false after printing the stack trace; every
     * stream and the connection are closed in finally.
     */
    private static boolean fetchFile(Uri uri, Bundle extra, File dest) {

        boolean bResult = false;

        HttpURLConnection conn = null;
        URL outputUrl = null;
        try {
            outputUrl = new URL(Api.toServer(uri.toString()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        FileOutputStream fos = null;

        String method = null;
        String postType = null;
        byte[] postBody = null;

        if (extra != null) {
            method = extra.getString(EXTRA_METHOD);
            postType = extra.getString(EXTRA_POST_TYPE);
            postBody = extra.getByteArray(EXTRA_POST_BODY);
        }

        if (TextUtils.isEmpty(method)) {
            method = METHOD_GET;
        }

        if (METHOD_POST.equalsIgnoreCase(method)) {
            if (TextUtils.isEmpty(postType)) {
                // FIXME: エラー処理
            }

            // A POST without a body sends an empty array instead of failing on null.
            if (postBody == null) {
                postBody = new byte[0];
            }
        }

        try {
            conn = (HttpURLConnection) outputUrl.openConnection();
            conn.setRequestMethod(method);
            if (METHOD_POST.equalsIgnoreCase(method)) {
                conn.setDoInput(true);
            }
            // Output is enabled for every method; only POST writes the body below.
            conn.setDoOutput(true);
            conn.connect();

            if (METHOD_POST.equalsIgnoreCase(method)) {
                DataOutputStream outputSteam = new DataOutputStream(conn.getOutputStream());
                outputSteam.write(postBody);
                outputSteam.close();
            }

            // HttpURLConnection throws an IOException from getInputStream for error statuses such
            // as 404, which ends in a false result.
            bis = new BufferedInputStream(conn.getInputStream());
            fos = new FileOutputStream(dest);
            bos = new BufferedOutputStream(fos);
            int iLength = 0;

            byte[] bytBuff = new byte[1024];
            while (-1 != (iLength = bis.read(bytBuff))) {
                bos.write(bytBuff, 0, iLength);
            }

            bos.flush();
            bResult = true;
        } catch (IOException ignore) {
            ignore.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }


        return bResult;
    }


    /**
     * Remembers the last successfully decoded download; onLoadFinished reads it on the main
     * thread.
     */
    private void setCache(File file, String mimeType) {
        mCacheFile = file;
        mCacheMimeType = mimeType;
    }

    /**
     * Deletes every "imageview-" file next to the given one, except the given one itself, so only
     * the image being opened stays cached.
     */
    private void clearCache(File file) {
        File thumDir = file.getParentFile();
        if (thumDir != null && thumDir.exists()) {
            for (File bmp : thumDir.listFiles()) {
                if (bmp.getName().startsWith("imageview-")
                        && !bmp.getAbsolutePath().equals(file.getAbsolutePath())) {
                    bmp.delete();
                }
            }
        }
    }

    /**
     * Video bodies show the play overlay. Every other body clears the background so a recycled row
     * loses the overlay; setBackground exists only from API 16, hence the version branch.
     */
    private void displayPlay(ImageView myPlay, TalkChatInfo talkChatInfo) {
        if (myPlay == null || talkChatInfo == null) {
            return;
        }
        ChatInfo.Body body = talkChatInfo.getBody();
        if (body instanceof ChatInfo.VideoBody) {
            myPlay.setBackgroundResource(R.drawable.video_play_button);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                myPlay.setBackground(null);
            } else {
                myPlay.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Contact bodies show the shared contact's avatar, looked up by the parsed JID; a tap opens
     * the contact popup through the view_tag_info tag. The default-picture fallback uses the
     * unparsed user name.
     */
    private void displaySubAvatar(ImageView subAvatar, TalkChatInfo talkChatInfo) {
        if (null == subAvatar) {
            return;
        }
        if (null == talkChatInfo) {
            return;
        }
        ChatInfo.Body body = talkChatInfo.getBody();
        if (body instanceof ChatInfo.ContactBody) {
            subAvatar.setVisibility(View.VISIBLE);
            String username = ((ChatInfo.ContactBody) body).getUsername();
            Bitmap avatar = getAvatarBitmap(UserUtil.parseJid(username));
            if (avatar != null) {
                subAvatar.setImageBitmap(avatar);
            } else {
                subAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), username));
            }

            subAvatar.setTag(R.id.view_tag_info, talkChatInfo);
            subAvatar.setOnClickListener(mContactBodyOnClickListener);
        } else {
            subAvatar.setImageDrawable(null);
            subAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the message text into a fresh span builder through the body's outputMessage and keeps
     * it per position for clearSpan. cleanupView runs first so that a recycled view releases the
     * spans of the message it showed before.
     */
    private void displayBody(int position, TextView bodyView, TalkChatInfo info) {
        if (bodyView == null) {
            return;
        }

        if (simple) {
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        ViewUtil.cleanupView(bodyView);

        bodyView.setTag(R.id.view_tag_info, info);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        ChatInfo.Body body = info.getBody();
        body.outputMessage(builder, mChatActivity.getApplicationContext(), bodyView);
        mSparseArray.put(position, builder);

        boolean isMessageVisible = false;
        Spannable message = null;
        OnClickListener listener = null;
        OnLongClickListener longClick = null;
        MovementMethod movementMethod = null;
        // An empty text hides the body and leaves every listener and the movement method null,
        // which also clears those set on a recycled view.
        if (builder.length() > 0) {

            isMessageVisible = true;
            message = builder;
            // Text shorter than 5 characters is centred, for example "OK!" with 3 characters;
            // "Hello" with 5 characters is left-aligned.
            if (builder.length() < 5) {
                bodyView.setGravity(Gravity.CENTER);
            } else {
                bodyView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            // LinkMovementMethod lets the clickable spans from outputMessage react to taps.
            movementMethod = LinkMovementMethod.getInstance();

            // PlainBody以外はクリックと長押しに同じリスナーを設定する
            if(body instanceof ChatInfo.PlainBody) {
                longClick = mPlainBodyOnLongClickListener;
            } else if (body instanceof ChatInfo.GreetingBody) {
                listener = mGreetingBodyOnClickListener;
                longClick = mGreetingBodyOnClickListener;
            } else if (body instanceof ChatInfo.DrawBody) {
                listener = mDrawBodyOnClickListener;
                longClick = mDrawBodyOnClickListener;
            } else if (body instanceof ChatInfo.ContactBody) {
                listener = mContactBodyOnClickListener;
                longClick = mContactBodyOnClickListener;
            } else if (body instanceof ChatInfo.CoopBody) {
                listener = mCoopBodyOnClickListener;
                longClick = mCoopBodyOnClickListener;
            } else if (body instanceof ChatInfo.NormalPhoneBody) {
                listener = mNormalPhoneBodyOnClickListener;
                longClick = mNormalPhoneBodyOnClickListener;
            }
        }

        // The alive message is recognised by comparing the text with the resource string after
        // removing newlines from both, and it is shown at 13sp. The next bind restores the size
        // from the holder.
        if(body instanceof ChatInfo.PlainBody && message != null){
            String DEFAULT_MESSAGE = mAppContext.getString(R.string.msg_alive_message);
            DEFAULT_MESSAGE = DEFAULT_MESSAGE.replace("\n", "");
            String temp = message.toString();
            temp = temp.replace("\n", "");
            if(DEFAULT_MESSAGE.equals(temp)){
                bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
        }


        bodyView.setVisibility(isMessageVisible ? View.VISIBLE : View.GONE);
        bodyView.setText(message);
        bodyView.setTag(R.id.view_tag_info, info);
        bodyView.setMovementMethod(movementMethod);
        bodyView.setOnClickListener(listener);
        bodyView.setOnLongClickListener(longClick);
        // Every body view gets the same touch listener, whatever the body type.
        bodyView.setOnTouchListener(mChatOnTouchListener);
    }

    /**
     * For non-stamp bodies, only the sound indicator is hidden; visibility of the thumbnail and
     * body is left to the other helpers. Stamp rows show the stamp, hide the body and thumbnail,
     * and load the image unless the recycled view already shows this stamp.
     */
    private void displayStamp(ImageView myStamp, TalkChatInfo info, ImageView myThumb,
                              TextView myBody, ProgressBar myStampProgressBar, boolean sameStamp, ImageView mySoundCheck, int type) {
        if (!(info.getBody() instanceof ChatInfo.StampBody)) {
            // スタンプ以外のコンテンツの場合は非表示にする
            mySoundCheck.setVisibility(View.GONE);
            return;
        }
        if (myStamp == null) {
            return;
        }

        myStamp.setTag(R.id.view_tag_info, info);
        myStamp.setOnLongClickListener(mStampBodyOnLongClickListener);

        // 相手のスタンプは未ダウンロードなら詳細画面を開く
        if (type == ChatInfo.TYPE_ID_ANOTHER) {
            myStamp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    TalkChatInfo talkChatInfo = (TalkChatInfo) v.getTag(R.id.view_tag_info);
                    ChatInfo.StampBody body = (ChatInfo.StampBody) talkChatInfo.getBody();

                    DbHelper helper = DbHelper.getInstance(mChatActivity.getApplicationContext());
                    SQLiteDatabase db = helper.getReadableDatabase();

                    DbStampEntry entry = DbStampEntry.getStampEntry(db, body.mSId);

                    if (!StampManager.isStampDownloaded(db, body.mSId)) {

                        if (entry != null) {
                            Intent intent = new Intent(mChatActivity.getApplicationContext(), StampDetailActivity.class);
                            intent.putExtra(Intents.INTENT_KEY_CODE, entry.code);
                            mChatActivity.startActivity(intent);
                        }
                    }
                }
            });
        } else {
            myStamp.setOnClickListener(null);
        }

        myStamp.setVisibility(View.VISIBLE);
        myBody.setVisibility(View.GONE);
        myThumb.setVisibility(View.GONE);

        // When isSameStamp is true, the recycled view already shows this stamp's image, so the
        // image is not cleared or reloaded and only the sound indicator is refreshed.
        if (!sameStamp) {
            myStamp.setImageDrawable(null);
            final ChatInfo.StampBody body = (ChatInfo.StampBody) info.getBody();

            // Loads asynchronously into myStamp. On failure it restores the default layout size
            // captured in ViewHolder and shows the error icon; on success it checks for a sound.
            mStampnManger.loadEntryImageByKey(body.mSId, myStamp, myStampProgressBar, new StampManager.OnStampLoadListener() {
                @Override
                public void onStampLoaded(boolean isSuccess, AnimatedGifDrawable gif, Bitmap bmp, int imageResourceId) {
                    if (!isSuccess) {
                        ViewGroup.LayoutParams layoutParam = myStamp.getLayoutParams();
                        layoutParam.width = mStampDefaultWidth;
                        layoutParam.height = mStampDefaultHeight;
                        myStamp.setImageResource(R.drawable.icon_stamp_error);
                    } else {
                        displaySoundStamp(body.mSId, mySoundCheck, myStamp);
                    }
                }
            });
        } else {
            // 前のスタンプとsidが同じ場合はロードしない
            String sId = ((ChatInfo.StampBody) info.getBody()).mSId;
            if (!TextUtils.isEmpty(sId)) {
                displaySoundStamp(sId, mySoundCheck, myStamp);
            }
        }
    }

    /**
     * If the stamp has a sound, the indicator is shown and the stamp's click listener is replaced
     * by playback, which also replaces the detail-screen listener set for other people's stamps. A
     * tap during playback is ignored; otherwise the shared player is reset, loaded from the file,
     * prepared synchronously and started.
     */
    private void displaySoundStamp(String sId, final ImageView mySoundCheck, final ImageView myStamp) {
        mSoundStampManager.getSoundStamp(sId, new SoundStampManager.OnGetSoundListener() {
            @Override
            public void onGetSound(boolean isSuccess, final File file) {
                if (isSuccess) {
                    mySoundCheck.setVisibility(View.VISIBLE);
                    myStamp.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mediaPlayer.isPlaying()) {
                                return;
                            }
                            mediaPlayer.reset();
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);
                                mediaPlayer.setDataSource(fis.getFD());
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                CtxUtil.closeQuietly(fis);
                            }
                        }
                    });
                } else {
                    mySoundCheck.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Phone bodies get the call-status icon above the text. Every other row has all four compound
     * drawables cleared, so the icon does not stay on a recycled row.
     */
    private void displayPhone(TextView bodyView, TalkChatInfo info) {
        if (bodyView != null && info.getBody() instanceof ChatInfo.NormalPhoneBody) {

            ChatInfo.NormalPhoneBody body = (ChatInfo.NormalPhoneBody) info.getBody();

            SpannableStringBuilder builder = new SpannableStringBuilder();
            body.outputMessage(builder, mChatActivity.getApplicationContext(), bodyView);
            bodyView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    body.getCallStatus().getImageResourceId(mApp),
                    0,
                    0);
        } else {
            bodyView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0);
        }
    }

    /**
     * Shows the time only. An own message with getSend below 1 gets the unsent icon on the left;
     * the resource 0 used otherwise removes it.
     */
    private void displayDatetime(TextView dateTime, TalkChatInfo talkChatInfo) {
        if (dateTime != null) {
            Date datetime = talkChatInfo.getDatetime();

            if (simple) {
                dateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            dateTime.setText(timeFormat.format(datetime));

            int resource = 0;
            if (talkChatInfo instanceof TalkChatInfo.OneselfChatInfo) {
                if (talkChatInfo.getSend() < 1) {
                    resource = R.drawable.icon_unsent;
                }
            }

            dateTime.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
        }
    }

    /**
     * A read count of 0 or less hides the label. A count of 1 shows the plain read label, and a
     * count of 3 shows the label followed by " (3)".
     */
    private void displayRead(TextView read, TalkChatInfo talkChatInfo) {
        if (read != null) {

            if (simple) {
                read.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            int value = talkChatInfo.getRead();

            String text;
            if (value > 0) {
                if (value > 1) {
                    text =
                            mChatActivity.getString(R.string.com_alreadyRead) + " (" + value + ")";
                } else {
                    text = mChatActivity.getString(R.string.com_alreadyRead);
                }
            } else {
                text = "";
            }

            read.setText(text);

            if (TextUtils.isEmpty(text)) {
                read.setVisibility(View.GONE);
            } else {
                read.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In default mode the box is hidden. In transfer mode it is INVISIBLE, keeping its space, for
     * phone, draw, stamp, contact and greeting bodies, which the transfer dialog does not offer.
     * In delete mode every row shows it. Changes are reported to the activity with this row's
     * position.
     */
    private void displayCheckBox(TalkChatInfo info, CheckBox box, int position, ListView list) {
        ChatInfo.Body body = info.getBody();
        if (sViewMode.equals(VIEW_MODE_DEFAULT)) {
            box.setVisibility(View.GONE);
        } else {
            box.setVisibility(View.VISIBLE);
            if (sViewMode.equals(VIEW_MODE_TRANSFER)) {
                if (body instanceof ChatInfo.NormalPhoneBody || body instanceof ChatInfo.DrawBody || body instanceof ChatInfo.StampBody || body instanceof ChatInfo.ContactBody || body instanceof ChatInfo.GreetingBody) {
                    box.setVisibility(View.INVISIBLE);
                }
            }
            // The tick is the list's selection for this position, set with no listener so that it
            // is not reported for the position a recycled box showed before.
            box.setOnCheckedChangeListener(null);
            box.setChecked(list.isItemChecked(position));
            box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mChatActivity.setItemChecked(position, isChecked);
                }
            });
        }
    }

    /**
     * Returns a cached bitmap if there is one. Otherwise it queries the person table for photo1 by
     * the current AID and the user, and decodes the blob. An AID below 0, no row or a null blob
     * gives null.
     */
    private Bitmap getAvatarBitmap(String user) {
        Bitmap bitmap = cache.get(user);
        if (bitmap == null) {

            long aid = mApp.getAID();
            if (aid > -1) {
                SQLiteDatabase db = DbHelper.getInstance(mAppContext).getReadableDatabase();
                Cursor cursorPerson =
                        db.query("person", new String[] { "photo1" },
                                String.format("%s = ? AND %s = ?", "aid", "user"),
                                new String[] { Long.toString(aid), user }, null, null, null);

                try {
                    if (cursorPerson.moveToFirst()) {
                        byte[] photo1 = cursorPerson.getBlob(cursorPerson.getColumnIndex("photo1"));

                        if (photo1 != null) {
                            bitmap = BitmapFactory.decodeByteArray(photo1, 0, photo1.length);
                        }
                    }
                } finally {
                    if (cursorPerson != null) {
                        if (!cursorPerson.isClosed()) {
                            cursorPerson.close();
                            cursorPerson = null;
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Lists the message of every row view still weakly held. Views no longer on screen may appear
     * until they are collected, and the order follows the hash map, not the list.
     */
    public List<ChatInfo> getVisibleChatInfoList() {
        ArrayList<ChatInfo> result = new ArrayList<ChatInfo>();

        for (Map.Entry<View, ChatInfo> entry : mViews.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }

    /**
     * True only when the recycled view last showed a talk message with a stamp, and the new
     * message is a talk stamp with the same sid and the same type. For example, an own "s1"
     * rebound to an own "s1" gives true; a new view or a non-stamp gives false.
     */
    private boolean isSameStamp(View v, ChatInfo info) {
        boolean bResult = false;
        if (v != null) {
            String newKey = null;
            String oldKey = null;

            if (info.getType() == ChatInfo.TYPE_ID_ONESELF || info.getType() == ChatInfo.TYPE_ID_ANOTHER) {

                ChatInfo.Body body = ((TalkChatInfo) info).getBody();

                if (body instanceof ChatInfo.StampBody) {
                    newKey = ((ChatInfo.StampBody) body).mSId;
                }
            }

            ChatInfo oldInfo = mViews.get(v);

            if (oldInfo != null
                    && (oldInfo.getType() == ChatInfo.TYPE_ID_ONESELF || oldInfo.getType() == ChatInfo.TYPE_ID_ANOTHER)) {

                ChatInfo.Body body = ((TalkChatInfo) oldInfo).getBody();

                if (body instanceof ChatInfo.StampBody) {
                    oldKey = ((ChatInfo.StampBody) body).mSId;
                }
            }

            if (newKey != null && oldKey != null) {
                if (newKey.equals(oldKey)) {
                    if (info.getType() == oldInfo.getType()) {
                        bResult = true;
                    }
                }
            }
        }

        return bResult;
    }

    // 保持しているspanを解放する
    public void clearSpan(int index) {
        // The index is the list position under which displayBody stored the builder; a position
        // that has not been bound does nothing.
        SpannableStringBuilder builder = mSparseArray.get(index);
        if (builder == null) {
            return;
        }
        ViewUtil.cleanupText(builder);
    }

    /**
     * Releases the spans of every stored builder but keeps the entries, so later calls find them
     * again.
     */
    public void clearSpan() {
        int size = mSparseArray.size();
        for (int index = 0; index < size; index++) {
            int key = mSparseArray.keyAt(index);
            SpannableStringBuilder builder = mSparseArray.get(key);
            if (builder == null) {
                continue;
            }
            ViewUtil.cleanupText(builder);
        }
    }

    /**
     * Base long-press dialog offering transfer (only when mCanTransfer), delete and cancel.
     * listAct maps the dialog index to the action code, because the indexes shift when transfer is
     * absent: without it, index 0 means delete and 1 means cancel. In a friend plaza chat, the
     * long press is consumed and no dialog appears.
     */
    private static class LongClickDeleteTransferImpl implements View.OnLongClickListener {
        protected ChatActivity mChatActivity;
        // false：転送ボタンを表示しない
        protected boolean mCanTransfer;


        /**
         * Action codes stored in listAct. The subclasses use 0 for copy, which does not clash with
         * these values.
         */
        protected static final int actTransfer = 1;
        protected static final int actDelete = 2;
        protected static final int actCancel = 9;

        public LongClickDeleteTransferImpl(ChatActivity activity, boolean canTransfer) {

            this.mChatActivity = activity;
            mCanTransfer = canTransfer;
        }

        @Override
        public boolean onLongClick(View v) {

            if (mChatActivity.isFriendPlazaChat()) {
                return true;
            }

            final ArrayList<Integer> listAct = new ArrayList<Integer>();

            ArrayList<String> listItems = new ArrayList<String>();

            // Read when the dialog opens, so the view must carry view_tag_position from getView;
            // the thumbnail, body and stamp views do.
            final int position = (Integer) v.getTag(R.id.view_tag_position);

            if (mCanTransfer) {
                listAct.add(actTransfer);
                listItems.add(mChatActivity.getString(R.string.com_transfer));
            }
            listAct.add(actDelete);
            listItems.add(mChatActivity.getString(R.string.com_delete));

            listAct.add(actCancel);
            listItems.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(mChatActivity)
                            .setItems(listItems.toArray(new String[listItems.size()]),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which < listAct.size()) {
                                                int selected = listAct.get(which);
                                                switch (selected) {
                                                    case actTransfer:
                                                        changeTransferDisplay(mChatActivity, position);
                                                        break;
                                                    case actDelete:
                                                        changeDeleteDisplay(mChatActivity, position);
                                                        break;
                                                    case actCancel:
                                                        changeNormalDisplay(mChatActivity);
                                                }
                                            }
                                        }
                                    }).setTitle(R.string.com_message);

            dialog.create().show();

            return true;
        }

    }

    /**
     * The static mode is set before the activity is told, so any rebinding the activity triggers
     * already sees the new mode in displayCheckBox.
     */
    private static void changeTransferDisplay(ChatActivity activity, int position) {
        sViewMode = VIEW_MODE_TRANSFER;
        activity.changeDisplayTransferMessage(position);
    }

    private static void changeDeleteDisplay(ChatActivity activity, int position) {
        sViewMode = VIEW_MODE_DELETE;
        activity.changeDisplayDeleteMessage(position);
    }

    private static void changeNormalDisplay(ChatActivity activity) {
        sViewMode = VIEW_MODE_DEFAULT;
        activity.changeDisplayNormalMessage();
    }

    /**
     * A tap opens the contact popup for the sender along with the shared group name. It does
     * nothing for the users that UserUtil marks as Tconnect or public accounts, or when the popup
     * is already the top activity, which prevents a second popup.
     */
    private static class AvaterOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public AvaterOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {

            TalkChatInfo.AnotherChatInfo info = (TalkChatInfo.AnotherChatInfo) v.getTag(R.id.view_tag_info);
            String user = info.getUser();
            if (UserUtil.isTconnectUser(user) || UserUtil.isPublicAccount(user)) {
                return;
            }

            if (((App) mChatActivity.getApplicationContext()).isTopActivity(ContactPopupActivity.class.getName())) {
                return;
            }

            Intent intent = new Intent(mChatActivity.getApplicationContext(), ContactPopupActivity.class);
            intent.putExtra(App.EXTRA_USER, info.getUser());
            intent.putExtra(App.EXTRA_GROUP, groupName);
            mChatActivity.startActivity(intent);
        }
    }

    /**
     * チャット行の各Viewを保持します。
     */
    private static class ViewHolder {
        public ImageView myAvatar;
        public RoundWebImageView myFriendPlazaAvatar;
        public TextView myName;
        public ViewGroup myBalloon;
        public ImageView myThumb;
        public ImageView mySubAvatar;
        public TextView myBody;
        public TextView myDatetime;
        public TextView myRead;
        public ProgressBar myProgressBar;
        public ImageView myPlay;
        public SmartImageView myAppImage;
        public ImageView myStamp;
        public ProgressBar myStampProgressBar;
        public ImageView mySoundCheck;
        public CheckBox myCheck;
        /**
         * The body text size the layout had at inflation, in pixels; getView restores it on every
         * bind before the display helpers change it.
         */
        public float myBodyTextSize;

        public ViewHolder(View parent) {
            myAvatar = ViewUtil.getViewById(parent, R.id.myAvatar);
            myFriendPlazaAvatar = ViewUtil.getViewById(parent, R.id.myFriendPlazaAvatar);
            myName = ViewUtil.getViewById(parent, R.id.edtFirstNameJP);
            myBalloon = ViewUtil.getViewById(parent, R.id.myBalloon);
            myThumb = ViewUtil.getViewById(parent, R.id.myThumb);
            mySubAvatar = ViewUtil.getViewById(parent, R.id.mySubAvatar);
            myBody = ViewUtil.getViewById(parent, R.id.myBody);
            myDatetime = ViewUtil.getViewById(parent, R.id.myDatetime);
            myRead = ViewUtil.getViewById(parent, R.id.myRead);
            myProgressBar = ViewUtil.getViewById(parent, R.id.myProgressBar);
            myPlay = ViewUtil.getViewById(parent, R.id.myPlay);
            myAppImage = ViewUtil.getViewById(parent, R.id.myAppImage);
            myStamp = ViewUtil.getViewById(parent, R.id.myStamp);
            myStampProgressBar = ViewUtil.getViewById(parent, R.id.myStampProgressBar);
            mySoundCheck = ViewUtil.getViewById(parent, R.id.mySoundCheck);
            myCheck = ViewUtil.getViewById(parent, R.id.myCheck);
            if (myBody != null) {
                myBodyTextSize = myBody.getTextSize();
            }

            // タグ再利用のタイミングで何回も呼ばれない様にガード
            if (mStampDefaultWidth == 0 && myStamp != null) {
                // スタンプのデフォルトサイズを保存
                ViewGroup.LayoutParams params = myStamp.getLayoutParams();
                // Raw layout params are stored, so the values may be the WRAP_CONTENT or
                // MATCH_PARENT constants rather than pixel sizes.
                mStampDefaultWidth = params.width;
                mStampDefaultHeight = params.height;

            }
        }
    }

    /**
     * FriendPlazaユーザのアバタをタップするとFriendPlazaのユーザポップアップを表示する。
     */
    private static class FriendPlazaAvaterOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public FriendPlazaAvaterOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {

            TalkChatInfo.AnotherChatInfo info = (TalkChatInfo.AnotherChatInfo) v.getTag(R.id.view_tag_info);


            Intent intent = new Intent(mChatActivity.getApplicationContext(), FriendPlazaPopupUserActivity.class);
            intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, info.getFriendPlazaUser());
            intent.putExtra(App.EXTRA_FROM, ChatActivity.class.getSimpleName());
            mChatActivity.startActivity(intent);
        }
    }

    /**
     * Plain text dialog: copy, then transfer and delete unless this is a friend plaza chat, then
     * cancel. Copy calls outputMessage with a null context and view to get the bare text, puts it
     * on the clipboard and shows a toast.
     */
    private static class PlainBodyOnLongClickListener extends LongClickDeleteTransferImpl implements OnLongClickListener {

        public PlainBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = (Integer) v.getTag(R.id.view_tag_position);
            TalkChatInfo talkChatInfo = (TalkChatInfo) v.getTag(R.id.view_tag_info);

            final ChatInfo.PlainBody plainBody = (ChatInfo.PlainBody) talkChatInfo.getBody();

            final ArrayList<Integer> listAct = new ArrayList<Integer>();

            ArrayList<String> listItems = new ArrayList<String>();

            listAct.add(0);
            listItems.add(mChatActivity.getString(android.R.string.copy));


            if (!mChatActivity.isFriendPlazaChat()) {
                listAct.add(actTransfer);
                listItems.add(mChatActivity.getString(R.string.com_transfer));

                listAct.add(actDelete);
                listItems.add(mChatActivity.getString(R.string.com_delete));
            }

            listAct.add(actCancel);
            listItems.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(mChatActivity)
                            .setItems(listItems.toArray(new String[listItems.size()]),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (which < listAct.size()) {

                                                Context context = mChatActivity.getApplicationContext();

                                                int selected = listAct.get(which);
                                                switch (selected) {
                                                    case 0:
                                                        ClipboardManager manager =
                                                                (ClipboardManager) context
                                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                        SpannableStringBuilder builder = new SpannableStringBuilder();
                                                        plainBody.outputMessage(builder, null, null);
                                                        String copy = builder.toString();
                                                        builder.clear();
                                                        manager.setText(copy);
                                                        Toast.makeText(context.getApplicationContext(),
                                                                R.string.msg_info_copiedMessage,
                                                                Toast.LENGTH_SHORT).show();
                                                        break;
                                                    case actTransfer:
                                                        changeTransferDisplay(mChatActivity, position);
                                                        break;
                                                    case actDelete:
                                                        changeDeleteDisplay(mChatActivity, position);
                                                        break;
                                                    case actCancel:
                                                        changeNormalDisplay(mChatActivity);
                                                }
                                            }
                                        }
                                    }).setTitle(R.string.com_message);

            dialog.create().show();

            return true;
        }

    }

    /**
     * If greetings are not initialised in App, a dialog about the greeting is shown; otherwise the
     * greeting is previewed from the background, character, extras and calligraphy with its x and
     * y.
     */
    private static class GreetingBodyOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public GreetingBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {

            TalkChatInfo info = (TalkChatInfo) v.getTag(R.id.view_tag_info);
            ChatInfo.GreetingBody body = (ChatInfo.GreetingBody) info.getBody();

            if (! ((App) mChatActivity.getApplicationContext()).isGreetingInitialized()) {
                mChatActivity.showInAvailableGreetingDialog(body);
            } else {
                mChatActivity.doStartPreview(body.getGreetingBg(), body.getGreetingChara(), body.getGreetingOthers(),
                        body.getGreetingCaligra(), body.getGreetingCaligraX(), body.getGreetingCaligraY());
            }
        }
    }

    /**
     * A tap on a drawing message opens the drawing screen through doStartDraw(false); the
     * message's own content is not passed on.
     */
    private static class DrawBodyOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public DrawBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {

            TalkChatInfo info = (TalkChatInfo) v.getTag(R.id.view_tag_info);
            ChatInfo.DrawBody body = (ChatInfo.DrawBody) info.getBody();
            mChatActivity.doStartDraw(false);

        }

    }

    /**
     * Opens the contact popup for the parsed JID of the shared contact, unless that popup is
     * already the top activity; no group is passed.
     */
    private static class ContactBodyOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public ContactBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {

            if (((App) mChatActivity.getApplicationContext()).isTopActivity(ContactPopupActivity.class.getName())) {
                return;
            }

            TalkChatInfo info = (TalkChatInfo) v.getTag(R.id.view_tag_info);
            ChatInfo.ContactBody body = (ChatInfo.ContactBody) info.getBody();

            Intent intent = new Intent(mChatActivity.getApplicationContext(), ContactPopupActivity.class);
            intent.putExtra(App.EXTRA_USER, UserUtil.parseJid(body.getUsername()));

            mChatActivity.startActivity(intent);
        }
    }

    /**
     * A tap opens the coop URL in any activity that handles ACTION_VIEW. When none exists, the
     * ActivityNotFoundException is caught and nothing happens.
     */
    private static class CoopBodyOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public CoopBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {
            TalkChatInfo info = (TalkChatInfo) v.getTag(R.id.view_tag_info);
            ChatInfo.CoopBody body = (ChatInfo.CoopBody) info.getBody();

            String url = body.getUrl();
            if (!TextUtils.isEmpty(url)) {
                Intent intent =
                        new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    mChatActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
            }
        }

        /**
         * Offers copy, delete unless in a friend plaza chat, and cancel. Cancel only dismisses the
         * dialog, leaving the view mode as it is.
         */
        @Override
        public boolean onLongClick(View v) {

            final int position = (Integer) v.getTag(R.id.view_tag_position);
            TalkChatInfo info = (TalkChatInfo) v.getTag(R.id.view_tag_info);

            final ChatInfo.CoopBody body = (ChatInfo.CoopBody) info.getBody();
            final ArrayList<Integer> listAct = new ArrayList<Integer>();

            ArrayList<String> listItems = new ArrayList<String>();

            listAct.add(0);
            listItems.add(mChatActivity.getString(android.R.string.copy));


            if (!mChatActivity.isFriendPlazaChat()) {
                listAct.add(actDelete);
                listItems.add(mChatActivity.getString(R.string.com_delete));
            }

            listAct.add(actCancel);
            listItems.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(mChatActivity)
                            .setItems(listItems.toArray(new String[listItems.size()]),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (which < listAct.size()) {

                                                Context context = mChatActivity.getApplicationContext();

                                                int selected = listAct.get(which);
                                                switch (selected) {
                                                    case 0:
                                                        ClipboardManager manager =
                                                                (ClipboardManager) context
                                                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                                        SpannableStringBuilder builder = new SpannableStringBuilder();
                                                        body.outputMessage(builder, null, null);
                                                        String copy = builder.toString();
                                                        builder.clear();
                                                        manager.setText(copy);
                                                        Toast.makeText(context.getApplicationContext(),
                                                                R.string.msg_info_copiedMessage,
                                                                Toast.LENGTH_SHORT).show();
                                                        break;
                                                    case actDelete:
                                                        changeDeleteDisplay(mChatActivity, position);
                                                        break;
                                                }
                                            }
                                        }
                                    }).setTitle(R.string.com_message);

            dialog.create().show();

            return true;
        }

    }

    /**
     * Starts a call through PhoneService to the user set by setTargetUser, unless BlockManager
     * reports that user as blocked. Because the target is static, the same user is called from
     * whichever phone message is tapped.
     */
    private static class NormalPhoneBodyOnClickListener extends LongClickDeleteTransferImpl implements OnClickListener {

        public NormalPhoneBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(mPhoneTargetUsername)) {
                if (!BlockManager.getInstance(mChatActivity.getApplicationContext()).isBlocked(UserUtil.parseUsername(mPhoneTargetUsername))) {
                    Intent callIntent = new Intent(mChatActivity.getApplicationContext(), PhoneService.class);
                    callIntent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
                    callIntent.putExtra(App.EXTRA_USER, mPhoneTargetUsername);
                    mChatActivity.startService(callIntent);
                }
            }
        }
    }

    /**
     * Adds nothing to the base dialog; transfer is offered because this is built with canTransfer
     * true.
     */
    private static class TransferBodyOnLongClickListener extends LongClickDeleteTransferImpl {

        public TransferBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }
    }

    /**
     * Stamp long press offers only delete and cancel, since canTransfer is false.
     */
    private static class StampBodyOnLongClickListener extends LongClickDeleteTransferImpl {

        public StampBodyOnLongClickListener(ChatActivity activity) {
            super(activity, false);
        }
    }

    /**
     * Video long press offers transfer, delete and cancel.
     */
    private static class VideoBodyOnLongClickListener extends LongClickDeleteTransferImpl {

        public VideoBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }
    }

    /**
     * Writes the static target, so it changes the call target for every adapter instance.
     */
    public void setTargetUser(String username) {
        mPhoneTargetUsername = username;
    }

    /**
     * Writes the static group name used by the avatar popup of every adapter instance.
     */
    public void setGroupName(String groupName) {
        ChatAdapter.groupName = groupName;
    }
}
