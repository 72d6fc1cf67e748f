/*
 * Shows the stamp corner screen, where three list fragments (charge, free, own) are declared in
 * the layout and only one is shown at a time. The Free and Own tabs call setCategorySelected,
 * which calls switchFragment, which resets the mode and calls doRefresh to run StampListLoader.
 * The loader combines local database packs, the installed pack list and a server response, and
 * falls back to the previous result when the request fails. onLoadFinished keeps that result in
 * mStampListLoaderResult and hands it to the visible fragment. Local broadcasts about downloads
 * and stamp updates then change that same result object and ask the fragment to redraw.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.fragment.AbstractStampListFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.StampChargeListFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.StampFreeListFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.StampOwnListFragment;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the fragment listener so that the list fragments can report a cancel or a deletion
 * back here.
 */
public class StampActivity extends BaseBoundActivity implements
		AbstractStampListFragment.IStampListFragmentListener, View.OnClickListener {

	// Intent パラメータ
	// --------------------------------------------------------------------------
	public static final int    MODE_DISP  = 0;
	/**
	 * Only the own list reacts to edit mode; the other lists ignore mMode.
	 */
	public static final int    MODE_EDIT  = 1;
	/**
	 * Bundle key for the fragment id passed to the loader in doRefresh.
	 */
	public static final String BUNDLE_KEY_CURRENT_FRAGMENT_ID = "BUNDLE_KEY_CURRENT_FRAGMENT_ID";
	/**
	 * Bundle key for the previous loader result, which StampListLoader uses as a fallback when the
	 * server request fails.
	 */
	public static final String BUNDLE_KEY_OLD_RESULT = "BUNDLE_KEY_OLD_RESULT";
	// --------------------------------------------------------------------------

	// fields
	// --------------------------------------------------------------------------
	private int mMode;
	// --------------------------------------------------------------------------

	// ローダー
	// --------------------------------------------------------------------------
	private LoaderManager     mLoaderManager;
	private StampListLoaderCallbacks mStampListLoaderCallbacks;
	/**
	 * Only one loader id is used, so each refresh replaces the running load instead of adding
	 * another.
	 */
	private static final int LOADER_ID = 0;
	// --------------------------------------------------------------------------

	// fragments
	// --------------------------------------------------------------------------
	private AbstractStampListFragment mCurrentFragment;
	private StampChargeListFragment   myFragmentStampCharge;
	private StampFreeListFragment     myFragmentStampFree;
	private StampOwnListFragment      myFragmentStampOwn;
	/**
	 * Holds the layout id of the shown fragment and is compared with fragment getId(), which
	 * equals that id because the fragments were found with findFragmentById.
	 */
	private int mCurrentFragmentId;
	// --------------------------------------------------------------------------

	private StampManager mStampManager;

	private HeaderManager mHeaderManager;

	// fields of others
	// --------------------------------------------------------------------------
	private FragmentManager           mFragmentManager;

	/**
	 * Last loaded result, shared by the loader callbacks and the broadcast receiver; it stays null
	 * until the first load, and the receiver ignores broadcasts while it is null.
	 */
	private StampEntity.CornerResult mStampListLoaderResult;

	// broadcast receivers
	// --------------------------------------------------------------------------
	private GroupWithDrawReceiver groupWithDrawReceiver;

	/**
	 * ヘッダーコントロールのタップ処理
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BaseHeaderOnClickListener() {

		@Override
		public void onClickBtnLeft(View v) {
			// Same rules as onBackPressed: while the own list is deleting, the tap is ignored, and
			// in edit mode it only returns to display mode.
			if (mCurrentFragmentId == myFragmentStampOwn.getId()) {
				if (myFragmentStampOwn.isDeleting()) {
					return;
				}
				if (mMode == MODE_EDIT) {
					onModeChanged(MODE_DISP);
					return;
				}
			}
			doBackPressed();
		}

		@Override
		public void onClickBtnRight(View v) {
			// The right button is only visible for the own list (see refrshHeader), so edit mode
			// can only be entered there.
			if (mMode != MODE_EDIT) {
				onModeChanged(MODE_EDIT);
			}
		}
	};

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_stamp);

		// オフラインのスタンプ管理画面は表示しない
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
			finish();
		}

		// ローダー
		mLoaderManager = getActivity().getSupportLoaderManager();
		mStampListLoaderCallbacks = new StampListLoaderCallbacks();

		// スタンプマネージャー
		mStampManager = new StampManager(mApp);

		// ヘッダー
		mHeaderManager = new HeaderManager(this, null, this.getString(R.string.title_stamp_corner), mHeaderOnClickListener);
		// The left header button acts as a back button and is labelled that way.
		mHeaderManager.getBtnLeft().setVisibility(View.VISIBLE);
		((Button)mHeaderManager.getBtnLeft()).setText(getString(R.string.com_back));
		((Button)mHeaderManager.getBtnRight()).setText(getString(R.string.com_edit));

		// fragments
		mFragmentManager = getSupportFragmentManager();
		// All three fragments exist at once; switchFragment only shows one and hides the other
		// two.
		myFragmentStampCharge = (StampChargeListFragment)mFragmentManager.findFragmentById(R.id.myFragmentStampCharge);
		myFragmentStampFree = (StampFreeListFragment)mFragmentManager.findFragmentById(R.id.myFragmentStampFree);
		myFragmentStampOwn = (StampOwnListFragment)mFragmentManager.findFragmentById(R.id.myFragmentStampOwn);

		// categories
		myCategotyFree = (ThemeTextView)getViewById(R.id.myCategotyFree);
		myCategotyOwn = (ThemeTextView)getViewById(R.id.myCategotyOwn);
		myCategotyFree.setOnClickListener(this);
		myCategotyOwn.setOnClickListener(this);

		// 初期選択
		// --------------------------------------------------------------------------
		setCategorySelected(myCategotyFree);

		// Intent に指定されているフラグメントを表示
		// --------------------------------------------------------------------------
		Intent intent = getIntent();
		// 0 means no target was given, because generated resource ids are never 0.
		int targetFragmentId = intent.getIntExtra(Intents.INTENT_KEY_TARGET_FRAGMENT_ID, 0);
		// Each setCategorySelected call also switches fragments, and getCategoryView maps the
		// charge id to the Free tab. For a charge target, Free is therefore shown first, then
		// switchFragment(charge) shows the charge list with the Free tab still highlighted.
		if (targetFragmentId != 0) {
			// 指定がある場合
			setCategorySelected(getCategoryView(targetFragmentId));
			switchFragment(targetFragmentId);
		}
		else {
			// 指定がない場合は Free リストを表示
			setCategorySelected(getCategoryView(R.id.myFragmentStampFree));
			switchFragment(R.id.myFragmentStampFree);
		}
		// --------------------------------------------------------------------------

		// broadcast receivers
		// --------------------------------------------------------------------------
		// スタンプダウンロード通知
		// スタンプ削除通知
		IntentFilter filter = new IntentFilter();
		// Download progress and stamp updates both go to mStampUpdateReceiver; the receiver is
		// unregistered in doDestroy.
		filter.addAction(App.ACTION_DOWNLOAD_UPDATED);
		filter.addAction(App.ACTION_STAMP_UPDATED);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mStampUpdateReceiver, filter);

		// グループ状態変化通知（App.ACTION_GROUP_WITHDRAW）
		if (getIntent() != null) {
			String groupCode = getIntent().getStringExtra(App.EXTRA_GROUP);
			// The group code comes from the intent extra and may be null when the caller did not
			// set it.
			groupWithDrawReceiver = new GroupWithDrawReceiver(this, groupCode);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
			lbm.registerReceiver(groupWithDrawReceiver, intentFilter);
		}
		// --------------------------------------------------------------------------
	};

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doDestroy() {
		// Both receivers registered in doCreate are removed here so that they stop changing the
		// result after the screen is gone.
		LocalBroadcastManager
		.getInstance(getApplicationContext())
		.unregisterReceiver(mStampUpdateReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
	}

	private ThemeTextView myStampCategory;
	private ThemeTextView myCategotyFree;
	private ThemeTextView myCategotyOwn;

	/**
	 * OnClickListener の実装
	 */
	@Override
	public void onClick(View v) {

		// Only the two category tabs are handled; selecting a tab also switches the fragment.
		switch (v.getId()) {

		// スタンプカテゴリー
		// --------------------------------------------------------------------------
		case R.id.myCategotyFree:
		case R.id.myCategotyOwn:
			setCategorySelected((ThemeTextView)v);
			break;
		// --------------------------------------------------------------------------
		}
	}

	/**
	 * Maps a fragment id to its tab. There is no charge tab, so the charge id and any unknown id
	 * fall back to the Free tab.
	 */
	public ThemeTextView getCategoryView(int fragmentId) {
		ThemeTextView themeTextView = null;

		switch (fragmentId) {
		case R.id.myFragmentStampFree:
			themeTextView = myCategotyFree;
			break;
		case R.id.myFragmentStampOwn:
			themeTextView = myCategotyOwn;
			break;
		default:
			themeTextView = myCategotyFree;
			break;
		}

		return themeTextView;
	}

	/**
	 * Fragmentの切替機能
	 * @param fragmentId 切替対象のFragmentID
	 */
	private void switchFragment(int fragmentId) {

		// The show and hide calls below are collected in this transaction and take effect only
		// when it is committed further down.
		FragmentTransaction tran = mFragmentManager.beginTransaction();

		// Fragment切替処理
		switch (fragmentId) {
		case R.id.myFragmentStampCharge:
			// 選択Fragmentを表示
			mCurrentFragment = myFragmentStampCharge;
			tran.show(mCurrentFragment);

			// それ以外のFragmentを非表示
			tran.hide(myFragmentStampFree);
			tran.hide(myFragmentStampOwn);
			break;
		case R.id.myFragmentStampFree:
			// 選択Fragmentを表示
			mCurrentFragment = myFragmentStampFree;
			tran.show(mCurrentFragment);

			// それ以外のFragmentを非表示
			tran.hide(myFragmentStampCharge);
			tran.hide(myFragmentStampOwn);
			break;
		case R.id.myFragmentStampOwn:
			// 選択Fragmentを表示
			mCurrentFragment = myFragmentStampOwn;
			tran.show(mCurrentFragment);

			// それ以外のFragmentを非表示
			tran.hide(myFragmentStampFree);
			tran.hide(myFragmentStampCharge);
			break;

		}

		// 表示中のFragmentに合わせて、ToolBarの表示をセット
		onModeChanged(MODE_DISP);
		// mCurrentFragment is already the new fragment, so its progress bar is shown.
		// mCurrentFragmentId still holds the previous id, so onModeChanged and the loader bundle
		// see the old selection; the new id is stored only at the end.
		doRefresh();

		// commitAllowingStateLoss lets the switch run even after the activity state was saved, at
		// the cost of losing the change if the state is restored.
		tran.commitAllowingStateLoss();

		// ヘッダーのみリソースのリフレッシュ
		refrshHeader(fragmentId);

		// 選択したFragmentIDを保持
		mCurrentFragmentId = fragmentId;
	}

	/**
	 * The edit button is shown only for the own list, because only that fragment supports edit
	 * mode.
	 */
	private void refrshHeader(int fragmentId) {
		switch (fragmentId) {
		case R.id.myFragmentStampCharge:
		case R.id.myFragmentStampFree:
			mHeaderManager.getBtnRight().setVisibility(View.GONE);
			break;
		case R.id.myFragmentStampOwn:
			mHeaderManager.getBtnRight().setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 戻るボタン押下イベントを受信します。
	 *
	 * <p>Own リストの削除中は何もせず、編集モード中は表示モードに戻します。</p>
	 */
	@Override
	public void onBackPressed() {
		// While a deletion runs, back is swallowed; in edit mode, back leaves edit mode instead of
		// closing the screen.
		if (mCurrentFragmentId == myFragmentStampOwn.getId()) {
			if (myFragmentStampOwn.isDeleting()) {
				// 何もしない
				return;
			}
			if (mMode == MODE_EDIT) {
				onModeChanged(MODE_DISP);
				return;
			}
		}
		doBackPressed();
	}

	/**
	 * 戻るボタン押下時の動作<br>
	 * ルートの場合はトーク一覧画面を起動してから終了する
	 */
	private void doBackPressed() {
		// When this activity is the root of the task, the main screen is launched on the contacts
		// group tab first, so that closing does not leave the app empty.
		if (mApp.isRootActivity(StampActivity.class)) {

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);

			// CLEAR_TOP drops activities above an existing main screen instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

			// 連絡先画面の表示
			intent.putExtra(App.EXTRA_TAB, "contacts_group");
			intent.putExtra(App.EXTRA_FIRST, true);

			startActivity(intent);
		}
		finish();
	}

	/**
	 * 表示モードの変更
	 */
	public void onModeChanged(int newMode) {

		// The mode is stored for any fragment, but only the own fragment is told about it and has
		// its header buttons changed.
		mMode = newMode;

		if (mCurrentFragmentId == myFragmentStampOwn.getId()) {
			// Ownの場合は管理があるため、フラグメントに通知
			myFragmentStampOwn.changeMode(mMode);

			// Leaving edit mode reloads the list so that the edits show up.
			if (mMode == MODE_DISP) {
				// 表示モードの際に一度更新実行
				doRefresh();

				mHeaderManager.getBtnLeft().setVisibility(View.VISIBLE);
				mHeaderManager.getBtnRight().setVisibility(View.VISIBLE);
			}
			else {
				// During editing both header buttons are hidden, so leaving edit mode goes through
				// the fragment, via onCancelClicked or onStampDeleted.
				mHeaderManager.getBtnLeft().setVisibility(View.INVISIBLE);
				mHeaderManager.getBtnRight().setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * キャンセルが押された時の動作。
	 */
	@Override
	public void onCancelClicked() {
		onModeChanged(MODE_DISP);
	}

	/**
	 * スタンプが削除された時の動作。
	 */
	@Override
	public void onStampDeleted(List<String> removedStampCodeList) {

		// スタンプパック取得状態を失う
		myFragmentStampCharge.resetStamp(removedStampCodeList);
		// A removed pack can appear in several lists, so all three fragments are reset, not only
		// the shown one.
		myFragmentStampOwn.resetStamp(removedStampCodeList);
		myFragmentStampFree.resetStamp(removedStampCodeList);

		// 通常モードに戻す
		onModeChanged(MODE_DISP);
	}

	/**
	 * 最新のスタンプ情報を取得します。
	 */
	public void doRefresh() {

		// ローディング開始
		mCurrentFragment.showProgressBar();

		// サーバーからスタンプ一覧を再取得
		Bundle params = new Bundle();
		// The previous result travels with the request so that the loader can fall back to it when
		// the server fails.
		params.putInt(BUNDLE_KEY_CURRENT_FRAGMENT_ID, mCurrentFragmentId);
		params.putParcelable(BUNDLE_KEY_OLD_RESULT, mStampListLoaderResult);
		// getLoader is non-null after the first initLoader. restartLoader then builds a new loader
		// with the new bundle, whereas initLoader would reuse the old loader and ignore the new
		// params.
		Loader<Object> loader = mLoaderManager.getLoader(LOADER_ID);

		if (loader != null) {
			mLoaderManager.restartLoader(LOADER_ID, params, mStampListLoaderCallbacks);
		} else {
			mLoaderManager.initLoader(LOADER_ID, params, mStampListLoaderCallbacks);
		}
	}

	/**
	 * スタンプ一覧のロード
	 */
	private class StampListLoaderCallbacks implements LoaderManager.LoaderCallbacks<StampEntity.CornerResult> {

		@Override
		public Loader<StampEntity.CornerResult> onCreateLoader(int id, Bundle params) {
			// Logs the callback's own method name, read from the current stack trace.
			Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
			// The bundle passes the previous result to the loader's constructor.
			return new StampListLoader(getActivity(), params, mApp);
		}

		@Override
		public void onLoadFinished(Loader<StampEntity.CornerResult> loader, StampEntity.CornerResult data) {
			Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
			// data is null only when the request failed and there was no earlier result. The
			// charge and free lists then close the screen, while the own list stays open and
			// receives the null result.
			if ((data == null) && (mCurrentFragment.getId() != R.id.myFragmentStampOwn)) {
				// Own リストはオフラインでも表示する
				Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
				StampActivity.this.finish();
			}
			else {
				// Stored so that later refreshes can fall back to it and so that the broadcast
				// receiver can update it.
				mStampListLoaderResult = data;
				mCurrentFragment.refreshData(mStampListLoaderResult);
			}

			// ローディング終了
			mCurrentFragment.hideProgressBar();
		}

		@Override
		public void onLoaderReset(Loader<StampEntity.CornerResult> data) {
			Log.d("loader", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
			return;
		}
	}

	/**
	 * スタンプ一覧を読み込みに行くローダーです。
	 */
	private static class StampListLoader extends AsyncLoader<StampEntity.CornerResult> {

		/**
		 * Result of the previous load, returned instead of a failed response; it is null on the
		 * first load.
		 */
		StampEntity.CornerResult mOldResult;
		App mApp;
		/**
		 * コンストラクタ
		 *
		 */
		public StampListLoader(Context context, Bundle bundle, App app) {
			super(context);
			// Null on the first load, because mStampListLoaderResult is still null when doRefresh
			// first runs.
			mOldResult = bundle.getParcelable(BUNDLE_KEY_OLD_RESULT);
			mApp = app;
		}

		@Override
		public StampEntity.CornerResult loadInBackground() {

			// データベースオブジェクト作成
			App         app = (App)getContext().getApplicationContext();
			// Runs on a background thread, so the database is read here rather than on the UI
			// thread.
			DbHelper    dbh = DbHelper.getInstance(app);
			SQLiteDatabase db  = dbh.getReadableDatabase();

			// 既にユーザーに追加されたスタンプのコードをリストで取得
			List<DbStampPack> stampList = DbStampPack.getStampPackList(db, false);
			// Joins the codes of owned packs with commas: codes a, b, c become "a,b,c", and a
			// separator is added only once the builder is non-empty.
			StringBuilder ownStampCodeList_sb = new StringBuilder();
			for (DbStampPack stamp : stampList) {
				if (!TextUtils.isEmpty(ownStampCodeList_sb.toString()))
					ownStampCodeList_sb.append(",");
				ownStampCodeList_sb.append(stamp.code);
			}

			// 導入済みスタンプパック一覧の取得
			StringBuilder stampPackList_sb = new StringBuilder();
			// Same comma join for the installed pack list, sent as "spread".
			for (String String : StampManager.getHaveSpreadList(getContext())) {
				if (!TextUtils.isEmpty(stampPackList_sb.toString())) {
					stampPackList_sb.append(",");
				}
				stampPackList_sb.append(String);
			}

			// スタンプ情報の取得
			// --------------------------------------------------------------------------
			Bundle params = new Bundle();
			// Common API params are merged with the corner request fields and the user's
			// credentials.
			params.putAll(CtxUtil.getCommonApiParam(app));
			params.putString("mode", "corner");
			params.putString("llang", Locale.getDefault().getLanguage());
			params.putString("spread", stampPackList_sb.toString());
			params.putString("owned", ownStampCodeList_sb.toString());
			params.putString("username", app.getUsername());
			params.putString("password", app.getPassword());
			String url = "https://stamp-api.example/api/001/stamp.php";
			// An empty response leaves the result below as a new CornerResult, so the status check
			// decides whether to fall back.
			String response = RemoteContents.post(url, params);

			// A JSON parse failure also keeps this new object, so it is handled the same way as a
			// network failure.
			StampEntity.CornerResult result = new StampEntity.CornerResult();
			if (!TextUtils.isEmpty(response)) {
				Gson gson = new Gson();
				try {
					result = gson.fromJson(response, StampEntity.CornerResult.class);
				} catch (JsonParseException e) {
					// 解析できない応答は空の結果のままにして、過去の情報を使う
					Log.w("loader", "corner response could not be parsed", e);
				}
			}

			// エラーまたはnull
			if (!"ok".equals(result.status)) {
				// ネットワークエラーが発生しても過去に取得した情報を表示するようにする。
				if (mOldResult == null) {
					// null tells onLoadFinished that there was neither fresh nor earlier data.
					return null;
				}
				else {
					// 過去に取得した情報をセットする。
					result = mOldResult;
				}
			}
			// --------------------------------------------------------------------------

			// サーバーから取得したコーナー一覧のステータスを設定
			// （バージョンが異なる場合はステータスを 0 に戻す）
			// --------------------------------------------------------------------------
			List<DbStampPack> purchasedStampList = DbStampPack.getDownloadedAndPurchasedStampPackList(db);
			// For each pack that is downloaded or purchased locally, its status is copied into the
			// matching pack of each list where that list exists. Example: local version 2 against
			// remote version 3 sets status 0; equal versions copy the local status.
			for (DbStampPack localpack : purchasedStampList) {
				if (null != result.charge) {
					StampEntity.Pack remotepack = StampManager.findStampPack(result.charge.packs, localpack.code);
					if (remotepack != null) {
						if (localpack.version != remotepack.version) {
							remotepack.status = 0;
						} else{
							remotepack.status = localpack.status;
						}
					}
				}

				if (null != result.free) {
					StampEntity.Pack remotepack = StampManager.findStampPack(result.free.packs, localpack.code);
					if (remotepack != null) {
						if (localpack.version != remotepack.version) {
							remotepack.status = 0;
						} else{
							remotepack.status = localpack.status;
						}
					}
				}

				if (null != result.own) {
					StampEntity.Pack remotepack = StampManager.findStampPack(result.own.packs, localpack.code);
					if (remotepack != null) {
						if (localpack.version != remotepack.version) {
							remotepack.status = 0;
						} else {
							remotepack.status = localpack.status;
						}
					}
				}
			}
			// --------------------------------------------------------------------------

			// サウンド付きの処理を追加
			// --------------------------------------------------------------------------

			if (null != result.free) {
				List<StampEntity.Pack> freePacks = result.free.packs;

				for (StampEntity.Pack freePack : freePacks) {
					String code = freePack.code;

					// A code of two or more characters starting with "o" marks a sound pack: "o12"
					// counts, while "o" alone or "a12" does not.
					if (code.length() >= 2 && code.substring(0, 1).equals("o")) {
						freePack.isSound = true;

						// The sound flag is copied to packs with the same code in the charge and
						// own lists, so that every list shows it.
						if (null != result.charge) {
							List<StampEntity.Pack> chargePacks = result.charge.packs;
							for (StampEntity.Pack chargePack : chargePacks) {
								if (chargePack.code.equals(freePack.code)) {
									chargePack.isSound = true;
								}
							}
						}

						if (null != result.own) {
							List<StampEntity.Pack> ownPacks = result.own.packs;
							for (StampEntity.Pack ownPack : ownPacks) {
								if (ownPack.code.equals(freePack.code)) {
									ownPack.isSound = true;
								}
							}
						}
					}
				}
			}

			// The result has status values matched to the local database and sound flags set, and
			// is delivered to onLoadFinished.
			return result;
		}
	}
	// --------------------------------------------------------------------------


	/**
	 * コーナーへの変更を適用する。
	 */
	private void setCategorySelected(ThemeTextView stampCategory) {

		// The current tab is kept in myStampCategory.
		myStampCategory = stampCategory;

		// Stays 0 for an unknown tab; switchFragment then matches no case and keeps the current
		// fragment shown.
		int fragmentId = 0;

		// 選択中のカテゴリーを変化させる
		// --------------------------------------------------------------------------
		switch (myStampCategory.getId()) {
		case R.id.myCategotyFree:
			myCategotyFree.setSelected(true);
			myCategotyOwn.setSelected(false);
			fragmentId = R.id.myFragmentStampFree;
			break;
		case R.id.myCategotyOwn:
			myCategotyFree.setSelected(false);
			myCategotyOwn.setSelected(true);
			fragmentId = R.id.myFragmentStampOwn;
			break;
		}
		// --------------------------------------------------------------------------

		// Fragment切替処理
		switchFragment(fragmentId);
	}

	/**
	 * スタンプDLステータス更新
	 */
	private BroadcastReceiver mStampUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// ロード結果がまだない時は受け取らない。
			if (mStampListLoaderResult == null) {
				// There is no list yet to apply the update to; the next load starts from fresh
				// server data.
				return;
			}

			String action = intent.getAction();

			if (App.ACTION_STAMP_UPDATED.equals(action)) {

				// スタンプ更新通知
				// 自ユーザーの情報を更新 ネットワーク未接続時のみ
				ArrayList<StampEntity.Pack> packList = intent
						.getParcelableArrayListExtra(Intents.INTENT_KEY_OWN_STAMP_LIST);

				// The own list is replaced from the broadcast only while offline. When online, the
				// next server load supplies the own list.
				if (!mApp.isNetworkAvailable() && packList != null && null != mStampListLoaderResult.own) {
					mStampListLoaderResult.own.packs.clear();
					mStampListLoaderResult.own.packs.addAll(packList);
				}

			} else if (App.ACTION_DOWNLOAD_UPDATED.equals(action)) {

				// スタンプダウンロード動作通知
				int progress = intent.getIntExtra(Intents.INTENT_KEY_PROGRESS, 0);
				String stampCode = intent.getStringExtra(Intents.INTENT_KEY_STAMP_CODE);
				int statusCode = intent.getIntExtra(Intents.INTENT_KEY_DOWNLOAD_STATUS, 0);
				// 各リストに反映するステータス
				int newStatus = 0;

				// Status -1 means the pack being downloaded was deleted; it goes through the same
				// path as a user deletion.
				if (statusCode == -1) {
					// DL中のスタンプが削除された
					ArrayList<String> removedStampCodeList = new ArrayList<String>();
					removedStampCodeList.add(stampCode);
					onStampDeleted(removedStampCodeList);
				}
				else {
					// Status 2 moves the pack into the own list with status 1 and progress 0,
					// looking in the charge list first and then the free list. It then reloads and
					// sets status 1 for the other lists; any other status writes status 0 with the
					// reported progress.
					if (statusCode == 2) {
						// 自分コーナーに追加
						StampEntity.Pack pack = null != mStampListLoaderResult.charge ? StampManager.findStampPack(mStampListLoaderResult.charge.packs, stampCode) : null;
						if (pack == null && null != mStampListLoaderResult.free) pack = StampManager.findStampPack(mStampListLoaderResult.free.packs, stampCode);
						if (pack != null && null != mStampListLoaderResult.own) {
							pack.progress = 0;
							pack.status = 1;
							mStampListLoaderResult.own.packs.add(0, pack); // ロード済みのリストに追加
						}
						doRefresh(); 
						newStatus = 1;
					}

					// 各リストに反映
					if (mCurrentFragment.getId() == R.id.myFragmentStampCharge) {
						StampEntity.Pack p = StampManager.findStampPack(mStampListLoaderResult.charge.packs, stampCode);
						if (p != null) {
							p.status = newStatus;
							p.progress = progress;
						}
					}
					if (mCurrentFragment.getId() == R.id.myFragmentStampFree) {
						StampEntity.Pack p = StampManager.findStampPack(mStampListLoaderResult.free.packs, stampCode);
						if (p != null) {
							p.status = newStatus;
							p.progress = progress;
						}
					}
					if (mCurrentFragment.getId() == R.id.myFragmentStampOwn) {
						// On completion, the own list is reloaded instead of being patched, and
						// the method returns before refreshProgress.
						if (statusCode == 2) {
							doRefresh();
							return;
						} else {
							StampEntity.Pack p = StampManager.findStampPack(mStampListLoaderResult.own.packs, stampCode);
							if (p != null) {
								p.status = newStatus;
								p.progress = progress;
							}
						}
					}
				}

				// UI（プログレスバーなど）の更新
				mCurrentFragment.refreshProgress(stampCode, mStampListLoaderResult);
			}
		}
	};

}
