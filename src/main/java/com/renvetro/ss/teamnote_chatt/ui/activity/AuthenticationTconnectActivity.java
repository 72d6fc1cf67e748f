/*
 * Lets the user issue or remove a vehicle link code through two buttons. Each button first asks
 * for confirmation in a dialog. After OK, execute shows the progress bar and calls doPublish
 * (POST) or doDisconnect (DELETE). Each call's callback hides the progress bar, parses the JSON
 * with Gson, and either updates the message and buttons or shows a network-error toast. doCreate
 * must run before any click, because it binds every view these steps use.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class AuthenticationTconnectActivity extends BaseBoundActivity implements View.OnClickListener {

    /**
     * The anonymous class's enclosing class gives this activity's simple name,
     * "AuthenticationTconnectActivity", without writing the name as a literal.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    private HeaderManager mHeaderManager;
    /**
     * The header has only a back action, and the left button is shown and labelled for it in
     * doCreate.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    private TextView myMessageAuthcode;
    private Button myPublishButton;
    private Button myDisconnectButton;
    private TextView myAuthcode;
    private ProgressBar myProgressBar;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doCreate() {
        // Large-font mode picks a simplified layout. Both layouts are read with the same view ids.
        if( mApp.getLargeFontMode() ) {
            setContentView(R.layout.activity_authentication_tconnect_simple);
        }else {
            setContentView(R.layout.activity_authentication_tconnect);
        }

        mHeaderManager = new HeaderManager(this, null, getString(R.string.com_authenticate_tconnect), mHeaderOnClickListener);
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);

        myMessageAuthcode = (TextView) getViewById(R.id.myMessageAuthcode);
        myPublishButton = (Button) getViewById(R.id.myPublishButton);
        myPublishButton.setOnClickListener(this);
        myDisconnectButton = (Button) getViewById(R.id.myDisconnectButton);
        myDisconnectButton.setOnClickListener(this);
        myAuthcode = (TextView) getViewById(R.id.myAuthcode);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doFinalize() {

    }

    @Override
    public void onClick(View view) {
        // The view id is kept final so the OK handler can pass it on to execute. The button
        // decides which confirmation message is shown.
        final int viewId = view.getId();
        int messageId = 0;
        switch (viewId) {
            case R.id.myPublishButton:
                messageId = R.string.iso_authenticate_tconnect_confirm_message;
                break;
            case R.id.myDisconnectButton:
                messageId = R.string.iso_authenticate_tconnect_confirm_disconnect_message;
                break;
        }
        // Cancelling, or tapping outside the cancelable dialog, leaves the screen unchanged and
        // starts no request.
        Dialog dialog = (new CustomAlertDialog.Builder(this))
                .setMessage(getString(messageId))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        execute(viewId);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        if( !dialog.isShowing() ) {
            dialog.show();
        }
    }

    private void execute(int viewId) {
        // The progress bar is shown before the request starts and is hidden first thing in each
        // callback, whatever the result.
        showProgress();
        switch (viewId){

            case R.id.myPublishButton:
                doPublish();
                break;
            case R.id.myDisconnectButton:
               doDisconnect();
                break;

        }
    }

    private void doPublish(){
        // Posts an empty parameter bundle. The callback receives the response body as a string,
        // and an empty string counts as failure.
        ApiRequester.executeParallel(mApp, "https://teamnote.renvetro.com/tcon/localapi/v1/auto_vehicle_id", BaseApiTaskWithToken.METHOD.POST, new Bundle(), new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String result) {
                hideProgress();
                if (!(TextUtils.isEmpty(result))) {
                    Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(result,JsonObject.class);
                // A reply with no "code" key is a success. Any reply that has "code" is shown as
                // the network-error toast.
                if( !(jsonObject.has("code")) ) {
                    String auto_vehicle_id = null;
                    // If "auto_vehicle_id" is missing, the text is set to null and the code area
                    // shows empty.
                    if( jsonObject.has("auto_vehicle_id") ){
                        auto_vehicle_id = jsonObject.get("auto_vehicle_id").getAsString();
                    }
                    // After a code is issued, both buttons are hidden, so only the code and the
                    // "published" message stay visible.
                    if (myAuthcode != null) {
                        myAuthcode.setText(auto_vehicle_id);
                        myPublishButton.setVisibility(View.GONE);
                        myDisconnectButton.setVisibility(View.GONE);
                        myAuthcode.setVisibility(View.VISIBLE);
                        myMessageAuthcode.setText( getString(R.string.iso_authenticate_tconnect_published) );
                    }else{
                        Toast.makeText(getApplicationContext(),R.string.msg_networkDisconnected,Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),R.string.msg_networkDisconnected,Toast.LENGTH_SHORT).show();
                }
                }else{
                    Toast.makeText(getApplicationContext(),R.string.msg_networkDisconnected,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void doDisconnect(){
        // Sends DELETE to the cooperation endpoint with an empty bundle. The result of parsing is
        // handled the same way as in doPublish.
        ApiRequester.executeParallel(mApp, "https://teamnote.renvetro.com/tcon/localapi/v1/car_coop", BaseApiTaskWithToken.METHOD.DELETE, new Bundle(), new ApiRequester.ApiVFinishCallback() {
            @Override
            public void callback(String result) {
                hideProgress();
                if (!(TextUtils.isEmpty(result))) {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(result,JsonObject.class);
                // With no "code" key, the link counts as removed only when "delete_flag" is true.
                // A missing or false flag gives the error toast.
                if( !(jsonObject.has("code")) ){
                    boolean isDeletedAcount = false;
                    if( jsonObject.has("delete_flag") ){
                        isDeletedAcount = jsonObject.get("delete_flag").getAsBoolean();
                    }
                        if (isDeletedAcount) {
                    // 送信と解除ボタンを非表示
                            myPublishButton.setVisibility(View.GONE);
                            myDisconnectButton.setVisibility(View.GONE);
                            myAuthcode.setVisibility(View.GONE);
                            myMessageAuthcode.setText( getString(R.string.iso_authenticate_tconnect_disconnected) );
                        }else{
                            Toast.makeText(getApplicationContext(),R.string.msg_networkDisconnected,Toast.LENGTH_SHORT).show();
                        }
                }else{
                    int code = 0;
                    if( jsonObject.has("code") ){
                        code = jsonObject.get("code").getAsInt();
                    }
                // The code treats 4041 as "not connected": the buttons and code are hidden and the
                // not-connected message is shown. Any other code gives the error toast.
                if( code == 4041 ){
                            // 未連携
                            myPublishButton.setVisibility(View.GONE);
                            myDisconnectButton.setVisibility(View.GONE);
                            myAuthcode.setVisibility(View.GONE);
                            myMessageAuthcode.setText( getString(R.string.iso_authenticate_tconnect_not_connect) );
                        }else{
                    Toast.makeText(getApplicationContext(),R.string.msg_networkDisconnected,Toast.LENGTH_SHORT).show();
                        }
                }
                }else{
                    Toast.makeText(mApp,getString(R.string.msg_networkDisconnected),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showProgress() {
        myProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        myProgressBar.setVisibility(View.GONE);
    }
}
