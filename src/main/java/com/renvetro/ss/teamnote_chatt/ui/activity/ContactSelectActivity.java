/*
 * Shows the account's contacts in a loader-backed list, lets the user check rows, and then acts on
 * the checked users according to how the screen was launched. The possible outcomes are: return
 * the selection as a result, forward shared text, images, video or a painting, copy stored
 * exchanges to the chosen users, or open the scrapbook for one picked user. initByIntent turns
 * intent extras into the scheme, share, group and transfer fields. doStartup validates those
 * fields and calls doRefresh, which starts ContactSelectLoader. onLoadFinished swaps the cursor
 * into ListViewAdapter, pre-checks rows and snapshots the checked positions, which the adapter
 * then treats as locked. Each send writes a DbExchange row and a one-to-one DbLatestMessage row
 * per user, then asks the core service to process its send queue; file sends upload through a
 * transfer or movie task first and write the messages in the task callback.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MovieTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferParam;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResult;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferResultMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTask;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.TransferTaskMultiple;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ContactSelectLoader;
import com.renvetro.ss.teamnote_chatt.ui.fragment.ScrapFragment;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;
import com.soundcloud.android.crop.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 連絡先選択画面
 */
public class ContactSelectActivity extends BaseBoundActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Values held in mSchemeType and mSchemeTypeList. A scheme URI's first path segment is
	 * compared against them, but validateSchemeParameter accepts only text, image and video. The
	 * paint type is set only from the painter_uri extra.
	 */
	private static final String SCHEME_TYPE_TEXT = "text";
	private static final String SCHEME_TYPE_IMAGE = "image";
	private static final String SCHEME_TYPE_VIDEO = "video";
	private static final String SCHEME_TYPE_PAINT = "paint";

	/**
	 * The only loader this screen uses. doRefresh restarts it when it already exists and
	 * initialises it otherwise.
	 */
	private static final int LOADER_ID = 0;
	/**
	 * Splits a scheme URI path into type and value, and is also the separator passed to
	 * TextUtils.split on upload error details.
	 */
	private static final String DELIMITER = "/";
	/**
	 * The only mode value in this class. doChangeMode, the header listener and bindView all branch
	 * on it.
	 */
	private static final int MODE_SELECT = 2;

	/**
	 * A ListViewAdapter whose cursor stays null until onLoadFinished swaps in the loader's result.
	 * checkGroup, doComplete and the other row scans read the user column from this cursor.
	 */
	private CursorAdapter mAdapter;
	private ProgressBar myProgressBar;
	private ListView myListView;
	private ViewGroup myEmpty;
	private ViewGroup myAlertContainer;
	private TextView myAlertText;
	private Button myContactOkButton;
	/** ヘッダーマネージャ。 */
	private HeaderManager mHeaderManager;
	/** ヘッダーボタンイベントリスナ。 */
	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
	/**
	 * Starts at MODE_SELECT. doChangeMode(int) is the only code shown that reassigns it.
	 */
	private int mMode = MODE_SELECT;
	/**
	 * Bound by ButterKnife in doCreate. doComplete trims its text and uses it as the group name
	 * for the result or to choose the screen opened after a transfer.
	 */
	@BindView(R.id.edtGroupName)
	EditText mEdtGroupName;
	private NameManager mNameManager;

	private VideoManager mVideoManager;

	/**
	 * Both lists come from intent extras in initByIntent. If either is non-null, groupMode is
	 * switched on and checkGroup pre-checks matching rows.
	 */
	private ArrayList<String> mInvitedList;
	private ArrayList<String> mMemberList;
	/**
	 * Scheme and share payload. A single item uses mSchemeType with mSchemeUri or mSchemeText. A
	 * multi-file share fills mSchemeTypeList and mSchemeUriList index by index.
	 */
	private String mSchemeText;
	private String mSchemeType;
	private Uri mSchemeUri;
	private List<String> mSchemeTypeList;
	private List<Uri> mSchemeUriList;
	/**
	 * isShareLaunch is set by stream, file, text or paint extras, and isSchemeLaunch by a data
	 * URI. Either flag hides the header back button and sends doComplete into the forwarding
	 * branch.
	 */
	private boolean isShareLaunch;
	private boolean isSchemeLaunch;
	
	/**
	 * Set when the ContactSelectMode extra is true, which also switches the list to single choice.
	 * With no row checked, partnerFinish then returns RESULT_OK with no data.
	 */
	protected boolean mPartnerSelect = false;
	private boolean groupMode = false;
	private GroupWithDrawReceiver groupWithDrawReceiver;
	/**
	 * Passed to the loader as exclude_list only when it is non-empty.
	 */
	private ArrayList<String> mTargetExcludeList;
	private String mTargetAlert;
	private String mExtraFrom;
	/**
	 * Users in this list get the uncheckable row layout in newView and are checked by
	 * checkPartyMember after each load.
	 */
	private List<String> mPartyUserList;
	/**
	 * Filled only by the checkbox listener when launched from SecretAlbumActivity. doComplete
	 * requires it to be non-empty on that path.
	 */
	private String mScrapTargetUserName = null;
	/**
	 * Exchange ids to copy to the chosen users. When non-empty, initByIntent stops early and
	 * doComplete takes the copy branch.
	 */
	private ArrayList<Integer> mTransferExchangeIdList;
	/**
	 * Stays empty unless a team is stored. It is passed to the loader as uname_pattern.
	 */
	private String mPattern = "";
	private String mSelf = "";
	/**
	 * When non-null, doCreate relabels the title and OK button and hides the group-name row, and
	 * doComplete no longer requires a group name for more than one user.
	 */
	private String contact_edit = "";
	/**
	 * Clone of the list's checked positions taken at the end of a non-empty load.
	 * ListViewAdapter.isEnabled disables exactly those rows.
	 */
	private SparseBooleanArray mCheckedPositions;
	/**
	 * Holds the checked users across the external video editor round trip, because doSendVideo
	 * reads them after onActivityResult, not from a parameter.
	 */
	private List<String> mSelectedUserList;

	/** イベント */
	/* ------------------------------------------------------------------------------- */

	@Override
	protected void doCreate() {

		// The layout must be inflated before ButterKnife.bind, which looks up mEdtGroupName inside
		// it.
		setContentView(R.layout.activity_contact_select);
		ButterKnife.bind(this);

		// Without a stored team the header keeps its default title and mPattern stays empty.
		TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
		// ヘッダーの作成
		mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);
		if (team != null) {
			mHeaderManager.setTitleText(team.getTeamName(), 0);
			mPattern = "user.%."+ team.getTeamId() + "@messaging.example";
		}

		// Built from the signed-in username with the same suffix used in mPattern, and passed to
		// the loader as uname_self.
		mSelf =mApp.getUsername() + "@messaging.example";
		mNameManager = new NameManager(getApplicationContext());
		mVideoManager = new VideoManager(getApplicationContext());
		myListView = (ListView) getViewById(R.id.myListView);
		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
		myEmpty = (ViewGroup) getViewById(R.id.myEmpty);
		myContactOkButton = (Button) getViewById(R.id.myContactOk);
		myAlertContainer = (ViewGroup) getViewById(R.id.myAlertContainer);
		myAlertText = (TextView) getViewById(R.id.myAlertText);


		// Read before the adapter is set so the labels match the mode from the first frame.
		contact_edit=getIntent().getStringExtra(App.EXTRA_CONTACT_EDIT);
		TextView room = (TextView) findViewById(R.id.room);
		RelativeLayout rledit = (RelativeLayout) findViewById(R.id.rledit);
		Button ok = (Button) findViewById(R.id.myContactOk);
		if(contact_edit != null){
			room.setText(R.string.create_group);
			rledit.setVisibility(View.INVISIBLE);
			ok.setText(R.string.finish);
		}

		// アダプタ初期化
		mAdapter = new ListViewAdapter(this, null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// Partner mode allows one checked row. Every other launch allows many, and doComplete
		// reads all checked rows in either case.
		if(getIntent().getBooleanExtra("ContactSelectMode",false)){
			myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mPartnerSelect = true;
		}else{
			myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		myListView.setAdapter(mAdapter);
		myListView.setEmptyView(myEmpty);

		// The OK button and the header right button both lead to doComplete.
		myContactOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doComplete();
			}
		});

		// The list and empty view stay hidden until onLoadFinished decides which one to show.
		myProgressBar.setVisibility(View.VISIBLE);
		myListView.setVisibility(View.INVISIBLE);
		myEmpty.setVisibility(View.INVISIBLE);

		// インテントで拡張されている場合の初期化
		initByIntent(getIntent());

		//Background
		LinearLayout myMainLayout = (LinearLayout)getViewById(R.id.myMainLayout);
		// equals is called on getAppMode's result, so this step relies on it returning a non-null
		// mode.
		if(mApp.getAppMode().equals("office")) {
			myMainLayout.setBackgroundResource(R.drawable.bg);
		}
		else {
			myMainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	/**
	 * Registers the GroupWithDrawReceiver that initByIntent built from the EXTRA_GROUP extra, so
	 * it depends on initByIntent having run with a non-null intent.
	 */
	@Override
	protected void doInitialize() {
		// インテントフィルタ作成
		IntentFilter locIntentFilter = new IntentFilter();
		// グループ退会
		locIntentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
		// LocalBroadcastManagerに登録
		LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, locIntentFilter);
	}

	/**
	 * Unregisters whatever instance groupWithDrawReceiver holds at this point.
	 */
	@Override
	protected void doFinalize() {
		// LocalBroadcastManager解除
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
	}
	/**
	 * finish() only schedules closing the activity, so after any error toast below the method
	 * still goes on to doChangeMode and doRefresh.
	 */
	@Override
	protected void doStartup() {

		if (!mApp.hasUserAccount()) {
			// ユーザ未登録の場合
			String message = getString(R.string.msg_err_no_account);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			finish();
		}

		// Only data-URI launches are validated here. Share launches were already filtered in
		// initByIntent.
		if (isSchemeLaunch) {
			// SCHEMEスタートの場合
			boolean validate = validateSchemeParameter();
			if (!validate) {
				String message = getString(R.string.msg_err_invalid_parameter);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				finish();
			}
			else {
				// Image and video schemes also need an existing file. The text scheme skips this
				// check.
				if (SCHEME_TYPE_IMAGE.equals(mSchemeType) || SCHEME_TYPE_VIDEO.equals(mSchemeType)) {
					// ファイルの存在チェック
					if (mSchemeUri == null || !new File(mSchemeUri.getPath()).exists()) {
						String message = getString(R.string.msg_err_file_not_found);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}

		// The header buttons are set before the first load so the back button is already hidden
		// for scheme and share launches.
		doChangeMode();
		doRefresh();

	}

	/**
	 * Request code 4 matches the two startActivityForResult calls in doComplete that open the
	 * video editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 4:
				// 動画編集からの戻り
				if (data == null) {
					String message = getString(R.string.com_notAvailableInThisDevice);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				else {
					String videoPath = data.getStringExtra("extra_key_edited_video_path_extra");
					// An empty thumbnail also counts as not available, so a video is uploaded only
					// when its thumbnail could be produced.
					String thumbData = mVideoManager.getVideoThumbnailData(videoPath);
					if (!TextUtils.isEmpty(thumbData)) {
						// doCallVideoPut uploads the file and then doSendVideo sends to
						// mSelectedUserList, which doComplete set before opening the editor.
						doCallVideoPut(videoPath, thumbData, null);
					}
					else {
						String message = getString(R.string.com_notAvailableInThisDevice);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Re-reads the extras into the fields but does not restart the loader by itself.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		initByIntent(intent);
	}

	/**
	 * args is the bundle built in doRefresh.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The method name is taken from a new Throwable's stack trace only to label the debug log
		// line.
		String methodName = new Throwable().getStackTrace()[0].getMethodName();
		Log.d("loader", this.getClass().getSimpleName() + "#" + methodName);
		return new ContactSelectLoader(this, args);
	}

	/**
	 * The order matters. Rows are pre-checked by group, partner and party membership first, and
	 * the checked positions are cloned last, so every pre-checked row becomes disabled in
	 * ListViewAdapter.isEnabled.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String methodName = new Throwable().getStackTrace()[0].getMethodName();
		Log.d("loader", this.getClass().getSimpleName() + "#" + methodName);

		mAdapter.swapCursor(cursor);
		myProgressBar.setVisibility(View.INVISIBLE);
		// With zero rows the pre-check steps and the snapshot are skipped, leaving
		// mCheckedPositions as it was.
		if (mAdapter.getCount() > 0) {
			myListView.setVisibility(View.VISIBLE);
			myListView.invalidateViews();
			myEmpty.setVisibility(View.INVISIBLE);
			checkGroup();
			checkPartner();
			if(mPartyUserList!=null) {
				checkPartyMember();
			}
			// Cloned so that later taps by the user do not change which rows count as locked.
			mCheckedPositions = myListView.getCheckedItemPositions().clone();
		} else {
			myListView.setVisibility(View.INVISIBLE);
			myEmpty.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only logs. The adapter keeps its current cursor.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		String methodName = new Throwable().getStackTrace()[0].getMethodName();
		Log.d("loader", this.getClass().getSimpleName() + "#" + methodName);
	}

	/*
	 * Private
	 * ------------------------------------------------------------------------------
	 * -
	 */

	private void initByIntent(Intent intent) {
		// Each call resets the exclude list, alert and source before reading the new intent, and
		// starts mSelectedUserList as an empty list.
		mTargetExcludeList = null;
		mTargetAlert = null;
		mExtraFrom = null;
		mSelectedUserList = new ArrayList<>();
		if (intent != null) {
			// getStringArrayListExtra returns null for an absent key, so these fields also become
			// null when the new intent lacks them.
			mTargetExcludeList = intent.getStringArrayListExtra(App.EXTRA_EXCLUDE_LIST);
			mPartyUserList = intent.getStringArrayListExtra(App.EXTRA_PARTY_MEMBER_LIST);
			mTargetAlert = intent.getStringExtra(App.EXTRA_ALERT);
			mExtraFrom = intent.getStringExtra(App.EXTRA_FROM);
			mTransferExchangeIdList = intent.getIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST);
			// In transfer mode the method returns here, so share and scheme parsing, the member
			// lists, receiver creation and the alert banner update are all skipped.
			if(mTransferExchangeIdList!=null && mTransferExchangeIdList.size()>0){
				return;
			}

			Uri streamuri;
			List<Uri> streamUriList;
			String streamText;
			Uri paintUri;

			// The stream extra is turned into text and parsed back into a Uri, so any Parcelable
			// whose toString is a URI string is accepted.
			if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
				streamuri = Uri.parse(intent.getExtras().get(Intent.EXTRA_STREAM).toString());
			} else {
				streamuri = null;
			}
			// A stream with no scheme or the file scheme whose path resolves inside the app's data
			// directory is dropped. Parsing then falls through to the later branches as if no
			// stream were given.
			if (streamuri != null && (streamuri.getScheme() == null || "file".equals(streamuri.getScheme()))
					&& streamuri.getPath() != null && isInsideAppDataDir(new File(streamuri.getPath()))) {
				streamuri = null;
			}
			// EXTRA_FILES carries URI strings. Each one is parsed into a Uri in order.
			if (intent.getExtras() != null && intent.getExtras().get(App.EXTRA_FILES) != null) {
				streamUriList = new ArrayList<>();
				for(Iterator<String> it = intent.getStringArrayListExtra(App.EXTRA_FILES).iterator(); it.hasNext();) {
					streamUriList.add(Uri.parse(it.next()));
				}
			} else {
				streamUriList = null;
			}
			streamText = intent.getStringExtra(Intent.EXTRA_TEXT);
			paintUri = intent.getParcelableExtra("painter_uri");


			// Only the first payload found is used, in this order: single stream, file list, text,
			// painter URI, then the data URI. For example, an intent with both a stream and text
			// becomes an image or video share, and the text is ignored.
			if (streamuri != null) {
				isShareLaunch = true;
				String mimeType = CtxUtil.getMimeType(getApplicationContext(), streamuri);
				// Only these three MIME types count as video. Every other value, including other
				// video types, is treated as an image.
				if (mimeType.equals("video/3gpp") || mimeType.equals("video/3gp") || mimeType.equals("video/mp4")) {
					mSchemeType = SCHEME_TYPE_VIDEO;
				}
				else {
					mSchemeType = SCHEME_TYPE_IMAGE;
				}
				mSchemeUri = streamuri;
			}
			else if (streamUriList != null) {
				isShareLaunch = true;
				// The two lists are filled in step, so index i of the type list describes index i
				// of the URI list.
				mSchemeTypeList = new ArrayList<>();
				mSchemeUriList = new ArrayList<>();
				for(Iterator<Uri> it = streamUriList.iterator(); it.hasNext();) {
					Uri uri = it.next();
					String mimeType = CtxUtil.getMimeType(getApplicationContext(), uri);
					if (mimeType.equals("video/3gpp") || mimeType.equals("video/3gp") || mimeType.equals("video/mp4")) {
						mSchemeTypeList.add(SCHEME_TYPE_VIDEO);
					}
					else {
						mSchemeTypeList.add(SCHEME_TYPE_IMAGE);
					}
					mSchemeUriList.add(uri);
				}
			}
			else if (!TextUtils.isEmpty(streamText)) {
				isShareLaunch = true;
				mSchemeType = SCHEME_TYPE_TEXT;

				mSchemeText = streamText;
			}
			else if (paintUri != null) {
				isShareLaunch = true;
				mSchemeType = SCHEME_TYPE_PAINT;
				mSchemeUri = paintUri;
			}
			else if(!SecretAlbumActivity.class.getSimpleName().equals(mExtraFrom)){
				// Activityのスキームをチェック
				Uri data = intent.getData();
				if (data != null) {
					isSchemeLaunch = true;
					// The leading slash is dropped, and the text up to the next slash becomes the
					// type. For example, the path "/text/hi%21" gives value "text/hi%21", type
					// "text" and then value "hi%21". A path with no further slash uses the whole
					// remainder as both type and value, because indexOf returns -1 and
					// substring(0) keeps everything.
					String value = data.getPath().substring(1);
					mSchemeType = value.indexOf(DELIMITER) < 0 ? value : value.substring(0, value.indexOf(DELIMITER));
					value = value.substring(value.indexOf(DELIMITER) + 1);

					if (SCHEME_TYPE_TEXT.equals(mSchemeType)) {
						try {
							// On UnsupportedEncodingException the stack trace is printed and
							// mSchemeText keeps its previous value.
							mSchemeText = URLDecoder.decode(value, "UTF-8");
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else if (SCHEME_TYPE_IMAGE.equals(mSchemeType)) {
						// For the image type the remaining path is treated as a local file path.
						mSchemeUri = Uri.fromFile(new File(value));
					}
				}
			}


			mMemberList = intent.getStringArrayListExtra(App.EXTRA_MEMBER_LIST);
			mInvitedList = intent.getStringArrayListExtra(App.EXTRA_INVITED_LIST);
			// One non-null list is enough to enter group mode, in which doComplete accepts an
			// empty selection.
			if (mMemberList!=null || mInvitedList!=null) {
				groupMode = true;
			}

			String action = intent.getStringExtra(App.EXTRA_GROUP);
			// A new receiver is built on every call, tied to this activity and the EXTRA_GROUP
			// action string.
			groupWithDrawReceiver = new GroupWithDrawReceiver(this, action);
		}

		// An empty or missing alert hides the banner and clears its text.
		if (TextUtils.isEmpty(mTargetAlert)) {
			myAlertContainer.setVisibility(View.GONE);
			myAlertText.setText(null);
		} else {
			myAlertContainer.setVisibility(View.VISIBLE);
			myAlertText.setText(mTargetAlert);
		}

	}

	/**
	 * List position i and cursor position i refer to the same row, so the user column at i decides
	 * whether row i is checked. Users found in either the member list or the invited list are
	 * checked, and other rows are left as they are.
	 */
	private void checkGroup() {
		if (groupMode){
			Cursor cursor = mAdapter.getCursor();
			int columndIndex = cursor.getColumnIndex("user");
			for (int i = 0; i < myListView.getCount(); i++) {
				cursor.moveToPosition(i);
				String user = cursor.getString(columndIndex);
				// 既存メンバにいるか確認
				if(mMemberList!=null && mMemberList.contains(user)){
					myListView.setItemChecked(i,true);
				} else if (mInvitedList!=null && mInvitedList.contains(user)) {
					myListView.setItemChecked(i, true);
				}
			}
		}
	}



	/**
	 * Accepts only the text, image and video types. An image whose file lies inside the app's data
	 * directory is rejected as well.
	 */
	private boolean validateSchemeParameter() {
		if (!SCHEME_TYPE_TEXT.equals(mSchemeType)
				&& !SCHEME_TYPE_IMAGE.equals(mSchemeType)
				&& !SCHEME_TYPE_VIDEO.equals(mSchemeType))
		{
			return false;
		}
		if (SCHEME_TYPE_IMAGE.equals(mSchemeType) && mSchemeUri != null
				&& isInsideAppDataDir(new File(mSchemeUri.getPath()))) {
			return false;
		}
		return true;
	}

	// アプリ専用領域内のファイルか判定する
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	// モードを切り替える
	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	/**
	 * Only MODE_SELECT changes the header. Any other value leaves the buttons as they were.
	 */
	private void doChangeMode() {
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		Button btnRight = (Button) mHeaderManager.getBtnRight();

		if (mMode == MODE_SELECT) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			btnRight.setVisibility(View.INVISIBLE);
			// Scheme and share launches hide the back button and leave the OK button as the way
			// forward.
			if(isSchemeLaunch || isShareLaunch){
				btnLeft.setVisibility(View.INVISIBLE);
			}
			myListView.invalidateViews();
		}
	}

	// 表示更新
	private void doRefresh() {

		// Each value comes from the fields initByIntent and doCreate filled. biz is true only in
		// office mode.
		Bundle args = new Bundle();
		args.putLong("aid", mApp.getAID());
		args.putString("uname_pattern", mPattern);
		args.putString("uname_self", mSelf);
		args.putBoolean("biz", "office".equals(mApp.getAppMode()));
		args.putString(App.EXTRA_FROM, mExtraFrom);
		if (mTargetExcludeList != null && mTargetExcludeList.size() > 0) {
			args.putStringArrayList("exclude_list", mTargetExcludeList);
		}

		// Restarting makes the loader use the new bundle. initLoader on an existing id would keep
		// the old arguments.
		if (getSupportLoaderManager().getLoader(LOADER_ID) != null) {
			getSupportLoaderManager().restartLoader(LOADER_ID, args, this);
		} else {
			getSupportLoaderManager().initLoader(LOADER_ID, args, this);
		}
		mNameManager.reset();
	}

	/** 戻る */
	private void doBack() {
		finish();
	}

	// 完了
	private void doComplete() {
		// Used to choose the video edit type and to decide whether to take a persistable URI
		// permission.
		int sdkVersion = Build.VERSION.SDK_INT;
		// The SecretAlbumActivity path ignores the list's checked state and uses only the single
		// user chosen through the checkbox listener.
		if (SecretAlbumActivity.class.getSimpleName().equals(mExtraFrom)){
			String message;
			// ユーザーを選択していない
			if (TextUtils.isEmpty(mScrapTargetUserName)) {
				message = getString(R.string.msg_err_noSelection);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				return;
			}
			// スクラップブック画面起動
			Intent intent = new Intent(getApplicationContext(), ScrapBookActivity.class);
			intent.putExtra(App.EXTRA_FROM, SecretAlbumActivity.class.getSimpleName());
			intent.putExtra("aid", mApp.getAID());
			intent.putExtra("biz", false);
			// The prefix decides the extra key. A name with none of the three prefixes opens the
			// scrapbook without a user, party or group extra.
			if (mScrapTargetUserName.startsWith("user.")) {
				intent.putExtra("user", mScrapTargetUserName);
			} else if (mScrapTargetUserName.startsWith("party.")) {
				intent.putExtra("party", mScrapTargetUserName);
			} else if (mScrapTargetUserName.startsWith("group.")) {
				intent.putExtra("group", mScrapTargetUserName);
			}
			startActivity(intent);
		    return;
		}
		// Every row lands in exactly one list: userList if checked, otherwise noCheckedList.
		// addedUserList mirrors userList with a prefix, for example "added:" followed by the user.
		ArrayList<String> userList = new ArrayList<String>();
		ArrayList<String> addedUserList = new ArrayList<String>();
		ArrayList<String> noCheckedList = new ArrayList<String>();
		Cursor cursor = mAdapter.getCursor();
		int index = cursor.getColumnIndex("user");
		for (int i = 0; i < myListView.getCount(); i++) {
			cursor.moveToPosition(i);
			String user = cursor.getString(index);
			if (myListView.isItemChecked(i)) {
				Logger.dbg("isItemChecked", "checked:"+i);
				Logger.dbg("user", "user:"+user);
				userList.add(user);
				addedUserList.add("added:" + user);
			}else{
				noCheckedList.add(user);
			}	
		}

		String message;
		// An empty selection is allowed only in group mode, where it passes on to the result
		// branches. In partner mode partnerFinish returns RESULT_OK with no data; otherwise a
		// toast is shown and the screen stays open.
		if (userList.size() < 1 && !groupMode) {
			if (partnerFinish()) return;
			message = getString(R.string.msg_err_noSelection);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}else {
			// Copies every stored exchange to every checked user. For 2 users and 3 exchanges that
			// is 6 exchange saves, each with its own UUID. The same DbExchange objects are reused,
			// so every field that differs per copy is reassigned on each pass, while body and
			// extra keep the stored values.
			if (mTransferExchangeIdList!=null && mTransferExchangeIdList.size()>0){
				SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
				List<DbExchange> dbExchangeList = DbExchange.getExchangeByIdList(db, mTransferExchangeIdList);
				for(String user : userList) {
					for (DbExchange exchange : dbExchangeList) {
						String uuid = UUID.randomUUID().toString();
						// The id is cleared before each save, while the remaining fields are
						// overwritten with fixed values or values for the current user.
						exchange.id = null;
						exchange.aid = mApp.getAID();
						exchange.party = "";
						exchange.user = UserUtil.parseJid(user);
						exchange.type = 1;
						exchange.send = 0;
						exchange.datetime = new Date();
						exchange.read = 0;
						exchange.uuid = uuid;
						exchange.guser = "";
						exchange.biz = false;
						exchange.mid = "";
						exchange.readers = "";

						exchange.save(db);

						// latest_message
						DbLatestMessage latestMessage = new DbLatestMessage();
						// 既存のlatest_messageを検索
						String sqlInsert = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
						// 1対1チャットか
						sqlInsert += " AND latest_message.user = ?";
						sqlInsert += " AND COALESCE(LENGTH(latest_message.party),0) < 1";
						sqlInsert += " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
						String[] selectionArgs = new String[] { Long.toString(mApp.getAID()), exchange.user };

						Cursor _cursor = db.rawQuery(sqlInsert, selectionArgs);
						if (_cursor != null && _cursor.moveToFirst()) {
							latestMessage.id = _cursor.getLong(0);
						}
						if (_cursor != null) {
							_cursor.close();
						}

						latestMessage.aid = exchange.aid;
						latestMessage.party = exchange.party;
						latestMessage.user = exchange.user;
						latestMessage.type = exchange.type;
						latestMessage.body = exchange.body;
						latestMessage.extra = exchange.extra;
						latestMessage.datetime = exchange.datetime;
						latestMessage.uuid = exchange.uuid;
						latestMessage.guser = exchange.guser;
						latestMessage.biz = exchange.biz;
						latestMessage.save(db);
					}
				}
				// All rows are written before the core service is asked to process its send queue
				// once.
				getCoreService().procReadSendQueueAsync();

				// A group name the helper reports as present, or more than one user, leads to the
				// messages tab of MainActivity. A single user with no group name opens that chat
				// directly.
				if (userList.size() > 0 && !CtxUtil.checkStringEmptyBoolean(mEdtGroupName.getText().toString().trim())){
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.putExtra(App.EXTRA_TAB, "messages");
					startActivity(intent);
				} else {
					if (userList.size() > 1) {
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra(App.EXTRA_TAB, "messages");
						startActivity(intent);
					} else {
						Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
						intent.putExtra(App.EXTRA_USER_LIST, userList);
						startActivity(intent);
					}
				}
				finish();
			}
			else if(isSchemeLaunch || isShareLaunch) {
				// SCHEMEスタートの場合
				if (ScrapFragment.class.getName().equals(mExtraFrom)) {
					ArrayList<Uri> imageUriList = new ArrayList<>();
					for (index = 0; index < mSchemeUriList.size(); index++) {
						if (SCHEME_TYPE_IMAGE.equals(mSchemeTypeList.get(index))) {
							imageUriList.add(mSchemeUriList.get(index));
						}
						else if (SCHEME_TYPE_VIDEO.equals(mSchemeTypeList.get(index))) {
							// 連絡先選択終了後もリストのデータが必要なのでセットする
							mSelectedUserList = userList;

							// The edit type is 2 below KitKat and becomes 3 only after the
							// persistable read and write permission has been taken.
							int editType = 2;
							if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
								// KITKAT以上の場合は常にtakePersistableUriPermissionを設定
								this.getContentResolver().takePersistableUriPermission(mSchemeUriList.get(index),
										Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								editType = 3;
							}

							startActivityForResult(
									mVideoManager.createIntentForVideoEdit(mSchemeUriList.get(index), editType),
									4);
						}
					}
					if (!imageUriList.isEmpty()) {
						doSendImages(imageUriList, userList);
					}
				}
				else {
					// Text for several users is queued directly. For one user it is stored as that
					// chat's restore message and the chat screen is opened.
					if (SCHEME_TYPE_TEXT.equals(mSchemeType)) {

						if (userList.size() > 1) {
							doSendPlain(mSchemeText, userList);
						} else {
							mApp.setChatRestoreMessage(userList.get(0), mSchemeText);
							Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
							intent.putStringArrayListExtra(App.EXTRA_USER_LIST, userList);
							startActivity(intent);
							finish();
						}

					} else if (SCHEME_TYPE_IMAGE.equals(mSchemeType)) {
						// doSendImage uploads the file and sends to the users itself, and closes
						// the screen only after a successful send.
						doSendImage(mSchemeUri, userList);
					} else if (SCHEME_TYPE_VIDEO.equals(mSchemeType)) {

						// 連絡先選択終了後もリストのデータが必要なのでセットする
						mSelectedUserList = userList;

						int editType = 2;
						if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
							// KITKAT以上の場合は常にtakePersistableUriPermissionを設定
							this.getContentResolver().takePersistableUriPermission(mSchemeUri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							editType = 3;
						}

						startActivityForResult(
								mVideoManager.createIntentForVideoEdit(mSchemeUri, editType),
								4);
					} else if (SCHEME_TYPE_PAINT.equals(mSchemeType)) {

						// The painter flow hands the selection and its URI back to the caller
						// instead of sending anything here.
						Intent intent = new Intent();
						intent.putExtra(App.EXTRA_USER_LIST, userList);
						intent.putExtra("painter_uri", mSchemeUri);

						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			else {
				// Outside forwarding and transfer modes the selection is returned to the caller.
				// More than one user needs a group name unless contact_edit is set. The result
				// carries the checked, prefixed and unchecked lists plus the group name.
				String groupName = mEdtGroupName.getText().toString().trim();

				if (userList.size() > 1) {
					if (groupName.equals("")&&contact_edit==null) {
						message = getString(R.string.msg_err_empty_group_name);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra(App.EXTRA_USER_LIST, userList);
					intent.putExtra(App.EXTRA_ADDED_USER_LIST, addedUserList);
					intent.putExtra(App.EXTRA_NOCHECK_LIST, noCheckedList);
					intent.putExtra("data_group" ,groupName);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Intent intent= new Intent();
					intent.putExtra(App.EXTRA_USER_LIST, userList);
					intent.putExtra(App.EXTRA_ADDED_USER_LIST, addedUserList);
					intent.putExtra(App.EXTRA_NOCHECK_LIST, noCheckedList);
					intent.putExtra("data_group" ,groupName);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	//パートナーの選択
	private void checkPartner(){
		// Reads the contact group stored under the name ":par". Only in partner mode is the row
		// whose user matches that group's user checked.
		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		DbContactGroup dbContactGroup = DbContactGroup.findByGname(db, ":par");
		if (dbContactGroup!=null && dbContactGroup.user!=null){
            Cursor cursor = mAdapter.getCursor();
            int index = cursor.getColumnIndex("user");
            if(mPartnerSelect) {
                for (int i = 0; i < myListView.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String user = cursor.getString(index);
                    if (dbContactGroup.user.equals(user)) {
                        myListView.setItemChecked(i, true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
		}
	}

	/**
	 * Called only when mPartyUserList is non-null. Every row whose user is in that list is
	 * checked.
	 */
	private void checkPartyMember(){
		Cursor cursor = mAdapter.getCursor();
		int index = cursor.getColumnIndex("user");
		for (int i = 0; i < myListView.getCount(); i++) {
			cursor.moveToPosition(i);
			String user = cursor.getString(index);
			if (mPartyUserList.contains(user)){
				myListView.setItemChecked(i, true);
				mAdapter.notifyDataSetChanged();
			}
		}

	}
	/**
	 * Returns true after closing with RESULT_OK and no data when in partner mode, so doComplete
	 * can stop. Returns false otherwise.
	 */
	private boolean partnerFinish(){
		if(mPartnerSelect){
			setResult(RESULT_OK);
			finish();
			return true;
		}else{
			return false;
		}
	}

	// 複数人に「テキスト」を送信する
	private boolean doSendPlain(String messageBody, List<String> userList) {

		String body = EmojiMapUtil.replaceUnicodeEmojis(messageBody);
		ChatInfo.Body chatInfoBody = new ChatInfo.PlainBody(body);
		if (mApp.isNetworkAvailable()) {

			// On success the send queue is processed and the screen closes. On failure it stays
			// open with an error toast.
			boolean success = doSendMessageNoToast(chatInfoBody, null, userList);
			if (success) {
				getCoreService().procReadSendQueueAsync();
				finish();
			}
			else {
				String message = getString(R.string.msg_err_failedToSendMessage);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			return success;
		}
		else {
			String message = getString(R.string.msg_err_checkConnection);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// 「画像」を送信する
	private void doSendImage(Uri uri, List<String> userList) {

		if (!mApp.isNetworkAvailable()) {
			String message = getString(R.string.msg_err_checkConnection);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			return;
		}

		String thumbData = "";
		String mimeType = CtxUtil.getMimeType(getApplicationContext(), uri);
		if (!TextUtils.isEmpty(mimeType)) {
			// 静止画(png, jpg)のファイルだけEXIF情報見て回転情報あれば回転させる
			if ("image/png".equals(mimeType) || "image/jpeg".equals(mimeType)) {
				InputStream is = CtxUtil.openImageStream(getApplicationContext(), uri, 100, 100, null);
				if(is != null){
					Bitmap resultBitmap = BitmapFactory.decodeStream(is);
					CtxUtil.closeQuietly(is);
					if (resultBitmap != null) {
						// The EXIF angle is read from the real file path behind the URI, not from
						// the stream.
						int angle = Util.getExifRotation(new File(CtxUtil.getImageRealPath(getApplicationContext(), uri)));
						if(angle != 0){
							Matrix m = new Matrix();
							m.postRotate(angle);
							// A non-zero angle yields a rotated copy. For example, a 90-degree tag
							// on a 100×60 bitmap gives a 60×100 bitmap.
							resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(),
									m, true);
							FileOutputStream fos = null;
							try {
								// The upright image replaces the original file at quality 100 in
								// its own format, so the upload that follows sends the rotated
								// file.
								File file = new File(CtxUtil.getImageRealPath(getApplicationContext(), uri));
								fos = new FileOutputStream(file);

								Bitmap.CompressFormat compressFormat = null;
								if ("image/png".equals(mimeType)) {
									compressFormat = Bitmap.CompressFormat.PNG;
								}
								else if ("image/jpeg".equals(mimeType)) {
									compressFormat = Bitmap.CompressFormat.JPEG;
								}
								resultBitmap.compress(compressFormat, 100, fos);
								fos.flush();

							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// The thumbnail is made from the possibly rotated bitmap, which is
						// recycled right after.
						thumbData = ImageUtil.getThumb(resultBitmap, 200);
						resultBitmap.recycle();
					}
				}
			}
			else if ("image/gif".equals(mimeType)) {
				InputStream is = CtxUtil.openInputStraem(getApplicationContext(), uri);
				Bitmap resultBitmap = BitmapFactory.decodeStream(is);
				CtxUtil.closeQuietly(is);
				if (resultBitmap != null) {
					thumbData = ImageUtil.getThumb(resultBitmap, 200);
					resultBitmap.recycle();
				}
			}
		}
		// With no thumbnail nothing is uploaded and no message is shown.
		if (!TextUtils.isEmpty(thumbData)) {
			doCallTransferPut(uri, thumbData, userList, null);
		}
	}

	// 「画像」を複数送信する
	private void doSendImages(ArrayList<Uri> uriList, List<String> userList) {

		if (!mApp.isNetworkAvailable()) {
			String message = getString(R.string.msg_err_checkConnection);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayList<String> thumbList = new ArrayList<String>();
		for(Iterator<Uri> it = uriList.iterator(); it.hasNext();) {
			Uri uri = it.next();
			String thumbData = "";
			String mimeType = CtxUtil.getMimeType(getApplicationContext(), uri);
			if (!TextUtils.isEmpty(mimeType)) {
				// 静止画(png, jpg)のファイルだけEXIF情報見て回転情報あれば回転させる
				if ("image/png".equals(mimeType) || "image/jpeg".equals(mimeType)) {
					InputStream is = CtxUtil.openImageStream(getApplicationContext(), uri, 100, 100, null);
					if(is != null){
						Bitmap resultBitmap = BitmapFactory.decodeStream(is);
						CtxUtil.closeQuietly(is);
						if (resultBitmap != null) {
							int angle = Util.getExifRotation(new File(CtxUtil.getImageRealPath(getApplicationContext(), uri)));
							if(angle != 0){
								Matrix m = new Matrix();
								m.postRotate(angle);
								resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(),
										m, true);
								FileOutputStream fos = null;
								try {
									File file = new File(CtxUtil.getImageRealPath(getApplicationContext(), uri));
									fos = new FileOutputStream(file);

									Bitmap.CompressFormat compressFormat = null;
									if ("image/png".equals(mimeType)) {
										compressFormat = Bitmap.CompressFormat.PNG;
									}
									else if ("image/jpeg".equals(mimeType)) {
										compressFormat = Bitmap.CompressFormat.JPEG;
									}
									resultBitmap.compress(compressFormat, 100, fos);
									fos.flush();

								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (fos != null) {
										try {
											fos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
							thumbData = ImageUtil.getThumb(resultBitmap, 200);
							resultBitmap.recycle();
						}
					}
				}
				else if ("image/gif".equals(mimeType)) {
					InputStream is = CtxUtil.openInputStraem(getApplicationContext(), uri);
					Bitmap resultBitmap = BitmapFactory.decodeStream(is);
					thumbData = ImageUtil.getThumb(resultBitmap, 200);
					resultBitmap.recycle();
				}
			}
			if (!TextUtils.isEmpty(thumbData)) {
				thumbList.add(thumbData);
			}
		}
		// Called even when no thumbnail was produced. The per-file thumbnail sent with each
		// message comes from the task result.
		doCallTransferPutList(uriList, thumbList, userList, null);
	}

	/**
	 * Posts to the main handler and uploads one file with a TransferTask. Error text falls into
	 * three cases: a null result gives the disconnected message, an "ok" status sends the
	 * messages, and any other status leaves the text null so the server-busy message is shown.
	 */
	private void doCallTransferPut(final Uri file, final String thumbData, final List<String> userList, final Runnable runOnError) {

		mMainHandler.post(new Runnable() {

			@Override
			public void run() {

				TransferParam param = new TransferParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = file;
				AsyncTaskExecutionHelper.executeParallel(new TransferTask(getActivity(), getString(R.string.com_inSending)) {

					@Override
					protected void onPostExecute(TransferResult result) {

						super.onPostExecute(result);

						String errMessage = null;
						if (result == null) {
							errMessage = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// 送信

							boolean success = doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, userList, thumbData);
							// 送信成功
							if (success) {
								finish();
							}
							// An empty string suppresses the toast here, because doSendTransfer
							// already shows its own message on failure.
							errMessage = "";
						} else {
							TextUtils.split(result.detail, DELIMITER);
						}
						if (errMessage == null) {
							errMessage = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errMessage)) {
							Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_LONG).show();

							if (runOnError != null) {
								mMainHandler.post(runOnError);
							}
						}
					}
				}, param);

			}
		});

	}

	/**
	 * Builds one TransferParam per file and runs them through a single TransferTaskMultiple. Each
	 * progress update reports one file and sends its message. The screen closes when the whole
	 * task finishes, whatever each file's outcome.
	 */
	private void doCallTransferPutList(final ArrayList<Uri> fileList, final ArrayList<String> thumbDataList, final List<String> userList, final Runnable runOnError) {

		mMainHandler.post(new Runnable() {

			@Override
			public void run() {

				List<TransferParam> params = new ArrayList<>();
				for (Uri file : fileList) {

					TransferParam param = new TransferParam();
					param.username = mApp.getUsername();
					param.password = mApp.getPassword();
					param.mode = "put";
					param.file = file;
					params.add(param);
				}

				AsyncTaskExecutionHelper.executeParallel(new TransferTaskMultiple(getActivity(), getString(R.string.com_inSending), fileList.size()) {

					@Override
					protected void onPostExecute(TransferResultMultiple result) {

						super.onPostExecute(result);
						finish();
					}

					@Override
					protected void onProgressUpdate(TransferResultMultiple... values) {

						super.onProgressUpdate(values);
						TransferResultMultiple result = values[0];
						singleSendFinish(result);
					}

					// Unlike the single upload, the error text is cleared only when the send
					// succeeds. A failed send therefore shows doSendTransfer's toast and then the
					// server-busy toast.
					private void singleSendFinish(TransferResultMultiple result) {

						// 送信処理
						String errMessage = null;
						if (result == null) {
							errMessage = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// 送信
							boolean success = doSendTransfer(result.fid, result.fname, result.ftype, result.fsize, userList, result.thumbBase64);
							// 送信成功
							if (success) {
								errMessage = "";
							}
						} else {
							TextUtils.split(result.detail, DELIMITER);
						}
						if (errMessage == null) {
							errMessage = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errMessage)) {
							Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_LONG).show();

							if (runOnError != null) {
								mMainHandler.post(runOnError);
							}
						}
					}

				}, params);


			}
		});

	}

	/**
	 * Wraps the uploaded file's fields in a TransferBody with the thumbnail as extra and sends to
	 * the given users. It leaves closing the screen to the caller.
	 */
	private boolean doSendTransfer(String fid, String fname, String ftype, long fsize, List<String> userList, String thumbData) {

		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));
		ChatInfo.Body body = new ChatInfo.TransferBody(fid, fname, ftype, fsize);

		ChatInfo.Extra extra = new ChatInfo.Extra();
		extra.setThumb(thumbData);

		boolean success = doSendMessageNoToast(body, extra, userList);
		if (success) {
			getCoreService().procReadSendQueueAsync();
		}
		else {
			String message = getString(R.string.msg_err_failedToSendPhoto);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	// 「動画」を送信する
	private boolean doSendVideo(String fid, String fname, String ftype, long fsize, String thumbData) {

		Logger.dbg("chat", String.format("TRANSFER: %s %s (%d)", fname, ftype, fsize));
		ChatInfo.Body body = new ChatInfo.VideoBody(fid, fname, ftype, fsize);

		ChatInfo.Extra extra = new ChatInfo.Extra();
		extra.setThumb(thumbData);

		boolean success = doSendMessageNoToast(body, extra, mSelectedUserList);
		if (success) {
			getCoreService().procReadSendQueueAsync();
			finish();
		}
		else {
			String message = getString(R.string.msg_err_failedToSendPhoto);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	/**
	 * Returns false without writing when the raw body is empty or blank. Otherwise each user gets
	 * its own transaction holding one exchange row and one latest_message row.
	 */
	private boolean doSendMessageNoToast(ChatInfo.Body body, ChatInfo.Extra extra, List<String> userList) {

		String rawBody = "";
		String rawExtra = "";

		if (body != null) {
			rawBody = body.toRawBody();
		}
		if (extra != null) {
			rawExtra = extra.toRawExtra();
		}

		// 本文(拡張データを除く)が無ければ何もしない
		if (TextUtils.isEmpty(rawBody) || rawBody.trim().length() < 1) {
			return false;
		}
		boolean success = true;

		// Failures are tracked per user without stopping the loop. With 3 users where the second
		// throws, the first and third are written and the method returns false.
		for (String user : userList) {
			try {
				String uuid = UUID.randomUUID().toString();
				SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
				db.beginTransaction();
				try {
					DbExchange exchange = new DbExchange();
					exchange.aid = mApp.getAID();
					exchange.party = "";
					exchange.user = user;
					exchange.type = 1;
					exchange.body = rawBody;
					exchange.extra = rawExtra;
					exchange.send = 0;
					exchange.datetime = new Date();
					exchange.read = 0;
					exchange.uuid = uuid;
					exchange.guser = "";
					exchange.biz = false;

					if (!exchange.save(db)) { success = false; }

					// latest_message
					DbLatestMessage latestMessage = new DbLatestMessage();
					// 既存のlatest_messageを検索
					String sqlInsert = "SELECT latest_message._id FROM latest_message WHERE 1=1 AND latest_message.aid = ?";
					// 1対1チャットか
					sqlInsert += " AND latest_message.user = ?";
					sqlInsert += " AND COALESCE(LENGTH(latest_message.party),0) < 1";
					sqlInsert += " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
					String[] selectionArgs = new String[] { Long.toString(mApp.getAID()), exchange.user };

					Cursor cursor = db.rawQuery(sqlInsert, selectionArgs);
					if (cursor != null && cursor.moveToFirst()) {
						latestMessage.id = cursor.getLong(0);
					}
					if (cursor != null) {
						cursor.close();
					}

					latestMessage.aid = exchange.aid;
					latestMessage.party = exchange.party;
					latestMessage.user = exchange.user;
					latestMessage.type = exchange.type;
					latestMessage.body = exchange.body;
					latestMessage.extra = exchange.extra;
					latestMessage.datetime = exchange.datetime;
					latestMessage.uuid = exchange.uuid;
					latestMessage.guser = exchange.guser;
					latestMessage.biz = exchange.biz;

					if (!latestMessage.save(db)) { success = false; }

					// The transaction is committed even when a save returned false. Only an
					// exception skips this, letting endTransaction roll that user's writes back.
					db.setTransactionSuccessful();

				} finally {
					db.endTransaction();
				}

			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}

		return success;

	}

	/**
	 * Turns the edited video's file path into a file Uri and uploads it with a MovieTask. On an
	 * "ok" status the error text is cleared regardless of doSendVideo's outcome, since doSendVideo
	 * shows its own failure toast.
	 */
	private void doCallVideoPut(final String filePath, final String thumbData, final Runnable runOnError) {

		mMainHandler.post(new Runnable() {

			@Override
			public void run() {

				File file = new File(filePath);
				MovieParam param = new MovieParam();
				param.username = mApp.getUsername();
				param.password = mApp.getPassword();
				param.mode = "put";
				param.file = Uri.fromFile(file);
				AsyncTaskExecutionHelper.executeParallel(new MovieTask(getActivity(), getString(R.string.com_inSending)) {

					@Override
					protected void onPostExecute(MovieResult result) {

						super.onPostExecute(result);

						String errMessage = null;
						if (result == null) {
							errMessage = getString(R.string.msg_networkDisconnected);
						} else if ("ok".equals(result.status)) {
							// 送信

							doSendVideo(result.fid, result.fname, result.ftype, result.fsize, thumbData);
							errMessage = "";
						} else {
							TextUtils.split(result.detail, DELIMITER);
						}
						if (errMessage == null) {
							errMessage = getString(R.string.msg_serverBusy);
						}
						if (!TextUtils.isEmpty(errMessage)) {
							Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_LONG).show();

							if (runOnError != null) {
								mMainHandler.post(runOnError);
							}
						}
					}
				}, param);

			}
		});

	}

	/**
	 * ヘッダーボタンイベントリスナ。
	 */
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		/**
		 * ヘッダー左ボタン押下時に実行されます。
		 *
		 * @param view
		 *            当該イベントが発生したView
		 */
		@Override
		public void onClickBtnLeft(View view) {

			// Back closes the screen without a result.
			if (mMode == MODE_SELECT) {
				doBack();
			}

		}

		/**
		 * ヘッダー右ボタン押下時に実行されます。
		 *
		 * @param view
		 *            当該イベントが発生したView
		 */
		@Override
		public void onClickBtnRight(View view) {

			// The right header button works like the OK button.
			if (mMode == MODE_SELECT) {
				doComplete();
			}
		}
	}
	
	/**
	 * Binds each contact row from the loader cursor: name from NameManager, avatar from the person
	 * table or the theme default, and an icon for members of the ":fav" group. It also mirrors
	 * checkbox changes into the list's checked state.
	 */
	private class ListViewAdapter extends CursorAdapter implements Filterable {
		LayoutInflater inflater;
		/**
		 * Row of the single selection used when launched from SecretAlbumActivity, or -1 when none
		 * is selected.
		 */
		int currentCheckedPosition = -1;

		public ListViewAdapter(Context context, Cursor cursor, int flags) {
			super(context, cursor, flags);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Captured as final so the checkbox listener refers to this row even after the cursor
			// moves.
			final int position = cursor.getPosition();
			final String cursor_user = cursor.getString(cursor.getColumnIndex("user"));
			cursor.getString(cursor.getColumnIndex("name"));

			final ListView parent = myListView;

			CheckBox myCheck = (CheckBox) getViewById(view, R.id.myCheck);
			ImageView myAvatar = (ImageView) getViewById(view, R.id.myAvatar);
			ImageView myOfficial = (ImageView) getViewById(view, R.id.myOfficial);
			TextView firstnamejp = (TextView) getViewById(view, R.id.edtFirstNameJP);
			TextView myEpcnt = (TextView) getViewById(view, R.id.myEpcnt);
			ImageView myIcon = (ImageView)getViewById(view,R.id.myIcon);


			myEpcnt.setVisibility(View.GONE);

			int icon_id = 0;
			String view_name = null;
			Bitmap view_avatar = null;

			// A new listener is set on every bind, so a recycled view reports changes for the row
			// it currently shows. On the SecretAlbumActivity path, checking row 5 while row 2 is
			// selected unchecks row 2 and makes row 5's user the scrap target.
			myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					parent.setItemChecked(position, isChecked);
					if (SecretAlbumActivity.class.getSimpleName().equals(mExtraFrom)){
						// 単一選択として扱う
						if (isChecked){
							if (currentCheckedPosition != -1 && currentCheckedPosition != position) {
								parent.setItemChecked(currentCheckedPosition, false);
							}
							mScrapTargetUserName = cursor_user;
							currentCheckedPosition = position;
						} else {
							if (currentCheckedPosition == position) {
								mScrapTargetUserName = null;
								currentCheckedPosition = -1;
							}
						}
					}
				}
			});

			// Checkboxes show only in MODE_SELECT. A row pre-checked at load time has its checkbox
			// disabled through isEnabled.
			myCheck.setVisibility(mMode == MODE_SELECT ? View.VISIBLE : View.GONE);
			myCheck.setEnabled(this.isEnabled(position));

			long aid = mApp.getAID();
			// The lookups run only for an account id above -1. Otherwise the name stays null and
			// the default avatar is used.
			if (aid > -1) {
				SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
				DbPerson user = DbPerson.findByUser(db, aid, cursor_user);

				// 名前の取得
				view_name = mNameManager.getPriorityName(cursor_user);

				// アバターイメージの取得
				Bitmap avatar = DbPerson.findPhoto1ByUser(db, aid, cursor_user);
				DbContactGroup dbContactGroup = DbContactGroup.findByGnameAndUser(db, aid, ":fav", cursor_user);
				if(dbContactGroup != null){
					icon_id = R.drawable.kanriicon_fill;
				}
				// A stored photo1 on the person record replaces the avatar from findPhoto1ByUser.
				if (user != null) {
					if (user.photo1 != null) {
						avatar = BitmapFactory.decodeByteArray(user.photo1, 0, user.photo1.length);
					}
				}
				view_avatar = avatar;

			}

			if (view_avatar != null) {
				myAvatar.setImageBitmap(view_avatar);
			} else {
				myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), cursor_user));
			}

			myOfficial.setVisibility(View.GONE);

			firstnamejp.setText(view_name);

			// The icon is hidden first so a recycled view does not keep a previous row's favourite
			// mark.
			myIcon.setVisibility(View.GONE);
			if(icon_id > 0){
				myIcon.setVisibility(View.VISIBLE);
				myIcon.setImageResource(icon_id);
			}


		}

		/**
		 * Party members get the uncheckable layout. The office mode background is set, and the
		 * view is bound at once.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {


			String cursor_user = cursor.getString(cursor.getColumnIndex("user"));

			int resId =  ( mPartyUserList!=null && mPartyUserList.contains(cursor_user))? R.layout.listitem_contact_uncheckable : R.layout.listitem_contact;

			View view = inflater.inflate(resId, parent, false);
			if(mApp.getAppMode().equals("office")){
				view.setBackgroundResource(R.drawable.selector_listitem_background_office);
			}
			this.bindView(view, context, cursor);
			return view;
		}

		/**
		 * Disables exactly the positions that were checked in the snapshot from onLoadFinished.
		 * SparseBooleanArray.get returns false for positions it does not hold, so those rows stay
		 * enabled.
		 */
		@Override
		public boolean isEnabled(int position){
			if(mCheckedPositions.get(position)){
				//checkがついていたらクリックできない
				return false;
			}else {
				return true;
			}
		}
	}

}
