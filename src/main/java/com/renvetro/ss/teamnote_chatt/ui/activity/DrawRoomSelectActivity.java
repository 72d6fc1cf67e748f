/*
 * Lists chat rooms fetched from a server API, with an embedded web page above the list. doCreate
 * picks a layout from the large-font setting, sets up the back and update header buttons, and
 * loads the web view. doStartup and the update button both call doRefresh, which checks
 * connectivity, requests the room list in the background and rebuilds one row per room from the
 * JSON reply. Tapping a row opens DrawRoomDetailActivity with the room number and member limit.
 * isInitialized records whether a list was ever shown: failures before that close the screen, and
 * later ones only show a toast.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRooms;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.BasicWebViewClient;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TouchyWebView;

/**
 * ルーム選択画面Activity
 * 
 */
public class DrawRoomSelectActivity extends BaseBoundActivity {
	/**
	 * タグ(ログ用)
	 */
	private static final String TAG = DrawRoomSelectActivity.class.getSimpleName();

	// ----------------------------------------------------
	// 変数

	/** 初期化済みフラグ */
	private boolean isInitialized;
	/** Webビュー */
	private TouchyWebView myWebView;
	/** プログレスバー */
	private ProgressBar myProgressBar;
	/** メインスクロールレイアウト */
	private ScrollView myScroll;
	/** 注意事項レイアウト */
	private ViewGroup myCautionLayout;
	/** 使い方レイアウト */
	private ViewGroup myHowtoLayout;
	/** ルームリストレイアウト */
	private LinearLayout myRoomListLinear;
	/** inflater */ 
    private LayoutInflater mInflater;

	// ---------------------------------------------------
	// 部品
    
	/** ヘッダマネージャ */
	private HeaderManager mHeaderManager;
	/** ヘッダのクリックリスナー */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	/** 名称マネージャ */
	private NameManager mNameManager;
	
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
    		setContentView(R.layout.activity_draw_room_select_simple);
    	}
    	// 通常
    	else {
    		setContentView(R.layout.activity_draw_room_select);
    	}
    	
    	// ヘッダ
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_waiwai_chat), mHeaderOnClickListener);

		// inflater
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Shared variable reused for both header buttons.
        Button b;

        // 戻るボタン(ON)
		b = (Button)mHeaderManager.getBtnLeft();
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.com_back);

		// The right header button becomes an update button that runs doRefresh on demand.
		b = (Button)mHeaderManager.getBtnRight();
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.com_update);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRefresh();
			}
		});

		// 各コンポーネント取得
    	myHowtoLayout = (ViewGroup)getViewById(R.id.myHowtoLayout);
		myCautionLayout = (ViewGroup)getViewById(R.id.myCautionLayout);
		myScroll = (ScrollView)getViewById(R.id.myScroll);
		myRoomListLinear = (LinearLayout)getViewById(R.id.myRoomListLinear);
		myProgressBar = (ProgressBar)getViewById(R.id.myProgressBar);

		// The page is loaded once per creation, unlike the room list, which doStartup fetches
		// again.
		loadWebView();
	}

	@Override
	protected void doStartup() {
		// The room list is fetched here, after doCreate has looked up the views it fills.
		doRefresh();
	}

	/**
	 * Webviewの内容を読み込みします。
	 */
	private void loadWebView() {
		// Webviewの読み込み
		myWebView = (TouchyWebView)getViewById(R.id.myWebView);
		// ページを読み込む前に必要なWebViewの設定
		BasicWebViewClient.setupWebView(myWebView, true);
		// WebViewにクライアントを設定（Basicな機能のみ）
		myWebView.setWebViewClient(new BasicWebViewClient(this) {
			@Override
			protected void onDefaultAction(WebView view, String url) {
				// 特になにもしない
			}
		});
		// url読み込み
		myWebView.loadUrl("https://app.example/inapp/draw_caution_waiwai.php");
	}



	// ----------------------------------------------------
	// 内部メソッド

	/**
	 * 更新
	 */
	private void doRefresh() {
    	// ネットワークに接続
		if (mApp.isNetworkAvailable() == false) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
			// If the first refresh fails there is no list to show, so the screen closes; after a
			// successful load the existing rows stay.
			if (isInitialized == false) {
				finish();
			}
			return;
		}
    	
		// プログレスバーを表示
		myProgressBar.setVisibility(View.VISIBLE);
		
		// GETリクエスト(API)
		ApiRequester.executeParallel(mApp, "https://app.example/service/v1/draw_rooms", BaseApiTaskWithToken.METHOD.GET,
				new Bundle(),
				new ApiRequester.ApiVFinishCallback() {
					@Override
					public void callback(String response) {
						// プログレスバーを非表示
						myProgressBar.setVisibility(View.GONE);
						// A null or empty response is treated as a network failure.
						if (TextUtils.isEmpty(response) == true) {
							Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (isInitialized == false) {
								finish();
							}
							return;
						}
						
						// ルーム一覧
						DrawRooms dr;
						try {
							// Malformed JSON becomes a null result and is handled like a failed
							// request below.
							dr = new Gson().fromJson(response, DrawRooms.class);
						} catch (JsonSyntaxException e) {
							dr = null;
						}
						if (dr != null) {
							// 200以外はエラー
							if (dr.http_status == 200) {
								// Old rows are removed only after a 200 status, so a failed
								// refresh keeps the previous list visible.
								myRoomListLinear.removeAllViews();
								
								// ワイワイルームの数を取得
								int count = dr.draw_rooms.size();
								// ルーム部品を作成
								for (int index = 0; index < count; index++) {
									// 一覧項目のビューを作成
									View row = mInflater.inflate(
											R.layout.include_draw_select_row,
											myRoomListLinear,
											false
									);
									// The row is inflated with attachToRoot false so it keeps its
									// layout params, then added explicitly.
									myRoomListLinear.addView(row);

									// 各コンポーネントを取得
									final TextView roomNo = (TextView)row.findViewById(R.id.myRoomNo);
									final TextView memberCount = (TextView)row.findViewById(R.id.myMemberCount);
									final TextView topic = (TextView)row.findViewById(R.id.myTopic);

									// ルーム情報を取得
									final DrawRoomInfo roomInfo = dr.draw_rooms.get(index);
									
									// Room numbers are 1-based positions, e.g. the third entry is
									// room 3; the tag carries this number to the click listener.
									final int roomId = index + 1;
									row.setTag(roomId);
									row.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// 詳細画面を起動する
											Intent intent = new Intent(getApplicationContext(), DrawRoomDetailActivity.class);
											intent.putExtra(App.EXTRA_DRAW_ROOM_ID, (Integer) v.getTag());
											// roomInfo is captured per row, so each listener
											// passes its own room's member limit.
											intent.putExtra(App.EXTRA_DRAW_ROOM_MAX_MEMBER_COUNT, roomInfo.max);
											startActivity(intent);
										}
									});
									
									// IDが同じ場合はデータ取得済み
									if (roomId == roomInfo.id) {
										// Reached only when the entry's id equals its 1-based
										// position; an entry out of order is drawn as empty by the
										// else branch.
										roomNo.setText(getString(R.string.com_circle) + String.valueOf(roomId));
										topic.setVisibility(View.VISIBLE);
										topic.setText(roomInfo.topic);
										
										int max = roomInfo.max;
										int num = roomInfo.num;
										// Free places, e.g. max 6 and num 4 give 2.
										int vacancy = max - num;
										// 誰も居ない場合は空部屋
										if (num == 0) {
											// The zero-occupant check comes before the full check,
											// so a room with max 0 and num 0 is shown as empty.
											setEmptyRoom(roomId, roomNo, memberCount, topic);
										}
										// 満室の場合
										else if (vacancy == 0) {
											// Full means num equals max exactly, e.g. 6 of 6.
											memberCount.setText(R.string.iso_room_filled);
											memberCount.setTextColor(Color.RED);
										} else {
											String strReserved = getString(R.string.iso_room_reserved_status_desc);
											String strParticipants = getString(R.string.iso_room_participants_status_desc);
											memberCount.setTextColor(Color.BLUE);

											String status = "";
											if (roomInfo.reserved_num > 0) {
												// The reserved count takes priority over the joined
												// count; the format receives the count and the
												// vacancy, e.g. 2 reserved with 2 free.
												status = String.format(strReserved, roomInfo.reserved_num, vacancy);
											} else if (roomInfo.joined_num > 0) {
												status = String.format(strParticipants, roomInfo.joined_num, vacancy);
											}

											// When both counts are zero, the status text is empty
											// even though the room is neither empty nor full.
											memberCount.setText(status);
										}
									} else {
										setEmptyRoom(roomId, roomNo, memberCount, topic);
									}
								}
								
								// Set only after a list is built, so later failures no longer
								// close the screen.
								isInitialized = true;
							}
							else {
								Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
								if (isInitialized == false) {
									finish();
								}
							}
							// Shown whenever the response parsed, including replies with a status
							// other than 200.
							myHowtoLayout.setVisibility(View.VISIBLE);
							myCautionLayout.setVisibility(View.VISIBLE);
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (isInitialized == false) {
								finish();
							}
						}
					}
				}
		);
	}

	/**
	 * Resets every field a row may show, including hiding the topic. A room with no occupants and
	 * a room with no matching entry therefore look the same.
	 */
	private void setEmptyRoom(int roomId, TextView roomNo, TextView memberCount, TextView topic) {
		roomNo.setText(getString(R.string.com_circle) + String.valueOf(roomId));
		memberCount.setText(R.string.iso_room_vacancy);
		memberCount.setTextColor(Color.BLACK);
		topic.setVisibility(View.GONE);
	}
}
