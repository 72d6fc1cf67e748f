package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.EmojiPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.HistoryGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.StampPagerAdapter;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.soundcloud.android.crop.Crop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import library.multiselector.common.LruImageCache;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {
    private ArrayAdapter<ChatInfo> mAdapterChat;
    private ChatParam mChatParam;
    private EditTextMessage myMessage;
    private ListView myListView;
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private Uri sendUri;
    private StampPagerAdapter mStampPagerAdapter;
    private EmojiPagerAdapter mEmojiPagerAdapter;
    private HistoryGridAdapter mEmojiHistoryGridAdapter;

    private LinearLayout mSelectedMenu;
    private boolean isForceIncrementRunning;

    // reopens the painter when sending a painted image fails
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };

    private final BroadcastReceiver mDrawChatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the draw screen as opened from the notification dialog before starting it.
            mExtraFrom = "FROM_NOTIFY_DIALOG";
            doStartDraw(true);
        }
    };

    public static abstract class ChatParam {
    }

    /**
     * targetUserId is optional and stays null when only the username is given.
     */
    public static class UserChatParam extends ChatParam {
        final public String targetUser;
        final Long targetUserId;
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /**
     * Releases adapters, receivers and the static image caches. A cache left filled would keep
     * bitmaps alive after this screen closes.
     */
    @Override
    protected void doDestroy() {
        super.doDestroy();
        if (mAdapterChat != null) {
            ((ChatAdapter) mAdapterChat).clearSpan();
            mAdapterChat.clear();
            mAdapterChat = null;
        }
        if (mStampPagerAdapter != null) {
            mStampPagerAdapter.clear();
            mStampPagerAdapter = null;
        }
        if (mEmojiPagerAdapter != null) {
            mEmojiPagerAdapter.clear();
            mEmojiPagerAdapter = null;
        }
        if (mEmojiHistoryGridAdapter != null) {
            mEmojiHistoryGridAdapter.clear();
            mEmojiHistoryGridAdapter = null;
        }
        if (myListView != null) {
            // Detaching the adapter lets the list and its rows be released.
            myListView.setAdapter(null);
            myListView = null;
        }
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mDrawChatOpenReceiver);
        LruStampCache.clear();
        LruImageCache.clear();
        LruAnimatedStampCache.clear();
        ViewUtil.cleanupView(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while the phone view is showing in CONFIRM mode.
        if( !(PhoneService.isViewOnDisplay && PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM)) {
            if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                changeDisplayNormalMessage();
            }else {
                if (mSelectedMenu != null) {
                    // selected message menu
                    mSelectedMenu.performClick();
                } else {
                    if( isFriendPlazaChat() )
                        super.onBackPressed();
                    else
                        doBackToMain();
                }
                // This check runs after the branch above, so it can still restore the normal view
                // or leave for the game list.
                if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
                    changeDisplayNormalMessage();
                } else {
                    doHideSoftKeyboard(myMessage);
                    // exit to TalkList
                    Intent it = new Intent(getApplicationContext(), TalkListActivity.class);
                    // REORDER_TO_FRONT brings an existing TalkListActivity forward instead of
                    // stacking a new one. The extra opens it on the game_list tab.
                    it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    it.putExtra(App.EXTRA_TAB, "game_list");
                    startActivity(it);
                    finish(); // terminate current activity
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the myThumb view gets the transfer menu. Other views keep whatever the superclass
        // adds.
        switch (v.getId()) {
        case R.id.myThumb:
            getMenuInflater().inflate(R.menu.context_transfer, menu);
            break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // actSave and actCancel are consumed with no action, so the superclass never handles them.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.actSave:
            return true;
        case R.id.actCancel:
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public void doOpenPartyChatNew(List<String> userList, ApiHelper.CallAdapter callback) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        List<String> memberList = new ArrayList<String>();
        // An entry without "@" is sent unchanged, since split returns the whole string as element
        // 0.
        for (String str : userList) {
            if (!TextUtils.isEmpty(str)) {
                memberList.add(str.split("@")[0]);
            }
        }
        String[] members = new String[memberList.size()];
        members = memberList.toArray(members);

        params.putStringArray("members[]", members);

        ApiHelper.call(this, "https://chat-service.example/api/001/party.php", params, callback);
    }

    /**
     * Opens a one-to-one chat for a single user. A painter image, when given, is passed along to
     * be sent there.
     */
    private void doOpenChat(final String username, final Uri uri) {
        List<String> userList = new ArrayList<String>(1);
        userList.add(username);

        Intent it = new Intent(getApplicationContext(), ChatActivity.class);
        it.putExtra(App.EXTRA_USER_LIST, (ArrayList<String>) userList);
        if(uri != null) {
            it.putExtra("painter_uri", uri);
        }
        startActivity(it);
    }

    /**
     * The returned callback opens the party chat, forwarding uri as painter_uri when it is not
     * null.
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        ApiHelper.CallAdapter callback = new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(JSONObject jsonResult) {
                String partyname = jsonResult.optString("partyname");
                JSONArray userList = jsonResult.optJSONArray("userList");

                String self = mApp.getUsername(); // current username

                // The server's userList holds bare usernames. The current user is counted only to
                // confirm membership; every other name becomes a JID.
                boolean isSelfAdded = false;
                final Set<String> users = new HashSet<String>(); // userList
                                                                 // without
                                                                 // self

                if (userList != null && userList.length() > 0) {
                    for (int i = 0; i < userList.length(); i++) {
                        String row = userList.optString(i);
                        if (!TextUtils.isEmpty(row)) {
                            if (self.equals(row)) {
                                isSelfAdded = true;
                            } else {
                                // save without self
                                //
                                // transform to jid
                                users.add(row + "@talk.example");
                            }
                        }
                    }
                }

                // when members are saved on server
                if (isSelfAdded) {
                    // The party is stored locally and opened only if the server listed the current
                    // user. onSuccess returns true only when the chat was actually started.
                    String mode = mApp.getAppMode();
                    boolean isOfficeMode = "office"
                            .equals(mode);
                    // save to local storage with jabber ID
                    if (mApp.prepareParty(new Date(), mApp.getUsername(),
                            partyname, users, isOfficeMode)) {
                        // open the party chat
                        Intent it = new Intent(GameChatActivity.this.getApplicationContext(),
                                ChatActivity.class);
                        it.putExtra(App.EXTRA_PARTY, partyname);
                        if(uri != null) {
                            it.putExtra("painter_uri", uri);
                        }
                        GameChatActivity.this.startActivity(it);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject jsonResult) {
                // A toast is shown only when no JSON came back at all. Error replies from the
                // server pass without a message here.
                if (jsonResult == null) {
                    Toast.makeText(mApp,GameChatActivity.this.getString(R.string.msg_networkDisconnected),Toast.LENGTH_SHORT).show();
                }
            }

        };
        return callback;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Codes 10 and 21 share the image path, but only 10 sets isForceIncrementRunning. A
            // picked image is previewed only when a thumbnail can be built from it.
            case 10:
            case 21:
                if (requestCode != 21) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri uri) {
                            String thumb = getImageThumbnail(uri);
                            if (!TextUtils.isEmpty(thumb)) {
                                preImageView(uri);
                            }
                        }
                        @Override
                        public void onFinishedMultiple(List<Uri>uriList) {
                        }
                    });
                }
                break;
            // Leaves fullscreen first, then falls through into case 90 so the same crop handling
            // runs. The layout request is posted so it runs after the window flags have taken
            // effect.
            case 100:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // ...and force the screen to refresh
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // fall through
            case 90:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri uri) {
                            beginCrop(uri);
                        }
                        @Override
                        public void onFinishedMultiple(List<Uri>uriList) {
                        }
                    });
                }
                break;
            // Codes 1, 2 and 3 are video sources. Each result goes on to the video editor under
            // request code 4, so the final send happens in case 4, not here.
            case 1:
            case 2:
            case 3:
                isForceIncrementRunning = true;

                if (resultCode == RESULT_OK) {
                    Uri videoUri = data.getData();
                    // Only code 3 takes a persistable grant on the returned URI, so the editor can
                    // still read it later.
                    if(requestCode == 3) {
                        // Masks the intent flags down to the read and write grant bits, the only
                        // ones takePersistableUriPermission accepts.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        ContentResolver resolver = getContentResolver();
                        resolver.takePersistableUriPermission(videoUri, takeFlags);
                    }
                    Intent videoEditIntent = mVideoManager.createIntentForVideoEdit(videoUri, requestCode);
                    startActivityForResult(videoEditIntent, 4);
                }
                break;
            // The editor returns the path of its output file, not a URI. An empty thumbnail is
            // treated as an unsupported device and nothing is sent.
            case 4:
                if (resultCode == RESULT_OK) {
                    final String videoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb = mVideoManager.getVideoThumbnailData(videoPath);
                    if (!TextUtils.isEmpty(thumb)) {
                        if( isFriendPlazaChat() ) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doCallVideoPut(videoPath, thumb, null);
                                }
                            });
                        }else {
                            doCallVideoPut(videoPath, thumb, null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    int requestCodeForDialog = data.getIntExtra("extra_key_request_code", 0);
                    if (requestCodeForDialog == 1) {
                        // Start record video
                        startActivityForResult(mVideoManager.createIntentForVideoCapture(), 1);
                    }
                }
                break;
            // Several users open a party chat through the server. A single user opens a one-to-one
            // chat directly.
            case 20:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> userList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (userList != null && userList.size() > 0) {
                        if( userList.size() > 1)
                            doOpenPartyChatNew(userList, setUpCallBack(null));
                        else
                            doOpenChat(userList.get(0), null);
                    }
                }
                break;
            // The file is decoded first to confirm it is a readable image. If decoding yields no
            // bitmap or no MIME type, the painted image is dropped silently.
            case 30:
                if (resultCode == RESULT_OK && data != null) {
                    final Uri uri = data.getParcelableExtra("output");
                    String path = null;
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    if (path != null && new File(path).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        if (bitmap != null && !TextUtils.isEmpty(options.outMimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            if( isFriendPlazaChat() ) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    public void run() {
                                        // On a failed upload, mCallbackOnFail_painter reopens the
                                        // painter so the drawing can be retried.
                                        doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                            }
                            // The thumbnail string was already built from this bitmap, so it can
                            // be recycled even while the upload is still deferred.
                            bitmap.recycle();
                        }
                    }
                }
                break;
            // Greeting parts are read from extras. A missing caligraphy position defaults to 0, 0.
            case 40:
                if (resultCode == RESULT_OK) {
                    final Bundle extra = data.getExtras();
                    if (extra != null) {
                        if( isFriendPlazaChat() ) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doSendGreeting(extra.getString("GREETING_BG"),
                                            extra.getString("GREETING_CHARA"),
                                            extra.getString("GREETING_OTHERS"),
                                            extra.getString("GREETING_CALIGRA"),
                                            extra.getFloat("GREETING_CALIGRA_X", 0),
                                            extra.getFloat("GREETING_CALIGRA_Y", 0));
                                }
                            });
                        }else {
                            doSendGreeting(extra.getString("GREETING_BG"),
                                    extra.getString("GREETING_CHARA"),
                                    extra.getString("GREETING_OTHERS"),
                                    extra.getString("GREETING_CALIGRA"),
                                    extra.getFloat("GREETING_CALIGRA_X", 0),
                                    extra.getFloat("GREETING_CALIGRA_Y", 0));
                        }
                    }
                }
                break;
            // The map snapshot is decoded only to build a 200-pixel thumbnail. The upload itself
            // uses the file URI.
            case 102:
                if(resultCode == RESULT_OK){
                    final Uri filePath = (Uri)data.getParcelableExtra("MAP");
                    Bitmap bm = BitmapFactory.decodeFile(filePath.getPath());
                    final String path = ImageUtil.getThumb(bm, 200);
                    if( isFriendPlazaChat() ) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            public void run() {
                                doCallTransferPut(filePath, path, null);
                            }
                        });
                    }else
                        doCallTransferPut(filePath, path, null);
                    bm.recycle();
                }
                break;
            case 60:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> members = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (members != null && members.size() > 0) {
                        doPartyEntry(members);
                    }
                }
                break;
            // When chatting one-to-one, the current partner is added to the picked members unless
            // already present, so the new party includes them.
            case 70:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> reqMembers = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (reqMembers != null && reqMembers.size() > 0) {
                        List<String> members = new ArrayList<String>(reqMembers);
                        if (mChatParam instanceof UserChatParam) {
                            String targetUser = ((UserChatParam) mChatParam).targetUser;
                            if (!members.contains(targetUser)) {
                                members.add(targetUser);
                            }
                        }
                        doPartyOpen(members);
                    }
                }
                break;
            // Each selected contact is sent as its own message, in list order.
            case 80:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> contactList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if(contactList != null && contactList.size() > 0) {
                        for (String contact : contactList) {
                            doSendContact(UserUtil.parseUsername(contact));
                        }
                    }
                }
                break;
            // Both crop-related results redraw the chat background after they are handled.
            case 6709:
                handleCrop(resultCode, data);
                doRefreshChatBackground();
                break;
            case 1001:
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            case 120:
                if(resultCode == RESULT_OK && data != null) {
                    new MaskManager(mApp);
                    final Uri uri = data.getData();
                    final String type = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);
                    // A persistable grant is taken only on KitKat and later, and only for
                    // content-scheme URIs. File URIs need no grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if ("content".equals(uri.getScheme())) {
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ContentResolver resolver = getContentResolver();
                            resolver.takePersistableUriPermission(uri, takeFlags);
                        }
                    }
                    if (type.equals("TYPE_IMAGE")) {
                        final String path = getImageThumbnail(uri);

                        if (!TextUtils.isEmpty(path)) {
                            if( isFriendPlazaChat() )
                                executeCheckUserStatus(true, false, new Runnable() {
                                    public void run() {
                                        doCallTransferPut(uri, path, null);
                                    }
                                });
                            else
                                doCallTransferPut(uri, path, null);
                        }
                    } else if (type.equals("TYPE_VIDEO")) {
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumb)) {
                            if( isFriendPlazaChat() )
                                executeCheckUserStatus(true, false, new Runnable() {
                                public void run() {
                                    doCallVideoPut(editedVideoPath, thumb, null);
                                }
                            });
                            else
                                doCallVideoPut(editedVideoPath, thumb, null);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Request codes not listed here are left to ChatActivity.
            default:
                super.onActivityResult(requestCode, resultCode, data);
            }
    }

    /**
     * Only RESULT_OK sends anything. The list holds sendUri, so the upload goes through the
     * multiple-file path even for one image.
     */
    private void sendImage(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            Uri resultUri = Crop.getOutput(data);
            final String thumb = getImageThumbnail(resultUri);
            String path = resultUri.getPath();

            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(path);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            final List<Uri> sendList = new ArrayList<Uri>(); //For Multiple file send
            sendList.add(sendUri);
            // In friend plaza chats the upload waits until the user status check runs the
            // runnable. Elsewhere it starts at once.
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    public void run() {
                        doCallTransferPutMultiple(sendList, null);
                    }
                });
            } else
                doCallTransferPutMultiple(sendList, null);

        }
    }
}
