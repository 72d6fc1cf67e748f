/*
 * Wraps Google Sign-In for an activity. The constructor builds a client that requests the email
 * scope and ties its connection to the activity. doSignIn launches the sign-in screen, and the
 * host activity must pass its results to onActivityResult, which routes them by request code to
 * the matching listener. A static flag records whether a sign-in screen is outstanding, and other
 * code can read it through isGoogleSinging.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleAccountManager {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so the
     * host must not reuse them for its own requests.
     */
    public static final int RESULT_CODE_GOOGLE_SIGNIN = 10001;
    public static final int RESULT_CODE_GOOGLE_GET_ACCOUNT_NAME = 10002;

    private Context mContext;

    //アカウント状態管理
    private static boolean isGoogleSinging = false;
    private OnGoogleAccountListener mOnGoogleAccountListener;
    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleApiClient mGoogleApiClient;
    private FragmentActivity mActivity;

    //アカウントサインイン用(登録アカウントの選択)
    private OnSignInResultListener mOnSignInResultListener;

    //アカウント名取得用(アカウント名のみ取得)
    private OnGoogleGetAccountNameListener mOnGoogleGetAccountNameListener;

    public GoogleAccountManager(Context context, FragmentActivity activity, OnGoogleAccountListener listener){
        mContext = context;
        mActivity = activity;

        // Resetting the static flag here means a new manager starts with no sign-in marked as in
        // progress, even if an earlier instance left it set.
        isGoogleSinging = false;

        mOnGoogleAccountListener = listener;

        mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage lets the Play services client connect and disconnect with the activity
        // lifecycle; unresolved connection failures are forwarded to the account listener.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        if(mOnGoogleAccountListener != null){
                            mOnGoogleAccountListener.onConnectionFailed(connectionResult);
                        }
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGoogleSignInOptions)
                .build();
    }

    /**
     * アカウントサインイン設定
     */
    public void doSignIn(OnSignInResultListener listener){
        // Set before the screen is launched and cleared in onActivityResult, so it is true only
        // while the sign-in activity is outstanding.
        isGoogleSinging = true;
        mOnSignInResultListener = listener;

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mActivity.startActivityForResult(signInIntent, RESULT_CODE_GOOGLE_SIGNIN);
    }

    /**
     * アカウントサインインの解除
     */
    public void doSignOut(){
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cleared for every result, whatever its request code.
        isGoogleSinging = false;

        // Returns early only when the result is not OK and the request is not a sign-in. A
        // cancelled sign-in still passes, so its listener hears the failure.
        if(resultCode != Activity.RESULT_OK && requestCode != RESULT_CODE_GOOGLE_SIGNIN){
            return;
        }

        switch(requestCode) {
            case RESULT_CODE_GOOGLE_SIGNIN:
                GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // With no listener, or a null result from the intent, the outcome is dropped
                // without any callback.
                if(mOnSignInResultListener != null && signInResult != null){
                    if(signInResult.isSuccess()){
                        mOnSignInResultListener.onSignInResultSuccess(signInResult);
                    }else{
                        mOnSignInResultListener.onSignInResultFailed(signInResult);
                    }
                }
                break;
            case RESULT_CODE_GOOGLE_GET_ACCOUNT_NAME:
                if(mOnGoogleGetAccountNameListener != null){
                    // Reads the chosen account name from the standard AccountManager extra in the
                    // returned intent.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    mOnGoogleGetAccountNameListener.onAccountNameGot(accountName);
                }
                break;
        }
    }

    public interface OnGoogleAccountListener {
        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    public interface OnSignInResultListener {
        void onSignInResultSuccess(GoogleSignInResult signInResult);
        void onSignInResultFailed(GoogleSignInResult signInResult);
    }

    public interface OnGoogleGetAccountNameListener{
        void onAccountNameGot(String accountName);
    }

    public static boolean isGoogleSinging(){
        return isGoogleSinging;
    }
}
