/*
 * Manages stamp packs on the device. It starts the deploy and download services, copies packaged
 * asset files into the app's internal files folder, reads each pack's pack.json with Gson, and
 * records packs and their entries in SQLite through DbStampPack and DbStampEntry. Image files live
 * per pack code under a "stamp" folder, either in the internal files area (deployed or copied) or
 * in the cache area (downloaded on demand). Each load method runs an AsyncTask on a parallel
 * executor and reports to its listener from onPostExecute. LoadStampEntryTask resolves one stamp
 * key through the memory caches, the database, the local folders and finally the network, then
 * shows a PNG bitmap or an animated GIF in an ImageView whose tag guards against stale results.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.service.DeployStampService;
import com.renvetro.ss.teamnote_chatt.service.DownloadStampService;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.LruAnimatedStampCache;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * An instance holds only the App and its notification manager, and every folder path is rebuilt
 * from the App on each call.
 */
public class StampManager {

	/** ファイル ルート */
	public static final String ASSETS_ROOT = "stamp";
	/** バッファサイズ */
	public static final int BUFFER_SIZE = 4096;

	/** スタンプタイプ-無し */
	public static final int STAMP_TYPE_NONE = 0;
	/** スタンプタイプ-公式 */
	public static final int STAMP_TYPE_OFFICIAL = 1;

	/** JSONファイル 名前 */
	private static final String JSON_FILE_NAME = "pack.json";
	/** リジェクト処理 待機時間 */
	private static final int REJECT_SLEEP_TIME = 100;

	/** LP */
	public static final String SPREAD_BAARO = "baaro";
	/** CP1 */
	public static final String SPREAD_CAMP1 = "camp1";
	/** CP2 */
	public static final String SPREAD_CAMP2 = "camp2";
	/** TEST */
	public static final String SPREAD_TEST = "test";

	/** スタンプコード-LP */
	private static final String STAMP_CODE_BAARO = "baa";
	/** スタンプコード-CP1 */
	private static final String STAMP_CODE_CAMP1 = "cp1";
	/** スタンプコード-CP2 */
	private static final String STAMP_CODE_CAMP2 = "cp2";

	/** デフォルト スタンプ 無し  */
	public static final List<String> PRESETS_BASIC_STAMPS = Arrays.asList();

	/** 通常配布 基本スタンプ 無し */
	public static final List<String> DEPLOY_BASIC_STAMPS = Arrays.asList();
	/** アップデート配布 基本スタンプ 無し  */
	public static final List<String> DEPLOY_UPDATE_STAMPS = Arrays.asList();

	/** アプリケーション */
	protected App mApp;
	/** 通知マネージャー */
	private NotificationManager mNotificationManager;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public StampManager(Context context) {
		// The application context is kept instead of the caller's context, so a manager does not
		// hold an activity; the cast requires the application class to be App.
		mApp = (App) context.getApplicationContext();
		mNotificationManager = CtxUtil.getNotificationManager(mApp);

		// スタンプ保存ディレクトリ作成
		File file = new File(mApp.getFilesDir() + "/" + ASSETS_ROOT + "/");
		// mkdir creates only the last level, which works because the files folder already exists;
		// pack subfolders are made later by mkdirs in copyAssetsFile and downloadImage.
		if (!file.exists()) {
			file.mkdir();
		}

		// スタンプキャッシュディレクトリ作成
		file = new File(mApp.getCacheDir() + "/" + ASSETS_ROOT + "/");
		// The same applies on the cache side, where on-demand downloads and pack zip files are
		// written.
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * プリセットスタンプのAPK初回時移動を実行する
	 */
	public void deployForNew() {

		// Starts the deploy service with the update flag set to false.
		Intent intent = new Intent(mApp, DeployStampService.class);
		intent.putExtra(Intents.INTENT_KEY_IS_DEPLOY_UPDATE, false);
		// From Android 8.0 a start from the background must use startForegroundService, and the
		// platform then expects the service to call startForeground shortly after; older versions
		// use a plain startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mApp.startForegroundService(intent);
		} else {
			mApp.startService(intent);
		}
	}

	/**
	 * プリセットスタンプのAPK更新を実行する
	 */
	public void deployForUpdate() {
		// Identical to deployForNew except that the flag is true, so the service can tell an
		// update from a first install.
		Intent intent = new Intent(mApp, DeployStampService.class);
		intent.putExtra(Intents.INTENT_KEY_IS_DEPLOY_UPDATE, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mApp.startForegroundService(intent);
		} else {
			mApp.startService(intent);
		}
	}

	/**
	 * 指定スタンプをダウンロードする
	 * 
	 * @param packCode パック コード
	 * @param stampName スタンプ名
	 */
	public void download(String packCode, String stampName) {
		// Passes the pack code and stamp name as extras; the service performs the transfer, so
		// this returns before anything is downloaded.
		Intent intent = new Intent(mApp, DownloadStampService.class);
		intent.putExtra(Intents.INTENT_KEY_STAMP_CODE, packCode);
		intent.putExtra(Intents.INTENT_KEY_STAMP_NAME, stampName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mApp.startForegroundService(intent);
		} else {
			mApp.startService(intent);
		}
	}

	/** ローカルスタンプ 読み込みリスナー */
	public interface OnLocalStampLoadListener {
		// ローカルスタンプが取得された場合
		void onLocalStampLoaded(boolean result, Bitmap bitmap);
	}

	/**
	 * ローカルのスタンプのタブ画像を読み込む
	 * 
	 * @param code スタンプ コード
	 * @param listener スタンプ読み込みリスナー
	 */
	public void loadPackTab(String code, OnLocalStampLoadListener listener) {
		// The tab image is the fixed file tab.png in the pack's internal files folder; a missing
		// file gives the listener false and a null bitmap.
		try {
			LoadLocalStampImageTask task = new LoadLocalStampImageTask(code, "tab.png", listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {

			// If the executor refuses the task, this sleeps 100 ms on the calling thread and calls
			// itself again until the task is accepted; an interrupt during the sleep ends the
			// attempt silently, and the listener is then never called.
			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadPackTab(code, listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * ローカルのスタンプ エントリ画像を読み込む
	 * 
	 * @param code スタンプ コード
	 * @param fileName ファイル 名前
	 * @param listener スタンプ読み込みリスナー
	 */
	public void loadLocalEntryImage(String code, String fileName, OnLocalStampLoadListener listener) {
		// This loader has no retry, so a RejectedExecutionException from the executor reaches the
		// caller.
		LoadLocalStampImageTask task = new LoadLocalStampImageTask(code, fileName, listener);
		AsyncTaskExecutionHelper.executeParallel(task);
	}

	/**
	 * ローカルのスタンプリストを読み込む
	 * 
	 * @param isContainPurchased 購入済みのものを含むか否か
	 * @param isExceptUndownloadCondition ダウンロード条件が不成立のものを除外するか否か
	 * @param listener スタンプ読み込みリスナー
	 */
	public void loadPackList(boolean isContainPurchased, boolean isExceptUndownloadCondition,
			OnStampPackListLoadListener listener) {
		try {
			// isOnlyCondition is fixed to false here, so the task picks either the query that
			// includes purchased packs or the one that excludes them.
			LoadStampPackListTask task = new LoadStampPackListTask(isContainPurchased, false, isExceptUndownloadCondition, listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadPackList(isContainPurchased, isExceptUndownloadCondition, listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * ローカルの条件付きスタンプリストを読み込む
	 * 
	 * @param listener スタンプ読み込みリスナー
	 */
	public void loadPackConditionList(OnStampPackListLoadListener listener) {
		try {
			// Requests only conditioned packs; in that mode the task ignores the other two flags.
			LoadStampPackListTask task = new LoadStampPackListTask(false, true, false, listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadPackConditionList(listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * ローカルのスタンプ エントリ リストを読み込む
	 * 
	 * @param code スタンプ コード
	 * @param listener スタンプ エントリ リスト読み込みリスナー
	 */
	public void loadEntryList(String code, OnStampEntryListLoadListener listener) {
		try {
			// The listener receives an empty list, not null, when the task finds no matching pack
			// row.
			LoadStampEntryListTask task = new LoadStampEntryListTask(code, listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {

			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadEntryList(code, listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * スタンプ画像を読み込む
	 * 
	 * 指定したスタンプ キーの画像を読み込む。
	 * 
	 * @param key スタンプ キー
	 * @param imageView イメージビュー
	 * @param progressBar プログレスバー INFO:処理の途中で表示を調整するために使う
	 * @param listener スタンプ読み込みリスナー INFO:処理の完了で実行する挙動はこのリスナーのメソッドに記載
	 */
	public void loadEntryImageByKey(String key, ImageView imageView, ProgressBar progressBar, OnStampLoadListener listener) {
		try {
			// In the key-only form, code, file name and URL start as null and density as 0; the
			// task fills them in from the database or from the server.
			LoadStampEntryTask task = new LoadStampEntryTask(key, imageView, progressBar, listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {

			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadEntryImageByKey(key, imageView, progressBar, listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * スタンプ画像を読み込む
	 * 
	 * 指定したスタンプ キーの画像を読み込む。
	 * ※ローカルに存在しない場合のみURLより取得する
	 * 
	 * @param code スタンプ コード
	 * @param key スタンプ キー
	 * @param imageUrl 画像URL
	 * @param imageFileName 画像ファイル 名前
	 * @param density 解像度
	 * @param imageView イメージビュー
	 * @param progressBar プログレスバー
	 * @param listener スタンプ読み込みリスナー
	 */
	public void loadEntryImageByUrl(String code, String key, String imageUrl, String imageFileName, int density, ImageView imageView,
			ProgressBar progressBar, OnStampLoadListener listener) {
		try {
			// Passing a URL lets the task skip the server lookup; the URL is fetched only when
			// neither local folder holds the file.
			LoadStampEntryTask task = new LoadStampEntryTask(code, key, imageFileName, imageUrl, density, imageView, progressBar, listener);
			AsyncTaskExecutionHelper.executeParallel(task);
		} catch (RejectedExecutionException e) {

			try {
				// 待って再帰呼び出し
				Thread.sleep(REJECT_SLEEP_TIME);
				loadEntryImageByUrl(code, key, imageUrl, imageFileName, density, imageView, progressBar, listener);

			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * スタンプのリセットを行う
	 * 
	 * スタンプ ファイル・スタンプ キャッシュ・スタンプ パック エントリ リスト・スタンプ パック リストをリセットする。
	 */
	public void reset() {
		// deleteDirectoryFiles also removes the two stamp root folders themselves; later writes
		// recreate them through the mkdirs calls in copyAssetsFile and downloadImage.
		deleteDirectoryFiles(new File(mApp.getFilesDir() + "/" + ASSETS_ROOT + "/"));
		deleteDirectoryFiles(new File(mApp.getCacheDir() + "/" + ASSETS_ROOT + "/"));
		// Both tables are emptied and the initialized flag held by App is cleared, together with
		// the files.
		SQLiteDatabase database = DbHelper.getInstance(mApp).getWritableDatabase();
		DbStampEntry.deleteAll(database);
		DbStampPack.deleteAll(database);
		mApp.setStampInitialized(false);
	}

	/**
	 * エラー通知を表示する
	 * 
	 * @param code スタンプ コード
	 * @param title タイトル
	 */
	public void notifyError(String code, String title) {

		// The ticker, the text and the alert icon are fixed and only the title varies; auto-cancel
		// removes the notification once it is tapped.
		NotificationCompat.Builder notification = new NotificationCompat.Builder(mApp);
		notification.setTicker(mApp.getString(R.string.com_downloadError));
		notification.setWhen(System.currentTimeMillis());
		notification.setContentTitle(title);
		notification.setContentText(mApp.getString(R.string.msg_err_failedToDownload));
		notification.setSmallIcon(android.R.drawable.ic_dialog_alert);
		notification.setAutoCancel(true);
		notification.setOngoing(false);

		Intent intent = new Intent(mApp, StampDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtra(Intents.INTENT_KEY_CODE, code);
		// The request code is code.hashCode(), so each pack gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing one; code must be non-null.
		PendingIntent pendingIntent = PendingIntent.getActivity(mApp, code.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(pendingIntent);

		// 通知を行う
		Notification notice = notification.build();
		// Vibration and sound are OR-ed into defaults after build, following the notice settings
		// held by App.
		if (mApp.getNoticeVibration()) {
			notice.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (mApp.getNoticeSound()) {
			notice.defaults |= Notification.DEFAULT_SOUND;
		}

		// Because the notification id is the same hash, a second error for the same pack replaces
		// the first instead of stacking.
		mNotificationManager.notify(code.hashCode(), notice);
	}

	/**
	 * Assetsから内部ファイル領域に該当ファイルをコピーする
	 * 
	 * @param code スタンプ コード
	 * @param filePath ファイル パス
	 * @return 成否
	 */
	public boolean copyAssetsFile(String code, String filePath) {

		// For example, code "p1" with filePath "img/a.png" copies asset "stamp/p1/img/a.png" to
		// filesDir/stamp/p1/img/a.png.
		String assetsPath = ASSETS_ROOT + "/" + code + "/" + filePath;

		String fileRoot = getFileRoot(code);
		File file = new File(fileRoot, filePath);
		// An existing target counts as success and is never overwritten, so a changed asset is not
		// picked up while the old file remains.
		if (file.exists()) {
			return true;
		}

		// Creates every missing folder level, including the stamp root after a reset.
		File dir = file.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			is = mApp.getAssets().open(assetsPath);
			bis = new BufferedInputStream(is);
			fos = new FileOutputStream(file);
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			// Copies in 4096-byte chunks; read returns -1 at the end of the stream, which ends the
			// loop.
			while ((len = bis.read(buf, 0, BUFFER_SIZE)) > 0) {
				fos.write(buf, 0, len);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return false;
		} finally {
			// Close failures are checked as well: the file is deleted and false overrides the
			// earlier result.
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				return false;
			}
		}

		return true;
	}

	/**
	 * 指定スタンプ パックのpack.jsonを読み込む
	 * 
	 * @param code スタンプ コード
	 * @return スタンプ パック
	 */
	public StampEntity.PackResult loadJson(String code) {
		// Reads pack.json from the pack's internal files folder; a missing file or a read error
		// yields null.
		String fileRoot = getFileRoot(code);
		File targetFile = new File(fileRoot, JSON_FILE_NAME);
		if (!targetFile.exists()) {
			return null;
		}

		String json = null;
		try {
			// The bytes are decoded with the platform default charset, which is UTF-8 on Android.
			json = new String(toByteArray(targetFile));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Gson gson = new Gson();
		// Gson maps the JSON onto PackResult; malformed JSON makes fromJson throw rather than
		// return null.
		StampEntity.PackResult packResult = gson.fromJson(json, StampEntity.PackResult.class);

		return packResult;
	}

	/**
	 * 購入済みのパックを記録する
	 * 
	 * @param code スタンプ コード
	 * @param version バージョン
	 * @return 成否
	 */
	public boolean savePurhcasedPack(String code, int version) {

		// A row with any status blocks the insert, so false means either that the pack was already
		// known or that the insert failed.
		SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		DbStampPack pack = DbStampPack.getStampPack(db, code);
		if (pack != null) {
			// 処理なし
			return false;
		}

		// パックがまだ無ければ、購入済みとして登録
		pack = new DbStampPack();
		pack.code = code;
		// The version comes from the caller, and type is not set here, unlike saveConditionedPack.
		pack.status = 2;
		pack.sort = 1;
		pack.version = version;
		if (!pack.addFirst(db)) {
			return false;
		}

		return true;
	}

	/**
	 * 条件付きのパックを記録する
	 * 
	 * @param code スタンプ コード
	 * @param type スタンプ タイプ
	 * @return 成否
	 */
	public boolean saveConditionedPack(String code, int type) {

		SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		DbStampPack pack = DbStampPack.getStampPack(db, code);
		if (pack != null) {
			// 処理なし
			return false;
		}

		// パックがまだ無ければ、未ダウンロードとして登録
		pack = new DbStampPack();
		pack.code = code;
		// The version is fixed at 1 and the caller's type is stored, such as STAMP_TYPE_OFFICIAL.
		pack.status = 0;
		pack.sort = 1;
		pack.version = 1;
		pack.type = type;
		if (!pack.addFirst(db)) {
			return false;
		}
		return true;
	}

	/**
	 * スタンプ エントリ/パックをデータベースに保存する
	 * 
	 * @param packResult パック エントリ
	 * @param sort 並び順
	 * @param isNew 新規か否か
	 * @return 成否
	 */
	public boolean saveDatabase(StampEntity.PackResult packResult, int sort, boolean isNew) {

		SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
		// All entry and pack writes share one transaction; any early return of false skips
		// setTransactionSuccessful, so endTransaction in the finally block rolls back every write.
		db.beginTransaction();

		try {
			// Entries are numbered 1, 2, 3 and so on in the order of packResult.entries, and this
			// replaces any earlier sort on existing rows.
			int entrySort = 1;
			for (StampEntity.Entry entry : packResult.entries) {
				DbStampEntry dbStampEntry = DbStampEntry.getStampEntry(db, entry.key);
				// An existing key keeps its stored pack code; only the file, density and sort are
				// updated.
				if (dbStampEntry != null) {
					dbStampEntry.file = entry.image;
					dbStampEntry.density = entry.density;
					dbStampEntry.sort = entrySort;
					if (!dbStampEntry.save(db)) {
						return false;
					}
				} else {
					dbStampEntry = new DbStampEntry();
					dbStampEntry.key = entry.key;
					dbStampEntry.code = packResult.pack.code;
					dbStampEntry.file = entry.image;
					dbStampEntry.density = entry.density;
					dbStampEntry.sort = entrySort;
					if (!dbStampEntry.save(db)) {
						return false;
					}
				}
				entrySort++;
			}

			// An existing pack keeps its sort position and gets status 1 whatever its version; a
			// new pack takes the sort argument.
			DbStampPack dbStampPack = DbStampPack.getStampPack(db, packResult.pack.code);
			if (dbStampPack != null) {
				dbStampPack.code = packResult.pack.code;
				dbStampPack.status = 1;
				dbStampPack.version = packResult.pack.version;
				dbStampPack.type = packResult.pack.object_type;
				if (!dbStampPack.save(db)) {
					return false;
				}
			} else {
				dbStampPack = new DbStampPack();
				dbStampPack.code = packResult.pack.code;
				dbStampPack.sort = sort;
				// For a new pack, version 0 gives status 0, the same value saveConditionedPack
				// writes; version 3, for example, gives status 1.
				if (packResult.pack.version == 0) {
					dbStampPack.status = 0;
				} else {
					dbStampPack.status = 1;
				}
				dbStampPack.version = packResult.pack.version;
				dbStampPack.type = packResult.pack.object_type;
				// isNew chooses addFirst over save for the insert.
				if (isNew) {
					if (!dbStampPack.addFirst(db)) {
						return false;
					}
				} else {
					if (!dbStampPack.save(db)) {
						return false;
					}
				}
			}

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * スタンプファイルを削除する
	 * 
	 * @param code スタンプ コード
	 * @return 成否
	 */
	public boolean deleteStampFiles(String code) {
		// The cache folder is removed before the files folder; an exception from either returns
		// false, and one from the cache step leaves the files folder in place.
		try {
			deleteCacheStampFile(code);
			deleteFilesStampFile(code);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 内部ファイルのスタンプフォルダを削除する
	 * 
	 * @param code スタンプ コード
	 */
	public void deleteFilesStampFile(String code) {
		deleteDirectoryFiles(new File(getFileRoot(code)));
	}

	/**
	 * 内部キャッシュのスタンプフォルダを削除する
	 * 
	 * @param code スタンプ コード
	 */
	public void deleteCacheStampFile(String code) {
		deleteDirectoryFiles(new File(getCacheRoot(code)));
	}

	/**
	 * 指定フォルダを再帰的に削除する（内部フォルダも削除）
	 * 
	 * @param file フォルダ
	 */
	private static void deleteDirectoryFiles(File file) {
		// Deletes children depth-first and then the folder itself; a plain file passed in is
		// simply deleted, and a null or missing path does nothing.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				for (File file2 : file.listFiles()) {
					if (file2.isDirectory()) {
						deleteDirectoryFiles(file2);
					} else {
						file2.delete();
					}
				}
			}
			file.delete();
		}
	}

	/**
	 * 内部ファイルのスタンプフォルダ パスを取得する
	 * 
	 * @param code スタンプ コード
	 * @return スタンプフォルダ パス
	 */
	public String getFileRoot(String code) {
		// For example, code "p1" gives filesDir + "/stamp/p1" with no trailing separator, so
		// callers join file names with new File(root, name).
		return mApp.getFilesDir() + "/" + ASSETS_ROOT + "/" + code;
	}

	/**
	 * 内部キャッシュのスタンプフォルダ パスを取得する
	 * 
	 * @param code スタンプ コード
	 * @return スタンプフォルダ パス
	 */
	public String getCacheRoot(String code) {
		// The cache counterpart of getFileRoot, which downloadImage uses as its target folder.
		return mApp.getCacheDir() + "/" + ASSETS_ROOT + "/" + code;
	}

	/**
	 * 内部キャッシュのスタンプzipファイル パスを取得する
	 * 
	 * @param code スタンプ コード
	 * @return スタンプzipファイル パス
	 */
	public String getCacheZipFilePath(String code) {
		// The zip sits beside the pack's cache folder, not inside it, so deleteCacheStampFile
		// leaves it in place, while reset removes it with the whole root.
		return mApp.getCacheDir() + "/" + ASSETS_ROOT + "/" + code + ".zip";
	}

	/**
	 * 配布対象（LP・キャンペーン）の一覧を取得する
	 * 
	 * @param context コンテキスト
	 * @return 配布対象（LP+条件CP）の一覧
	 */
	public static List<String> getHaveSpreadList(Context context) {
		// The list starts with the App's LP list in its own order, then adds camp1 and camp2 when
		// their invite phases are on; an LP list [baaro] with only phase 2 gives [baaro, camp2].
		List<String> list = new ArrayList<>();
		App app = (App) context.getApplicationContext();
		list.addAll(app.getLpList());

		if (app.getCpInvitePhase1()) {
			list.add(SPREAD_CAMP1);
		}

		if (app.getCpInvitePhase2()) {
			list.add(SPREAD_CAMP2);
		}
		return list;
	}

	/**
	 * 取得済み・配布済みのスタンプコード一覧を取得する
	 * 
	 * @param context コンテキスト
	 * @return 取得済み・配布済みのスタンプコード一覧（スタンプコード）
	 */
	public static List<String> getHaveSpreadStampCodeList(Context context) {
		List<String> list = new ArrayList<>();
		App app = (App) context.getApplicationContext();

		// Maps the same flags to stamp codes in the order baa, cp2, cp1: with baaro listed and
		// both phases on, the result is [baa, cp2, cp1]. LP entries other than baaro add nothing.
		int index = app.getLpList().indexOf(SPREAD_BAARO);
		if (index > -1) {
			list.add(STAMP_CODE_BAARO);
		}
		if (app.getCpInvitePhase2()) {
			list.add(STAMP_CODE_CAMP2);
		}

		if (app.getCpInvitePhase1()) {
			list.add(STAMP_CODE_CAMP1);
		}

		return list;
	}

	/**
	 * 対象ファイルが指定フォルダ配下にあるかをチェックする
	 * 
	 * @param base フォルダ
	 * @param target 対象ファイル
	 * @return 配下にあるか否か
	 * @throws IOException パス解決時エラー
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		// The separator is appended so that a sibling such as a folder named stamp2 does not pass
		// as inside stamp; canonical paths resolve .. and symbolic links first, so a file name
		// such as ../x is rejected.
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * ファイルをbyte配列に変換する
	 * 
	 * @param targetFile 対象ファイル
	 * @return byte配列
	 * @throws IOException 入力時エラー
	 */
	private static byte[] toByteArray(File targetFile) throws IOException {

		InputStream is = null;
		try {
			is = new FileInputStream(targetFile);
			// The whole file is read into one array sized from length(); the loop keeps reading
			// because a single read may return fewer bytes than requested.
			int flen = (int) targetFile.length();
			int offset = 0;
			byte[] bs = new byte[flen];
			while (offset != flen) {
				offset += is.read(bs, offset, flen - offset);
			}
			return bs;
		} catch (IOException e) {
			e.printStackTrace();
			// The error is logged and rethrown, and the finally block still closes the stream.
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * スタンプ パックのリストから指定スタンプ パックを探す
	 * 
	 * @param packs スタンプ リスト
	 * @param uid 該当スタンプのコード
	 * @return 該当スタンプ
	 */
	public static StampEntity.Pack findStampPack(List<StampEntity.Pack> packs, String uid) {
		// Returns the first pack whose code equals uid, or null for a null list or when nothing
		// matches; each pack's code must be non-null.
		if (packs == null) {
			return null;
		}

		for (StampEntity.Pack pack : packs) {
			if (pack.code.equals(uid)) {
				return pack;
			}
		}
		return null;
	}

	/**
	 * ダウンロード済みかをチェックする
	 * 
	 * @param db スタンプ DB
	 * @param code スタンプ キー
	 * @return ダウンロード済みか否か
	 */
	public static boolean isStampDownloaded(SQLiteDatabase db, String code) {
		// The code argument is looked up as an entry key; the result is true only when that entry
		// exists and a pack row exists for its pack code, whatever the pack's status and whether
		// the image file is present.
		boolean isDownloaded = false;
		DbStampEntry dbStampEntry = DbStampEntry.getStampEntry(db, code);
		DbStampPack dbStampPack = null;
		if (dbStampEntry != null) {
			dbStampPack = DbStampPack.getStampPack(db, dbStampEntry.code);
		}
		if (dbStampPack != null) {
			isDownloaded = true;
		}

		return isDownloaded;
	}

	/** ローカルスタンプ 読み込み実行 */
	private class LoadLocalStampImageTask extends AsyncTask<String, Void, Boolean> {

		/** コード */
		private String mCode;
		/** ファイル 名前 */
		private String mFileName;
		/** スタンプ読み込みリスナー */
		private OnLocalStampLoadListener mListener;
		/** ビットマップ */
		private Bitmap mBitmap;

		/**
		 * コンストラクタ
		 * 
		 * @param code コード
		 * @param fileName ファイル 名前
		 * @param listener スタンプ読み込みリスナー
		 */
		protected LoadLocalStampImageTask(String code, String fileName, OnLocalStampLoadListener listener) {
			super();
			mCode = code;
			mFileName = fileName;
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Reads only from the internal files folder, never from the cache folder.
			File targetFile = new File(getFileRoot(mCode), mFileName);
			InputStream is = null;
			try {
				is = new FileInputStream(targetFile);
				// decodeStream returns null for data it cannot decode while the result stays true,
				// so listeners must also check the bitmap.
				mBitmap = BitmapFactory.decodeStream(is);
				return true;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread; with a null listener the result is dropped.
			if (mListener != null) {
				mListener.onLocalStampLoaded(result, mBitmap);
			}
		}
	}

	/** スタンプ パック リスト 読み込みリスナー */
	public interface OnStampPackListLoadListener {
		// スタンプリストが取得された場合
		void onStampPackListLoaded(boolean success, List<DbStampPack> stampPackList);
	}

	/** スタンプ パック リスト 読み込み実行 */
	private class LoadStampPackListTask extends AsyncTask<String, Void, Boolean> {

		/** スタンプ パック リスト 読み込みリスナー */
		private OnStampPackListLoadListener mListener;
		/** DbStampPack リスト */
		List<DbStampPack> mList;
		/** 課金済みを含むか否か */
		private boolean isContainPurchased;
		// 条件付きのみか要求
		private boolean isOnlyCondition;
		// ダウンロード条件が不成立のものを除外するか否か
		private boolean isExceptUndownloadCondition;

		/**
		 * コンストラクタ
		 * 
		 * @param isContainPurchased 購入済みのものを含むか否か
		 * @param isOnlyCondition 条件付きのみ要求するか否か
		 * @param isExceptUndownloadCondition ダウンロード条件が不成立のものを除外するか否か
		 * @param listener スタンプ パック リスト 読み込みリスナー
		 */
		protected LoadStampPackListTask(boolean isContainPurchased, boolean isOnlyCondition, boolean isExceptUndownloadCondition,
				OnStampPackListLoadListener listener) {
			super();
			mListener = listener;
			this.isContainPurchased = isContainPurchased;
			this.isOnlyCondition = isOnlyCondition;
			this.isExceptUndownloadCondition = isExceptUndownloadCondition;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// The query runs in the background; the result is always true, so success does not
			// show whether any rows were found.
			SQLiteDatabase db = DbHelper.getInstance(mApp).getReadableDatabase();
			if (isOnlyCondition) {
				mList = DbStampPack.getStampPackConditionList(db); // 条件付きのみ
			} else {
				if (isContainPurchased) {
					mList = DbStampPack.getStampPackList(db, isExceptUndownloadCondition); // 購入済みのものも含む
				} else {
					mList = DbStampPack.getStampPackListWithoutPurchased(db, isExceptUndownloadCondition); // 購入済みのものは含まない
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				mListener.onStampPackListLoaded(result, mList);
			}
		}
	}

	/** スタンプ エントリ リスト 読み込みリスナー */
	public interface OnStampEntryListLoadListener {
		// スタンプエントリリストが取得された場合
		void onStampEntryListLoaded(boolean success, List<DbStampEntry> stampEntryList);
	}

	/** スタンプ エントリ リスト 読み込み実行 */
	private class LoadStampEntryListTask extends AsyncTask<String, Void, Boolean> {

		/** パック コード */
		private String mCode;
		/** スタンプ エントリ リスト 読み込みリスナー */
		private OnStampEntryListLoadListener mListener;
		/** DbStampEntry リスト */
		private List<DbStampEntry> mList = new ArrayList<DbStampEntry>();

		/**
		 * コンストラクタ
		 * 
		 * @param code パック コード
		 * @param listener スタンプ エントリ リスト 読み込みリスナー
		 */
		protected LoadStampEntryListTask(String code, OnStampEntryListLoadListener listener) {
			super();
			mCode = code;
			mListener = listener;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {

			SQLiteDatabase db = DbHelper.getInstance(mApp).getReadableDatabase();
			// The entry list is read only when a pack row matches this code with the extra
			// argument 1; otherwise the initial empty list is kept.
			DbStampPack dbStampPack = DbStampPack.getStampPack(db, mCode, Integer.valueOf(1));
			if (dbStampPack != null) {
				mList = DbStampEntry.getStampEntryList(db, mCode);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener != null) {
				mListener.onStampEntryListLoaded(result, mList);
			}
		}
	}

	/** スタンプ 読み込みリスナー */
	public interface OnStampLoadListener {
		// スタンプエントリが取得された場合
		void onStampLoaded(boolean success, AnimatedGifDrawable drawable, Bitmap bitmap, int density);
	}

	/** スタンプ エントリ 読み込み実行 */
	private class LoadStampEntryTask extends AsyncTask<String, Void, Boolean> {

		/** スタンプ 読み込みリスナー */
		private OnStampLoadListener mListener;
		/** スタンプ コード */
		private String mCode;
		/** スタンプ キー */
		private String mKey;
		/** スタンプ 画像ファイル 名前 */
		private String mImageFileName;
		/** スタンプ 画像URL */
		private String mImageUrl;
		/** 解像度 */
		private int mDensity;
		/** イメージビュー */
		private ImageView mImageView;
		/** プログレスバー */
		private ProgressBar mProgressBar;
		/** アニメーション GIF ドローアブル */
		private AnimatedGifDrawable mAnimatedGifDrawable;
		/** ターゲットファイル */
		private File mTargetFile;
		/** ビットマップ */
		private Bitmap mBitmap;
		/** ビットマップ ドローアブル */
		private BitmapDrawable mDrawable;

		/**
		 * コンストラクタ（キーのみ）
		 * 
		 * @param key スタンプ キー
		 * @param imageView イメージビュー
		 * @param progressBar プログレスバー
		 * @param listener スタンプ読み込みリスナー
		 */
		protected LoadStampEntryTask(String key, ImageView imageView, ProgressBar progressBar, OnStampLoadListener listener) {
			// Delegates with no code, file name or URL, and with density 0.
			this(null, key, null, null, 0, imageView, progressBar, listener);
		}

		/**
		 * コンストラクタ（URL含む）
		 * 
		 * @param code スタンプ コード
		 * @param key スタンプ キー
		 * @param imageFileName 画像ファイル 名前
		 * @param imageUrl 画像URL
		 * @param density 解像度
		 * @param imageView イメージビュー
		 * @param progressBar プログレスバー
		 * @param listener スタンプ読み込みリスナー
		 */
		protected LoadStampEntryTask(String code, String key, String imageFileName, String imageUrl, int density, ImageView imageView,
				ProgressBar progressBar, OnStampLoadListener listener) {
			super();
			mCode = code;
			mKey = key;
			mImageFileName = imageFileName;
			mImageUrl = imageUrl;
			mDensity = density;
			mListener = listener;
			mImageView = imageView;
			// The key becomes the view's tag here, so a later task for the same view overwrites it
			// and onPostExecute can tell that this result is stale; imageView must be non-null.
			imageView.setTag(key);
			mProgressBar = progressBar;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the main thread before the background work: it shows the progress bar and
			// checks the memory caches, bitmap cache first.
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(mKey)) {
				mBitmap = LruStampCache.getBitmap(mKey);
				if (mBitmap == null) {
					// A cached GIF is not reused directly; a new AnimatedGifDrawable is built from
					// it and this task's view.
					AnimatedGifDrawable drawable = LruAnimatedStampCache.getDrawable(mKey);
					if (drawable != null) {
						mAnimatedGifDrawable = new AnimatedGifDrawable(drawable, mImageView);
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// A cache hit from onPreExecute skips the database, the files and the network
			// entirely.
			if (mBitmap != null || mAnimatedGifDrawable != null) {
				return true;
			}

			// Lookup order for a key with a database row: the internal files folder first, then
			// the cache folder. If neither holds the file, the row is deleted and mTargetFile
			// stays null; the address is fetched from the server when the task has no mImageUrl.
			SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
			DbStampEntry dbStampEntry = DbStampEntry.getStampEntry(db, mKey);
			if (dbStampEntry != null) {

				// Values from the database row replace those given by the caller, so a URL-form
				// call with a stored row uses the stored file name, code and density.
				mImageFileName = dbStampEntry.file;
				mCode = dbStampEntry.code;
				mDensity = dbStampEntry.density;

				mTargetFile = new File(getFileRoot(dbStampEntry.code), dbStampEntry.file);
				if (!mTargetFile.exists()) {
					mTargetFile = null;
				}

				if (mTargetFile == null) {
					mTargetFile = new File(getCacheRoot(dbStampEntry.code), dbStampEntry.file);
					if (!mTargetFile.exists()) {
						mTargetFile = null;

						dbStampEntry.delete(db);
					}
				}
			}
			// The server is asked only when there is no local file and no URL; the reply must
			// carry both a pack and an entry or the task fails.
			if (mTargetFile == null && mImageUrl == null) {

				Bundle extras = new Bundle();
				App app = (App) mApp.getApplicationContext();
				// The request combines the common API parameters with the key, the device language
				// and the stored account name and password.
				extras.putAll(CtxUtil.getCommonApiParam(app));

				extras.putString("mode", "info");
				extras.putString("object", "entry");
				extras.putString("key", mKey);
				extras.putString("llang", Locale.getDefault().getLanguage());
				extras.putString("username", app.getUsername());
				extras.putString("password", app.getPassword());
				String stampResult = RemoteContents.post("https://stamp-api.example/api/001/stamp.php", extras);

				if (TextUtils.isEmpty(stampResult)) {
					return false;
				}

				StampEntity.EntryResult entryResult = null;
				Gson gson = new Gson();
				entryResult = gson.fromJson(stampResult, StampEntity.EntryResult.class);
				if (entryResult == null) {
					return false;
				}

				StampEntity.Pack pack = entryResult.pack;
				if (pack == null) {
					return false;
				}

				StampEntity.Entry entry = entryResult.entry;
				if (entry == null) {
					return false;
				}

				// The server's pack code, image URL, file name and density replace the task's
				// fields for the download below.
				mCode = pack.code;
				mImageUrl = entry.image_url;
				mImageFileName = entry.image;
				mDensity = entry.density;

			} else if (dbStampEntry == null) {

				// Reached only when the caller gave a URL and no row exists; a row with sort 0 is
				// saved before downloading, so the key maps to its pack even if the download later
				// fails.
				dbStampEntry = DbStampEntry.getStampEntry(db, mKey);
				if (dbStampEntry == null) {
					dbStampEntry = new DbStampEntry();
				}
				dbStampEntry.code = mCode;
				dbStampEntry.key = mKey;
				dbStampEntry.file = mImageFileName;
				dbStampEntry.density = mDensity;
				dbStampEntry.sort = 0;
				if (!dbStampEntry.save(db)) {
					return false;
				}
			}

			// mTargetFile is still null when no local copy was found; a successful download goes
			// into the cache folder and saves the row again with the final code, file and density.
			if (mTargetFile == null) {

				boolean resultDownload = downloadImage(mCode, mImageUrl, mImageFileName);
				if (resultDownload) {

					mTargetFile = new File(getCacheRoot(mCode), mImageFileName);

					dbStampEntry = DbStampEntry.getStampEntry(db, mKey);
					if (dbStampEntry == null) {
						dbStampEntry = new DbStampEntry();
					}
					dbStampEntry.code = mCode;
					dbStampEntry.key = mKey;
					dbStampEntry.file = mImageFileName;
					dbStampEntry.density = mDensity;
					dbStampEntry.sort = 0;
					if (!dbStampEntry.save(db)) {
						return false;
					}
				} else {
					return false;
				}
			}

			if (mTargetFile != null) {

				InputStream is = null;
				BufferedInputStream bis = null;
				try {
					is = new FileInputStream(mTargetFile);
					// The type is chosen by name: a path containing ".png" anywhere is decoded as
					// a bitmap, and anything else is loaded as an animated GIF.
					if (mTargetFile.getPath().lastIndexOf(".png") > -1) {
						bis = new BufferedInputStream(is);
						mBitmap = BitmapFactory.decodeStream(bis);
						if (mBitmap != null) {
							// The entry's density is set on the bitmap so that getScaledWidth in
							// onPostExecute sizes it for the screen.
							mBitmap.setDensity(mDensity);
							// Both decoded forms are stored in the matching memory cache under the
							// key, where onPreExecute of later tasks finds them.
							LruStampCache.putBitmap(mKey, mBitmap);
						}
					} else {
						mAnimatedGifDrawable = new AnimatedGifDrawable(mApp.getResources(), mTargetFile, mImageView, mDensity);
						LruAnimatedStampCache.putDrawable(mKey, mAnimatedGifDrawable);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					}
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The tag check drops the result when the view has since been given another key;
				// in that case the view, the progress bar and the listener are all left untouched.
				if (mImageView.getTag().equals(mKey)) {

					if (mAnimatedGifDrawable != null) {
						mAnimatedGifDrawable.setOneShot(false); // 繰り返し再生する
						// The right and bottom edges of the drawable bounds are used as the view's
						// width and height.
						ViewGroup.LayoutParams params = mImageView.getLayoutParams();
						params.width = mAnimatedGifDrawable.getBounds().right;
						params.height = mAnimatedGifDrawable.getBounds().bottom;
						mImageView.setImageDrawable(mAnimatedGifDrawable);
						// start is posted to the view's message queue, so it runs after
						// setImageDrawable has been handled.
						mImageView.post(new Runnable() {
							@Override
							public void run() {
								mAnimatedGifDrawable.start();
							}
						});

					} else if (mBitmap != null) {
						mImageView.setImageBitmap(mBitmap);
						DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
						ViewGroup.LayoutParams params = mImageView.getLayoutParams();
						// For example, a bitmap 240 pixels wide marked density 480 on a 240 dpi
						// screen scales to 240 × 240 / 480 = 120 pixels.
						int scaledWidth = mBitmap.getScaledWidth(metrics);
						int scaledHeight = mBitmap.getScaledHeight(metrics);
						params.width = scaledWidth;
						params.height = scaledHeight;
					} else {

						// A success with neither form set is reported as false and returns early,
						// before the progress bar is hidden.
						if (mListener != null) {
							mListener.onStampLoaded(false, null, null, 0);
						}

						return;
					}

					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}

					if (mListener != null) {
						mListener.onStampLoaded(result, mAnimatedGifDrawable, mBitmap, mDensity);
					}
				}
			} else {

				// On failure the progress bar is hidden and the listener gets false with no image
				// and density 0.
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}

				if (mListener != null) {
					mListener.onStampLoaded(false, null, null, 0);
				}
			}
		}

		/**
		 * 指定スタンプ画像ファイルを指定URLより取得してファイルへ書き込む
		 * 
		 * @param code コード
		 * @param url スタンプ画像ファイルのURL
		 * @param outputFileName 書き込み処理先ファイル 名前
		 * @return 取得成否
		 */
		private boolean downloadImage(String code, String url, String outputFileName) {

			HttpURLConnection connection = null;
			InputStream is = null;
			OutputStream os = null;

			try {
				// The target is built from the pack code and file name and must resolve inside the
				// cache stamp folder; otherwise nothing is fetched.
				File outputFile = new File(getCacheRoot(code), outputFileName);
				if (!isInsideDirectory(new File(mApp.getCacheDir(), ASSETS_ROOT), outputFile)) {
					return false;
				}

				URL u = new URL(Api.toServer(url));
				connection = (HttpURLConnection) u.openConnection();
				// The connect timeout is 8 s and the read timeout 20 s; only HTTP 200 leads to a
				// file being written.
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(20000);
				connection.setRequestMethod("GET");
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					// mTargetFile is set only after an HTTP 200, so any other status leaves it as
					// it was. Any missing parent folders are created here.
					mTargetFile = outputFile;
					if (!mTargetFile.getParentFile().exists()) {
						mTargetFile.getParentFile().mkdirs();
					}

					byte[] buff = new byte[BUFFER_SIZE];
					is = connection.getInputStream();
					os = new FileOutputStream(mTargetFile);
					int read;
					while ((read = is.read(buff)) != -1) {
						os.write(buff, 0, read);
					}
				} else {
					return false;
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				if (mTargetFile != null) {
					mTargetFile.delete();
				}
				return false;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				if (mTargetFile != null) {
					mTargetFile.delete();
				}
				return false;
			} finally {
				// Errors on close, including the final flush, also delete the file and return
				// false in place of the true below.
				try {
					if (connection != null) {
						connection.disconnect();
					}
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.flush();
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (mTargetFile != null) {
						mTargetFile.delete();
					}
					return false;
				}
			}
			return true;
		}

	}

}
