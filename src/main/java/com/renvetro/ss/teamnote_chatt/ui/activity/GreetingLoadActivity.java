/*
 * Lets the user either pick a saved greeting to hand back to the caller or delete saved greetings,
 * chosen by the int extra under LAUNCH_MODE. onCreate builds the GreetingManager, sets the mode
 * and then the layout: an info dialog if there are no saves, the close button, a background loaded
 * asynchronously from the BG_NAME extra, and a grid filled from loaded, parsed and sorted save
 * data. In open mode a tap copies the save's fields onto the launching intent and returns
 * RESULT_OK. In delete mode a tap asks for confirmation, deletes, sets RESULT_OK and reloads the
 * grid while staying open.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.GreetingDataManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.SaveInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.LoadGridAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.StampEntryDialog;

import java.util.List;

/**
 *
 * グリーティング：アクティビティ<br>
 * 読み込み、削除アクティビティ<br>
 *
 */
public class GreetingLoadActivity extends BaseFragmentActivity {

  public static final int MODE_OPEN = 0;
  public static final int MODE_DEL = 1;
  /**
   * Extra key for the mode; any value other than MODE_DEL, including a missing key, leaves the
   * activity in open mode.
   */
  public static final String	LAUNCH_MODE	= "launch_mode";
	public static final String	BG_NAME	= "bg_name";

  /*引数 */
  private int myMode = MODE_OPEN;

  /*UI */
  private LinearLayout myOperationWindow = null;

  private GridView myLoadGridView = null;
  LoadGridAdapter mLoadGridAdapter = null;

  /**
   * Shared by the no-data dialog and each delete confirmation; the button listeners read this
   * field, so it must point at the dialog currently shown.
   */
  private StampEntryDialog mDialog = null;	// 確認ダイアログ

  private Button myClose = null;	//終了ボタン

  private GreetingManager mGreetingManager = null;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, as Android requires window features to be requested before
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_greeting_load);

    // Created before initLayout because setBg, called from there, uses it.
    mGreetingManager = new GreetingManager(getApplicationContext());

    // The mode has to be known before initLayout, since initGridView branches on myMode.
    setMode();
    initLayout();
  }


  /**
   * モード設定
   *
   */
  private void setMode() {
    Bundle mExtras = getIntent().getExtras();
    // Open mode is set first as the default; Bundle.getInt returns 0 for a missing key, which also
    // equals MODE_OPEN.
    setModeOpen();
    if (	mExtras != null) 	{
      int	mMode	= mExtras.getInt(LAUNCH_MODE);
      if ( mMode == MODE_DEL ) {
    	  setModeDel();
      }
      	
    }
  }
  /**
  *
  * 開くモードにする
  *
  */
  private void setModeOpen()	{
		myMode	= MODE_OPEN;
  }

  /**
  *
  * 削除モードにする
  *
  */
  private void setModeDel()	{
		myMode	= MODE_DEL;
  }

  /**
   *
   * 背景設定
   *
   */
  private void setBg() {
    Bundle mExtras = getIntent().getExtras();
    if ( mExtras != null ) {
      String bgName = mExtras.getString(BG_NAME);
      final FrameLayout myFrame = (FrameLayout) this.findViewById(R.id.myFrame);
      // No ImageView is passed, so the bitmap arrives only through the listener and is applied to
      // the frame there.
      mGreetingManager.loadGreetingImage(bgName, null, new GreetingManager.OnLocalGreetingLoadListener() {
		
		@Override
		public void onLocalGreetingLoaded(boolean isLoaded, Bitmap bitmap) {
	        // On a failed load the frame keeps whatever background the layout gave it.
	        if (!isLoaded || bitmap == null) {
	            return;
	        }
	        // View.setBackground exists only from API 16 (JELLY_BEAN); older versions need
	        // setBackgroundDrawable.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            myFrame.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	        }
	        else {
	        	myFrame.setBackground(new BitmapDrawable(getResources(), bitmap));
	        }
		}
	});
    }
  }

  /**
   *
   * レイアウト初期化
   *
   */
  private void initLayout() {
    /* レイアウト初期化 */

    // セーブデータがない場合
    if (GreetingDataManager.getNumOfData(this.getApplicationContext())  == 0) {
      // With zero saves only the cancel button is visible, and it closes the activity; the rest of
      // initLayout still runs, so the grid is built behind the dialog.
      mDialog = new StampEntryDialog(this, R.string.com_noSavedata);
      mDialog.getEntryButton().setVisibility(View.GONE);
      mDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View dv) {
          mDialog.dismiss();
          finish();
        }
      });
      mDialog.show();
    }

    //終了ボタン
    myClose = (Button) this.findViewById(R.id.myClose);
    // Finishes without setting a result, so the caller gets whatever was set before:
    // RESULT_CANCELED by default, or RESULT_OK if a delete already happened.
    myClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View dv) {
    	  finish();
      }
    });

    setBg();

    // セーブデータの読み込み
    initGridView();
  }

  private void initGridView() {
  	// The thumbnail layout is inflated into the operation window before the grid is looked up by
  	// id.
  	inflateOperationWindow();
      if (myMode == MODE_OPEN) {
        initOperationWindowGridView();
      } else if (myMode == MODE_DEL) {
        initOperationWindowGridViewWithDel();
      }
  }

  private void inflateOperationWindow() {
  	myOperationWindow = (LinearLayout) this.findViewById(R.id.myOperationWindow);
  	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		LinearLayout myThumbnailLayout = (LinearLayout) inflater.inflate(R.layout.include_greeting_thumbnail, null);
  	// Clears earlier children so repeated calls do not stack thumbnail layouts.
  	myOperationWindow.removeAllViews();
  	myOperationWindow.addView(myThumbnailLayout);
  }

  /**
   *
   * GridView初期化 開くモード
   *
   */
  private void initOperationWindowGridView() {
  	myLoadGridView = (GridView) findViewById(R.id.myLoadGrid);
      // セーブデータ読み込み

      List myList = GreetingDataManager.loadData(this.getApplicationContext());
      myList = GreetingDataManager.parseSaveData(myList);
      // ソート
      myList = GreetingDataManager.sortSaveData(myList);

      // The adapter receives the mode as well as the sorted list.
      mLoadGridAdapter = new LoadGridAdapter(getApplicationContext(), myList, myMode);
      myLoadGridView.setAdapter(mLoadGridAdapter);
      myLoadGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          // The item at the tapped position of the sorted list is cast to SaveInfo.
          SaveInfo mSaveInfo = (SaveInfo) mLoadGridAdapter.getItem(position);

          // アクティビティを呼び出し元へ戻す

          Intent mIntent = getIntent();

    	  // Extras go onto the intent that started this activity, so its original extras travel
    	  // back with these keys, which match those read by GreetingPreviewActivity.
    	  mIntent.putExtra("GREETING_BG", mSaveInfo.greeting_bg);
    	  mIntent.putExtra("GREETING_CHARA", mSaveInfo.greeting_chara);
    	  mIntent.putExtra("GREETING_OTHERS", mSaveInfo.greeting_others);
    	  mIntent.putExtra("GREETING_CALIGRA", mSaveInfo.greeting_caligra);
    	  mIntent.putExtra("GREETING_CALIGRA_X", mSaveInfo.greeting_caligra_x);
    	  mIntent.putExtra("GREETING_CALIGRA_Y", mSaveInfo.greeting_caligra_y);
    	  mIntent.putExtra("GREETING_SAVE_NAME", mSaveInfo.save_name);

          // Only an item tap returns RESULT_OK in open mode.
          setResult(RESULT_OK, mIntent);
          finish();
        }
      });
  }

  /**
   *
   * GridView初期化 削除モード
   *
   */
  private void initOperationWindowGridViewWithDel() {
      myLoadGridView = (GridView) findViewById(R.id.myLoadGrid);
      // セーブデータ読み込み
      List myList = GreetingDataManager.loadData(this.getApplicationContext());
      myList = GreetingDataManager.parseSaveData(myList);
      // ソート
      myList = GreetingDataManager.sortSaveData(myList);

      mLoadGridAdapter = new LoadGridAdapter(getApplicationContext(), myList, myMode);
      myLoadGridView.setAdapter(mLoadGridAdapter);
      myLoadGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // 確認ダイアログ生成
          final SaveInfo info = (SaveInfo)mLoadGridAdapter.getItem(position);
          // A new dialog per tap; info is captured as final so the delete button acts on the
          // tapped save.
          mDialog = new StampEntryDialog(GreetingLoadActivity.this, R.string.msg_confrim_delete);
          mDialog.getEntryButton().setText(R.string.com_delete);
          /** 削除ボタン */
          mDialog.getEntryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View dv) {
              GreetingDataManager.deleteGreetingData(getApplicationContext(), info);

              Intent mIntent = getIntent();
              // Setting RESULT_OK here lets the caller know data changed, even when the user later
              // leaves through the close button.
              setResult(RESULT_OK, mIntent);

              // After dismissing, the grid is rebuilt from storage so the deleted save disappears;
              // the operation window is not reinflated.
              mDialog.dismiss();
              // gridview更新
              initOperationWindowGridViewWithDel();
            }
          });
          mDialog.show();
        }
      });
  }

}
