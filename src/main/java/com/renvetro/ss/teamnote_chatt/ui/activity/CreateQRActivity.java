/*
 * Builds a QR code for the signed-in user and lets the user save it as an image. doCreate picks a
 * layout from the large-font setting, wires the header back button and the save button, and then
 * calls createQR. createQR looks up the user's nickname in the local database, packs the username
 * and nickname into JSON, and Base64-encodes the JSON. It renders the result as a 500×500 QR
 * bitmap into mBitmap and the image view. The save button checks that external storage is mounted,
 * then saveQrImageToSd writes mBitmap as a JPEG and asks the media scanner to index it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * QRコード画面Activity
 */
public class CreateQRActivity extends BaseNonboundActivity implements View.OnClickListener {
	/**
	 * タグ定数(ログ用)
	 */
	private static final String TAG = CreateQRActivity.class.getSimpleName();
	/**
	 * QR image produced by createQR and reused by saveQrImageToSd; it stays null if encoding
	 * failed.
	 */
	private Bitmap mBitmap;

	// ----------------------------------------------------
	// 変数

	/** 各部品コンポーネント */
	private Button mySave;

	/** ヘッダマネージャ */
	private HeaderManager mHeaderManager;
	/** ヘッダのクリックリスナー */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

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
    	// 大フォントモード
    	if (mApp.getLargeFontMode()) {
    		// The large-font layout must also contain the mySave button and the myQrImage view,
    		// because doCreate and createQR look them up by id after either layout is set.
    		setContentView(R.layout.activity_create_qr_simple);
    	}
    	// 通常
    	else {
    		setContentView(R.layout.activity_create_qr);
    	}

    	// ヘッダ
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_createQr), mHeaderOnClickListener);
		Button b;
		
		// 画像保存ボタン
		mySave = (Button)getViewById(R.id.mySave);
		mySave.setOnClickListener(this);

		// 戻るボタン(ON)
		b = (Button)mHeaderManager.getBtnLeft();
		b.setText(R.string.com_back);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 画面終了
				finish();
			}
		});
		
		// Runs after setContentView so that findViewById can reach the QR image view.
		createQR();
	}

	@Override
	protected void doStartup() {
	}

	
	
	// ----------------------------------------------------
	// 内部メソッド
	
	/**
	 * QRコードを作成する
	 */
	private void createQR() {
		// ユーザー情報を取得
		Object user = DbPerson.findByUser(
					DbHelper.getInstance(getApplicationContext()).getReadableDatabase(),
					mApp.getAID(),
					UserUtil.parseJid(mApp.getUsername())
				);
		
		// Used when no matching person row exists or its nickname is null; a non-null empty
		// nickname is kept as it is.
		String nname = "NO NAME";
		if (user != null) {
			if (((DbPerson)user).nickname != null) {
				nname = ((DbPerson)user).nickname;
			}
		}


		Map<String, String> map = new HashMap<String, String>();
		map.put("username", mApp.getUsername());
		map.put("nickname", nname);
		Gson gson = new Gson();
		String json = gson.toJson(map);
		// getBytes uses the platform default charset, which is UTF-8 on Android. With
		// Base64.DEFAULT the encoded text is wrapped every 76 characters and ends with a newline,
		// and all of that goes into the QR payload.
		String s = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
		
		try {
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			// An encoding failure is only logged, so mBitmap keeps its previous value (null on
			// first creation) and the screen shows no image.
			mBitmap = barcodeEncoder.encodeBitmap(s, BarcodeFormat.QR_CODE, 500, 500);
			ImageView myQrImage = (ImageView)findViewById(R.id.myQrImage);
			myQrImage.setImageBitmap(mBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * クリック時処理
	 * 
	 * @param v Viewオブジェクト
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 画像保存ボタン
			case R.id.mySave:
				// Saving is only tried when Environment reports MEDIA_MOUNTED; otherwise a toast
				// says the storage is unavailable.
				if (checkExternalStorageState() == false) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_err_qr_exstorage_unmounted), Toast.LENGTH_SHORT).show();
				}
				else {
					// A false result shows no message; the only trace is the stack trace printed
					// by saveQrImageToSd.
					if (saveQrImageToSd()) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_info_saved), Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	
	/**
	 * 外部ストレージが使用可能な状態かチェックします
	 * 
	 * @return true:使用可能状態
	 */
	private boolean checkExternalStorageState() {
		boolean ret = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ret = true;
		}
		
		return ret;
	}

	/**
	 * SDカードにQRイメージを保存します
	 * @return true:保存成功
	 */
	private boolean saveQrImageToSd() {
		boolean ret = true;
		
		FileOutputStream fos = null;
		try {
			// The file name is fixed, so each save overwrites the previous qr.jpg in the app's
			// image directory.
			File file = new File(App.getImageDirectory(mApp), "qr.jpg");
			fos = new FileOutputStream(file);
			// Quality 100 keeps JPEG loss to a minimum on the black and white modules. If mBitmap
			// is null, the NullPointerException is caught below and the method returns false.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// Scanning makes the new file visible to gallery apps; the scan runs asynchronously
			// and its completion is only logged.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[]{
							file.toString()
					},
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						 @Override
						 public void onScanCompleted(String path, Uri uri) {
							 Log.d(TAG, "Scan　Completed　|　 path:" + path + ", uri:" + uri);
						 }
					}
			);
		}
		catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		finally {
			// The stream is closed in finally whether or not compress succeeded; a failure to
			// close is logged but does not change ret.
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

}
