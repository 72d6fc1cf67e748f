/*
 * Shows a help image with a close button that finishes the screen. doCreate sets the layout and
 * wires the button. doStartup reads the image from the launching intent, preferring raw image
 * bytes, which are decoded and enlarged, over a drawable resource id.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;

/**
 * ヘルプ画面Activity
 * 
 */
public class DrawHelpActivity extends BaseNonboundActivity implements View.OnClickListener {

	// ----------------------------------------------------
	// 変数
	
	/** 閉じるボタン */
	private ImageButton myClose;
	/** ヘルプ画像 */
	private ImageView myHelp;

	// ----------------------------------------------------
	// Activity
	
	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doCreate() {
    	// コンテンツViewを設定
    	setContentView(R.layout.activity_draw_help);
    	
    	// 各コンポーネント取得
    	myClose = (ImageButton)findViewById(R.id.myClose);
    	myHelp = (ImageView)findViewById(R.id.myHelp);

    	// 各コンポーネント設定
    	myClose.setOnClickListener(this);
	}

	@Override
	protected void doStartup() {
		// intentからパラメータを取得する
		Intent intent = getIntent();
		if (intent != null) {
			setIntent(intent);

			// Callers supply either encoded image bytes or a resource id; when both are present
			// the bytes win.
			byte[] bin = intent.getByteArrayExtra(Intents.INTENT_KEY_IMAGE_BIN);
			int resId = intent.getIntExtra(Intents.INTENT_KEY_IMAGE_RESID, 0);
			
			if (bin != null && bin.length > 0) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);
				// Scales by 1.5 with filtering, e.g. 400×300 becomes 600×450; the int cast drops
				// fractional pixels.
				int width = (int)(bitmap.getWidth() * 1.5);
				int height = (int)(bitmap.getHeight() * 1.5);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				myHelp.setImageBitmap(scaledBitmap);
			}
			else if (resId != 0)
			{
				// With neither extra set, the view keeps whatever image the layout defines.
				myHelp.setImageResource(resId);
			}
		}
	}

	
	
	// ----------------------------------------------------
	// implementation OnClickListener
	
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.myClose:
        	finish();
        	break;
		}
	}}
