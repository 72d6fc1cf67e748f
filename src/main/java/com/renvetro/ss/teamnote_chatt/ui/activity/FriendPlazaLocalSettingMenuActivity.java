/*
 * Shows a menu screen whose two rows open other friend-plaza settings screens: one opens the
 * display-menu settings and the other opens the local system settings. The activity itself is the
 * click listener for both rows, and onClick picks the screen to start from the clicked view's id.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

/**
 * Friend PlazaのLocal（端末のみ）のSetting Menu表示
 */
public class FriendPlazaLocalSettingMenuActivity extends BaseBoundActivity implements View.OnClickListener {
    /** Activityタグ */
    @SuppressWarnings("unused")
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /** Headerハンドラー */
    private HeaderManager mHeaderManager;
    /** Headerハンドラ */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    //------------------------------------------------------------------------------------------
    // BaseActivityでのオーバーライド
    //------------------------------------------------------------------------------------------    
    /** メニュー設定 */
    private ViewGroup myFriendPlazaMenuSetting;
    /** システム設定 */
    private ViewGroup myFriendPlazaSystemSetting;

    @Override
    protected void doInitialize() {
        
    }

    @Override
    protected void doStartup() {
        
    }

    @Override
    protected void doCreate() {
        if(mApp.getLargeFontMode()){
            // Large-font mode uses a simplified layout, which must still contain both menu row
            // ids.
            setContentView(R.layout.activity_friend_plaza_local_setting_menu_simple);
        }else{
            setContentView(R.layout.activity_friend_plaza_local_setting_menu);
        }
        
        // Header  
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_systen_setting), mHeaderOnClickListener);

        // Back button表示用
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
      
        myFriendPlazaMenuSetting = (ViewGroup) getViewById(R.id.myFriendPlazaMenuSetting);
        // Both rows share this activity's onClick, which tells them apart by view id.
        myFriendPlazaMenuSetting.setOnClickListener(this);
        myFriendPlazaSystemSetting  = (ViewGroup) getViewById(R.id.myFriendPlazaSystemSetting);
        myFriendPlazaSystemSetting.setOnClickListener(this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Each row starts its own activity, and this screen stays on the back stack so Back
        // returns to the menu.
        switch(view.getId()){
        case R.id.myFriendPlazaMenuSetting:
            startActivity(new Intent(getApplicationContext(), FriendPlazaDispMenuSettingActivity.class));
            break;
        case R.id.myFriendPlazaSystemSetting:
            startActivity(new Intent(getApplicationContext(), FriendPlazaLocalSettingActivity.class));
            break;
        default: break;
        }
    }

    @Override
    protected void doFinalize() {
        
    }
}
