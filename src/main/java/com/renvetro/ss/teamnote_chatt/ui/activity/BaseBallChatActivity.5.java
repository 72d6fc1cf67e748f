package com.renvetro.ss.teamnote_chatt.ui.activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import com.renvetro.ss.common.DetectableKeyboardEventLayout;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.MaskManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.soundcloud.android.crop.Crop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * Marker type for what this chat is about. The only subtype shown targets a single user.
     */
    public static abstract class ChatParam {}

    public static class UserChatParam extends ChatParam {

        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        /**
         * targetUserId may be null. The one-argument constructor always passes null.
         */
        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;
    private boolean mRefreshAtFocusChanged = false;
    private ChatParam mChatParam;
    private DetectableKeyboardEventLayout myBaseLayout;
    private ViewGroup myInput;
    private int mCurrentOverlayHeight;
    private boolean isForceIncrementRunning;
    /**
     * Fallback for a failed camera-photo transfer: reopens the painter with true. Only request 30
     * passes it.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            BaseBallChatActivity.this.doStartPainter(true);
        }
    };

    /**
     * Opens ChatActivity with a single-user list. The painter URI is attached only when non-null.
     */
    private void doOpenChat(String username, Uri painterUri) {
        ArrayList<String> userList = new ArrayList<>(1);
        userList.add(username);
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.putExtra(App.EXTRA_USER_LIST, userList);

        if (painterUri != null) {
            intent.putExtra("painter_uri", painterUri);
        }
        startActivity(intent);
    }

    /**
     * Asks the server to open a party with the current credentials and the given members. The
     * reply goes to callback.
     */
    public void doOpenPartyChatNew(List<String> userList, ApiHelper.CallAdapter callback) {

        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));

        params.putString("mode", "open");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        ArrayList<String> realUsers = new ArrayList<>();
        for (String it : userList) {
            if (!TextUtils.isEmpty(it))
                realUsers.add(it.split("@")[0]);
        }

        params.putStringArray("members[]", realUsers.toArray(new String[realUsers.size()]));

        ApiHelper.call(this, "https://service.example/api/001/party.php", params, callback);
    }

    private ApiHelper.CallAdapter setUpCallBack(final Uri painterUri){
        return new ApiHelper.CallAdapter(this){
            @Override
            public boolean onSuccess(JSONObject result) {

                String partyname = result.optString("partyname");

                JSONArray jArr = result.optJSONArray("userList");
                // The party is prepared only if the server's member list contains the current
                // user. Otherwise onSuccess returns false.
                boolean bCheckResult = false;

                String username = mApp.getUsername();
                Set<String> userList = new HashSet<>();

                if (jArr != null && jArr.length() > 0) {
                    for (int i = 0; i < jArr.length(); i++) {
                        String u = jArr.optString(i);
                        if (TextUtils.isEmpty(u))continue;

                        if (username.equals(u)) {
                            bCheckResult = true;
                        } else {
                            // Other members get the domain suffix back, undoing the stripping done
                            // before the request. The current user is left out of the set.
                            u += "@chat.example";
                            userList.add(u);
                        }
                    }
                }

                if (bCheckResult) {
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    if (mApp.prepareParty(new Date(), mApp.getUsername(), partyname, userList, isOffice)) {

                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra(App.EXTRA_PARTY, partyname);
                        if (painterUri != null) {
                            intent.putExtra("painter_uri", painterUri);
                        }
                        startActivity(intent);
                        // Returns true only after the party was prepared and ChatActivity was
                        // started.
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onFailure(JSONObject result) {
                // The network toast appears only when there is no result at all. Server-reported
                // failures are not shown here.
                if (result == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Each request code routes its result to one send or open flow. Codes not listed here are
        // passed to ChatActivity.
        switch (reqCode) {
            case 30: {
                if (resultCode == RESULT_OK && intent != null) {
                    // The captured image is located through the EXTRA_OUTPUT extra of the result.
                    // Its path must point to an existing local file.
                    Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    String imgPath = uri != null ? uri.getPath() : null;
                    if (imgPath != null && new File(imgPath).exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
                        String mimeType = options.outMimeType;
                        // Sends only when the file decodes and BitmapFactory reports a MIME type.
                        if (bitmap != null && !TextUtils.isEmpty(mimeType)) {
                            final String thumb = ImageUtil.getThumb(bitmap, 200);
                            final Uri _file = uri;

                            //Luồng gửi ảnh
                            if (isFriendPlazaChat()) {
                                // In friend plaza chats the send runs only through
                                // executeCheckUserStatus. Other chats send at once. The same split
                                // repeats in every send below.
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallTransferPut(_file, thumb, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(_file, thumb, mCallbackOnFail_painter);
                            }
                            // Recycling here is fine even when the send is deferred: the runnable
                            // captures only the URI and the thumbnail string.
                            bitmap.recycle();
                        }
                    }
                }
            }
            break;
            case 60: {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        doPartyEntry(data);
                    }
                }
            }
            break;
            case 70://open party chat
            {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        // Appends the target user to a new list instead of the one read from the
                        // intent. The contains check keeps it from being listed twice.
                        data = new ArrayList<>(data);

                        ChatParam p = mChatParam;
                        if (p instanceof UserChatParam) {
                            String targetUser = ((UserChatParam) p).targetUser;
                            if (!data.contains(targetUser))
                                data.add(targetUser);
                        }
                        doPartyOpen(data);
                    }
                }
            }
            break;
            case 102: {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                    final String thumb = ImageUtil.getThumb(bitmap, 200);
                    final Uri _file = uri;

                    //Đoạn gửi ảnh
                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(_file, thumb, null);

                            }
                        });
                    } else {
                        doCallTransferPut(_file, thumb, null);

                    }
                    bitmap.recycle();
                }
                break;
            }
            // masked image or video
            case 120: {
                if (resultCode == RESULT_OK && intent != null) {

                    new MaskManager(mApp);
                    Uri _file = intent.getData();
                    String maskType = intent.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    if (Build.VERSION.SDK_INT >= 19) {
                        if (ContentResolver.SCHEME_CONTENT.equals(_file.getScheme())) {
                            // takePersistableUriPermission exists from API 19 and applies only to
                            // content URIs. It accepts only the read and write grant bits, hence
                            // the mask.
                            int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(_file, flags);
                        }
                    }

                    if (maskType.equals("TYPE_IMAGE")) {
                        final String thumb = getImageThumbnail(_file);
                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallTransferPut(_file, thumb, null);

                                    }
                                });
                            } else {
                                doCallTransferPut(_file, thumb, null);

                            }
                        }
                    } else if (maskType.equals("TYPE_VIDEO")) {
                        // The masked video is read from the mask cache file, not from the intent's
                        // URI.
                        final String videoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumb = mVideoManager.getVideoThumbnailData(videoPath);

                        // Without a thumbnail the video is not sent, and a "not available" toast
                        // is shown.
                        if (!TextUtils.isEmpty(thumb)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseBallChatActivity.this.doCallVideoPut(videoPath, thumb, null);

                                    }
                                });
                            } else {
                                BaseBallChatActivity.this.doCallVideoPut(videoPath, thumb, null);

                            }
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                    }

                }
            }
            break;
            case 80: {//send the selected users as contacts
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        // Each selected user goes out as its own contact message.
                        for (String user : data) {
                            doSendContact(UserUtil.parseUsername(user));
                        }
                    }

                }
            }
            break;
            case 3:
            case 2:
            case 1:
                // Set before the result code is checked, so it stays set even when the pick is
                // cancelled.
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    Uri videoUri = intent.getData();

                    // Only request 3 keeps a persistable grant on the chosen video. Just the read
                    // and write bits that the result actually carries are requested.
                    if (reqCode == 3) {
                        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(videoUri, flags);
                    }

                    Intent videoEditIntent = mVideoManager.createIntentForVideoEdit(videoUri, reqCode);

                    // The edited video returns to this method as request 4.
                    startActivityForResult(videoEditIntent, 4);

                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    final String filePath = intent.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumb = mVideoManager.getVideoThumbnailData(filePath);
                    if (!TextUtils.isEmpty(thumb)) {
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallVideoPut(filePath, thumb, null);

                                }
                            });
                        } else {
                            doCallVideoPut(filePath, thumb, null);

                        }
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();

                } else if (resultCode == RESULT_CANCELED && intent != null) {
                    // When the editor is cancelled, capture is reopened only if it came from
                    // request 1. Cancels from the other sources just end here.
                    int activityRequestCode = intent.getIntExtra("extra_key_request_code", 0);
                    if (activityRequestCode == 1) {
                        Intent captureVideoPickerIntent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(captureVideoPickerIntent, 1);
                    }
                }

                break;
            case 100: {
                // Leaves fullscreen before handling the picked image, then continues into case 90.
                // The layout request is posted, so it runs on a later turn of the main loop, after
                // the window flag change.
                getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                Handler mHandler = new Handler();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
            }
            // falls through to the picked image handling
            case 90:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(intent, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(Uri sendUri) {
                            BaseBallChatActivity.this.beginCrop(sendUri);

                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> uris) {

                        }

                    });
                }
                break;
            case 1001:
                // Both the crop-send path and the crop result refresh the chat background
                // afterwards.
                sendImage(resultCode, intent);
                doRefreshChatBackground();
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, intent);
                doRefreshChatBackground();
                break;
            case 20: {
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> data = intent.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (data != null && data.size() > 0) {
                        // Two or more users open a server-side party chat. Exactly one user opens
                        // a direct chat with no server call.
                        if (data.size() > 1) {
                            doOpenPartyChatNew(data, setUpCallBack(null));
                        } else {
                            doOpenChat(data.get(0), null);
                        }
                    }
                }
            }
            break;
            // Cases 100 through 90 and 10 and 21 share bodies, so keep their order and these
            // checks when adding or moving cases.
            case 10:
            case 21: {
                // Cases 10 and 21 share this handler. Only 10 marks the force increment as
                // running.
                if (reqCode != 21) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(intent, new PhotoManager.GetImageResultListener() {

                        @Override
                        public void onFinishedSingle(Uri sendUri) {
                            final String thumb = getImageThumbnail(sendUri);
                            if (!TextUtils.isEmpty(thumb)) {
                                BaseBallChatActivity.this.preImageView(sendUri);
                            }
                        }

                        @Override
                        public void onFinishedMultiple(List<Uri> uris) {

                        }
                    });
                }
            }
            break;
            case 40: {// greeting
                if (resultCode == RESULT_OK) {

                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        final String bgUri = extras.getString("GREETING_BG");
                        final String charaUri = extras.getString("GREETING_CHARA");
                        final String othersUri = extras.getString("GREETING_OTHERS");
                        final String caligraUri = extras.getString("GREETING_CALIGRA");
                        final float caligraX = extras.getFloat("GREETING_CALIGRA_X", 0);
                        final float caligraY = extras.getFloat("GREETING_CALIGRA_Y", 0);

                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    BaseBallChatActivity.this.doSendGreeting(bgUri, charaUri, othersUri, caligraUri, caligraX, caligraY);

                                }
                            });
                        } else {
                            doSendGreeting(bgUri, charaUri, othersUri, caligraUri, caligraX, caligraY);

                        }
                    }
                }
            }
            break;
            default:
                super.onActivityResult(reqCode, resultCode, intent);
        }
    }

    private Uri sendUri;

    /**
     * Sends the cropped image through the multi-transfer call as a one-element list. Only
     * RESULT_OK does anything.
     */
    private void sendImage(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            final Uri _file = Crop.getOutput(intent);
            getImageThumbnail(_file);
            String imgPath = _file.getPath();

            try {
                new ExifInterface(imgPath);
            } catch (IOException e) {
                e.printStackTrace();
            }


            List<Uri> uris = new ArrayList<>();
            uris.add(sendUri);
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    @Override
                    public void run() {
                        BaseBallChatActivity.this.doCallTransferPutMultiple(uris, null);

                    }
                });
            } else {
                doCallTransferPutMultiple(uris, null);

            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Base and overlay heights are re-measured on every focus change, whether gaining or
        // losing focus.
        myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
        mCurrentOverlayHeight = myInput.getHeight();
        if (hasFocus && mRefreshAtFocusChanged) {
            // The refresh waits 500 ms and then rechecks the flag. It is cleared before doRefresh,
            // so one request triggers at most one refresh. It is skipped while the keyguard
            // restricts input.
            mMainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!inKeyguardRestrictedInputMode() && mRefreshAtFocusChanged) {
                        mRefreshAtFocusChanged = false;
                        doRefresh(false, false, false);
                    }
                }

            }, 500L);
        }
    }

    /**
     * Returns null when the type is unknown or unsupported, or when the stream cannot be opened or
     * decoded.
     */
    private String getImageThumbnail(Uri fileUri) {
        String thumb = null;
        String mimeType = null;

        //Đầu tiên kiểm tra dạng URI
        if (fileUri.getScheme().equals("content")) {
            ContentResolver mCR = getApplicationContext().getContentResolver();
            mimeType = mCR.getType(fileUri);
        } else {
            String doc = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(doc.toLowerCase());
        }

        if (TextUtils.isEmpty(mimeType))
            return thumb;

        // Only PNG, JPEG or the wildcard image type produce a thumbnail. For example, a GIF
        // returns null here.
        if (!("image/png".equals(mimeType) || "image/jpeg".equals(mimeType) || "image/*".equals(mimeType))) return thumb;//Kiểm tra lại mimeType

        InputStream bmpStream = CtxUtil.openImageStream(getApplicationContext(), fileUri, 100, 100, null);
        if (bmpStream != null) {
            Bitmap bmp = BitmapFactory.decodeStream(bmpStream);

            if (bmp != null) {

                int rotateDegree = CtxUtil.getExifRotation(getApplicationContext(), fileUri);

                // Rotates by the EXIF angle so the thumbnail is upright. At 90 degrees the width
                // and height swap.
                if (rotateDegree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateDegree);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                thumb = ImageUtil.getThumb(bmp, 200);
                bmp.recycle();
            }

        }
        return thumb;
    }
}
