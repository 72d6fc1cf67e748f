/*
 * Edits a group's name, avatar and member roster. Setup reads the group id and the member, invite
 * and invited lists from the launching intent, fills the name and photo from the local database,
 * and starts a loader. The loader builds the member list from those lists plus the users picked in
 * the contact picker. The avatar goes through camera or gallery, then a square crop, EXIF
 * orientation correction and a 200x200 scale. The Save header button sends a remove request for
 * each member unchecked in the picker, then posts the name, photo and pending invites and stores
 * the result locally. Join and leave broadcasts update the lists and reload.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.common.CheckableLinearLayout;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserNameInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.GroupEditContactLoader;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoHelper;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GroupEditActivity extends BaseBoundActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<List<GroupContactInfo>> {
    /**
     * Resolves to the simple name of the enclosing class through an anonymous subclass, so the tag
     * needs no literal string.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    
	/**
	 * Request codes that onActivityResult switches on; as switch labels they must stay distinct
	 * from each other and from Crop.REQUEST_CROP.
	 */
	private static final int REQUEST_IMAGE_CAPTURE  = 10;
	private static final int REQUEST_GET_CONTENT = 20;
	private static final int REQUEST_CONTACT_SELECT = 50;

	/**
	 * When the intent's mode extra equals this value, initByIntent opens the contact picker as
	 * soon as setup finishes.
	 */
	public static final String ENUM_MODE_ADD = "add";

	/**
	 * Current members of the group; contact picker results and join/leave broadcasts change it in
	 * place.
	 */
	private ArrayList<String> mTargetMemberList;
	/**
	 * Invites from the intent; doRefresh merges it with mAddInviteSet, and a successful save moves
	 * its entries into mTargetInvitedList.
	 */
	private ArrayList<String> mTargetInviteList;
	private ArrayList<String>  mTargetInvitedList;
    /**
     * Members unchecked in the picker, collected until Save sends one withdraw request per entry.
     */
    private ArrayList<String> mDeleteMemberList;
	/**
	 * Insertion-ordered sets that drop duplicates, so picking the same user in several picker
	 * rounds queues them once.
	 */
	private Set<String> mAddInviteSet;
	private Set<String> mAddInvitedSet;

	/**
	 * Group id, or an empty string for a new group; emptiness chooses create over update in doSave
	 * and skips the withdraw receiver in initByIntent.
	 */
	private String mTargetGroup;
	private String mTargetMode;

	private GroupWithDrawReceiver groupWithDrawReceiver;

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
	private NameManager mNameManager;

	private PhotoManager mPhotoManager;
	private PhotoHelper mPhotoHelper;

	private static final int LOADER_ID = 0;

	private ViewGroup myEmpty;

	private ArrayAdapter<GroupContactInfo> mAdapter;

	private ProgressBar myProgressBar;

	private ListView myListView;
	
	private Button myContactSelect;

	/**
	 * Keys of the remove request built in withdrawGroup.
	 */
	private final String MODE = "mode";
	private final String GROUP_NAME = "groupname";
	private final String REMOVE = "remove";
	private final String TARGET_USERNAME = "targetUsername";

	private static final int MODE_VIEW = 0;
	/**
	 * Only one mode is defined; both header buttons act only while mMode holds it.
	 */
	private int mMode = MODE_VIEW;

	private ViewGroup   myMain;
	private ImageView   myPhoto;
	private EditText    myName;

	@Override
	protected void doCreate() {
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_group_edit);
		} else {
			setContentView(R.layout.activity_group_edit);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_editGroup), mHeaderOnClickListener);

		mPhotoManager = new PhotoManager(this);
		mNameManager = new NameManager(getApplicationContext());

		myMain      = (ViewGroup)getViewById(R.id.myMain);
		myPhoto     = (ImageView)getViewById(R.id.myPhoto);
		myName      = (EditText)getViewById(R.id.edtFirstNameJP);

		myListView = (ListView)getViewById(R.id.myListView);
		myProgressBar = (ProgressBar)getViewById(R.id.myProgressBar);
	
		myEmpty    = (ViewGroup) getViewById(R.id.myEmpty);
	
		myContactSelect = (Button)getViewById(R.id.myContactSelect);

		// Avatar
		myPhoto.setOnClickListener(this);
		mPhotoHelper = new PhotoHelper(myPhoto, ThemeUtil.getResourceId(
				mApp.getThemeId(), "GROUP_DEFAULT"));
		// Cleared here; initByIntent fills it from the database.
		myName.setText(null);
		// Filters apply in order: UserNameInputFilter first, then a cap of 20 characters.
		myName.setFilters(new InputFilter[]{new UserNameInputFilter(), new InputFilter.LengthFilter(20)});

		mAdapter = new GroupContactAdapter(getActivity(), R.layout.listitem_group_contact);

		mAddInviteSet = new LinkedHashSet<>();
		mAddInvitedSet = new LinkedHashSet<>();

		myListView.setAdapter(mAdapter);
		// Rows take no clicks: the listener is empty and the adapter reports every row as
		// disabled.
		myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		myListView.setItemsCanFocus(false);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			}

		});

        myContactSelect.setOnClickListener(this);

		myProgressBar.setVisibility(View.VISIBLE);

		myListView.setVisibility(View.INVISIBLE);
		myEmpty.setVisibility(View.INVISIBLE);

		// Has to come after myName, mPhotoHelper and the add sets are created, because
		// initByIntent writes the name and photo and may post doContactSelect.
		initByIntent(getIntent());

		//表示色に従い操作部分の色を変える
		LinearLayout rl = (LinearLayout) getViewById(R.id.myMainLayout);
		// Office mode gets the bg drawable; every other mode gets the theme's window background
		// color.
		if (mApp.getAppMode().equals("office")) {
			rl.setBackgroundResource(R.drawable.bg);
		} else {
			rl.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	@Override
	protected void doInitialize() {
		// Listens for messages and roster sync on the local broadcast manager; doFinalize
		// unregisters the same receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(App.ACTION_MESSAGE_RECEIVED);
		intentFilter.addAction(App.ACTION_SYNC_ROSTER_FINISHED);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mMessageReceivedReceiver, intentFilter);
	}

	@Override
	protected void doFinalize() {
		// The withdraw receiver exists only when initByIntent saw a non-empty group, hence the
		// null check.
		if (groupWithDrawReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
		}
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);
	}

	@Override
	protected void doStartup() {
		doChangeMode();
		doRefresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A capture Uri saved before recreation is handed to a fresh PhotoManager, so
		// doGetImageResult can still find the camera's output file.
		if (savedInstanceState != null) {
			Uri savedUri = savedInstanceState.getParcelable("extra_saved_uri");
			if (savedUri != null) {
				mPhotoManager = new PhotoManager(this);
				mPhotoManager.setSaveUriImageCapture(savedUri);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPhotoManager != null) {
			// Stored under the same key that onCreate reads back.
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Resets the group fields from the new intent and re-registers the withdraw receiver for
		// the new group.
		initByIntent(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.myPhoto) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_avatar, menu);
			// The avatar menu's delete entry is hidden, so only camera, gallery and cancel are
			// offered.
			MenuItem menuItem = menu.findItem(R.id.actDelete);
			// 表示不要
			menuItem.setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.actCamera: {
				// Results come back to onActivityResult under these request codes.
				mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
			}
			break;
			case R.id.actSelect: {
				mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
			}
			break;
			// Cancel closes the menu and consumes the event without doing anything else.
			case R.id.actCancel: {
			}
			break;
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_GET_CONTENT:
			case REQUEST_IMAGE_CAPTURE: {
				// After the camera returns, the window is forced out of fullscreen. A layout pass
				// is posted to the next loop iteration so the content view reflows with the new
				// flags.
				if (requestCode == REQUEST_IMAGE_CAPTURE) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							findViewById(android.R.id.content).requestLayout();
						}
					});
				}

				if (resultCode == RESULT_OK) {
					// Only a single image continues to the crop step; multiple results are
					// ignored.
					mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener() {
						@Override
						public void onFinishedSingle(Uri uri) {
							beginCrop(uri);
						}

						@Override
						public void onFinishedMultiple(List<Uri> uris) {
						}
					});
				}

			}
			break;
			case REQUEST_CONTACT_SELECT: {
				if (resultCode == RESULT_OK)  {
					if(data != null) {
						// The picker returns two lists: the entries that were added and the users
						// left unchecked.
						ArrayList<String> addedMember = data.getStringArrayListExtra(App.EXTRA_ADDED_USER_LIST);
						ArrayList<String> removedMember = data.getStringArrayListExtra(App.EXTRA_NOCHECK_LIST);

						for(int i = 0; i < addedMember.size(); i++) {
							String lMember = addedMember.get(i);
							// Entries prefixed "added:" are new picks. The prefix is stripped
							// ("added:bob" becomes "bob") and the user is queued for invite unless
							// already a member or invited. Entries without the prefix go to the
							// invited set.
							if(lMember.startsWith("added:")) {
								String lUser = lMember.replace("added:","");
								if(!mTargetInvitedList.contains(lUser) && !mTargetMemberList.contains(lUser)) {
									mAddInviteSet.add(lUser);
								}
							} else {
								mAddInvitedSet.add(lMember);
							}
						}

						// The delete list keeps the removals from every picker result until Save
						// is pressed.
						if(mDeleteMemberList == null) {
							mDeleteMemberList = new ArrayList<String>();
						}

						// Only current members count as removals. Each one moves from the member
						// list to the delete list, so a later result naming the same user finds
						// nothing to move.
						for(String lUser : removedMember) {
							if(mTargetMemberList.contains(lUser)) {
								mTargetMemberList.remove(lUser);
								mDeleteMemberList.add(lUser);
							}
						}
					}
				}
			}
			break;
			case Crop.REQUEST_CROP: {
				// The crop started by beginCrop reports back under Crop's own request code.
				handleCrop(resultCode, data);
			}
			break;
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.myContactSelect: {
				doContactSelect();
			}
			break;
			case R.id.myPhoto: {
				// ソフトキーボードを隠す
				doHideSoftKeyboard(null);
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
			}
			break;
		}
	}

    // ---- LoaderManager.LoaderCallbacks 実装

	@Override
	public Loader<List<GroupContactInfo>> onCreateLoader(int id, Bundle bundle) {
		// Logs the current method's name, taken from the top frame of a fresh stack trace.
		Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
		// The bundle is the one doRefresh builds, holding the aid and the member, invite and
		// invited lists.
		return new GroupEditContactLoader(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<List<GroupContactInfo>> loader, List<GroupContactInfo> contactList) {
		Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

		// Resets mNameManager before the rows are refilled; getView asks it for each row's display
		// name.
		mNameManager.reset();

		// Loadが完了したらListViewに一覧を追加
		mAdapter.clear();
		if (contactList != null && contactList.size() > 0) {
			for (GroupContactInfo info : contactList) {
				mAdapter.add(info);
			}
		}
		mAdapter.notifyDataSetChanged();

		myProgressBar.setVisibility(View.INVISIBLE);

		// An empty result shows the empty view instead of the list. Only a non-empty result
		// relabels the select button as member editing.
		if(mAdapter.getCount() > 0) {
			myListView.setVisibility(View.VISIBLE);
			myListView.invalidateViews();
			myEmpty.setVisibility(View.INVISIBLE);
			myContactSelect.setText(R.string.com_edit_members);
		} else {
			myListView.setVisibility(View.INVISIBLE);
			myEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<GroupContactInfo>> loader) {
		Log.d("loader", getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
	}

	/**
	 * 端末内のグループ情報を含むデータベース内で、グループを検索＆作成し、
	 *　データベース内の情報に基づき、グループ表紙のテキストなどデータを更新する
	 * @param intent
	 */
	private void initByIntent(Intent intent) {
		mTargetGroup = null;
		mTargetMemberList = null;
		mTargetInviteList = null;
		mTargetInvitedList = null;
		mTargetMode = null;
		if (intent != null) {
			mTargetGroup = intent.getStringExtra(App.EXTRA_GROUP);
			mTargetMemberList = intent.getStringArrayListExtra(App.EXTRA_MEMBER_LIST);
			mTargetInviteList = intent.getStringArrayListExtra(App.EXTRA_INVITE_LIST);
			mTargetInvitedList = intent.getStringArrayListExtra(App.EXTRA_INVITED_LIST);
			mTargetMode = intent.getStringExtra(App.EXTRA_MODE);

		}
		if (mTargetGroup == null) {
			mTargetGroup = "";
		}
		if (mTargetMemberList == null) {
			mTargetMemberList = new ArrayList<String>();
		}
		if (mTargetInviteList == null) {
			mTargetInviteList = new ArrayList<String>();
		}
		if (mTargetInvitedList == null) {
			mTargetInvitedList = new ArrayList<String>();
		}
        if (mDeleteMemberList == null) {
            mDeleteMemberList = new ArrayList<String>();
        }
		if (mTargetMode == null) {
			mTargetMode = "";
		}

		// groupがある場合のみ receiverインスタンスを登録します
		if (!TextUtils.isEmpty(mTargetGroup)) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(App.ACTION_GROUP_WITHDRAW);

			// Any receiver for a previous group is unregistered before the new one replaces it, so
			// only the current group is watched.
			if (groupWithDrawReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
			}
			groupWithDrawReceiver = new GroupWithDrawReceiver(this, mTargetGroup);
			LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
		}

		SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
		// Looks up the group's own person row by the group id to fill the name field and avatar.
		DbPerson dbPerson = DbPerson.getByUser(db, mApp.getAID(), mTargetGroup);

		myName.setText(dbPerson.nickname);
		// Puts the cursor after the loaded name.
		myName.setSelection(myName.getText().length());

		Bitmap avatar = null;
		byte[] blob = dbPerson.photo1;
		// With no stored photo, avatar stays null and is passed to setPhoto as null; the helper
		// was built with the theme's group default image.
		if (blob != null) {
			avatar = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		mPhotoHelper.setPhoto(avatar);
		if(ENUM_MODE_ADD.equals(mTargetMode)) {
			// Posted so the picker starts only after the current setup has finished.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					doContactSelect();
				}
			});
		}
	}
    
	private void doChangeMode() {
		// In view mode the left header button reads Back and the right one Save.
		Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		Button btnRight = (Button)mHeaderManager.getBtnRight();

		if (mMode == MODE_VIEW) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.com_save);
		}
	}

    /**
     * メンバー一覧の更新
     */

	private void doRefresh() {
		Bundle args = new Bundle();
		args.putLong("aid", mApp.getAID());
		args.putStringArrayList("member_list", mTargetMemberList);

		HashSet lInvite = new HashSet<>(mTargetInviteList);
		lInvite.addAll(mAddInviteSet);
		ArrayList<String> wInvite = new ArrayList<>(lInvite);
		HashSet lInvited = new HashSet<>(mTargetInvitedList);
		lInvited.addAll(mAddInvitedSet);
		ArrayList<String> wInvited = new ArrayList<>(lInvited);
		args.putStringArrayList("invite_list", wInvite);
		args.putStringArrayList("invited_list", wInvited);

		LoaderManager loaderManager = getActivity().getSupportLoaderManager();
		Loader<List<GroupContactInfo>> loader = loaderManager.getLoader(LOADER_ID);
		// An existing loader is restarted because initLoader would reuse it with its old
		// arguments; the first call creates it.
		if (loader != null) {
			loaderManager.restartLoader(LOADER_ID, args, this);
		} else {
			loaderManager.initLoader(LOADER_ID, args, this);
		}
	}

	private void doBack() {
		finish();
	}

	/* 編集内容を保存します */
	private void doSave() {
		final String gnickname = myName.getText().toString().trim();
		// The photo is serialized as JPEG into a string, and the matching mime type goes with it.
		final String gphoto_binval = mPhotoHelper.getSerializedPhoto(Bitmap.CompressFormat.JPEG);
		final String gphoto_type = PhotoHelper.getMimeType(Bitmap.CompressFormat.JPEG);

		String errMsg = "";
		if (TextUtils.isEmpty(gnickname)) {
			errMsg = getString(R.string.msg_err_empty_group_name);
		}
		if (!TextUtils.isEmpty(errMsg)) {
			Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
			return;
		}

		Bundle args = new Bundle();
		args.putAll(CtxUtil.getCommonApiParam(getActivity()));
		if (TextUtils.isEmpty(mTargetGroup)) {
			args.putString("mode", "create");
		} else {
			args.putString("mode", "update");
		}
		args.putString("username", mApp.getUsername());
		args.putString("password", mApp.getPassword());
		if (!TextUtils.isEmpty(mTargetGroup)) {
			args.putString("groupname", mTargetGroup.split("@")[0]);
		}
		args.putString("gnickname", gnickname);

		// プロフィール (ファイルアップロードでなくbase64の画像文字列を送る)
		args.putString("gphoto[binval]", gphoto_binval);
		args.putString("gphoto[type]", gphoto_type);

		final ArrayList<String> invites = new ArrayList<>();
		// Only adapter rows in the "invite" state with a non-empty user become invites; rows in
		// the "invited" state are not resent.
		for (int j = 0; j < mAdapter.getCount(); j++) {
			GroupContactInfo groupContactInfo = mAdapter.getItem(j);
			
			if ( "invite".equals(groupContactInfo.state) && !TextUtils.isEmpty(groupContactInfo.user))
				invites.add(groupContactInfo.user.split("@")[0]);
		}
		args.putStringArray("invites[]", invites.toArray(new String[invites.size()]));

		ApiHelper.call(this, "https://api.example/api/001/group.php", args, new ApiHelper.CallAdapter(this) {

			@Override
			public boolean onSuccess(JSONObject data) {
				data.optString("mode");  /* パラメータのmodeの取得 */
				String groupname = data.optString("groupname");

				// On success the group's cached entry is erased and its person row gets the new
				// nickname and photo. Pending invites then move to the invited list before the
				// activity finishes.
				GroupManager.getInstance(getApplicationContext()).erase(groupname);

				SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
				DbPerson dbPerson = DbPerson.getByUser(db, mApp.getAID(), groupname + "@messaging.example");
				dbPerson.nickname = gnickname;
				dbPerson.setPhotos(gphoto_binval);
				dbPerson.save(db);

				mTargetInvitedList.addAll(mTargetInviteList);
				mTargetInviteList.clear();
				
				Toast.makeText(getApplicationContext(), R.string.msg_info_done, Toast.LENGTH_SHORT).show();

				finish();

				return true;
			}

			@Override
			public void onFailure(JSONObject data) {
				// A toast shows only when no response data came back.
				if (data == null) {
					Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * グループからメンバーを脱退させる
	 *
	 * @param targetUserName
	 */
	private void withdrawGroup(String targetUserName) {
		if (mTargetGroup != null) {
			Bundle args = new Bundle();
			args.putAll(CtxUtil.getCommonApiParam(getActivity()));
			args.putString(MODE, REMOVE);
			args.putString(GROUP_NAME, UserUtil.parseUsername(mTargetGroup));
			args.putString(TARGET_USERNAME, UserUtil.parseUsername(targetUserName));

			ApiHelper.call(this, "https://api.example/api/001/group.php", args, new ApiHelper.BaseCallAdapter() {


				@Override
				public boolean onSuccess(JSONObject data) {
					return true;
				}

                @Override
                public void onFailure(JSONObject data) {
                    if (data == null) {
                        Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    }
                }
            });
		}
	}

	private void doContactSelect() {
		// Passes the current members and invited users so the picker can mark them; its answer
		// returns under REQUEST_CONTACT_SELECT.
		Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
		// ContactSelectActivity用
		intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_group));
		// ContactSelectActivityへ情報を引き渡し
		intent.putExtra(App.EXTRA_MEMBER_LIST, mTargetMemberList);
		intent.putExtra(App.EXTRA_CONTACT_EDIT, getString(R.string.com_edit_members));
		intent.putExtra(App.EXTRA_INVITED_LIST, mTargetInvitedList);
		startActivityForResult(intent, REQUEST_CONTACT_SELECT);
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, replacing the previous output.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		// 画面のサイズから決定
		int maxWidth = myMain.getMeasuredWidth();
		int maxHeight = myMain.getMeasuredHeight();
		new Crop(source).output(destination).withAspect(100, 100).withMaxSize(maxWidth, maxHeight).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		// Reads the EXIF orientation of the cropped file into a matrix. If the file cannot be
		// read, or the tag is missing, normal or unlisted, the matrix stays identity. The image is
		// decoded, transformed with filtering, then scaled to 200x200. For example, a 400x400 crop
		// tagged ROTATE_90 is turned a quarter turn and halved to 200x200.
		if (resultCode == RESULT_OK) {
			final String outputPath = Crop.getOutput(result).getPath();
			ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(outputPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			final Matrix m = new Matrix();
			if (exifInterface != null) {
				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						m.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						m.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						m.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						m.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// A -90 degree turn is the same as 270 degrees clockwise.
						m.postRotate(-90);
						break;
					// Transpose is a -90-degree rotation followed by a vertical flip. Transverse is
					// the same with 90 degrees.
					case ExifInterface.ORIENTATION_TRANSPOSE:
						m.postRotate(-90);
						m.postScale(1, -1);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						m.postRotate(90);
						m.postScale(1, -1);
						break;
				}
			}
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			final Bitmap source = BitmapFactory.decodeFile(outputPath, opts);
			final Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
			final Bitmap avatar = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

			mPhotoHelper.setPhoto(avatar);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	// ---- ヘッダ操作

	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View view) {
            if (mMode == MODE_VIEW) {
                doBack();
            }
        }

        @Override
        public void onClickBtnRight(View view) {
            if (mMode == MODE_VIEW) {
                for (String lUser : mDeleteMemberList) {
                    withdrawGroup(lUser);
                }
                doSave();
            }
        }

    }


    // ---- その他	

	private class GroupContactAdapter extends ArrayAdapter<GroupContactInfo> {

		private LayoutInflater inflater;
		private int resId;

		private boolean flagItem = true;

		public GroupContactAdapter(Context context, int resource) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
			resId = resource;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables every row, which is why the list's item click listener never fires.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(resId, null);

				// Only newly inflated rows get the office background; recycled rows keep the one
				// they already have.
				if (mApp.getAppMode().equals("office")) {
					view.setBackgroundResource(R.drawable.selector_listitem_background_office);
				}
			}

			GroupContactInfo info = getItem(position);
			if (info != null) {
				CheckBox mCheck = (CheckBox) BaseFragmentActivity.getViewById(view, R.id.myCheck);
				ImageView mAvatar = (ImageView) BaseFragmentActivity.getViewById(view, R.id.myAvatar);
				TextView mName = (TextView) BaseFragmentActivity.getViewById(view, R.id.edtFirstNameJP);
				TextView mState = (TextView) BaseFragmentActivity.getViewById(view, R.id.myState);
				LinearLayout mBg = (CheckableLinearLayout) BaseFragmentActivity.getViewById(view, R.id.backgroundList);

				mCheck.setVisibility(View.GONE);

				final long aid = mApp.getAID();
				Bitmap avatar = null;
				// The avatar and priority name are looked up only when aid is above -1. Otherwise
				// the row keeps the loader's name and falls back to the theme default avatar.
				if (aid > -1) {
					SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
					DbPerson person = DbPerson.findByUser(db, aid, info.user);

					info.name = mNameManager.getPriorityName(info.user);

					if (person != null) {
						byte[] blob = person.photo1;
						if (blob != null) {
							avatar = BitmapFactory.decodeByteArray(blob, 0, blob.length);
						}
					}
				}
				if (avatar != null) {
					mAvatar.setImageBitmap(avatar);
				} else {
					mAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), info.user));
				}

				mName.setText(info.name);
				String stateStr = null;
				// Both pending states show the same inviting label; members get no label and the
				// label view is hidden.
				if ("invite".equals(info.state) || "invited".equals(info.state)) {
					stateStr = getString(R.string.com_inInviting);
				}
				mState.setText(stateStr);
				mState.setVisibility(!TextUtils.isEmpty(stateStr) ? View.VISIBLE : View.GONE);

				// リスト背景を交互に切り替える
				if (position % 2 == 0) {
					mBg.setBackgroundColor(getResources().getColor(R.color.color_background_list_view));
					flagItem = false;
				} else {
					mBg.setBackgroundColor(getResources().getColor(R.color.white));
					flagItem = true;
				}
			}
			return view;
		}

	}
	
	private BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver();
	/**
	 * Reads a JSON extra with Gson. A "leave" removes the operator from members, and a "join"
	 * moves the operator from invited to members. Any other or absent type leaves the lists alone,
	 * but the loader still reloads. Broadcasts without the extra return before the reload.
	 */
	private class MessageReceivedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra = intent.getStringExtra(App.EXTRA_EXTRA);
			if(TextUtils.isEmpty(extra)) {
				return;
			}

			String operator = "";
			String type = "";
			JsonObject jsonObject = new Gson().fromJson(extra,JsonObject.class);
			if(jsonObject != null) {
				if(jsonObject.has("type")) {
					type = jsonObject.get("type").getAsString();
				}

				if(jsonObject.has("operator")) {
					// The operator is normalized with UserUtil.parseJid so it matches the entries
					// in the member lists.
					operator = UserUtil.parseJid(jsonObject.get("operator").getAsString());
				}

				if(type.equals("leave")) {
					mTargetMemberList.remove(operator);
				} else if(type.equals("join")) {
					mTargetInvitedList.remove(operator);
					mTargetMemberList.add(operator);
				}
			}

			doRefresh();
		}
	}

}
