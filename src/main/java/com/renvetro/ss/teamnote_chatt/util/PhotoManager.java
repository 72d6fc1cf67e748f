/*
 * Starts the screens used to get images, including camera capture, the gallery or document picker,
 * a multi-select screen and crop, and interprets their results. Each doReq method that needs
 * permissions gets them through requestPermissions, then starts an activity for result with the
 * caller's request code. The owning activity must pass the returned Intent to doGetImageResult or
 * doGetCropResult. The camera path stores the file it created in mSaveUriImageCapture, so that
 * doGetImageResult can resolve it when the result has no data URI. doCleanupImageCapture deletes
 * that file and its MediaStore row. The getter and setter let the activity save and restore that
 * URI.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.renvetro.ss.multiselector.MultiSelectActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.GameChatActivity;
import com.soundcloud.android.crop.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PhotoManager extends MediaManager {
    /**
     * Results arrive through one of two callbacks: onFinishedSingle for one URI, which may be
     * null, and onFinishedMultiple for a multi-select list.
     */
    public interface GetImageResultListener {
        /**
         * 1つ選択時の終了処理
         * @param uri
         */
        void onFinishedSingle(Uri uri);

        /**
         * 複数選択時の終了処理
         * @param uriList
         */
        void onFinishedMultiple(List<Uri> uriList);
    }

    public static final String EXTRA_SAVED_URI = "extra_saved_uri";

    private Activity activity;

    /**
     * This field shares its name with the MediaManager field, and the methods in this class read
     * and write only this one.
     */
    private Uri mSaveUriImageCapture;
    /** トリミング後の写真の一時保存先URI  */
    private Uri mSaveUriCrop;

    /**
     * Constructor
     * @param activity  アクティビティ
     */
    public PhotoManager(Activity activity) {
        // MediaManager gets the application context for strings and toasts. The Activity is kept
        // for startActivityForResult and content resolver calls.
        super(activity.getApplicationContext());

        this.activity = activity;
    }

    /** ストレージアクセス権を要求する */
    public void doReqStorageAccess(Runnable action) {
        requestPermissions(action, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 写真を取得するための要求を行う（カメラ）
     * @param requestCode    アクティビティ要求コード
     */
    public void doReqImageCapture(final int requestCode) {
        // The camera capture needs both CAMERA and storage permission before it starts.
        requestPermissions(new Runnable() {
            @Override
            public void run() {
                reqImageCapture(requestCode);
            }
        }, CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 動画を取得するための権限を要求する（権限取得後の処理はなし）
     * @param requestCode    アクティビティ要求コード
     */
    public void doReqVideoCapture(final int requestCode) {
        requestPermissions(new Runnable() {
            @Override
            public void run() {
            }
        }, CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Stops without a result if storage is unmounted or the temp file cannot be made. The helpers
     * have already shown a toast in those cases.
     */
    private void reqImageCapture(final int requestCode) {
        Context context = activity.getApplicationContext();
        if (!checkExternalStorage(context)) {
            return;
        }
        Uri tmpImage = genTempImageFileUri(context);
        if (tmpImage == null) {
            return;
        }
        // Stored before the camera starts, so doGetImageResult can find the file when the returned
        // Intent carries no data URI.
        mSaveUriImageCapture = tmpImage;

        // For android 7.0 and above, need content URI, that is FileProvider URI
        Uri tmpImageContentUri = getUriForFile(context, new File(tmpImage.getPath()));

        Intent intent = new Intent();
        intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The camera writes the image to this URI. doGetImageResult relies on the stored file path
        // when the result Intent has no data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImageContentUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 写真を取得するための要求を行う（ギャラリー）
     * @param requestCode    アクティビティ要求コード
     */
    public void doReqGetContent(final int requestCode) {
        requestPermissions(new Runnable() {
            @Override
            public void run() {
                reqGetContent(requestCode);
            }
        }, WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(19)
    private void reqGetContent(final int requestCode) {
        // Clearing this makes a later result with no data report null instead of an earlier camera
        // file.
        mSaveUriImageCapture = null; // reset

        // Below API 19 ACTION_GET_CONTENT is used. From API 19, ACTION_OPEN_DOCUMENT is used, and
        // its grants can be made persistable in doGetImageResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCode);
        }
    }


    /**
     * Opens MultiSelectActivity with the party, group and user ids and the draw.* settings from
     * the chat parameters. No permission is requested first. The result is read by
     * doGetImageResult through its is_multiple and paths extras.
     */
    public void doReqGetContentByChat(
            final int requestCode,
            final ChatActivity.DrawParams drawParams) {
        Intent intent = new Intent(activity, MultiSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(App.EXTRA_PARTY, drawParams.getExchange_party());
        bundle.putString(App.EXTRA_GROUP, drawParams.getExchange_guser());
        bundle.putString(App.EXTRA_USER, drawParams.getExchange_user());
        bundle.putString("draw.url", "http://draw-server.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", drawParams.getElements());
        bundle.putString("draw.nickname", drawParams.getNickname());
        bundle.putString("draw.account", drawParams.getAccount());
        bundle.putString("draw.title", drawParams.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", drawParams.getReceiver());
        bundle.putStringArray("draw.invited_list", drawParams.getInvitedList());

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }
    /**
     * Builds the same bundle as doReqGetContentByChat, but from GameChatActivity parameters.
     */
    public void doReqGetContentByGameChat(
            final int requestCode,
            final GameChatActivity.DrawParams drawParams) {
        Intent intent = new Intent(activity, MultiSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(App.EXTRA_PARTY, drawParams.getExchange_party());
        bundle.putString(App.EXTRA_GROUP, drawParams.getExchange_guser());
        bundle.putString(App.EXTRA_USER, drawParams.getExchange_user());
        bundle.putString("draw.url", "http://draw-server.example:8080/draw/private");
        bundle.putString("draw.act", "team");
        bundle.putStringArray("draw.elements", drawParams.getElements());
        bundle.putString("draw.nickname", drawParams.getNickname());
        bundle.putString("draw.account", drawParams.getAccount());
        bundle.putString("draw.title", drawParams.getTitle());
        bundle.putBoolean("draw.feature_image", true);
        bundle.putBoolean("draw.feature_receiver", drawParams.getReceiver());
        bundle.putStringArray("draw.invited_list", drawParams.getInvitedList());

        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 写真が取得された後に処理を行う
     * @param data      ContentProviderから取得されたデータ
     * @param listener  終了イベントリスナー
     */
    @TargetApi(19)
    public void doGetImageResult(Intent data, GetImageResultListener listener) {


        Context context = activity.getApplicationContext();
        // No data URI means a camera return, or a cancelled pick.
        if (data == null || data.getData() == null) {
            // NOTE: カメラで撮影した場合は、事前に保管しておいたmSaveUriImageCaptureの
            //       ファイルパスからContentProvider(EXTERNAL_CONTENT_URI)のURIを探し出して渡す
            if (mSaveUriImageCapture != null) {
                getContentUriFromFileUri(
                        context,
                        mSaveUriImageCapture.getPath(),
                        PhotoHelper.MIME_TYPE_JPEG,
                        listener);
            } else {
                if (listener != null) {
                    // With neither a data URI nor a stored capture file, the listener receives
                    // null.
                    listener.onFinishedSingle(null);
                }
            }
            return;
        }

        // カメラ以外の、ギャラリー等からの選択の場合
        Uri contentUri = data.getData();

        // KITKATの場合、ContentResolverへの権限を保持
        String action = data.getAction();
        // A missing action is treated as ACTION_OPEN_DOCUMENT, so the persistable permission is
        // attempted when the result carries a persistable grant.
        if (action == null) {
            // also default value
            action = Intent.ACTION_OPEN_DOCUMENT;
        }
        // A persistable grant is taken only for a content URI on API 19 or later, and only when
        // the result offers FLAG_GRANT_PERSISTABLE_URI_PERMISSION. Without that flag,
        // takePersistableUriPermission would throw.
        if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
            if ("content".equals(contentUri.getScheme())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                // Keeps only the read and write bits that were actually granted. For example,
                // flags with read plus persistable give read access only.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(contentUri, takeFlags);
            }
        }

        // 画像取得終了処理
        if (listener != null) {
            // For a multi-select result, is_multiple must come with a paths list. Each path
            // becomes a file URI in the same order.
            if (data.getExtras() != null && data.getExtras().getBoolean("is_multiple")) {
                ArrayList<String> pathList = data.getExtras().getStringArrayList("paths");

                List<Uri> uriList = new ArrayList<>();
                for (String path : pathList) {
                    uriList.add(Uri.fromFile(new File(path)));
                }
                listener.onFinishedMultiple(uriList);
            } else {
                // A single pick passes the data URI through unchanged.
                listener.onFinishedSingle(contentUri);
            }
        }
    }

    /**
     * 一時ファイルの消去を行う
     */
    public void doCleanupImageCapture() {
        Context context = activity.getApplicationContext();

        // for ImageCapture
        if (mSaveUriImageCapture != null) {
            // The MediaStore row is removed only after the file is gone, so a file that fails to
            // delete keeps its row.
            String filePath = mSaveUriImageCapture.getPath();
            File f = new File(filePath);
            // ファイルが存在しないか削除できた場合のみ対応レコードを消す
            if (!f.exists() || f.delete()) {
                // イメージプロバイダをスキャンして対応レコードを消す
                String[] cols = {MediaStore.Images.Media._ID};
                String[] param = {filePath};
                Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, MediaStore.Images.Media.DATA + " = ?", param, null);
                if (c != null) {
                    if(c.moveToFirst()) {
                        int idColumnIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
                        long id = c.getLong(idColumnIndex);
                        Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
                        context.getContentResolver().delete(uri, null, null);
                    }
                    if(!c.isClosed()){
                        c.close();
                    }
                }
            }
            // The stored URI is reset even when deletion failed, so a later cleanup will not retry
            // that file.
            mSaveUriImageCapture = null;
        }
    }

    /**
     * 一時ファイルuriを取得する
     * @return    一時ファイルのuri
     */
    public Uri getSaveUriImageCapture() {
        return mSaveUriImageCapture;
    }

    /**
     * 一時ファイルuriを指定する
     * @param uri    一時ファイルのuri
     */
    public void setSaveUriImageCapture(Uri uri) {
        mSaveUriImageCapture = uri;
    }

    public void doReqCrop(int requestCode, Uri uri) {
        // A null source URI shows the not-available toast and starts nothing.
        if (uri == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.com_notAvailableInThisDevice, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        // Inserts an empty image row to receive the crop output. Its URI is kept for
        // doGetCropResult and is null if the insert fails.
        mSaveUriCrop = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.setDataAndType(Util.parseKitkat(activity.getApplicationContext(), uri), "image/*");
        // Requests a 200 by 200 square output with scaling. return-data also asks for the bitmap
        // in the result extras.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUriCrop);
        intent.putExtra("return-data", true);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the crop action, the user sees a toast instead of an
            // exception.
            Toast.makeText(activity.getApplicationContext(), R.string.com_notAvailableInThisDevice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * トリミング後の写真を取得する
     * @param data   取得データ
     * @return  取得した写真
     */
    public Bitmap doGetCropResult(Intent data) {
        Bitmap bmp = null;

        if (data != null && data.getExtras() != null) {
            // The bitmap returned inline in the data extra is used first.
            bmp = (Bitmap) data.getExtras().getParcelable("data");
        }
        // Otherwise the image is decoded from the output row inserted by doReqCrop.
        if (bmp == null && mSaveUriCrop != null) {
            InputStream in = null;
            try {
                in = activity.getContentResolver().openInputStream(mSaveUriCrop);
                bmp = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                // A missing output stream leaves bmp null.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Null when neither the inline bitmap nor the output URI gave an image.
        return bmp;
    }
}
