/*
 * Lists the apps linked to the user's account and opens a detail screen for the tapped one.
 * doStartup sets up the header buttons and starts GetAuthenticationAppListTask. Its onPostExecute
 * either fills AppListAdapter through Success or reports failure through dialogs and Error.
 * Tapping a row detaches the click listener, stores the row's position in cacheIndex and starts
 * AuthenticationDetailAppActivity for a result. onActivityResult then removes that row if the
 * detail screen answers RELEASE_APP, and reattaches the listener. The static dialog builders and
 * CallApiTask are also used by the detail screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.AuthenticationAppInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;
import com.loopj.android.image.SmartImageView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 連携アプリの一覧画面です
 * 
 */
public class AuthenticationChoiceAppActivity extends BaseNonboundActivity {

	/** ログタグ */
	private static final String TAG = AuthenticationChoiceAppActivity.class.getSimpleName();

	/** リクエストコード:連携アプリ詳細画面 */
	public static final int REQUEST_DETAIL = 100;
	/** 連携解除リクエストコード */
	public static final int RELEASE_APP = 1;

	/**
	 * ビュー関連
	 */
	// ヘッダ系
	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	/** モード（通常モード） */
	private static final int MODE_VIEW = 0;
	/**
	 * MODE_VIEW is the only mode doChangeMode handles; any other value leaves the header buttons
	 * untouched.
	 */
	private int mMode = MODE_VIEW;

	// リスト系
	private ListView myListView;
	/** リストビューに表示させるリストアダプタ */
	private AppListAdapter mListAdapter;
	/** リスト要素が０個だった場合に表示させるビュー */
	private TextView myEmpty;

	/** プログレスバー */
	private ProgressBar myProgressBar;
	/** 連携アプリ一覧取得タスク */
	private GetAuthenticationAppListTask mGetAuthenticationAppListTask;
	/**
	 * Position of the row opened in the detail screen, or -1 when none is pending; the item click
	 * listener sets it and onActivityResult clears it.
	 */
	private int cacheIndex = -1;

	@Override
	protected void doInitialize() {
		// NOP
	}

	@Override
	protected void doCreate() {
		boolean largeFont = mApp.getLargeFontMode();
		// The large-font layout is chosen here, and the larger text sizes below are applied only
		// in that same case.
		this.setContentView(!largeFont ? R.layout.activity_authentication_choice
				: R.layout.activity_authentication_choice_simple);

		// デフォルトの実装どおり、
		// Activityに対するListAdapterを作成
		mListAdapter = new AppListAdapter(this.getActivity());

		// 見た目に関わるものの設定
		{
			// ヘッダの設定
			mHeaderManager = new HeaderManager(this, null, getString(R.string.title_authenticationChoice), mHeaderOnClickListener);

			myListView = (ListView)getViewById(R.id.myListView);
			myProgressBar = (ProgressBar)getViewById(R.id.myProgressBar);
			myEmpty = (TextView)getViewById(R.id.myEmpty);
			// セクション見出しを設定します
			TextView sectionView = (TextView)getViewById(R.id.section);
			sectionView.setText(R.string.com_cooperationApp);
			if (largeFont) {
				// Sizes are in scaled pixels, so they still follow the user's system font scale.
				mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
				myEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
				sectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
			}
		}

	}

	@Override
	protected void doStartup() {
		// ボタンを変更する
		doChangeMode();
		// リフレッシュ
		doRefresh();
		// Each doStartup call fetches the list from the server again.
		requestAppList();
	}

	@Override
	protected void doFinalize() {
		if (mGetAuthenticationAppListTask != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the result
			// handler does not touch views after the screen is finalized.
			mGetAuthenticationAppListTask.cancel(true);
		}
	}

	/**
	 * モードを変更します
	 */
	@SuppressWarnings("unused")
	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	@SuppressWarnings("deprecation")
	private void doChangeMode() {
		Button leftButton = (Button)mHeaderManager.getBtnLeft();
		Button rightButton = (Button)mHeaderManager.getBtnRight();

		switch(mMode) {
			case MODE_VIEW:
				{
					// モードを戻す
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(R.string.com_back);
					leftButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// そのまま戻る
							onBackPressed();
						}
					});
					// INVISIBLE hides the right button but keeps its space in the header layout.
					rightButton.setVisibility(View.INVISIBLE);
					rightButton.setText(null);
				}
				break;
		}
	}

	/** 連携アプリ詳細画面から戻った時のコールバック */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A release on the detail screen comes back as RELEASE_APP, and the row stored in
		// cacheIndex is removed. Any other result that carries an Intent shows a closing dialog
		// titled with the returned app ID.
		if (requestCode == REQUEST_DETAIL && resultCode == RELEASE_APP) {
			removeAppList(cacheIndex);
		} else if(data != null) {
			String appID = data.getStringExtra(AuthenticationDetailAppActivity.APP_ID);
			createCloseDialog(this, appID, getString(R.string.msg_err_failed_checkConnection)).show();
		}
		// Resetting the index and reattaching the listener undoes what the item click did, so rows
		// can be opened again.
		cacheIndex = -1;
		myListView.setOnItemClickListener(createListItemClickListener(mListAdapter));
	}

	/**
	 * 連携アプリ一覧の取得を要求します
	 */
	private void requestAppList() {
		// When offline, the closing dialog's OK leaves this screen instead of showing an empty
		// list.
		if (mApp.isNetworkAvailable() == false) {
			this.createCloseDialog(this, R.string.msg_networkDisconnected).show();
			return;
		}

		// 問題ないので、通信処理を開始させる
		{
			showProgressBar(true);

			Bundle bundle = new Bundle();
			// Common API parameters go in first; credentials are added only when an account
			// exists, then the device language, e.g. ja for a Japanese locale.
			bundle.putAll(CtxUtil.getCommonApiParam(getApplicationContext()));
			if(mApp.hasUserAccount()) {
				bundle.putString("username", mApp.getUsername());
				bundle.putString("password", mApp.getPassword());
			}
			bundle.putString("language", Locale.getDefault().getLanguage());
			mGetAuthenticationAppListTask = new GetAuthenticationAppListTask("https://service.example/api/001/apps.php", getApplicationContext());
			// The task runs through the parallel executor helper and delivers its JSON to
			// onPostExecute on the UI thread.
			AsyncTaskExecutionHelper.executeParallel(mGetAuthenticationAppListTask, new Bundle[]{bundle});
		}
	}

	/***************************************************************************
	 * プログレスバー制御メソッド
	 */
	/**
	 * プログレスバーを表示します
	 * @param bool true:表示 false:非表示
	 */
	public void showProgressBar(boolean bool) {
		myProgressBar.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 表示される要素に対してリフレッシュを行ない、最新の状態にします
	 */
	private void doRefresh() {
		// NOP
	}

	/**
	 * Builds a message-only dialog whose OK button calls onBackPressed on the given activity, so
	 * dismissing it also leaves that screen.
	 */
	static public Dialog createCloseDialog(final Activity activity, int msgId) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setMessage(msgId)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.onBackPressed();
				}
		});
		return dlg.create();
	}

	/**
	 * Same as the message-id variant but with a title; this screen passes an app ID or an error
	 * cause as that title.
	 */
	static public Dialog createCloseDialog(final Activity activity, String title, String message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.onBackPressed();
				}
		});
		return dlg.create();
	}

	/**
	 * Unlike the closing dialogs, both buttons run the caller's listeners, so whether to leave or
	 * stay is up to the caller.
	 */
	public static Dialog createDialogNoTitle(final Activity activity,
			int msgId, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setMessage(msgId)
			.setPositiveButton(android.R.string.ok, positive )
			.setNegativeButton(android.R.string.cancel, negative);
		return dlg.create();
	}

	/***************************************************************************
	 * リストビュー関連のメソッド
	 */
	private AdapterView.OnItemClickListener createListItemClickListener(final AppListAdapter adapter) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 二重選択を防ぐため、詳細画面から戻るまでリスナを外す
				myListView.setOnItemClickListener(null);
				// 連携解除時に削除できるよう位置を覚えておく
				cacheIndex = position;
				// クリックされたアプリの情報を取得する
				AuthenticationAppInfo appInfo = adapter.getItem(position);
				// The selected app's fields travel as extras under the detail screen's keys, and
				// that screen reads them back in doInitialize.
				Intent intent = new Intent(AuthenticationChoiceAppActivity.this, AuthenticationDetailAppActivity.class);
				intent.putExtra(AuthenticationDetailAppActivity.APP_ID, appInfo.app_id);
				intent.putExtra(AuthenticationDetailAppActivity.APP_NAME, appInfo.app_name);
				intent.putExtra(AuthenticationDetailAppActivity.APP_IMAGE_URL, appInfo.app_image_url);
				intent.putStringArrayListExtra(AuthenticationDetailAppActivity.APP_USED_INFO, appInfo.used_info);
				intent.putExtra(AuthenticationDetailAppActivity.APP_COOP_DATE, appInfo.coop_date);

				// REQUEST_DETAIL lets onActivityResult match the answer to this launch.
				startActivityForResult(intent, REQUEST_DETAIL);

			}
		};
	}

	/**
	 * リストから指定された要素を削除します。
	 * @param index リスト要素のインデックス
	 */
	public void removeAppList(int index) {
		// Nothing is removed while cacheIndex is -1, meaning no row has been opened since the last
		// result.
		if (cacheIndex < 0) { return; }
		AuthenticationAppInfo appInfo = mListAdapter.getItem(index);
		if (appInfo != null) {
			mListAdapter.remove(appInfo);
			// notifyDataSetInvalidated makes the ListView rebuild its rows from the shortened
			// adapter.
			mListAdapter.notifyDataSetInvalidated();
		}
	}

	private class AppListAdapter extends ArrayAdapter<AuthenticationAppInfo> {

		private LayoutInflater inflater;

		public AppListAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default.
			super(context, 0);
			this.inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AuthenticationAppInfo item = getItem(position);

			// Recycled rows keep their ItemViewHolder in the tag, so view lookups happen only when
			// a row is first inflated.
			if (convertView == null) {
				// 要素用のレイアウトを利用
				convertView = inflater.inflate(R.layout.listitem_app_list, parent, false);
				// ビューホルダーを作成
				// ビューを取得して覚えておく。
				convertView.setTag(new ItemViewHolder(convertView));
			}
			// A null item leaves the row's text and image as they were.
			if (item == null || convertView == null) {
				return convertView;
			}

			ItemViewHolder viewHolder = (ItemViewHolder)convertView.getTag();

			// テキストを変える
			viewHolder.myName.setText(item.app_name);
			// イメージを持ってくる
			viewHolder.myAppImage.setImageUrl(item.app_image_url);

			return convertView;
		}

		private class ItemViewHolder {

			public TextView myName;
			public TextView datetime;
			public SmartImageView myAppImage;

			public ItemViewHolder(View view) {
				datetime = (TextView)ViewUtil.getViewById(view, R.id.myDatetime);
				myName = (TextView)ViewUtil.getViewById(view, R.id.edtFirstNameJP);
				// The large-font sizes are applied only when the name view exists in the row
				// layout.
				if(myName != null) {
					if (mApp.getLargeFontMode()) {
						myName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
						datetime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					}
				}
				myAppImage = (SmartImageView)ViewUtil.getViewById(view, R.id.myAppImage);
			}
		}
	}

	public interface CallApiInterface {
		/**
		 * 連携成功時の処理を実装してください
		 * 
		 * @param array APIから受け取る結果の文字列
		 */
		public void Success(String array);

		/**
		 * 連携失敗時の処理を実装してください<br />
		 * 
		 * @param cause エラーの原因
		 */
		public void Error(String cause);

	}

	/**
	 * 連携APIにアクセスするタスクの基底クラス<br />
	 * 
	 */
	public static abstract class CallApiTask extends BaseJsonTask implements CallApiInterface {
		// Error用
		/** サーバエラーのエラー原因 */
		protected static final String CALLBACK_CAUSE_SERVER_ERROR = "server_error";
		/** 承認拒否のエラー原因 */
		protected static final String CALLBACK_CAUSE_DENIED = "denied";

		public CallApiTask(String url, Context context) {
			super(url, context);
		}

		@Override
		protected abstract void onPostExecute(JSONObject result);
	}

	/**
	 * 連携アプリ一覧の取得APIにアクセスするタスク
	 */
	private class GetAuthenticationAppListTask extends CallApiTask {

		public GetAuthenticationAppListTask(String url, Context ctx) {
			super(url, ctx);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result is treated as lost connectivity, and the dialog's OK leaves the
			// screen.
			if(result == null) {
				AuthenticationChoiceAppActivity.this.createCloseDialog(AuthenticationChoiceAppActivity.this, R.string.msg_networkDisconnected).show();
				showProgressBar(false);
				return;
			}
			try {
				int code = result.getInt("code");
				// Success needs both code 200 and status ok. For example, code 200 with any other
				// status takes the error branch and shows the server's cause and message.
				if (code == 200 && result.getString("status").equals("ok")) {
					// The apps value is handed on as text, and Success decodes it into
					// AuthenticationAppInfo objects.
					Success(result.getJSONObject("content").getString("apps"));
				} else {
					String title = result.getJSONObject("content").getString("cause");
					String message = result.getJSONObject("content").getString("message");

					AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticationChoiceAppActivity.this.getActivity());
					builder.setTitle(title)
							.setMessage(message)
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// The cause is replaced by server_error here, so the
											// title of Error's dialog is that constant, not the
											// server's cause.
											Error(CALLBACK_CAUSE_SERVER_ERROR);
										}
									});
					builder.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing or mistyped key lands here, e.g. an error reply without content.cause.
				AuthenticationChoiceAppActivity.this.createCloseDialog(AuthenticationChoiceAppActivity.this, R.string.msg_serverBusy).show();
			} finally {
				// Runs on every path through the try, including after an error dialog has been
				// shown.
				showProgressBar(false);
			}

		}

		@Override
		public void Success(String array) {
			// デコード
			Gson gson = new Gson();
			// Gson maps each JSON object's fields onto AuthenticationAppInfo by field name.
			AuthenticationAppInfo[] appInfos = gson.fromJson(array, AuthenticationAppInfo[].class);
			mListAdapter.clear();
			for(AuthenticationAppInfo app : appInfos){
				mListAdapter.add(app);
			}
			myListView.setAdapter(mListAdapter);
			// The click listener is attached only once data has arrived, so rows cannot be opened
			// before the list is loaded.
			myListView.setOnItemClickListener(createListItemClickListener(mListAdapter));
			mListAdapter.notifyDataSetInvalidated();
			// 認証アプリの有無で処理を分岐します
			int emptyVisibility = View.VISIBLE;
			// With zero apps the empty-list message stays visible; with one or more it is hidden.
			if (mListAdapter.getCount() > 0) { emptyVisibility = View.INVISIBLE; }
			myEmpty.setVisibility(emptyVisibility);

		}

		@Override
		public void Error(String cause) {
			// Clearing and rebinding the adapter leaves an empty list behind the closing dialog.
			mListAdapter.clear();
			myListView.setAdapter(mListAdapter);
			mListAdapter.notifyDataSetInvalidated();
			// エラーダイアログを作成します
			createCloseDialog(AuthenticationChoiceAppActivity.this, cause, getString(R.string.msg_err_failed_checkConnection)).show();
		}
	}
}
