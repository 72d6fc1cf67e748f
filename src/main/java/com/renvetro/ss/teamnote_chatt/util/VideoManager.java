/*
 * Builds the intents for recording, picking and editing a video, and turns a video file into a
 * Base64 JPEG thumbnail string. The intent builders share mSavedVideoUri: the capture intent
 * clears it and the edit intent stores the URI being edited. The thumbnail path first decodes a
 * frame straight from the file. If that fails, it falls back to a MediaStore lookup matched by
 * file title. It then scales the bitmap to fit a square box and encodes it with
 * convertThumbnailToByteString.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.renvetro.ss.video.ExVideoEditActivity;

import java.io.ByteArrayOutputStream;

public class VideoManager extends MediaManager {

    // 保存されたビデオ
    private Uri mSavedVideoUri;

    public VideoManager(Context context) {
        super(context);
    }

    /**
     * ビデオ取得用のIntent作成
     */
    public Intent createIntentForVideoCapture() {
        // 外部ストレージへのアクセス可能チェック
        if (!checkExternalStorage(mContext)) {
            // Callers get null when external storage is not accessible and must check before
            // starting the intent.
            return null;
        }

        mSavedVideoUri = null;

        // Intent作成
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSavedVideoUri);
        // EXTRA_DURATION_LIMIT is given in seconds, so recordings are capped at 90 seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 90);

        return intent;
    }

    /**
     * ビデオ選択用のIntent作成
     */
    public Intent createIntentForVideoPick(int sdkVer) {

        // 外部ストレージへのアクセス可能チェック
        if (!checkExternalStorage(mContext)) {
            return null;
        }

        // Below KitKat the picker uses ACTION_GET_CONTENT; from KitKat on it uses
        // ACTION_OPEN_DOCUMENT. Both ask only for openable video/mp4 content.
        return (sdkVer < Build.VERSION_CODES.KITKAT) ? intentForVideoPick() : intentForVideoPickKitKat();
    }

    private Intent intentForVideoPick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");

        return intent;
    }

    private Intent intentForVideoPickKitKat() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/mp4");

        return intent;
    }

    /**
     * ビデオ加工用のIntent作成
     */
    public Intent createIntentForVideoEdit(final Uri videoUri, final int requestCode) {

        // Replaces whatever the capture intent left in the shared field with the video being
        // edited.
        mSavedVideoUri = videoUri;

        // Intent作成
        Intent intent = new Intent(mContext, ExVideoEditActivity.class);
        intent.setData(mSavedVideoUri);
        // The request code travels as an extra under "extra_key_request_code" for the edit screen
        // to read.
        intent.putExtra("extra_key_request_code", requestCode);

        return intent;
    }

    /**
     * 動画のサムネイルを写真にしてエンコードした文字列を生成する
     *
     * @param mp4Path MP4ファイルのフルパス
     * @return サムネイルImageのByte配列をBASE64エンコードした値
     */
    public String getVideoThumbnailData(final String mp4Path) {
        // Uses a 200-pixel bounding box by default.
        return getVideoThumbnailData(mp4Path, 200);
    }

    /**
     * 動画のサムネイルを写真にしてエンコードした文字列を生成する
     *
     * @param mp4Path           MP4ファイルのフルパス
     * @param thumbnailSizeDiff サムネイルの大きさ
     * @return サムネイルImageのByte配列をBASE64エンコードした値
     */
    public String getVideoThumbnailData(final String mp4Path, final int thumbnailSizeDiff) {
        // A frame is decoded directly from the file path first. Only if that returns null is the
        // internal-storage MediaStore index searched; the external content URI is not consulted
        // here.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mp4Path, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            bitmap = getVideoThumbnailInternalContent(mContext, mp4Path);
        }
        if (bitmap == null) {
            // No thumbnail from either source yields an empty string rather than null.
            return convertThumbnailToByteString(null);
        }
        // サムネイルの現在の幅・高さ
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int newWidth = thumbnailSizeDiff;
        int newHeight = thumbnailSizeDiff;
        // The longer side becomes thumbnailSizeDiff and the shorter side keeps the ratio. For
        // example, 640x480 with 200 takes the else branch: newHeight = 200*480/640 = 150, giving
        // 200x150. A 480x640 frame gives 150x200, and a square frame stays 200x200.
        if (w < h) {
            newWidth = (int) (thumbnailSizeDiff * (1.0f * w / h));
        }
        else {
            newHeight = (int)(thumbnailSizeDiff * (1.0f * h / w));
        }
        // OPTIONS_RECYCLE_INPUT recycles the source bitmap, so only the returned bitmap may be
        // used afterwards. Because the target keeps the aspect ratio, the centre crop removes
        // little beyond integer truncation.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return convertThumbnailToByteString(bitmap);
    }

    /**
     * サムネイルを写真にしてエンコードした文字列
     * @param thumbnail　サムネイル
     * @return　画像として扱う文字列
     */
    public String convertThumbnailToByteString(Bitmap thumbnail) {
        String thumbnailStr = "";
        if (thumbnail != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes at JPEG quality 100. Base64.DEFAULT inserts line breaks into the output, so
            // receivers must tolerate newlines.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            thumbnailStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        return thumbnailStr;
    }

    /**
     * サムネイルを抜き出す
     * @param mp4Path        MP4ファイルのフルパス
     */
    private static Bitmap getThumbnail(Context ctx, String mp4Path, Uri videoContentUri) {
        Bitmap bitmap = null;
        ContentResolver crThumb = ctx.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.MediaColumns.TITLE
        };

        Cursor c = crThumb.query(videoContentUri, projection, null, null, null);
        if (c != null) {
            // The match key is the file name without its extension, e.g. "/x/clip.mp4" gives
            // "clip". A path whose last "." is missing or comes before its last "/" makes
            // substring throw.
            String title = mp4Path.substring(mp4Path.lastIndexOf("/") + 1, mp4Path.lastIndexOf("."));
            // Rows are scanned in cursor order, and the first row whose TITLE equals the key wins,
            // so duplicate titles resolve to that row.
            while (c.moveToNext()) {
                if(title.equals(c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)))) {
                    long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
                    // The MINI thumbnail is tried first and MICRO is the fallback. Null is
                    // returned if neither exists or no row matches.
                    Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    if (curThumb == null) {
                        curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    }
                    bitmap = curThumb;
                    break;
                }
            }
            // The cursor is closed after the scan, including when the loop breaks early on a
            // match.
            c.close();
        }
        return bitmap;
    }

    public static Bitmap getVideoThumbnailInternalContent(Context ctx, String path) {
        return VideoManager.getThumbnail(ctx, path, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
    }

    /**
     * Same lookup as the internal variant, but against external-storage media.
     */
    public static Bitmap getVideoThumbnailExternalContent(Context ctx, String path) {
        return VideoManager.getThumbnail(ctx, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

}
