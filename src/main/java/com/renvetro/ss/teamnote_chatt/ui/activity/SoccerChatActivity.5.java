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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

/**
 * Chat screen that routes the results of pickers, editors and the crop screen by numeric request
 * code. Codes it does not handle go to ChatActivity.
 */
public class SoccerChatActivity extends ChatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    private DetectableKeyboardEventLayout myBaseLayout;
    private int mCurrentOverlayHeight;
    private ViewGroup myInput;
    private boolean isForceIncrementRunning;
    private boolean mRefreshAtFocusChanged = false;
    private Uri sendUri;

    private PhotoManager mPhotoManager;
    private VideoManager mVideoManager;

    public static abstract class ChatParam {
    }


    /**
     * Holds a direct-chat partner. The one-argument constructor leaves targetUserId null, so
     * readers must allow for a missing id.
     */
    public static class UserChatParam extends ChatParam {
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }

        public UserChatParam(String targetUser, Long userid) {
            this.targetUser = targetUser;
            this.targetUserId = userid;
        }

        public final String targetUser;
        final Long targetUserId;
    }

    private SoccerChatActivity.ChatParam mChatParam;

    /**
     * Failure callback for painter uploads (request 30), so a failed send calls
     * doStartPainter(true) instead of dropping the drawing.
     */
    private Runnable mCallbackOnFail_painter = new Runnable() {
        @Override
        public void run() {
            doStartPainter(true);
        }
    };


    /**
     * @see #doOpenPartyChatNew(java.util.List, com.renvetro.ss.teamnote_chatt.ApiHelper.CallAdapter)
     */
    private ApiHelper.CallAdapter setUpCallBack(final Uri uri) {
        // onSuccess returns true only when the response's userList contains the current user and
        // prepareParty accepts the party. The painter URI is attached only when non-null.
        return new ApiHelper.CallAdapter(this) {

            @Override
            public boolean onSuccess(final JSONObject response) {
                final String newPartyName = response.optString("partyname");
                final JSONArray newUserList = response.optJSONArray("userList");

                final String myUsername = mApp.getUsername();
                final Set<String> targetUsers = new HashSet<>();
                boolean oneSelfOK = false;
                // A missing or empty userList leaves oneSelfOK false, so no party is prepared and
                // false is returned.
                if (newUserList != null && newUserList.length() > 0) {
                    for (int i = 0; i < newUserList.length(); i++) {
                        final String user = newUserList.optString(i);
                        // Blank entries are skipped. Duplicate names collapse in the set, so each
                        // other member is added once, with the chat suffix.
                        if (TextUtils.isEmpty(user)) continue;

                        if (myUsername.equals(user)) {
                            oneSelfOK = true;
                        } else {
                            targetUsers.add(user + "@chat.example");
                        }
                    }
                }

                // The && short-circuits, so prepareParty is never called unless the current user
                // was in the list. Office mode is passed as a flag.
                if (oneSelfOK && mApp.prepareParty(new Date(), mApp.getUsername(), newPartyName, targetUsers, "office".equals(mApp.getAppMode()))) {
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra(App.EXTRA_PARTY, newPartyName);
                    if (uri != null) {
                        intent.putExtra("painter_uri", uri);
                    }
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onFailure(final JSONObject response) {
                // Only a null response (no network reply) shows a toast here. Non-null failure
                // responses show nothing.
                if (response == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case 20:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        // One picked user opens a direct chat. Two or more create a party, with no
                        // painter URI.
                        if (newUserList.size() > 1) {
                            doOpenPartyChatNew(newUserList, setUpCallBack(null));
                        } else {
                            doOpenChat(newUserList.get(0), null);
                        }
                    }
                }
                break;
            case 10:
            case 21:
                // Codes 10 and 21 share the image-pick path, but only 10 sets the force-increment
                // flag.
                if (requestCode == 10) {
                    isForceIncrementRunning = true;
                }
                if (resultCode == RESULT_OK) {
                    // 画像を選択
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(final Uri uri) {
                            final String thumbnail = getImageThumbnail(uri);
                            // An empty thumbnail means an unsupported MIME type or an undecodable
                            // image, so no preview is shown.
                            if (TextUtils.isEmpty(thumbnail)) {
                                return;
                            }
                            preImageView(uri);
                        }

                        @Override
                        public void onFinishedMultiple(final List<Uri> uris) {
                        }
                    });
                }
                break;
            case 1:
            case 2:
            case 3:
                isForceIncrementRunning = true;
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    // Only code 3 takes a persistable grant. The flags are masked to read/write
                    // because takePersistableUriPermission accepts only those bits.
                    if (requestCode == 3) {
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }
                    final Intent intent = mVideoManager.createIntentForVideoEdit(uri, requestCode);
                    // All three video sources go through the editor under code 4, which receives
                    // the source request code.
                    startActivityForResult(intent, 4);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    final String editedVideoPath = data.getStringExtra("extra_key_edited_video_path_extra");
                    final String thumbnail = mVideoManager.getVideoThumbnailData(editedVideoPath);
                    if (!TextUtils.isEmpty(thumbnail)) {
                        // In friend plaza chats, the upload runs only as the callback of a
                        // user-status check.
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallVideoPut(editedVideoPath, thumbnail, null);
                                }
                            });
                        } else {
                            doCallVideoPut(editedVideoPath, thumbnail, null);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled result may carry no data, which is read as 0 (not from capture).
                    final int requestCodeResult = data != null ? data.getIntExtra("extra_key_request_code", 0) : 0;
                    // If the editor was cancelled for a clip from capture (code 1), the camera is
                    // reopened instead of going back to the chat.
                    if (requestCodeResult == 1) {
                        final Intent intent = mVideoManager.createIntentForVideoCapture();
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case 80:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        for (final String username : newUserList) {
                            // Each picked contact is sent as its own message, after parsing the
                            // username.
                            doSendContact(UserUtil.parseUsername(username));
                        }
                    }
                }
                break;
            case 40:
                if (resultCode == RESULT_OK) {
                    final Bundle b = data.getExtras();

                    if (b != null) {
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    // Missing calligraphy coordinates default to 0f.
                                    doSendGreeting(b.getString("GREETING_BG"), b.getString("GREETING_CHARA"), b.getString("GREETING_OTHERS"),
                                            b.getString("GREETING_CALIGRA"), b.getFloat("GREETING_CALIGRA_X", 0f), b.getFloat("GREETING_CALIGRA_Y", 0f));
                                }
                            });
                        } else {
                            doSendGreeting(b.getString("GREETING_BG"), b.getString("GREETING_CHARA"), b.getString("GREETING_OTHERS"),
                                    b.getString("GREETING_CALIGRA"), b.getFloat("GREETING_CALIGRA_X", 0f), b.getFloat("GREETING_CALIGRA_Y", 0f));
                        }
                    }
                }
                break;
            case 100:
                // Restores the non-fullscreen window and requests a layout on the next handler
                // pass, after the flag change has applied. There is no break, so code 100 then
                // runs the crop path of code 90.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(android.R.id.content).requestLayout();
                    }
                });
                // falls through to the crop handling below
            case 90:
                if (resultCode == RESULT_OK) {
                    mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(final Uri uri) {
                            beginCrop(uri);
                        }

                        @Override
                        public void onFinishedMultiple(final List<Uri> uris) {
                        }
                    });
                }
                break;
            case 30:
                if (resultCode == RESULT_OK && data != null) {
                    final Uri imageUri = (Uri) data.getParcelableExtra("output");
                    final String filePath = imageUri != null ? imageUri.getPath() : null;
                    if (filePath != null && new File(filePath).exists()) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        final String mime = options.outMimeType;
                        // Sends only when the file decoded and its MIME type was known. Otherwise
                        // the painter result is dropped silently.
                        if (bitmap != null && !TextUtils.isEmpty(mime)) {
                            final String thumbnail = ImageUtil.getThumb(bitmap, 200);
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallTransferPut(imageUri, thumbnail, mCallbackOnFail_painter);
                                    }
                                });
                            } else {
                                doCallTransferPut(imageUri, thumbnail, mCallbackOnFail_painter);
                            }
                            // The thumbnail string is built before this point, so the bitmap is
                            // needed only up to here.
                            bitmap.recycle();
                        }
                    }
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    final Uri uri = (Uri) data.getParcelableExtra("MAP");
                    final Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                    final String thumbnail = ImageUtil.getThumb(bitmap, 200);

                    if (isFriendPlazaChat()) {
                        executeCheckUserStatus(true, false, new Runnable() {
                            @Override
                            public void run() {
                                doCallTransferPut(uri, thumbnail, null);
                            }
                        });
                    } else {
                        doCallTransferPut(uri, thumbnail, null);
                    }
                    bitmap.recycle();
                }
                break;
            case 60:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        doPartyEntry(newUserList);
                    }
                }
                break;
            case 70:
                if (resultCode == RESULT_OK && data != null) {
                    final ArrayList<String> newUserList = data.getStringArrayListExtra(App.EXTRA_USER_LIST);
                    if (newUserList != null && newUserList.size() > 0) {
                        final List<String> targetUsers = new ArrayList<>(newUserList);
                        // When converting a direct chat, the current partner is added to the party
                        // unless the picker already included them.
                        if (mChatParam instanceof UserChatParam) {
                            final String target = ((UserChatParam) mChatParam).targetUser;
                            if (!targetUsers.contains(target)) {
                                targetUsers.add(target);
                            }
                        }
                        doPartyOpen(targetUsers);
                    }
                }
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                // The background refresh follows handleCrop, so it runs after the crop result has
                // been handled.
                doRefreshChatBackground();
                return;
            case 120:
                if (resultCode == RESULT_OK && data != null) {
                    new MaskManager(mApp);
                    final Uri uri = data.getData();
                    final String maskType = data.getStringExtra(Intents.INTENT_KEY_MASK_TYPE);

                    // Android4.4用のパーミッション設定
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                            ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }

                    // Only TYPE_IMAGE and TYPE_VIDEO are handled. Any other mask type sends
                    // nothing.
                    if (maskType.equals("TYPE_IMAGE")) {
                        final String thumbnail = getImageThumbnail(uri);
                        if (TextUtils.isEmpty(thumbnail)) {
                            // This return leaves onActivityResult entirely, skipping nothing but
                            // the break.
                            return;
                        }
                        if (isFriendPlazaChat()) {
                            executeCheckUserStatus(true, false, new Runnable() {
                                @Override
                                public void run() {
                                    doCallTransferPut(uri, thumbnail, null);
                                }
                            });
                        } else {
                            doCallTransferPut(uri, thumbnail, null);
                        }
                    } else if (maskType.equals("TYPE_VIDEO")) {
                        // The masked video is read from MaskManager's cache file path, not from
                        // the returned URI.
                        final String editedVideoPath = MaskManager.getCacheMovieFilePath(mApp);
                        final String thumbnail = mVideoManager.getVideoThumbnailData(editedVideoPath);
                        if (!TextUtils.isEmpty(thumbnail)) {
                            if (isFriendPlazaChat()) {
                                executeCheckUserStatus(true, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        doCallVideoPut(editedVideoPath, thumbnail, null);
                                    }
                                });
                            } else {
                                doCallVideoPut(editedVideoPath, thumbnail, null);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.com_notAvailableInThisDevice), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 1001:
                //解像度確認画像設定画面
                sendImage(resultCode, data);
                doRefreshChatBackground();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    //解像度確認後に画像送信
    private void sendImage(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            final Intent intentImageView = data;

            final Uri uri = Crop.getOutput(intentImageView);

            getImageThumbnail(uri);

            final String imagePass = uri.getPath();
            try {
                new ExifInterface(imagePass);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            final List<Uri> uris = new ArrayList<>();
            uris.add(sendUri);
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    @Override
                    public void run() {
                        doCallTransferPutMultiple(uris, null);
                    }
                });
            } else {
                doCallTransferPutMultiple(uris, null);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-records the layout's base height and the input area height on every focus change, so
        // keyboard detection compares against current sizes.
        myBaseLayout.setBaseHeight(myBaseLayout.getHeight());
        mCurrentOverlayHeight = myInput.getHeight();

        if (hasFocus && mRefreshAtFocusChanged) {
            // The refresh is delayed 500 ms and the flag is checked again when it runs, so it
            // refreshes at most once. While the keyguard restricts input, the flag stays set and
            // the next focus gain retries.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!inKeyguardRestrictedInputMode() && mRefreshAtFocusChanged) {
                        mRefreshAtFocusChanged = false;
                        doRefresh(false, false, false);
                    }
                }
            }, 500);
        }
    }
    private String getImageThumbnail(final Uri imageUri) {
        String thumbnail = null;
        String mimeType;
        // Content URIs ask the resolver for the type. Other URIs guess it from the lower-cased
        // file extension.
        if (imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final ContentResolver cr = getApplicationContext().getContentResolver();
            mimeType = cr.getType(imageUri);
        } else {
            final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        if (!TextUtils.isEmpty(mimeType) &&
                ("image/png".equals(mimeType) ||
                        "image/jpeg".equals(mimeType) ||
                        "image/*".equals(mimeType))) {
            final InputStream is = CtxUtil.openImageStream(getApplicationContext(),
                    imageUri, 100, 100, null);
            if (is != null) {
                Bitmap bm = BitmapFactory.decodeStream(is);
                if (bm != null) {
                    final int orientation = CtxUtil.getExifRotation(getApplicationContext(), imageUri);
                    // Applies the EXIF rotation so the thumbnail is upright. For example, 90
                    // rotates a landscape-stored portrait photo.
                    if (orientation != 0) {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    }
                    // The bitmap is recycled after the thumbnail is built. Callers receive only
                    // the string.
                    thumbnail = ImageUtil.getThumb(bm, 200);
                    bm.recycle();
                }
            }
        }

        return thumbnail;
    }
}
