/*
 * Holds at most one Bitmap shown in an ImageView and converts it to compressed bytes or Base64
 * text. setPhoto stores and displays a usable bitmap. clearPhoto recycles the stored bitmap and
 * shows the placeholder resource. The data getters compress whatever bitmap is currently stored. A
 * bitmap handed to setPhoto is later recycled by clearPhoto, so callers should not keep drawing it
 * after clearing.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * 写真ファイル共通処理クラス
 */
public class PhotoHelper {
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_PNG = "image/png";

    /**
     * View that shows either the stored bitmap or the placeholder.
     */
    private ImageView mView;
    /**
     * Current photo; null means no photo is set.
     */
    private Bitmap mBitmap;
    /**
     * Drawable resource shown when no photo is set.
     */
    private int mEmptyResId;

    /**
     * Constructor
     * @param view          ImageViewのインスタンス
     * @param emptyResId    未設定時の画像リソースID
     */
    public PhotoHelper(ImageView view, int emptyResId) {
        mView = view;
        mEmptyResId = emptyResId;
    }

    /**
     * 写真を設定する
     * @param bmp   Bitmapインスタンス
     */
    public void setPhoto(Bitmap bmp) {

        // A null or already recycled bitmap is handled the same as clearing the photo.
        if (bmp == null || bmp.isRecycled()) {
            clearPhoto();
        } else {
            mBitmap = bmp;
            mView.setImageBitmap(mBitmap);
            mView.postInvalidate();
        }
    }

    /**
     * 写真をクリアする
     */
    public void clearPhoto() {
        // The view drops its drawable before the recycle, so it never holds a recycled bitmap.
        mView.setImageDrawable(null);
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
        mView.setImageResource(mEmptyResId);
        mView.postInvalidate();
    }

    /**
     * 写真が未設定かどうかを判別する
     * @return true/false
     */
    public boolean isEmptyPhoto() {
        // Checks only the stored field, not what the view currently displays.
        return (mBitmap == null);
    }

    /**
     * 写真のバイナリデータを取得する
     * @param compressFormat    圧縮フォーマット
     * @return  写真のデータ
     */
    public byte[] getPhotoData(Bitmap.CompressFormat compressFormat) {
        if (mBitmap != null && !mBitmap.isRecycled()) {

            // 圧縮クオリティを指定してバイナリデータに変換します。
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Quality is 60 on a 0 to 100 scale. PNG is lossless and ignores this value.
            if (mBitmap.compress(compressFormat, 60, baos)) {
                return baos.toByteArray();
            }
        }

        // Null when there is no usable bitmap or compression fails.
        return null;
    }

    /**
     * シリアライズされた写真データを取得する
     * @param compressFormat    圧縮フォーマット
     * @return シリアライズされた写真データ（写真未設定時は空文字）
     */
    public String getSerializedPhoto(Bitmap.CompressFormat compressFormat) {
        byte[] data = getPhotoData(compressFormat);
        if (data != null && data.length > 0) {
            // Base64.DEFAULT wraps the output with line breaks. An empty or missing result becomes
            // the empty string instead.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } else {
            return "";
        }
    }

    /**
     * 写真ファイルのMIMEタイプを取得する
     * @param compressFormat    圧縮フォーマット
     * @return  MIMEタイプ
     */
    public static String getMimeType(Bitmap.CompressFormat compressFormat) {
        String mimeType;
        switch (compressFormat) {
            case PNG:
                mimeType = MIME_TYPE_PNG;
                break;
            case JPEG:
                mimeType = MIME_TYPE_JPEG;
                break;
            default:
                // Any format other than PNG and JPEG maps to the empty string.
                mimeType = "";
                break;
        }
        return mimeType;
    }
}
