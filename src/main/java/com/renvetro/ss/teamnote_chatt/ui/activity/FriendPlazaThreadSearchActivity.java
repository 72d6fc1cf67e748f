/*
 * Builds a search form for friend plaza threads, with a keyword field and spinners for country,
 * prefecture, region and category. When the done button is tapped, the chosen values go into a
 * Bundle and the thread list activity starts in search mode. The initial country comes from the
 * stored friend plaza user record, or from the device locale when there is none. The prefecture
 * and region areas are shown only when the country code is "JP", and their adapters are built on
 * first use. Categories load asynchronously from a POST request, and a failed load closes the
 * screen.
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
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaSearchThreadKeywordInputFilter;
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
import java.util.List;
import java.util.Locale;

public class FriendPlazaThreadSearchActivity extends BaseBoundActivity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Resolves to the simple name of the enclosing class, because the anonymous subclass of Object
     * is declared inside it.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private Resources mRes;
    private HeaderManager mHeaderManager;
    /**
     * Passed to HeaderManager in doCreate, which wires the header's back behaviour to this
     * activity.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    private ArrayAdapter<FriendPlazaTeritoryCountry> mCountryAdapter;
    private List<FriendPlazaTeritoryCountry> mCountryList;
    private ArrayAdapter<FriendPlazaTeritoryPref> mPrefAdapter;
    /**
     * The adapter wraps this exact list object, so once the adapter exists the list is cleared and
     * refilled, never reassigned.
     */
    private List<FriendPlazaTeritoryPref> mPrefList = new ArrayList<>();
    private ArrayAdapter<FriendPlazaTeritoryRegion> mRegionAdapter;
    /**
     * Same ownership rule as mPrefList: refreshRegionAdapter mutates this instance after the
     * region adapter wraps it.
     */
    private List<FriendPlazaTeritoryRegion> mRegionList = new ArrayList<>();
    private ArrayAdapter<FriendPlazaCategory> mCategoryAdapter;
    /**
     * Empty until the category request succeeds; the category adapter is built over this instance
     * in createCategoryAdapter and refilled in place.
     */
    private List<FriendPlazaCategory> mCategoryList = new ArrayList<>();

    /**
     * A pending spinner index taken from the stored user, or -1 when there is none; it is applied
     * once, when the matching adapter is first built, and then reset to -1.
     */
    private int mInitPrefPosition = -1;
    private int mInitRegionPosition = -1;

    // View
    private ViewGroup myPrefArea;
    private ViewGroup myRegionArea;
    private EditText myKeywordEdit;
    private Spinner myCountrySpinner;
    private Spinner myPrefSpinner;
    private Spinner myRegionSpinner;
    private Spinner myCategorySpinner;
    private Button myDone;
    private ViewGroup myProgressBar;

    // ユーザー情報格納用
    private DbFriendplazaUser mDbFriendplazaUser;

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        // Both layouts must contain every view id looked up below, since each lookup is cast
        // directly to its widget type.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_friend_plaza_thread_search_simple);
        } else {
            setContentView(R.layout.activity_friend_plaza_thread_search);
        }
        mRes = getResources();

        mHeaderManager = new HeaderManager(this, null,
                getString(R.string.title_friendplaza_thread_search),
                mHeaderOnClickListener);
        Button left = (Button) mHeaderManager.getBtnLeft();
        left.setVisibility(View.VISIBLE);
        left.setText(R.string.com_back);

        // スレッドの新規作成ボタン
        Button btnRight = (Button) mHeaderManager.getBtnRight();
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.com_create);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // フレンドプラザ会員IDをチェックし、未取得の場合は警告を表示する
                if (mApp.getFriendPlazaMyId() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_not_friendplaza_available), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(
                        getApplicationContext(),
                        FriendPlazaThreadCreateActivity.class);

                startActivity(intent);
            }
        });

        myPrefArea = (ViewGroup) getViewById(R.id.myPrefArea);
        myRegionArea = (ViewGroup) getViewById(R.id.myRegionArea);
        myKeywordEdit = (EditText) getViewById(R.id.myKeywordEdit);
        // Input passes the keyword filter first and then a 50-character length cap.
        myKeywordEdit.setFilters(new InputFilter[]{new FriendPlazaSearchThreadKeywordInputFilter(), new InputFilter.LengthFilter(50)});

        myCountrySpinner = (Spinner) getViewById(R.id.myCountrySpinner);
        myPrefSpinner = (Spinner) getViewById(R.id.myPrefSpinner);
        myRegionSpinner = (Spinner) getViewById(R.id.myRegionSpinner);
        myCategorySpinner = (Spinner) getViewById(R.id.myCategorySpinner);
        myProgressBar = (ViewGroup) getViewById(R.id.myProgressBar);
        myDone = (Button) getViewById(R.id.myDone);
        myDone.setOnClickListener(this);

        // DBからデータを取得
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // The user record is read only for a nonzero member id; otherwise mDbFriendplazaUser stays
        // null and the locale branch below is used.
        if (mApp.getFriendPlazaMyId() != 0) {
            // ユーザー情報を取得
            mDbFriendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());
        }

        // setCountryPosition passes the same true flag, and the index it gets back is used
        // directly as a position in this list.
        mCountryList = TeritoryUtil.getCountryList(mRes, true);
        // The adapter must be attached before setCountryPosition, because a selection index means
        // nothing to a spinner without an adapter.
        createCountryAdapter();

        // 初期値：ユーザー情報からcountryを取得。
        // ユーザー情報が無い時は端末のロケールから取得
        String country = "";
        int prefectures = 0;
        int area = 0;
        if (mDbFriendplazaUser != null) {
            country = mDbFriendplazaUser.country;
            prefectures = mDbFriendplazaUser.prefectures;
            area = mDbFriendplazaUser.area;
            // If the user record has an empty country, no selection is made and no locale fallback
            // applies, so the spinner stays at its initial position.
            if (!TextUtils.isEmpty(country)) {
                setCountryPosition(country);
                // These must be set before the spinner reports the country selection, since
                // refreshPrefAdapter and refreshRegionAdapter read them only when they first build
                // their adapters.
                mInitPrefPosition = TeritoryUtil.getPrefPosition(mRes, prefectures);
                mInitRegionPosition = TeritoryUtil.getRegionPosition(mRes, prefectures, area);
            }
        } else {
            // The locale may report an empty country; setCountryPosition then falls back to "US".
            country = Locale.getDefault().getCountry();
            setCountryPosition(country);
        }

        // カテゴリー取得
        createCategoryAdapter();
        // Asynchronous: the category spinner stays empty until the callback fills mCategoryList.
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
        // Only the done button is routed here; the header buttons carry their own listeners.
        int id = v.getId();
        switch (id) {
            case R.id.myDone:
                executeFriendSearch();
                break;
            default:
                break;
        }
    }

    /**
     * 国スピナーを設定
     */
    private void createCountryAdapter() {
        // アダプタ作成と設定
        mCountryAdapter = new ArrayAdapter<FriendPlazaTeritoryCountry>(
                getActivity(), android.R.layout.simple_spinner_item,
                mCountryList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setText(getDisplayText(position));
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setText(getDisplayText(position));
                }
                return v;
            }

            // Examples: name "Japan" with code "JP" gives "Japan (JP)"; name "Japan" with an empty
            // code gives "Japan"; an empty name with code "FR" gives "- (FR)"; name "us" with code
            // "US" also gives "- (US)" because the comparison ignores case.
            private String getDisplayText(int position) {
                FriendPlazaTeritoryCountry item = getItem(position);
                String code = item.code;
                String name = item.name;

                if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(code)) {
                    // コードが無いときはコードを設定しない
                    return String.format("%s", name);
                } else if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(code)) {
                    return String.format("- (%s)", code);
                } else {
                    return String.format("%s (%s)", name, code);
                }
            }

        };
        mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myCountrySpinner.setAdapter(mCountryAdapter);
        myCountrySpinner.setOnItemSelectedListener(this);
    }

    /**
     * 都道府県スピナーを設定
     */
    private void refreshPrefAdapter(int countryPosition) {
        // The prefectures of the selected country are copied, so later clearing of mPrefList never
        // touches the country entry's own list.
        FriendPlazaTeritoryCountry country = mCountryList.get(countryPosition);

        if (mPrefAdapter != null) {
            // リスト内容更新
            mPrefList.clear();
            mPrefList.addAll(new ArrayList<>(country.prefectures));
            // notifyDataSetChanged does not reset the spinner, so the previous index is kept when
            // it is still in range.
            mPrefAdapter.notifyDataSetChanged();
        } else {
            // First call only: the list reference is replaced before any adapter wraps it, and the
            // adapter built next wraps it.
            mPrefList = new ArrayList<>(country.prefectures);

            // アダプタ作成
            mPrefAdapter = new ArrayAdapter<FriendPlazaTeritoryPref>(
                    getActivity(), android.R.layout.simple_spinner_item,
                    mPrefList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (v instanceof TextView) {
                        ((TextView) v).setText(getDisplayText(position));
                    }
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    if (v instanceof TextView) {
                        ((TextView) v).setText(getDisplayText(position));
                    }
                    return v;
                }

                private String getDisplayText(int position) {
                    FriendPlazaTeritoryPref item = getItem(position);
                    return item.name;
                }
            };
            mPrefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            myPrefSpinner.setAdapter(mPrefAdapter);
            myPrefSpinner.setOnItemSelectedListener(this);

            // 初期選択
            if (mInitPrefPosition != -1) {
                // The stored index is consumed right after use, so it is applied only once.
                myPrefSpinner.setSelection(mInitPrefPosition);
                mInitPrefPosition = -1;
            }
        }
    }

    /**
     * カテゴリスピナーを設定
     */
    private void createCategoryAdapter() {
        // アダプタ作成と設定
        mCategoryAdapter = new ArrayAdapter<FriendPlazaCategory>(
                getActivity(), android.R.layout.simple_spinner_item,
                mCategoryList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setText(getDisplayText(position));
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setText(getDisplayText(position));
                }
                return v;
            }

            private String getDisplayText(int position) {
                FriendPlazaCategory item = getItem(position);
                return item.category_name;
            }
        };
        mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myCategorySpinner.setAdapter(mCategoryAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Dispatches on the spinner's view id. The region spinner shares this listener but has no
        // case, and the category spinner has no listener set.
        switch (adapter.getId()) {
            case R.id.myCountrySpinner:
                String countryCode = mCountryList.get(position).code;
                // Only Japan shows the prefecture and region areas. For any other country they are
                // hidden, and executeFriendSearch checks visibility, so stale Japanese selections
                // are not sent.
                if ("JP".equals(countryCode)) {
                    refreshPrefAdapter(position);
                    myPrefArea.setVisibility(View.VISIBLE);
                    myRegionArea.setVisibility(View.VISIBLE);
                } else {
                    myPrefArea.setVisibility(View.GONE);
                    myRegionArea.setVisibility(View.GONE);
                }
                break;
            case R.id.myPrefSpinner:
                // Picking a prefecture reloads its regions. The first call also creates the region
                // adapter and applies mInitRegionPosition.
                refreshRegionAdapter(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    /**
     * 地方スピナーを設定
     */
    private void refreshRegionAdapter(int prefPosition) {
        // Same copy-and-refill pattern as refreshPrefAdapter, keyed by the index into the current
        // mPrefList.
        FriendPlazaTeritoryPref pref = mPrefList.get(prefPosition);

        if (mRegionAdapter != null) {
            // リスト内容更新
            mRegionList.clear();
            mRegionList.addAll(new ArrayList<>(pref.regions));
            mRegionAdapter.notifyDataSetChanged();
        } else {
            mRegionList = new ArrayList<>(pref.regions);

            // アダプタ作成
            mRegionAdapter = new ArrayAdapter<FriendPlazaTeritoryRegion>(
                    getActivity(), android.R.layout.simple_spinner_item,
                    mRegionList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (v instanceof TextView) {
                        ((TextView) v).setText(getDisplayText(position));
                    }
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    if (v instanceof TextView) {
                        ((TextView) v).setText(getDisplayText(position));
                    }
                    return v;
                }

                private String getDisplayText(int position) {
                    FriendPlazaTeritoryRegion item = getItem(position);
                    return item.name;
                }
            };
            mRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            myRegionSpinner.setAdapter(mRegionAdapter);
            myRegionSpinner.setOnItemSelectedListener(this);

            // 初期選択
            if (mInitRegionPosition != -1) {
                // Applied once and then cleared, like mInitPrefPosition.
                myRegionSpinner.setSelection(mInitRegionPosition);
                mInitRegionPosition = -1;
            }
        }
    }

    /**
     * countryコードを指定した位置にスピナーを移動する。
     * コードが空の場合はアメリカがセットされる。
     *
     * @param countryCode 国コード
     */
    private void setCountryPosition(String countryCode) {
        // An empty or null code becomes "US" before the position lookup.
        if (TextUtils.isEmpty(countryCode)) countryCode = "US";
        int position = TeritoryUtil.getCountryPosition(mRes, countryCode, true);
        // 国設定
        if (myCountrySpinner != null) {
            myCountrySpinner.setSelection(position);
        }
    }

    private void executeFriendSearch() {
        Bundle extra = new Bundle();

        //// get selected category ////
        int category_id = ((FriendPlazaCategory) myCategorySpinner.getSelectedItem()).category_id;
        if (category_id != -1) extra.putInt("category_id", category_id);

        //// get selected keyword ////
        String keyword = myKeywordEdit.getText().toString().trim();
        // The keyword is trimmed first, so input made only of whitespace sends no keyword key.
        if (!TextUtils.isEmpty(keyword)) extra.putString("keyword", keyword);

        //// get selected country ////
        String countryCode = ((FriendPlazaTeritoryCountry) myCountrySpinner.getSelectedItem()).code;
        // An empty country code leaves out country, prefectures and area together, since the
        // prefecture and region checks are nested inside.
        if (!TextUtils.isEmpty(countryCode)) {
            extra.putString("country", countryCode);

            // The id stays 0 when no prefecture adapter exists yet, for example when Japan was
            // never selected, and 0 fails the check below.
            int pordId = 0;
            if (myPrefSpinner.getSelectedItem() != null)
                pordId = ((FriendPlazaTeritoryPref) myPrefSpinner.getSelectedItem()).id;
            // Both conditions are required. For example, after switching from JP to US the
            // prefecture spinner still holds an item, but its area is GONE, so no prefecture is
            // sent.
            if (pordId > 0 && myPrefArea.getVisibility() == View.VISIBLE) {
                extra.putInt("prefectures", pordId);
                //// get selected region ////
                int regionId = ((FriendPlazaTeritoryRegion) myRegionSpinner.getSelectedItem()).id;
                // The region is added only inside the prefecture branch, and only with a positive
                // id and a visible region area.
                if (regionId > 0 && myRegionArea.getVisibility() == View.VISIBLE)
                    extra.putInt("area", regionId);
            }
        }

        // The list activity gets the search mode string plus the whole criteria bundle under a
        // single intent key.
        Intent intent = new Intent(getApplicationContext(), FriendPlazaThreadListActivity.class);
        intent.putExtra(App.EXTRA_MODE, "MODE_SEARCH");
        intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_THREAD_SEARCH, extra);
        startActivity(intent);
    }


    private void executeCategoryList() {
        //// データをパックして送信情報を作成 ////
        Bundle extra = new Bundle();

        // Shown until the callback hides it, whatever the outcome.
        myProgressBar.setVisibility(View.VISIBLE);

        // The POST carries an empty bundle, so no criteria are sent for the category list.
        ApiRequester.executeParallel(mApp, "https://service.example/service/v1/friend_circle/category",
                BaseApiTaskWithToken.METHOD.POST, extra,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String response) {
                        myProgressBar.setVisibility(View.GONE);

                        // An empty response counts as a network failure: a toast is shown and the
                        // screen closes, because searching is not offered without categories.
                        if (TextUtils.isEmpty(response)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        FriendPlazaCategoryInfo info;
                        try {
                            // A JSON syntax error is caught and turned into null, so it ends in
                            // the same toast-and-finish path as an empty response.
                            info = new Gson().fromJson(response, FriendPlazaCategoryInfo.class);
                        } catch (JsonSyntaxException e) {
                            info = null;
                        }
                        if (info == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Only an http_status of 200 in the parsed body is accepted; any other
                            // value closes the screen.
                            if (info.http_status == 200) {
                                mCategoryList.clear();
                                mCategoryList.addAll(info.categories);
                                // Inserted after addAll so "unspecified" sits at position 0 and
                                // every server category is shifted up by one.
                                mCategoryList.add(0, getNoneCategory());
                                mCategoryAdapter.notifyDataSetChanged();

                                // デフォルト選択
                                selectDefaultCategory();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                });
    }

    private FriendPlazaCategory getNoneCategory() {
        FriendPlazaCategory category = new FriendPlazaCategory();
        // The -1 id is the sentinel that executeFriendSearch checks to leave the category out.
        category.category_id = -1;
        category.category_name = getString(R.string.com_unspecified);
        return category;
    }

    /**
     * Returns the flagged category (my_category == 1) with the lowest id. For example, with ids 7
     * and 3 flagged, 3 is returned. It returns null when none is flagged.
     */
    private FriendPlazaCategory getDefaultCategory() {
        FriendPlazaCategory defaultCategory = null;
        for (FriendPlazaCategory category : mCategoryList) {
            if (category.my_category == 1) {
                if (defaultCategory == null || defaultCategory.category_id > category.category_id) {
                    defaultCategory = category;
                }
            }
        }
        return defaultCategory;
    }

    private void selectDefaultCategory() {
        // Counts list entries until the default's id matches. For example, [unspecified(-1), 5, 3]
        // with 3 as the default gives position 2. With no default, the spinner is left unchanged.
        int position = 0;
        FriendPlazaCategory defaultCategory = getDefaultCategory();
        if (defaultCategory != null) {
            for (FriendPlazaCategory category : mCategoryList) {
                if (category.category_id == defaultCategory.category_id) {
                    break;
                }
                position++;
            }
            myCategorySpinner.setSelection(position);
        }
    }
}
