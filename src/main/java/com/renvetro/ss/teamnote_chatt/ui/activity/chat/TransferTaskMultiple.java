/*
 * Uploads or downloads a batch of files one at a time against a single transfer endpoint, off the
 * UI thread, while a horizontal progress dialog advances one step per finished item. For each item
 * it first builds an optional thumbnail from the item's file. A put item posts the credentials and
 * the file's stream as multipart. A get item posts the credentials and an id as a form, saves an
 * image reply under external storage and registers it in the media store. The dialog is shown in
 * onPreExecute and dismissed in onPostExecute or onCancelled; its Cancel button stops the batch
 * before the next item.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renvetro.ss.common.CountingMultipartEntity;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Input is a list of items, each published progress value is one item's result, and the final
 * value is the last item's result.
 */
public class TransferTaskMultiple extends AsyncTask<List<TransferParam>, TransferResultMultiple, TransferResultMultiple> {
    public static final String MODE_GET = "get";
    public static final String MODE_PUT = "put";
    /**
     * Kept for the dialog's window and for the destroyed or finishing check before dismissing. The
     * application context is used for content and file access.
     */
    private Activity mActivity;
    private CharSequence mMessage;
    private Context mContext;
    private Context mAppContext;
    /**
     * Set for each item: the multipart length for put, or the response length for get. It is -1
     * when that length is unknown.
     */
    private Long mTotalBytes;
    /**
     * The dialog's maximum. Progress rises by exactly one per published item, so passing the item
     * count makes the bar full after the last item.
     */
    private int max;

    private ProgressDialog mProgressDialog;

    public TransferTaskMultiple(Activity activity, CharSequence msg, int max) {
        mActivity = activity;
        mContext = activity;
        mAppContext = mActivity.getApplicationContext();
        mMessage = msg;
        // A null message falls back to the generic in-progress string.
        if (mMessage == null) {
            mMessage = mContext.getString(R.string.com_inProgress);
        }

        this.max = max;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mMessage);
        // Not cancelable, so the back key cannot dismiss the dialog while the batch runs. Only the
        // negative button stops it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(max);
        mProgressDialog.setProgress(0);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "中止", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) sets the flag that is checked at the start of each item. Once
                // cancelled, AsyncTask calls onCancelled instead of onPostExecute, and that method
                // dismisses the dialog.
                cancel(true);
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected TransferResultMultiple doInBackground(List<TransferParam>... params) {
        // result is reset for each item. An item that sets nothing (zero size, non-200 status
        // other than 404, caught GET error) publishes and returns null.
        TransferResultMultiple result = null;

        // Only the first list passed to execute is processed. An empty list publishes nothing and
        // returns null.
        for (TransferParam param : params[0]) {
            result = null;

            // Cancellation is checked only between items, so an item already in progress runs on
            // until it finishes or fails.
            if (isCancelled()) {
                return null;
            }

            Log.d("debug", "params = " + param.fid + " : " + param.file + " : " + param.username);

            // Computed before the mode branch. It is null unless the file is a PNG or JPEG that
            // can be decoded.
            String thumb = getThumbBase64(param.file);

            // A fresh client per item, shut down at the end of the loop body, so no connection is
            // carried over to the next item.
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(Api.toServer("https://chat-service.example/api/001/transfer.php"));
            // httpClient設定
            HttpParams httpParams = client.getParams();
            // ConnectionTimeout 接続タイムアウト
            HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
            // SoTimeout ソケットタイムアウト
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            // A file whose MIME type is empty or null, or whose stream cannot be opened, leaves
            // result null. The item is then only counted in progress.
            if (MODE_PUT.equals(param.mode)) {
                Uri fileUri = param.file;
                String mimeType = CtxUtil.getMimeType(mAppContext, fileUri);
                if (!TextUtils.isEmpty(mimeType)) {
                    InputStream isFile = null;
                    // Both branches open the stream the same way. For images, only the part's
                    // declared content type differs: it is the empty builder's string.
                    if (mimeType.startsWith("image/")) {
                        // 画像の場合、送信するMIMETypeは空になる
                        StringBuilder mimeTypeBuilder = new StringBuilder();
                        isFile = CtxUtil.openInputStraem(mAppContext, fileUri);
                        mimeType = mimeTypeBuilder.toString();
                    } else {
                        isFile = CtxUtil.openInputStraem(mAppContext, fileUri);
                    }

                    if (isFile != null) {
                        long filesize = 0;

                        try {
                            // The size is the file's length from its descriptor, not available(),
                            // which counts only what a provider's stream holds so far; it is -1
                            // (unknown) for a stream the provider writes as it goes. An empty file,
                            // or a descriptor that cannot be opened, skips the item without a
                            // request, but progress still advances below.
                            AssetFileDescriptor descriptor = mAppContext.getContentResolver().openAssetFileDescriptor(fileUri, "r");
                            filesize = descriptor.getLength();
                            descriptor.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (filesize != 0) {
                            // A final copy is needed because the anonymous InputStreamBody below
                            // captures it.
                            final long _filesize = filesize;

                            String name = CtxUtil.getFileName(mAppContext, fileUri);

                            try {
                                // The listener ignores byte counts, so the dialog moves per item,
                                // not per byte.
                                CountingMultipartEntity multi
                                        = new CountingMultipartEntity(new CountingMultipartEntity.ProgressListener() {
                                    @Override
                                    public void transferred(long num) {
                                    }
                                });

                                // Parts are sent in this order: username, password, mode, then the
                                // file with its display name.
                                multi.addPart("username", new StringBody(param.username));
                                multi.addPart("password", new StringBody(param.password));
                                multi.addPart("mode", new StringBody(param.mode));
                                // A known length makes the multipart entity's total length
                                // computable before sending; -1 leaves it unknown and the body is
                                // sent chunked.
                                multi.addPart("file", new InputStreamBody(isFile, mimeType, name) {
                                    @Override
                                    public long getContentLength() {
                                        return _filesize;
                                    }
                                });

                                mTotalBytes = multi.getContentLength();
                                request.setEntity(multi);

                                HttpResponse response = client.execute(request);

                                // Only a 200 reply builds a result from the body text. Any other
                                // status leaves result null, and the loop continues.
                                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                    HttpEntity entity = response.getEntity();
                                    String string = EntityUtils.toString(entity, "utf-8");
                                    Logger.dbg("dbg", string);
                                    result = new TransferResultMultiple(string);
                                    result.thumbBase64 = thumb;
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Unlike get, any put failure ends the whole batch. It publishes
                                // once more for this item and returns null, so the remaining items
                                // are skipped and onPostExecute receives null.
                                e.printStackTrace();
                                publishProgress((TransferResultMultiple) null);
                                return null;
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                                publishProgress((TransferResultMultiple) null);
                                return null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                publishProgress((TransferResultMultiple) null);
                                return null;
                            } finally {
                                // The finally block runs even on the returns above, so the
                                // connection and the file stream are always released. A failure to
                                // close the stream ends the batch the same way, even after a 200
                                // reply.
                                client.getConnectionManager().shutdown();
                                if (isFile != null) {

                                    try {
                                        isFile.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        publishProgress((TransferResultMultiple) null);
                                        return null;
                                    }
                                }
                            }
                        } else {
                            // An item of length zero is skipped without a request, but its opened
                            // stream must still be closed.
                            CtxUtil.closeQuietly(isFile);
                        }
                    }
                }

            } else if (MODE_GET.equals(param.mode)) {
                // Get sends the same credentials and mode as put, plus the file id in fid.
                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("username", param.username));
                nvps.add(new BasicNameValuePair("password", param.password));
                nvps.add(new BasicNameValuePair("mode", param.mode));
                nvps.add(new BasicNameValuePair("fid", param.fid));

                UrlEncodedFormEntity formEntity = null;
                try {

                    formEntity = new UrlEncodedFormEntity(nvps);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // If the form cannot be encoded, the item is skipped with a null result.
                if (formEntity != null) {
                    mTotalBytes = 0L;
                    request.setEntity(formEntity);
                    HttpResponse response;
                    try {
                        response = client.execute(request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == HttpStatus.SC_OK) {
                            String ext = "";

                            HttpEntity entity = response.getEntity();
                            // The response's own length replaces the 0 set above. It is -1 for a
                            // chunked or unsized reply.
                            mTotalBytes = entity.getContentLength();

                            // レスポンスのContent-TypeからMIMETypeを取得
                            String mimeType = null;
                            Header contentType = entity.getContentType();
                            // A missing or blank Content-Type becomes "", which matches no
                            // extension below and yields the unsupported error.
                            if (contentType != null && !TextUtils.isEmpty(contentType.getValue())) {
                                mimeType = contentType.getValue();
                            } else {
                                mimeType = "";
                            }

                            // MIMETypeから拡張子を決定
                            if ("image/png".equals(mimeType)) {
                                ext = "png";
                            } else if ("image/gif".equals(mimeType)) {
                                ext = "gif";
                            } else if ("image/jpeg".equals(mimeType)) {
                                ext = "jpg";
                            }

                            // 拡張子が取得できなかった場合はエラーにする
                            if (!TextUtils.isEmpty(ext)) {
                                // SDカードのteamnoteフォルダに画像ファイルを作成
                                String folderPath = Environment.getExternalStorageDirectory().getPath() + "/teamnote";
                                // Named by the current time in milliseconds plus the extension,
                                // for example 12345.jpg.
                                String fileName = String.format("%d.%s", System.currentTimeMillis(), ext);
                                File folder = new File(folderPath);
                                // mkdir creates only the last folder and returns false when it
                                // already exists. If the folder cannot be made, opening the output
                                // file throws, which the catch below turns into a null result.
                                folder.mkdir();
                                File imageFile = new File(folderPath, fileName);

                                InputStream inputStream = null;
                                BufferedInputStream bufIs = null;
                                BufferedOutputStream bufOs = null;
                                try {
                                    // InputStream
                                    inputStream = entity.getContent();
                                    bufIs = new BufferedInputStream(inputStream, 10240);
                                    // OutputStream
                                    bufOs = new BufferedOutputStream(new FileOutputStream(imageFile, false), 10240);

                                    // ダウンロード本処理
                                    int readByte = -1;
                                    byte[] buffer = new byte[10240];
                                    // Copies in 10 KB chunks until read returns -1 at the end of
                                    // the body.
                                    while (true) {
                                        readByte = bufIs.read(buffer);
                                        if (-1 == readByte) {
                                            break;
                                        }
                                        bufOs.write(buffer, 0, readByte);
                                    }
                                    bufOs.flush();

                                    // Each stream is closed and then nulled here, so the finally
                                    // block only closes what an exception left open.
                                    if (bufOs != null) {
                                        bufOs.close();
                                        bufOs = null;
                                    }
                                    if (bufIs != null) {
                                        bufIs.close();
                                        bufIs = null;
                                    }
                                    if (inputStream != null) {
                                        inputStream.close();
                                        inputStream = null;
                                    }
                                } finally {
                                    // Reached with non-null streams only after an exception. A
                                    // failure while closing here replaces the original exception,
                                    // and the outer catch handles it.
                                    if (bufOs != null) {
                                        bufOs.flush();
                                        bufOs.close();
                                    }
                                    if (bufIs != null) {
                                        bufIs.close();
                                    }
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                }

                                // 保存した画像をメディアストアに登録
                                if (imageFile.exists()) {
                                    ContentValues content = new ContentValues();
                                    content.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                    // The media store row points at the saved file's canonical
                                    // path, with the file name as both title and display name.
                                    content.put(MediaStore.Images.Media.DATA, imageFile.getCanonicalPath());
                                    content.put(MediaStore.Images.Media.TITLE, fileName);
                                    content.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                                    ContentResolver contentResolver = mAppContext.getContentResolver();
                                    // The content URI returned by insert becomes the result's
                                    // file. It may be null if the insert is refused.
                                    Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);

                                    result = new TransferResultMultiple();
                                    result.status = "ok";
                                    result.mode = MODE_GET;
                                    result.file = uri;
                                    result.thumbBase64 = thumb;
                                } else {
                                    // ファイルの作成に失敗
                                    result = new TransferResultMultiple();
                                    result.status = "error";
                                    result.detail = "system/file/save_failed";
                                }
                            } else {
                                // 画像以外のダウンロードは未対応にする
                                result = new TransferResultMultiple();
                                result.status = "error";
                                result.detail = "system/file/unsupported";
                            }

                        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                            result = new TransferResultMultiple();
                            result.status = "error";
                            result.detail = "system/file/not_found";
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            client.getConnectionManager().shutdown();
            // Published once per item, whatever the outcome, so every completed item advances the
            // dialog by exactly one.
            publishProgress(result);
        }
        // Only the last item's result reaches onPostExecute. Earlier results are visible only
        // through progress updates.
        return result;
    }

    /**
     * 画像から指定サイズにリサイズ＆圧縮してBase64を返す
     */
    public static String getThumb(Bitmap bitmap, int px) {
        // Stays "" when the bitmap is null, scaling fails or compression fails.
        String base64 = "";

        if (bitmap != null) {
            // リサイズ
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The longer edge is scaled to px and the shorter one keeps the ratio. For 800x600
            // with px 200: width 200, height (int)(200*600/800)=150. A square image takes the
            // width branch. Images smaller than px are scaled up.
            int maxEdge = Math.max(bmpWidth, bmpHeight);
            int dstWidth = px;
            int dstHeight = px;
            if (maxEdge == bmpWidth) {
                dstWidth = px;
                dstHeight = (int) ((float) px * bmpHeight / bmpWidth);
            } else if (maxEdge == bmpHeight) {
                dstHeight = px;
                dstWidth = (int) ((float) px * bmpWidth / bmpHeight);
            }
            // The filter flag true gives bilinear smoothing when resizing.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            if (resizedBitmap != null) {
                // 圧縮
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value 75 here.
                if (resizedBitmap.compress(Bitmap.CompressFormat.PNG, 75, baos)) {

                    // Base64エンコード
                    base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                }

                // If the requested size equals the source size, createScaledBitmap can return the
                // source bitmap itself, so this can also recycle the caller's bitmap.
                resizedBitmap.recycle();
            }
        }
        return base64;
    }

    /**
     * Returns a Base64 PNG whose longer edge is 200 px, or null when the file is not a PNG or
     * JPEG, cannot be opened or cannot be decoded.
     */
    private String getThumbBase64(Uri uri) {

        String thumbImg64 = "";
        String mimeType = CtxUtil.getMimeType(mAppContext, uri);

        if (!TextUtils.isEmpty(mimeType) && ("image/png".equals(mimeType) || "image/jpeg".equals(mimeType))) {
            // 指定サイズ以下の画像
            InputStream in = CtxUtil.openImageStream(mAppContext, uri, 100, 100, null);

            if (in != null) {
                // ビットマップにデコード
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                CtxUtil.closeQuietly(in);
                if (bitmap != null) {

                    // 画像の回転を考慮
                    int rotate = CtxUtil.getExifRotation(mAppContext, uri);
                    if (rotate != 0) {
                        Matrix mat = new Matrix();
                        mat.postRotate(rotate);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

                    }
                    // サムネイル作成
                    thumbImg64 = TransferTaskMultiple.getThumb(bitmap, 200);
                    bitmap.recycle();
                }
            }
        }

        // Turns the empty-string failure from getThumb into null, so a result carries either a
        // thumbnail or null, never "".
        if (TextUtils.isEmpty(thumbImg64)) {
            thumbImg64 = null;
        }

        return thumbImg64;
    }

    @Override
    protected void onProgressUpdate(TransferResultMultiple... values) {
        super.onProgressUpdate(values);
        // The published result is not inspected. A null result advances the bar just like a
        // successful one.
        mProgressDialog.setProgress(mProgressDialog.getProgress() + 1);
    }

    @Override
    protected void onPostExecute(TransferResultMultiple result) {
        super.onPostExecute(result);

        // The dialog is left alone when its activity is gone, since dismissing a dialog whose
        // window has been removed can throw. isDestroyed exists only from API 17, so older
        // versions check isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isFinishing())
            return;


        if (null != mProgressDialog) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Runs after cancel(true) in place of onPostExecute. It dismisses without the
        // activity-state check.
        if (null != mProgressDialog) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
