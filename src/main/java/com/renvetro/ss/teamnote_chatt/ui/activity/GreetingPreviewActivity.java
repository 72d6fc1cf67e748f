/*
 * Plays one greeting full screen: a background image, two animation layers ("others" and
 * character) and a caption image placed by x/y ratios, each chosen by a string extra. init runs on
 * every onResume: it copies both animation resource lists, records each chosen piece in a fresh
 * AnimeInfo, and checks that its file exists. The first missing file shows a toast, sets the
 * result to RESOURCE_NOT_FOUND and ends the activity. Touches on the caption view pause the
 * animations and open a menu offering save-as-new (only when called from chat), close or cancel.
 * onStop sets the result on the launching intent and releases views and bitmaps, which the next
 * onResume rebuilds.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvetro.ss.common.AnimeView;
import com.renvetro.ss.common.WordView;
import com.renvetro.ss.teamnote_chatt.GreetingRes;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.GreetingDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * チャット　グリーティング：アクティビティ<br>
 * グリーティングのプレビュー<br>
 *
 */
public class GreetingPreviewActivity extends BaseFragmentActivity {

	/**
	 * Extra key telling who started the preview; a missing value means the editor.
	 */
	public static final String CALL_FROM						= "call_from";
	public static final int CALL_FROM_EDITOR				= 0;
	public static final int CALL_FROM_CHAT					= 1;

	/**
	 * Result code reported when a greeting file is missing; it differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so the caller can tell it apart.
	 */
	public static final int RESOURCE_NOT_FOUND		  = -128;

	private String mCurrentSaveName = null;
	private GreetingManager mGreetingManager = null;
	
	/*UI*/

	/** 背景 */
	private ImageView myBgView = null;
	/** セリフ */
	private WordView myWordView = null;


	/** リソース情報 */
	/* アニメーションリソース情報リスト */
	private List<AnimeResInfo> mAnimeOthersResInfoList = null;
	/* アニメーションリソース情報リスト */
	private List<AnimeResInfo> mAnimeCharaResInfoList = null;

	/** アニメーション　その他表示位置 */
	private AnimeView myAnimeViewOthers = null;
	/** アニメーション　キャラクタ表示位置 */
	private AnimeView myAnimeViewChara = null;

	/** セーブ用データ */
	private FrameLayout myFrame = null;

	/** 再生アニメーション情報 */
	private AnimeInfo mAnimeInfo = null;

	/* 終了理由 */
	private int mResult = RESULT_OK;

	/**
	 * Overwritten from the extras on every init; only CALL_FROM_CHAT changes the touch menu.
	 */
	private int mCallFrom = CALL_FROM_EDITOR;

	public void setCALL_FROM(int caller)	{
		mCallFrom	= caller;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags go on before super.onCreate so the window wakes the screen and keeps it on
		// during playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		

		super.onCreate(savedInstanceState);
		// Must precede setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_greeting_preview);

	    // onResume runs after onCreate, so init can rely on this manager.
	    mGreetingManager = new GreetingManager(getApplicationContext());

	}

	@Override
	protected void onStop() {
		super.onStop();

		// IntentはgetIntentメソッドで受け取ったものと同じものを使うようにする
		Intent intent = getIntent();
		// The launching intent is reused so its extras return with the result; mResult stays
		// RESULT_OK unless a missing resource changed it.
		setResult(mResult, intent);

		// メモリの解放
		releaseMemory();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume because onStop releases the views and animations, so they must be
		// loaded and started again.
		init();
	}

	private void releaseMemory()	{

		/** 共通系のメモリ解放 */

		// セーブワード削除
		if (myWordView != null)	{
			myWordView.cleanBmp();
		}
		// After cleanBmp the caption view reference is dropped; init looks it up again by id.
		myWordView = null;

		// セーブ背景画像解放
		myBgView = null;

		// アニメーションの開放
		if ( myAnimeViewOthers != null )	{
			// The animation fields are released but stay set, so onDestroy calls release on them a
			// second time.
			myAnimeViewOthers.release();
		}
		if ( myAnimeViewChara != null ) {
			myAnimeViewChara.release();
		}

		// GC
		System.gc();
	}

	/**
	 * 終了処理
	 */
	private void doEnd() {
		// Same result handling as onStop, followed by release and finish.
		Intent mIntent = getIntent();
		setResult(mResult, mIntent);
		// メモリの解放
		releaseMemory();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases animations still referenced here; it runs after onStop, which already released
		// them once.
		if ( myAnimeViewChara != null ) {
			myAnimeViewChara.release();
		}
		// アニメーションの開放
		if ( myAnimeViewOthers != null )
		{
			myAnimeViewOthers.release();
		}
	}

	public void init() {

		// The resource lists must be filled before the key lookups below.
		initData();

		// セーブデータの読み込み
        Bundle mExtras = getIntent().getExtras();

        // A fresh AnimeInfo per init collects what is played; save-as-new stores this object.
        mAnimeInfo = new AnimeInfo();


        // With no extras nothing is loaded, but the touch listener and frame below are still set
        // up.
        if ( mExtras != null ) {

        	// 由来
        	setCALL_FROM(	mExtras.getInt(CALL_FROM, CALL_FROM_EDITOR));

  		  	/**
  		  	 * 背景
  		  	 */
        	String bgName = mExtras.getString("GREETING_BG");
			// A null or empty name skips the background, leaving the layout's default.
			if (bgName != null && !bgName.equals("")) {
	            mAnimeInfo.bgFileName = bgName;
	            // チェック
	            if (! mGreetingManager.isExistFile(bgName)) {
	            	// The early return also skips the touch listener and frame setup, since the
	            	// activity is finishing.
	            	setResultResourceNotFound();
	                doEnd();
	                return;
	            }
	            myBgView = (ImageView) findViewById(R.id.myBgView);
				// 読み込み
				mGreetingManager.loadGreetingImage(bgName, myBgView, null);
	  		}

  		  	/**
  		  	 * キャラクタ(その他)
  		  	 */
  		  	String charaKey = mExtras.getString("GREETING_OTHERS");
  		  	if (charaKey != null && !charaKey.equals("")) {
  		    	mAnimeInfo.othersKey = charaKey;
                myAnimeViewOthers = (AnimeView) findViewById(R.id.myAnimeViewOthers);
			    myAnimeViewOthers.setPreviewMode();
  				// An unknown key yields a blank AnimeResInfo rather than null, so the thumbnail
  				// check below decides whether playback goes on.
  				AnimeResInfo mAnimeResInfo = getAnimeResInfoByKey(charaKey, mAnimeOthersResInfoList);
	            // チェック サムネイルファイルがなければエラーとする
	            if (! mGreetingManager.isExistFile(mAnimeResInfo.getThumbName())) {
	            	setResultResourceNotFound();
	                doEnd();
	                return;
	            }	            
  				// Playback starts right away, before the caption is loaded.
  				myAnimeViewOthers.setAnimeResInfo(mAnimeResInfo);
  				myAnimeViewOthers.play();
  		    }

  		  	/**
  		  	 * キャラクタ
  		  	 */
  		  	charaKey = mExtras.getString("GREETING_CHARA");
  		  	if (charaKey != null && !charaKey.equals("")) {
  		    	mAnimeInfo.charaKey = charaKey;
	            myAnimeViewChara = (AnimeView) findViewById(R.id.myAnimeViewChara);
			    myAnimeViewChara.setPreviewMode();
	  			// Same check-then-play sequence as above, but looked up in the character list.
	  			AnimeResInfo mAnimeResInfo = getAnimeResInfoByKey(charaKey, mAnimeCharaResInfoList);
	            // チェック サムネイルファイルがなければエラーとする
	            if (! mGreetingManager.isExistFile(mAnimeResInfo.getThumbName())) {
	            	setResultResourceNotFound();
	                doEnd();
	                return;
	            }	            
  				myAnimeViewChara.setAnimeResInfo(mAnimeResInfo);
  				myAnimeViewChara.play();
  		    }

  		  	/**
  		  	 * セリフ
  		  	 */
	        String caligraName = mExtras.getString("GREETING_CALIGRA");
	        if (caligraName != null && !caligraName.equals("")) {
	            mAnimeInfo.caligraFileName = caligraName;
	            // チェック
	            if (! mGreetingManager.isExistFile(caligraName)) {
	            	setResultResourceNotFound();
	                doEnd();
	                return;
	            }
	            myWordView = (WordView) findViewById(R.id.myWordView);
	            // Ratios default to 0 when absent; they are stored in AnimeInfo so a save keeps
	            // the caption position.
	            myWordView.setViewMode(1);
			    float Ratio_x =  mExtras.getFloat("GREETING_CALIGRA_X", 0);
			    float Ratio_y =  mExtras.getFloat("GREETING_CALIGRA_Y", 0);

			    mAnimeInfo.setCaligraX(Ratio_x);
			    mAnimeInfo.setCaligraY(Ratio_y);
	            myWordView.setPosRatio(
				    		Ratio_x,
				    		Ratio_y);
				// 読み込み
				mGreetingManager.loadGreetingImage(caligraName, null, new GreetingManager.OnLocalGreetingLoadListener() {
					@Override
					public void onLocalGreetingLoaded(boolean isLoaded, Bitmap bitmap) {
						// The bitmap is passed on without checking isLoaded, so a failed load
						// hands null to the caption view.
						myWordView.setBitmap(bitmap);
					}
				});
	        }
		}

		/**
	     * Viewにタッチリスナを設定
	     */
		myWordView = (WordView) findViewById(R.id.myWordView);
		// Looked up again here so the listener is attached even when no caption extra was given.
		myWordView.setOnTouchListener(myTouch);

	    /**
	     * セーブFrameLayout領域取得
	     */
	    myFrame     	= (FrameLayout) findViewById(R.id.myFrame);
	}


	/**
	 *
	 * AnimeResInfoを取得
	 * @param key	キー
	 * @param resInfoList	リストデータ
	 * @return	取得したAnimeResInfo
	 *
	 */
	private AnimeResInfo getAnimeResInfoByKey(String key, List<AnimeResInfo> resInfoList ) {

		// Starts as a blank instance, so the result is never null; the first element whose key
		// matches wins.
		AnimeResInfo mAnimeResInfo = new AnimeResInfo();
		for (int i=0; i < resInfoList.size(); i++) {
			AnimeResInfo dst = resInfoList.get(i);
			// 検索
			if (key.equals(dst.getKey())) {
				mAnimeResInfo = dst;
				break;
			}
		}
		return mAnimeResInfo;
	}


	/**
	 *
	 * データの初期化
	 */
	private void initData() {

		/* リソース情報 */
		/*
		 *  セーブリソースクラスから情報の初期化
		 */
		List<AnimeResInfo> mSrcAnimeResInfoList;
		// Each source entry is rebuilt into a new AnimeResInfo from its getters and added to a
		// list owned by this activity.
		int i = 0;

	   /* アニメーションリソース情報リスト初期化 */
	   mAnimeOthersResInfoList = new ArrayList<AnimeResInfo>();

	   mSrcAnimeResInfoList = GreetingRes.getAnimeOthersResInfoList();

       for (i=0; i < mSrcAnimeResInfoList.size(); i++) {

    	   mAnimeOthersResInfoList.add(
    		 		new AnimeResInfo(
    		 				mSrcAnimeResInfoList.get(i).getKey(),
    		 				mSrcAnimeResInfoList.get(i).getThumbName(),
    		 				mSrcAnimeResInfoList.get(i).getLoopMaxCnt(),
    		 				mSrcAnimeResInfoList.get(i).isUnlimitedLoop(),
    		 				mSrcAnimeResInfoList.get(i).getAnimeFrameResInfoList()
    		 				)
    		        );
       }

	   /* アニメーションリソース情報リスト初期化 */
	   mAnimeCharaResInfoList = new ArrayList<AnimeResInfo>();

	   // The character list comes from getAnimeResInfoList, the others list above from
	   // getAnimeOthersResInfoList.
	   mSrcAnimeResInfoList = GreetingRes.getAnimeResInfoList();

       for (i=0; i < mSrcAnimeResInfoList.size(); i++)	{

    	   mAnimeCharaResInfoList.add(
    		 		new AnimeResInfo(
    		 				mSrcAnimeResInfoList.get(i).getKey(),
    		 				mSrcAnimeResInfoList.get(i).getThumbName(),
    		 				mSrcAnimeResInfoList.get(i).getLoopMaxCnt(),
    		 				mSrcAnimeResInfoList.get(i).isUnlimitedLoop(),
    		 				mSrcAnimeResInfoList.get(i).getAnimeFrameResInfoList()
    				)
    		 );
       }
	}

	/**
	 *
	 * リソースなしのエラーをセット
	 *
	 */
	private void setResultResourceNotFound() {

		// エラー時のトースト処理
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, R.string.msg_err_unsupportedGreeting, duration);
		toast.show();
		// Only records the code; the caller still has to call doEnd to deliver it and finish.
		mResult = RESOURCE_NOT_FOUND;

	}
	
	private void stopMoveAnimation() {
        if (myAnimeViewChara != null) {
        	// Null checks allow for layers whose extra was absent and which were therefore never
        	// looked up.
        	myAnimeViewChara.stopMove();
        }
        if (myAnimeViewOthers != null) {
        	myAnimeViewOthers.stopMove();
        }
	}
	
	private void startMoveAnimation() {
        if (myAnimeViewChara != null) {
        	// Resumes by calling play again on each layer that was looked up.
        	myAnimeViewChara.play();
        }
        if (myAnimeViewOthers != null) {
        	myAnimeViewOthers.play();
        }
	}

	//==============================================================
	// リスナ
	//==============================================================

	/**
	 * セリフ領域のタッチリスナー.
	 */
	private View.OnTouchListener myTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Every touch event pauses movement. Only ACTION_UP opens the menu, and choosing save
			// or cancel resumes it. Dismissing the menu without a choice, or a cancelled gesture,
			// resumes it as well.
			stopMoveAnimation();
			int action = event.getAction();

			// The menu is built only on ACTION_UP, so one tap produces one menu.
			if (action == MotionEvent.ACTION_UP) {

				// Action codes run parallel to the labels, so the dialog index maps to a code:
				// from chat, index 0 is 2 (save), 1 is 7 (close), 2 is 9 (cancel); otherwise index
				// 0 is 7 and 1 is 9.
				final List<Integer> actions = new ArrayList<Integer>();
				List<String> labels = new ArrayList<String>();

				// チャットから呼ばれた場合のみ新規保存を表示
				if (mCallFrom == CALL_FROM_CHAT) {
					actions.add(2);
					labels.add(getString(R.string.com_saveAsNew));
				}

				actions.add(7);
				labels.add(getString(R.string.com_close));

				actions.add(9);
				labels.add(getString(android.R.string.cancel));

				new AlertDialog.Builder(GreetingPreviewActivity.this).setItems(labels
							.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Indices beyond the action list are ignored and the animations stay
							// paused.
							if (which < actions.size()) {
								switch (actions.get(which)) {
								case 2: /* 新規保存 */
									// A null name with the frame and the current AnimeInfo is
									// passed for a new save; playback then resumes and the preview
									// stays open.
									GreetingDataManager.saveGreetingData(getApplicationContext(), null, mAnimeInfo, myFrame);
									// 再生再開
									startMoveAnimation();
									return;
								case 7: /* 終了 */
									// Ends with the current mResult, normally RESULT_OK.
									doEnd();
									return;
								case 9: /* キャンセル */
									// 再生再開
									startMoveAnimation();
									return;
								default:
									return;
								}
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// 再生再開
							startMoveAnimation();
						}
					}).create().show();
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// 再生再開
				startMoveAnimation();
			}

			// Returns false, so this listener does not mark the event as consumed.
			return false;
		}
	};
}
