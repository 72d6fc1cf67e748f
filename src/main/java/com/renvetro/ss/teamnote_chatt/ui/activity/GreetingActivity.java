/*
 * Lets the user compose a greeting from four layers (a background image, a word image placed by
 * position ratios, a character animation and an "others" animation) and hands the result back to
 * the caller as Intent extras. The chosen layer names and the word position live in the shared
 * mAnimeInfo. The tab grids write into it, while the preview, send and save buttons read it.
 * initLayout wires every view once, and changeTab swaps the operation panel and rebinds its grid.
 * onResume and onActivityResult redraw the display from extras or from mAnimeInfo, and the
 * animations are paused around dialogs and touches, then stopped in onStop.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AnimeView;
import com.renvetro.ss.common.WordView;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.GreetingRes;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager.OnLocalGreetingLoadListener;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.BgInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.CaligraInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.GreetingDataManager;
import com.renvetro.ss.teamnote_chatt.ui.adapter.BgGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.CaligraGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.CharaGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.adapter.OthersGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.StampEntryDialog;

import java.util.ArrayList;
import java.util.List;

public class GreetingActivity extends BaseFragmentActivity {
    /**
     * Boolean extra. When true in the launching Intent, onResume redraws a greeting from the
     * GREETING_* extras, once only.
     */
    public static final String EXTRA_RESTORE = "restore";
    /**
     * Request codes for startActivityForResult. onActivityResult branches on 100 and 110. 120 is
     * used by doOpenFileWithDel but has no branch there, so that return leaves the display as it
     * is, apart from onResume restarting the animations.
     */
    public static final int RETURN_FROM_PREVIEW = 100;
    public static final int RETURN_FROM_LOAD = 110;
    /**
     * Extra key read from the load screen's result. A non-empty value becomes mCurrentSaveName,
     * which lets the save menu offer overwrite.
     */
    public static final String GREETING_SAVE_NAME = "GREETING_SAVE_NAME";

    public static final int RETURN_FROM_LOAD_WITH_DEL = 120;

    /**
     * Tab identifiers stored in mTab. changeTab, setTabStatus and the trash button switch on them.
     */
    public static final int TAB_BG = 10;
    public static final int TAB_WORD = 20;
    public static final int TAB_CHARA = 30;
    public static final int TAB_OTHERS = 40;

    /**
     * Tab whose panel is shown. It decides which single layer the trash button clears and which
     * radio button the rebuild paths re-check.
     */
    private int mTab = TAB_BG;
    /**
     * Background file name last applied, passed to the load screen as "bg_name". The trash button
     * sets it to null.
     */
    private String mCurrentBgName;

    /**
     * Extra keys shared by preview, send, restore and load results. The first four carry strings,
     * and the X/Y pair carries floats that are the word view's position ratios.
     */
    public static final String GREETING_BG = "GREETING_BG";
    public static final String GREETING_CHARA = "GREETING_CHARA";
    public static final String GREETING_OTHERS = "GREETING_OTHERS";
    public static final String GREETING_CALIGRA = "GREETING_CALIGRA";
    public static final String GREETING_CALIGRA_X = "GREETING_CALIGRA_X";
    public static final String GREETING_CALIGRA_Y = "GREETING_CALIGRA_Y";

    private LinearLayout myOperationWindow = null;
    private RadioGroup myOperationTab = null;
    private LinearLayout myOperationwindowFooter = null;
    private GridView myOpeBgGridView = null;
    private GridView myOpeWordGridView = null;
    private GridView myOpeCharaGridView = null;
    private GridView myOpeOthersGridView = null;
    private BgGridAdapter mBgGridAdapter = null;
    private CaligraGridAdapter mCaligraGridAdapter = null;
    private CharaGridAdapter mCharaGridAdapter = null;
    private OthersGridAdapter mOthersGridAdapter = null;
    private ImageView myDispWindowBg = null;
    /**
     * Lists copied from GreetingRes. The two AnimeResInfo lists are the lookup tables for
     * getAnimeResInfoByKey, and initData and the chara/others grid setup replace them with new
     * lists.
     */
    private List<BgInfo> mBgInfoList = null;
    private List<CaligraInfo> mCaligraInfoList = null;
    private List<AnimeResInfo> mAnimeResInfoList = null;
    private List<AnimeResInfo> mAnimeOthersResInfoList = null;
    private Button myPreviewBtn = null;
    private Button myTrashboxBtn = null;
    private Button mySendPicBtn = null;
    private Button myCloseBtn = null;
    private Button mySaveBtn = null;

    /**
     * One field reused by back, close and send. The inner listeners read it when clicked, so they
     * dismiss whichever dialog was assigned last.
     */
    private StampEntryDialog mDialog = null;
    private FrameLayout myDispWindowFrame = null;
    private LinearLayout myHeader = null;
    private LinearLayout myFooter = null;
    private LinearLayout myToolBer = null;

    /**
     * Model of the current composition: background file, word file with X/Y ratios, character key
     * and others key. The trash button marks a layer as unset by writing an empty string.
     */
    private AnimeInfo mAnimeInfo;
    private AnimeView myAnimeView;
    private AnimeView myAnimeViewOthers;
    private WordView myWordView;

    /**
     * Name of the saved greeting being edited. It is set by save-as-new or by a load result, and
     * it is the target of overwrite.
     */
    private String mCurrentSaveName = null;

    /**
     * Keeps the EXTRA_RESTORE restore to the first onResume, so returning from preview or load
     * does not overwrite edits with the original extras.
     */
    private boolean mRestoreDone = false;

    private GreetingManager mGreetingManager;

    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the group withdraw broadcast for the group id from the launching Intent. It is
     * registered in onResume and unregistered in onDestroy.
     */
    private GroupWithDrawReceiver groupWithDrawReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_greeting);

        mGreetingManager = new GreetingManager(getApplicationContext());
        initLayout();
        mAnimeInfo = new AnimeInfo();
        Intent intent = getIntent();
        String groupId = intent.getStringExtra(App.EXTRA_GROUP);

        groupWithDrawReceiver = new GroupWithDrawReceiver(this, groupId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 終了時にアニメ停止&初期化
        if (this.myAnimeView != null) {
            myAnimeView.stopThreadAndInit();
        }
        if (this.myAnimeViewOthers != null) {
            myAnimeViewOthers.stopThreadAndInit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);

        if (myAnimeView != null) {
            myAnimeView.release();
        }
        if (myAnimeViewOthers != null) {
            myAnimeViewOthers.release();
        }
        if (myWordView != null) {
            myWordView.release();
        }
    }

    @Override
    public void onBackPressed() {
        stopMoveAnimation();
        mDialog = new StampEntryDialog(GreetingActivity.this, R.string.msg_confrim_exit);
        mDialog.getEntryButton().setText(R.string.com_exit);
        mDialog.getEntryButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                mDialog.dismiss();
            }
        });
        mDialog.getCancelButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stopMoveAnimation();
                startMoveAnimation();
                mDialog.dismiss();
            }
        });
        mDialog.setCancelable(false);
        mDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initData();

        Bundle extras = getIntent().getExtras();

        IntentFilter intentFilter = new IntentFilter();
        // グループ脱退通知時、インテントをフィルタリングします。
        intentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
        // Unregistering first means repeated onResume calls leave one registration instead of
        // stacking them. LocalBroadcastManager ignores unregistering a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, intentFilter);

        // Restores only when the launcher asked for it and mRestoreDone is still false. The flag
        // is set before any layer is applied.
        if (extras != null && extras.getBoolean(EXTRA_RESTORE) && !mRestoreDone) {
            mRestoreDone = true;
            String bgName = extras.getString(GREETING_BG);
            // An empty background name leaves the background unset and mAnimeInfo's field
            // untouched.
            if (!bgName.equals("") && bgName != null) {
                mAnimeInfo.setBgFileName(bgName);
                mGreetingManager.loadGreetingImage(bgName, myDispWindowBg, null);
            }

            String othersKey = extras.getString(GREETING_OTHERS);
            // Unlike the background, the others key is stored in mAnimeInfo even when it is empty.
            mAnimeInfo.setOthersKey(othersKey);
            if (!othersKey.equals("") && othersKey != null) {
                // The lookup uses the list initData just rebuilt. An unknown key yields a blank
                // AnimeResInfo rather than null.
                AnimeResInfo animeResInfo = getAnimeResInfoByKey(othersKey, mAnimeOthersResInfoList);
                myAnimeViewOthers.setAnimeResInfo(animeResInfo);
                myAnimeViewOthers.play();
            }

            String charaKey = extras.getString(GREETING_CHARA);
            mAnimeInfo.setCharaKey(charaKey);
            if (!charaKey.equals("") && charaKey != null) {
                AnimeResInfo animeResInfo = getAnimeResInfoByKey(charaKey, mAnimeResInfoList);
                myAnimeView.setAnimeResInfo(animeResInfo);
                myAnimeView.play();
            }

            String caligraName = extras.getString(GREETING_CALIGRA);
            if (!caligraName.equals("") && caligraName != null) {
                mAnimeInfo.setCaligraFileName(caligraName);

                myWordView = (WordView) findViewById(R.id.myWordView);
                myWordView.setViewMode(0);

                // Missing position extras default to 0, giving ratios (0, 0).
                float caligraX = extras.getFloat(GREETING_CALIGRA_X, 0);
                float caligraY = extras.getFloat(GREETING_CALIGRA_Y, 0);
                mAnimeInfo.setCaligraX(caligraX);
                mAnimeInfo.setCaligraY(caligraY);
                myWordView.setPosRatio(caligraX, caligraY);

                // The bitmap arrives through the listener. The success flag is not checked, so
                // whatever bitmap the callback passes is set on the word view.
                mGreetingManager.loadGreetingImage(caligraName, null, new OnLocalGreetingLoadListener() {
                    public void onLocalGreetingLoaded(boolean success, Bitmap bmp) {
                        myWordView.setBitmap(bmp);
                    }
                });
            }
        }

        // Runs on every resume, so animations stopped in onStop or by leaving for another screen
        // play again.
        stopMoveAnimation();
        startMoveAnimation();
    }

    /**
     * Redraws the display from mAnimeInfo after preview, or after a load that did not return
     * RESULT_OK. The preview button calls cleanupView, which empties both bitmaps and stops the
     * animations, so every non-empty layer is reloaded here.
     */
    private void rebuildGreeting() {

        // Recreates the lookup lists so the keys below resolve against fresh entries.
        initData();

        // Checking a button that was not already checked makes the RadioGroup listener call
        // changeTab, which re-inflates that panel.
        setTabStatus(mTab);

        if (!mAnimeInfo.getBgFileName().equals("") && mAnimeInfo.getBgFileName() != null) {
            mGreetingManager.loadGreetingImage(mAnimeInfo.getBgFileName(), myDispWindowBg, null);
        }

        if (!mAnimeInfo.getOthersKey().equals("") && mAnimeInfo.getOthersKey() != null) {
            AnimeResInfo animeResInfo = getAnimeResInfoByKey(mAnimeInfo.getOthersKey(), mAnimeOthersResInfoList);
            myAnimeViewOthers.setAnimeResInfo(animeResInfo);
            myAnimeViewOthers.play();
        }

        if (!mAnimeInfo.getCharaKey().equals("") && mAnimeInfo.getCharaKey() != null) {
            AnimeResInfo animeResInfo = getAnimeResInfoByKey(mAnimeInfo.getCharaKey(), mAnimeResInfoList);
            myAnimeView.setAnimeResInfo(animeResInfo);
            myAnimeView.play();
        }

        if (!mAnimeInfo.getCaligraFileName().equals("") && mAnimeInfo.getCaligraFileName() != null) {
            getResources().getIdentifier(mAnimeInfo.getCaligraFileName(), "drawable", getPackageName());

            // The position comes from mAnimeInfo, which the preview button copied from the word
            // view just before leaving.
            myWordView.setViewMode(0);
            myWordView.setPosRatio(mAnimeInfo.getCaligraX(), mAnimeInfo.getCaligraY());

            mGreetingManager.loadGreetingImage(mAnimeInfo.getCaligraFileName(), null, new OnLocalGreetingLoadListener() {
                public void onLocalGreetingLoaded(boolean success, Bitmap bmp) {
                        myWordView.setBitmap(bmp);
                }
            });
        }


    }

    /**
     * タブの状態を再構築して、指定のタブをクリック状態にする
     * @param currentTabNo 新しくクリック状態にするタブ
     */
    private void setTabStatus(int currentTabNo) {
        // Every case sets all four buttons explicitly. An unknown tab number changes nothing.
        RadioButton rbBg = (RadioButton) findViewById(R.id.myOperationTabBg);
        RadioButton rbWord = (RadioButton) findViewById(R.id.myOperationTabWord);
        RadioButton rbChara = (RadioButton) findViewById(R.id.myOperationTabChara);
        RadioButton rbOthers = (RadioButton) findViewById(R.id.myOperationTabOthers);
        switch (currentTabNo) {
            case TAB_BG:
                rbBg.setChecked(true);
                rbWord.setChecked(false);
                rbChara.setChecked(false);
                rbOthers.setChecked(false);
                break;
            case TAB_WORD:
                rbBg.setChecked(false);
                rbWord.setChecked(true);
                rbChara.setChecked(false);
                rbOthers.setChecked(false);
                break;
            case TAB_CHARA:
                rbBg.setChecked(false);
                rbWord.setChecked(false);
                rbChara.setChecked(true);
                rbOthers.setChecked(false);
                break;
            case TAB_OTHERS:
                rbBg.setChecked(false);
                rbWord.setChecked(false);
                rbChara.setChecked(false);
                rbOthers.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the composition with one returned by the load screen. The views and mAnimeInfo are
     * cleared, then each layer is applied from the extras. Unlike rebuildGreeting, the background
     * and word names are always written into the model, even when empty.
     */
    private void rebuildGreetingByExtras(Bundle extras) {

        cleanupView();

        setTabStatus(mTab);

        if (extras != null) {
            // Clears the model and both animation views first, so layers absent from the loaded
            // data are not kept from the previous composition.
            mAnimeInfo.dataClear();

            myAnimeView.clearAnimeResInfo();
            myAnimeViewOthers.clearAnimeResInfo();

            String bgName = extras.getString(GREETING_BG);
            mAnimeInfo.setBgFileName(bgName);
            myDispWindowBg = (ImageView) findViewById(R.id.myDispWindowBg);
            // The background loads without an emptiness check, and its name also becomes
            // mCurrentBgName for the next load launch.
            mGreetingManager.loadGreetingImage(bgName, myDispWindowBg, null);
            mCurrentBgName = bgName;

            String othersKey = extras.getString(GREETING_OTHERS);
            mAnimeInfo.setOthersKey(othersKey);
            if (!othersKey.equals("") && othersKey != null) {
                AnimeResInfo animeResInfo = getAnimeResInfoByKey(othersKey, mAnimeOthersResInfoList);
                myAnimeViewOthers = (AnimeView) findViewById(R.id.myAnimeViewOthers);
                myAnimeViewOthers.setAnimeResInfo(animeResInfo);
                myAnimeViewOthers.play();
            }

            String charaKey = extras.getString(GREETING_CHARA);
            mAnimeInfo.setCharaKey(charaKey);
            if (!charaKey.equals("") && charaKey != null) {
                AnimeResInfo animeResInfo = getAnimeResInfoByKey(charaKey, mAnimeResInfoList);
                myAnimeView = (AnimeView) findViewById(R.id.myAnimeView);
                myAnimeView.setAnimeResInfo(animeResInfo);
                myAnimeView.play();
            }

            String caligraName = extras.getString(GREETING_CALIGRA);
            mAnimeInfo.setCaligraFileName(caligraName);
            // Only the word name is tested. The X/Y ratios are read and applied only when a word
            // layer exists, so otherwise the model keeps whatever dataClear left.
            if (!mAnimeInfo.getCaligraFileName().equals("")) {
                myWordView = (WordView) findViewById(R.id.myWordView);
                myWordView.setViewMode(1);

                float caligraX = extras.getFloat(GREETING_CALIGRA_X, 0);
                float caligraY = extras.getFloat(GREETING_CALIGRA_Y, 0);
                mAnimeInfo.setCaligraX(caligraX);
                mAnimeInfo.setCaligraY(caligraY);
                myWordView.setViewMode(0);
                myWordView.setPosRatio(caligraX, caligraY);
                myWordView.setPositionAlreadySet();

                mGreetingManager.loadGreetingImage(caligraName, null, new OnLocalGreetingLoadListener() {
                    public void onLocalGreetingLoaded(boolean success, Bitmap bmp) {
                        // Unlike the other word loaders, this one skips a null bitmap.
                        if (bmp != null) {
                            myWordView.setBitmap(bmp);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RETURN_FROM_PREVIEW) {
            rebuildGreeting();
        } else if (requestCode == RETURN_FROM_LOAD) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                rebuildGreetingByExtras(extras);
                if (extras != null) {
                    String saveName = extras.getString(GREETING_SAVE_NAME);
                    // A missing or empty save name keeps the previous mCurrentSaveName, so
                    // overwrite still targets the earlier save.
                    if (saveName != null && !saveName.equals("")) {
                        mCurrentSaveName = saveName;
                    }
                }
            } else {
                rebuildGreeting();
            }
        }
    }

    /**
     * Linear search by key that returns the first match. If nothing matches, or the list is empty,
     * it returns a new blank AnimeResInfo. targetKey must be non-null because equals is called on
     * it. Example: with keys [a, b], key b returns the second entry and key c returns a blank
     * instance.
     */
    private AnimeResInfo getAnimeResInfoByKey(String targetKey, List<AnimeResInfo> animeResInfoList) {
        AnimeResInfo retAnimeResInfo = new AnimeResInfo();

        for (int i = 0; i < animeResInfoList.size(); i++) {
            AnimeResInfo animeResInfo = animeResInfoList.get(i);
            if (targetKey.equals(animeResInfo.getKey())) {
                retAnimeResInfo = animeResInfo;
                break;
            }
        }

        return retAnimeResInfo;
    }

    /**
     * Replaces both animation lookup lists with new ArrayLists of new AnimeResInfo objects built
     * from each GreetingRes entry's key, thumbnail, loop count, unlimited-loop flag and frame
     * list. The chara and others adapters keep the lists they were built with, so later lookups
     * return objects distinct from the adapter items.
     */
    private void initData() {
        mAnimeOthersResInfoList = new ArrayList<AnimeResInfo>();
        List<AnimeResInfo> animeOthersResInfoList = GreetingRes.getAnimeOthersResInfoList();
        for (int i = 0; i < animeOthersResInfoList.size(); i++) {
            mAnimeOthersResInfoList.add(new AnimeResInfo(animeOthersResInfoList.get(i).getKey(), animeOthersResInfoList.get(i).getThumbName(),
                    animeOthersResInfoList.get(i).getLoopMaxCnt(), animeOthersResInfoList.get(i).isUnlimitedLoop(), animeOthersResInfoList
                            .get(i).getAnimeFrameResInfoList()));
        }

        mAnimeResInfoList = new ArrayList<AnimeResInfo>();
        List<AnimeResInfo> animeResInfoList = GreetingRes.getAnimeResInfoList();
        for (int i = 0; i < animeResInfoList.size(); i++) {
            mAnimeResInfoList.add(new AnimeResInfo(animeResInfoList.get(i).getKey(), animeResInfoList.get(i).getThumbName(),
                    animeResInfoList.get(i).getLoopMaxCnt(), animeResInfoList.get(i).isUnlimitedLoop(), animeResInfoList.get(i)
                            .getAnimeFrameResInfoList()));
        }
    }

    /**
     * Binds the background grid of the freshly inflated panel. The adapter gets new BgInfo objects
     * built from the GreetingRes entries. A click loads that image into the display and records
     * its file name in mAnimeInfo and mCurrentBgName.
     */
    private void initOpeWindowBgGridView() {
        myOpeBgGridView = (GridView) findViewById(R.id.myBgGrid);
        myDispWindowBg = (ImageView) findViewById(R.id.myDispWindowBg);

        mBgInfoList = GreetingRes.getBgInfoList();
        List<BgInfo> mBgList = new ArrayList<BgInfo>();

        for (int i = 0; i < mBgInfoList.size(); i++) {
            mBgList.add(new BgInfo(mBgInfoList.get(i).getFileName(), mBgInfoList.get(i).getThumbName()));
        }

        mBgGridAdapter = new BgGridAdapter(getApplicationContext(), mBgList);
        myOpeBgGridView.setAdapter(mBgGridAdapter);
        myOpeBgGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BgInfo bgInfo = (BgInfo) mBgGridAdapter.getItem(position);
                mGreetingManager.loadGreetingImage(bgInfo.getFileName(), myDispWindowBg, null);
                mAnimeInfo.setBgFileName(bgInfo.getFileName());
                mCurrentBgName = bgInfo.getFileName();
            }
        });
        // The shared touch listener returns false, so the grid still scrolls and receives item
        // clicks.
        myOpeBgGridView.setOnTouchListener(myTouchGrid);
    }

    /**
     * Binds the word grid. A click loads the word image, and the model is updated only inside the
     * load listener, together with the word view's current position ratios. mAnimeInfo therefore
     * names a word only once its load callback has run.
     */
    private void initOpeWindowWordGridView() {
        myOpeWordGridView = (GridView) findViewById(R.id.myWordGrid);
        myWordView = (WordView) findViewById(R.id.myWordView);

        mCaligraInfoList = GreetingRes.getCaligraInfoList();
        List<CaligraInfo> mCaligraList = new ArrayList<CaligraInfo>();

        for (int i = 0; i < mCaligraInfoList.size(); i++) {
            mCaligraList.add(new CaligraInfo(mCaligraInfoList.get(i).getFileName(), mCaligraInfoList.get(i).getThumbName()));
        }

        mCaligraGridAdapter = new CaligraGridAdapter(getApplicationContext(), mCaligraList);
        myOpeWordGridView.setAdapter(mCaligraGridAdapter);
        myOpeWordGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CaligraInfo caligraInfo = (CaligraInfo) mCaligraGridAdapter.getItem(position);
                mGreetingManager.loadGreetingImage(caligraInfo.getFileName(), null, new OnLocalGreetingLoadListener() {
                    public void onLocalGreetingLoaded(boolean success, Bitmap bmp) {
                        myWordView.setBitmap(bmp);
                        mAnimeInfo.setCaligraFileName(caligraInfo.getFileName());
                        mAnimeInfo.setCaligraX(myWordView.getPosRatioX());
                        mAnimeInfo.setCaligraY(myWordView.getPosRatioY());
                    }
                });
            }
        });

        myOpeWordGridView.setOnTouchListener(myTouchGrid);
    }

    /**
     * Builds a new character list from GreetingRes and shares it between the adapter and key
     * lookups until initData replaces the lookup list. A click plays the chosen animation with the
     * argument 150 and stores its key.
     */
    private void initOpeWindowCharaGridView() {
        myOpeCharaGridView = (GridView) findViewById(R.id.myCharaGrid);
        myAnimeView = (AnimeView) findViewById(R.id.myAnimeView);

        mAnimeResInfoList = new ArrayList<AnimeResInfo>();
        List<AnimeResInfo> animeResInfoList = GreetingRes.getAnimeResInfoList();
        for (int i = 0; i < animeResInfoList.size(); i++) {
            mAnimeResInfoList.add(new AnimeResInfo(animeResInfoList.get(i).getKey(), animeResInfoList.get(i).getThumbName(), animeResInfoList
                    .get(i).getLoopMaxCnt(), animeResInfoList.get(i).isUnlimitedLoop(), animeResInfoList.get(i).getAnimeFrameResInfoList()));
        }
        mCharaGridAdapter = new CharaGridAdapter(getApplicationContext(), mAnimeResInfoList);
        myOpeCharaGridView.setAdapter(mCharaGridAdapter);
        myOpeCharaGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnimeResInfo animeResInfo = (AnimeResInfo) mCharaGridAdapter.getItem(position);
                myAnimeView.setAnimeResInfo(animeResInfo);
                myAnimeView.play(150);
                mAnimeInfo.setCharaKey(animeResInfo.getKey());
            }
        });

        myOpeCharaGridView.setOnTouchListener(myTouchGrid);
    }

    /**
     * Same pattern as the character grid, for the second animation view and its own list and key.
     */
    private void initOpeWindowOthersGridView() {
        myOpeOthersGridView = (GridView) findViewById(R.id.myOthersGrid);
        myAnimeViewOthers = (AnimeView) findViewById(R.id.myAnimeViewOthers);

        mAnimeOthersResInfoList = new ArrayList<AnimeResInfo>();
        List<AnimeResInfo> animeOthersResInfoList = GreetingRes.getAnimeOthersResInfoList();
        for (int i = 0; i < animeOthersResInfoList.size(); i++) {
            mAnimeOthersResInfoList.add(new AnimeResInfo(animeOthersResInfoList.get(i).getKey(), animeOthersResInfoList.get(i).getThumbName(),
                    animeOthersResInfoList.get(i).getLoopMaxCnt(), animeOthersResInfoList.get(i).isUnlimitedLoop(), animeOthersResInfoList
                            .get(i).getAnimeFrameResInfoList()));
        }

        mOthersGridAdapter = new OthersGridAdapter(getApplicationContext(), mAnimeOthersResInfoList);
        myOpeOthersGridView.setAdapter(mOthersGridAdapter);
        myOpeOthersGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnimeResInfo animeResInfo = (AnimeResInfo) mOthersGridAdapter.getItem(position);
                myAnimeViewOthers.setAnimeResInfo(animeResInfo);
                myAnimeViewOthers.play(150);
                mAnimeInfo.setOthersKey(animeResInfo.getKey());
            }
        });

        myOpeOthersGridView.setOnTouchListener(myTouchGrid);
    }

    /**
     * ACTION_MOVE has no break, so a move stops both animations and then immediately falls through
     * to replay them. ACTION_POINTER_UP only replays them. Returning false leaves the event to the
     * view's own handling.
     */
    private OnTouchListener myTouchGrid = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    stopMoveAnimation();
                case MotionEvent.ACTION_POINTER_UP:
                    startMoveAnimation();
                    break;
            }
            return false;
        }
    };

    /**
     * Maps the checked radio button id to a tab constant. changeTab then swaps in the matching
     * panel. Unknown ids are ignored.
     */
    private OnCheckedChangeListener myOperationTabListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.myOperationTabBg:
                    changeTab(TAB_BG);
                    break;
                case R.id.myOperationTabWord:
                    changeTab(TAB_WORD);
                    break;
                case R.id.myOperationTabChara:
                    changeTab(TAB_CHARA);
                    break;
                case R.id.myOperationTabOthers:
                    changeTab(TAB_OTHERS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finds the fixed views and wires every tab and button once at creation. The background tab is
     * opened first, so mTab starts at TAB_BG with its grid bound.
     */
    private void initLayout() {
        // 薄いKOBのロゴ
        ImageView koobIcon = (ImageView) findViewById(R.id.myKobImg);
        // setAlpha(int) takes 0 to 255. 0xAA is 170, so 170/255 gives an image about two thirds
        // opaque.
        koobIcon.setAlpha(0xAA);

        myWordView = (WordView) findViewById(R.id.myWordView);
        // Touching the word view or any tab button also runs the shared listener that pauses and
        // replays the animations.
        myWordView.setOnTouchListener(myTouchGrid);

        myAnimeView = (AnimeView) findViewById(R.id.myAnimeView);
        myAnimeView.setEditMode();
        myAnimeViewOthers = (AnimeView) findViewById(R.id.myAnimeViewOthers);
        myAnimeViewOthers.setEditMode();

        myOperationWindow = (LinearLayout) findViewById(R.id.myOperationWindow);
        myOperationwindowFooter = (LinearLayout) findViewById(R.id.myOperationWindowFooter);

        myOperationTab = (RadioGroup) findViewById(R.id.myOperationTab);
        myOperationTab.setOnCheckedChangeListener(myOperationTabListener);
        RadioButton myOperationTabBg = (RadioButton) findViewById(R.id.myOperationTabBg);
        myOperationTabBg.setOnTouchListener(myTouchGrid);
        RadioButton myOperationTabWord = (RadioButton) findViewById(R.id.myOperationTabWord);
        myOperationTabWord.setOnTouchListener(myTouchGrid);
        RadioButton myOperationTabChara = (RadioButton) findViewById(R.id.myOperationTabChara);
        myOperationTabChara.setOnTouchListener(myTouchGrid);
        RadioButton myOperationTabOthres = (RadioButton) findViewById(R.id.myOperationTabOthers);
        myOperationTabOthres.setOnTouchListener(myTouchGrid);

        mTab = TAB_BG;
        changeTab(TAB_BG);
        initOpeWindowBgGridView();

        myDispWindowFrame = (FrameLayout) findViewById(R.id.myDispWindowFrame);
        myHeader = (LinearLayout) findViewById(R.id.myHeader);
        myFooter = (LinearLayout) findViewById(R.id.myFooter);
        myToolBer = (LinearLayout) findViewById(R.id.myToolBar);

        myPreviewBtn = (Button) findViewById(R.id.myPreview);
        // Clears the display and stops the animations before leaving, then sends every layer plus
        // the word view's current ratios. rebuildGreeting redraws everything when preview returns.
        myPreviewBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cleanupView();
                // While editing, the word position lives in the view, so it is copied into the
                // model right before each export.
                mAnimeInfo.setCaligraX(myWordView.getPosRatioX());
                mAnimeInfo.setCaligraY(myWordView.getPosRatioY());

                Intent intent = new Intent(getApplicationContext(), GreetingPreviewActivity.class);
                intent.putExtra(GREETING_BG, mAnimeInfo.bgFileName);
                intent.putExtra(GREETING_CHARA, mAnimeInfo.charaKey);
                intent.putExtra(GREETING_OTHERS, mAnimeInfo.othersKey);
                intent.putExtra(GREETING_CALIGRA, mAnimeInfo.caligraFileName);
                intent.putExtra(GREETING_CALIGRA_X, mAnimeInfo.caligraX);
                intent.putExtra(GREETING_CALIGRA_Y, mAnimeInfo.caligraY);
                startActivityForResult(intent, RETURN_FROM_PREVIEW);
            }
        });

        myTrashboxBtn = (Button) findViewById(R.id.myTrashbox);
        myTrashboxBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Clears only the layer of the current tab, and shows a toast only if that layer
                // was set. Example: on TAB_CHARA with charaKey "x", the key becomes "", the view
                // stops and the toast names the character layer. With charaKey already "", the
                // same clearing runs silently.
                boolean toDelete = false;
                String targetString = "";

                switch (mTab) {
                    case TAB_BG:
                        // toDelete is computed before the field is blanked, so it reflects the
                        // state before the click.
                        toDelete = (mAnimeInfo.bgFileName != null) && !mAnimeInfo.bgFileName.equals("");
                        mAnimeInfo.setBgFileName("");
                        myDispWindowBg.setImageDrawable(null);
                        mCurrentBgName = null;
                        targetString = getString(R.string.com_background);
                        break;
                    case TAB_WORD:
                        toDelete = (mAnimeInfo.caligraFileName != null) && !mAnimeInfo.caligraFileName.equals("");
                        mAnimeInfo.setCaligraFileName("");
                        getResources();
                        myWordView.setBitmap(null);
                        targetString = getString(R.string.com_word);
                        break;
                    case TAB_CHARA:
                        toDelete = (mAnimeInfo.charaKey != null) && !mAnimeInfo.charaKey.equals("");
                        mAnimeInfo.setCharaKey("");
                        myAnimeView.setAnimeResInfo(null);
                        myAnimeView.stopAndInit();
                        targetString = getString(R.string.com_charactor);
                        break;
                    case TAB_OTHERS:
                        toDelete = (mAnimeInfo.othersKey != null) && !mAnimeInfo.othersKey.equals("");
                        mAnimeInfo.setOthersKey("");
                        myAnimeViewOthers.setAnimeResInfo(null);
                        myAnimeViewOthers.stopAndInit();
                        targetString = getString(R.string.com_etc);
                        break;
                    default:
                        break;
                }
                // 削除したのお知らせ
                if (toDelete) {
                    // The layer's display name is passed as the format argument of the deletion
                    // message.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_info_deletePiece, targetString), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mySendPicBtn = (Button) findViewById(R.id.mySendPic);
        mySendPicBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                stopMoveAnimation();
                // Only a composition with content can be sent. Otherwise the dialog shows a
                // no-content message with its entry button hidden, so only cancel closes it.
                if (!mAnimeInfo.isNoInfo()) {
                    mDialog = new StampEntryDialog(GreetingActivity.this, R.string.msg_sendThisGreeting);
                    mDialog.getEntryButton().setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();

                            mAnimeInfo.setCaligraX(myWordView.getPosRatioX());
                            mAnimeInfo.setCaligraY(myWordView.getPosRatioY());

                            // The extras are written onto the launching Intent itself. Its
                            // original extras, such as the group id read in onCreate, therefore go
                            // back to the caller together with the greeting fields.
                            Intent intent = getIntent();
                            intent.putExtra(GREETING_BG, mAnimeInfo.bgFileName);
                            intent.putExtra(GREETING_CHARA, mAnimeInfo.charaKey);
                            intent.putExtra(GREETING_OTHERS, mAnimeInfo.othersKey);
                            intent.putExtra(GREETING_CALIGRA, mAnimeInfo.caligraFileName);
                            intent.putExtra(GREETING_CALIGRA_X, mAnimeInfo.caligraX);
                            intent.putExtra(GREETING_CALIGRA_Y, mAnimeInfo.caligraY);

                            // RESULT_OK plus the GREETING_* extras is what the caller receives.
                            // The X/Y ratios were refreshed from the word view just above.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    mDialog = new StampEntryDialog(GreetingActivity.this, R.string.com_noContent);
                    mDialog.getEntryButton().setVisibility(View.GONE);
                }
                mDialog.getCancelButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        stopMoveAnimation();
                        startMoveAnimation();
                        mDialog.dismiss();
                    }
                });
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });

        myCloseBtn = (Button) findViewById(R.id.myClose);
        // Same confirmation flow as onBackPressed: exit returns RESULT_CANCELED, and cancel
        // replays the animations.
        myCloseBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                stopMoveAnimation();
                mDialog = new StampEntryDialog(GreetingActivity.this, R.string.msg_confrim_exit);
                mDialog.getEntryButton().setText(R.string.com_exit);
                mDialog.getEntryButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        mDialog.dismiss();
                    }
                });
                mDialog.getCancelButton().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        stopMoveAnimation();
                        startMoveAnimation();
                        mDialog.dismiss();
                    }
                });
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });

        mySaveBtn = (Button) findViewById(R.id.mySave);
        mySaveBtn.setOnClickListener(new OnClickListener() {

            // The menu rows vary, so a parallel actionId list maps each row to a fixed action
            // code. Overwrite (1) appears only when there is content and GreetingDataManager still
            // finds mCurrentSaveName. Save-as-new (2) appears only with content, while load (5),
            // delete (7) and cancel (9) always appear. Example: with content and no save name the
            // codes are [2,5,7,9], so row 0 saves as new.
            public void onClick(View v) {
                stopMoveAnimation();
                // The display is enlarged before the menu opens. Every action code calls
                // doNormalScreen, so the header, footer and toolbar come back whichever row is
                // chosen.
                doFullScreen();

                final ArrayList<Integer> actionId = new ArrayList<Integer>();
                ArrayList<String> text = new ArrayList<String>();

                if (!mAnimeInfo.isNoInfo()) {
                    if (mCurrentSaveName != null && GreetingDataManager.isThereSameData(getApplicationContext(), mCurrentSaveName)) {
                        actionId.add(1);
                        text.add(getString(R.string.com_saveOverwrite));
                    }

                    actionId.add(2);
                    text.add(getString(R.string.com_saveAsNew));
                }

                actionId.add(5);
                text.add(getString(R.string.com_load));

                actionId.add(7);
                text.add(getString(R.string.com_delete));

                actionId.add(9);
                text.add(getString(android.R.string.cancel));

                AlertDialog.Builder adb = new AlertDialog.Builder(GreetingActivity.this);
                adb.setItems(text.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Animations replay as soon as any row is chosen, including load and
                        // delete, whose launch methods stop them again.
                        startMoveAnimation();

                        if (which < actionId.size()) {

                            int selectActionId = actionId.get(which);

                            switch (selectActionId) {
                                case 1:
                                    // Overwrite reuses mCurrentSaveName. Save-as-new passes null
                                    // and keeps the name the manager returns, so the next save
                                    // menu can offer overwrite.
                                    GreetingDataManager.saveGreetingData(getApplicationContext(), mCurrentSaveName, mAnimeInfo, myDispWindowFrame);
                                    doNormalScreen();
                                    break;
                                case 2:
                                    mCurrentSaveName = GreetingDataManager.saveGreetingData(getApplicationContext(), null, mAnimeInfo, myDispWindowFrame);
                                    doNormalScreen();
                                    break;
                                case 5:
                                    // doNormalScreen runs right after the load screen is launched,
                                    // not after it returns.
                                    doOpenFile();
                                    doNormalScreen();
                                    break;
                                case 7:
                                    doOpenFileWithDel();
                                    doNormalScreen();
                                    break;
                                case 9:
                                    doNormalScreen();
                                    break;
                            }
                        }
                    }
                });
                adb.setTitle(R.string.com_file);
                adb.setCancelable(false);
                adb.create().show();
            }
        });
    }

    /**
     * Opens the load screen with the current background name. Its result comes back to
     * onActivityResult as RETURN_FROM_LOAD.
     */
    private void doOpenFile () {
        stopMoveAnimation();

        Intent intent = new Intent(getApplicationContext(), GreetingLoadActivity.class);
        intent.putExtra("bg_name", mCurrentBgName);
        startActivityForResult(intent, RETURN_FROM_LOAD);
    }

    /**
     * Same screen, with launch_mode 1 and a distinct request code.
     */
    private void doOpenFileWithDel () {
        stopMoveAnimation();

        Intent intent = new Intent(getApplicationContext(), GreetingLoadActivity.class);
        intent.putExtra("launch_mode", 1);
        intent.putExtra("bg_name", mCurrentBgName);
        startActivityForResult(intent, RETURN_FROM_LOAD_WITH_DEL);
    }

    /**
     * Hides the header, footer and toolbar, then raises the background's minimum height to the
     * full-screen container's current height. getHeight returns 0 if that container has not been
     * laid out yet.
     */
    private void doFullScreen() {
        myFooter.setVisibility(View.GONE);
        myHeader.setVisibility(View.GONE);
        myToolBer.setVisibility(View.GONE);

        myDispWindowBg = (ImageView) findViewById(R.id.myDispWindowBg);
        LinearLayout fullScreen = (LinearLayout) findViewById(R.id.myFullScreen);
        myDispWindowBg.setMinimumHeight(fullScreen.getHeight());
    }

    /**
     * Resets the background to match-parent width and wrap-content height, then shows the header,
     * footer and toolbar again. The minimum height set by doFullScreen is not changed here.
     */
    private void doNormalScreen() {
        myDispWindowBg = (ImageView) findViewById(R.id.myDispWindowBg);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        myDispWindowBg.setLayoutParams(param);
        myFooter.setVisibility(View.VISIBLE);
        myHeader.setVisibility(View.VISIBLE);
        myToolBer.setVisibility(View.VISIBLE);
    }

    /**
     * Empties the background and word bitmaps and stops both animation threads, but leaves
     * mAnimeInfo untouched. Callers must reload every layer afterwards, as rebuildGreeting and
     * rebuildGreetingByExtras do.
     */
    private void cleanupView() {
        myDispWindowBg.setImageDrawable(null);
        myWordView.setBitmap(null);
        myWordView.cleanBmp();

        // 画面遷移時にアニメ停止&初期化
        if (this.myAnimeView != null) {
            myAnimeView.stopThreadAndInit();
        }
        if (this.myAnimeViewOthers != null) {
            myAnimeViewOthers.stopThreadAndInit();
        }
    }

    /**
     * Only pauses movement. startMoveAnimation resumes it with play(), and the null checks let
     * either be called before the views have been found.
     */
    private void stopMoveAnimation() {
        if (this.myAnimeView != null) {
            myAnimeView.stopMove();
        }

        if (this.myAnimeViewOthers != null) {
            myAnimeViewOthers.stopMove();
        }
    }

    private void startMoveAnimation() {
        if (this.myAnimeView != null) {
            myAnimeView.play();
        }

        if (this.myAnimeViewOthers != null) {
            myAnimeViewOthers.play();
        }
    }

    /**
     * Records the tab, swaps in its panel and opens the word view for editing only on the word
     * tab. Unknown values leave mTab and the panel unchanged.
     */
    private void changeTab(int tab) {
        switch (tab) {
            case TAB_BG:
                mTab = TAB_BG;
                inflateOperationWindowBg();
                myWordView.setOpenFlg(false);
                break;
            case TAB_WORD:
                mTab = TAB_WORD;
                inflateOperationWindowWord();
                myWordView.setOpenFlg(true);
                break;
            case TAB_CHARA:
                mTab = TAB_CHARA;
                inflateOperationWindowChara();
                myWordView.setOpenFlg(false);
                break;
            case TAB_OTHERS:
                mTab = TAB_OTHERS;
                inflateOperationWindowOthers();
                myWordView.setOpenFlg(false);
                break;
            default:
                break;
        }
    }

    private void inflateOperationWindowBg() {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the XML layout params of the panel's root are not
        // applied before addView.
        LinearLayout mLayout = (LinearLayout) mInflater.inflate(R.layout.include_greeting_bg, null);

        // Every tab change replaces the panel's children, so the grid, its adapter and its
        // listeners are rebuilt each time.
        myOperationWindow.removeAllViews();
        myOperationWindow.addView(mLayout);
        myOperationwindowFooter.setVisibility(View.GONE);

        initOpeWindowBgGridView();
    }

    private void inflateOperationWindowWord() {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLayout = (LinearLayout) mInflater.inflate(R.layout.include_greeting_word, null);

        myOperationWindow.removeAllViews();
        // The word panel does not touch the operation footer, unlike the other three panels. Once
        // another tab has hidden it, it stays hidden here.
        myOperationWindow.addView(mLayout);

        initOpeWindowWordGridView();
    }

    private void inflateOperationWindowChara() {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLayout = (LinearLayout) mInflater.inflate(R.layout.include_greeting_chara, null);

        myOperationWindow.removeAllViews();
        myOperationWindow.addView(mLayout);
        myOperationwindowFooter.setVisibility(View.GONE);

        initOpeWindowCharaGridView();
    }

    private void inflateOperationWindowOthers() {
        LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout mLayout = (LinearLayout) mInflater.inflate(R.layout.include_greeting_others, null);

        myOperationWindow.removeAllViews();
        myOperationWindow.addView(mLayout);
        // The others panel also re-finds the tab RadioGroup and re-attaches the same listener
        // before binding its grid.
        myOperationTab = (RadioGroup) findViewById(R.id.myOperationTab);
        myOperationTab.setOnCheckedChangeListener(myOperationTabListener);
        myOperationwindowFooter.setVisibility(View.GONE);

        initOpeWindowOthersGridView();
    }

}
