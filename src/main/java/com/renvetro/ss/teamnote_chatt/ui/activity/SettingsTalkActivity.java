/*
 * Shows the talk settings screen, where two pairs of buttons act as switches: normal or large
 * font, and stamp preview on or off. init reads both current values from mApp and paints the
 * chosen button of each pair with the on colour and white text, and the other with the off colour
 * and black text. onClick repaints the pair and writes the new value to mApp at once, so there is
 * no separate save step. The header shows only a back button, set up by doChangeMode.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.PreferenceItemRightText;
import com.renvetro.ss.teamnote_chatt.custom.PreferenceItemRightToggle;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * 設定＞トーク設定
 */
public class SettingsTalkActivity extends BaseBoundActivity implements View.OnClickListener {

    /**
     * Built in init once the layout is set; doChangeMode reads the header buttons from it.
     */
    private HeaderManager mHeaderManager;
    private PreferenceItemRightText psFontSize;
    private PreferenceItemRightToggle psStampPreview;
    private Button btnNormal, btnLarge, btnOnStampPreview, btnOffStampPreview;
    /**
     * Large-font flag as read in init; true means the Large button starts selected.
     */
    private boolean fontSize;
    private ArrayAdapter<String> mAdapter;

    /**
     * Built as a field initializer with this activity, so it exists before onCreate passes it to
     * HeaderManager.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
            this);

    private final int MODE_VIEW = 0;
    /**
     * MODE_VIEW is the only mode, and it is the only one doChangeMode handles.
     */
    private int mMode = MODE_VIEW;

    /**
     * All setup runs here through init, after super.onCreate, rather than in the empty do* hooks
     * below.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The layout must be set before the findViewById calls, which would otherwise return null and
     * fail at setOnClickListener.
     */
    private void init() {
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.fragment_talk_setting);
        }else {
            setContentView(R.layout.fragment_talk_setting);
        }
        mHeaderManager = new HeaderManager(this, null,
                getString(R.string.setting_talk), mHeaderOnClickListener);
        btnNormal = (Button)findViewById(R.id.btnNormal);
        btnLarge = (Button)findViewById(R.id.btnLarge);
        btnOnStampPreview = (Button)findViewById(R.id.btn_on_stamp_preview);
        btnOffStampPreview = (Button)findViewById(R.id.btn_off_stamp_preview);
        btnNormal.setOnClickListener(this);
        btnLarge.setOnClickListener(this);
        btnOnStampPreview.setOnClickListener(this);
        btnOffStampPreview.setOnClickListener(this);
        // Example: a stored large-font value of true paints btnLarge on (white on on-colour) and
        // btnNormal off (black on off-colour).
        fontSize = mApp.getLargeFontMode();
        if (fontSize) {
            btnNormal.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
            btnNormal.setTextColor(getResources().getColor(R.color.black));
            btnLarge.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
            btnLarge.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnNormal.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
            btnNormal.setTextColor(getResources().getColor(R.color.white));
            btnLarge.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
            btnLarge.setTextColor(getResources().getColor(R.color.black));
        }

        // Same two-button painting as the font pair, driven by the stored stamp-preview flag.
        if (mApp.getEnableStampPreview()){
            btnOnStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
            btnOnStampPreview.setTextColor(getResources().getColor(R.color.white));
            btnOffStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
            btnOffStampPreview.setTextColor(getResources().getColor(R.color.black));
        }else{
            btnOnStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
            btnOnStampPreview.setTextColor(getResources().getColor(R.color.black));
            btnOffStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
            btnOffStampPreview.setTextColor(getResources().getColor(R.color.white));
            // Only in the disabled branch is the value also written back, as false, through
            // setStampPreview.
            mApp.setStampPreview(false);
        }
        // Must run after mHeaderManager is created, because it dereferences the header's left and
        // right buttons.
        doChangeMode();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void doCreate() {

    }

    protected void doInitialize() {
    }

    protected void doStartup() {

    }

    protected void doFinalize() {
    }

    /**
     * The left button is shown with the back label. The right button is hidden and its text is
     * cleared.
     */
    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        if (mMode == MODE_VIEW) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            btnRight.setVisibility(View.INVISIBLE);
            btnRight.setText(null);
        }
    }

    /**
     * Each case repaints both buttons of its pair and persists the value. It does not check for a
     * change, so tapping the button that is already selected rewrites the same value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnNormal:
                btnNormal.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
                btnNormal.setTextColor(getResources().getColor(R.color.white));
                btnLarge.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
                btnLarge.setTextColor(getResources().getColor(R.color.black));
                mApp.setLargeFontMode(false);
                break;
            case R.id.btnLarge:
                btnNormal.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
                btnNormal.setTextColor(getResources().getColor(R.color.black));
                btnLarge.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
                btnLarge.setTextColor(getResources().getColor(R.color.white));
                mApp.setLargeFontMode(true);
                break;
            case R.id.btn_on_stamp_preview:
                btnOnStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
                btnOnStampPreview.setTextColor(getResources().getColor(R.color.white));
                btnOffStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
                btnOffStampPreview.setTextColor(getResources().getColor(R.color.black));
                mApp.setStampPreview(true);
                break;
            case R.id.btn_off_stamp_preview:
                btnOnStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_off));
                btnOnStampPreview.setTextColor(getResources().getColor(R.color.black));
                btnOffStampPreview.setBackgroundColor(getResources().getColor(R.color.button_setting_on));
                btnOffStampPreview.setTextColor(getResources().getColor(R.color.white));
                mApp.setStampPreview(false);
                break;
        }
    }
}
