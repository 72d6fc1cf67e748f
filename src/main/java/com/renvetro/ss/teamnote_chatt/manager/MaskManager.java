/*
 * Keeps the local set of downloadable masks in step with the server and manages their files on
 * disk. syncMaskList fetches the mask list, then inserts, updates or deletes DbMask rows. It then
 * calls restoreMaskDownloadStatus, which demotes rows marked downloaded whose directory is gone or
 * holds no files. download obtains an access token through TokenManager and hands the mask id and
 * token to DownloadMaskService, and notifyError posts a failure notification per mask. Each mask
 * lives in a directory named by its id under a Facetracking folder in the app's files directory,
 * temporary files sit under a matching folder in the cache directory, and reset wipes both trees
 * and every mask row.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbMask;
import com.renvetro.ss.teamnote_chatt.service.DownloadMaskService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.Mask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.MaskInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.io.File;

public class MaskManager {
	/**
	 * Values of DbMask.status; syncMaskList stores UNDOWNLOADED for new rows and
	 * restoreMaskDownloadStatus resets stale DOWNLOADED rows to it.
	 */
	public static final int STATUS_UNDOWNLOADED = 0;
	public static final int STATUS_DOWNLOADED = 1;
	
	public static final String TYPE_IMAGE = "TYPE_IMAGE";
	public static final String TYPE_VIDEO = "TYPE_VIDEO";

	public static final String ACTION_SEND = "ACTION_SEND";
	public static final String ACTION_SAVE = "ACTION_SAVE";

	public static final int ULSEE_AVAILABLE_APILEVEL = 18;
	
	/**
	 * Resolves to the simple name of the enclosing class, MaskManager, by way of an anonymous
	 * subclass, so the tag needs no string literal.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	/** バッファーサイズ */
	private static final int BUFFER_SIZE = 4096;
	
	private static final String FILES_ROOT_DIRECTORY = "Facetracking";

	private App mApp;
	private NotificationManager mNotificationManager;
	
	/**
	 * Creates both root folders with mkdir, which makes only the last path segment; this suffices
	 * because the app's files and cache directories already exist. These folders are recreated
	 * here after reset removes them.
	 */
	public MaskManager(Context context){
		mApp = (App) context.getApplicationContext();
		mNotificationManager = CtxUtil.getNotificationManager(mApp);
		File file = new File(getFileRoot(mApp));
		if(!file.exists()){
			file.mkdir();
		}
		file = new File(getCacheRoot(mApp));
		if(!file.exists()){
			file.mkdir();
		}

	}
	private static String getFileRoot(Context context){
		return context.getFilesDir() + "/" + FILES_ROOT_DIRECTORY;
	}
	private static String getCacheRoot(Context context){
		return context.getCacheDir() + "/" + FILES_ROOT_DIRECTORY;
	}

	/**
	 * Directory of one mask: for mask id 7 this is <filesDir>/Facetracking/7. The same string is
	 * stored in DbMask.path and later checked by restoreMaskDownloadStatus.
	 */
	public static String getPath(Context context, int maskid){
		return getFileRoot(context) + "/" + maskid;
	}

	public static String getCachePath(Context context, int maskid){
		return getCacheRoot(context) + "/" + maskid;
	}

	public static String getCacheImageFilePath(Context context){
		return getCacheRoot(context) + "/tmp_ulsee_image.png";
	}

	public static String getCacheMovieFilePath(Context context){
		return getCacheRoot(context) + "/tmp_ulsee_movie.mp4";
	}

	/**
	 * Zip location for one mask in the cache tree, e.g. <cacheDir>/Facetracking/7.zip for id 7.
	 */
	public static String getCacheZipFilePath(Context context, int maskid){
		return getCacheRoot(context) + "/" + maskid + ".zip";
	}

	public void syncMaskList(){

		// Index 0 of a fresh stack trace is the current method, so this logs "#syncMaskList".
		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		final SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		String url = "https://teamnote.example/service/v1/ulsee/mask";

		// Runs the GET asynchronously; the database handle taken above is used later inside the
		// callback.
		ApiRequester.executeParallel(mApp, url, BaseApiTaskWithToken.METHOD.GET,
				new Bundle(), new ApiRequester.ApiVFinishCallback() {

					@Override
					public void callback(String result) {

						Gson gson = new Gson();
						// A null result or a non-200 status skips the merge, but the
						// download-status check at the end still runs.
						MaskInfo maskInfo = gson.fromJson(result, MaskInfo.class);
						if(maskInfo != null && maskInfo.http_status == 200){
							for(Mask mask: maskInfo.mask){
								DbMask dbMask = DbMask.getMask(db, mask.id);
								// Three cases per server entry: unknown and not deleted gives a
								// new undownloaded row; delete_flg 1 removes files and row whether
								// or not the row exists; otherwise the existing row gets the new
								// sort order, thumbnail and path while its status is kept.
								if(dbMask == null && mask.delete_flg != 1){
									//新規にマスク登録
									DbMask maskNew = new DbMask();
									maskNew.maskid = mask.id;
									maskNew.status = MaskManager.STATUS_UNDOWNLOADED;
									maskNew.sort = mask.sequence;
									maskNew.thumb = mask.thumb;
									maskNew.path = getPath(mApp, mask.id);
									maskNew.save(db);
								}else if(mask.delete_flg == 1){
									//削除品マスク削除
									deleteMask(mApp, mask.id);
								}else{
									//既存マスク更新
									dbMask.maskid = mask.id;
									dbMask.sort = mask.sequence;
									dbMask.thumb = mask.thumb;
									dbMask.path = getPath(mApp, mask.id);
									dbMask.save(db);
								}
							}
						}
						// Runs after every sync response, so rows whose files vanished are marked
						// undownloaded even when the list could not be read.
						restoreMaskDownloadStatus();
					}
		});
	}

	/**
	 * Only rows already marked downloaded are checked; a row keeps its status only if its
	 * directory exists and holds at least one regular file somewhere below it.
	 */
	public void restoreMaskDownloadStatus(){

		SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		for(DbMask dbMask: DbMask.getDownloadedMaskList(db)){
			File file = new File(dbMask.path);
			if(file.exists() == false){
				dbMask.status = MaskManager.STATUS_UNDOWNLOADED;
				dbMask.save(db);
			}else if(countFile(file.listFiles()) == 0){
				dbMask.status = MaskManager.STATUS_UNDOWNLOADED;
				dbMask.save(db);
			}
		}
	}

	/**
	 * Counts regular files recursively, descending into subdirectories; a tree holding only empty
	 * folders counts as 0.
	 */
	private int countFile(File[] files){
		int num = 0;
		for(File file:files){
			if(file.isDirectory()){
				num += countFile(file.listFiles());
			}else if(file.isFile()){
				num ++;
			}
		}
		return num;
	}

	/**
	 * The token lookup may finish synchronously inside getToken; the service starts only with a
	 * non-empty token.
	 */
	public void download(final int maskid){

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());
		
		TokenManager.getToken(mApp, new TokenManager.TokenCallback(){

			@Override
			public void onLoadFinished(String accessToken) {
				if(!TextUtils.isEmpty(accessToken)){
					// Start Service
					Intent service = new Intent(mApp, DownloadMaskService.class);
					service.putExtra(Intents.INTENT_KEY_MASKID, maskid);
					service.putExtra(Intents.INTENT_KEY_TOKEN, accessToken);
					mApp.startService(service);
				}else{
					// An empty cached token leads to a refresh, which itself falls back to a full
					// login when no token is held; if that also yields nothing, no service is
					// started and no error is reported.
					TokenManager.refreshToken(mApp, new TokenManager.TokenCallback(){

						@Override
						public void onLoadFinished(String accessToken) {
							if(!TextUtils.isEmpty(accessToken)){
								// Start Service
								Intent service = new Intent(mApp, DownloadMaskService.class);
								service.putExtra(Intents.INTENT_KEY_MASKID, maskid);
								service.putExtra(Intents.INTENT_KEY_TOKEN, accessToken);
								mApp.startService(service);
							}
						}});
				}
			}});
	}
	
	/**
	 * Posts a dismissable alert that the mask failed to download, with vibration and sound added
	 * according to the app's notice settings.
	 */
	public void notifyError(int maskid) {

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		NotificationCompat.Builder builder 	= new NotificationCompat.Builder(mApp);
		builder.setTicker(mApp.getString(R.string.com_downloadError));
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(mApp.getString(R.string.com_snapdeco));
		builder.setContentText(mApp.getString(R.string.msg_err_failedToDownload));
		builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		Notification notification = builder.build();
		
		if (mApp.getNoticeVibration()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (mApp.getNoticeSound()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		// The hash code of an Integer is its value, so the notification id equals maskid: each
		// mask has one slot, and a repeated failure for the same mask replaces the earlier
		// notification.
		mNotificationManager.notify(Integer.valueOf(maskid).hashCode(), notification);
	}
	
	/**
	 * Removes the mask's directory and then its database row; returns false only when either step
	 * throws, and true even when nothing existed to delete.
	 */
	public static boolean deleteMask(Context context, int maskId) {

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		try {
			deleteDirectoryFiles(new File(getPath(context, maskId)));
			//db実行
			SQLiteDatabase db = DbHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
			DbMask dbMask = DbMask.getMask(db, maskId);
			if(dbMask != null){
				dbMask.delete(db);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes both Facetracking roots including the folders themselves, then every mask row; the
	 * roots come back the next time a MaskManager is constructed.
	 */
	public static void reset(Context context){

		Logger.dbg(TAG, "#"+new Throwable().getStackTrace()[0].getMethodName());

		//1.deleteDirectoryFiles
		deleteDirectoryFiles(new File(getFileRoot(context)));
		deleteDirectoryFiles(new File(getCacheRoot(context)));

		//2.delete all table data
		SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
		DbMask.deleteAll(db);

	}
	
	/**
	 * Depth-first delete: children go first so each directory is empty by the time its own delete
	 * runs; a missing path returns at once, and a plain file falls through to the final delete.
	 */
	private static void deleteDirectoryFiles(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectoryFiles(file);
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
