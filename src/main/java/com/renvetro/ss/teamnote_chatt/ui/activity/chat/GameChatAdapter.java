/*
 * Binds chat messages to list rows: getView picks one of three row layouts by message type, caches
 * its child views in a ViewHolder, then runs a fixed series of display steps that show or hide the
 * thumbnail, body text, stamp, call icon, time, read count and selection box. A weak map from row
 * view to its last message feeds both the stamp-reuse check and the visible-message list. Tapping
 * a transfer thumbnail restarts a loader that downloads the image into a cache file, decodes it
 * and opens an image viewer. Shared listeners read message and position from view tags and switch
 * a static view mode.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Extends ArrayAdapter so the activity supplies and orders the messages, and is its own loader
 * callback so a thumbnail tap can download the full image off the main thread and get it back
 * here.
 */
public class GameChatAdapter extends ArrayAdapter<ChatInfo> implements LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Values of sViewMode: the default mode hides every row checkbox, while the transfer and
     * delete modes show them so rows can be picked for forwarding or removal.
     */
    public static final String VIEW_MODE_DEFAULT = "VIEW_MODE_DEFAULT";
    public static final String VIEW_MODE_TRANSFER = "VIEW_MODE_TRANSFER";
    public static final String VIEW_MODE_DELETE = "VIEW_MODE_DELETE";
    /**
     * Static, so the name set through any adapter instance is the one every avatar click passes on
     * as the group extra.
     */
    private static String groupName;


    /**
     * Shared by all instances; the long-press menus write it before asking the activity to redraw,
     * and displayCheckBox reads it each time a row is bound.
     */
    public static String sViewMode = VIEW_MODE_DEFAULT;

    /**
     * Set by a thumbnail tap just before the loader restarts; onCreateLoader shows this progress
     * bar and onLoadFinished hides it and anchors the viewer's scale-up animation on the thumb, so
     * both must be set before any load starts.
     */
    private ProgressBar mClickedProgressBar;
    private ImageView mClickedTumb;
    /**
     * Body text built for each list position, kept so clearSpan can release its spans later; the
     * entry for a position is replaced whenever that position is bound again.
     */
    private SparseArray<SpannableStringBuilder> mSparseArray;

    /**
     * Holds the bitmap of a completed friend-plaza avatar load; once set, displayAvatar shows it
     * directly instead of starting another download.
     */
    private Bitmap mRoundedImageBitmap;

    /**
     * Weak keys let dropped row views fall out without explicit removal; each value is the message
     * that view showed last, which isSameStamp compares with the incoming message and
     * getVisibleChatInfoList reports.
     */
    private final WeakHashMap<View, ChatInfo> mViews = new WeakHashMap<View, ChatInfo>();

    /**
     * One player shared by every sound stamp, so only one stamp sound can play at a time.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    ChatActivity mChatActivity;

    /**
     * Result of the last successful image load, written by setCache on the loader's background
     * thread and read by onLoadFinished, which hands the file and its decoded MIME type to the
     * image viewer.
     */
    private File mCacheFile = null;
    private String mCacheMimeType = null;

    /**
     * Keys of the argument bundle that a thumbnail tap passes to restartLoader and that
     * onCreateLoader unpacks again.
     */
    private static final String KEY_URI = "uri";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_TID = "tid";

    /**
     * GET リクエスト
     */
    public static final String METHOD_GET = "GET";

    /**
     * POST リクエスト
     */
    public static final String METHOD_POST = "POST";

    /**
     * application/x-www-form-urlencoded
     */
    public static final String POST_TYPE_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * multipart/form-data
     */
    public static final String POST_TYPE_MULTIPART = "multipart/form-data";

    /**
     * HTTP プロトコルのリクエストメソッドを指定する Extra のキー
     */
    public static final String EXTRA_METHOD = "METHOD";

    /**
     * HTTP POST 時のコンテントタイプを指定する Extra のキー
     */
    public static final String EXTRA_POST_TYPE = "POST_TYPE";

    /**
     * HTTP POST 時のリクエスト本体を指定する Extra のキー
     */
    public static final String EXTRA_POST_BODY = "POST_BODY";

    private Context mAppContext;
    private LayoutInflater inflater;
    private BitmapMemoryCache cache;
    /**
     * True in large-font mode, read once in the constructor; the display steps then override text
     * sizes in sp, for example 20 for bodies, 15 for names and 14 for times.
     */
    private boolean simple;
    /**
     * One touch listener attached to every body text view regardless of the message type.
     */
    private ChatOnTouchListener mChatOnTouchListener;
    private App mApp;
    /**
     * Time format following the device's locale and 12/24-hour setting, used for the time shown
     * beside each message.
     */
    private DateFormat timeFormat;
    /**
     * Every listener below is created once and shared by all rows; each finds its message and
     * position through the tags set on the clicked view at bind time rather than holding any row
     * state itself.
     */
    private final AvaterOnClickListener mAvaterOnClickListener;
    private final FriendPlazaAvaterOnClickListener mFriendPlazaAvaterOnClickListener;

    private final PlainBodyOnLongClickListener mPlainBodyOnLongClickListener;
    private final GreetingBodyOnClickListener mGreetingBodyOnClickListener;
    private final DrawBodyOnClickListener mDrawBodyOnClickListener;
    private final ContactBodyOnClickListener mContactBodyOnClickListener;
    private final CoopBodyOnClickListener mCoopBodyOnClickListener;
    private final NormalPhoneBodyOnClickListener mNormalPhoneBodyOnClickListener;
    private final StampBodyOnLongClickListener mStampBodyOnLongClickListener;
    private final TransferBodyOnLongClickListener mTransferBodyOnLongClickListener;
    private final VideoBodyOnLongClickListener mVideoBodyOnLongClickListener;
    /**
     * Static, so the call target set through setTargetUser is what the static phone listener class
     * reads when a call message is tapped.
     */
    private static String mPhoneTargetUsername;

    private StampManager mStampnManger;
    /**
     * Layout size of the stamp view, captured from the first inflated row that has one; zero means
     * not captured yet. A failed stamp load sets the view back to this size before showing the
     * error icon.
     */
    private static int mStampDefaultWidth;
    private static int mStampDefaultHeight;

    private SoundStampManager mSoundStampManager;

    /**
     * Passes resource 0 to the superclass because getView inflates its own layouts. Large-font
     * mode and the time format are read only here, so a change to either takes effect only with a
     * new adapter.
     */
    public GameChatAdapter(ChatActivity activity) {
        super(activity, 0);
        mChatActivity = activity;
        mAppContext = activity.getApplicationContext();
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

        mSparseArray = new SparseArray<SpannableStringBuilder>();
        mediaPlayer = new MediaPlayer();
    }

    /**
     * ListView only hands back a convertView from a row of the same view type, which is why the
     * stored tag can be cast to a ViewHolder built for the matching layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        ViewHolder holder = null;
        final int viewType = getItemViewType(position);
        final ChatInfo info = getItem(position);
        // Must run before mViews is updated below, since it compares the incoming message with the
        // one this recycled view showed last; a true result lets displayStamp keep the stamp image
        // already loaded.
        boolean sameStamp = isSameStamp(convertView, info);

        // The three branches differ only in layout; a child view missing from a layout leaves its
        // holder field null, and each display step then skips that part of the row.
        switch (viewType) {
        case ChatInfo.TYPE_ID_SYSTEM:
            if (convertView == null) {
                ret = inflater.inflate(R.layout.listitem_chat_system, parent, false);
                holder = new ViewHolder(ret);
                ret.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            break;
        case ChatInfo.TYPE_ID_ONESELF:
            if (convertView == null) {
                ret = inflater.inflate(R.layout.listitem_chat_self, parent, false);
                holder = new ViewHolder(ret);
                ret.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            break;
        case ChatInfo.TYPE_ID_ANOTHER:
            if (convertView == null) {
                ret = inflater.inflate(R.layout.listitem_chat_another, parent, false);
                holder = new ViewHolder(ret);
                ret.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            break;
        }

        // Recorded even for a null message, so the weak map always holds what each view is
        // currently showing.
        mViews.put(ret, info);

        if (info == null) {
            return ret;
        }

        switch(viewType) {
            case ChatInfo.TYPE_ID_SYSTEM: {
                SystemChatInfo sci = (SystemChatInfo)info;
                TextView body = holder.myBody;
                if (body != null) {
                    // Restores the body size measured when the holder was created, undoing any
                    // size an earlier message set on this recycled view, such as a separator's
                    // 12sp.
                    body.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.myBodyTextSize);
                }
                displayBody(body, sci);
                break;
            }
            case ChatInfo.TYPE_ID_ONESELF:
            case ChatInfo.TYPE_ID_ANOTHER: {
                TalkChatInfo tci = (TalkChatInfo)info;
                ImageView avatar = holder.myAvatar;
                RoundWebImageView friendPlazaAvatar = holder.myFriendPlazaAvatar;
                TextView name = holder.myName;
                ViewGroup balloon = holder.myBalloon;
                ImageView thumb = holder.myThumb;
                ImageView subavatar = holder.mySubAvatar;
                TextView body = holder.myBody;
                // Same reset as for system rows; displayBody can shrink an alive message to 13sp,
                // and without this reset the next message shown in this view would stay small.
                if (body != null) {
                    body.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.myBodyTextSize);
                }
                TextView datetime = holder.myDatetime;
                TextView read = holder.myRead;
                ProgressBar myProgressBar = holder.myProgressBar;
                ImageView play = holder.myPlay;
                ImageView stamp = holder.myStamp;
                ProgressBar stampProgressBar = holder.myStampProgressBar;
                ImageView soundCheck = holder.mySoundCheck;
                CheckBox check = holder.myCheck;

                // Position tags tell the shared long-press listeners which row was pressed; they
                // are rewritten on every bind because one view serves many positions over time.
                if(thumb != null) {
                    thumb.setTag(R.id.view_tag_position, position);
                }

                if(body != null) {
                    body.setTag(R.id.view_tag_position, position);
                }

                if(stamp != null) {
                    stamp.setTag(R.id.view_tag_position, position);
                }

                ImageView appImage = holder.myAppImage;
                // Hidden on every bind because displayAppImage only ever shows it; otherwise a
                // recycled row would keep a previous cooperative message's image.
                if(appImage != null) {
                    if(appImage.getVisibility() == View.VISIBLE) {
                        appImage.setVisibility(View.GONE);
                    }
                }

                if(viewType == ChatInfo.TYPE_ID_ANOTHER) {
                    TalkChatInfo.AnotherChatInfo aci = (TalkChatInfo.AnotherChatInfo)tci;
                    displayAvatar(avatar,friendPlazaAvatar,aci);
                    displayName(name,aci);
                }
                // Order matters: displayThumb hides stamp and body first, displayBody may show the
                // body again, displayStamp then hides body and thumb for stamps, and displayPhone
                // follows displayBody because it adds its icon to the body text.
                displayBalloon(balloon,tci);
                displayPlay(play,tci);
                displaySubAvatar(subavatar,tci);
                displayThumb(position,thumb,body,stamp,tci, myProgressBar);
                displayBody(position,body,tci);
                displayStamp(stamp,tci,thumb,body,stampProgressBar, sameStamp,soundCheck,viewType);
                displayPhone(body,tci);
                displayAppImage(holder.myAppImage,tci);
                displayDatetime(datetime,tci);
                displayRead(read,tci);
                displayCheckBox(tci, check, position, (ListView) parent);

                break;
            }
        }

        return ret;
    }

    /*
     * ビュータイプ: システムメッセージ
     */
    private void displayBody(TextView view, SystemChatInfo sci) {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MM dd, ''yyyy");
        String infoTime = simpleDateFormat.format(date);

        // Large font sets 18sp first, but a separator row then forces 12sp, so separators keep the
        // small size in both modes.
        if (view != null) {
            if (simple) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setText(sci.getText());
            String text = (String)sci.getText();

            // Separators use white text on the theme's system background resource; every other
            // system message uses black text on the rounded drawable.
            if(sci instanceof SystemChatInfo.SeparatorChatInfo) {
                view.setTextColor(Color.WHITE);
                view.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CHAT_SYSTEM_BG"));
                view.setTextSize(12);
            } else {
                view.setTextColor(Color.BLACK);
                view.setBackgroundResource(R.drawable.round);
            }
        }
    }

    /*
     * ビュータイプ: 友達アバター
     */
    private void displayAvatar(ImageView avatar, RoundWebImageView friendPlazaAvatar, TalkChatInfo.AnotherChatInfo aci) {
        // 友達記念広場のアバター表示
        if(aci.getFriendPlazaUser() != null) {
            // Both avatar views must exist in the layout; the plaza avatar replaces the normal one
            // and is loaded from the server by the user's photo path, falling back to the theme's
            // default picture for this user.
            if (avatar != null && friendPlazaAvatar != null) {
                avatar.setVisibility(View.GONE);
                friendPlazaAvatar.setVisibility(View.VISIBLE);

                // A bitmap kept from an earlier completed load is reused, so rows bound after it
                // skip the download.
                if (mRoundedImageBitmap != null) {
                    friendPlazaAvatar.setImageBitmap(mRoundedImageBitmap);
                } else {
                    friendPlazaAvatar.setImage("https://app-server.example/" + aci.getFriendPlazaUser().photo ,
                            ThemeUtil.getUserDefault(mApp.getThemeId(), aci.getUser()),
                            R.drawable.ic_contact_picture, null,
                            new RoundWebImageTask.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean loaded, Bitmap imagebitmap) {
                            // Only a successful load is kept, so after a failure the next bind
                            // starts the download again.
                            if(loaded) {
                                mRoundedImageBitmap = imagebitmap;
                            }
                        }
                    });
                }

                // The plaza click listener reads the message back from this tag to open the popup
                // for that plaza user.
                friendPlazaAvatar.setTag(R.id.view_tag_info, aci);
                friendPlazaAvatar.setOnClickListener(mFriendPlazaAvaterOnClickListener);
            }

        } else {            // 通常のアバター表示
            if (avatar != null && friendPlazaAvatar != null) {
                avatar.setVisibility(View.VISIBLE);
                friendPlazaAvatar.setVisibility(View.GONE);
                String username = aci.getUser();
                // Looks in the memory cache, then in the local contacts table; null means no
                // stored photo, so the theme's default picture for this user name is shown
                // instead.
                Bitmap bitmap = getAvatarBitmap(username);
                if(bitmap != null) {
                    avatar.setImageBitmap(bitmap);
                } else {
                    avatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), username));
                }
                avatar.setTag(R.id.view_tag_info, aci);
                avatar.setOnClickListener(mAvaterOnClickListener);
            }
         }
     }

    /*
     * ビュータイプ: 友達名前
     */
    private void displayName(TextView view, TalkChatInfo.AnotherChatInfo aci) {
        if (view != null) {
            // Only in large-font mode; otherwise the size from the layout stays.
            if ( simple ) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
            view.setText(aci.getName());
        }
    }

    /*
     * ビュータイプ: 共通
     * メッセージ吹き出し
     */
    public void displayBalloon(ViewGroup balloon, TalkChatInfo tci) {
        // Bodies that are not Balloonable, or that return 0, get no background at all, so a
        // recycled row does not keep the previous message's bubble.
        if(balloon == null) return;
        ChatInfo.Body body = tci.getBody();

        int resId = 0;
        if(body instanceof ChatInfo.Balloonable) {
            resId = ((ChatInfo.Balloonable) body).getBalloonResId(tci, mApp);
        }
        if(resId > 0) {
            balloon.setBackgroundResource(resId);
        } else {
            balloon.setBackgroundDrawable(null);
        }
    }

    /*
     * ビュータイプ: 共通
     * サムネイル
     */
    private void displayThumb(final int position, final ImageView myThumb, final TextView myBody, final ImageView myStamp, final TalkChatInfo info, final ProgressBar myProgressBar) {
        // Runs only for layouts that have a thumb view, and such layouts must also have stamp and
        // body views; those two are hidden here and shown again by later steps when the message
        // needs them.
        if (myThumb != null) {
            myStamp.setVisibility(View.GONE);
            myBody.setVisibility(View.GONE);
            // Re-enabled on every bind because a recycled view may have been disabled as a
            // missing-file placeholder.
            myThumb.setEnabled(true);
            ChatInfo.Body body = info.getBody();
            ChatInfo.Extra extra = info.getExtra();
            Bitmap bitmap = null;
            if(extra != null) {
                String thumb = extra.getThumb();
                if (!TextUtils.isEmpty(thumb)) {
                    // The thumbnail arrives as Base64-encoded image bytes in the message extra.
                    byte[] b = Base64.decode(thumb, Base64.DEFAULT);
                    Bitmap tmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                    if (tmp != null) {
                        float density = getContext().getResources().getDisplayMetrics().density;
                        // Scales from pixels to screen density with rounding: a 100x50 thumb at
                        // density 1.5 becomes 150x75, and a width of 33 becomes (int)(49.5 + 0.5)
                        // = 50.
                        bitmap = Bitmap.createScaledBitmap(tmp, (int) (tmp.getWidth() * density + 0.5f),
                                                               (int) (tmp.getHeight() * density + 0.5f), true);
                        if (!tmp.isRecycled()) {
                            tmp.recycle();
                        }
                    } else {
                        // Data that does not decode drops the body, so no tap handler is attached
                        // below and the thumb stays hidden because bitmap is still null.
                        body = null;
                    }
                }

                // An empty string, unlike null, marks a file with no data: a 640x300 white
                // placeholder with the no-media text is drawn and the thumb is disabled so taps do
                // nothing.
                if(thumb != null && thumb.equals("")) {
                    // ファイルが無い場合の処理
                    bitmap = Bitmap.createBitmap( 640, 300, Bitmap.Config.ARGB_8888 );
                    Canvas canvas = new Canvas( bitmap );
                    canvas.drawColor( Color.WHITE );
                    Paint paint = new Paint();
                    paint.setColor( Color.BLACK );
                    paint.setAntiAlias( true );
                    paint.setTextSize( 60f );
                    // テキストを縦方向の中央に配置
                    int baseLineY = (int)(canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);
                    canvas.drawText( mAppContext.getString(R.string.com_noMediaData) , 10, baseLineY, paint );

                    myThumb.setImageBitmap(bitmap);
                    myThumb.setEnabled(false);
                }

            }

            // With no bitmap the thumb is hidden and cleared, leaving the row to text or stamp.
            if(bitmap != null) {
                myThumb.setImageBitmap(bitmap);
                myThumb.setVisibility(View.VISIBLE);
            } else {
                myThumb.setImageDrawable(null);
                myThumb.setVisibility(View.GONE);
            }

            // Transfer images open through the loader, videos open the player activity, and any
            // other body removes a previous tap handler from this recycled view.
            if(body instanceof ChatInfo.TransferBody) {
                final ChatInfo.TransferBody transferBody = (ChatInfo.TransferBody)body;
                myThumb.setOnLongClickListener(mTransferBodyOnLongClickListener);
                myThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loader callbacks read these fields, so they are set before the
                        // loader restarts; the tags keep the position and file id with the view
                        // for the viewer extras.
                        mClickedTumb = myThumb;
                        mClickedTumb.setTag(R.id.view_tag_chat_touched_position, position);
                        mClickedTumb.setTag(R.id.view_tag_chat_touched_fid, transferBody.getTid());
                        mClickedProgressBar = myProgressBar;
                        Intent thumbIntent = new Intent();
                        // fetchFile reads the method and body from these extras; the body is the
                        // URL-encoded form of mode, username, password and file id.
                        thumbIntent.putExtra(EXTRA_METHOD, METHOD_POST);

                        Uri.Builder builder = new Uri.Builder();
                        builder.appendQueryParameter("mode", "get");
                        builder.appendQueryParameter("username", mApp.getUsername());
                        builder.appendQueryParameter("password", mApp.getPassword());
                        builder.appendQueryParameter("fid", transferBody.getTid());
                        thumbIntent.putExtra(EXTRA_POST_BODY, builder.build().getEncodedQuery().getBytes());

                        Bundle bundleUri = new Bundle();
                        bundleUri.putParcelable(KEY_URI, Uri.parse("https://app-server.example/api/001/transfer.php"));
                        bundleUri.putBundle(KEY_EXTRA, thumbIntent.getExtras());
                        bundleUri.putString(KEY_TID, transferBody.getTid());
                        // Restarting with the fixed id 0 discards any load still running, so only
                        // the latest tap's image reaches onLoadFinished.
                        mChatActivity.getSupportLoaderManager().restartLoader(0, bundleUri, GameChatAdapter.this);
                    }
                });
            } else if (body instanceof ChatInfo.VideoBody) {
                final ChatInfo.VideoBody videoBody = (ChatInfo.VideoBody)body;
                myThumb.setOnLongClickListener(mVideoBodyOnLongClickListener);
                myThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The player receives the API path, the tapped position, the file id and
                        // an encoded query of the same form as the transfer request, and fetches
                        // the video itself.
                        Intent i = new Intent(mAppContext, ExVideoPlayActivity.class);
                        i.putExtra("extra_key_api_path", "https://app-server.example/api/001/movie.php");
                        i.putExtra("extra_key_touch_index", position);
                        i.putExtra("extra_key_fid", videoBody.getTid());
                        i.putExtra("extra_key_mode", "chat");

                        Uri.Builder builder = new Uri.Builder();
                        builder.appendQueryParameter("mode", "get");
                        builder.appendQueryParameter("username", mApp.getUsername());
                        builder.appendQueryParameter("password", mApp.getPassword());
                        builder.appendQueryParameter("fid", videoBody.getTid());
                        Uri uri = builder.build();
                        String encodedQuery = null;
                        try {
                            encodedQuery = new String(uri.getEncodedQuery().getBytes(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        i.putExtra("extra_key_post_body", encodedQuery);
                        mChatActivity.startActivity(i);
                    }
                });
            } else {
                myThumb.setOnClickListener(null);
            }
        }
    }

    /*
     * ビュータイプ: 共通
     * Coopメッセージのイメージダウンロード表示処理
     */
    private void displayAppImage(SmartImageView imageView,TalkChatInfo tci) {
        // Shows the image only for cooperative messages that have an image URL; getView already
        // hid it, so every other case leaves it hidden.
        if(imageView != null) {
            ChatInfo.Body body = tci.getBody();
            if(body instanceof ChatInfo.CoopBody) {
                String imageUrl = ((ChatInfo.CoopBody)body).getImageUrl();
                if(!TextUtils.isEmpty(imageUrl)) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageUrl(imageUrl);
                }
            }
        }
    }

    /**
     * Runs on the main thread when a thumbnail tap restarts the loader, showing the progress bar
     * that tap recorded; the returned loader downloads and decodes in the background.
     */
    @Override
    public Loader<Bitmap> onCreateLoader(int loaderId, Bundle args) {
        mClickedProgressBar.setVisibility(View.VISIBLE);
        final Uri method = args.getParcelable(KEY_URI);
        final Bundle extras = args.getBundle(KEY_EXTRA);
        final String fid = args.getString(KEY_TID);
        // ローダの生成
        AsyncLoader<Bitmap> loader = new AsyncLoader<Bitmap>(mChatActivity) {

            @Override
            public Bitmap loadInBackground() {
                // External cache is preferred and internal cache is the fallback; with neither,
                // the load returns null and the user sees an error toast.
                File cacheDir = mChatActivity.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = mChatActivity.getCacheDir();
                    if (cacheDir == null) {
                        return null;
                    }
                }
                // One cache file per file id, named with a fixed prefix that clearCache also uses
                // to find old images.
                File cacheFile = new File(cacheDir, "imageview-" + fid);
                // Rejects ids that resolve outside the cache directory; an id such as a/../../b
                // would leave it and gives a null result.
                if (!isInDirectory(cacheDir, cacheFile)) {
                    return null;
                }

                boolean fetched = false;
                boolean done = false;
                Bitmap bitmap = null;
                String mimeType = null;

                try {
                    // An existing file counts as already fetched, so repeated taps on the same
                    // image skip the network.
                    if (cacheFile.exists()) {
                        // キャッシュに存在していた場合は既存ファイルを使用
                        fetched = true;
                    } else {
                        // The empty file created first is deleted in the finally block if the
                        // fetch or the decode fails.
                        cacheFile.createNewFile();
                        fetched = fetchFile(method, extras, cacheFile);
                    }

                    // ファイルからビットマップを生成
                    if (fetched) {
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(cacheFile);

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            if (bitmap != null) {
                                // The MIME type reported by the decoder is kept with the file so
                                // the viewer knows the format, for example GIF as opposed to JPEG.
                                mimeType = options.outMimeType;
                                done = true;
                            }
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Only a decoded image stays as the cache entry; any failure, including a
                    // cached file that no longer decodes, deletes it so the next tap downloads it
                    // again.
                    if (done) {
                        setCache(cacheFile, mimeType);
                    } else {
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                    }
                }
                return bitmap;
            }

        };
        return loader;
    }

    /**
     * Runs on the main thread; the tapped thumb's screen location and size become the start
     * rectangle and pivot of the viewer's scale-up animation.
     */
    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        mClickedProgressBar.setVisibility(View.GONE);
        Intent intent = Intents.getImageViewActivity(mChatActivity.getApplicationContext());
        int[] location = new int[2];
        mClickedTumb.getLocationOnScreen(location);
        // Tags written by the thumbnail tap identify which row and which file opened the viewer.
        int position = (Integer) mClickedTumb.getTag(R.id.view_tag_chat_touched_position);
        String fid = (String) mClickedTumb.getTag(R.id.view_tag_chat_touched_fid);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(mClickedTumb, 0, 0, mClickedTumb.getWidth(), mClickedTumb.getHeight());
        if(bitmap != null) {
            // Deletes every other cached transfer image in the directory of the one given. If
            // that directory does not exist, nothing happens.
            clearCache(mCacheFile);
            intent.setData(Uri.fromFile(mCacheFile));
            intent.putExtra("EXTRA_MIME_TYPE", mCacheMimeType);
            intent.putExtra("EXTRA_ANIM_FROM_X", mClickedTumb.getWidth());
            // The pivot is the thumb's centre with y moved up by the status bar height; a 200x160
            // thumb at (100, 500) with a 48px bar gives (200, 532).
            intent.putExtra("EXTRA_ANIM_PIVOT_X", location[0] + mClickedTumb.getWidth() / 2);
            intent.putExtra("EXTRA_ANIM_PIVOT_Y", location[1] + mClickedTumb.getHeight() / 2 - mApp.getStatusBarHeight());
            intent.putExtra("EXTRA_TOUCH_INDEX", position);
            intent.putExtra("EXTRA_TOUCH_FID", fid);
            ContextCompat.startActivity(mChatActivity, intent, options.toBundle());
        } else {
            // A null bitmap is reported as a missing file when the network is up, and as a lost
            // connection otherwise.
            if ( mApp.isNetworkAvailable() ) {
                Toast.makeText(mChatActivity.getApplicationContext(), R.string.msg_err_file_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mChatActivity.getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Nothing to release here, because the bitmap is not kept by the adapter and the viewer reads
     * the cache file instead.
     */
    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        // do nothing.
    }


    /**
     * Downloads the URI into imageFile and returns true only once the whole response body has been
     * copied and flushed; a malformed URL or any I/O error returns false, leaving any partial file
     * for the caller to delete.
     */
    private static boolean fetchFile(Uri uri, Bundle extras, File imageFile) {
        URL url = null;
        boolean done = false;

        try {
            // The URI string goes through Api.toServer before being opened.
            url = new URL(Api.toServer(uri.toString()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        String method;
        byte[] postBody = null;
        String postType = null;

        if (extras != null) {
            method = extras.getString(EXTRA_METHOD);
            postType = extras.getString(EXTRA_POST_TYPE);
            postBody = extras.getByteArray(EXTRA_POST_BODY);
        } else {
            method = null;
            postType = null;
            postBody = null;
        }

        // Missing extras or an empty method both mean a GET request.
        if (TextUtils.isEmpty(method)) {
            method = METHOD_GET;
        }

        if (METHOD_POST.equalsIgnoreCase(method)) {
            TextUtils.isEmpty(postType);
            // A POST without a body sends zero bytes, so the write below never receives null.
            if (postBody == null) {
                postBody = new byte[0];
            }
        }

        HttpURLConnection con = null;
        DataOutputStream dos = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);

            if (METHOD_POST.equalsIgnoreCase(method)) {
                con.setDoInput(true);
            }
            // Output must be enabled before connect, because the POST body is written to the
            // connection after it opens.
            con.setDoOutput(true);
            con.connect();
            // 送信するデータがあれば書き込み
            if (METHOD_POST.equalsIgnoreCase(method)) {
                dos = new DataOutputStream(con.getOutputStream());
                dos.write(postBody);
                dos.close();
            }
            // The response is copied to the file in 1 KB chunks, so a large image is never held
            // whole in memory.
            bis = new BufferedInputStream(con.getInputStream());
            fos = new FileOutputStream(imageFile);
            bos = new BufferedOutputStream(fos);
            byte[] buf = new byte[1024];
            int len;
            while (-1 != (len = bis.read(buf))) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            done = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 後始末
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // finally を抜けるときにはHTTP接続解除
            if (con != null) {
                con.disconnect();
            }
        }
        return done;
    }

    /**
     * Compares canonical paths, which resolve dot segments and links; the appended separator stops
     * a sibling directory such as /cache2 from matching /cache.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * Called on the background thread after a successful decode; onLoadFinished reads both fields
     * afterwards on the main thread.
     */
    private void setCache(File file, String mimeType) {
        mCacheFile = file;
        mCacheMimeType = mimeType;
    }

    /**
     * Keeps at most one cached transfer image besides other cache content: the one about to be
     * shown.
     */
    private void clearCache(File newFile) {
        File dir = newFile.getParentFile();
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }

        // 指定ファイル以外のキャッシュファイルを削除
        for (File file : list) {
            // Only files carrying the loader's prefix are touched, so other cache files in the
            // same directory survive.
            if (file.getName().startsWith("imageview-")
                    && !file.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                file.delete();
            }
        }
    }


    /*
     * ビュータイプ: 共通
     * 再生ボタン
     */
    private void displayPlay(ImageView play, TalkChatInfo tci) {
        // Video messages get the play button background and all others have it cleared;
        // setBackground exists only from Jelly Bean, hence the older call for earlier versions.
        if(play != null) {
            if(tci != null) {
                ChatInfo.Body body = tci.getBody();
                if(body instanceof ChatInfo.VideoBody) {
                    play.setBackgroundResource(R.drawable.video_play_button);
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        play.setBackground(null);
                    } else {
                        play.setBackgroundDrawable(null);
                    }
                }
            }
        }
    }

    /*
     * ビュータイプ: 共通
     * サブアバター
     */
    private void displaySubAvatar(ImageView view, TalkChatInfo tci) {
        // Contact messages show the shared contact's avatar and open the contact popup on tap; any
        // other message clears and hides the view.
        if (view == null) return;
        if (tci == null) return;
        ChatInfo.Body body = tci.getBody();
        if (body instanceof ChatInfo.ContactBody) {
            view.setVisibility(View.VISIBLE);
            String username = ((ChatInfo.ContactBody)body).getUsername();
            // The stored username is parsed with UserUtil.parseJid for the photo lookup, while the
            // default picture uses it unparsed.
            Bitmap bitmap = getAvatarBitmap(UserUtil.parseJid(username));
            if(bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), username));
            }
            view.setTag(R.id.view_tag_info, tci);
            view.setOnClickListener(mContactBodyOnClickListener);
        } else {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
        }
    }

    /*
     * ビュータイプ: 共通
     * メッセージ本文
     */
    private void displayBody(int position,TextView body,TalkChatInfo tci) {
        // These stay null for a body whose text is empty, so such a body ends up with no movement
        // method and no click handlers.
        MovementMethod mm = null;
        View.OnClickListener ocl = null;
        View.OnLongClickListener olcl = null;

        if (body != null) {
            if (simple) {
                body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

            ViewUtil.cleanupView(body);
            body.setTag(R.id.view_tag_info, tci);

            SpannableStringBuilder span = new SpannableStringBuilder();
            ChatInfo.Body chatBody = tci.getBody();
            // The body writes its own text and spans into span, given the application context and
            // the target view.
            chatBody.outputMessage(span, mChatActivity.getApplicationContext(), body);

            // Stored by position so clearSpan can release this text later.
            mSparseArray.put(position, span);

            boolean display = false;

            if(span.length() > 0) {
                display = true;
                // Short texts are centred: OK (length 2) is centred, while Hello (length 5) is
                // left-aligned.
                if (span.length() < 5) {
                    body.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                } else {
                    body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                // Link movement makes links inside the text tappable.
                mm = LinkMovementMethod.getInstance();
                // Plain text gets only the copy/transfer/delete menu on long press; the other
                // listed types get one listener that handles both tap and long press.
                if (chatBody instanceof ChatInfo.PlainBody) {
                    olcl = mPlainBodyOnLongClickListener;
                } else {
                    LongClickDeleteTransferImpl listener = null;
                    if (chatBody instanceof ChatInfo.GreetingBody) {
                        listener = mGreetingBodyOnClickListener;
                    } else if (chatBody instanceof ChatInfo.DrawBody) {
                        listener = mDrawBodyOnClickListener;
                    } else if (chatBody instanceof ChatInfo.ContactBody) {
                        listener = mContactBodyOnClickListener;
                    } else if (chatBody instanceof ChatInfo.CoopBody) {
                        listener = mCoopBodyOnClickListener;
                    } else if (chatBody instanceof ChatInfo.NormalPhoneBody) {
                        listener = mNormalPhoneBodyOnClickListener;
                    }
                    // タップ・長押しとも同じリスナーで処理する
                    ocl = (View.OnClickListener) listener;
                    olcl = listener;
                }
            }

            if (chatBody instanceof ChatInfo.PlainBody) {
                // The alive message is matched against its string resource with line breaks
                // removed on both sides, and a match is shown smaller at 13sp.
                if ((mAppContext.getString(R.string.msg_alive_message).replace("\n","")).equals(String.valueOf(span).replace("\n",""))) {
                    body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                }
            }

            // An empty text hides the body, so a thumb or stamp can take the space.
            body.setVisibility(display ? View.VISIBLE : View.GONE);
            body.setText(span);
            body.setTag(R.id.view_tag_info, tci);
            body.setMovementMethod(mm);
            body.setOnClickListener(ocl);
            body.setOnLongClickListener(olcl);
            // The touch listener is set on every body, whatever its type.
            body.setOnTouchListener(mChatOnTouchListener);
        }
    }


    /*
     * ビュータイプ: スタンプ
     * スタンプボディ部分
     */
    private void displayStamp(final ImageView stamp, TalkChatInfo tci, final ImageView myThumb, final TextView myBody, final ProgressBar myStampProgressBar, boolean sameStamp, final ImageView soundCheck, final int viewType) {
        // Stamp messages show the stamp and hide body and thumb; only other users' stamps get a
        // tap that opens the stamp's detail screen.
        if (stamp != null && tci.getBody() instanceof ChatInfo.StampBody) {
            stamp.setTag(R.id.view_tag_info, tci);
            stamp.setOnLongClickListener(mStampBodyOnLongClickListener);
            if (viewType == ChatInfo.TYPE_ID_ANOTHER) {
                stamp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The message is read from the tag at tap time, so the listener stays
                        // correct after the view is bound to another message.
                        TalkChatInfo talkInfo = (TalkChatInfo) v.getTag(R.id.view_tag_info);
                        ChatInfo.StampBody tag = (ChatInfo.StampBody) talkInfo.getBody();
                        // 対象StampBodyのStampEntryを検索
                        DbHelper dbHelper = DbHelper.getInstance(mChatActivity.getApplicationContext());
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        DbStampEntry stampEntry = DbStampEntry.getStampEntry(db, tag.mSId);
                        // 詳細画面を表示.
                        if(!StampManager.isStampDownloaded(db, tag.mSId) && stampEntry != null) {
                            Intent intent = new Intent(mChatActivity.getApplicationContext(), StampDetailActivity.class);
                            // 検索結果のコードをIntentに
                            intent.putExtra(Intents.INTENT_KEY_CODE, stampEntry.code);
                            // アクティビティを起動
                            mChatActivity.startActivity(intent);
                        }
                    }
                });
            } else {
                stamp.setOnClickListener(null);
            }
            stamp.setVisibility(View.VISIBLE);
            myBody.setVisibility(View.GONE);
            myThumb.setVisibility(View.GONE);
            // A recycled view already showing the same stamp id keeps its image and skips another
            // load; only the sound check is repeated.
            if (!sameStamp) {
                stamp.setImageDrawable(null);
                final ChatInfo.StampBody body = (ChatInfo.StampBody) tci.getBody();
                // The stamp manager loads the image into the view, using the row's progress bar,
                // and reports back whether it succeeded.
                mStampnManger.loadEntryImageByKey(body.mSId, stamp, myStampProgressBar,
                        new StampManager.OnStampLoadListener() {

                            @Override
                            public void onStampLoaded(boolean loaded, final AnimatedGifDrawable drawable, final Bitmap bitmap,int imageCount) {
                                // On success the sound check may replace the tap listener set
                                // above with sound playback.
                                if (loaded) {
                                    displaySoundStamp(body.mSId, soundCheck, stamp);
                                }
                                else {
                                    // On failure the view's layout params are set back to the
                                    // default size before the error icon is shown.
                                    ViewGroup.LayoutParams param = stamp.getLayoutParams();
                                    param.width = mStampDefaultWidth;
                                    param.height = mStampDefaultHeight;
                                    stamp.setImageResource(R.drawable.icon_stamp_error);
                                }
                            }

                        });
            } else {
                ChatInfo.StampBody body = (ChatInfo.StampBody) tci.getBody();
                String sId = body.mSId;
                if (!TextUtils.isEmpty(sId)) {
                    displaySoundStamp(sId, soundCheck, stamp);
                }
            }
        }

        // Non-stamp rows hide the sound icon so a recycled stamp row does not keep it; every talk
        // layout must contain that view.
        if (tci.getBody() instanceof ChatInfo.StampBody == false) {
            soundCheck.setVisibility(View.GONE);
        }
    }



    /**
     * Asks the sound stamp manager for this stamp's sound file; when one exists the sound icon is
     * shown and tapping the stamp plays it, replacing any tap listener displayStamp set, otherwise
     * the icon is hidden.
     */
    private void displaySoundStamp(String sid, final ImageView soundCheck, final ImageView stamp) {
        mSoundStampManager.getSoundStamp(sid, new SoundStampManager.OnGetSoundListener() {

            @Override
            public void onGetSound(boolean found, final File soundFile) {
                if (found) {
                    soundCheck.setVisibility(View.VISIBLE);
                    stamp.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            // Taps during playback are ignored, so a sound never restarts or
                            // overlaps itself.
                            if (mediaPlayer.isPlaying()) {
                                return;
                            }
                            // Reset returns the shared player to idle so a new data source can be
                            // set after an earlier sound.
                            mediaPlayer.reset();
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(soundFile);
                                mediaPlayer.setDataSource(fis.getFD());
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // The stream is closed whether or not playback started.
                                CtxUtil.closeQuietly(fis);
                            }
                        }
                    });

                } else {
                    soundCheck.setVisibility(View.GONE);
                }
            }
        });

    }



    /*
     * ビュータイプ: 電話
     * 通話状態アイコン
     */
    private void displayPhone(TextView body, TalkChatInfo tci) {
        // Call messages get the status icon of their call status above the text; every other
        // message clears the compound drawables so a recycled view loses the icon.
        if ( body != null && tci.getBody() instanceof ChatInfo.NormalPhoneBody) {
            final ChatInfo.NormalPhoneBody phoneBody = (ChatInfo.NormalPhoneBody) tci.getBody();
            phoneBody.outputMessage(new SpannableStringBuilder(), mChatActivity.getApplicationContext(), body);
            body.setCompoundDrawablesWithIntrinsicBounds(0, phoneBody.getCallStatus().getImageResourceId(mApp), 0, 0);
        } else {
            body.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }


    /*
     * 日時
     * 送信時刻と未送信アイコン
     */
    private void displayDatetime(TextView datetime, TalkChatInfo tci) {
        if (datetime != null) {
            Date date = tci.getDatetime();
            if ( simple ) {
                datetime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            datetime.setText(timeFormat.format(date));
            int resId = 0;
            // Only own messages can be unsent; a send value below 1, such as 0, puts the unsent
            // icon left of the time.
            boolean isUnsent = tci instanceof TalkChatInfo.OneselfChatInfo && tci.getSend() < 1;
            if(isUnsent) {
                resId = R.drawable.icon_unsent;
            }
            datetime.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }

    /*
     * 既読
     */
    private void displayRead(TextView read, TalkChatInfo tci) {
        if (read != null) {
            if ( simple ) {
                read.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            String text = "";
            int readAll = tci.getRead();
            // No readers shows nothing, one reader shows the plain label, and more add the count;
            // 3 readers give the label followed by (3).
            if(readAll > 0) {
                if(readAll > 1) {
                    text = mChatActivity.getString(R.string.com_alreadyRead) + " (" + readAll + ")";
                } else {
                    text = mChatActivity.getString(R.string.com_alreadyRead);
                }
            }

            read.setText(text);
            // Hidden when empty so the row reserves no space for it.
            if(TextUtils.isEmpty(text)) {
                read.setVisibility(View.GONE);
            } else {
                read.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * チェックボックス
     * メッセージ転送・削除用
     */
    private void displayCheckBox(TalkChatInfo tci, CheckBox check, final int position, ListView list) {
        // Depends on sViewMode, which the long-press menus change just before the activity redraws
        // the list.
        ChatInfo.Body body = tci.getBody();

        if(sViewMode.equals(VIEW_MODE_DEFAULT)){
            check.setVisibility(View.GONE);
        } else {
            check.setVisibility(View.VISIBLE);

            if ( sViewMode.equals(VIEW_MODE_TRANSFER) ) {
                if (body instanceof ChatInfo.NormalPhoneBody
                        || body instanceof ChatInfo.DrawBody
                        || body instanceof ChatInfo.StampBody
                        || body instanceof ChatInfo.ContactBody
                        || body instanceof ChatInfo.GreetingBody) {
                    // In transfer mode, types that cannot be forwarded keep the checkbox's space
                    // but hide it, so they cannot be picked.
                    check.setVisibility(View.INVISIBLE);
                }
            }

            // The tick is the list's selection for this position, set with no listener so that it
            // is not reported for the position a recycled box showed before.
            check.setOnCheckedChangeListener(null);
            check.setChecked(list.isItemChecked(position));

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The activity holds the selection; position is fixed for this listener and
                    // replaced when the box is bound again.
                    mChatActivity.setItemChecked(position,isChecked);
                }

            });
        }
    }

    /**
     * Returns the memory-cache entry for username or, failing that, decodes the photo blob of the
     * first matching person row for the current account; null when the account id is negative, no
     * row matches or the blob is null.
     */
    private Bitmap getAvatarBitmap(String username) {
        Bitmap ret = cache.get(username);
        if(ret == null) {
            Cursor c = null;
            long aid = mApp.getAID();
            if(aid > -1) {
                try {
                    DbHelper dbHelper = DbHelper.getInstance(mAppContext);
                    SQLiteDatabase databaseRead = dbHelper.getReadableDatabase();
                    String columnName = "photo1";
                    // Values are bound as query parameters, so any username text is matched
                    // literally.
                    String selection = String.format("%s = ? AND %s = ?", "aid", "user");
                    c = databaseRead.query("person", new String[]{columnName}, selection, new String[]{Long.toString(aid), username}, null, null, null);
                    if(c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(columnName);
                        byte[] b = c.getBlob(columnIndex);
                        if(b != null) {
                            ret = BitmapFactory.decodeByteArray(b, 0, b.length);
                        }
                    }
                } finally {
                    if(c != null) {
                        if(!c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * No row is selectable as a list item; taps go to the child views' own listeners instead.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Uses the message's own type id, which ListView requires to lie from 0 up to below
     * ChatInfo.TYPE_COUNT for recycling to work.
     */
    @Override
    public int getItemViewType(int position) {
        ChatInfo info = getItem(position);
        return info.getType();
    }

    @Override
    public int getViewTypeCount() {
        return ChatInfo.TYPE_COUNT;
    }

    /**
     * Lists the messages of row views the weak map still holds, in no defined order; the map holds
     * only views not yet garbage-collected, so this reflects recently bound rows.
     */
    public List<ChatInfo> getVisibleChatInfoList() {
        List<ChatInfo> list = new ArrayList<ChatInfo>();
        for(Map.Entry<View, ChatInfo> entry : mViews.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }


    /**
     * True only for a recycled view whose last message and the new one are talk messages of the
     * same type with equal, non-null stamp ids; a newly inflated view always gives false.
     */
    private boolean isSameStamp(View convertView, ChatInfo info) {
        if (convertView != null) {
            boolean equal = false;
            String currentSId = null;
            if (info.getType() == ChatInfo.TYPE_ID_ONESELF || info.getType() == ChatInfo.TYPE_ID_ANOTHER) {
                TalkChatInfo curTalkInfo = (TalkChatInfo) info;
                if (curTalkInfo.getBody() instanceof ChatInfo.StampBody) {
                    ChatInfo.StampBody curStampBody = (ChatInfo.StampBody) curTalkInfo.getBody();
                    currentSId = curStampBody.mSId;
                }
            }

            ChatInfo viewTag = mViews.get(convertView);
            String prevSId = null;

            if (viewTag != null) {
                if (viewTag.getType() == ChatInfo.TYPE_ID_ONESELF || viewTag.getType() == ChatInfo.TYPE_ID_ANOTHER) {
                    TalkChatInfo prevTalkInfo = (TalkChatInfo) viewTag;
                    if (prevTalkInfo.getBody() instanceof ChatInfo.StampBody) {
                        ChatInfo.StampBody prevStampBody = (ChatInfo.StampBody) prevTalkInfo.getBody();
                        prevSId = prevStampBody.mSId;
                    }
                }
            }

            // Both ids must be present and equal: two different stamps, or a text message on
            // either side, give false.
            if (currentSId != null && prevSId != null && currentSId.equals(prevSId) && info.getType() == viewTag.getType()) {
                equal = true;
            }

            return equal;
        }
        return false;
    }

    // 指定位置のスパンのメモリを開放
    public void clearSpan(int position) {
         // Releases the text kept for this position through ViewUtil.cleanupText; the entry itself
         // stays in the array until that position is bound again.
         SpannableStringBuilder spannableStringBuilder = mSparseArray.get(position);
         if (spannableStringBuilder != null) {
             ViewUtil.cleanupText(spannableStringBuilder);
         }
    }

    // メモリを開放
    public void clearSpan() {
        // Walks every stored entry through keyAt, since positions are sparse keys, not indexes.
        int size = mSparseArray.size();
        for (int i = 0; i < size; ++i) {
            SpannableStringBuilder spannableStringBuilder = mSparseArray.get(mSparseArray.keyAt(i));
            if (spannableStringBuilder != null) {
                ViewUtil.cleanupText(spannableStringBuilder);
            }
        }
    }

    /**
     * Sets the static user the phone listener calls; the value is shared by every adapter
     * instance.
     */
    public void setTargetUser(String targetUser) {
        mPhoneTargetUsername = targetUser;
    }

    /**
     * Sets the static group name passed along with avatar taps.
     */
    public void setGroupName(String name) {
        groupName = name;
    }

    /**
     * Looks up each child view once per inflated row; fields stay null where a layout lacks that
     * view, and the display steps check for that.
     */
    private static class ViewHolder {

        public ImageView myAvatar;
        public RoundWebImageView  myFriendPlazaAvatar;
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
        public float myBodyTextSize;

        public ViewHolder(View view) {
            this.myAvatar = (ImageView)ViewUtil.getViewById(view, R.id.myAvatar);
            this.myFriendPlazaAvatar = (RoundWebImageView)ViewUtil.getViewById(view, R.id.myFriendPlazaAvatar);
            this.myName = (TextView)ViewUtil.getViewById(view, R.id.edtFirstNameJP);
            this.myBalloon = (ViewGroup)ViewUtil.getViewById(view, R.id.myBalloon);
            this.myThumb = (ImageView)ViewUtil.getViewById(view, R.id.myThumb);
            this.mySubAvatar = (ImageView)ViewUtil.getViewById(view, R.id.mySubAvatar);
            this.myBody = (TextView)ViewUtil.getViewById(view, R.id.myBody);
            this.myDatetime = (TextView)ViewUtil.getViewById(view, R.id.myDatetime);
            this.myRead = (TextView)ViewUtil.getViewById(view, R.id.myRead);
            this.myProgressBar = (ProgressBar)ViewUtil.getViewById(view, R.id.myProgressBar);
            this.myPlay = (ImageView)ViewUtil.getViewById(view, R.id.myPlay);
            this.myAppImage = (SmartImageView)ViewUtil.getViewById(view, R.id.myAppImage);
            this.myStamp = (ImageView)ViewUtil.getViewById(view, R.id.myStamp);
            this.myStampProgressBar = (ProgressBar)ViewUtil.getViewById(view, R.id.myStampProgressBar);
            this.mySoundCheck = (ImageView)ViewUtil.getViewById(view, R.id.mySoundCheck);
            this.myCheck = (CheckBox)ViewUtil.getViewById(view, R.id.myCheck);
            if (this.myBody != null) {
                // The inflated body size in pixels, which getView applies again on each bind.
                this.myBodyTextSize = this.myBody.getTextSize();
            }

            // デフォルトの幅、高さを取得.
            if (mStampDefaultWidth == 0 && this.myStamp != null) {
                ViewGroup.LayoutParams param = this.myStamp.getLayoutParams();
                mStampDefaultWidth = param.width;
                mStampDefaultHeight = param.height;
            }
        }
    }

    /**
     * Tapping a shared contact opens its popup for the parsed user id; long press uses the base
     * delete menu without transfer.
     */
    private static class ContactBodyOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public ContactBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            // Skipped when the contact popup is already on top, so repeated taps do not stack
            // popups.
            if (((App) mChatActivity.getApplicationContext()).isTopActivity(ContactPopupActivity.class.getName())) {
                return;
            }

            TalkChatInfo tci = (TalkChatInfo) view.getTag(R.id.view_tag_info);
            final ChatInfo.ContactBody body = (ChatInfo.ContactBody) tci.getBody();
            final Context appContext = mChatActivity.getApplicationContext();

            Intent intent = new Intent(appContext, ContactPopupActivity.class);
            intent.putExtra(App.EXTRA_USER, UserUtil.parseJid(body.getUsername()));
            mChatActivity.startActivity(intent);
        }
    }

    /**
     * Opens the contact popup for the sender together with the adapter's group name, except for
     * the user kinds filtered by UserUtil, and not while that popup is already on top.
     */
    private static class AvaterOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public AvaterOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            TalkChatInfo.AnotherChatInfo aci = (TalkChatInfo.AnotherChatInfo)view.getTag(R.id.view_tag_info);
            if (!UserUtil.isTconnectUser(aci.getUser()) && !UserUtil.isPublicAccount(aci.getUser())) {
                if (((App) mChatActivity.getApplicationContext()).isTopActivity(ContactPopupActivity.class.getName())) {
                    return;
                }

                Intent intent = new Intent(mChatActivity.getApplicationContext(), ContactPopupActivity.class);
                intent.putExtra(App.EXTRA_USER, aci.getUser());
                intent.putExtra(App.EXTRA_GROUP, groupName);
                mChatActivity.startActivity(intent);
            }
        }
    }

    /**
     * Tap opens the message URL in another app; long press offers copy, then delete outside plaza
     * chats, then cancel.
     */
    private static class CoopBodyOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public CoopBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            TalkChatInfo tci = (TalkChatInfo)view.getTag(R.id.view_tag_info);
            ChatInfo.CoopBody body = (ChatInfo.CoopBody)tci.getBody();
            String url = body.getUrl();
            if(!TextUtils.isEmpty(url)) {
                // A new-task flag is added; when no app can handle the URL the exception is caught
                // and nothing happens.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mChatActivity.startActivity(intent);
                } catch(ActivityNotFoundException e) {

                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The position comes from the tag getView set on this view.
            final int position = (Integer)view.getTag(R.id.view_tag_position);
            TalkChatInfo tci = (TalkChatInfo)view.getTag(R.id.view_tag_info);
            final ChatInfo.CoopBody body = (ChatInfo.CoopBody) tci.getBody();

            List<String> labels = new ArrayList<String>();
            final List<Integer> acts = new ArrayList<Integer>();
            // acts and labels grow in step, so the dialog index picks the action at the same
            // index; outside plaza chats index 1 is delete, inside it is cancel.
            acts.add(Integer.valueOf(actCopy));
            labels.add(mChatActivity.getString(android.R.string.copy));
            if (!mChatActivity.isFriendPlazaChat()) {
                acts.add(Integer.valueOf(actDelete));
                labels.add(mChatActivity.getString(R.string.com_delete));
            }
            acts.add(Integer.valueOf(actCancel));
            labels.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder builder = new AlertDialog.Builder(mChatActivity);
            builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which < acts.size()) {
                        final Context appContext = mChatActivity.getApplicationContext();
                        switch (acts.get(which)) {
                        case actCopy:
                            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            SpannableStringBuilder span = new SpannableStringBuilder();
                            // Copy writes the message as plain text into a throwaway builder, with
                            // no context or view, and puts that string on the clipboard.
                            body.outputMessage(span, null, null);
                            String str = span.toString();
                            span.clear();
                            clipboard.setText(str);
                            Toast.makeText(appContext.getApplicationContext(), R.string.msg_info_copiedMessage, Toast.LENGTH_SHORT).show();
                            break;
                        case actTransfer:
                            break;
                        case actDelete:
                            changeDeleteDisplay(mChatActivity, position);
                            break;
                        // Cancel here only closes the dialog, unlike the plain and base menus,
                        // which also reset the view mode.
                        case actCancel:
                            break;
                        }
                    }
                }

            });
            builder.setTitle(R.string.com_message);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
    }

    /**
     * Long press on plain text: copy always, transfer and delete in normal chats, and a cancel
     * that resets the view mode.
     */
    private static class PlainBodyOnLongClickListener extends LongClickDeleteTransferImpl implements View.OnLongClickListener {
        public PlainBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }

        @Override
        public boolean onLongClick(View view) {
            final int position = (Integer)view.getTag(R.id.view_tag_position);
            TalkChatInfo tci = (TalkChatInfo)view.getTag(R.id.view_tag_info);
            final ChatInfo.PlainBody body = (ChatInfo.PlainBody) tci.getBody();

            List<String> labels = new ArrayList<String>();
            final List<Integer> acts = new ArrayList<Integer>();

            acts.add(Integer.valueOf(actCopy));
            labels.add(mChatActivity.getString(android.R.string.copy));
            // Plaza chats offer only copy and cancel.
            if (!mChatActivity.isFriendPlazaChat()) {
            	// Always true for this listener, since its constructor passes true.
            	if(mCanTransfer) {
                    acts.add(Integer.valueOf(actTransfer));
                    labels.add(mChatActivity.getString(R.string.com_transfer));
                }
                acts.add(Integer.valueOf(actDelete));
                labels.add(mChatActivity.getString(R.string.com_delete));
            }
            acts.add(Integer.valueOf(actCancel));
            labels.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder builder = new AlertDialog.Builder(mChatActivity);
            builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which < acts.size()) {
                        final Context appContext = mChatActivity.getApplicationContext();
                        switch (acts.get(which)) {
                        case actCopy:
                            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            SpannableStringBuilder span = new SpannableStringBuilder();
                            body.outputMessage(span, null, null);
                            String str = span.toString();
                            span.clear();
                            clipboard.setText(str);
                            Toast.makeText(appContext.getApplicationContext(), R.string.msg_info_copiedMessage, Toast.LENGTH_SHORT).show();
                            break;
                        case actTransfer:
                            changeTransferDisplay(mChatActivity, position);
                            break;
                        case actDelete:
                            changeDeleteDisplay(mChatActivity, position);
                            break;
                        case actCancel:
                            // Cancel also returns the activity to normal display, ending any
                            // selection mode.
                            changeNormalDisplay(mChatActivity);
                            break;
                        }
                    }
                }

            });
            builder.setTitle(R.string.com_message);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

    }

    /**
     * Tap previews the greeting from its stored background, character, other parts and calligraphy
     * with its x and y, or shows the activity's unavailable dialog when greetings are not
     * initialised.
     */
    private static class GreetingBodyOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public GreetingBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            TalkChatInfo tci = (TalkChatInfo) view.getTag(R.id.view_tag_info);
            final ChatInfo.GreetingBody body = (ChatInfo.GreetingBody) tci.getBody();
            Context context = mChatActivity.getApplicationContext();
            App app = (App)context;
            if(!app.isGreetingInitialized()) {
                mChatActivity.showInAvailableGreetingDialog(body);
            } else {
                mChatActivity.doStartPreview(
                        body.getGreetingBg(), body.getGreetingChara(),
                        body.getGreetingOthers(), body.getGreetingCaligra(),
                        body.getGreetingCaligraX(), body.getGreetingCaligraY());
            }
        }
    }

    /**
     * Tap opens the activity's drawing screen with false; the tapped body itself is not passed on.
     */
    private static class DrawBodyOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public DrawBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            TalkChatInfo tci = (TalkChatInfo) view.getTag(R.id.view_tag_info);
            final ChatInfo.DrawBody body = (ChatInfo.DrawBody) tci.getBody();
            mChatActivity.doStartDraw(false);
        }
    }

    /**
     * Tap starts a call through PhoneService to the static target user, only when one is set and
     * that user is not blocked.
     */
    private static class NormalPhoneBodyOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public NormalPhoneBodyOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(mPhoneTargetUsername)
                    && !BlockManager.getInstance(mChatActivity.getApplicationContext()).isBlocked(UserUtil.parseUsername(mPhoneTargetUsername))) {
                Intent intent = new Intent(mChatActivity.getApplicationContext(), PhoneService.class);
                intent.putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL);
                intent.putExtra(App.EXTRA_USER, mPhoneTargetUsername);
                mChatActivity.startService(intent);
            }
        }
    }

    /**
     * Stamp long press uses the base menu without transfer: delete, then cancel.
     */
    private static class StampBodyOnLongClickListener extends LongClickDeleteTransferImpl {
        public StampBodyOnLongClickListener(ChatActivity activity) {
            super(activity, false);
        }
    }

    /**
     * Video long press uses the base menu with transfer offered first.
     */
    private static class VideoBodyOnLongClickListener extends LongClickDeleteTransferImpl {
        public VideoBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }
    }

    /**
     * Transfer-file long press uses the base menu with transfer offered first.
     */
    private static class TransferBodyOnLongClickListener extends LongClickDeleteTransferImpl {
        public TransferBodyOnLongClickListener(ChatActivity activity) {
            super(activity, true);
        }
    }

    /**
     * Base long-press menu and the shared action codes; subclasses choose through the constructor
     * whether transfer is offered.
     */
    private static class LongClickDeleteTransferImpl implements View.OnLongClickListener {

        protected static final int actCopy = 0;
        protected static final int actTransfer = 1;
        protected static final int actDelete = 2;
        /**
         * Cancel uses 9, apart from the other codes; the order of the lists, not these values,
         * decides which dialog index maps to which action.
         */
        protected static final int actCancel = 9;
        protected ChatActivity mChatActivity;
        protected boolean mCanTransfer;

        public LongClickDeleteTransferImpl(ChatActivity activity, boolean canTransfer) {
            mChatActivity = activity;
            mCanTransfer = canTransfer;
        }

        /**
         * Plaza chats consume the long press without a menu. Otherwise the menu lists transfer
         * when allowed, then delete, then cancel; with transfer, index 1 is delete, and without it
         * index 1 is cancel.
         */
        @Override
        public boolean onLongClick(View view) {
            if(mChatActivity.isFriendPlazaChat()) {
                return true;
            }

            final int position = (Integer) view.getTag(R.id.view_tag_position);
            List<String> labels = new ArrayList<String>();
            final List<Integer> acts = new ArrayList<Integer>();

            if(mCanTransfer) {
                acts.add(Integer.valueOf(actTransfer));
                labels.add(mChatActivity.getString(R.string.com_transfer));
            }
            acts.add(Integer.valueOf(actDelete));
            labels.add(mChatActivity.getString(R.string.com_delete));
            acts.add(Integer.valueOf(actCancel));
            labels.add(mChatActivity.getString(android.R.string.cancel));

            AlertDialog.Builder builder = new AlertDialog.Builder(mChatActivity);
            builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index is checked against the list size before it is used.
                    if (which < acts.size()) {
                        switch (acts.get(which)) {
                        case actTransfer:
                            changeTransferDisplay(mChatActivity, position);
                            break;
                        case actDelete:
                            changeDeleteDisplay(mChatActivity, position);
                            break;
                        case actCancel:
                            changeNormalDisplay(mChatActivity);
                            break;
                        }
                    }
                }

            });
            builder.setTitle(R.string.com_message);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

    }

    /**
     * Each of these sets the static mode before asking the activity to redraw, so any row bound
     * afterwards already sees the new mode.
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
     * Tap on a plaza avatar opens the plaza user popup with the user object and this activity's
     * simple class name as the origin; long press uses the base menu.
     */
    private static class FriendPlazaAvaterOnClickListener extends LongClickDeleteTransferImpl implements View.OnClickListener {
        public FriendPlazaAvaterOnClickListener(ChatActivity activity) {
            super(activity, false);
        }

        @Override
        public void onClick(View view) {
            TalkChatInfo.AnotherChatInfo aci = (TalkChatInfo.AnotherChatInfo)view.getTag(R.id.view_tag_info);
            Intent intent = new Intent(mChatActivity.getApplicationContext(), FriendPlazaPopupUserActivity.class);
            intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, aci.getFriendPlazaUser());
            intent.putExtra(App.EXTRA_FROM, ChatActivity.class.getSimpleName());
            mChatActivity.startActivity(intent);
        }
    }
}
