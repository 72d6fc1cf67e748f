/*
 * Handles runtime permissions and external-storage media files for camera and gallery work.
 * requestPermissions runs the action at once when checkPermissions finds every permission granted.
 * Otherwise it subscribes to an RxPermission request and keeps that subscription in the shared
 * compositeDisposable, clearing it when the action runs so that later emissions are ignored. The
 * static helpers check that external storage is mounted, build timestamped IMG/VID file URIs under
 * DCIM/Camera, turn files into FileProvider content URIs, and map a file path to a MediaStore
 * image URI, starting a media scan when no row exists. Failures show a toast and return null or
 * false instead of throwing.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.renvetro.ss.teamnote_chatt.R;
import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MediaManager {
    @NonNull
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Context used by the permission callback to load the prompt string and show its toast.
     */
    Context mContext;

    /** リアクティブパーミッションを通すためのクラス */
    private RxPermission rxPermission;

    /** 写真の一時保存先URI  */
    Uri mSaveUriImageCapture;
    /** トリミング後の写真の一時保存先URI  */
    Uri mSaveUriCrop;
    /** ビデオの一時保存先URI  */
    Uri mSaveUriVideoCapture;

    /**
     * Constructor
     * @param context   コンテキスト
     */
    public MediaManager(Context context) {
        mContext = context;
        // RealRxPermission needs the Application, so the application context is cast to it.
        rxPermission = RealRxPermission.getInstance((Application) context.getApplicationContext());
    }

    /** ストレージアクセス権を要求する */
    public void requestStorageAccess(Runnable action) {
        // Asks only for WRITE_EXTERNAL_STORAGE.
        requestPermissions(action, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 指定のPermissionを要求する
     * @param action
     * @param permissions
     */
    @SuppressLint("CheckResult")
    public void requestPermissions(
            final Runnable action,
            final String... permissions) {
        // Fast path: no dialog is shown, and the action runs synchronously on the calling thread
        // before this method returns.
        if(checkPermissions(permissions)) {
            action.run();
        } else {
            // requestEach emits one Permission per requested name, so this consumer can run
            // several times. Each time it rechecks the whole set rather than the single emitted
            // result, so the action waits for the last grant.
            Consumer permissionConsumer = new Consumer<Permission>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull Permission permission) throws Exception {
                    // すでに購読が解除済みの場合は処理を実行しない
                    if (compositeDisposable.size() == 0) {
                        return;
                    }

                    if (checkPermissions(permissions)) {
                        // Clearing disposes the subscription and empties the set, so the size
                        // check above drops any emissions still pending for this request.
                        compositeDisposable.clear();
                        action.run();
                    } else {
                        // Shown for each emission while any permission is still missing, so one
                        // request can produce more than one toast.
                        String message = mContext.getString(R.string.request_permission);
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // While this subscription is pending, the set is non-empty, which the size check in
            // the consumer relies on.
            compositeDisposable.add(rxPermission.requestEach(permissions)
                    .subscribe(permissionConsumer));
        }
    }

    /**
     * 指定のPermissionが全て許可されているかどうかを確認する
     * @param permissions
     * @return true/false
     */
    public boolean checkPermissions(String... permissions) {
        // An empty permission list returns true, so requestPermissions then runs the action
        // immediately.
        for (String p : permissions) {
            if (!rxPermission.isGranted(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 指定ファイルのFileProvider経由のcontent URIを生成する
     * @param context   コンテキスト
     * @param file      ファイル
     * @return content URI
     * @throws IllegalArgumentException
     */
    public static Uri getUriForFile(Context context, @NonNull File file) {
        // The authority string must match the provider declared for the app, and FileProvider
        // throws IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context,
                "com.renvetro.ss.teamnote_chatt.FileProvider",
                file);
    }

    /**
     * 一時保存された画像ファイルのuri を生成する
     * @param context   コンテキスト
     * @return 一時保存先
     */
    static Uri genTempImageFileUri(Context context) {
        Date dateTime = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, and the name has second resolution. Two captures in the
        // same second therefore get the same name, and genTempMediaFileUri rejects the second one.
        DateFormat df = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        String fileName = df.format(dateTime) + ".jpg";
        return genTempMediaFileUri(context, fileName);
    }

    /**
     * 一時保存された動画ファイルのuri を生成する
     * @param context   コンテキスト
     * @return 一時保存先
     */
    static Uri genTempVideoFileUri(Context context) {
        Date dateTime = new Date(System.currentTimeMillis());
        // The name is built the same way as for images, with a literal VID prefix and an .mp4
        // extension.
        DateFormat df = new SimpleDateFormat("'VID'_yyyyMMdd_HHmmss");
        String fileName = df.format(dateTime) + ".mp4";
        return genTempMediaFileUri(context, fileName);
    }

    /**
     * DCIM/Camera 配下のファイルのuri を生成する
     * @param context   コンテキスト
     * @param fileName  ファイル名
     * @return ファイルのuri（失敗時はnull）
     */
    private static Uri genTempMediaFileUri(Context context, String fileName) {
        // Uses the shared public DCIM/Camera folder rather than an app-private directory.
        File mediaFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!mediaFileDir.exists()) {
            // If the folder cannot be created, the user sees a toast naming the path and the
            // method returns null. Callers treat null as a reason to stop.
            if (!mediaFileDir.mkdirs()) {
                String msg = context.getString(R.string.com_failedToMakeDirectoryOnExternalStorage, mediaFileDir.getPath());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        File mediaFile = new File(mediaFileDir, fileName);
        // An existing file is never overwritten: a name collision gives a toast and a null result.
        if (mediaFile.exists()) {
            String msg = context.getString(R.string.com_fileAlreadyExists, mediaFile.getParent());
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return null;
        }
        return Uri.fromFile(mediaFile);
    }

    /**
     * マウントされているか否かをチェックする
     * @param context   コンテキスト
     * @return true/false
     */
    static boolean checkExternalStorage(Context context) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes, so read-only mounted storage is also rejected with a toast.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, context.getString(R.string.com_externalStorageNotMounted), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 指定ファイルパスからアプリが読み込み可能な形式のuri を取得する
     * 備考：「MediaStore.Images.Media.EXTERNAL_CONTENT_URI」から取得し、見つからない場合はメディアスキャンを行う
     * @param context   コンテキスト
     * @param filePath  ファイルパス
     * @param mimeType  ファイルのMIMEタイプ
     * @param listener  終了処理イベントリスナー
     */
    static void getContentUriFromFileUri(
            final Context context,
            final String filePath,
            final String mimeType,
            final PhotoManager.GetImageResultListener listener) {
        // 画像情報を取得
        Uri uri = null;
        String[] cols = {MediaStore.Images.Media._ID};
        String[] param = {filePath};
        // Looks up the image row whose DATA column equals the absolute path. If several rows
        // match, only the first is used.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, MediaStore.Images.Media.DATA + " = ?", param, null);
        if (c != null) {
            if(c.moveToFirst()) {
                int idColumnIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
                long id = c.getLong(idColumnIndex);
                // Builds EXTERNAL_CONTENT_URI/<id> from the row id.
                uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
            }
            // The cursor is closed whether or not a row was found.
            if(!c.isClosed()){
                c.close();
            }
        }
        if (uri != null) {
            // When a row is found, the listener gets the result synchronously, before this method
            // returns.
            listener.onFinishedSingle(uri);
        } else {
            // Otherwise the scanner indexes the file and reports back asynchronously. Its uri is
            // null when the scan fails, and the listener receives that null.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{ filePath },
                    new String[]{ mimeType },
                    new MediaScannerConnection.OnScanCompletedListener() {

                        public void onScanCompleted(String path, Uri uri) {
                            if (listener != null) {
                                listener.onFinishedSingle(uri);
                            }
                        }
                    });
        }
    }
}
