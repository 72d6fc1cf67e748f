package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.DetectableKeyboardEventLayout;
import com.renvetro.ss.common.EditTextMessage;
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
import com.soundcloud.android.crop.Util;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import library.multiselector.common.LruImageCache;

public class ChatActivity extends BaseBoundActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>,
        MessageReceivable {

    /**
     * Base type for what the chat is opened for; mChatParam holds one.
     */
    public abstract static class ChatParam {
    }
    /**
     * Chat with one user; targetUserId is null when only the name is given.
     */
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }

    }
    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;


    private DetectableKeyboardEventLayout myBaseLayout;
    private EditTextMessage myMessage;
    private ListView myListView;
    private ViewGroup myInput;

    private ChatParam mChatParam;

    /**
     * Height of the input area, measured at each window focus change.
     */
    private int mCurrentOverlayHeight;

    private ArrayAdapter<ChatInfo> mAdapterChat;

    private LinearLayout mSelectedMenu;

    private StampPagerAdapter mStampPagerAdapter;
    private EmojiPagerAdapter mEmojiPagerAdapter;
    private HistoryGridAdapter mEmojiHistoryGridAdapter;
    /**
     * Set when a video or picked image returns on request codes 1 to 3 or 10.
     */
    private boolean isForceIncrementRunning;

    /**
     * Releases the adapters and detaches the list before the views are cleaned up. The stamp and
     * image caches are cleared through static calls, so their contents are dropped for the whole
     * process.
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
            myListView.setAdapter(null);
            myListView = null;
        }

        // Both receivers are unregistered here, so they must be registered with the local
        // broadcast manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStampUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDrawChatOpenReceiver);

        LruStampCache.clear();
        LruImageCache.clear();
        LruAnimatedStampCache.clear();

        ViewUtil.cleanupView(getWindow().getDecorView());
        // Only a hint to the runtime; memory is not guaranteed to be freed at once.
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // While the phone view shows its confirm screen, back does nothing.
        if (PhoneService.isViewOnDisplay &&
                PhoneService.sViewMode == ViewNormalPhone.ViewMode.CONFIRM) {
            return;
        } else if(ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
            changeDisplayNormalMessage();
            return;
        }

        // An open menu is closed by clicking it again.
        if (mSelectedMenu != null) {
            mSelectedMenu.performClick();
        } else if (isFriendPlazaChat()) {
            super.onBackPressed();
        } else {
            doBackToMain();
        }

        if (ChatAdapter.sViewMode != "VIEW_MODE_DEFAULT") {
            changeDisplayNormalMessage();
            return;
        }

        doHideSoftKeyboard(myMessage);
        Intent intentTalk = new Intent(getApplicationContext(), TalkListActivity.class);
        // REORDER_TO_FRONT brings a running TalkListActivity forward instead of stacking a new
        // one, opened on the messages tab.
        intentTalk.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTalk.putExtra(App.EXTRA_TAB, "messages");
        startActivity(intentTalk);

        finish();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int id = v.getId();
        // The transfer menu is offered only for the thumbnail view.
        if (id == R.id.myThumb) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_transfer, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        // Cancel and save consume the selection so no other handler sees it.
        if (id == R.id.actCancel) {
            return true;
        } else if (id == R.id.actSave) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            // Requests 1 to 3 return a video, which goes on to the editor; the edited file comes
            // back as request 4. The force-increment flag is set even when the pick was cancelled.
            case 1:
            case 2:
            case 3:
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    Uri fileUri = data.getData();
                    if (requestCode == 3) {
                        int takeFlags = data.getFlags();
                        // takePersistableUriPermission accepts only the read and write grant bits,
                        // so the returned flags are masked down to those before the grant is kept
                        // for the picked video.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(fileUri, takeFlags);
                    }
                    Intent intent = mVideoManager.createIntentForVideoEdit(fileUri, requestCode);
                    startActivityForResult(intent, 4);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    String editedVideoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb2 = mVideoManager.getVideoThumbnailData(editedVideoPath);
                    if (!TextUtils.isEmpty(thumb2)) {
                        // In friend-plaza chats a send waits until executeCheckUserStatus runs the
                        // success action; other chats send at once.
                        if (isFriendPlazaChat()) {
                            final String editedVideoPath2 = editedVideoPath;
                            Runnable successAction = new Runnable() {

                                @Override
                                public void run() {
                                    doCallVideoPut(editedVideoPath2, thumb2, null);
                                }
                            };
                            executeCheckUserStatus(true, false, successAction);
                        } else {
                            doCallVideoPut(editedVideoPath, thumb2, null);
                        }
                    } else {
                        // An empty thumbnail means the video could not be read on this device, so
                        // the user is told and nothing is sent.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.com_notAvailableInThisDevice),
                                Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED && data != null) {
                    // When the editor is cancelled and reports request code 1, capture starts
                    // again; its result comes back as request 1 and goes through editing once
                    // more.
                    int requestCodeOfMask = data.getIntExtra("extra_key_request_code", 0);
                    if(requestCodeOfMask == 1) {
                        Intent intent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case 10:
            case 20:
                // Both 10 and 20 return a picked image, but only 10 sets the force-increment flag.
                if (requestCode != 20) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri file) {
                            final String thumb = getImageThumbnail(file);
                            if (!TextUtils.isEmpty(thumb)) {
                                preImageView(file);
                            }
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> listFile) {
                        }
                    });
                }
                break;
            case 30:
                // result of the painter
                if (resultCode == RESULT_OK && data != null) {
                    String path = null;
                    // The painter returns its image as the "output" URI. Sending needs the file to
                    // exist, decode to a bitmap and report a MIME type; otherwise nothing is sent.
                    final Uri uri = data.getParcelableExtra("output");
                    if (uri != null) {
                        path = uri.getPath();
                    }
                    if (path != null && new File(path).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                        String mimeType = options.outMimeType;
                        if (bitmap != null && !TextUtils.isEmpty(mimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the transfer fails, mCallbackOnFail_painter reopens
                                        // the painter.
                                        doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallTransferPut(uri, thumb, mCallbackOnFail_painter);
                            }
                            // Only the thumbnail string is kept, so the bitmap can be recycled
                            // even when sending waits for the status check.
                            bitmap.recycle();
                        }
                    }
                }
                break;
            case 40:
                if (resultCode == RESULT_OK) {
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        if (isFriendPlazaChat()) {
                            Runnable successAction = new Runnable() {
                                @Override
                                public void run() {
                                    doSendGreeting(extras.getString("GREETING_BG"),
                                            extras.getString("GREETING_CHARA"),
                                            extras.getString("GREETING_OTHERS"),
                                            extras.getString("GREETING_CALIGRA"),
                                            extras.getFloat("GREETING_CALIGRA_X", 0.0F),
                                            extras.getFloat("GREETING_CALIGRA_Y", 0.0F));
                                }
                            };
                            executeCheckUserStatus(true, false, successAction);
                        } else {
                            doSendGreeting(extras.getString("GREETING_BG"),
                                    extras.getString("GREETING_CHARA"),
                                    extras.getString("GREETING_OTHERS"),
                                    extras.getString("GREETING_CALIGRA"),
                                    extras.getFloat("GREETING_CALIGRA_X", 0.0F),
                                    extras.getFloat("GREETING_CALIGRA_Y", 0.0F));
                        }
                    }
                }
                break;
            case 60:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final ArrayList<String> users = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (users != null && users.size() > 0) {
                            doPartyEntry(users);
                        }
                    }
                }
                break;
            case 70:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final ArrayList<String> friends = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (friends != null && friends.size() > 0) {

                            // The picked list is copied so the chat partner can be appended
                            // without changing the returned extra; the partner is added only if
                            // absent, so each member appears once.
                            final List<String> users = new ArrayList<String>(friends);
                            final ChatParam chatParam = mChatParam;
                            if (chatParam instanceof UserChatParam) {
                                final UserChatParam userChatParam = (UserChatParam) chatParam;
                                if (!users.contains(userChatParam.targetUser)) {
                                    // add the target user.
                                    users.add(userChatParam.targetUser);
                                }
                            }
                            doPartyOpen(users);
                        }
                    }

                }
                break;
            case 80:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        final ArrayList<String> users = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                        if (users != null && users.size() > 0) {
                            for (String user : users) {
                                // Each picked entry is parsed to a username, and one contact
                                // message goes out per user.
                                String email = UserUtil.parseUsername(user);
                                doSendContact(email);
                            }
                        }
                    }
                }
                break;
            // Crop result: the crop is handled, then the chat background is redrawn.
            case 6709:
                handleCrop(resultCode, data);
                doRefreshChatBackground();
                break;
            // Request 100 puts the window back to non-fullscreen. The layout request is posted so
            // it runs after the flag change, and the case then falls through to 90 to crop the
            // returned image.
            case 100:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // falls through
            case 90:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri file) {
                            beginCrop(file);
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> listFile) {
                        }
                    });
                }
                break;
            case 102: {
                if (resultCode == RESULT_OK) {
                    // A map image arrives as a file URI under "MAP"; a 200-size thumbnail string
                    // is made from it and the bitmap is recycled afterwards.
                    final Uri uri = data.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory
                            .decodeFile(uri.getPath());
                    final String thumbnail = ImageUtil.getThumb(bitmap, 200);

                    if (isFriendPlazaChat()) {
                        Runnable successAction = new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(uri, thumbnail, null);
                            }
                        };
                        executeCheckUserStatus(true, false, successAction);
                    } else {
                        doCallTransferPut(uri, thumbnail, null);
                    }

                    bitmap.recycle();

                }
                break;
            }
            // The image is sent, then the chat background is redrawn.
            case 1001: {
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            }
            case 120: {
                if (resultCode == RESULT_OK && data != null) {
                    MaskManager manager = new MaskManager(mApp);

                    Uri mediaUri = data.getData();
                    final String mediaType = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    // On KitKat and later, content URIs get a persistable read/write grant, with
                    // the flags masked to those two bits, so the mask tool's output stays readable
                    // while it is sent.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        if (ContentResolver.SCHEME_CONTENT.equals(mediaUri.getScheme())) {
                            int takeFlags = data.getFlags();
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(mediaUri, takeFlags);
                        }
                    }

                    if (mediaType.equals("TYPE_IMAGE")) {
                        final String thumb = getImageThumbnail(mediaUri);
                        if (!TextUtils.isEmpty(thumb)) {
                            final Uri uri = mediaUri;
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallTransferPut(uri, thumb, null);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallTransferPut(uri, thumb, null);
                            }
                        }
                    } else if (mediaType.equals("TYPE_VIDEO")) {
                        // A masked video is read from the mask manager's cache movie path, not
                        // from mediaUri; only its thumbnail decides whether it is sent or a toast
                        // is shown.
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                Runnable successAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallVideoPut(editedVideoPath, thumb, null);
                                    }
                                };
                                executeCheckUserStatus(true, false, successAction);
                            } else {
                                doCallVideoPut(editedVideoPath, thumb, null);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.com_notAvailableInThisDevice),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
                // Unknown request codes go to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reopens the painter when sending a painted image fails.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Records the current layout height as the base for keyboard detection, and the input
            // area height as the overlay height.
            myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
            mCurrentOverlayHeight = myInput.getHeight();
            if (hasFocus && mRefreshAtFocusChanged) {
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again inside the delayed task, so several focus
                        // gains within 500 ms cause one refresh. While the keyguard restricts
                        // input the flag stays set and a later focus gain retries.
                        if (!inKeyguardRestrictedInputMode() && mRefreshAtFocusChanged) {
                            mRefreshAtFocusChanged = false;
                            doRefresh(false, false, false);
                        }
                    }
                }, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getImageThumbnail(Uri file) {

        String thumb = null;
        String mediaType = "";
        if (file.getScheme().equals("content")) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mediaType = cr.getType(file);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
            mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        if (!TextUtils.isEmpty(mediaType)) {
            if ("image/png".equals(mediaType) || "image/jpeg".equals(mediaType) || "image/*".equals(mediaType)) {
                int thumbSize = 100;
                // The stream is opened with 100x100 bounds; the thumbnail is then built at size
                // 200.
                InputStream in = CtxUtil.openImageStream(getApplicationContext(), file, thumbSize, thumbSize, null);
                if (in != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        int rotation = Util.getExifRotation(in);
                        // An EXIF rotation other than 0 is applied to the bitmap so the thumbnail
                        // shows upright.
                        if (rotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);
                        }
                        thumb = ImageUtil.getThumb(bitmap, 200);
                        bitmap.recycle();
                    }
                }
            }
        }
        return thumb;
    }

    private boolean mRefreshAtFocusChanged = false;

    private final BroadcastReceiver mDrawChatOpenReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // Marks the notification dialog as the origin before opening the drawing
                    // screen.
                    mExtraFrom = "FROM_NOTIFY_DIALOG";
                    doStartDraw(true);
                }
            };

}
