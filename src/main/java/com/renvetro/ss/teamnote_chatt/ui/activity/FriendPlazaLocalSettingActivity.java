/*
 * Shows three toggles for friend-plaza visibility, notification sound and notification vibration,
 * each starting from the app's stored value. Every change sends just that one setting to the
 * server. The app's local value is updated only after a 200 status comes back. On no network, an
 * empty reply, a parse error or a non-200 status, the toggle is flipped back with its listener
 * detached, so the revert does not trigger another request.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端末ローカルのFriend PlazaのSetting表示
 */
public class FriendPlazaLocalSettingActivity extends BaseBoundActivity {
    /** Activityタグ */
    @SuppressWarnings("unused")
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /** Headerハンドラー */
    private HeaderManager mHeaderManager;
    /** Headerハンドラ */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    /** 各ToggleButtonのOnCheckedChangeリスナ */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    //------------------------------------------------------------------------------------------
    // BaseActivityでのオーバーライド
    //------------------------------------------------------------------------------------------    
    private ToggleButton myFriendPlazaOpen;
    private ToggleButton myFriendPlazaNortifySound;
    ToggleButton myFriendPlazaNortifyVibration;

    @Override
    protected void doCreate() {
        boolean largeFont = mApp.getLargeFontMode();
        if(largeFont){
            setContentView(R.layout.activity_friend_plaza_local_setting_simple);
        }else{
            setContentView(R.layout.activity_friend_plaza_local_setting);
        }
        
        // Header  
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_systen_setting), mHeaderOnClickListener);
        
        // Back button表示用
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        // The shared listener is built before the toggles are wired, because all three use this
        // same instance and the revert code reattaches it.
        mOnCheckedChangeListener = getOnCheckedChangeListene();
        
        // Main
        myFriendPlazaOpen = (ToggleButton) getViewById(R.id.myFriendPlazaOpen);
        myFriendPlazaNortifySound = (ToggleButton) getViewById(R.id.myFriendPlazaNortifySound);
        myFriendPlazaNortifyVibration = (ToggleButton) getViewById(R.id.myFriendPlazaNortifyVibration);
        // Initial states are set before any listener is attached, so filling in the stored values
        // does not send save requests.
        myFriendPlazaOpen.setChecked(mApp.isFriendPlazaOpen());
        myFriendPlazaNortifySound.setChecked(mApp.isFriendPlazaNotifySound());
        myFriendPlazaNortifyVibration.setChecked(mApp.isFriendPlazaNotifyVibration());
        myFriendPlazaOpen.setOnCheckedChangeListener(mOnCheckedChangeListener);
        myFriendPlazaNortifySound.setOnCheckedChangeListener(mOnCheckedChangeListener);
        myFriendPlazaNortifyVibration.setOnCheckedChangeListener(mOnCheckedChangeListener);
        
        if(largeFont){
            // In large-font mode the title and the toggle labels get fixed larger sizes in sp.
            mHeaderManager.getTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            myFriendPlazaOpen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            myFriendPlazaNortifySound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            myFriendPlazaNortifyVibration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        }
    }
    
    /**
     * 各種ToggleSwichのChangeListeneを返します。
     * @return ToggleSwiched ChangeListener
     */
    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListene() {
        return new CompoundButton.OnCheckedChangeListener() {          
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Every toggle change goes straight to the server save, with the toggled button
                // and its new state.
                executeSaveSetting(button, isChecked);
            }
        };
    }
        
    /**
     * Save Setting実行
     * @param button 切り替えられたボタン
     * @param isChecked 切り替え後の状態
     */
    private void executeSaveSetting(final CompoundButton button, final boolean isChecked) {
        final ToggleButton myButton = (ToggleButton)button;
        // ネットワークが繋がっているかをチェックl
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
            // The listener is detached while the toggle is flipped back, because setChecked would
            // otherwise fire it again and run a new save.
            myButton.setOnCheckedChangeListener(null);
            myButton.setChecked(!isChecked);
            myButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
            return;
        }
        final Bundle params = new Bundle();
        // Each request carries only the key for the toggled button. The value is read from that
        // button, so it equals isChecked.
        switch(button.getId()){
        case R.id.myFriendPlazaNortifySound :
            params.putBoolean("notice_sound", myFriendPlazaNortifySound.isChecked());
            break;
        case R.id.myFriendPlazaNortifyVibration :
            params.putBoolean("notice_vibration", myFriendPlazaNortifyVibration.isChecked());
            break;
        case R.id.myFriendPlazaOpen :
            params.putBoolean("public", myFriendPlazaOpen.isChecked());
            break;
        // An id not listed here leaves the request body empty. Only these three toggles get this
        // listener in doCreate.
        default:
            break;
        }
        ApiRequester.executeParallel(mApp, 
                 "https://api.example/service/v1/friend_circle/setting", 
                 BaseApiTaskWithToken.METHOD.POST,
                 params, 
                 new ApiRequester.ApiVFinishCallback() {
                    @Override public void callback(final String response) {
                        boolean isError = false;
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                                // The app setting is written only after the server reports status
                                // 200, so a failed request leaves the stored value unchanged.
                                if (json.getInt("http_status") == 200) { // Success
                                    switch(button.getId()){
                                    case R.id.myFriendPlazaNortifySound :
                                        mApp.setFriendPlazaNotifySound(isChecked);
                                        break;
                                    case R.id.myFriendPlazaNortifyVibration :
                                        mApp.setFriendPlazaNotifyVibration(isChecked);
                                        break;
                                    case R.id.myFriendPlazaOpen :
                                        mApp.setFriendPlazaOpen(isChecked);
                                        break;
                                    default:
                                        break;
                                    }
                                } else { // error?
                                    isError = true;
                                    // 初期設保存されていないよう強制的に抑制
                                    if (mApp.getFriendPlazaMyId() == 0) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_friendplaza_profile), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                isError = true;
                                // A reply that cannot be parsed as JSON is reported as a network
                                // disconnection.
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            isError = true;
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                        }
                        // エラーの場合、ToggleSwichを元に戻す。
                        if (isError) {
                            // Any failure path sets isError, and the toggle then goes back to its
                            // previous state with the listener detached during the flip.
                            myButton.setOnCheckedChangeListener(null);
                            myButton.setChecked(!isChecked);
                            myButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
                        }
                    }
        });
    }

    @Override
    protected void doInitialize() {
        
    }

    @Override
    protected void doStartup() {
        
    }

    @Override
    protected void doFinalize() {
        
    }
}
