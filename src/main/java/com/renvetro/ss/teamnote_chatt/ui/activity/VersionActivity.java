/*
 * Shows this app's installed version name, asks a version API for the latest release, and offers a
 * button that opens the store listing for this package. doCreate picks the layout, reads the
 * package's versionCode and versionName into fields and shows the name. doStartup then runs
 * VersionTask with a Bundle built by VersionParam. VersionTask blocks the screen with a progress
 * dialog while the request runs. Its onPostExecute fills in the latest version and stores the
 * anyone_chat_call flag on the app object, or shows a toast.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バージョン情報画面
 */
public class VersionActivity extends BaseNonboundActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	/** ヘッダ管理 */
	private HeaderManager mHeaderManager;
	
	/** ヘッダ操作のイベントリスナ */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    /** ビューグループ：ビルド日時 */
    private ViewGroup myBuildTimeGroup;

	/** テキスト：ビルド日時 */
	private TextView myBuildTimeValue;

	/** テキスト：現在のバージョン */
	private TextView myCurrentVersion;
	/** テキスト：最新のバージョン */
	private TextView myLatestVersion;
    /** ボタン：アップデートボタン */
    private Button myUpdate;
    
    /** このアプリのバージョンコード */
    private int vcode;
    /** このアプリのバージョンネーム */
    private String vname;
    
	@Override
	protected void doCreate() {
		
		// Large-font mode swaps in a simplified layout; the lookups below expect both layouts to
		// define the same view ids.
		if(mApp.getLargeFontMode()){
			setContentView(R.layout.activity_version_simple);
		}else{
			setContentView(R.layout.activity_version);
		}
		
		// ヘッダ管理の初期化
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_version), mHeaderOnClickListener);
		
		// ビューの参照の取得
		myCurrentVersion = (TextView) getViewById(R.id.myCurrentVersion);
		myLatestVersion = (TextView) getViewById(R.id.myLatestVersion);

        myBuildTimeGroup = (ViewGroup) getViewById(R.id.myBuildTimeGroup);
        myBuildTimeValue = (TextView) getViewById(R.id.myBuildTimeValue);

        myUpdate = (Button) getViewById(R.id.myUpdate);
        
        // このアプリのバージョン情報を取得
        PackageInfo packageInfo = CtxUtil.getPackageInfo(getApplicationContext());
    	vcode = packageInfo.versionCode;
    	vname = packageInfo.versionName;
    	
		// バージョンの表示
		myCurrentVersion.setText(vname);
		// The latest version stays blank until VersionTask gets a response whose status is ok.
		myLatestVersion.setText(null);

		// イベントリスナの設定
		myUpdate.setOnClickListener(this);
		
		// モードに応じてヘッダーの変更
		doChangeMode();
		
	}
	
	@Override
	protected void doStartup() {
		
        // The request parameters are the package name and the fixed agent "android", passed as the
        // task's single Bundle argument.
        VersionParam versionParam = new VersionParam();

        VersionTask versionTask = new VersionTask(getApplicationContext());

        // 非同期処理の実行
        AsyncTaskExecutionHelper.executeParallel(versionTask, new Bundle[]{versionParam.toBundle()});
		
	}
	
    @Override
    protected void doInitialize() {
    }

	@Override
	protected void doFinalize() {
	}

    private class VersionParam {
        public Bundle toBundle() {
			Bundle params = new Bundle();
			params.putString("package", CtxUtil.getPackageInfo(getApplicationContext()).packageName);
			params.putString("agent", "android");
			return params;
        }
    }

    private class VersionTask extends BaseApiTask {

        private ProgressDialog mProgressDialog;
        public VersionTask(Context context) {
            super("https://app-host.example/api/001/version2.php", context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on the activity itself, not the application context the task was
            // given, because a dialog needs an activity window.
            mProgressDialog = new ProgressDialog(VersionActivity.this);
            mProgressDialog.setTitle(R.string.title_checkLatestVersion);
            mProgressDialog.setMessage(getString(R.string.com_inProgress));
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window may already be gone.
            }

            // msg has three states: null means failure and becomes the server-busy text, an empty
            // string means success with no toast, and any other text is shown as a toast.
            String msg = null;

            if(TextUtils.isEmpty(result)) {
                msg = getString(R.string.msg_networkDisconnected);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only status "ok" changes msg. Any other status, or a JSONException from a
                    // missing key before msg is set, leaves msg null and shows the server-busy
                    // toast. Example: {"status":"ng","detail":"a/b"} splits detail into [a, b] and
                    // still ends as server busy.
                    if("ok".equals(json.getString("status"))) {
                        int vcode = json.getInt("vcode");
                        String vname = json.getString("vname");
                        // msg is emptied before the remaining steps. A missing anyone_chat_call
                        // key then throws after the latest version is already shown, and still no
                        // toast appears.
                        msg = "";
                        myLatestVersion.setText(vname);
						mApp.mAnyoneChatCall = json.getBoolean("anyone_chat_call");
                    } else {
                        String detail = json.getString("detail");
                        String[] details = TextUtils.split(detail, "/");
	                }
                } catch (JSONException e) {
					e.printStackTrace();
				}
            }

            if(msg == null) {
                msg = getString(R.string.msg_serverBusy);
            }

            if(!TextUtils.isEmpty(msg)) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }

    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.myUpdate:
			
			// url_marketDetails is a format string filled with the package name; the page opens in
			// whatever app handles ACTION_VIEW for that URI.
			Uri uri = Uri.parse(getString(R.string.url_marketDetails, getPackageName()));
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		default:
			break;
		}
	}


	/**
	 * モードに従いヘッダーの表示を切替る
	 */
	private void doChangeMode(){
		
		// This needs mHeaderManager, so it is called only at the end of doCreate, after the header
		// is built.
		Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();
		Button myBtnRight = (Button) mHeaderManager.getBtnRight();
		
		// 左側ボタン部の制御
		myBtnLeft.setVisibility(View.VISIBLE);
		myBtnLeft.setText(R.string.com_back);
		
		// 右側ボタン部の制御
		myBtnRight.setVisibility(View.INVISIBLE);
		myBtnRight.setText(null);
	}
}
