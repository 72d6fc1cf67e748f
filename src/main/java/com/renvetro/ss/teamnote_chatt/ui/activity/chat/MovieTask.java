/*
 * Uploads a file to, or downloads an image from, one server endpoint on a background thread while
 * a non-cancelable horizontal progress dialog is shown. In put mode the Uri is opened through
 * CtxUtil and sent as a multipart POST whose counting entity reports bytes written, and the JSON
 * reply is parsed into a MovieResult. In get mode a form POST carrying the file id is sent; a png,
 * gif or jpeg reply is streamed to a new file in external storage and registered with MediaStore.
 * Both modes publish (done, total) pairs that onProgressUpdate turns into a percentage, and
 * onPostExecute dismisses the dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvetro.ss.common.CountingMultipartEntity;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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

public class MovieTask
        extends AsyncTask<MovieParam, Long, MovieResult>
{

    /**
     * These are compared against MovieParam.mode and sent to the server. Any other mode skips both
     * branches, and doInBackground returns null.
     */
    public static final String MODE_PUT = "put";
    public static final String MODE_GET = "get";

    /**
     * The dialog and the fallback message are built on this context. Background work uses the
     * application context taken from it.
     */
    private Context mContext;
    private Context mAppContext;
    private CharSequence mMessage;
    private ProgressDialog mProgressDialog;
    /**
     * The total byte count that progress is measured against. It is written on the background
     * thread before any progress is published and read by the upload listener.
     */
    private Long mTotalBytes;

    /**
     * A null message falls back to the generic in-progress string resource.
     */
    public MovieTask(Context context, CharSequence message)
    {
        mContext = context;
        mAppContext = mContext.getApplicationContext();
        if (message == null)
        {
            mMessage = mContext.getString(R.string.com_inProgress);
        }
        else
        {
            mMessage = message;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Created on the UI thread before doInBackground runs. Both onProgressUpdate and
        // onPostExecute rely on it existing. A maximum of 100 makes the bar a percentage.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mMessage);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    @Override
    protected MovieResult doInBackground(MovieParam... movieParams)
    {
        // Only the first parameter is used; any further ones are ignored.
        final MovieParam movieParam = movieParams[0];
        final HttpClient movieClient = new DefaultHttpClient();
        // Both modes POST to this single endpoint; only the body differs.
        final HttpPost moviePost = new HttpPost(Api.toServer("https://files.example/api/001/movie.php"));

        MovieResult result = null;
        HttpEntity entity = null;
        final HttpParams httpParams = movieClient.getParams();
        // Allows 8 s to connect and 20 s between reads. A timeout surfaces as an IOException that
        // is caught below, which leaves the result null.
        HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        if (MODE_PUT.equals(movieParam.mode))
        {
            InputStream inputStream = null;
            String mimeType = null;

            Uri movieUri = movieParam.file;
            mimeType = CtxUtil.getMimeType(mAppContext, movieUri);
            // If no mime type can be determined, null is returned at once and no request is sent.
            if (TextUtils.isEmpty(mimeType))
            {
                return null;
            }
            // Image files are opened through openImageStream, and the text placed in the builder
            // then replaces the mime type found above. Other files are opened unchanged.
            final boolean isImageFile = !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/");
            if (isImageFile)
            {
                StringBuilder resultOfMimeType = new StringBuilder();
                inputStream = CtxUtil.openImageStream(mAppContext, movieUri, 640, 640, resultOfMimeType);
                mimeType = resultOfMimeType.toString();
            }
            else
            {
                inputStream = CtxUtil.openInputStraem(mAppContext, movieUri);
            }

            if (inputStream != null)
            {
                try
                {
                    // available() is used as the file size. When it reports 0, the upload is
                    // skipped and the result stays null.
                    long filesize = inputStream.available();
                    if (filesize > 0)
                    {
                        final String filename = CtxUtil.getFileName(mAppContext, movieUri);

                        try
                        {
                            // The counting entity calls this as bytes are written. Each count is
                            // published against mTotalBytes, which is assigned before execute
                            // starts writing.
                            CountingMultipartEntity.ProgressListener progressListener = new CountingMultipartEntity.ProgressListener()
                            {
                                @Override
                                public void transferred(long num)
                                {
                                    MovieTask.this.publishProgress(num, mTotalBytes);
                                }
                            };
                            CountingMultipartEntity multipartEntity = new CountingMultipartEntity(progressListener);
                            multipartEntity.addPart("username", new StringBody(movieParam.username));
                            multipartEntity.addPart("password", new StringBody(movieParam.password));
                            multipartEntity.addPart("mode", new StringBody(movieParam.mode));
                            final long _filesize = filesize;
                            // The file part reports the size measured above instead of an unknown
                            // length. Without this, the entity total computed next would not be a
                            // usable byte count.
                            multipartEntity.addPart("file", new InputStreamBody(inputStream, mimeType, filename)
                            {
                                @Override
                                public long getContentLength()
                                {
                                    return _filesize;
                                }
                            });
                            // The total covers the whole multipart body, including boundaries and
                            // the three text fields, not just the file bytes.
                            mTotalBytes = multipartEntity.getContentLength();
                            moviePost.setEntity(multipartEntity);
                            final HttpResponse execResult = movieClient.execute(moviePost);
                            final int statusCode = execResult.getStatusLine().getStatusCode();
                            // Only status 200 is parsed. Any other status gives a null result
                            // rather than an error MovieResult.
                            if (statusCode == HttpStatus.SC_OK)
                            {
                                final HttpEntity resultHttpEntity = execResult.getEntity();
                                final String response = EntityUtils.toString(resultHttpEntity, "utf-8");
                                Logger.dbg("dbg", response);
                                result = new MovieResult(response);
                            }
                            else
                            {
                                result = null;
                            }
                        }
                        catch (UnsupportedEncodingException e1)
                        {
                            e1.printStackTrace();
                        }
                        catch (ClientProtocolException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (inputStream != null)
                            {
                                try
                                {
                                    inputStream.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        result = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    CtxUtil.closeQuietly(inputStream);
                }
            }
        }
        else if (MODE_GET.equals(movieParam.mode))
        {
            // Get mode sends the credentials, mode and file id as a URL-encoded form.
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", movieParam.username));
            params.add(new BasicNameValuePair("password", movieParam.password));
            params.add(new BasicNameValuePair("mode", movieParam.mode));
            params.add(new BasicNameValuePair("fid", movieParam.fid));

            UrlEncodedFormEntity urlEncodedFormEntity = null;
            try
            {
                urlEncodedFormEntity = new UrlEncodedFormEntity(params);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            if (urlEncodedFormEntity != null)
            {
                // The total stays 0 until a response arrives, and onProgressUpdate ignores totals
                // of 0 or less.
                mTotalBytes = 0L;
                moviePost.setEntity(urlEncodedFormEntity);
                try
                {
                    final HttpResponse execResult = movieClient.execute(moviePost);
                    final int statusCode = execResult.getStatusLine().getStatusCode();
                    String extension = "";
                    switch (statusCode)
                    {
                    case HttpStatus.SC_OK:
                        entity = execResult.getEntity();
                        // A negative content length, meaning the length is unknown, later switches
                        // the dialog to indeterminate.
                        mTotalBytes = entity.getContentLength();
                        Header contentType = entity.getContentType();
                        String mimeType = "";
                        if ((contentType != null && !TextUtils.isEmpty(contentType.getValue())))
                        {
                            mimeType = contentType.getValue();
                        }
                        // Matching is exact against three image types. Any other or missing
                        // content type leaves extension empty and gives the
                        // "system/file/unsupported" error.
                        if ("image/png".equals(mimeType))
                        {
                            extension = "png";
                        }
                        else if ("image/gif".equals(mimeType))
                        {
                            extension = "gif";
                        }
                        else if ("image/jpeg".equals(mimeType))
                        {
                            extension = "jpg";
                        }

                        // Publishes the total before the first byte is read, so the dialog starts
                        // at 0% or becomes indeterminate.
                        publishProgress(0L, mTotalBytes);

                        if (!TextUtils.isEmpty(extension))
                        {
                            // Files go into a teamnote folder at the root of external storage.
                            // mkdir creates the folder if it is missing, and its result is not
                            // checked.
                            final String savePathStr = Environment.getExternalStorageDirectory().getPath() + "/teamnote";
                            InputStream is = null;
                            BufferedInputStream bis = null;
                            BufferedOutputStream bos = null;
                            File savePath = new File(savePathStr);
                            // The name is the current time in milliseconds plus the extension,
                            // such as 123456789.png.
                            String savefilename = String.format("%d.%s", System.currentTimeMillis(), extension);
                            savePath.mkdir();
                            File saveFile = new File(savePath, savefilename);
                            try
                            {
                                is = entity.getContent();
                                bis = new BufferedInputStream(is, 10240);
                                bos = new BufferedOutputStream(new FileOutputStream(saveFile, false), 10240);
                                byte[] buf = new byte[10240];
                                int len = -1;
                                long readTotalBytes = 0;
                                // Copies in 10240-byte chunks and publishes the running total
                                // after each chunk. A 25600-byte body gives updates at 10240,
                                // 20480 and 25600.
                                while (-1 != (len = bis.read(buf)))
                                {
                                    bos.write(buf, 0, len);
                                    readTotalBytes += len;
                                    publishProgress(readTotalBytes, mTotalBytes);
                                }
                                bos.flush();
                                bos.close();
                                bis.close();
                                if (is != null)
                                {
                                    is.close();
                                }

                                // The saved file is inserted into MediaStore's external images
                                // table with its mime type, path and name. The Uri returned by
                                // that insert becomes result.file.
                                if (saveFile.exists())
                                {
                                    final ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                    values.put(MediaStore.Images.Media.DATA, saveFile.getCanonicalPath());
                                    values.put(MediaStore.Images.Media.TITLE, savefilename);
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, savefilename);
                                    final Uri outUri = mAppContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    result = new MovieResult();
                                    result.status = "ok";
                                    result.mode = MODE_GET;
                                    result.file = outUri;
                                }
                                else
                                {
                                    // If the file is absent after the copy, the caller gets a
                                    // save-failed error instead of a Uri.
                                    result = new MovieResult();
                                    result.status = "error";
                                    result.detail = "system/file/save_failed";
                                }
                            }
                            catch (IOException e1)
                            {
                                e1.printStackTrace();
                            }
                            finally
                            {
                                // Closes whatever is still open. This also covers paths where the
                                // copy threw before the close calls above were reached.
                                try
                                {
                                    if (bos != null)
                                    {
                                        bos.flush();
                                        bos.close();
                                    }
                                    if (bis != null)
                                    {
                                        bis.close();
                                    }
                                    if (is != null)
                                    {
                                        is.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            result = new MovieResult();
                            result.status = "error";
                            result.detail = "system/file/unsupported";
                        }
                        break;
                    // A 404 gives a not-found error result. Any status other than 200 or 404
                    // leaves the result null.
                    case HttpStatus.SC_NOT_FOUND:
                        result = new MovieResult();
                        result.status = "error";
                        result.detail = "system/file/not_found";
                        break;
                    default:
                        break;
                    }
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Releases the client's connections on every path that reaches here. The early return for
        // a missing mime type does not reach this line.
        movieClient.getConnectionManager().shutdown();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(Long... values)
    {
        super.onProgressUpdate(values);
        // A negative total makes the bar indeterminate. A total of 0 or less then skips the
        // percentage update.
        mProgressDialog.setIndeterminate(values[1] < 0);
        if (values[1] <= 0)
        {
            return;
        }
        // Gives the percentage of bytes done; 5120 of 20480 bytes gives 25.
        int progress = (int) (values[0] * 100.0 / values[1]);
        mProgressDialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(MovieResult result)
    {
        super.onPostExecute(result);
        // Dismisses the dialog whether the result is null or not; the result itself is not
        // inspected here.
        mProgressDialog.dismiss();
    }

}
