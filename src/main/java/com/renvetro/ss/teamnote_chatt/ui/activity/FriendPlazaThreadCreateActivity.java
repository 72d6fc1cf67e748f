/*
 * Lets the user compose a new friend plaza thread from a title, a first response, a country (with
 * prefecture and region only when the country code is JP) and a category, then posts it to the
 * server. doCreate wires the views and reads the user's own profile from the local database to
 * preselect the country, prefecture and region, falling back to the device locale. It then starts
 * the category download. Spinner selections cascade: country refreshes the prefecture list, and
 * prefecture refreshes the region list. Pressing create validates the input and posts the request;
 * on success it reads the premium status, opens the new thread's screen, broadcasts a list update
 * and closes this screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaThreadResInputFilter;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaThreadTitleInputFilter;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategoryInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThread;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadCreateInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * フレンドプラザ スレッド作成
 *
 */
@SuppressLint("ShowToast")
public class FriendPlazaThreadCreateActivity extends BaseBoundActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /** LOGタグ */
    private static final String TAG = FriendPlazaThreadCreateActivity.class.getSimpleName();

    /** 文字数カウント用書式 */
    private static final String COUNT_FORMAT = "%d/%d";

    /** ヘッダ */
    private HeaderManager mHeaderManager;

    /** 国選択 */
    private Spinner myCountrySpinner;

    /** 都道府県選択 */
    private Spinner myPrefSpinner;

    /** リージョン選択 */
    private Spinner myRegionSpinner;

    /** カテゴリ選択 */
    private Spinner myCategorySpinner;

    /** 都道府県選択 */
    private ViewGroup myPrefArea;

    /** リージョン選択 */
    private ViewGroup myRegionArea;

    /** DB：フレンドプラザUser */
    private DbFriendplazaUser mDbFriendplazaUser;

    /** リソース */
    private Resources mRes;

    /** 作成ボタン */
    private Button myCreate;

    /** タイトル入力 */
    private EditText myTitleEdit;

    /** レス入力 */
    private EditText myResEdit;

    /** タイトル残り文字数 */
    private TextView myTitleRemain;

    /** レス残り文字数 */
    private TextView myResRemain;

    /** カテゴリ */
    private FriendPlazaCategory mFriendPlazaCategory;

    /** プログレスバー */
    private View myProgressBar;

    /** ヘッダ押下リスナー */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    /** 国マスタリスト */
    private List<FriendPlazaTeritoryCountry> mCountryList;
    /** 都道府県マスタリスト */
    private List<FriendPlazaTeritoryPref> mPrefList = new ArrayList<>();
    /** リージョンマスタリスト */
    private List<FriendPlazaTeritoryRegion> mRegionList = new ArrayList<>();
    /** カテゴリリスト */
    private List<FriendPlazaCategory> mCategoryList = new ArrayList<>();

    /** 国アダプタ */
    private ArrayAdapter<FriendPlazaTeritoryCountry> mCountryAdapter;
    /** 都道府県アダプタ */
    private ArrayAdapter<FriendPlazaTeritoryPref> mPrefAdapter;
    /** リージョンアダプタ */
    private ArrayAdapter<FriendPlazaTeritoryRegion> mRegionAdapter;
    /** カテゴリアダプタ */
    private ArrayAdapter<FriendPlazaCategory> mCategoryAdapter;

    /** 初期セット都道府県インデックス */
    private int mInitPrefPosition = -1;
    /** 初期セットリージョンインデックス */
    private int mInitRegionPosition = -1;

    /**
     * Builds the whole screen in one pass. The country adapter must be attached before
     * setCountryPosition, because the selection index refers to that adapter's list. The initial
     * prefecture and region positions are stored in fields here rather than applied. They only
     * take effect when the country and prefecture selection callbacks later create those adapters.
     */
    @Override
    protected void doCreate() {
        // レイアウトロード
        if (mApp.getLargeFontMode()) {
            // Large-font mode swaps in the simple layout. Both layouts must contain every view id
            // looked up below, because none of the lookups branch on the mode.
            setContentView(R.layout.activity_friend_plaza_create_thread_simple);
        } else {
            setContentView(R.layout.activity_friend_plaza_create_thread);
        }
        // リソース
        mRes = getResources();

        // ヘッダ
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_thread_create), mHeaderOnClickListener);
        // The header's left button is shown with a back label; its clicks are handled by the
        // BackOnlyHeaderOnClickListener given to HeaderManager.
        Button leftButton = (Button)mHeaderManager.getBtnLeft();
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(R.string.com_back);

        // プログレスバー
        myProgressBar = getViewById(R.id.myProgressBar);

        // 都道府県エリア
        myPrefArea = (ViewGroup)getViewById(R.id.myPrefArea);
        // リージョンエリア
        myRegionArea = (ViewGroup)getViewById(R.id.myRegionArea);

        // 国選択
        myCountrySpinner = (Spinner)getViewById(R.id.myCountrySpinner);
        // 都道府県選択
        myPrefSpinner = (Spinner)getViewById(R.id.myPrefSpinner);
        // リージョン選択
        myRegionSpinner = (Spinner)getViewById(R.id.myRegionSpinner);
        // カテゴリ選択
        myCategorySpinner = (Spinner)getViewById(R.id.myCategorySpinner);
        // プログレスバー
        myProgressBar = getViewById(R.id.myProgressBar);

        // 作成ボタン
        myCreate = (Button)getViewById(R.id.myCreate);
        // The activity itself handles the click; onClick dispatches on the view id.
        myCreate.setOnClickListener(this);

        // タイトル
        myTitleEdit = (EditText)getViewById(R.id.myTitleEdit);
        // タイトル入力制限
        myTitleEdit.setFilters(new InputFilter[] {
                new FriendPlazaThreadTitleInputFilter(),
                new InputFilter.LengthFilter(50)
            });

        // タイトル変更検知
        myTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 変更なし
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 変更なし
            }
            @Override
            public void afterTextChanged(Editable s) {
                // 文字数カウント更新
                String title = s.toString();
                // Holds the maximum, matching the 50-character LengthFilter above, not a remaining
                // count. After 12 typed characters the label reads "12/50".
                int remain = 50;
                // myTitleRemain is assigned only after this watcher is registered. That works
                // because the watcher reads the field only on a later text change.
                myTitleRemain.setText(String.format(COUNT_FORMAT, title.length(), remain ));
            }
        });
        // タイトル文字数カウントテキストビュー
        myTitleRemain = (TextView)getViewById(R.id.myTitleRemain);
        // The watcher fires only on edits, so the counter is seeded once here with the current
        // length, e.g. "0/50" for an empty field.
        myTitleRemain.setText(String.format(COUNT_FORMAT, myTitleEdit.getText().length(), 50));

        // レス
        myResEdit = (EditText)getViewById(R.id.myResEdit);
        // レス入力制限
        myResEdit.setFilters(new InputFilter[] {
                new FriendPlazaThreadResInputFilter(),
                new InputFilter.LengthFilter(100)
            });

        // レス変更検知
        myResEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 変更なし
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 変更なし
            }
            @Override
            public void afterTextChanged(Editable s) {
                // 文字数カウント更新
                String res = s.toString();
                // The maximum, matching the 100-character LengthFilter on the response field; 30
                // characters show "30/100".
                int remain = 100;
                myResRemain.setText(String.format(COUNT_FORMAT, res.length(), remain ));
            }
        });
        // レス文字数カウントテキストビュー
        myResRemain = (TextView)getViewById(R.id.myResRemain);
        // Seeds the response counter once, because the watcher above only runs after the text
        // changes.
        myResRemain.setText(String.format(COUNT_FORMAT, myResEdit.getText().length(), 100));

        // Intent取得
        if (getIntent() != null) {
            // Optional category handed in by the caller. When present, it takes priority over the
            // user's own-category default in selectDefaultCategory.
            mFriendPlazaCategory = getIntent().getParcelableExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY);
        }

        // DBアクセス
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

        // 自身のユーザ情報取得
        if (mApp.getFriendPlazaMyId() != 0) {
            // フレンドプラザ ユーザ情報
            mDbFriendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());
        }
        // 国情報初期化
        mCountryList = TeritoryUtil.getCountryList(mRes);
        // 国選択アダプタ作成
        createCountryAdapter();

        // With a local profile, its stored country, prefecture code and area code drive the
        // preselection. The two positions are only resolved here; refreshPrefAdapter and
        // refreshRegionAdapter apply them. If the profile has an empty country, nothing is
        // selected, the positions stay -1 and the country spinner keeps its first entry.
        if (mDbFriendplazaUser != null) {
            // 国
            String countoryStr = mDbFriendplazaUser.country;
            // 都道府県インデックス
            int prefCode = mDbFriendplazaUser.prefectures;
            // リージョンインデックス
            int regionCode = mDbFriendplazaUser.area;

            // The prefecture and region positions are looked up only when a country is stored; the
            // region lookup needs the prefecture code as well as the area code.
            if (!TextUtils.isEmpty(countoryStr)) {
                // 選択国を設定
                setCountryPosition(countoryStr);
                // 都道府県初期値設定
                mInitPrefPosition = TeritoryUtil.getPrefPosition(mRes, prefCode);
                // リージョン初期値設定
                mInitRegionPosition = TeritoryUtil.getRegionPosition(mRes, prefCode, regionCode);
            }
        } else {
            // 端末の国コードで選択国を設定
            String defCountry = Locale.getDefault().getCountry();
            // Without a profile, the device locale's country code chooses the country. For
            // example, "JP" later reveals the prefecture fields, and an empty code falls back to
            // "US" in setCountryPosition.
            setCountryPosition(defCountry);
        }

        // カテゴリ選択アダプタ作成
        createCategoryAdapter();

        // カテゴリ取得
        executeCategoryList();
    }

    /**
     * Shared selection callback for the country, prefecture and region spinners. The category
     * spinner never registers it, so category changes are read only at submit time.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        // Only the country code JP fills and shows the prefecture and region fields. Any other
        // country just hides them, and the hidden spinners keep their stale selections.
        case R.id.myCountrySpinner:
            // 都道府県リスト更新
            if ("JP".equals(mCountryList.get(position).code)) {
                // Rebuilds the prefectures for the chosen country; the prefecture spinner's own
                // selection callback then refreshes the regions.
                refreshPrefAdapter(position);
                // 都道府県表示
                myPrefArea.setVisibility(View.VISIBLE);
                // リージョン表示
                myRegionArea.setVisibility(View.VISIBLE);
            } else {
                // 都道府県非表示
                myPrefArea.setVisibility(View.GONE);
                // リージョン非表示
                myRegionArea.setVisibility(View.GONE);
            }
            break;
        // A prefecture change repopulates the regions for that prefecture.
        case R.id.myPrefSpinner:
            // リージョンリスト更新
            refreshRegionAdapter(position);
            break;
        // Region selections reach here and need no reaction; the chosen region is read when the
        // thread is created.
        default:
            // 非対象
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // 非対象
    }

    /**
     * Left empty: this screen does all of its setup in doCreate and holds nothing to release.
     */
    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }

    /**
     * 作成ボタン押下
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myCreate:
            // Progress is shown before validation, so every early return in executeCreateThread
            // hides it again, including the silent return when no category is selected.
            myProgressBar.setVisibility(View.VISIBLE);
            executeCreateThread();
            break;
        default:
        }
    }

    /**
     * フレンドプラザ スレッド作成APIの実行
     */
    private void executeCreateThread() {
        // フレンドプラザの参加状態の確認
        if (mApp.getFriendPlazaMyId() == 0 || mApp.isFriendPlazaOpen() == false) {
            // Hides the progress shown in onClick before returning.
            myProgressBar.setVisibility(View.GONE);
            // フレンドプラザに参加していない場合
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_not_friendplaza_available), Toast.LENGTH_SHORT).show();

            return;
        }

        // タイトルが空であるか
        if (TextUtils.isEmpty(myTitleEdit.getText().toString().trim())) {
            // A title made only of spaces counts as empty because of the trim above.
            myProgressBar.setVisibility(View.GONE);
            // タイトルが空である場合
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_required_friend_plaza_thread_title), Toast.LENGTH_SHORT).show();

            return;
        }

        // レスが空であるか
        if (TextUtils.isEmpty(myResEdit.getText().toString().trim())) {
            myProgressBar.setVisibility(View.GONE);
            // レスが空である場合
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_err_required_friend_plaza_thread_res), Toast.LENGTH_SHORT).show();

            return;
        }

        // フレンドプラザスレッド
        final FriendPlazaThread friendPlazaThread = new FriendPlazaThread();
        // パラメータ
        Bundle params = new Bundle();
        // The untrimmed text is sent; trimming is used only for the emptiness checks, so "  hi "
        // goes out with its spaces.
        params.putString("title", myTitleEdit.getText().toString());

        // The locally built thread mirrors the request fields. It is handed to the thread screen
        // after success, so it must stay in step with the params.
        friendPlazaThread.title = myTitleEdit.getText().toString();

        params.putString("comment", myResEdit.getText().toString());
        // The selected country's code goes both into the request and into the local thread object.
        FriendPlazaTeritoryCountry country = (FriendPlazaTeritoryCountry) myCountrySpinner.getSelectedItem();

        params.putString("country", country.code);

        friendPlazaThread.country = country.code;

        FriendPlazaTeritoryPref pref = (FriendPlazaTeritoryPref) myPrefSpinner.getSelectedItem();

        // A prefecture is sent only when a real entry (id above 0) is selected and its area is
        // visible, which happens only for JP. For other countries, hidden stale selections are
        // skipped this way.
        if (pref != null && pref.id > 0 && myPrefArea.getVisibility() == View.VISIBLE) {
            // 都道府県IDがセットされている場合
            params.putInt("prefectures", pref.id);

            // The request carries the prefecture id as an int, while the local thread object
            // stores it as a string.
            friendPlazaThread.prefectures = String.valueOf(pref.id);

            FriendPlazaTeritoryRegion region = (FriendPlazaTeritoryRegion) myRegionSpinner.getSelectedItem();
            // A region is considered only inside the prefecture branch, so an area is never sent
            // without a prefecture; it too needs id above 0 and a visible area.
            if (region != null && region.id > 0 && myRegionArea.getVisibility() == View.VISIBLE) {
                // リージョンIDがセットされている場合
                params.putInt("area", region.id);

                friendPlazaThread.area = String.valueOf(region.id);
            }
        }

        FriendPlazaCategory category = (FriendPlazaCategory) myCategorySpinner.getSelectedItem();
        // No category is selected, e.g. while the category list is still empty. The request is
        // dropped quietly after hiding the progress, with no message.
        if (category == null) {
            myProgressBar.setVisibility(View.GONE);
            return;
        }
        // The category id is sent as a string.
        params.putString("category_id", String.valueOf(category.category_id));

        friendPlazaThread.category = category;

        // Posts the thread to the creation endpoint. The callback receives the raw response body,
        // and an empty body is treated as a network failure.
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle_board/create", BaseApiTaskWithToken.METHOD.POST, params,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String callbackResult) {
                        // Progress is hidden first so that every outcome below leaves it closed.
                        myProgressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(callbackResult)) {
                            // 通信異常
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();

                        } else {
                            // The response body is parsed into FriendPlazaThreadCreateInfo. Its
                            // own http_status and error_reason fields decide the outcome, not the
                            // transport status.
                            final FriendPlazaThreadCreateInfo threadCreateInfo = new Gson().fromJson(
                                    callbackResult,
                                    FriendPlazaThreadCreateInfo.class);
                            // With http_status 200, error_reason 0 means success and 1 means the
                            // user has no profile. Any other reason ends without a message and
                            // keeps the form open.
                            if (threadCreateInfo != null) {
                                // スレッド作成APIの処理結果
                                if (threadCreateInfo.http_status == 200) {
                                    // スレッド作成成功時
                                    if (threadCreateInfo.error_reason == 0) {
                                        // プレミアムステータス取得
                                        new PremiumHelper(FriendPlazaThreadCreateActivity.this, null).executePremiumCheck(false,
                                                new PremiumHelper.PremiumStateCallBack() {
                                                    // Runs whatever the premium check returned, so a
                                                    // failed check never blocks opening the new thread;
                                                    // the premium flag simply stays 0.
                                                    @Override
                                                    public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS callbackStatus, PremiumStatusInfo premiumStatus) {

                                                        // スレッド作成APIで作成された スレッドID
                                                        friendPlazaThread.id = threadCreateInfo.id;

                                                        // スレッド作成者として自身のユーザ情報を設定
                                                        FriendPlazaUser user = new FriendPlazaUser();
                                                        // The author fields are copied from the cached local
                                                        // profile loaded in doCreate, since the response
                                                        // does not carry them.
                                                        user.username = mDbFriendplazaUser.username;
                                                        user.nickname = mDbFriendplazaUser.nickname;
                                                        user.photo = mDbFriendplazaUser.photo;
                                                        user.sex = mDbFriendplazaUser.sex;
                                                        // Public state is encoded as "1" or "0" from the
                                                        // current plaza-open flag.
                                                        user.is_public = mApp.isFriendPlazaOpen() ? "1" : "0";
                                                        user.is_premium = 0;

                                                        // The premium flag is copied only on SUCCESS with a
                                                        // non-null status; otherwise the default 0 set above
                                                        // remains.
                                                        if (callbackStatus == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS && premiumStatus != null) {
                                                            // プレミアムステータス取得成功
                                                            user.is_premium = premiumStatus.is_premium;
                                                        }
                                                        friendPlazaThread.user = user;

                                                        // スレッドが作成できた場合
                                                        Intent intent = new Intent(getApplicationContext(),
                                                                FriendPlazaThreadActivity.class);
                                                        // The locally built thread, now holding the server
                                                        // id and author, is passed to
                                                        // FriendPlazaThreadActivity.
                                                        intent.putExtra(Intents.INTENT_KEY_FRIEND_PLAZA_THREAD, friendPlazaThread);
                                                        startActivity(intent);

                                                        // Tells listeners within the app to reload thread
                                                        // lists, then closes this form so back navigation
                                                        // does not return to it.
                                                        sendBroadcast();
                                                        finish();

                                                    }
                                                });
                                    } else if (threadCreateInfo.error_reason == 1) {
                                        // プロフィールが設定されていない場合
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.msg_err_no_friendplaza_profile), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    // 通信異常
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // 通信異常
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Adapterを作成します.
     */
    @SuppressLint("DefaultLocale")
    private void createCountryAdapter() {

        // Adapter over mCountryList. The closed spinner and its dropdown rows both get their text
        // from getDisplayText instead of the item's default string.
        mCountryAdapter = new ArrayAdapter<FriendPlazaTeritoryCountry>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                mCountryList
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setText(getDisplayText(position));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setText(getDisplayText(position));
                }
                return view;
            }

            // Builds "name (code)" text, or "- (code)" when the name is empty or equals the code
            // ignoring case. For example, name "Japan" with code "JP" gives "Japan (JP)", while
            // name "jp" with code "JP" gives "- (JP)".
            private String getDisplayText(int position) {
                FriendPlazaTeritoryCountry country = getItem(position);
                String countryCode = country.code;
                String countoryName = country.name;
                if (TextUtils.isEmpty(countoryName)
                        || countoryName.equalsIgnoreCase(countryCode)) {
                    return String.format("- (%s)", countryCode);
                } else {
                    return String.format("%s (%s)", countoryName, countryCode);
                }
            }
        };
        // Dropdown rows use the platform dropdown item layout, while the closed spinner uses
        // simple_spinner_item.
        mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        myCountrySpinner.setAdapter(mCountryAdapter);
        // Registered after the adapter is set; country changes then drive refreshPrefAdapter
        // through onItemSelected.
        myCountrySpinner.setOnItemSelectedListener(this);
    }

    /**
     * The first call creates the prefecture adapter, registers the selection listener and applies
     * the stored initial position once. Later calls refill the existing list in place. The adapter
     * keeps a reference to mPrefList, so the list object must not be replaced after creation.
     */
    private void refreshPrefAdapter(int countryPosition) {

        FriendPlazaTeritoryCountry currentCountry = mCountryList.get(countryPosition);

        if (mPrefAdapter != null) {
            mPrefList.clear();
            // clear plus addAll keeps the same list instance bound to the adapter;
            // notifyDataSetChanged then redraws the spinner.
            mPrefList.addAll(new ArrayList<>(currentCountry.prefectures));

            mPrefAdapter.notifyDataSetChanged();
        } else {

            // Copies the country's prefectures, so later clear calls on mPrefList leave the
            // country's own list untouched.
            mPrefList = new ArrayList<>(currentCountry.prefectures);

            mPrefAdapter = new ArrayAdapter<FriendPlazaTeritoryPref>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    mPrefList
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(getDisplayText(position));
                    }
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(getDisplayText(position));
                    }
                    return view;
                }

                private String getDisplayText(int position) {
                    FriendPlazaTeritoryPref prefecture = getItem(position);
                    return prefecture.name;
                }
            };
            mPrefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            myPrefSpinner.setAdapter(mPrefAdapter);
            myPrefSpinner.setOnItemSelectedListener(this);
            // The profile's prefecture is applied only when the adapter is first created, then
            // reset to -1 so later country changes do not reapply it.
            if (mInitPrefPosition != -1) {
                // 初期値表示
                myPrefSpinner.setSelection(mInitPrefPosition);
                mInitPrefPosition = -1;
            }
        }
    }

    /**
     * Adapterを作成します.
     */
    private void createCategoryAdapter() {
        // Starts bound to the empty mCategoryList. executeCategoryList fills that same list later,
        // and no selection listener is attached.
        mCategoryAdapter = new ArrayAdapter<FriendPlazaCategory>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                mCategoryList
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setText(getDisplayText(position));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setText(getDisplayText(position));
                }
                return view;
            }

            // Each row shows only the category name.
            private String getDisplayText(int position) {
                FriendPlazaCategory category = getItem(position);
                return category.category_name;
            }
        };
        mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        myCategorySpinner.setAdapter(mCategoryAdapter);
    }

    /**
     * Mirrors refreshPrefAdapter for regions. It is indexed into mPrefList, so it relies on the
     * prefecture spinner position matching that list.
     */
    private void refreshRegionAdapter(int prefPosition) {

        FriendPlazaTeritoryPref currentPrefecture = mPrefList.get(prefPosition);

        if (mRegionAdapter != null) {
            mRegionList.clear();
            mRegionList.addAll(new ArrayList<>(currentPrefecture.regions));

            mRegionAdapter.notifyDataSetChanged();
        } else {

            // Copies the prefecture's regions so that clearing mRegionList later never empties the
            // source list.
            mRegionList = new ArrayList<>(currentPrefecture.regions);

            mRegionAdapter = new ArrayAdapter<FriendPlazaTeritoryRegion>(
                    getActivity(),
                    android.R.layout.simple_spinner_item,
                    mRegionList
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(getDisplayText(position));
                    }
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(getDisplayText(position));
                    }
                    return view;
                }

                private String getDisplayText(int position) {
                    FriendPlazaTeritoryRegion region = getItem(position);
                    return region.name;
                }
            };
            mRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            myRegionSpinner.setAdapter(mRegionAdapter);
            myRegionSpinner.setOnItemSelectedListener(this);
            // Applies the profile's region once on first creation, then resets it to -1 so later
            // prefecture changes keep default positioning.
            if (mInitRegionPosition != -1) {
                // 初期値表示
                myRegionSpinner.setSelection(mInitRegionPosition);
                mInitRegionPosition = -1;
            }
        }
    }

    /**
     * Selects the country by code through TeritoryUtil. An empty code falls back to "US", and the
     * null check skips selection when the spinner is not yet bound.
     */
    private void setCountryPosition(String countryCode) {
        // 国コードから選択国インデックスを取得
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "US";
        }
        int position = TeritoryUtil.getCountryPosition(mRes, countryCode);
        // 選択国を設定
        if (myCountrySpinner != null) {
            myCountrySpinner.setSelection(position);
        }

    }

    /**
     * フレンドプラザ カテゴリ取得APIの実行
     */
    private void executeCategoryList() {
        // パラメータをセットします。
        Bundle params = new Bundle();
        // APIを実行します。終了後プログレスを閉じます。カテゴリ一覧を更新します。
        myProgressBar.setVisibility(View.VISIBLE);
        // Requests the category list with an empty parameter bundle. Every failure path shows the
        // network message and closes the screen.
        ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle/category", BaseApiTaskWithToken.METHOD.POST, params,
                new ApiRequester.ApiVFinishCallback() {
                    @Override
                    public void callback(String result) {
                        // Progress is hidden before any branch, so it is closed on success and on
                        // every failure.
                        myProgressBar.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(result)) {
                            // 通信異常
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            finish();

                        } else {
                            FriendPlazaCategoryInfo categories;
                            // Malformed JSON is caught and treated like an empty parse result,
                            // landing in the same close-screen branch.
                            try {
                                categories = new Gson().fromJson(result, FriendPlazaCategoryInfo.class);
                            } catch (JsonSyntaxException e) {
                                categories = null;
                            }
                            if (categories != null) {

                                // カテゴリ取得APIの処理結果
                                if (categories.http_status == 200) {
                                    // Refills the list instance the adapter already holds, then
                                    // notifies the adapter so the spinner shows the new entries.
                                    mCategoryList.clear();
                                    mCategoryList.addAll(categories.categories);
                                    mCategoryAdapter.notifyDataSetChanged();

                                    // Runs after the list is filled, because the selection index
                                    // it computes refers to the new contents.
                                    selectDefaultCategory();

                                } else {
                                    // 通信異常
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();

                                    finish();
                                }

                            } else {
                                // 通信異常
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();

                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * デフォルトカテゴリ取得
     * @return デフォルトカテゴリ
     */
    private FriendPlazaCategory getDefaultCategory() {
        // Picks, among categories flagged my_category == 1, the one with the smallest category_id;
        // returns null if none is flagged. For example, flagged ids 7 and 3 give 3.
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

    /**
     * カテゴリの初期選択
     */
    private void selectDefaultCategory() {
        // The category passed in the intent wins; otherwise the user's own default is used. It is
        // matched by category_id, not by object identity.
        FriendPlazaCategory defaultCategory = mFriendPlazaCategory;
        if (defaultCategory == null) {
            defaultCategory = getDefaultCategory();
        }

        if (defaultCategory != null) {
            // The loop stops at the first matching id. If none matches, the index ends equal to
            // the list size and no selection is made. For example, with ids [2, 5, 9], id 5 gives
            // index 1, and id 4 reaches 3, so the selection is skipped.
            int defaultCategoryIndex = 0;

            for (FriendPlazaCategory category : mCategoryList) {
                if (category.category_id == defaultCategory.category_id) {
                    break;
                }
                defaultCategoryIndex++;
            }
            if (defaultCategoryIndex < mCategoryList.size()) {
                myCategorySpinner.setSelection(defaultCategoryIndex);
            }
        }
    }

    /**
     * フレンドプラザスレッドリスト再取得通知
     */
    private void sendBroadcast() {
        // A local broadcast stays inside the app process; receivers registered for this action can
        // refresh their thread lists.
        Intent intent = new Intent(App.ACTION_FRIENDPLAZA_THREAD_LIST_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
