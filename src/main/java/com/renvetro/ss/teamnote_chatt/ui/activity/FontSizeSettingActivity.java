/*
 * Lets the user choose standard or large font size. Tapping either row saves the choice at once
 * through mApp.setLargeFontMode and moves the check marker and highlight colour to that row.
 * doCreate picks the simple layout when large font is already on and builds the header, views and
 * background. doStartup then sets the header buttons for the current mode and shows the stored
 * setting.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * 文字サイズを設定するクラス
 */
@SuppressWarnings("unused")
public class FontSizeSettingActivity extends BaseNonboundActivity implements View.OnClickListener {
    private HeaderManager mHeaderManager;
    /**
     * The only mode value that doChangeMode handles.
     */
    private static final int MODE_VIEW = 0;

    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    /**
     * The anonymous class's enclosing class is this activity, so TAG becomes
     * "FontSizeSettingActivity".
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private ImageView myMarkerNormal;   // 標準フォント
    private ImageView myMarkerLarge;    // 大きいフォント
    private TextView myTextStandard;
    private TextView myTextLarge;
    private int mMode = MODE_VIEW; // 現在のモード

    @Override
    protected void doInitialize() {
        /* nop */
    }

    /**
     * 初期設定
     */
    @Override
    protected void doCreate() {
        // The layout is chosen from the stored setting at creation; a change made on this screen
        // does not swap layouts while it stays open.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_fontsize_setting_simple);
        } else {
            setContentView(R.layout.activity_fontsize_setting);
        }

        /* ヘッダ表示 */
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_fontsizeSetting), mHeaderOnClickListener);

        /* チェックマーク(大/普通) */
        myMarkerNormal = (ImageView) getViewById(R.id.myFontSizeStandard);
        myMarkerLarge = (ImageView) getViewById(R.id.myFontSizeLarge);

        /* ラベル(大/普通) */
        myTextStandard = (TextView) getViewById(R.id.label_FontSizeStandard);
        myTextLarge = (TextView) getViewById(R.id.label_FontSizeLarge);

        /* テーブル */
        getViewById(R.id.TableFontSizeLarge).setOnClickListener(this);
        getViewById(R.id.TableFontSizeStandard).setOnClickListener(this);

        // 背景設定
        LinearLayout mainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
        // App mode "office" uses the bg drawable; every other mode uses the theme window
        // background colour.
        if (mApp.getAppMode().equals("office")) {
            // OFFICEテーマ用背景
            mainLayout.setBackgroundResource(R.drawable.bg);
        } else {
            // その他テーマ用背景
            mainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
        }
    }

    @Override
    protected void doFinalize() {
        /* nop */
    }

    /**
     * 再生成
     */
    @Override
    protected void doStartup() {
        doChangeMode();
        doRefresh();
    }

    @Override
    public void onClick(View v) {
        /*
         * チェックマークの表示/非表示を切り替える
         */
        switch (v.getId()) {
        case R.id.TableFontSizeLarge: {
            // 大きいフォントのマーカーの表示/非表示を変更
            onActivationLargeFont(true);
            break;
        }
        case R.id.TableFontSizeStandard: {
            // 標準フォントのマーカーの表示/非表示を変更
            onActivationLargeFont(false);
            break;
        }
        }
    }

    /**
     * 大きいフォントの設定を行う
     * @param IsLargeFontSize true:大きいフォント
     */
    private void onActivationLargeFont(boolean IsLargeFontSize) {
        // The setting is saved before the UI changes, so the stored value matches the marker
        // shown. The selected row gets a visible marker and the listitem_section_title colour; the
        // other row's marker becomes INVISIBLE (keeping its space) and its label turns black.
        mApp.setLargeFontMode(IsLargeFontSize);
        int color = getResources().getColor(R.color.listitem_section_title);
        if (IsLargeFontSize) {
            // 大きいフォントだった場合
            myMarkerNormal.setVisibility(View.INVISIBLE);
            myTextStandard.setTextColor(Color.BLACK);
            myMarkerLarge.setVisibility(View.VISIBLE);
            myTextLarge.setTextColor(color);
        } else {
            // 標準フォントだった場合
            myMarkerNormal.setVisibility(View.VISIBLE);
            myTextStandard.setTextColor(color);
            myMarkerLarge.setVisibility(View.INVISIBLE);
            myTextLarge.setTextColor(Color.BLACK);
        }
    }

    /**
     * 画面更新
     */
    private void doRefresh() {
        // Rebuilds the marker state from the stored value, which also writes that same value back
        // through setLargeFontMode.
        onActivationLargeFont(mApp.getLargeFontMode());
    }

    /**
     * モードを変更する。
     * @param mode モードID
     */
    private void doChangeMode(int mode) {
        // Stores the mode, then reapplies the header buttons for it.
        mMode = mode;
        doChangeMode();
    }

    /**
     * モード別処理
     */
    private void doChangeMode() {
        // In MODE_VIEW the left button is a visible back button and the right one is hidden with
        // no text; any other mode value leaves both buttons untouched.
        Button myLeftBtn = (Button)mHeaderManager.getBtnLeft();
        Button myRightBtn = (Button)mHeaderManager.getBtnRight();
        switch (mMode) {
        case MODE_VIEW: {
            myLeftBtn.setVisibility(View.VISIBLE);
            myLeftBtn.setText(R.string.com_back);
            myRightBtn.setVisibility(View.INVISIBLE);
            myRightBtn.setText(null);
            break;
        }
        }
    }
}
