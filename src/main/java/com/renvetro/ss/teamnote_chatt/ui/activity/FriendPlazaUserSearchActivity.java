/*
 * Builds a search form for plaza users (nickname, sex, age range, last access, country,
 * prefecture, region, category). It prefills the location from the locally stored own profile, or
 * else from the device locale. On Done, only the filled-in criteria go into a Bundle that starts
 * FriendPlazaUserListActivity in search mode. The spinners form a chain: choosing country JP fills
 * and shows the prefecture spinner, and choosing a prefecture fills the region spinner. The
 * category list arrives asynchronously from the API, and any failure there closes the screen. Each
 * adapter holds the same list object as its field, so refreshes mutate that list in place and then
 * notify the adapter.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaSearchUserNicknameInputFilter;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategoryInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * FriendPlazaユーザー検索画面.
 * 
 */
public class FriendPlazaUserSearchActivity extends BaseBoundActivity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * The anonymous class's enclosing class gives the simple name "FriendPlazaUserSearchActivity"
	 * without writing it out as a literal.
	 */
	private static final String TAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	/** ヘッダ制御. */
	private HeaderManager mHeaderManager;

	/** ヘッダ用リスナ. */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	/** Resource. */
	private Resources mRes;
	
	/** DB. */
	private DbFriendplazaUser mDbFriendplazaUser;
	
	/** フレンドサークルユーザ、所在国リスト. */
	private List<FriendPlazaTeritoryCountry> mCountryList;

	/** フレンドサークルユーザ、所在都道府県リスト. */
	private List<FriendPlazaTeritoryPref> mPrefList = new ArrayList<FriendPlazaTeritoryPref>();

	/** フレンドサークルユーザ、所在エリアリスト. */
	private List<FriendPlazaTeritoryRegion> mRegionList = new ArrayList<FriendPlazaTeritoryRegion>();

	/** フレンドサークル、カテゴリリスト. */
	private List<FriendPlazaCategory> mCategoryList = new ArrayList<FriendPlazaCategory>();
	
	/** 初期表示選択都道府県. */
	private int mInitPrefPosition = -1;

	/** 初期表示選択地域. */
	private int mInitRegionPosition = -1;
	
	/** 所在地域選択エリア. */
	private ViewGroup myRegionArea;

	/** 所在都道府県選択エリア. */
	private ViewGroup myPrefArea;
	
	/** ニックネーム入力. */
	private EditText myNickEdit;

	/** 性別選択. */
	private RadioGroup mySexRadio;
	
	/** 年齢From入力. */
	private EditText myAgeFromEdit;
	
	/** 年齢To入力. */
	private EditText myAgeToEdit;
	
	/** 最終アクセス選択. */
	private Spinner myLastAccessSpinner;
	
	/** 所在国選択. */
	private Spinner myCountrySpinner;

	/** 所在都道府県選択. */
	private Spinner myPrefSpinner;
	
	/** 所在地域選択. */
	private Spinner myRegionSpinner;
	
	/** カテゴリ選択. */
	private Spinner myCategorySpinner;
	
	/** 完了ボタン. */
	private Button myDone;
	
	/** プログレス. */
	private ViewGroup myProgressBar;
	
	/** 所在国用アダプタ. */
	private ArrayAdapter<FriendPlazaTeritoryCountry> mCountryAdapter;

	/** 所在都道府県用アダプタ. */
	private ArrayAdapter<FriendPlazaTeritoryPref> mPrefAdapter;

	/** 所在地域用アダプタ. */
	private ArrayAdapter<FriendPlazaTeritoryRegion> mRegionAdapter;
	
	/** カテゴリ用アダプタ. */
	private ArrayAdapter<FriendPlazaCategory> mCategoryAdapter;
	
	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {

		// Large font mode picks the simplified layout, but every id looked up below is cast and
		// dereferenced, so both layouts need all of them.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_friend_plaza_user_search_simple);
		} else {
			setContentView(R.layout.activity_friend_plaza_user_search);
		}
		mRes = getResources();

		// ヘッダ初期化
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_friend_search), mHeaderOnClickListener);
		// The left header button is shown as a back button, and BackOnlyHeaderOnClickListener
		// handles its taps.
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		
		// 画面項目初期化
		myPrefArea = (ViewGroup) getViewById(R.id.myPrefArea);
		myRegionArea = (ViewGroup) getViewById(R.id.myRegionArea);
		
		// 検索フォーム初期化
		myNickEdit = (EditText) getViewById(R.id.myNickEdit);
		// ニックネームは20文字以内
		myNickEdit.setFilters(new InputFilter[] {new FriendPlazaSearchUserNicknameInputFilter(), new InputFilter.LengthFilter(20) });
		mySexRadio = (RadioGroup) getViewById(R.id.mySexRadio);
		// Starting on the "none" radio means no sex criterion is sent unless the user picks male
		// or female.
		mySexRadio.check(R.id.myRadioNone);
		myAgeFromEdit = (EditText) getViewById(R.id.myAgeFromEdit);
		myAgeToEdit = (EditText) getViewById(R.id.myAgeToEdit);
		myLastAccessSpinner = (Spinner) getViewById(R.id.myLastAccessSpinner);
		myCountrySpinner = (Spinner) getViewById(R.id.myCountrySpinner);
		myPrefSpinner = (Spinner) getViewById(R.id.myPrefSpinner);
		myRegionSpinner = (Spinner) getViewById(R.id.myRegionSpinner);
		myCategorySpinner = (Spinner) getViewById(R.id.myCategorySpinner);
		// プログレスバー
		myProgressBar = (ViewGroup) getViewById(R.id.myProgressBar);
		myDone = (Button) getViewById(R.id.myDone);
		myDone.setOnClickListener(this);

		// The own profile is read from the local DB only when a plaza id is set (non-zero).
		// Otherwise mDbFriendplazaUser stays null and the locale branch below is used.
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		if (mApp.getFriendPlazaMyId() != 0) {
			mDbFriendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());
		}

		// スピナー設定
		mCountryList = TeritoryUtil.getCountryList(mRes, true);
		// The country adapter must exist before setCountryPosition so that setSelection works on a
		// populated spinner. The resulting onItemSelected is what later builds the prefecture
		// adapter.
		createCountryAdapter();
		
		// 検索条件初期値設定
		if (mDbFriendplazaUser != null) {
			String country = mDbFriendplazaUser.country;
			int prefId = mDbFriendplazaUser.prefectures;
			int regionId = mDbFriendplazaUser.area;
			if (!TextUtils.isEmpty(country)) {
				// The prefecture and region positions are only stored here, because those spinners
				// have no adapter yet. refreshPrefAdapter and refreshRegionAdapter apply them
				// once. With an empty stored country, the country spinner stays on its first item
				// and both positions stay -1.
				setCountryPosition(country);
				mInitPrefPosition = TeritoryUtil.getPrefPosition(mRes, prefId);
				mInitRegionPosition = TeritoryUtil.getRegionPosition(mRes, prefId, regionId);
			}
		} else {
			// Without a stored profile the device locale's country code is used. An empty code
			// falls back to "US" inside setCountryPosition.
			setCountryPosition(Locale.getDefault().getCountry());
		}

		// The category spinner is bound to the still-empty mCategoryList, which the API callback
		// fills.
		createCategoryAdapter();

		// カテゴリリスト取得
		executeCategoryList();
	}

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.myDone) {
			// API呼び出し ユーザー検索
			executeUserSearch();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// This one listener is registered on the country, prefecture and region spinners. A region
		// selection matches neither branch and does nothing.
		int parentId = parent.getId();
		if (parentId == R.id.myCountrySpinner) {
			// Only code "JP" has prefecture and region choices. For any other country both areas
			// are hidden, and executeUserSearch checks that visibility so stale prefecture or
			// region picks are not sent.
			if ("JP".equals(mCountryList.get(position).code)) {
				refreshPrefAdapter(position);
				myPrefArea.setVisibility(View.VISIBLE);
				myRegionArea.setVisibility(View.VISIBLE);
			} else {
				myPrefArea.setVisibility(View.GONE);
				myRegionArea.setVisibility(View.GONE);
			}
		} else if (parentId == R.id.myPrefSpinner) {
			// The position indexes mPrefList, which refreshPrefAdapter keeps in step with the
			// prefecture spinner.
			refreshRegionAdapter(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * 所在国用アダプタ準備.
	 */
	private void createCountryAdapter() {

		mCountryAdapter = new ArrayAdapter<FriendPlazaTeritoryCountry>(
				getActivity(), android.R.layout.simple_spinner_item, mCountryList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					textView.setText(getDisplayText(position));
				}
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					textView.setText(getDisplayText(position));
				}
				return view;
			}

			private String getDisplayText(int position) {
				FriendPlazaTeritoryCountry country = (FriendPlazaTeritoryCountry) getItem(position);
				String code = country.code;
				String name = country.name;
				String displayText = null;
				// Display rules: a name with an empty code shows the name alone. An empty name, or
				// a name equal to the code ignoring case (e.g. "us" vs "US"), shows "- (US)".
				// Otherwise it shows "Name (CODE)".
				if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(code)) {
					displayText = String.format("%s", name);
				} else if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(code)) {
					displayText = String.format("- (%s)", code);
				} else {
					displayText = String.format("%s (%s)", name, code);
				}
				return displayText;
			}
		};
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		myCountrySpinner.setAdapter(mCountryAdapter);
		myCountrySpinner.setOnItemSelectedListener(this);
	}

	/**
	 * 所在都道府県用アダプタ準備.
	 * 
	 * @param position 対象国のリスト位置
	 */
	private void refreshPrefAdapter(int position) {
		
		FriendPlazaTeritoryCountry country = mCountryList.get(position);
		
		// The adapter keeps a reference to mPrefList, so on later calls the contents are replaced
		// in place. Assigning a new list to the field would leave the adapter showing the old one.
		if (mPrefAdapter != null) {
			mPrefList.clear();
			mPrefList.addAll(new ArrayList<FriendPlazaTeritoryPref>(country.prefectures));
			mPrefAdapter.notifyDataSetChanged();
		} else {
			// On the first call the list is created and the adapter is bound to it, along with the
			// selection listener.
			mPrefList = new ArrayList<FriendPlazaTeritoryPref>(country.prefectures);
			mPrefAdapter = new ArrayAdapter<FriendPlazaTeritoryPref>(getActivity(),
					android.R.layout.simple_spinner_item, mPrefList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setText(getDisplayText(position));
					}
					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setText(getDisplayText(position));
					}
					return view;
				}

				private String getDisplayText(int position) {
					FriendPlazaTeritoryPref pref = (FriendPlazaTeritoryPref) getItem(position);
					return pref.name;
				}
			};
			mPrefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			myPrefSpinner.setAdapter(mPrefAdapter);
			myPrefSpinner.setOnItemSelectedListener(this);
			// The stored initial position is applied only when the adapter is first created, then
			// reset to -1. Switching back to JP later therefore just swaps the data and does not
			// restore the profile's prefecture.
			if (mInitPrefPosition != -1) {
				myPrefSpinner.setSelection(mInitPrefPosition);
				mInitPrefPosition = -1;
			}
		}
	}

	/**
	 * カテゴリ選択用アダプタ準備.
	 */
	private void createCategoryAdapter() {

		mCategoryAdapter = new ArrayAdapter<FriendPlazaCategory>(
				getActivity(), android.R.layout.simple_spinner_item, mCategoryList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					textView.setText(getDisplayText(position));
				}
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					textView.setText(getDisplayText(position));
				}
				return view;
			}

			private String getDisplayText(int position) {
				FriendPlazaCategory category = (FriendPlazaCategory) getItem(position);
				return category.category_name;
			}
		};
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		myCategorySpinner.setAdapter(mCategoryAdapter);
	}
	
	/**
	 * 地域用アダプタ準備.
	 * 
	 * @param position 対象都道府県のリスト位置
	 */
	private void refreshRegionAdapter(int position) {
		
		// The position comes from the prefecture spinner and indexes mPrefList.
		FriendPlazaTeritoryPref pref = mPrefList.get(position);
		
		if (mRegionAdapter != null) {
			mRegionList.clear();
			mRegionList.addAll(new ArrayList<FriendPlazaTeritoryRegion>(pref.regions));
			mRegionAdapter.notifyDataSetChanged();
		} else {
			mRegionList = new ArrayList<FriendPlazaTeritoryRegion>(pref.regions);
			mRegionAdapter = new ArrayAdapter<FriendPlazaTeritoryRegion>(getActivity(),
					android.R.layout.simple_spinner_item, mRegionList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setText(getDisplayText(position));
					}
					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if (view instanceof TextView) {
						TextView textView = (TextView) view;
						textView.setText(getDisplayText(position));
					}
					return view;
				}

				private String getDisplayText(int position) {
					FriendPlazaTeritoryRegion region = (FriendPlazaTeritoryRegion) getItem(position);
					return region.name;
				}
			};
			mRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			myRegionSpinner.setAdapter(mRegionAdapter);
			myRegionSpinner.setOnItemSelectedListener(this);
			// Same one-shot rule as the prefecture position: the profile's region is selected only
			// the first time the region adapter is built.
			if (mInitRegionPosition != -1) {
				myRegionSpinner.setSelection(mInitRegionPosition);
				mInitRegionPosition = -1;
			}
		}
	}
	
	/**
	 * 所在国選択.
	 * 
	 * @param countryCode 所在国code
	 */
	private void setCountryPosition(String countryCode) {
		
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = "US";
		}
		// This passes the same true flag as the getCountryList call that built mCountryList, so
		// the position matches the adapter's items.
		int position = TeritoryUtil.getCountryPosition(mRes, countryCode, true);
		
		// The spinner is assigned only in doCreate, so this guards calls made before it exists.
		if (myCountrySpinner != null) {
			myCountrySpinner.setSelection(position);
		}
		
	}
	
	/**
	 * ユーザー検索APIを実行する.
	 */
	private void executeUserSearch() {
		
		int ageFrom;
		int ageTo;
		
		// A blank field becomes -1, which marks that bound as unset. Either bound may be given
		// alone.
		if ("".equals(myAgeFromEdit.getText().toString().trim())) {
			ageFrom = -1;
		} else {
			ageFrom = Integer.valueOf(myAgeFromEdit.getText().toString().trim());
		}
		
		if ("".equals(myAgeToEdit.getText().toString().trim())) {
			ageTo = -1;
		} else {
			ageTo = Integer.valueOf(myAgeToEdit.getText().toString().trim());
		}
		
		// 年齢チェック
		if (ageFrom > -1 && ageTo > -1 && ageFrom > ageTo){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_wrong_from_to_age), Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Bundle bundle = new Bundle();
		// A result of 0 means "any time", so the key is sent only for positive minute values.
		int lastAccess = getSelectedLastAccess();
		if (lastAccess > 0) {
			bundle.putInt("last_access_time", lastAccess);
		}
		FriendPlazaCategory selectedCategory = (FriendPlazaCategory) myCategorySpinner.getSelectedItem();
		// The prepended "unspecified" entry has id -1, and a null selection (categories not loaded
		// yet) also maps to -1. Both leave category_id out.
		int categoryId = selectedCategory != null ? selectedCategory.category_id : -1;
		if (categoryId != -1) {
			bundle.putInt("category_id", categoryId);
		}
		// A country entry with an empty code sends no location at all. prefId stays 0 when the
		// prefecture spinner has no adapter or selection yet.
		String country = ((FriendPlazaTeritoryCountry) myCountrySpinner.getSelectedItem()).code;
		if (!TextUtils.isEmpty(country)) {
			bundle.putString("country", country);
			int prefId = 0;
			if (myPrefSpinner.getSelectedItem() != null) {
				prefId = ((FriendPlazaTeritoryPref) myPrefSpinner.getSelectedItem()).id;
			}
			if (prefId > 0 && myPrefArea.getVisibility() == View.VISIBLE) {
				bundle.putInt("prefectures", prefId);
				// The area is sent only together with a prefecture, and only while the region area
				// is visible, which happens only for JP.
				int regionId = ((FriendPlazaTeritoryRegion) myRegionSpinner.getSelectedItem()).id;
				if (regionId > 0 && myRegionArea.getVisibility() == View.VISIBLE) {
					bundle.putInt("area", regionId);
				}
			}
		}
		String nick = myNickEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(nick)) {
			bundle.putString("nickname", nick);
		}
		
		if (ageFrom > -1) {
			bundle.putInt("age_from", ageFrom);
		}

		if (ageTo > -1) {
			bundle.putInt("age_to", ageTo);
		}
		// The male radio maps to sex 1 and the female radio to 2. The "none" radio omits the key.
		int radioId = mySexRadio.getCheckedRadioButtonId();
		if (radioId == R.id.myRadioMale) {
			bundle.putInt("sex", Integer.valueOf("1"));
		} else if (radioId == R.id.myRadioFemale) {
			bundle.putInt("sex", Integer.valueOf("2"));
		}

		// The criteria travel as a nested Bundle under INTENT_KEY_FRIEND_PLAZA_USER_SEARCH, and
		// "MODE_SEARCH" tells the list screen which mode to run in.
		Intent intent = new Intent(getApplicationContext(), FriendPlazaUserListActivity.class);
		intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_USER_SEARCH, bundle);
		intent.putExtra(App.EXTRA_MODE, "MODE_SEARCH");
		startActivity(intent);
		
		return;
	}

	/**
	 * カテゴリリストを取得する.
	 */
	private void executeCategoryList() {

		final Bundle bundle = new Bundle();
		// The progress overlay stays visible until the callback hides it, whatever the outcome.
		myProgressBar.setVisibility(View.VISIBLE);

		// The category request is a POST with an empty bundle.
		ApiRequester.executeParallel(mApp,
				"https://api.example/service/v1/friend_circle/category",
				BaseApiTaskWithToken.METHOD.POST, bundle, new ApiRequester.ApiVFinishCallback() {

					@Override
					public void callback(final String response) {
						myProgressBar.setVisibility(View.GONE);
						// An empty response is treated as a network failure: the toast is shown
						// and the screen closes, because it cannot work without categories.
						if (TextUtils.isEmpty(response)) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_networkDisconnected),
									Toast.LENGTH_SHORT).show();

							finish();
						} else {
							Gson gson = new Gson();
							FriendPlazaCategoryInfo categoryInfo;
							try {
								// Malformed JSON is turned into null so it takes the same failure
								// path as a missing body.
								categoryInfo = gson.fromJson(response, FriendPlazaCategoryInfo.class);
							} catch (JsonSyntaxException e) {
								categoryInfo = null;
							}
							if (categoryInfo != null) {
								// レスポンスの status コードのみでエラー判定する.
								if (categoryInfo.http_status == 200) {
									
									// The list is refilled in place because mCategoryAdapter holds
									// this list. The "unspecified" entry is inserted at index 0
									// afterwards, so each server category sits one position later
									// than in the response.
									mCategoryList.clear();
									mCategoryList.addAll(categoryInfo.categories);
									mCategoryList.add(0, getNoneCategory());
									mCategoryAdapter.notifyDataSetChanged();
									// This must run after the placeholder is inserted, because the
									// selected index counts it.
									selectDefaultCategory();
									
								} else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.msg_networkDisconnected),
											Toast.LENGTH_SHORT).show();
									
									finish();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.msg_networkDisconnected),
										Toast.LENGTH_SHORT).show();
								
								finish();
							}
						}
					}
				}
				);
	}

	/**
	 * 選択した最終アクセスを返す.
	 * 
	 * @return 最終アクセス
	 */
	private int getSelectedLastAccess() {

		int result = 0;

		// Spinner position maps to minutes: 1 gives 30, 2 gives 60, 3 gives 12*60 = 720, and 4
		// gives 24*60 = 1440. Position 0 and any other position give 0, which means no filter.
		switch (myLastAccessSpinner.getSelectedItemPosition()) {
		case 4:
			result = 1 * 24 * 60;
			break;
		case 3:
			result = 12 * 60;
			break;
		case 2:
			result = 1 * 60;
			break;
		case 1:
			result = 30;
			break;
		default:
			break;
		}

		return result;
	}
	
	private FriendPlazaCategory getNoneCategory() {
		FriendPlazaCategory result = new FriendPlazaCategory();
		// The id -1 is the value executeUserSearch treats as "no category".
		result.category_id = -1;
		result.category_name = getString(R.string.com_unspecified);
		return result;
	}

	/**
	 * Among categories flagged my_category == 1, this picks the one with the smallest category_id.
	 * For example, if flagged ids are 7 and 3, it returns 3. It returns null when none is flagged.
	 */
	private FriendPlazaCategory getDefaultCategory() {
		Iterator<FriendPlazaCategory> iterator = mCategoryList.iterator();
		FriendPlazaCategory result = null;
		while (iterator.hasNext()) {
			FriendPlazaCategory category = iterator.next();
			if (category.my_category == 1) {
				if (result == null) {
					result = category;
				} else if (result.category_id > category.category_id) {
					result = category;
				}
			}
		}
		return result;
	}
	
	/**
	 * The default's index is found by matching category_id over the full list, placeholder
	 * included. For example, with [none(-1), 5, 3] and default 3, this selects index 2. With no
	 * default, the spinner stays on the placeholder at index 0.
	 */
	private void selectDefaultCategory() {

		FriendPlazaCategory defaultCategory = getDefaultCategory();

		if (defaultCategory != null) {
			int listIndex = 0;
			Iterator<FriendPlazaCategory> iterator = mCategoryList.iterator();
			while (iterator.hasNext()) {
				FriendPlazaCategory category = iterator.next();
				if (category.category_id == defaultCategory.category_id) {
					break;
				}
				listIndex++;
			}
			myCategorySpinner.setSelection(listIndex);
		}
	}
}
