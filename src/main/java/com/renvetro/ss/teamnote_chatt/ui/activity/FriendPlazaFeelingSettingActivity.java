/*
 * Shows the user's feelings as a grid of four square cells per row and lets the user tick or
 * untick each one. Taps change only a working copy (mEditFeelingMap) of the map loaded from
 * FeelingManager. The header's right button copies those choices back into the original map. In
 * MODE_SETTING the screen then just closes. In any other mode it posts the whole friend-plaza
 * profile with the selected feelings to the server, and on success stores the selected feelings in
 * the user's local database row.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaFeeling;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Topic Settings 表示Activity
 */
public class FriendPlazaFeelingSettingActivity extends BaseBoundActivity  {
    /** Activityタグ */
    @SuppressWarnings("unused")
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
  
    /**
     * Value of the App.EXTRA_MODE extra that makes the right button only apply the selection and
     * close, with no server request.
     */
    public static final String MODE_SETTING = "MODE_SETTING";
    
    /** Headerハンドラー */
    private HeaderManager mHeaderManager;
    /** Headerハンドラ */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    /** ツールヘルパ */
    private FeelingManager mFeelingManager;
    /** LayoutInflater */
    private LayoutInflater mInflater;
    /** プログレスバー表示 */
    private FrameLayout myProgressBar;
    /** Feeling設定 */
    private Map<Integer, FriendPlazaFeeling> mOriginalFeelingMap;
    /** Feeling編集用 */
    private Map<Integer, FriendPlazaFeeling> mEditFeelingMap;
    /** インテントから渡されるモードを保持します。 */
    private String mMode;
    /** メインレイアウト */
    private ViewGroup myMainLayout;
    //------------------------------------------------------------------------------------------
    // BaseActivityでのオーバーライド
    //------------------------------------------------------------------------------------------
    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doCreate() {
        // Large-font mode picks a simplified layout; both layouts must provide myProgressBar and
        // myMainLayout.
        if(mApp.getLargeFontMode()){
            setContentView(R.layout.activity_friend_plaza_feeling_setting_simple);
        }else{
            setContentView(R.layout.activity_friend_plaza_feeling_setting);
        }
        mInflater = getLayoutInflater();
        mFeelingManager = new FeelingManager(getApplicationContext());
        
        // Header  
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_feeling_setting), mHeaderOnClickListener);
        // Back button表示用
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        Intent intent = getIntent();
        if(intent != null) {
            // mMode stays null when there is no intent or extra, and null falls into the save
            // branch below because MODE_SETTING.equals(null) is false.
            mMode = intent.getStringExtra(App.EXTRA_MODE);
        }
        
        // Menu button
        Button btnRight = (Button) mHeaderManager.getBtnRight();
        btnRight.setVisibility(View.VISIBLE);
        if (MODE_SETTING.equals(mMode)) {
            btnRight.setText(R.string.com_setup);
            btnRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The edits are copied into the original map before finish, because the
                    // working copy is dropped with the activity.
                    copyFeelingMapSelected();
                    finish();
                }
            });
        } else {
            btnRight.setText(R.string.com_save);
            btnRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The copy runs first, so the original map holds the edited selection before
                    // the save request is built.
                    copyFeelingMapSelected();
                    executeFeelingSave();
                }
            });
            // Called only in save mode, and before loadFeeling further down, so its effect reaches
            // the map loaded for this screen.
            mFeelingManager.resetFeelings();
        }
        
        // Progressbar
        myProgressBar = (FrameLayout) getViewById(R.id.myProgressBar);
        
        myMainLayout = (ViewGroup) getViewById(R.id.myMainLayout);
        // The order matters: layoutViews iterates mEditFeelingMap, which stays null until
        // loadFeeling has run deepCopyFeelingMap.
        loadFeeling();
        layoutViews();
    }
    
    /**
     * Feeling情報の読込
     */
    private void loadFeeling() {
        mOriginalFeelingMap = mFeelingManager.loadFeelingMap();
        // Toggles act on the copy, so the loaded map changes only when copyFeelingMapSelected
        // runs.
        deepCopyFeelingMap();
    }
    
    /**
     * Viewsの構築(所定の行毎に作成)
     */
    private void layoutViews() {
        // The container is cleared first, so calling this again rebuilds the grid instead of
        // appending to it.
        myMainLayout.removeAllViews();
        myMainLayout.setBackgroundColor(getResources().getColor(R.color.gridTransparentBackground));
        LinearLayout linearLayoutWrapper = null;
        int i = 0;
        for (Map.Entry<Integer, FriendPlazaFeeling> entry : mEditFeelingMap.entrySet()) {
            FriendPlazaFeeling feeling = entry.getValue();
            // A new horizontal row starts at every fourth cell (i % 4 == 0 already covers i == 0).
            // With 10 feelings this gives rows of 4, 4 and 2, in the map's insertion order.
            if (i == 0 || ((i % 4) == 0)) {
                linearLayoutWrapper = createLinearLayout();
                myMainLayout.addView(linearLayoutWrapper);
            }
            linearLayoutWrapper.addView(createCellView(feeling));
            i++;
        }
    }
    
    /**
     * 行毎のセルViewの作成
     * @param feeling　FriendPlazaFeelingオブジェクト(Category状態保持)
     */
    private View createCellView(FriendPlazaFeeling feeling) {
        // configuration
        float scale = getActivity().getResources().getDimension(R.dimen.feeling_grid_margin);
        // The dimension is rounded to the nearest whole pixel, e.g. 7.6 becomes 8.
        int marginSize = (int) (scale + 0.5f);
        int screenSize = mApp.getScreenSize().x;
        // The cell side is the screen width minus four margins, split four ways. For example, 1080
        // px with an 8 px margin gives (1080 - 32) / 4 = 262 px square cells.
        int overViewSize = ((screenSize - (marginSize * 4)) / 4);
        
        // view生成
        View view = mInflater.inflate(R.layout.griditem_feeling_menu, null);
        // 大きさ制限
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(overViewSize, overViewSize);
        // Only left and bottom margins are set, so four cells plus four left margins fill the
        // width used in the size calculation.
        lp.setMargins(marginSize, 0, 0, marginSize);
        view.setLayoutParams(lp);
        // The tag is the copy from mEditFeelingMap, so the click handler below changes the working
        // copy and not the loaded original.
        view.setTag(feeling);

        // 各views
        ImageView myFeelingImage  = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myFeelingImage);
        final ImageView myFeelingCheck  = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myFeelingCheck);
        TextView myFeelingText = (TextView) BaseFragmentActivity.getViewById(view, R.id.myFeelingText);
        
        // views bind up
        myFeelingImage.setImageResource(feeling.imageResourceId);
        myFeelingText.setText(feeling.name);
        // The check mark is shown only while the feeling is selected, and GONE removes it from
        // layout otherwise.
        myFeelingCheck.setVisibility(feeling.isSelected ? View.VISIBLE : View.GONE);

        // 以下セルのOnClickListener
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FriendPlazaFeeling feeling = (FriendPlazaFeeling) view.getTag();
                    // Each tap flips the selection on the tagged copy and updates the same cell's
                    // check mark.
                    feeling.isSelected = feeling.isSelected ? false : true;
                    myFeelingCheck.setVisibility(feeling.isSelected ? View.VISIBLE : View.GONE);
                }
            });
        }
        return view;
    }

    /**
     * Category選択の行レイアウトの作成
     */
    private LinearLayout createLinearLayout() {
        // A row wrapper stretches to full width and lays its cells out left to right.
        LinearLayout result = new LinearLayout(getApplicationContext(), null);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.HORIZONTAL);
        return result;
    }
    
    @Override
    protected void doFinalize() {

    }
    
    // ---------------------------------------------------------------------------------
    // Save処理
    // ---------------------------------------------------------------------------------
    /**フレンド広場のプロフィールを選択したFeeling付きで登録します*/
    private void executeFeelingSave() {

        // 初期設保存されていないよう強制的に抑制
        if(mApp.getFriendPlazaMyId() == 0) {
            // A friend-plaza id of 0 is treated as no registered profile, so nothing is sent.
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_friendplaza_profile), Toast.LENGTH_SHORT).show();
            return;
        }
        // ネットワークが繋がっているかをチェックl
        if (!mApp.isNetworkAvailable()) {
            // The save also stops without a request when the device reports no network.
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            return;
        }
        SQLiteDatabase sqliteDatabase2write = null;
        DbFriendplazaUser friendplazaUser = null;
        sqliteDatabase2write = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        // The user's own stored profile is loaded, because the request below resends every profile
        // field along with the feelings.
        friendplazaUser = DbFriendplazaUser.getFriendplazaUser(sqliteDatabase2write, mApp.getFriendPlazaMyId());

        Bundle params = new Bundle();
        // These four flags are read from the app's local settings and included in every
        // registration request.
        params.putBoolean("menu_disp", mApp.isFriendPlazaDispMenu());
        params.putBoolean("public", mApp.isFriendPlazaOpen());
        params.putBoolean("notice_sound", mApp.isFriendPlazaNotifySound());
        params.putBoolean("notice_vibration", mApp.isFriendPlazaNotifyVibration());

        // 選択されたカテゴリーの書き込み
        if (!TextUtils.isEmpty(friendplazaUser.select_category)){
            Gson gson =  new Gson();
            Type itemType = new TypeToken<ArrayList<String>>(){}.getType();
            // select_category is stored as a JSON array of numeric strings. For example, ["3","7"]
            // becomes select_category[0]=3 and select_category[1]=7. A non-numeric entry makes
            // Integer.valueOf throw.
            ArrayList<String> select_category = gson.fromJson(friendplazaUser.select_category, itemType);
            int count = select_category.size();
            for (int index = 0; index < count; index++) {
                String category = select_category.get(index);
                params.putInt("select_category["+index+"]", Integer.valueOf(category));
            }
        }
        // Feelingの書き込み
        if (!TextUtils.isEmpty(mFeelingManager.getSelectedFeelings())) {
            // The selection comes as comma-separated ids. For example, "2,5" becomes feeling[0]=2
            // and feeling[1]=5. StringTokenizer skips empty pieces such as the one in "2,,5".
            String feelings = mFeelingManager.getSelectedFeelings();
            StringTokenizer st = new StringTokenizer(feelings, ",");
            int index = 0;
            while(st.hasMoreTokens()){
                params.putInt("feeling["+index+"]", Integer.valueOf(st.nextToken()));
                index++;
            }
        }
        // 画像の書き込み
        if (friendplazaUser.photo_binary != null) {
            params.putString("photo[type]", "image/png");
            // The stored photo bytes are sent as Base64 text. The DEFAULT flag wraps the output
            // with line breaks.
            String photo_base64 = Base64.encodeToString(friendplazaUser.photo_binary, Base64.DEFAULT);
            params.putString("photo[binval]", photo_base64);
        }
        // ニックネームの書き込み
        if (!TextUtils.isEmpty(friendplazaUser.nickname)) {
            params.putString("nickname", friendplazaUser.nickname);
        } 
        // 性別の書き込み
        if(!TextUtils.isEmpty(friendplazaUser.sex)){
            params.putString("sex", friendplazaUser.sex);
        } 
        // 年齢の書き込み
        if(friendplazaUser.age > 0){
            // Age, prefecture and area are sent only when positive, so 0 means unset and the key
            // is left out.
            params.putInt("age", friendplazaUser.age);
        }
        // 国の書き込み
        if(!TextUtils.isEmpty(friendplazaUser.country)) {
            params.putString("country", friendplazaUser.country);
        } 
        // 都道府県の書き込み
        if (friendplazaUser.prefectures > 0){
            params.putInt("prefectures", friendplazaUser.prefectures);
        } 
        // 地方の書き込み
        if(friendplazaUser.area > 0) {
            params.putInt("area", friendplazaUser.area);
        } 
        // メッセージの書き込み
        if (!TextUtils.isEmpty(friendplazaUser.message)) {
            params.putString("message", friendplazaUser.message);
        } 
        // ProgressBar表示
        myProgressBar.setVisibility(View.VISIBLE);
        // The progress overlay is shown and the right button disabled until the callback runs,
        // which blocks repeated submissions.
        mHeaderManager.getBtnRight().setEnabled(false);

        ApiRequester.executeParallel(mApp,
                "https://api.example/service/v1/friend_circle/regist", 
                BaseApiTaskWithToken.METHOD.POST, 
                params, 
                new ApiRequester.ApiVFinishCallback() {
                    @Override public void callback(String response) {
                        // The button is enabled again on every outcome. The progress overlay is
                        // hidden on each path, on success only after the database update.
                        mHeaderManager.getBtnRight().setEnabled(true);
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                                // Success is read from the http_status field of the JSON body, not
                                // from the transport. Any other status hides the progress without
                                // a message.
                                if (json.getInt("http_status") == 200) { // Success
                                    executeFeelingUpdateDatabase();
                                } else {
                                    myProgressBar.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                myProgressBar.setVisibility(View.GONE);
                                e.printStackTrace();
                            }
                        } else {
                            // An empty response is reported as a network disconnection.
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            myProgressBar.setVisibility(View.GONE);
                        }
                    }
        });
    }
    
    /**
     * Save後のDBアップデート
     */
    private void executeFeelingUpdateDatabase() {
        SQLiteDatabase sqliteDatabase2write = null;
        DbFriendplazaUser friendplazaUser = null;
        sqliteDatabase2write = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // 本人Userインスタンスを取得する
        friendplazaUser = DbFriendplazaUser.getFriendplazaUser(sqliteDatabase2write, mApp.getFriendPlazaMyId());
        // The same comma-separated selection that was sent is written to the user's row and saved,
        // so the local record matches the server.
        friendplazaUser.feeling = mFeelingManager.getSelectedFeelings();
        friendplazaUser.save(sqliteDatabase2write);

        Toast.makeText(getApplicationContext(), getString(R.string.msg_info_saved), Toast.LENGTH_SHORT).show();
        myProgressBar.setVisibility(View.GONE);
    }
    
    // ---------------------------------------------------------------------------------
    // Feeling管理処理
    // ---------------------------------------------------------------------------------
    /**
     * Feeling設定の元データの深いコピー
     */
    private void deepCopyFeelingMap(){
        // A LinkedHashMap keeps the loaded map's iteration order, which fixes the cell order in
        // the grid. Entries are keyed by each feeling's id.
        mEditFeelingMap = new LinkedHashMap<Integer, FriendPlazaFeeling>();
        for (Map.Entry<Integer, FriendPlazaFeeling> entry : mOriginalFeelingMap.entrySet()) {
        	FriendPlazaFeeling feeling = entry.getValue();
            // Fresh objects are created so toggling a cell leaves the loaded feelings untouched.
            // Each field is copied one by one.
            FriendPlazaFeeling coppyFeeling = new FriendPlazaFeeling();
            coppyFeeling.id = feeling.id;
            coppyFeeling.name = feeling.name;
            coppyFeeling.description = feeling.description;
            coppyFeeling.imageResourceId = feeling.imageResourceId;
            coppyFeeling.isSelected = feeling.isSelected;
            mEditFeelingMap.put(feeling.id, coppyFeeling);
        }
    }
    
    /**
     * 編集中の選択状態で設定オリジナルデータを上書きします。
     */
    private void copyFeelingMapSelected() {
        for (Map.Entry<Integer, FriendPlazaFeeling> entry : mEditFeelingMap.entrySet()) {
            FriendPlazaFeeling coppyFeeling = entry.getValue();
            // The lookup is by id, so the loaded map must be keyed by each feeling's id. Otherwise
            // get returns null here.
            FriendPlazaFeeling feeling = mOriginalFeelingMap.get(coppyFeeling.id);
            feeling.isSelected = coppyFeeling.isSelected;
        }
    }
}
