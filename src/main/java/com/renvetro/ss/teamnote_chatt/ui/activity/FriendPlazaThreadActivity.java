/*
 * Shows one board thread passed in through the launching Intent and lets the user read its
 * replies, post a reply, toggle a favorite, report, or delete the thread or a reply. The thread
 * header has the title, category, territory path, and the poster's avatar and sex. doCreate binds
 * the views, calls initByIntent to fill the header and attach the adapter to mThreadResList, and
 * then calls doRefresh(false) to load the whole reply list; later refreshes pass true to fetch
 * only what follows the last loaded reply. Each server call goes through
 * ApiRequester.executeParallel with a callback that parses the JSON with Gson and branches first
 * on http_status, then on error_reason. Changes other screens may need to see are announced
 * through a local broadcast, while isBottom and mCurrentCommentBottom keep the list pinned to its
 * last row when the comment box moves.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaThreadResInputFilter;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThread;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadDeleteInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadFavInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadPostInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadRes;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaThreadResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.RoundResourceTask;
import com.loopj.android.image.RoundWebImageTask;
import com.loopj.android.image.RoundWebImageView;
import com.loopj.android.image.WebImage;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class FriendPlazaThreadActivity extends BaseBoundActivity implements
		View.OnClickListener {

	/**
	 * The anonymous Object's enclosing class is this activity, so the tag becomes its simple name
	 * without writing it out as a literal.
	 */
	private static final String TAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	// 1スレッドあたりの最大レス数
	private static final int MAX_RES_COUNT = 999;

	private HeaderManager mHeaderManager;
	private TextView myNoThreadResMessage;
	private ListView myListView;
	private View myProgressBar;
	private ImageView myFavorite;

	/**
	 * スレッドタイトル
	 */
	private TextView myThreadTitle;
	private TextView myThreadReport;
	private TextView myCategory;
	private TextView myTerritory;
	private TextView myThreadDelete;
	private TextView myName;
	private RoundWebImageView myFriendPlazaAvatar;
	private ProgressBar myAvatarProgressBar;
	private ViewGroup myUserInfoLayout;
	private ImageView myMale;
	private ImageView myFemale;
	private ViewGroup myThreadListFooter;
	private ViewGroup myItemLayout;
	private EditText myComment;
	private Button myPost;

	/**
	 * Read from the Intent in initByIntent; its id goes into every request, and its favorite flag
	 * is flipped after a favorite or unfavorite call succeeds.
	 */
	private FriendPlazaThread mFriendPlazaThread;

	/**
	 * Backing list for mAdapter, guarded by synchronized in the list callback. A full load clears
	 * it and refills it, and a diff load appends to it; the id of its last element is the cursor
	 * sent for diff loads.
	 */
	private List<FriendPlazaThreadRes> mThreadResList = new ArrayList<FriendPlazaThreadRes>();
	private ArrayAdapter mAdapter;

	// リストが最下段までスクロールされているかどうかのフラグ
	private boolean isBottom;
	/**
	 * Set by doRefresh and cleared on every exit of the list request: on the offline early return
	 * and at the end of the callback. While it is set, further refresh calls are ignored, so only
	 * one list request runs at a time.
	 */
	private boolean isRefreshing;
	// 報告中フラグ
	private boolean isReporting;

	/**
	 * Screen-space bottom edge of the comment box as last recorded. The layout listener compares
	 * it with the current edge to notice the box moving, for example when the soft keyboard opens
	 * or closes.
	 */
	private int mCurrentCommentBottom;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
			this);

	@Override
	protected void doCreate() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// Large-font mode swaps in a simplified layout; both layouts are read through the same
		// view ids below.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_friend_plaza_thread_simple);
		} else {
			setContentView(R.layout.activity_friend_plaza_thread);
		}

		mHeaderManager = new HeaderManager(this, null, "",
				mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		Button btnRight = (Button) mHeaderManager.getBtnRight();
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.com_update);
		// The update button asks only for replies newer than the last loaded one, since it passes
		// isDiff true.
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRefresh(true);
			}
		});
		myFavorite = (ImageView) getViewById(R.id.myFavorite);
		myFavorite.setVisibility(View.VISIBLE);
		myFavorite.setOnClickListener(this);
		myNoThreadResMessage = (TextView) getViewById(R.id.myNoThreadResMessage);
		myListView = (ListView) getViewById(R.id.myListView);
		myProgressBar = getViewById(R.id.myProgressBar);
		myThreadTitle = (TextView) getViewById(R.id.myThreadTitle);
		myThreadReport = (TextView) getViewById(R.id.myThreadReport);
		myThreadReport.setVisibility(View.VISIBLE);
		myThreadReport.setOnClickListener(this);
		myCategory = (TextView) getViewById(R.id.myCategory);
		myTerritory = (TextView) getViewById(R.id.myTerritory);
		myThreadListFooter = (ViewGroup) getViewById(R.id.myThreadListFooter);
		myItemLayout = (ViewGroup) getViewById(R.id.myItemLayout);
		int grayColor = getResources().getColor(R.color.themeGrayLight);
		myItemLayout.setBackgroundColor(grayColor);
		// The footer inside the thread layout stays hidden on this screen.
		myThreadListFooter.setVisibility(View.GONE);
		myThreadDelete = (TextView) getViewById(R.id.myDelete);
		myThreadDelete.setOnClickListener(this);
		myName = (TextView) getViewById(R.id.edtFirstNameJP);
		myFriendPlazaAvatar = (RoundWebImageView) getViewById(R.id.myFriendPlazaAvatar);
		myAvatarProgressBar = (ProgressBar) getViewById(R.id.myAvatarProgressBar);
		myUserInfoLayout = (ViewGroup) getViewById(R.id.myUserInfoLayout);
		myMale = (ImageView) getViewById(R.id.myMale);
		myFemale = (ImageView) getViewById(R.id.myFemale);
		myComment = (EditText) getViewById(R.id.myComment);
		// Filters run in array order: the board's own filter sees each edit first, then
		// LengthFilter caps the text at 100 characters.
		myComment.setFilters(new InputFilter[] {
				new FriendPlazaThreadResInputFilter(),
				new InputFilter.LengthFilter(100) });
		myPost = (Button) getViewById(R.id.myPost);
		myPost.setOnClickListener(this);
		// initByIntent must run before doRefresh, because it sets mFriendPlazaThread and mAdapter,
		// and both are used by the request and its callback.
		initByIntent(getIntent());
		doRefresh(false);

		// リストのスクロール状態を取得する
		myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int currentScrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// isBottom changes only while a scroll is in progress, because SCROLL_STATE_IDLE
				// is 0, so layout-driven calls leave it alone. For example, with 20 rows, first
				// visible 15 and 5 visible, 15+5 equals 20, so the list counts as at the bottom.
				if ((this.currentScrollState) > 0) {
					if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
						// 最下段にいる場合
						isBottom = true;
					} else {
						// 中段にいる場合
						isBottom = false;
					}
				}
			}
		});
	}

	/**
	 * Registers the layout listener that re-pins the list, and resets the report guard so
	 * reporting works again.
	 */
	@Override
	protected void doInitialize() {
		myComment.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayoutListener);
		isReporting = false;
	}

	@Override
	protected void doFinalize() {
		if (null != onGlobalLayoutListener) {
			// removeGlobalOnLayoutListener is the pre-API-16 name of the same removal; the newer
			// name exists from JELLY_BEAN on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				myComment.getViewTreeObserver().removeGlobalOnLayoutListener(
						onGlobalLayoutListener);
			} else {
				myComment.getViewTreeObserver().removeOnGlobalLayoutListener(
						onGlobalLayoutListener);
			}
		}
	}

	/**
	 * 画面閉じる時のアニメーションを追加
	 */
	@Override
	public void finish() {
		// overridePendingTransition has to follow finish to apply to this exit; the right-hand
		// slide pair plays instead of the default animation.
		super.finish();
		// アニメーション追加
		overridePendingTransition(R.anim.move_in_right, R.anim.move_out_right);
	}

	/**
	 * Records the comment box's bottom edge whenever focus changes, giving onGlobalLayout the
	 * baseline it compares against.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		Log.d("lifecycle-activity", getClass().getSimpleName() + "#"
				+ new Throwable().getStackTrace()[0].getMethodName());

		super.onWindowFocusChanged(hasFocus);

		Rect rect = new Rect();

		myComment.getGlobalVisibleRect(rect);

		mCurrentCommentBottom = rect.bottom;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myFavorite:
			this.onClickFavorite();
			break;
		case R.id.myPost:
			// The progress bar is shown before the checks in executeThreadResPost, and each early
			// return there hides it again.
			myProgressBar.setVisibility(View.VISIBLE);
			executeThreadResPost();
			break;
		case R.id.myThreadReport:
			if (!isReporting) {
				isReporting = true;
				// The username for a thread report comes from the first loaded reply's user. It is
				// empty when no reply is loaded or that user is null. Passing the thread id makes
				// onReportClicked file it as category "1".
				onReportClicked(mThreadResList.isEmpty() || mThreadResList.get(0).user == null ? ""
						: mThreadResList.get(0).user.username,
						mFriendPlazaThread.id, null);
			}
			break;
		case R.id.myDelete:
			// A non-null boardId makes onDeleteClicked treat this as a thread deletion.
			onDeleteClicked(mFriendPlazaThread.id, null, null);
			break;
		}
	}

	private void initByIntent(Intent _intent) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// The Parcelable extra is dereferenced right away, so the Intent must carry it.
		mFriendPlazaThread = _intent.getParcelableExtra(Intents.INTENT_KEY_FRIEND_PLAZA_THREAD);
		final FriendPlazaUser user = mFriendPlazaThread.user;
		mHeaderManager.getTitle().setText(mFriendPlazaThread.title);
		myFavorite.setSelected(mFriendPlazaThread.favorite);
		myThreadTitle.setText(mFriendPlazaThread.title);
		if (mFriendPlazaThread.category != null
				&& !TextUtils.isEmpty(mFriendPlazaThread.category.category_name)) {
			myCategory.setText("[" + mFriendPlazaThread.category.category_name
					+ "]");
			myCategory.setVisibility(View.VISIBLE);
		} else {
			myCategory.setVisibility(View.GONE);
		}

		// The bracketed path grows one level at a time. Country alone gives "[country]", adding a
		// prefecture gives "[country > pref]", and adding an area gives "[country > pref >
		// region]". The area is only read when a prefecture is present, and both are parsed with
		// Integer.valueOf, which throws on non-numeric text.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(mFriendPlazaThread.country)) {
			FriendPlazaTeritoryCountry country = TeritoryUtil.getCountry(
					this.getResources(), mFriendPlazaThread.country);
			sb.append("[").append(country.name);

			if (!TextUtils.isEmpty(mFriendPlazaThread.prefectures)) {
				FriendPlazaTeritoryPref pref = TeritoryUtil.getPref(
						this.getResources(),
						Integer.valueOf(mFriendPlazaThread.prefectures));
				sb.append(" > ").append(pref.name);

				if (!TextUtils.isEmpty(mFriendPlazaThread.area)) {
					FriendPlazaTeritoryRegion region = TeritoryUtil.getRegion(
							this.getResources(),
							Integer.valueOf(mFriendPlazaThread.prefectures),
							Integer.valueOf(mFriendPlazaThread.area));
					sb.append(" > ").append(region.name).append("]");
				} else {
					sb.append("]");
				}
			} else {
				sb.append("]");
			}

			myTerritory.setText(sb.toString());
			myTerritory.setVisibility(View.VISIBLE);
		} else {
			myTerritory.setVisibility(View.GONE);
		}

		// A null user stands for a member who has left: the name is shown grey, there is no sex
		// icon, and the avatar has no click action.
		if (user == null) {
			// 退会ユーザーの場合
			myName.setText(getString(R.string.com_deleted));
			myName.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			// 非会員の画像を表示します
			Bitmap defaultIcon = WebImage.getWebImageCache(getApp()).get(
					String.valueOf(R.drawable.ic_contact_picture));
			if (defaultIcon != null) {
				myFriendPlazaAvatar.setImageBitmap(defaultIcon);
			} else {
				new RoundResourceTask(getApp(),
						R.drawable.ic_contact_picture) {
					@Override
					protected void onPostExecute(Bitmap result) {
						myFriendPlazaAvatar.setImageBitmap(result);
						WebImage.getWebImageCache(FriendPlazaThreadActivity.this.getApp()).put(
								String.valueOf(R.drawable.ic_contact_picture),
								result);
					}
				}.execute();
			}
			myFriendPlazaAvatar.setOnClickListener(null);
			myAvatarProgressBar.setVisibility(View.GONE);
			myMale.setVisibility(View.GONE);
			myFemale.setVisibility(View.GONE);
		} else {
			// アカウントが有効の場合
			myName.setText(user.nickname);
			myName.setTextColor(getResources().getColor(android.R.color.black));
			//アバター
			myAvatarProgressBar.setVisibility(View.VISIBLE);
			// The progress bar is hidden in the completion callback whether or not the load
			// succeeded.
			String url = "https://app.example/" + user.photo;
			int defaultUrl = ThemeUtil.getUserDefault(mApp.getThemeId(), user.username);
			myFriendPlazaAvatar.setImage(url, defaultUrl, R.drawable.ic_contact_picture, null, new RoundWebImageTask.OnCompleteListener(){
				@Override
				public void onComplete(boolean success, Bitmap resultBitmap) {
					myAvatarProgressBar.setVisibility(View.GONE);
				}
			});
			// 男女
			myMale.setVisibility("1".equals(user.sex) ? View.VISIBLE
					: View.GONE);
			myFemale.setVisibility("1".equals(user.sex) ? View.GONE
					: View.VISIBLE);
			// Only public profiles get an avatar click, and it opens the popup profile only when
			// the poster is not the signed-in user.
			if ("1".equals(user.is_public)) {
				myFriendPlazaAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mApp.getUsername().equals(user.username)) {
							Intent intent = new Intent(
									getApplicationContext(),
									FriendPlazaPopupUserActivity.class);
							intent.putExtra(App.EXTRA_FRIENDPLAZA_USER, user);
							startActivity(intent);
						}
					}
				});
			} else {
				myFriendPlazaAvatar.setOnClickListener(null);
			}
		}

		// The adapter wraps mThreadResList itself, so later edits to that list appear once
		// notifyDataSetChanged is called.
		mAdapter = new ThreadResListAdapter(getApplicationContext(),
				R.layout.listitem_friend_plaza_thread_res, mThreadResList);
		myListView.setAdapter(mAdapter);
	}

	/**
	 * isDiff true requests only replies after the last loaded one; false reloads everything and
	 * replaces the list.
	 */
	private void doRefresh(boolean isDiff) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		if (!isRefreshing) {
			isRefreshing = true;
			executeThreadResList(isDiff);
		}
	}

	/**
	 * スレッドのレス一覧取得
	 */
	private void executeThreadResList(final boolean isDiff) {
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_networkDisconnected),
					Toast.LENGTH_SHORT).show();
			// With no network, the screen closes only when nothing has been loaded and this was a
			// full load, which is the case on first open.
			if (mThreadResList.size() == 0 && !isDiff) {
				finish();
			}
			isRefreshing = false;
			return;
		}

		// クラウドからデータを取得する
		myProgressBar.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		params.putString("id", mFriendPlazaThread.id);
		// For a diff load the id of the last loaded reply goes out as "cid". For example, if the
		// list ends with id "57", the request carries id and cid "57", and the callback appends
		// whatever comes back instead of replacing the list.
		if (isDiff && mThreadResList.size() > 0) {
			params.putString("cid",
					mThreadResList.get(mThreadResList.size() - 1).id);
		}

		ApiRequester.ApiVFinishCallback callback = new ApiRequester.ApiVFinishCallback() {
			@Override
			public void callback(String jsonString) {
				myProgressBar.setVisibility(View.GONE);
				if (TextUtils.isEmpty(jsonString)) {
					// 取得に失敗した場合
					Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();
					// An empty response swaps in the no-replies message only when nothing is on
					// screen yet; loaded replies stay visible.
					if (mThreadResList.size() == 0) {
						myNoThreadResMessage.setVisibility(View.VISIBLE);
						myListView.setVisibility(View.GONE);
					}
				} else {
					Gson gson = new Gson();
					FriendPlazaThreadResInfo info = gson.fromJson(jsonString,
							FriendPlazaThreadResInfo.class);
					// http_status is a field of the parsed JSON body, checked alongside
					// error_reason.
					if (info.http_status == HttpURLConnection.HTTP_OK) {
						// error_reason 1 means the thread no longer exists, so the list screens
						// are told to update and this screen closes.
						if (info.error_reason == 1) { // 存在しないスレッド
							sendBroadcast();
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_err_not_exist_thread),
									Toast.LENGTH_SHORT).show();
							isRefreshing = false;
							finish();
						}

						// INVISIBLE rather than GONE keeps the delete label's space, so the header
						// layout does not shift.
						myThreadDelete.setVisibility(info.deletable ? View.VISIBLE
								: View.INVISIBLE);

						synchronized (mThreadResList) {
							List<FriendPlazaThreadRes> commentList = info.comments;
							// When nothing comes back, an empty list shows the placeholder, while
							// a filled list just jumps to its last row. For example, a diff
							// refresh with nothing new keeps the list as it is and scrolls to the
							// end.
							if (null == info || null == commentList
									|| commentList.size() == 0) {
								if (mThreadResList.size() == 0) {
									myNoThreadResMessage
											.setVisibility(View.VISIBLE);
									myListView.setVisibility(View.GONE);
								} else {
									myListView
											.setSelection(mThreadResList.size() - 1);
									isBottom = true;
								}
							} else {
								myNoThreadResMessage.setVisibility(View.GONE);
								myListView.setVisibility(View.VISIBLE);
								// A diff load appends the new replies; a full load clears the list
								// first, so no reply appears twice.
								if (isDiff) {
									mThreadResList.addAll(info.comments);
								} else {
									mThreadResList.clear();
									mThreadResList.addAll(info.comments);
								}
								mAdapter.notifyDataSetChanged();
								// Selecting the last row keeps the newest reply in view, and
								// setting isBottom lets the layout listener keep it there when the
								// keyboard moves the box.
								myListView.setSelection(mThreadResList.size() - 1);
								isBottom = true;
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();
						// A non-200 status closes the screen only when nothing is loaded and this
						// was a full load, matching the offline case above.
						if (mThreadResList.size() == 0) {
							if (!isDiff) {
								finish();
							}
						}
					}
				}
				// Cleared after every response branch so the next doRefresh can start.
				isRefreshing = false;
			}
		};

		// A GET request carrying id and, for diff loads, cid.
		ApiRequester.executeParallel(mApp, "https://app.example/service/v1/friend_circle_board/comments",
				BaseApiTaskWithToken.METHOD.GET, params, callback);
	}

	/**
	 * お気に入り設定
	 */
	private void onClickFavorite() {
		// Chooses the call from the local favorite flag, which each successful call keeps in step
		// with the icon's selected state.
		if (mFriendPlazaThread.favorite) {
			executeUnFavorite();
		} else {
			executeFavorite();
		}
	}

	/**
	 * お気に入り設定REST実行
	 */
	private void executeFavorite() {

		Bundle params = new Bundle();
		params.putString("id", mFriendPlazaThread.id);

		ApiRequester.ApiVFinishCallback callback = new ApiRequester.ApiVFinishCallback() {

			@Override
			public void callback(String jsonString) {

				myProgressBar.setVisibility(View.GONE);
				if (TextUtils.isEmpty(jsonString)) {
					// 取得に失敗した場合
					// 異常系
					Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();

				} else {
					// 正常系
					Gson gson = new Gson();
					FriendPlazaThreadFavInfo threadInfo = gson.fromJson(
							jsonString, FriendPlazaThreadFavInfo.class);
					// On result true the icon, the flag and other screens are updated. On result
					// false, error_reason 1 means the user has no board profile, and 2 means the
					// thread is gone, so other screens are told and this one closes. Any other
					// reason is ignored.
					if (threadInfo.http_status == HttpURLConnection.HTTP_OK) {
						if (threadInfo.result) {
							myFavorite.setSelected(true);
							mFriendPlazaThread.favorite = true;
							sendBroadcast();
						} else {
							if (threadInfo.error_reason == 1) { // プロフィールがない
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_err_no_friendplaza_profile),
										Toast.LENGTH_SHORT).show();
							} else if (threadInfo.error_reason == 2) {
								sendBroadcast();
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_err_not_exist_thread),
										Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		ApiRequester.executeParallel(
				mApp,
				"https://app.example/service/v1/friend_circle_board/favorite_regist",
				BaseApiTaskWithToken.METHOD.POST, params, callback);

	}

	/**
	 * お気に入り解除REST実行
	 */
	private void executeUnFavorite() {

		// Mirrors executeFavorite against the delete endpoint, clearing the selected state and
		// flag on success.
		Bundle params = new Bundle();
		params.putString("id", mFriendPlazaThread.id);

		ApiRequester.ApiVFinishCallback callback = new ApiRequester.ApiVFinishCallback() {

			@Override
			public void callback(String jsonString) {

				myProgressBar.setVisibility(View.GONE);
				if (TextUtils.isEmpty(jsonString)) {
					// 取得に失敗した場合
					// 異常系
					Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();

				} else {
					// 正常系
					Gson gson = new Gson();
					FriendPlazaThreadFavInfo threadInfo = gson.fromJson(
							jsonString, FriendPlazaThreadFavInfo.class);

					if (threadInfo.http_status == HttpURLConnection.HTTP_OK) {
						if (threadInfo.result) {
							myFavorite.setSelected(false);
							mFriendPlazaThread.favorite = false;
							sendBroadcast();
						} else {
							if (threadInfo.error_reason == 1) { // プロフィールがない
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_err_no_friendplaza_profile),
										Toast.LENGTH_SHORT).show();
							} else if (threadInfo.error_reason == 2) {
								sendBroadcast();
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_err_not_exist_thread),
										Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		ApiRequester.executeParallel(
				mApp,
				"https://app.example/service/v1/friend_circle_board/favorite_delete",
				BaseApiTaskWithToken.METHOD.POST, params, callback);

	}

	/**
	 * スレッドレス作成REST実行
	 */
	private void executeThreadResPost() {
		// Posting needs a nonzero own board id and the board to be open. The later checks then run
		// in order: empty text, reply limit, then network.
		if (mApp.getFriendPlazaMyId()==0 || !mApp.isFriendPlazaOpen()) {
			myProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_err_not_friendplaza_available), Toast.LENGTH_SHORT).show();
			return;
		}

		// The trimmed text only decides whether the box is empty, so whitespace alone is refused;
		// the request below sends the untrimmed text.
		final String comment = myComment.getText().toString().trim();
		if (TextUtils.isEmpty(comment)) {
			myProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_err_required_friend_plaza_thread_res),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Only the last loaded reply is checked, so the limit is seen only after replies up to
		// number 999 have been loaded.
		if (mThreadResList != null && mThreadResList.size() > 0
				&& mThreadResList.get(mThreadResList.size() - 1).comment_number == MAX_RES_COUNT) {
			myProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_err_max_res_count),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!mApp.isNetworkAvailable()) {
			myProgressBar.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_networkDisconnected),
					Toast.LENGTH_SHORT).show();
			return;
		}

		Bundle params = new Bundle();
		params.putString("id", mFriendPlazaThread.id);
		params.putString("comment", myComment.getText().toString());

		ApiRequester.ApiVFinishCallback callback = new ApiRequester.ApiVFinishCallback() {

			@Override
			public void callback(String jsonString) {

				myProgressBar.setVisibility(View.GONE);
				if (TextUtils.isEmpty(jsonString)) {
					// 登録に失敗した場合
					// 異常系
					Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();

				} else {
					// 正常系
					Gson gson = new Gson();
					FriendPlazaThreadPostInfo threadInfo = gson.fromJson(
							jsonString, FriendPlazaThreadPostInfo.class);
					// error_reason 0 clears the box and diff-refreshes so the new reply appears. 1
					// means the user has no profile, and 2 means the thread is gone, which closes
					// the screen. 3 means the limit was reached and triggers a full reload.
					if (threadInfo.http_status == HttpURLConnection.HTTP_OK) {
						if (threadInfo.error_reason == 0) { // 正常
							myComment.setText("");
							sendBroadcast();
							doRefresh(true);
						} else if (threadInfo.error_reason == 1) { // プロフィールがない
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_err_no_friendplaza_profile),
									Toast.LENGTH_SHORT).show();
						} else if (threadInfo.error_reason == 2) { // 存在しないスレッド
							sendBroadcast();
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_err_not_exist_thread),
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (threadInfo.error_reason == 3) { // コメント数の上限
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_err_max_res_count),
									Toast.LENGTH_SHORT).show();
							// doRefresh is ignored while another list request is running, because
							// of isRefreshing.
							doRefresh(false);
							sendBroadcast();
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		ApiRequester.executeParallel(
				mApp,
				"https://app.example/service/v1/friend_circle_board/post",
				BaseApiTaskWithToken.METHOD.POST, params, callback);
	}

	/**
	 * A board id takes precedence and is filed as category "1"; a comment id is filed as "2". If
	 * both are empty, id and category stay null. The username is passed through UserUtil.parseJid
	 * before the report screen is started.
	 */
	private void onReportClicked(String username, String boardId, String commentId) {
		String id = null;
		String category = null;
		if(!TextUtils.isEmpty(boardId)) {
			id = boardId;
			category = "1";
		}else if(!TextUtils.isEmpty(commentId)) {
			id = commentId;
			category = "2";
		}
		startActivity(Intents.getUserReportActivity(this,
				UserUtil.parseJid(username), category, id));
	}

	private void onDeleteClicked(final String boardId, final String commentId,
			final FriendPlazaThreadRes item) {
		// The thread or reply choice depends on boardId being non-null, not non-empty. The OK
		// handler then passes only the id that applies, and a reply deletion also passes the row's
		// item.
		final boolean isThread = (boardId != null);

		new CustomAlertDialog.Builder(getActivity())
				.setMessage(R.string.msg_confrim_image_delete)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						di.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.com_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								if (isThread) {
									executeThreadDelete(boardId, null, null);
								} else {
									executeThreadDelete(null, commentId, item);
								}
							}
						}).create().show();

	}

	/**
	 * スレッドまたはレス削除REST実行
	 */
	private void executeThreadDelete(final String boardId,
			final String commentId, final FriendPlazaThreadRes item) {
		// Offline taps only show a toast; no progress bar is shown and no request is made.
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_networkDisconnected),
					Toast.LENGTH_SHORT).show();
			return;
		}
		myProgressBar.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		// Only non-empty ids are sent, as "bid" for the thread and "cid" for a reply.
		if (!TextUtils.isEmpty(boardId)) {
			params.putString("bid", boardId);
		}
		if (!TextUtils.isEmpty(commentId)) {
			params.putString("cid", commentId);
		}

		ApiRequester.ApiVFinishCallback callback = new ApiRequester.ApiVFinishCallback() {

			@Override
			public void callback(String jsonString) {

				myProgressBar.setVisibility(View.GONE);
				if (TextUtils.isEmpty(jsonString)) {
					// 削除に失敗した場合
					// 異常系
					Toast.makeText(getApplicationContext(),
							getString(R.string.msg_networkDisconnected),
							Toast.LENGTH_SHORT).show();

				} else {
					// 正常系
					Gson gson = new Gson();
					FriendPlazaThreadDeleteInfo info = gson.fromJson(
							jsonString, FriendPlazaThreadDeleteInfo.class);
					if (info.http_status == HttpURLConnection.HTTP_OK) {

						// error_reason 2 closes the screen because the thread is gone.
						// error_reason 3 means the reply is already gone, so the row is marked
						// deleted just as on success.
						if (info.error_reason == 2) { // 存在しないスレッド
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.msg_err_not_exist_thread),
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (info.error_reason == 3) { // 存在しないレス
							Toast.makeText(getApplicationContext(),
									getString(R.string.msg_err_not_exist_res),
									Toast.LENGTH_SHORT).show();
							item.is_deleted = true;
							sendBroadcast();
							mAdapter.notifyDataSetChanged();
						} else if (info.error_reason == 0) { // 正常
							if (!TextUtils.isEmpty(boardId)) {
								sendBroadcast();

								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_friend_plaza_thread_deleted),
										Toast.LENGTH_SHORT).show();
								finish();
							} else if (!TextUtils.isEmpty(commentId)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.msg_friend_plaza_thread_res_deleted),
										Toast.LENGTH_SHORT).show();
								item.is_deleted = true;
								mAdapter.notifyDataSetChanged();
								sendBroadcast();
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();
						// A failed status on an empty list brings back the no-replies message.
						if (mThreadResList.size() == 0) {
							myNoThreadResMessage.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};

		ApiRequester.executeParallel(
				mApp,
				"https://app.example/service/v1/friend_circle_board/delete",
				BaseApiTaskWithToken.METHOD.POST, params, callback);

	}

	/**
	 * LocalBroadcastManager delivers the update action only to receivers registered in this app
	 * process.
	 */
	private void sendBroadcast() {
		// 更新通知用Intent
		Intent intent = new Intent(App.ACTION_FRIENDPLAZA_THREAD_LIST_UPDATED);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);
	}

	@Override
	protected void doStartup() {
	}

	/**
	 * When the comment box's bottom edge moves and the list is at its last row, the baseline is
	 * updated and the last row is reselected. For example, a keyboard raising the edge from 1800
	 * to 1000 keeps the newest reply visible. While scrolled up, the baseline is left stale, so
	 * the next layout pass after isBottom turns true performs the jump.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Rect rect = new Rect();
			// コメント欄の位置を取得します
			myComment.getGlobalVisibleRect(rect);
			// コメント欄の位置変化が検知された場合、リストを下寄せにし、リスト選択位置も下へ移動させます
			// （キーボード表示時も非表示時も）

			if ((mCurrentCommentBottom != rect.bottom) && isBottom) {
				mCurrentCommentBottom = rect.bottom;
				myListView.setSelection(mThreadResList.size() - 1);
			}
		}
	};

	/**
	 * Renders one reply per row, reusing inflated rows through a ViewHolder kept in each row's
	 * tag. Its click handlers call back into the activity's delete and report methods.
	 */
	private class ThreadResListAdapter extends ArrayAdapter<FriendPlazaThreadRes> {

		private LayoutInflater inflater;
		private int mResId;
		/**
		 * The application object taken from the adapter's context; it supplies the theme id and
		 * own username.
		 */
		private App mApp;

		class ViewHolder {

			private TextView myNo;
			private TextView myName;
			private TextView myReport;
			private TextView myComment;
			private TextView myCreateTime;
			private TextView myDelete;
			private FrameLayout myFriendPlazaAvatarLayout;
			private RoundWebImageView myFriendPlazaAvatar;
			private ProgressBar myAvatarProgressBar;
			private ViewGroup myUserInfoLayout;
			private ImageView myMale;
			private ImageView myFemale;

			/**
			 * Looks each child view up once per inflated row, so recycled rows skip the lookups.
			 */
			ViewHolder(View view) {
				myNo = (TextView) BaseFragmentActivity.getViewById(view, R.id.myNo);
				myName = (TextView) BaseFragmentActivity.getViewById(view, R.id.edtFirstNameJP);
				myReport = (TextView) BaseFragmentActivity.getViewById(view, R.id.myReport);
				myComment = (TextView) BaseFragmentActivity.getViewById(view, R.id.myComment);
				myCreateTime = (TextView) BaseFragmentActivity.getViewById(view, R.id.myCreateTime);
				myDelete = (TextView) BaseFragmentActivity.getViewById(view, R.id.myDelete);
				myFriendPlazaAvatarLayout = (FrameLayout) BaseFragmentActivity.getViewById(view,
						R.id.myFriendPlazaAvatarLayout);
				myFriendPlazaAvatar = (RoundWebImageView) BaseFragmentActivity.getViewById(view,
						R.id.myFriendPlazaAvatar);
				myAvatarProgressBar = (ProgressBar) BaseFragmentActivity.getViewById(view,
						R.id.myAvatarProgressBar);
				myUserInfoLayout = (ViewGroup) BaseFragmentActivity.getViewById(view,
						R.id.myUserInfoLayout);
				myMale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myMale);
				myFemale = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myFemale);
			}
		}

		public ThreadResListAdapter(Context context, int rowViewResourceId,
				List<FriendPlazaThreadRes> objects) {
			super(context, rowViewResourceId, objects);
			inflater = LayoutInflater.from(context);
			mResId = rowViewResourceId;
			mApp = (App) context.getApplicationContext();
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			final FriendPlazaThreadRes item = getItem(position);
			final FriendPlazaUser user = item.user;
			View ret;
			final ThreadResListAdapter.ViewHolder holder;
			// A null convertView means a new row that needs a holder; otherwise the holder stored
			// in the tag is reused.
			if (convertView == null) {
				ret = inflater.inflate(mResId, parent, false);
				holder = new ThreadResListAdapter.ViewHolder(ret);
				ret.setTag(holder);
			} else {
				ret = convertView;
				holder = (ThreadResListAdapter.ViewHolder) ret.getTag();
			}

			// 表示内容設定
			holder.myNo.setText((item.comment_number) + ".");

			// Rows are reused, so the avatar, progress bar and every click handler are reset
			// first. A recycled row therefore cannot keep the previous reply's image or act on the
			// previous reply.
			holder.myFriendPlazaAvatar.setImageBitmap(null);
			holder.myFriendPlazaAvatarLayout.setVisibility(View.VISIBLE);
			holder.myAvatarProgressBar.setVisibility(View.VISIBLE);
			holder.myUserInfoLayout.setOnClickListener(null);
			holder.myFriendPlazaAvatar.setOnClickListener(null);

			holder.myDelete.setOnClickListener(null);
			holder.myReport.setOnClickListener(null);

			// Replies from members who have left still show their text in grey, keep the report
			// action, and show delete according to deletable.
			if (user == null) {
				// 退会ユーザーの場合
				holder.myName.setText(getString(R.string.com_deleted));
				holder.myNo.setTextColor(getResources().getColor(
						android.R.color.black));
				holder.myCreateTime.setTextColor(getResources().getColor(
						android.R.color.black));
				holder.myReport.setVisibility(View.VISIBLE);
				holder.myName.setTextColor(getResources().getColor(
						android.R.color.darker_gray));
				holder.myComment.setText(item.comment);
				holder.myComment.setTextColor(getResources().getColor(
						android.R.color.darker_gray));

				// 非会員の画像を表示します
				Bitmap defaultIcon = WebImage.getWebImageCache(getApp()).get(
						String.valueOf(R.drawable.ic_contact_picture));
				if (defaultIcon != null) {
					holder.myFriendPlazaAvatar.setImageBitmap(defaultIcon);
				} else {
					new RoundResourceTask(getApp(),
							R.drawable.ic_contact_picture) {
						@Override
						protected void onPostExecute(Bitmap result) {
							holder.myFriendPlazaAvatar.setImageBitmap(result);
							WebImage.getWebImageCache(FriendPlazaThreadActivity.this.getApp()).put(
									String.valueOf(R.drawable.ic_contact_picture),
									result);
						}
					}.execute();
				}

				holder.myFriendPlazaAvatar.setOnClickListener(null);
				holder.myAvatarProgressBar.setVisibility(View.GONE);
				holder.myMale.setVisibility(View.GONE);
				holder.myFemale.setVisibility(View.GONE);

				holder.myDelete.setVisibility(item.deletable?View.VISIBLE:View.INVISIBLE);
				holder.myDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onDeleteClicked(null,item.id,item);
					}
				});

				holder.myReport.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isReporting) {
							isReporting = true;
							// item.user is null in this branch, so the report always goes out with
							// an empty username and the reply id.
							onReportClicked(item.user == null ? ""
									: item.user.username, null, item.id);

						}
					}
				});
			} else {

				holder.myName.setText(user.nickname);
				//アバター
				holder.myAvatarProgressBar.setVisibility(View.VISIBLE);
				// The progress bar is hidden when the avatar load completes; holder_ is a final
				// copy for the listener.
				String url = "https://app.example/" + user.photo;
				int defaultUrl = ThemeUtil.getUserDefault(mApp.getThemeId(), user.username);
				final ViewHolder holder_ = holder;
				holder.myFriendPlazaAvatar.setImage(url, defaultUrl, R.drawable.ic_contact_picture, null, new RoundWebImageTask.OnCompleteListener(){
					@Override
					public void onComplete(boolean success, Bitmap resultBitmap) {
						holder_.myAvatarProgressBar.setVisibility(View.GONE);
					}
				});
				// 男女
				holder.myMale
						.setVisibility("1".equals(user.sex) ? View.VISIBLE
								: View.GONE);
				holder.myFemale
						.setVisibility("1".equals(user.sex) ? View.GONE
								: View.VISIBLE);

				// A deleted reply is greyed out, its text replaced by the deleted notice, and its
				// delete and report labels made invisible. Their click handlers stay null from the
				// reset above.
				if (item.is_deleted) {
					holder.myNo.setTextColor(getResources().getColor(
							android.R.color.darker_gray));
					holder.myName.setTextColor(getResources().getColor(
							android.R.color.darker_gray));
					holder.myCreateTime.setTextColor(getResources().getColor(
							android.R.color.darker_gray));
					holder.myComment
							.setText(getString(R.string.msg_err_responce_is_deleted));
					holder.myComment.setTextColor(getResources().getColor(
							android.R.color.darker_gray));

					holder.myDelete.setVisibility(View.INVISIBLE);
					holder.myReport.setVisibility(View.INVISIBLE);
				} else {
					holder.myNo.setTextColor(getResources().getColor(
							android.R.color.black));
					holder.myName.setTextColor(getResources().getColor(
							android.R.color.black));
					holder.myCreateTime.setTextColor(getResources().getColor(
							android.R.color.black));
					holder.myComment.setText(item.comment);
					holder.myComment.setTextColor(getResources().getColor(
							android.R.color.black));

					holder.myDelete.setVisibility(item.deletable ? View.VISIBLE:View.INVISIBLE);
					holder.myDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onDeleteClicked(null, item.id, item);
						}
					});

					holder.myReport.setVisibility(View.VISIBLE);
					holder.myReport.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!isReporting) {
								isReporting = true;
								onReportClicked(item.user == null ? ""
										: item.user.username, null, item.id);

							}
						}
					});

					// As in the header, only public profiles that are not the signed-in user open
					// the popup profile.
					if ("1".equals(user.is_public)) {
						holder.myFriendPlazaAvatar
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!mApp.getUsername().equals(
												user.username)) {
											Intent intent = new Intent(
													getApplicationContext(),
													FriendPlazaPopupUserActivity.class);
											intent.putExtra(
													App.EXTRA_FRIENDPLAZA_USER,
													user);
											startActivity(intent);
										}
									}
								});
					} else {
						holder.myFriendPlazaAvatar.setOnClickListener(null);
					}
				}
			}
			// created_at is read with the dashed pattern as UTC and shown in local time with
			// slashes, for every branch above.
			holder.myCreateTime.setText(DateUtil
					.getLocalStringFromUtcString(item.created_at,
							"yyyy-MM-dd HH:mm:ss",
							"yyyy/MM/dd HH:mm:ss"));
			return ret;
		}

	}
}
