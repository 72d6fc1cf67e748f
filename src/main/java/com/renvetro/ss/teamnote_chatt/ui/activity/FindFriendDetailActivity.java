/*
 * Shows one nearby friend passed in the "FriendInfo" intent extra: a header with the nickname, a
 * profile section, a map centred on the friend's position with an icon marker, and a greeting
 * button. On creation it shows a progress dialog and requests the friend-apply list through
 * FindFriendTask. The callback disables the greeting button when the request fails or the list
 * already holds this friend's username, then hides the dialog, and a 7-second timer hides a dialog
 * that is still showing and adds an error toast. Tapping greeting opens SendGreetingActivity for a
 * result, and a successful send closes this screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.manager.IconManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendInfo;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendDetailActivity extends BaseFragmentActivity implements OnMapReadyCallback, View.OnClickListener{
    /**
     * Back-only header listener handed to HeaderManager in setUpToolbar.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener
            = new HeaderManager.BackOnlyHeaderOnClickListener(this);
    private GoogleMap mGoogleMap;
    private SupportMapFragment mapFragment;

    private final float ZOOM_LEVEL_11 = 11;
    private final float ZOOM_LEVEL_12 = 12;
    private final float ZOOM_LEVEL_13 = 13;
    /**
     * Request code matched in onActivityResult to recognise the result of SendGreetingActivity.
     */
    private final int REQUEST_SEND = 133;

    /**
     * Assigned only in setUpView when friendInfo is present, so it stays null otherwise.
     */
    private Button greetingButton;
    private FriendInfo friendInfo;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //レイアウトの指定
        setContentView(R.layout.activity_find_friend_detail);
        // Null when the extra is missing; the setup methods and callbacks below check for that.
        friendInfo = (FriendInfo) getIntent().getSerializableExtra("FriendInfo");
        mProgressDialog = new ProgressDialog(this);
        setUpToolbar();
        setUpView();
        setUpFragment(savedInstanceState);
        // Shown before the request starts, so that either the callback or the 7 s timeout can hide
        // it.
        showProgressDialog();
        FindFriendTask.taskGetFriendsApply(mApp, getRequestContinuity());
    }


    private void setUpToolbar() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.toolbar_container);
        View inflateHeader = View.inflate(this,
                R.layout.include_header,
                null);
        layout.addView(inflateHeader);
        HeaderManager headerManager;
        // Without a friend the header title is empty.
        if (friendInfo != null) {
            headerManager = new HeaderManager(this,
                layout,
                friendInfo.getNickName(),
                mHeaderOnClickListener);
        } else {
            headerManager = new HeaderManager(this,
                    layout,
                    "",
                    mHeaderOnClickListener);
        }

        // The right header button is hidden; the left one acts as back and is handled in onClick
        // under myBtnLeft.
        Button leftButton = (Button) headerManager.getBtnLeft();
        Button rightButton = (Button) headerManager.getBtnRight();
        leftButton.setText(getString(R.string.com_back));
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        leftButton.setOnClickListener(this);
    }

    /**
     * First creation adds a new map fragment. On recreation the restored fragment is looked up
     * and, if found, asked again for the map, because the new activity instance must register
     * itself for onMapReady.
     */
    private void setUpFragment(Bundle savedInstanceState) {
        /**GoogleMapの読み込み*/
        if (savedInstanceState == null) {
            // just instantiate this stuff once
            mapFragment = new SupportMapFragment();
            mapFragment.getMapAsync(this);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, mapFragment)
                    .commit();
        } else {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }
    /**
     * 相手ユーザのを画面に設定する。
     */
    private void setUpView() {
        if (friendInfo != null) {
            TextView nickname = (TextView) findViewById(R.id.nickNameText);
            TextView distance = (TextView) findViewById(R.id.distanceText);
            ImageView iconImageView = (ImageView) findViewById(R.id.friendIcon);
            TextView introduction = (TextView) findViewById(R.id.introductionText);
            nickname.setText(friendInfo.getNickName());
            distance.setText(String.valueOf(friendInfo.getDistance()) + "Km");
            // Introduction keeps its layout text when the value is empty or the literal string
            // "null".
            if (!TextUtils.isEmpty(friendInfo.getIntroduction()) && !friendInfo.getIntroduction().equals("null")) {
                introduction.setText(friendInfo.getIntroduction());
            }
            // Stored icon bytes are decoded when present; otherwise a default drawable chosen from
            // the theme id and username is used. Both paths go through
            // ProfileImageView.getProfileBitmap.
            if (friendInfo.getIcon() != null) {
                ProfileImageView imageViewProfile = new ProfileImageView(this);
                iconImageView.setImageBitmap(imageViewProfile.getProfileBitmap(BitmapFactory.decodeByteArray(friendInfo.getIcon(), 0, friendInfo.getIcon().length)));
            } else {
                // アイコンをセットする
                ProfileImageView imageViewProfile = new ProfileImageView(this);
                iconImageView.setImageBitmap(imageViewProfile.getProfileBitmap(BitmapFactory.decodeResource(getResources(),
                        ThemeUtil.getUserDefault(mApp.getThemeId(), friendInfo.getUsername()))));
            }
            // Wired only inside this branch, so the button is set up only when friendInfo exists;
            // this is also why onClick can use friendInfo without a null check.
            greetingButton = (Button)findViewById(R.id.greetingBtn);
            greetingButton.setOnClickListener(this);
        }
    }


    /**
     * Draws nothing without a friend. Zoom gestures are turned off and the camera moves without
     * animation to the friend's coordinates at zoom 11. The marker icon comes from the same source
     * as the profile view but is masked by IconManager.createMaskBitmap, and the nickname becomes
     * the marker title only when it is non-null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (friendInfo == null)            return;
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
        LatLng target = new LatLng(friendInfo.getLatitude(), friendInfo.getLongitude());
        CameraUpdate mapAnim = CameraUpdateFactory.newLatLngZoom(target, ZOOM_LEVEL_11);
        mGoogleMap.moveCamera(mapAnim);
        Bitmap icon = null;
        if (friendInfo.getIcon() != null) {
            icon = IconManager.createMaskBitmap(
                    BitmapFactory.decodeByteArray(
                            friendInfo.getIcon(),
                            0,
                            friendInfo.getIcon().length),
                    this);

        } else {
            icon = IconManager.createMaskBitmap(
                    BitmapFactory.decodeResource(getResources(),
                            ThemeUtil.getUserDefault(mApp.getThemeId(), friendInfo.getUsername())),
                            this);
        }
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(icon));
        options.position(target);
        // ユーザのニックネームを設定する
        if (friendInfo.getNickName() != null) {
            // 表示用のタイトルを設定する
            options.title(friendInfo.getNickName());
        }
        mGoogleMap.addMarker(options);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.myBtnLeft:
            finish();
            break;
        case R.id.greetingBtn:
            // Greeting needs two flags: the user's own invitation setting and the friend's
            // approval. Each failure shows its own toast and returns before anything is launched.
            if (!mApp.getAdminInvitation()){
                Toast.makeText(mApp, getString(R.string.msg_near_friend_no_my_approval_invitation),Toast.LENGTH_SHORT).show();
                return;
            }
            if (!friendInfo.isApprovalInvitation()){
                Toast.makeText(mApp, getString(R.string.msg_near_friend_no_another_approval_invitation),Toast.LENGTH_SHORT).show();
                return;
            }
            // With an empty username nothing is launched.
            if (!TextUtils.isEmpty(friendInfo.getUsername())) {
                Intent intent = new Intent(this, SendGreetingActivity.class);
                intent.putExtra("userName", friendInfo.getUsername());
                startActivityForResult(intent, REQUEST_SEND);
            }
            break;
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the greeting screen closes this detail screen; any other result leaves it
        // open.
        if (requestCode == REQUEST_SEND){
            if (resultCode == Activity.RESULT_OK){
                finish();
            }
        }
    }
    /**
     * A non-empty result is parsed in doCallBack, which hides the dialog. An empty result hides
     * the dialog here and disables the greeting button. If friendInfo is null, a non-empty result
     * returns early and leaves the dialog to the timeout.
     */
    private BaseApiTaskWithToken.ApiFinishCallback getRequestContinuity() {
        BaseApiTaskWithToken.ApiFinishCallback callBack = new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(final String result) {
                if (!TextUtils.isEmpty(result)) {
                    if (friendInfo == null)  return;
                    doCallBack(friendInfo.getUsername(), result);
                } else {
                    hideProgressDialog();
                    if (greetingButton != null) {
                        greetingButton.setEnabled(false);
                    }
                }
            }
        };
        return callBack;
    }

    /**
     * Disables greeting when http_status is not 200 (a missing field reads as 0) or when any
     * "list" entry's username equals userName; for example, list [{"username":"u1"}] with userName
     * "u1" disables it. When "list" is absent, optJSONArray gives null, the instanceof test fails
     * and the button is enabled. Invalid JSON only prints a stack trace. The dialog is hidden in
     * every case.
     */
    private void doCallBack(String userName, String jsonResult) {
        if(userName == null || jsonResult == null){
            greetingButton.setEnabled(false);
        } else {
            try {
                JSONObject object = new JSONObject(jsonResult);
                int http_status = object.optInt("http_status");
                if (http_status != 200){
                    greetingButton.setEnabled(false);
                } else {
                    JSONArray array = object.optJSONArray("list");
                    if (array instanceof JSONArray){
                        for (int i = 0; i < array.length(); i++){
                            JSONObject o = array.optJSONObject(i);
                            String name = o.optString("username");
                            if(name.equals(userName)){
                                greetingButton.setEnabled(false);
                            }
                        }
                    } else {
                        greetingButton.setEnabled(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        hideProgressDialog();
    }
    /**
     * Dismisses any dialog already showing, then shows the spinner dialog and schedules a check
     * after 7000 ms.
     */
    protected void showProgressDialog() {
        hideProgressDialog();
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_inProgress));
        mProgressDialog.show();
        final Handler handler = new Handler();
        // ProgressDialogが表示されてから、7秒経っても消えていない場合
        // ProgressDialogとエラーメッセージを消す
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                // Acts only if the dialog is still up, so a dialog already hidden by the callback
                // produces no toast.
                if (mProgressDialog.isShowing()) {
                    hideProgressDialog();
                    Toast.makeText(FindFriendDetailActivity.this, getString(R.string.fb_err_failedToSend), Toast.LENGTH_SHORT).show();
                }
            }
        }, 7000);
    }

    /**
     * The null and isShowing checks make repeated calls harmless.
     */
    protected void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
