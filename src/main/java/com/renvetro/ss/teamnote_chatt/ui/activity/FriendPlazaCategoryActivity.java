/*
 * Shows friend-plaza categories fetched from the server in one of three modes read from the
 * launching intent. Setting mode is multi-select and returns the chosen categories as the activity
 * result. The two search modes open a user list or a thread list for the tapped category. doCreate
 * builds the layout and header, then initByIntent sets title, help text, adapter and click
 * handling for the mode; setting mode fetches at once, search modes fetch in doStartup. On HTTP
 * 200, executeCategoryList's callback refills mCategoryList, which the adapter wraps, and fills
 * mSelectedCategoryList either from the caller's selection or from the server's my_category flags.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategoryInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;
import java.util.List;

public class FriendPlazaCategoryActivity extends BaseNonboundActivity {
	private static final String TAG = FriendPlazaCategoryActivity.class.getSimpleName();

	// モードによって処理を分ける
	public static final String MODE_SETTING = "MODE_SETTING";
	public static final String MODE_SEARCH_USER = "MODE_SEARCH_USER";
	public static final String MODE_SEARCH_THREAD = "MODE_SEARCH_THREAD";
	/**
	 * Read from the App.EXTRA_MODE extra and compared against the three MODE_ constants here, in
	 * the adapter and in the request callback.
	 */
	private String mMode;

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	// View系
	private ProgressBar myProgressBar;
	private ListView myListView;
	private TextView myCategoryHelpText;

	// カテゴリリスト
	private List<FriendPlazaCategory> mCategoryList = new ArrayList<FriendPlazaCategory>();

	// 入力時に選択済みカテゴリ
	private ArrayList<FriendPlazaCategory> mInCategoryList = new ArrayList<FriendPlazaCategory>();

	// 選択または選択検索されたカテゴリ
	private ArrayList<FriendPlazaCategory> mSelectedCategoryList = new ArrayList<FriendPlazaCategory>();

	// Adapter
	private ArrayAdapter mAdapter;

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {
		// Large font mode picks a separate simple layout; the view ids looked up below are read
		// from whichever layout is chosen.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_friend_plaza_category_simple);
		} else {
			setContentView(R.layout.activity_friend_plaza_category);
		}

		// The header starts with an empty title because initByIntent sets the title for each mode.
		mHeaderManager = new HeaderManager(this, null, "", mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
		myCategoryHelpText = (TextView) getViewById(R.id.myCategoryHelpText);
		myListView = (ListView) getViewById(R.id.myListView);
		// Must run after the header and views are set up, since it configures them and may start a
		// fetch that uses myProgressBar.
		initByIntent(getIntent());
	}

	@Override
	protected void doStartup() {
		// Setting mode already started its fetch in initByIntent, so only the search modes fetch
		// here.
		if (mMode.equals(MODE_SEARCH_USER) || mMode.equals(MODE_SEARCH_THREAD)) {
			doRefresh();
		}
	}

	@Override
	protected void doFinalize() {

	}

	/**
	 * Intentによる初期化処理
	 * 
	 * @param intent
	 */
	private void initByIntent(Intent intent) {
		// モードを取得
		mMode = intent.getStringExtra(App.EXTRA_MODE);

		if (mMode.equals(MODE_SETTING)) {
			// 設定
			// タイトル変更
			mHeaderManager.getTitle().setText(getString(R.string.title_friendplaza_setting));
			myCategoryHelpText.setVisibility(View.VISIBLE);
			myCategoryHelpText.setText(R.string.iso_friendplaza_category_help);
			// Categories the caller had already chosen; the response handler checks this list for
			// null and for emptiness before using it.
			mInCategoryList = intent.getParcelableArrayListExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST);

			// The adapter wraps mCategoryList itself, so clearing and refilling that list and
			// calling notifyDataSetChanged redraws the rows.
			mAdapter = new CategoryListAdapter(getApplicationContext(), R.layout.listitem_friendplaza_category_setting, mCategoryList);
			// Multiple choice lets the ListView keep a checked state per position, which getView
			// reads to draw each checkbox.
			myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			Button btnRight = (Button) mHeaderManager.getBtnRight();
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.com_finish);
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing needs at least one category; the returned list holds at most
					// three, because the adapter rejects a fourth.
					if (mSelectedCategoryList.size() == 0) {
						// カテゴリの選択を1つ以上行わないと、終了できないようにする
						Toast.makeText(getApplicationContext(), getString(R.string.msg_err_required_category), Toast.LENGTH_SHORT).show();
					} else {
						Intent returnIntent = new Intent();
						returnIntent.putParcelableArrayListExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST, mSelectedCategoryList);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			});

			// カテゴリ取得
			doRefresh();
		} else if (mMode.equals(MODE_SEARCH_USER)) {
			// ユーザ検索 カテゴリ選択
			// タイトル変更
			mHeaderManager.getTitle().setText(R.string.title_friendplaza_friend_category);
			// タイトル変更
			mHeaderManager.getTitle().setText(getString(R.string.title_friendplaza_search));
			// ソフトキーの>ボタンに設定画面を開く機能を設定する
			Button btnRight = (Button) mHeaderManager.getBtnRight();
			// In user search the right header button opens the friend-plaza settings screen
			// instead of finishing.
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.title_setting);
			btnRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(FriendPlazaCategoryActivity.this.getApplicationContext(), FriendPlazaSettingActivity.class));
				}
			});

			myCategoryHelpText.setVisibility(View.VISIBLE);
			myCategoryHelpText.setText(R.string.iso_friendplaza_user_category_help);
			mAdapter = new CategoryListAdapter(getApplicationContext(), R.layout.listitem_friendplaza_category_search, mCategoryList);
			// Search modes keep no checked state; rows show only a check mark for items whose
			// my_category is 1.
			myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// ユーザ一覧画面に遷移
					Intent intent = new Intent(getApplicationContext(), FriendPlazaUserListActivity.class);
					// カテゴリーを取得
					FriendPlazaCategory category = mCategoryList.get(position);

					// モードとカテゴリーを渡す
					intent.putExtra(App.EXTRA_MODE, "MODE_CATEGORY");
					// The position indexes mCategoryList directly, which matches the row order
					// because the adapter wraps the same list.
					intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY, category);
					startActivity(intent);
				}
			});
		} else if (mMode.equals(MODE_SEARCH_THREAD)) {
			// 掲示版スレッド検索 カテゴリ選択
			// タイトル変更
			mHeaderManager.getTitle().setText(R.string.title_friendplaza_thread_category);
			((Button) mHeaderManager.getBtnRight()).setVisibility(View.GONE);

			// Thread search hides both the help text and the right header button.
			myCategoryHelpText.setVisibility(View.GONE);
			mAdapter = new CategoryListAdapter(getApplicationContext(), R.layout.listitem_friendplaza_category_search, mCategoryList);
			myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					// スレッド一覧画面に遷移
					Intent intent = new Intent(getApplicationContext(), FriendPlazaThreadListActivity.class);
					// カテゴリーを取得
					FriendPlazaCategory category = mCategoryList.get(position);

					// モードとカテゴリーを渡す
					intent.putExtra(App.EXTRA_MODE, "MODE_CATEGORY");
					intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY, category);
					startActivity(intent);
				}
			});
		}

		// Each mode branch above assigns mAdapter, and it is attached to the list once here.
		myListView.setAdapter(mAdapter);
	}

	/**
	 * カテゴリのリフレッシュ処理
	 */
	private void doRefresh() {
		// With no network the request is skipped, and cancelFinish closes the screen only if
		// nothing has been loaded yet.
		if (mApp.isNetworkAvailable()) {
			executeCategoryList();
		} else {
			// finish
			cancelFinish(R.string.msg_networkDisconnected);
		}
	}

	/**
	 * メッセージを表示し、カテゴリが未取得ならActivityを終了する
	 * 
	 * @param msgId
	 */
	private void cancelFinish(int msgId) {
		Toast.makeText(getApplicationContext(), getString(msgId), Toast.LENGTH_SHORT).show();
		// If categories are already shown, the error is only reported and the screen stays usable;
		// otherwise it finishes with RESULT_CANCELED, so a setting-mode caller receives no data.
		if (mCategoryList.size() == 0) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * カテゴリの取得を実行します<br>
	 * 非同期で実行されるので結果はコールバック関数にて取得できます。<br>
	 */
	private void executeCategoryList() {

		// パラメータの設定
		Bundle bundle = new Bundle();

		BaseApiTaskWithToken.METHOD method = BaseApiTaskWithToken.METHOD.POST;
		String url;
		// パラメタを設定
		if (!MODE_SETTING.equals(mMode)) {
			// Both search modes send is_use=1, while setting mode sends an empty parameter bundle.
			bundle.putInt("is_use", 1);
		}

		// Thread search uses GET on the board categories endpoint; the other modes POST to the
		// friend circle category endpoint.
		if (MODE_SEARCH_THREAD.equals(mMode)) {
			method = BaseApiTaskWithToken.METHOD.GET;
			url = "https://service.example/service/v1/friend_circle_board/categories";
		} else {
			url = "https://service.example/service/v1/friend_circle/category";
		}

		// ProgressBar表示
		myProgressBar.setVisibility(View.VISIBLE);

		// httpリクエストを非同期で実行
		ApiRequester.executeParallel(mApp, url, method, bundle, new ApiRequester.ApiVFinishCallback() {

			@Override
			public void callback(String result) {
				// プログレスバーを非表示
				myProgressBar.setVisibility(View.GONE);

				// An empty result, unparsable JSON and any status other than 200 all end in
				// cancelFinish with the same disconnected message.
				if (TextUtils.isEmpty(result)) {
					cancelFinish(R.string.msg_networkDisconnected);
					return;
				}

				FriendPlazaCategoryInfo info;
				try {
					// Gson throws JsonSyntaxException on malformed JSON, which is mapped to null
					// and handled like a missing body.
					info = new Gson().fromJson(result, FriendPlazaCategoryInfo.class);
				} catch (JsonSyntaxException e) {
					info = null;
				}
				if (info == null) {
					cancelFinish(R.string.msg_networkDisconnected);
					return;
				}

				switch (info.http_status) {
				case 200:
					// 取得したカテゴリーで一覧を更新し、選択状態を反映する
					mCategoryList.clear();
					// The list is replaced in place rather than reassigned, because the adapter
					// holds this same list object.
					mCategoryList.addAll(info.categories);
					mAdapter.notifyDataSetChanged();

					// Selection is matched by category_id rather than by object, since the server
					// list holds new objects. For example, with incoming ids 3 and 7 and server
					// ids 1, 3 and 5, only the row with id 3 is checked and kept; id 7 is dropped
					// because it is no longer offered.
					List<Integer> categoryIdList = new ArrayList<Integer>();

					// 入力時に選択されたカテゴリがある場合
					if (mInCategoryList != null && mInCategoryList.size() > 0) {
						// 選択されたカテゴリーが設定画面のカテゴリーに含まれるかチェックするためにIDを抜き出す
						for (FriendPlazaCategory category : mInCategoryList) {
							categoryIdList.add(category.category_id);
						}

						if (categoryIdList.size() > 0) {
							// 抜き出したカテゴリーIDを元に選択状態を更新
							int size = mCategoryList.size();
							for (int i = 0; i < size; i++) {
								// カテゴリーが更新されている可能性があるのでtrueが返ってきたらカテゴリー選択されたとする
								if (categoryIdList.contains(mCategoryList.get(i).category_id)) {
									// カテゴリ設定
									if (MODE_SETTING.equals(mMode)) {
										// Rows are checked only in setting mode, the one mode with
										// a choice mode, but mSelectedCategoryList is filled in
										// every mode.
										myListView.setItemChecked(i, true);
									}
									mSelectedCategoryList.add(mCategoryList.get(i));
								}
							}
						}
					}
					// 入力時に選択されたカテゴリがない場合はmy_categoryを選択済みとする
					else {
						// my_categoryを元に選択状態を更新
						int size = mCategoryList.size();
						for (int i = 0; i < size; i++) {
							// Without an incoming selection, items the server flags with
							// my_category 1 are preselected.
							if (mCategoryList.get(i).my_category == 1) {
								// カテゴリ設定
								if (MODE_SETTING.equals(mMode)) {
									myListView.setItemChecked(i, true);
								}
								mSelectedCategoryList.add(mCategoryList.get(i));
							}
						}
					}
					break;

				default:
					cancelFinish(R.string.msg_networkDisconnected);
					break;
				}
			}
		});
	}

	/* ----------------------------------------------------------------------
	 * カテゴリリストのminiadapter
	 ---------------------------------------------------------------------- */
	private class CategoryListAdapter extends ArrayAdapter<FriendPlazaCategory> {
		/**
		 * Caches the row's three child views and is stored as the row's tag, so recycled rows skip
		 * the lookups.
		 */
		class ViewHolder {
			final TextView myCategoryName;
			final CheckBox myCheck;
			final ImageView myCheckMark;

			ViewHolder(View view) {
				myCategoryName = (TextView) BaseFragmentActivity.getViewById(view, R.id.myCategoryName);
				myCheck = (CheckBox) BaseFragmentActivity.getViewById(view, R.id.myCheck);
				myCheckMark = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myCheckMark);
			}
		}

		private LayoutInflater inflater;
		private int mResId;

		public CategoryListAdapter(Context context, int resource, List<FriendPlazaCategory> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
			mResId = resource;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// データを取り出す
			final FriendPlazaCategory item = getItem(position);

			final ViewHolder holder;
			// A row is inflated only when no recycled view is offered; otherwise its holder is
			// read back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(mResId, parent, false);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String categoryName = item.category_name;
			if (!MODE_SETTING.equals(mMode)) {
				// Search modes append the registered count in full-width parentheses; for example,
				// name Music with registered 12 shows as Music（12）.
				categoryName += "（" + item.registered + "）";
			}

			holder.myCategoryName.setText(categoryName);

			// カテゴリ設定の場合のみチェックボックスの状態を反映する
			if (MODE_SETTING.equals(mMode)) {
				// The listener is cleared first so that setting a recycled row's state does not
				// fire the previous row's listener and change the selection.
				holder.myCheck.setOnCheckedChangeListener(null);
				// The state comes from the ListView rather than the checkbox, because the checkbox
				// belongs to a view that may have shown another position.
				holder.myCheck.setChecked(((ListView) parent).isItemChecked(position));
				holder.myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((ListView) parent).setItemChecked(position, isChecked);
						if (isChecked) {
							// 既に選択されているカテゴリーを選択候補に入れようとすると選択済みカテゴリーが重複するのでチェックする
							if (!isContainsCategory(item.category_id)) {
								// Only the id and name are copied into the stored entry, so the
								// returned result carries just those two fields.
								FriendPlazaCategory category = new FriendPlazaCategory();
								category.category_id = item.category_id;
								category.category_name = item.category_name;
								mSelectedCategoryList.add(category);

								// A fourth category goes over the limit of three. It is removed by
								// id, its position is unchecked, and the checkbox is reset.
								// Resetting the checkbox fires this listener again with isChecked
								// false, whose removeSelectedCategory call finds nothing left to
								// remove.
								if (mSelectedCategoryList.size() > 3) {
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_max_friendplaza_category),
											Toast.LENGTH_SHORT).show();
									removeSelectedCategory(item.category_id);
									((ListView) parent).setItemChecked(position, !isChecked);
									holder.myCheck.setChecked(((ListView) parent).isItemChecked(position));
								}
							}

						} else {
							// Unchecking removes the category by id; removeSelectedCategory leaves
							// the list unchanged if the id is absent.
							removeSelectedCategory(item.category_id);
						}

					}
				});

			} else {
				holder.myCheckMark.setVisibility(item.my_category == 1 ? View.VISIBLE : View.INVISIBLE);
			}

			// 完成したViewを返す
			return convertView;
		}

		// 保存しようとしているカテゴリが既に選択済みかどうか
		private boolean isContainsCategory(int categoryId) {
			// A linear scan by category_id, stopping at the first match.
			boolean result = false;

			int size = mSelectedCategoryList.size();
			for (int i = 0; i < size; i++) {
				FriendPlazaCategory category = mSelectedCategoryList.get(i);
				if (category.category_id == categoryId) {
					result = true;
					break;
				}
			}

			return result;
		}

		private synchronized void addSelectedCategory(FriendPlazaCategory category) {
			mSelectedCategoryList.add(category);
		}

		private synchronized void removeSelectedCategory(int categoryId) {
			// Stays -1 when the id is absent, so the list is left unchanged; only the first
			// matching entry is removed.
			int pos = -1;

			int size = mSelectedCategoryList.size();
			for (int i = 0; i < size; i++) {
				if (mSelectedCategoryList.get(i).category_id == categoryId) {
					pos = i;
					break;
				}
			}

			if (pos != -1) {
				mSelectedCategoryList.remove(pos);
			}

		}
	}
}
