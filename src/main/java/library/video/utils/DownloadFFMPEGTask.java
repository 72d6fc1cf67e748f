/*
 * Downloads the ffmpeg binary over HTTP into the app cache on a background thread and reports
 * progress and outcome as local broadcasts. doInBackground streams the response into mFile and
 * returns a status code. Along the way it publishes percentages, which onProgressUpdate throttles.
 * onPostExecute then broadcasts 0 for a negative code and 100 for any other. existFFMPEG and
 * removeFFMPEGP work on the same cache path without running the task.
 */
package library.video.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class DownloadFFMPEGTask extends AsyncTask<String, Integer, Integer> {
	
	private static final String TAG = "DownloadFFMPEGTask";
	
	/**
	 * Kept as a field so the finally block in doInBackground can disconnect it on every exit path.
	 */
	private HttpURLConnection conn;
	private URL mUrl;
	/**
	 * Time in milliseconds of the last throttled progress broadcast; 0 means none has been sent
	 * yet.
	 */
	private long mProgressSendTime;
	private Context mApplicationContext;

	public File mFile;
	public static final String INTENT_KEY_PROGRESS = "INTENT_KEY_PROGRESS";
	
	/**
	 * Success and progress codes are positive and every error code is negative, which
	 * onPostExecute relies on when it tests for values at or below -1.
	 */
	public static final int DOWNLOAD_STATUS_PROCESSING = 1;
	public static final int DOWNLOAD_STATUS_COMPLETE = 2;

	public static final int DOWNLOAD_STATUS_ERROR_SERVER = -1;
	public static final int DOWNLOAD_STATUS_ERROR_NETWORK = -2;
	public static final int DOWNLOAD_STATUS_ERROR_STORAGE = -3;
	public static final int DOWNLOAD_STATUS_ERROR_OTHER = -4;
	
	private static final String FFMPEG_FILENAME = "ffmpeg";
	//android 版本 5.0 以上
	private static final String FFMPEG_FILENAME_OVER_LOLLIPOP = "ffmpeg_pie";

	public DownloadFFMPEGTask(Context context) {
		super();
		mApplicationContext = context.getApplicationContext();
		// API 21 and above use the ffmpeg_pie name instead. VideoTranscoder builds the same path,
		// so the two must change together.
		mFile = new File(mApplicationContext.getCacheDir(), FFMPEG_FILENAME);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mFile = new File(mApplicationContext.getCacheDir(), FFMPEG_FILENAME_OVER_LOLLIPOP);
	}
	
	/**
	 * Supplies the address that doInBackground connects to; it is protected so it can be
	 * overridden.
	 */
	protected URL getApiUrl(){
		return null;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		
		InputStream in = null;
		FileOutputStream out = null;
		int status;
		boolean closeFailed = false;
		
		try{
			// A false result ends the task before any connection is opened or file created.
			if(!isNetworkAvailable()){
				return DOWNLOAD_STATUS_ERROR_NETWORK;
			}
			mUrl = getApiUrl();
			conn = (HttpURLConnection)mUrl.openConnection();
			conn.setConnectTimeout(VideoConstants.DOWNLOAD_CONNECT_TIMEOUT);
			conn.setReadTimeout(VideoConstants.DOWNLOAD_READ_TIMEOUT);
			conn.setRequestMethod("GET");
			
			//带Token
			if (params != null && params.length > 0) {
				// The first task parameter, when given, is sent as "OAuth <token>" in the
				// Authorization header.
				conn.setRequestProperty("Authorization",
										"OAuth "
										+ params[0]);
			}
			conn.connect();
			

			Log.d(TAG, DownloadFFMPEGTask.class.getSimpleName() +"# response code" + conn.getResponseCode());
			
			//返回状态不正确
			if(conn.getResponseCode() != 200){
				return DOWNLOAD_STATUS_ERROR_SERVER;
			}
			
			// This is -1 when the server sends no length; progress is then never published, and
			// only onPostExecute broadcasts.
			int max = conn.getContentLength();
			//读取内容，写入本地文件
			byte[] bytes = new byte[VideoConstants.DOWNLOAD_READ_BYTES];
			// Stays true until the first chunk is written, so an empty body, or a cancel before
			// any data, returns a server error.
			boolean isException = true;
			int read = 0;
			long byteCount = 0;
			in = conn.getInputStream();
			out = new FileOutputStream(mFile);
			while(!isCancelled()){
				read = in.read(bytes);
				if(read != -1){
					byteCount += read;
					if(max > 0){
						// Computed in long arithmetic so large files do not overflow: 2048 of 4096
						// bytes gives 204800 / 4096 = 50.
						publishProgress((int)((byteCount*100)/max));
					}
					isException = false;
					out.write(bytes,0,read);
				}else{
					break;
				}
			}
			
			if (isException){
				return DOWNLOAD_STATUS_ERROR_SERVER;
			}
			
			// When cancellation ends the loop, read still holds a chunk size rather than -1, so a
			// cancelled download becomes DOWNLOAD_STATUS_ERROR_OTHER.
			status = read == -1 ? DOWNLOAD_STATUS_COMPLETE : DOWNLOAD_STATUS_ERROR_OTHER;
		}catch(SSLException e){
			e.printStackTrace();
			status = DOWNLOAD_STATUS_ERROR_NETWORK;
		}catch(SocketException se){
			se.printStackTrace();
			status = DOWNLOAD_STATUS_ERROR_NETWORK;
		}catch(SocketTimeoutException ste){
			ste.printStackTrace();
			status = DOWNLOAD_STATUS_ERROR_NETWORK;
		}catch(UnknownHostException uhe){
			uhe.printStackTrace();
			status = DOWNLOAD_STATUS_ERROR_NETWORK;
		}catch(IOException e){
			// getFreeSize is in MiB, so a failure with under 10 MiB free in the cache directory is
			// reported as a storage error.
			if(getFreeSize() < 10){
				status = DOWNLOAD_STATUS_ERROR_STORAGE;
			}else{
				status = DOWNLOAD_STATUS_ERROR_OTHER;
			}
			e.printStackTrace();
		}finally {
			try {
				if (conn != null) {
	                conn.disconnect();
	            }
				if (in != null) {
					in.close();
				}
				if(out != null){
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeFailed = true;
			}
		}
		
		// A non-null out means mFile was opened, so a partial or badly closed file is removed; the
		// early returns inside the try skip this step.
		if (out != null && (closeFailed || status != DOWNLOAD_STATUS_COMPLETE)) {
			mFile.delete();
		}
		// 关闭或写入失败时视为其他错误
		return closeFailed ? DOWNLOAD_STATUS_ERROR_OTHER : status;
	}
	
	protected boolean isNetworkAvailable(){
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer ...values){
		//每100ms回调1次
		long currentTime = System.currentTimeMillis();
		// 100 is always sent, so completion is never dropped by the throttle.
		if(values[0] == 100){
			sendBroadcast(values[0]);
		}else{
			if(mProgressSendTime == 0 || mProgressSendTime + 100 < currentTime){
				// Other values go out at most once per 100 ms. A 0 is raised to 1 because
				// onPostExecute sends 0 to signal failure.
				sendBroadcast(values[0] == 0 ? 1 : values[0]);
				mProgressSendTime = currentTime;
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer integer){
		if(integer <= -1){
			sendBroadcast(0);
		}else{
			sendBroadcast(100);
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this app see the
	 * progress.
	 */
	public void sendBroadcast(int progress){
		Intent localIntent = new Intent(VideoConstants.ACTION_FFMPEG_DOWNLOAD_UPDATED);
		localIntent.putExtra(INTENT_KEY_PROGRESS, progress);
		LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(localIntent);
	}

	/**
	 * Free bytes are divided by 1024 twice, giving whole MiB: 8,388,608 bytes gives 8.
	 */
	private long getFreeSize() {
		File cache = mApplicationContext.getCacheDir();
		long availableSpace = cache.getFreeSpace(); 
		return availableSpace / 1024 / 1024;
	}

	public void removeFFMPEGP(){
		mFile.delete();
	}

	/**
	 * Resolves the same path as the constructor. On Android 7.0 and 7.1, an existing binary is
	 * deleted and false is returned while the flag is still unset. The flag is written on every
	 * call, so this deletion happens at most once.
	 */
	public static boolean existFFMPEG(Context context){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		File file = new File(context.getCacheDir(), FFMPEG_FILENAME);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			file = new File(context.getCacheDir(), FFMPEG_FILENAME_OVER_LOLLIPOP);
		boolean resultExists = file.exists();
		/*
		 *   Android 7.x: delete the existing binary once so that it is downloaded again
		 */
		if (resultExists && (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ) && !p.getBoolean("isFfmpegLibraryRedownloaded", false)) {
			file.delete();
			resultExists = false;
		}
		p.edit().putBoolean("isFfmpegLibraryRedownloaded", true).apply();

		return resultExists;
	}
}
