/*
 * Downloads an updated APK into the external cache directory while showing a cancelable progress
 * dialog, checks that its signing certificates match the running app, then hands it to the system
 * installer. onCreate builds a SimpleUpdater whose start() runs a DownloadTask: onPreExecute shows
 * the dialog, doInBackground fetches and writes the file and publishes percent progress, and its
 * returned Exception (null on success) drives onPostExecute. Back-button cancellation instead ends
 * in onCancelled. Each outcome finishes the activity, immediately or after the error dialog's OK
 * is tapped.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.Api;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateActivity extends BaseFragmentActivity {
	SimpleUpdater mSimpleUpdater;

	/*========================================================
		(2) 生命周期
	========================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSimpleUpdater = new SimpleUpdater(this);
        mSimpleUpdater.start();
    }
	

    /**
     * Holds the Activity used for the dialogs, the cache directory, the package manager and
     * finish().
     */
    private static class SimpleUpdater {
    	Activity mActivity;
    	
    	public SimpleUpdater(Activity activity) {
    		mActivity = activity;
    	}
    	
    	/**
    	 * An AsyncTask instance can only be executed once, so each call builds a new task.
    	 */
    	public void start() {
    		DownloadTask task = new DownloadTask();
    		task.execute();
    	}
    	
    	/**
    	 * The result type is an Exception, where null means the APK is downloaded and verified;
    	 * progress values are percentages from 0 to 100.
    	 */
    	private class DownloadTask extends AsyncTask<Object, Integer, Exception> {
    		/**
    		 * Assigned on the background thread and read again in onPostExecute to build the
    		 * installer URI.
    		 */
    		File mTempApkFile;
    		ProgressDialog mLoadingDialog = null;

    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			
    			mLoadingDialog = new ProgressDialog(mActivity);
    			mLoadingDialog.setIndeterminate(false);
    			mLoadingDialog.setMax(100);
    			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			// The back button cancels the download, while a tap outside the dialog does not.
    			mLoadingDialog.setCancelable(true);
    			mLoadingDialog.setCanceledOnTouchOutside(false);
    			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					// cancel(false) does not interrupt the thread; the read loop polls
    					// isCancelled() per chunk, and AsyncTask then calls onCancelled instead of
    					// onPostExecute.
    					DownloadTask.this.cancel(false);
    				}
    			});
    			mLoadingDialog.show();
    		}
    		
			@Override
			protected Exception doInBackground(Object... params) {
				 Exception exception = null;
				
		    	try {
		    		File cacheDir = mActivity.getExternalCacheDir();
		    		mTempApkFile = new File(cacheDir, "fivetalk.apk");
		    		
		    		// Removes a file from an earlier run so an old APK is never taken as this
		    		// download.
		    		if (mTempApkFile.exists()) {
		    			mTempApkFile.delete();
		    		}
		    		
		    		String url = "https://app-server.example/inapp/update.php";
		    		
		    		// The query identifies the package, build type, flavor and current version to
		    		// the server; all values are fixed literals.
		    		Uri.Builder builder = Uri.parse(url).buildUpon();
		    		builder.appendQueryParameter("packageName", "com.renvetro.ss.teamnote_chatt");
		    		builder.appendQueryParameter("buildType", "release");
		    		builder.appendQueryParameter("flavor", "pro");

		    		builder.appendQueryParameter("versionCode", "23");
		    		builder.appendQueryParameter("versionName", "2.0.9");
		    		url = builder.build().toString();
		    		
					URL myURL = new URL(Api.toServer(url));
					int status = -1;
					
					// The status and the body below both come from this connection.
					HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
					
					con.setInstanceFollowRedirects(true);
					con.connect();
					
					status = con.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						// getContentLength() is -1 when the length is unknown, in which case no
						// progress is published and the bar stays at 0.
						int fileSize = con.getContentLength();
						InputStream in = null;
						OutputStream out = null;
						try {
						in = new BufferedInputStream(con.getInputStream());
					
						out = new FileOutputStream(mTempApkFile);
						
						byte[] data = new byte[1024];
						long total = 0L;
						int count = 0;
						while ((count = in.read(data)) != -1) {
							// Stops at the next chunk after cancellation, leaving a partial file
							// that is never passed to the installer.
							if (isCancelled()) {
								/* キャンセルされた場合は処理中断 */
								break;
							}
							total += count;
							if (fileSize > 0) {
								// total is a long so total * 100 cannot overflow int; for example
								// 512000 of 1024000 bytes gives 50.
								int computedProgress = (int) (total * 100 / fileSize);
								publishProgress(computedProgress);
							}
							out.write(data, 0, count);
						}
						} finally {
							// The nested finally closes the input stream even if closing the
							// output stream throws.
							try {
								if (out != null) {
									out.close();
								}
							} finally {
								if (in != null) {
									in.close();
								}
							}
						}
				
						if (!mTempApkFile.exists()) {
							exception = new SaveFileException(mTempApkFile.getCanonicalPath());
						} else if (!isCancelled() && !hasSameSignature(mTempApkFile)) {
							mTempApkFile.delete();
							exception = new IOException("Package signature mismatch");
						}
					}
					else {
						// Any status other than 200 becomes a DownloadException, e.g. 404 gives
						// "Failed to download (Code:404)".
						exception = new DownloadException(status);
						con.disconnect();
					}
				
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		exception = e;
		    	}
		    	return exception;
			}

			/**
			 * Returns false when the archive cannot be parsed, when either side has no signatures,
			 * or when the own package is not found.
			 */
			private boolean hasSameSignature(File apkFile) {
				PackageManager pm = mActivity.getPackageManager();
				PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
					return false;
				}
				try {
					PackageInfo ownInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
					if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
						return false;
					}
					// Set equality makes the comparison independent of certificate order;
					// Signature compares by its encoded bytes.
					return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);

				// The dialog may already be gone, e.g. dismissed by cancellation.
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					int received = progress[0];
					mLoadingDialog.setProgress(received);
				}
			}
			
			@Override
			protected void onPostExecute(Exception e) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				
				if (e == null) {
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        intent.setDataAndType(Uri.fromFile(mTempApkFile), "application/vnd.android.package-archive");
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        mActivity.startActivity(intent);
			        mActivity.finish();
				} else {
					// BaseException subclasses build a readable message in getMessage(), which
					// getLocalizedMessage() returns by default.
					if(e instanceof BaseException) {
						new AlertDialog.Builder(mActivity)
						.setMessage(e.getLocalizedMessage())
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						})
						.setCancelable(false)
						.show();
					} else {
						Toast.makeText(mActivity.getApplicationContext(), "Unknown Error", Toast.LENGTH_SHORT).show();
						mActivity.finish();
					}
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();

				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				
				mActivity.finish();
			}
		}
    	
    	/**
    	 * Marks errors whose message is shown to the user in a dialog; they are returned as
    	 * values, never thrown here.
    	 */
    	abstract static class BaseException extends RuntimeException {
    		
    	}
    	
    	static class DownloadException extends BaseException {
    		int mStatus;
    		
			public DownloadException(int status) {
				mStatus = status;
			}
			
			@Override
			public String getMessage() {
				return String.format("Failed to download (Code:%d)", mStatus);
			}
		}
    	
    	static class SaveFileException extends BaseException {
    		String mFilePath;

			public SaveFileException(String filePath) {
				mFilePath = filePath;
			}

			@Override
			public String getMessage() {
				return String.format("Failed to save file (Path:%s)", mFilePath);
			}
    	}
    	
    }

}
