/*
 * Runs one file transfer against the chat server on a background thread while a modal progress
 * dialog shows percent progress. A "put" posts a multipart form with the credentials, the mode and
 * the file read through the content resolver, and wraps the UTF-8 response body in a
 * TransferResult. A "get" posts a URL-encoded form naming the file id, saves a PNG, GIF or JPEG
 * response under the external storage directory and registers it with the media store. The dialog
 * is created in onPreExecute, fed by publishProgress pairs of bytes done and total bytes, and
 * dismissed in onPostExecute. The dialog is dismissed whatever doInBackground returns, null
 * included.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * アップロード・ダウンロードタスク
 */
public class TransferTask extends AsyncTask<TransferParam, Long, TransferResult> {
	
	/** リクエスト: 取得 */
	public static final  String MODE_GET		= "get";
	
	/** リクエスト: 登録 */
	public static final  String MODE_PUT		= "put";
	
	/** アプリケーションコンテキスト */
	private Context mAppContext = null;
	
	/** プログレスダイアログ */
	private ProgressDialog mProgressDialog = null;
	
	/** メッセージ */
	private CharSequence mMessage = null;
	
	/** アクティビティコンテキスト */
	private Context mContext = null;
	
	/** 総バイト数 */
	private Long mTotalBytes = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param message メッセージ
	 */
	public TransferTask(Context context, CharSequence message) {
		// The activity context is kept for the dialog, which needs a window; content and media
		// store access goes through the application context instead.
		mContext = context;
		mAppContext = context.getApplicationContext();
		// A null message falls back to the generic in-progress string resource.
		mMessage = (message == null) ? mContext.getString(R.string.com_inProgress) : message;
	}
	
	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mMessage);
		
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// With a maximum of 100, the values passed to setProgress are percentages.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.show();
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected TransferResult doInBackground(TransferParam... params) {
		// Only the first parameter is used; any further ones are ignored.
		TransferParam param = params[0];
		
		HttpClient httpClient = new DefaultHttpClient();
		
		String url = "https://chat-service.example/api/001/transfer.php";
		
		HttpPost httpPost = new HttpPost(Api.toServer(url));
		
		HttpParams httpParams = httpClient.getParams();
		// The connection timeout is 8000 ms and the read timeout is 20000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		
		try {
		
		// リクエスト
		if (MODE_PUT.equals(param.mode)) {
			Uri uri = param.file;
			String mimeType = CtxUtil.getMimeType(mAppContext, uri);
			// A URI whose MIME type cannot be resolved returns null before any request is made.
			if (TextUtils.isEmpty(mimeType)) {
				return null;
			}
			InputStream inputStream = null;
			
			if (mimeType.startsWith("image/") && !mimeType.equals("image/gif")) {
				StringBuilder builder = new StringBuilder();
				inputStream = CtxUtil.openInputStraem(mAppContext, uri);
				mimeType = builder.toString();
			}
			else {
				inputStream = CtxUtil.openInputStraem(mAppContext, uri);
			}
			
			// A stream that cannot be opened returns null without sending anything.
			if (inputStream == null)
				return null;
			
			long fileSize = 0;
			try {
				// available() counts only what a provider's stream holds so far, so the length
				// comes from the file's descriptor: -1 (unknown) for a stream the provider writes
				// as it goes.
				AssetFileDescriptor descriptor = mAppContext.getContentResolver().openAssetFileDescriptor(uri, "r");
				fileSize = descriptor.getLength();
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// An empty file, or one whose descriptor cannot be opened, returns null without
			// sending anything.
			if (fileSize == 0) {
				return null;
			}
			
			// A final copy of the size, so the anonymous body below can capture it.
			final long fileSize_ = fileSize;
			
			String fileName = CtxUtil.getFileName(mAppContext, uri);
			
			TransferResult result = null;
			
			try {
				MultipartEntity multipartEntity = new CountingMultipartEntity(new CountingMultipartEntity.ProgressListener() {
					
					@Override
					public void transferred(long num) {
						// mTotalBytes is read when the callback fires, not when the listener is
						// created. It is assigned below before execute, so callbacks made while
						// the body is sent see the computed total.
						publishProgress(num, mTotalBytes);
					}
				});

				multipartEntity.addPart("username", new StringBody(param.username));
				multipartEntity.addPart("password", new StringBody(param.password));
				multipartEntity.addPart("mode",     new StringBody(param.mode));
				
				InputStreamBody inputStreamBody = new InputStreamBody(inputStream, mimeType, fileName) {

					@Override
					public long getContentLength() {
						// A known length lets the multipart entity compute a total for the progress
						// bar; -1 leaves the total unknown and the body is sent chunked.
						return fileSize_;
					}
					
				};
				
				multipartEntity.addPart("file", inputStreamBody);
				
				// The total is stored before execute starts writing the entity, which is when the
				// progress callbacks begin.
				mTotalBytes = multipartEntity.getContentLength();
				
				httpPost.setEntity(multipartEntity);
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				
				StatusLine statusLine = httpResponse.getStatusLine();
				
				// Only a 200 response produces a result; any other status, or a caught exception,
				// leaves result null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					String response = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
					Logger.dbg("dbg", response);
					
					result = new TransferResult(response);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}
		else if (MODE_GET.equals(param.mode)) {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", param.username));
			nameValuePairs.add(new BasicNameValuePair("password", param.password));
			nameValuePairs.add(new BasicNameValuePair("mode", param.mode));
			// "fid" identifies the file to fetch; the credentials and the mode are sent the same
			// way as in the upload.
			nameValuePairs.add(new BasicNameValuePair("fid", param.fid));
			
			UrlEncodedFormEntity urlEncodedFormEntity = null;
			
			try {
				urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (urlEncodedFormEntity != null) {
				// The total is reset to 0 until the response is known. Any progress value seen
				// with a total of 0 is skipped by onProgressUpdate.
				mTotalBytes = 0L;
				httpPost.setEntity(urlEncodedFormEntity);
				TransferResult result = null;
				
				try {
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					StatusLine statusLine = httpResponse.getStatusLine();
					
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = httpResponse.getEntity();
						// The server's content length, or -1 when the response does not declare
						// one. In that case the dialog turns indeterminate instead of showing a
						// percentage.
						mTotalBytes = entity.getContentLength();
						
						String contentType = null;
						String extension = "";
						Header header = entity.getContentType();
						if (header != null && !TextUtils.isEmpty(header.getValue()))
							contentType = header.getValue();
						else
							contentType = "";
						
						// Only these three image types are saved; the extension doubles as the
						// marker that the type is supported.
						if ("image/png".equals(contentType)) {
							extension = "png";
						}
						else if ("image/gif".equals(contentType)) {
							extension = "gif";
						}
						else if ("image/jpeg".equals(contentType)) {
							extension = "jpg";
						}
						
						// Sent before the support check, so the dialog shows 0% or the
						// indeterminate state as soon as headers arrive.
						publishProgress(0L, mTotalBytes);
						
						if (!TextUtils.isEmpty(extension)) {
							String dir = Environment.getExternalStorageDirectory().getPath() + "/teamnote";
							// The name is the current time in milliseconds plus the extension, so
							// an image/jpeg reply is saved as a .jpg file.
							String fileName = String.format("%d.%s", System.currentTimeMillis(), extension);
							// The result of mkdir is not checked. If the directory is missing, the
							// FileOutputStream below throws an IOException, which is caught
							// further down and leaves result null.
							new File(dir).mkdir();
							File dest = new File(dir, fileName);
							
							InputStream inputStream = null;
							BufferedInputStream bufferedInputStream = null;
							BufferedOutputStream bufferedOutputStream = null;
							try {
								inputStream = entity.getContent();
								bufferedInputStream = new BufferedInputStream(inputStream, 10240);
								// false truncates any existing file of the same name rather than
								// appending to it.
								bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dest, false), 10240);
								
								int n;
								byte[] buf = new byte[10240];
								long total = 0;
								
								while (-1 != (n = bufferedInputStream.read(buf))) {
									bufferedOutputStream.write(buf, 0, n);
									total += n;
									// For example, 2500 of 10000 bytes published here becomes 25%
									// in onProgressUpdate.
									publishProgress(total, mTotalBytes);
								}
							}
							finally {
								if (bufferedOutputStream != null) {
									bufferedOutputStream.flush();
									bufferedOutputStream.close();
								}
								if (bufferedInputStream != null) {
									bufferedInputStream.close();
								}
								if (inputStream != null) {
									inputStream.close();
								}
							}
							
							if (dest.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.MIME_TYPE, contentType);
								// The absolute path is stored as the media entry's data column, so
								// the gallery entry points at the saved file.
								values.put(MediaStore.Images.Media.DATA, dest.getCanonicalPath());
								values.put(MediaStore.Images.Media.TITLE, fileName);
								values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
								
								Uri uri = mAppContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								result = new TransferResult();
								result.status = "ok";
								result.mode = MODE_GET;
								// The caller gets the media store URI of the saved image, not the
								// file path.
								result.file = uri;
							}
							else {
								result = new TransferResult();
								result.status = "error";
								result.detail = "system/file/save_failed";
							}
						}
						else {
							result = new TransferResult();
							result.status = "error";
							// The body of an unsupported type is never read or saved.
							result.detail = "system/file/unsupported";
						}
					}
					else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						result = new TransferResult();
						result.status = "error";
						result.detail = "system/file/not_found";
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return result;
			}
		}
		
		// Reached when the mode is neither "get" nor "put", or when the form entity could not be
		// built.
		return null;
		} finally {
			// Runs on every return path, including the early null returns, so the client's
			// connections are always released.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		
		long tran = values[0];
		long total = values[1];
		
		// An unknown total (-1) switches the dialog to indeterminate, and a known total switches
		// it back.
		mProgressDialog.setIndeterminate(total < 0);
		// A total of 0 would divide by zero below, so the bar is left where it is.
		if (total <= 0)
			return;
		
		// Floating-point math keeps tran * 100 from overflowing on large files, and the value is
		// truncated toward zero.
		int rate = (int)(tran * 100.0 / total);
		mProgressDialog.setProgress(rate);
	}

	/* (非 Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(TransferResult result) {
		super.onPostExecute(result);
		
		// onPostExecute runs on the UI thread, where the dialog must be dismissed. It is dismissed
		// for every result, null included.
		mProgressDialog.dismiss();
	}
}
