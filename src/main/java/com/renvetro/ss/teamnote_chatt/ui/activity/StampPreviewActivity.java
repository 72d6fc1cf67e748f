/*
 * Shows one stamp preview full screen. doCreate reads the code, key, image URL, file name and
 * density from the intent. It loads by URL when a code is present and by key otherwise, with the
 * progress bar passed to StampManager. mListener closes the screen with a message if the load
 * fails, and a tap on the main layout closes it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

/**
 * スタンププレビューを表示するアクティビティです。
 */
public class StampPreviewActivity extends BaseBoundActivity implements
		View.OnClickListener{

	// fields
	// --------------------------------------------------------------------------
	private FrameLayout myMainLayout;

	// 表示用イメージ
	private ImageView myImage;

	// --------------------------------------------------------------------------
	private StampManager mStampManager;

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_stamp_preview);

		// The manager loads the image straight into myImage and reports the outcome to mListener.
		mStampManager = new StampManager(getApplicationContext());

		ProgressBar myProgressBar = (ProgressBar)getViewById(R.id.myProgressBar);
		myMainLayout = (FrameLayout)getViewById(R.id.myMainLayout);
		myMainLayout.setOnClickListener(this);

		myImage = (ImageView)getViewById(R.id.myImage);

		Intent intent = getIntent();
		if (intent != null) {

			String code     = intent.getStringExtra(Intents.INTENT_KEY_CODE);
			String key      = intent.getStringExtra(Intents.INTENT_KEY_KEY);
			String preUrl   = intent.getStringExtra(Intents.INTENT_KEY_IMAGE_URL);
			String preFile  = intent.getStringExtra(Intents.INTENT_KEY_IMAGE_FILE_NAME);
			int density = intent.getIntExtra(Intents.INTENT_KEY_DENSITY, 0);

			// An empty or missing code selects the key-only load path; the other extras are then
			// not used.
			if (!TextUtils.isEmpty(code)) {
				mStampManager.loadEntryImageByUrl(code, key, preUrl, preFile, density, myImage, myProgressBar, mListener);
			}
			else{
				mStampManager.loadEntryImageByKey(key, myImage, myProgressBar, mListener);
			}
		}
	}

	// スタンプ読み込み状況取得
	private StampManager.OnStampLoadListener mListener = new StampManager.OnStampLoadListener() {

		@Override
		public void onStampLoaded(boolean result, AnimatedGifDrawable entry, Bitmap preview, int pos) {
			// 読み込み失敗時はエラーメッセージを表示して終了
			if(!result){
				// A failed load shows the disconnected message, then the screen closes because
				// there is nothing to preview.
				Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
				StampPreviewActivity.this.finish();
			}

			return;
		}
	};

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	/**
	 * 画面のタップで閉じます。
	 */
	@Override
	public void onClick(View v) {
		// Only taps on the full-screen main layout close the preview.
		if (v.getId() == R.id.myMainLayout) {
			finish();
		}
	}

}
