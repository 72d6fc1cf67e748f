/*
 * Shows the signed-in user's profile and team role, and saves each edit to the server right after
 * it is made. Profile and team data load through two network tasks. Edits come back from the edit
 * screens on the app-wide RxBus, from the birthday and gender dialogs, and from the photo
 * pick-and-crop flow. Every change ends in doSaveUserProfile (personal fields) or
 * putSaveUserProfileTeam (role and team comment). Each of these reloads the screen from the server
 * when it succeeds. Network tasks are held in one CompositeDisposable and the bus subscription in
 * another, and both are cleared in onDestroy.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserIdInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.AccountManager;
import com.renvetro.ss.teamnote_chatt.manager.FacebookLoginManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.fragment.BirthDatePickerDialogFragment;
import com.renvetro.ss.teamnote_chatt.ui.model.Family;
import com.renvetro.ss.teamnote_chatt.ui.model.ProfileInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.CommentModel;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.FirtNameLastNameProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.NameSurnameProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.RoleProfile;
import com.renvetro.ss.teamnote_chatt.ui.model.rxbus.ScholasticProfile;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostSaveUserProfileTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostUserProfileTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PutSaveUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.request.SaveProfileRequest;
import com.renvetro.ss.teamnote_chatt.ui.request.UserSaveProfileTeamRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.AppliedUserResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.PhotoResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.ProfileSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.soundcloud.android.crop.Crop;
import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseBoundActivity {

	private static final String TAG = ProfileActivity.class.getSimpleName();

	/**
	 * The only mode this screen has; doChangeMode and the header listener act only when mMode
	 * equals it.
	 */
	private static final int MODE_VIEW = 0;
	/**
	 * Request codes for the camera and gallery results; onActivityResult sends both into the same
	 * crop flow.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 10;
	private static final int REQUEST_GET_CONTENT = 20;


	private int mMode = MODE_VIEW;
	/**
	 * Handles the header's left and right buttons: back, and a full profile save.
	 */
	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
	private HeaderManager mHeaderManager;

	/**
	 * Views bound by ButterKnife in doCreate; they are null until ButterKnife.bind has run.
	 */
	@BindView(R.id.myAvatar) ProfileImageView myAvatar;
	@BindView(R.id.myBirthday) TextView myBirthday;
	@BindView(R.id.mySex) TextView mySex;
	@BindView(R.id.myMain) LinearLayout myMain;

	@BindView(R.id.btnEditRegister) Button mBtnEditAppliedUser;
	@BindView(R.id.myProgressBar) ProgressBar myProgressBar;
	@BindView(R.id.tvFirstNameJP) TextView mTvFirstNameJP;
	@BindView(R.id.tvLastNameJP) TextView mTvLastNameJP;
	@BindView(R.id.tvFirstName) TextView mTvFirstName;
	@BindView(R.id.tvLastName) TextView mTvLastName;
	@BindView(R.id.tvScholastic) TextView mTvScholastic;
	@BindView(R.id.tvEmail) TextView mTvEmail;
	@BindView(R.id.tvComment) TextView mTvComment;
	@BindView(R.id.tvRole) TextView mTvRole;

	/**
	 * Set from the intent's mode extra on the first doStartup only, so the ID-entry prompt is
	 * offered once per instance.
	 */
	private String mCurrentMode;
	private App.ProfileData mProfileData;
	/**
	 * Relationship text shown with role "4"; checkRole keeps it, and putSaveUserProfileTeam sends
	 * it only for that role.
	 */
	private String roleStatus;

	/**
	 * Current avatar bitmap; null means the default image is shown, which also hides the delete
	 * item in the avatar menu.
	 */
	private Bitmap mBitmap;
	private AlertDialog mAlertDialog = null;

	private RxPermission mRxPermission;
	private PhotoManager mPhotoManager;

	private BirthDatePickerDialogFragment mBirthDayPickerFragment;

	private CharSequence[] mGenderList;
	/**
	 * Index into mGenderList; -2 means no gender has been loaded or chosen yet, and it is what
	 * doSaveUserProfile sends until then.
	 */
	private int mSelectedSex = -2;
	private static final int SEX_POSITION_MALE = 0;
	private static final int SEX_POSITION_FEMALE = 1;
	private static final int SEX_POSITION_OTHER = 2;

	/**
	 * Grade code as a numeric string exchanged with the server, with -1 and 7 to 22 as the values
	 * setGrade maps; mYear holds the year within that school band.
	 */
	private String mGrade;
	private String mYear;

	//Edit team profile
	private String mAppliedTeamMemberId;
	/**
	 * Team role code "1" to "4" as returned by the team-profile task or sent from the role editor.
	 */
	private String mRole;

	private FacebookLoginManager mFacebookLoginManager;

	/**
	 * Network tasks are kept apart from the RxBus subscription so that handlerEditProfile can
	 * reset its listener without cancelling requests in flight.
	 */
	private CompositeDisposable mCompositeDisposable;
	private CompositeDisposable mCompositeDisposableListener;
	private TeamInfo mTeamInfo;

	// Set on return from camera/gallery so onStart or onResume decrements the running-activity count only once.
	private boolean isForceIncrementRunning;

	private boolean mIsSaving;

	/**
	 * Family members already registered through this account; when it is non-empty the role cannot
	 * be changed.
	 */
	private List<AppliedUserResponse> appliedFamilyMember;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info is read but not used; the actions depend only on the item id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.actDelete:
				// Resets the avatar to the theme default and saves at once.
				doClearPhoto();
				break;
			case R.id.actSelect:
				// The running-activity count goes up before leaving for the gallery or camera.
				// onStart or onResume takes it back down through isForceIncrementRunning once the result has
				// come back.
				mApp.incrementRunningActivity();
				// The running-activity count was incremented just above because the app leaves
				// this screen while the picker is open.
				mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
				break;
			case R.id.actCamera:
				mApp.incrementRunningActivity();
				mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
				break;
			case R.id.actCancel:
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_IMAGE_CAPTURE:
				// Set before the result code is checked, so a cancelled camera or gallery pick
				// still makes onResume decrement the count that onContextItemSelected incremented.
				isForceIncrementRunning = true;
				// The camera can return with the window still in fullscreen; the flags are swapped
				// and a relayout is posted so it runs after the window has applied them.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						findViewById(android.R.id.content).requestLayout();
					}
				});
				// falls through
			case REQUEST_GET_CONTENT:
				// Needed again here because a gallery result enters at this case and skips the
				// camera case above.
				isForceIncrementRunning = true;
				if (resultCode == RESULT_OK) {
					// Only a single picked image is used; it goes straight into cropping.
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
				break;
			case Crop.REQUEST_CROP:
				// The cropped file is rotated, scaled and saved by handleCrop.
				handleCrop(resultCode, data);
				break;
			case 64206: // Facebook login request code
				// This request code is passed to the login manager, which handles its own result.
				mFacebookLoginManager.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("!!!" + ProfileActivity.class.getSimpleName(), "onCreate");

		super.onCreate(savedInstanceState);

		// Permission helper bound to the application context rather than this activity.
		this.mRxPermission = RealRxPermission.getInstance(mApp);
		mCompositeDisposable = new CompositeDisposable();
		mCompositeDisposableListener = new CompositeDisposable();
		mFacebookLoginManager = new FacebookLoginManager(this, savedInstanceState);
		// After the process is recreated, the camera's output URI is restored into a PhotoManager
		// so the pending capture result can still find its file.
		if (savedInstanceState != null) {
			Uri uri = savedInstanceState.getParcelable("extra_saved_uri");
			if (uri != null) {
				this.mPhotoManager = new PhotoManager(this);
				this.mPhotoManager.setSaveUriImageCapture(uri);
			}
		}
		// Starts empty so that the role click handler can check its size before the team data has
		// arrived.
		appliedFamilyMember = new ArrayList<>();
	}

	@Override
	protected void onStart() {
		// The team profile is reloaded on every start, so changes made in
		// ProxyRegistrationEditActivity show when the user comes back.
		super.onStart();
		// 家族の招待登録を取得
		getUserProfileTeamApplied();

		// The first of onStart and onResume to see the flag clears it, so the count goes down only
		// once for each picker launch.
		if (isForceIncrementRunning) {
			isForceIncrementRunning = false;
			mApp.decrementRunningActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs after onStart, so the flag it sets is handled here.
		if (isForceIncrementRunning) {
			// Clearing the flag first means a later onStart does not decrement the count a second
			// time.
			isForceIncrementRunning = false;
			mApp.decrementRunningActivity();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera output URI so onCreate can restore it if the process is killed while
		// the camera is open.
		if (mPhotoManager != null) {
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	@Override
	protected void doCreate() {
		Log.d("!!!" + ProfileActivity.class.getSimpleName(), "doCreate");

		// Inflates the layout and binds views; every later hook that touches a view depends on
		// this having run.
		setContentView(R.layout.activity_profile);
		ButterKnife.bind(this);

		// Team read from shared preferences; when it is null, team-related loading and saving do
		// nothing.
		mTeamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();

		mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);

		if (mTeamInfo != null){
			// The header title shows the team name, and only when a team is stored.
			mHeaderManager.setTitleText(mTeamInfo.getTeamName(), 0);
		}
		mPhotoManager = new PhotoManager(this);

		// Gender labels, indexed as SEX_POSITION_MALE, SEX_POSITION_FEMALE and SEX_POSITION_OTHER.
		mGenderList = getResources().getStringArray(R.array.gender_array_person);
		// Until the profile photo arrives, the avatar shows the theme default picked from the
		// theme id and username.
		myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));

		createBirthdayPicker();
	}


	/**
	 * Fetches the user's profile and fills the personal fields; used at startup, on refresh and
	 * after each successful save.
	 */
	private void getProfile() {
		String userId = mApp.getUsername();
		// The task is given the mode string "get" to read the stored profile.
		BaseCallbackTask<ProfileResponse> task = new PostUserProfileTask(getActivity(), userId, "get");
		mCompositeDisposable.add(task
				.observable(new BaseCallback.OnFinishCallbackListener() {
					@Override
					public void onSuccess(Object obj, Headers headers) {
						Log.d(TAG,"response === "+ obj.toString());
						ProfileResponse profile = (ProfileResponse) obj;

						if(profile != null){
							if(profile.getPhoto() != null){
								PhotoResponse photoResponse = profile.getPhoto();
								Log.d(TAG, "Photo === " +  photoResponse.getPhotoBase64());
								// A photo with no Base64 data leaves both the current avatar and
								// mBitmap as they are.
								if(!TextUtils.isEmpty(photoResponse.getPhotoBase64())){
									SaveProfileRequest request = new SaveProfileRequest();
									// SaveProfileRequest decodes the type and Base64 pair into a
									// Bitmap; the same decoded photo is kept in mBitmap, so the
									// next save sends it back.
									request.setPhoto(photoResponse.getType(), photoResponse.getPhotoBase64());
									mBitmap  = request.getPhoto();
									myAvatar.setImageBitmap(request.getPhoto());
								}
							}
							// Each name field follows the same rule: a null value from the server
							// shows the unregistered hint, and otherwise the server value is
							// written.
							if (profile.getLastName() == null) {
								mTvLastNameJP.setHint(R.string.com_unregistered);
							}else if(mTvLastNameJP.getText() == null){
								mTvLastNameJP.setHint(R.string.com_unregistered);
							}else {
								mTvLastNameJP.setText(profile.getLastName());
							}

							if (profile.getFirstName() == null) {
								mTvFirstNameJP.setHint(R.string.com_unregistered);
							}else if(mTvFirstNameJP.getText() == null){
								mTvFirstNameJP.setHint(R.string.com_unregistered);
							}else {
								mTvFirstNameJP.setText(profile.getFirstName());
							}

							if (profile.getLastNameAlphabet() == null) {
								mTvLastName.setHint(R.string.com_unregistered);

							}else if(mTvLastName.getText() == null){
								mTvLastName.setHint(R.string.com_unregistered);

							}else {
								mTvLastName.setText(profile.getLastNameAlphabet());

							}
							if (profile.getFirstNameAlphabet() == null) {
								mTvFirstName.setHint(R.string.com_unregistered);
							}else if(mTvFirstName.getText() == null){
								mTvFirstName.setHint(R.string.com_unregistered);
							}else {
								mTvFirstName.setText(profile.getFirstNameAlphabet());

							}
							// The email itself is never shown, only a fixed registered label; an
							// empty but non-null address changes nothing.
							if (profile.getLoginEmail() == null) {
								mTvEmail.setHint(R.string.com_unregistered);
							}else  if(!CtxUtil.checkStringEmptyBoolean(profile.getLoginEmail())){
								mTvEmail.setText("登録済み");
							}
							// The comment hint is set here because the team comment arrives by a
							// separate task in getUserProfileTeamApplied.
							if(mTvComment.getText() == ""){
								mTvComment.setHint(R.string.com_unregistered);

							}
							if(!TextUtils.isEmpty(profile.getBirthday())){
								myBirthday.setText(profile.getBirthday());
							}
							else{

								myBirthday.setHint(R.string.com_unregistered);

							}
							String gender = profile.getGender();

							// The server's gender codes "1", "2" and "3" map to positions 0, 1 and
							// 2; "0" or empty means not set, and any other code leaves
							// mSelectedSex unchanged.
							if (TextUtils.isEmpty(gender) || "0".equals(gender)) {
								mySex.setHint(R.string.com_unregistered);

							} else {
								switch (gender) {
									case "1":
										mSelectedSex = SEX_POSITION_MALE;
										mySex.setText(mGenderList[mSelectedSex]);

										break;
									case "2":
										mSelectedSex = SEX_POSITION_FEMALE;
										mySex.setText(mGenderList[mSelectedSex]);

										break;
									case "3":
										mSelectedSex = SEX_POSITION_OTHER;
										mySex.setText(mGenderList[mSelectedSex]);

										break;
								}
							}
							// set grade
							mGrade = profile.getGrade();
							// A null grade shows the hint; an empty grade leaves the field as it
							// is; any other value is turned into display text by setGrade.
							if (profile.getGrade() == null) {
								mTvScholastic.setHint(R.string.com_unregistered);

							}else if (TextUtils.isEmpty(mGrade) || "".equals(mGrade));
							else{
								Log.d("SetGrade","setGrade");
								setGrade();
							}
						}
					}
					@Override
					public void onError(Object obj, Headers headers) {

					}

					@Override
					public void onFailed(Integer statusCode) {

					}
				}));
	}

	/**
	 * Fills the profile views from plain strings with the same mapping as getProfile, except that
	 * empty fields are left untouched instead of showing hints.
	 */
	private void showProfileInfo(String photo, String type, String firstNameJP, String lastNameJP,
								 String firstNameEN, String lastNameEN, String loginEmail, String birthDate,
								 String gender, String scholastic) {

		if (!TextUtils.isEmpty(photo)) {
			SaveProfileRequest request = new SaveProfileRequest();
			request.setPhoto(type, photo);
			myAvatar.setImageBitmap(request.getPhoto());
		}

		mTvFirstNameJP.setText(firstNameJP);
		mTvLastNameJP.setText(lastNameJP);
		mTvFirstName.setText(firstNameEN);
		mTvLastName.setText(lastNameEN);

		// Unlike getProfile, the actual address is shown here.
		if (!CtxUtil.checkStringEmptyBoolean(loginEmail)) {
			mTvEmail.setText(loginEmail);
		}
		if(!TextUtils.isEmpty(birthDate)){
			myBirthday.setText(birthDate);

		}
		if (!TextUtils.isEmpty(gender) && !"0".equals(gender)) {

			switch (gender) {
				case "1":
					mSelectedSex = SEX_POSITION_MALE;
					mySex.setText(mGenderList[mSelectedSex]);

					break;
				case "2":
					mSelectedSex = SEX_POSITION_FEMALE;
					mySex.setText(mGenderList[mSelectedSex]);

					break;
				case "3":
					mSelectedSex = SEX_POSITION_OTHER;
					mySex.setText(mGenderList[mSelectedSex]);

					break;
			}
		}
		// set grade
		mGrade = scholastic;
		if (TextUtils.isEmpty(mGrade) || "".equals(mGrade));

		else setGrade();
	}

	/**
	 * Loads this user's membership in the stored team: role, relationship, team comment and any
	 * family members registered for it.
	 */
	private void getUserProfileTeamApplied() {
		// Get userProfileTeamApplied
		if (mTeamInfo != null && !CtxUtil.checkStringEmptyBoolean(mTeamInfo.getTeamId())) {
			BaseCallbackTask<UserProfileTeamAppliedResponse> task = new GetUserProfileTeamTask(this, this.mTeamInfo.getTeamId());
			mCompositeDisposable.add(task
					.observable(new BaseCallback.OnFinishCallbackListener() {
						@Override
						public void onSuccess(Object obj, Headers headers) {
							UserProfileTeamAppliedResponse user = (UserProfileTeamAppliedResponse) obj;
							if (user != null) {
								// mRole must be set before checkRole, which switches on it.
								mRole = user.getMemberRole();
								roleStatus = CtxUtil.checkStringNull(user.getMemberRoleRelationship());
								checkRole(CtxUtil.checkStringNull(user.getMemberRoleRelationship()));
								// The family-member edit button works only for role "4"; a
								// non-empty applied-user list below turns it on for other roles
								// too.
								if(user.getMemberRole().equals("4")){
									mBtnEditAppliedUser.setClickable(true);
									mBtnEditAppliedUser.setAlpha(1);
								}else{
									mBtnEditAppliedUser.setAlpha(0.5f);
									mBtnEditAppliedUser.setClickable(false);
								}
								//set comment player
								if (user.getTeamIntroduction() == null) {
									// A null introduction shows the hint, and anything else is
									// written through checkStringNull.
									mTvComment.setHint(R.string.com_unregistered);

								}else {
									mTvComment.setText(CtxUtil.checkStringNull(user.getTeamIntroduction()));
								}
								// check applied user
								if (user.getAppliedUsers() != null) {
									// Only the first applied user is turned into a Family and
									// stored in the App, while the full list is kept for the role
									// check.
									List<AppliedUserResponse> appliedUsers = user.getAppliedUsers();
									if (appliedUsers != null && appliedUsers.size() > 0) {
										appliedFamilyMember = user.getAppliedUsers();
										AppliedUserResponse appliedUserResponse = appliedUsers.get(0);
										mBtnEditAppliedUser.setClickable(true);
										mBtnEditAppliedUser.setAlpha(1);
										mAppliedTeamMemberId = CtxUtil.checkStringNull(appliedUserResponse.getTeamMemberId());
										// save user  to model
										Family family = new Family();
										if (mTeamInfo != null)
											family.setTeamId(mTeamInfo.getTeamId());
										family.setAppliedTeamMemberId(mAppliedTeamMemberId);
										family.setFirstNameJP(appliedUserResponse.getPlayerFirstName());
										family.setLastNameJP(appliedUserResponse.getPlayerLastName());
										family.setFirstName(appliedUserResponse.getPlayerFirstNameAlpha());
										family.setLastName(appliedUserResponse.getPlayerLastNameAlpha());
										family.setGender(appliedUserResponse.getGender());
										family.setGrade(appliedUserResponse.getPlayerGrade());
										family.setBirthday(appliedUserResponse.getBirthDay());
										family.setRelationship(appliedUserResponse.getRelationShip());
										getApp().setFamily(family);
									}
								}else {
									// When there is no applied-user list, both the local list and
									// the App's stored family are reset; an empty list leaves both
									// as they were.
									appliedFamilyMember = new ArrayList<>();
									mApp.setFamily(null);
								}
							}
						}
						@Override
						public void onError(Object obj, Headers headers) {
							Log.e(TAG, "onError =================");
						}

						@Override
						public void onFailed(Integer statusCode) {
							Log.e(TAG, "onFailed =================");
						}
					}));
		}
	}

	private void setGrade() {
		// 就学年 小1-小6まで　中1-中3まで　高1-高3まで　大1-大4まで
		int gradeTeamNote = Integer.parseInt(mGrade);
		// Grade codes: -1 and anything outside 7 to 22 show その他 with year "0". 7 to 12 is 小 1 to 6
		// (for example 7 gives (6%6)+1 = 1, and 12 gives (11%6)+1 = 6). 13 to 15 is 中 1 to 3 (for
		// example 13 gives (3%3)+1 = 1). 16 to 18 is 高 1 to 3. 19 to 22 is 大 1 to 4 (for example
		// 22 gives (7%4)+1 = 4).
		if (gradeTeamNote==-1){
			mTvScholastic.setText("その他");
			mYear = "0";
		}else if (gradeTeamNote>=7 && gradeTeamNote<13){
			mTvScholastic.setText("小 " + ((gradeTeamNote-1)%6+1));
			mYear = String.valueOf((gradeTeamNote-1)%6+1);
		}else if (gradeTeamNote>=13 && gradeTeamNote<16){
			mTvScholastic.setText("中 " + ((gradeTeamNote-10)%3+1));
			mYear = String.valueOf((gradeTeamNote-10)%3+1);
		}else if (gradeTeamNote>=16 && gradeTeamNote<19){
			mTvScholastic.setText("高 " + ((gradeTeamNote-13)%3+1));
			mYear = String.valueOf((gradeTeamNote-13)%3+1);
		}else if (gradeTeamNote>=19 && gradeTeamNote<23){
			mTvScholastic.setText("大 " + ((gradeTeamNote-15)%4+1));
			mYear = String.valueOf((gradeTeamNote-15)%4+1);
		}else {
			mTvScholastic.setText("その他");
			mYear = "0";
		}
	}

	private void createBirthdayPicker() {
		// The picker is built once in doCreate and reused for every birthday click.
		mBirthDayPickerFragment = new BirthDatePickerDialogFragment();
		mBirthDayPickerFragment.setTitle(getString(R.string.com_birthday));
		mBirthDayPickerFragment.setOnDatePickerDialogListener(new BirthDatePickerDialogFragment.BirthDatePickerDialogListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {

				StringBuilder builder = new StringBuilder();
				String strYear = String.valueOf(year);
				// The picker's month is zero-based, and both month and day are padded to two
				// digits. For example, year 2010, month 0, day 5 gives "2010/01/05", the format
				// the birthday click handler splits on "/".
				String strMonth = String.valueOf(month + 1);
				if (month + 1 < 10) {
					strMonth = "0" + strMonth;
				}
				String strDate = String.valueOf(day);
				if (day < 10) {
					strDate = "0" + strDate;
				}
				builder.append(strYear).append("/").append(strMonth).append("/").append(strDate);

				// The new date is written to the view first, because doSaveUserProfile reads the
				// birthday from myBirthday.
				myBirthday.setText(builder.toString());
// do save user profile
				doSaveUserProfile();

			}
		});
	}

	private void handlerEditProfile() {

		// Apply profile edits received on the RxBus
		mCompositeDisposableListener.clear();

		// Listens on the app-wide bus for results posted by the edit screens. Personal fields call
		// doSaveUserProfile, and role and comment call putSaveUserProfileTeam.
		mCompositeDisposableListener.add(App.mRxBus.asFlowable().subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object o) throws Exception {
				if (o instanceof NameSurnameProfile) {

					mTvFirstNameJP.setText(((NameSurnameProfile) o).getName());
					mTvLastNameJP.setText(((NameSurnameProfile) o).getSurname());
					// Every event first updates the views or fields that the save reads, then
					// saves, so the request carries the new values.
					doSaveUserProfile();
				} else if (o instanceof FirtNameLastNameProfile) {
					mTvFirstName.setText(((FirtNameLastNameProfile) o).getFirstName());
					mTvLastName.setText(((FirtNameLastNameProfile) o).getLastName());

					doSaveUserProfile();
				} else if (o instanceof RoleProfile) {
					// The role code is set before checkRole, which switches on mRole, and
					// checkRole also stores the relationship that putSaveUserProfileTeam sends.
					mRole = ((RoleProfile) o).getRole();

					checkRole(CtxUtil.checkStringNull(((RoleProfile) o).getRoleRelationship()));
					putSaveUserProfileTeam();


				} else if (o instanceof ScholasticProfile) {
					// Grade and year are kept for the next save and for reopening the scholastic
					// editor with the current values.
					mGrade = ((ScholasticProfile) o).getGrade();
					mYear = ((ScholasticProfile) o).getNumber();

					String number = "";
					if (!CtxUtil.checkStringEmptyBoolean(((ScholasticProfile) o).getNumber())){
						number = "" + ((ScholasticProfile) o).getNumber();
					}
					if (((ScholasticProfile) o).getNumber() == "ー"){
						mTvScholastic.setText(((ScholasticProfile) o).getScholastic() + " ");
					}else{
						mTvScholastic.setText(((ScholasticProfile) o).getScholastic() + " " + number);
					}
					doSaveUserProfile();
				} else if (o instanceof CommentModel) {

					if(((CommentModel) o).getComment() == ""){
						mTvComment.setHint(R.string.com_unregistered);
					}else{
						mTvComment.setText(((CommentModel) o).getComment());
					}
					putSaveUserProfileTeam();
				}


			}

		}));
	}


	/**
	 * Saves role, relationship and team comment for the stored team; it does nothing unless a team
	 * id and a role are present.
	 */
	private void putSaveUserProfileTeam() {

		if (mTeamInfo != null && !CtxUtil.checkStringEmptyBoolean(mTeamInfo.getTeamId()) && !CtxUtil.checkStringEmptyBoolean(mRole)) {
			UserSaveProfileTeamRequest request = new UserSaveProfileTeamRequest();
			request.setTeamId(this.mTeamInfo.getTeamId());
			request.setMemberRole(mRole);
			// The relationship is sent only for role "4"; other roles send an empty string.
			request.setMemberRoleRelationship(mRole.equals("4")?roleStatus: "");
			// The comment is read back from the view, so callers must write it there first.
			request.setTeamComment(mTvComment.getText().toString().trim());
			BaseCallbackTask<List<Object>> task = new PutSaveUserProfileTeamTask(this, request);
			mCompositeDisposable.add(task
					.observable(new BaseCallback.OnFinishCallbackListener() {

						@Override
						public void onSuccess(Object obj, Headers headers) {
							List<Object> user = (List<Object>) obj;
							if (user != null) {
								// refresh profile
								getProfile();
								// refresh proxy registrations
								getUserProfileTeamApplied();

							}
						}
						@Override
						public void onError(Object obj, Headers headers) {
							Log.e(TAG, "onError =================");
						}

						@Override
						public void onFailed(Integer statusCode) {
							Log.e(TAG, "onFailed =================");
						}
					}));
		}
	}

	/**
	 * Turns mRole into the role label and records the relationship. Roles "1" to "3" have fixed
	 * labels. Role "4" adds "(relationship)" after the family label unless the relationship is
	 * empty, "家族" or "選手の家族". Any other code shows an empty label.
	 */
	private void checkRole(String roleStatus) {

		String role = "";
		switch (mRole){
			case "1":
				role = getResources().getString(R.string.player);
				break;
			case "2":
				role = getResources().getString(R.string.ob_og);
				break;
			case "3":
				role = getResources().getString(R.string.coach);
				break;
			case "4":
				role = roleStatus.equals("")? getResources().getString(R.string.player_family)
						: "家族".equals(roleStatus) || "選手の家族".equals(roleStatus) ? getResources().getString(R.string.player_family): getResources().getString(R.string.player_family) + "(" + roleStatus + ")";
				break;
		}
		// The parameter shadows the field, so the relationship given here becomes the one later
		// team saves send.
		this.roleStatus = roleStatus;
		this.mTvRole.setText(role);
	}

	@Override
	protected void doInitialize() {
		Log.d("!!!" + ProfileActivity.class.getSimpleName(), "doInitialize");

		// プロフィール取得
		getProfile();
		// 家族(proxy登録)の登録内容を取得
		getUserProfileTeamApplied();

		// Listens for the email-authorized broadcast so the email row refreshes when authorization
		// finishes elsewhere; doFinalize removes the receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(App.ACTION_EMAIL_AUTHORIZED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEmailAuthReceiver, intentFilter);

		doRefresh();

		// mProfileData is never assigned in this class, so this email check runs only if it is set
		// somewhere else.
		if (mProfileData != null) {
			if (mApp.isNetworkAvailable()){
				executeCheckMailAddress();
			}
		}
	}

	@Override
	protected void doFinalize() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEmailAuthReceiver);
	}

	@Override
	protected void doStartup() {
		Log.d("!!!" + ProfileActivity.class.getSimpleName(), "doStartup");

		// Subscribes to the edit bus; doRefresh below resubscribes, and handlerEditProfile clears
		// the old subscription each time, so only one is active.
		handlerEditProfile();
		String mode = null;
		Intent intent = getIntent();
		if (intent != null) {
			mode = intent.getStringExtra(App.EXTRA_MODE);
		}

		if (mode != null) {
			// The ID prompt is considered only on the first startup of this instance and only when
			// the account has no ID yet.
			if (mCurrentMode == null) {
				mCurrentMode = mode;
				if ("id_entry".equals(mCurrentMode)) {
					if (TextUtils.isEmpty(mApp.getUserId_2())) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								// Asks for the ID; a taken one is refused and asked for again.
								final Runnable askAgain = this;
								// The input is limited to the characters UserIdInputFilter allows
								// and to its MAX_LENGTH.
								final EditText myId = (EditText) View.inflate(getActivity(), R.layout.dialog_id_entry, null);
								myId.setFilters(new InputFilter[] {
										new UserIdInputFilter(),
										new InputFilter.LengthFilter(UserIdInputFilter.MAX_LENGTH)
								});
								mAlertDialog = new AlertDialog.Builder(getActivity())
										.setTitle(R.string.com_my_id)
										.setMessage(R.string.msg_id_entry)
										.setView(myId)
										.setNegativeButton(android.R.string.cancel, null)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// This runnable is passed along so that a rejected
												// ID posts it again, which reopens this same dialog.
												doCallIdCheck(myId.getText().toString().trim(), askAgain);
											}
										})
										.show();
							}
						});
					}
				}
			}
		}
		doChangeMode();
		doRefresh();
		RelativeLayout layout = (RelativeLayout) getViewById(R.id.myMainLayout);
		// The background is chosen by the app's mode; "office" uses a drawable image, anything
		// else the theme colour.
		if (mApp.getAppMode().equals("office")) {
			layout.setBackgroundResource(R.drawable.bg);


		} else {
			layout.setBackgroundColor(this.getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}


	/**
	 * As BeginActivity's IdCheckTask and IdEntryTask: id_check.php answers code 2000 for an ID
	 * nobody holds, id_entry.php then gives it to this account, and the app keeps it.
	 */
	private void doCallIdCheck(final String id, final Runnable askAgain) {
		// The ID is trimmed by the dialog before it arrives here.
		Bundle params = new Bundle();
		params.putString("id", id);
		AsyncTaskExecutionHelper.executeParallel(new BaseApiTask(Api.PATH_ID_CHECK, this) {
			@Override
			protected void onPostExecute(String responce) {
				try {
					// Anything other than a JSON reply with code 2000 counts as taken, including
					// an empty reply or a parse error, and leads to the toast and the prompt
					// again.
					if (!TextUtils.isEmpty(responce) && new JSONObject(responce).optInt("code") == 2000) {
						doCallIdEntry(id);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_duplicate_id), Toast.LENGTH_LONG).show();
				mMainHandler.post(askAgain);
			}
		}, params);
	}

	private void doCallIdEntry(String id) {
		Bundle params = new Bundle();
		// The account's own username and password go with the ID to claim it.
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());
		params.putString("id", id);
		ApiHelper.call(this, Api.PATH_ID_ENTRY, params, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject json) {
				// The ID is stored as the server returns it in its reply, not as the user typed
				// it.
				mApp.setUserId(json.optString("id"));
				Toast.makeText(getApplicationContext(), R.string.msg_info_saved, Toast.LENGTH_SHORT).show();
				return true;
			}

			@Override
			public void onFailure(JSONObject json) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_register_id_failed), Toast.LENGTH_LONG).show();
			}
		});
	}

	@OnClick({R.id.btnEditRegister,R.id.img_next_jp,R.id.img_next,R.id.myItemEmail,R.id.mySexLayout,R.id.myBirthdayLayout,R.id.btnDeleteAccount,R.id.llRole,R.id.llScholastic,R.id.tvComment,R.id.myAvatar})
	public void onViewClicked(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.btnDeleteAccount:
				// Withdrawal runs only after the user confirms in the dialog.
				DialogUtils.getAlertDialog(this,
						0,
						getString(R.string.confirm),
						getString(R.string.confirm_delete),
						getString(R.string.yes),
						getString(R.string.nope),
						new DialogUtils.AppDialogCallBack() {
							@Override
							public void onClickDialog(DialogInterface dialog, int id) {
								AccountManager accountManager = new AccountManager(getApplicationContext());
								accountManager.executeWithdraw(getCoreService(), new AccountManager.CallBack() {
									@Override
									public void onFinishExecute(boolean result, String message) {
										// Local state is cleared and the app restarts only if the
										// withdrawal succeeds; a failure leaves everything as it
										// was.
										if (result) {
											Adjust.trackEvent(new AdjustEvent("ADJUST_WITHDRAW_EVENT_TOKEN"));
											mApp.clearTeamInfo(getCoreService());
											mApp.clearUserAccount();
											mApp.setAccessToken(null);
											mApp.restartSplash(getActivity());
										}
									}
								});
							}
						});
				break;
			case R.id.btnEditRegister:
				// Both branches use the same extra key: the first applied member's id when one is
				// known, otherwise the team id.
				if (!CtxUtil.checkStringEmptyBoolean(mAppliedTeamMemberId)) {
					intent  = new Intent(this, ProxyRegistrationEditActivity.class);
					intent.putExtra("team_member_id",this.mAppliedTeamMemberId);
					startActivity(intent);
				} else {
					intent  = new Intent(this, ProxyRegistrationEditActivity.class);
					intent.putExtra("team_member_id",mTeamInfo.getTeamId());
					startActivity(intent);
				}
				break;
			case R.id.img_next:
				// Each edit screen is opened with a type code in "edit_profile" (1 Japanese names,
				// 2 alphabet names, 3 role, 4 scholastic, 5 comment) and the current values; its
				// result comes back on the RxBus.
				intent  = new Intent(this, EditProfileActivity.class);
				intent.putExtra("edit_profile", 2);
				intent.putExtra("last_name", mTvLastName.getText().toString().trim());
				intent.putExtra("first_name", mTvFirstName.getText().toString().trim());
				startActivity(intent);
				break;
			case R.id.img_next_jp:
				intent  = new Intent(this, EditProfileActivity.class);
				intent.putExtra("edit_profile", 1);
				intent.putExtra("surname", mTvLastNameJP.getText().toString().trim());
				intent.putExtra("name", mTvFirstNameJP.getText().toString().trim());
				startActivity(intent);
				break;
			case R.id.llRole:
				intent  = new Intent(this, EditProfileActivity.class);
				intent.putExtra("edit_profile", 3);
				// Once a family member is registered through this account, the role editor is
				// blocked and a notice is shown instead.
				if (appliedFamilyMember.size() != 0) {
					new AlertDialog.Builder(this)
							.setMessage("登録済みの選手がいるため、役割は変更できません。")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
				} else {
					if (!CtxUtil.checkStringEmptyBoolean(mRole)) {
						intent.putExtra("role", mRole);
						intent.putExtra("role_string", roleStatus);
					}
					startActivity(intent);
				}
				break;
			case R.id.llScholastic:
				intent  = new Intent(this, EditProfileActivity.class);
				intent.putExtra("edit_profile", 4);
				if (!CtxUtil.checkStringEmptyBoolean(mGrade)) {
					intent.putExtra("grade", mGrade);
				}
				if (!CtxUtil.checkStringEmptyBoolean(mYear)) {
					intent.putExtra("year", mYear);
				}
				startActivity(intent);
				break;
			case R.id.tvComment:
				intent  = new Intent(this, EditProfileActivity.class);
				intent.putExtra("edit_profile", 5);
				intent.putExtra("comment", mTvComment.getText().toString().trim());
				startActivity(intent);
				break;
			case R.id.myAvatar:
				doHideSoftKeyboard(null);
				// The context menu is registered just for this open and removed again, so a long
				// press on the avatar does not show it.
				registerForContextMenu(view);
				openContextMenu(view);
				unregisterForContextMenu(view);
				break;
			case R.id.myBirthdayLayout:
				String strBirthday = myBirthday.getText().toString();
				// Reverses the yyyy/MM/dd text written by onDateSet, turning the month back to the
				// picker's zero-based value; an empty field opens the picker at its default date.
				if (!TextUtils.isEmpty(strBirthday)) {
					StringTokenizer strToken = new StringTokenizer(strBirthday, "/");
					int year = Integer.valueOf(strToken.nextToken());
					int month = Integer.valueOf(strToken.nextToken());
					int date = Integer.valueOf(strToken.nextToken());
					mBirthDayPickerFragment.setDate(year, (month-1), date);
				}
				mBirthDayPickerFragment.show(getSupportFragmentManager(), "birthdayPicker");
				break;
			case R.id.mySexLayout:
				showSexSelectDialog();
				break;
			case R.id.myItemEmail:
				// The auth mode is reset before the email screen opens.
				mApp.setAuthMode("");
				startActivity(Intents.getEmailActivity(getApplicationContext()));
				break;
			default:
		}
	}

	private void doChangeMode() {
		// Only view mode exists: the left button becomes Back and the right one is hidden.
		final Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		final Button btnRight = (Button)mHeaderManager.getBtnRight();
		if (mMode == MODE_VIEW) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			if (btnRight != null) {
				btnRight.setVisibility(View.GONE);
				btnRight.setText(R.string.com_save);
			}
		}
	}

	/**
	 * Reloads the profile, rebinds the edit-bus listener, and shows the email row as registered
	 * when the App holds an email.
	 */
	private void doRefresh() {
		Log.d("!!!" + ProfileActivity.class.getSimpleName(), "doRefresh");

		getProfile();

		handlerEditProfile();
		if (!TextUtils.isEmpty(mApp.getUserEmail())) {
			mTvEmail.setText("登録済み");
		}
	}


	private void doClearPhoto() {
		myAvatar.setImageDrawable(null);

		// Recycling the old bitmap frees its memory; mBitmap goes back to null, so the save
		// removes the photo and the delete menu item is hidden.
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
		myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
		// Saving right away sends a null photo to the server.
		doSaveUserProfile();
	}

	private void doSetPhoto(Bitmap bitmap) {
		// A null bitmap is ignored and the current photo stays.
		if (bitmap != null) {
			mBitmap = bitmap;
			myAvatar.setImageBitmap(bitmap);
		}
	}

	/**
	 * Builds the whole profile from what is on screen plus mSelectedSex, mGrade and mBitmap, and
	 * posts it. Every field is sent on each save, so a view that has not been filled yet is sent
	 * empty.
	 */
	private void doSaveUserProfile() {
			Log.d(TAG, "Do save profile START ===========");

			String strBirthday = myBirthday.getText().toString().trim();

			boolean doChangeBirthday = false;
			SaveProfileRequest request = new SaveProfileRequest();
			request.setUser(mApp.getUsername());
			request.setPassword(mApp.getPassword());
			request.setLastNameJP(mTvLastNameJP.getText().toString().trim());
			request.setFirstNameJP(mTvFirstNameJP.getText().toString().trim());
			request.setFirstName(mTvFirstName.getText().toString().trim());
			request.setLastName(mTvLastName.getText().toString().trim());
			// The birthday is added only when the field has text, and the task is told whether one
			// was sent.
			if (!TextUtils.isEmpty(strBirthday)) {
				doChangeBirthday = true;
				request.setBirthday(strBirthday);
			}
			// The chosen gender position, -2 when nothing is chosen, is converted by CtxUtil into
			// the value the server expects.
			request.setGender(CtxUtil.handlerGenderOther(mSelectedSex));
			request.setGrade(!TextUtils.isEmpty(mGrade) ? mGrade : "");
			request.setPhoto(mBitmap);
			request.setmVersion("1.0");

			BaseCallbackTask<ProfileResponse> task = new PostSaveUserProfileTask(this, request, doChangeBirthday);
			mCompositeDisposable.add(task
					.observable(new BaseCallback.OnFinishCallbackListener() {
						@Override
						public void onSuccess(Object obj, Headers headers) {
							ProfileResponse profile = (ProfileResponse) obj;
							if (profile != null) {
								// Only an "ok" status updates the cached profile in shared
								// preferences, shows the success toast and reloads.
								if ("ok".equals(profile.getStatus())) {
									ProfileInfo mProfileInfo = new ProfileInfo();

									// add data to shared preference.
									mProfileInfo.setLastNameJP(CtxUtil.checkStringNull(profile.getLastName()));
									// Null values from the reply are stored through
									// checkStringNull.
									mProfileInfo.setFirstNameJP(CtxUtil.checkStringNull(profile.getFirstName()));
									mProfileInfo.setLastName(CtxUtil.checkStringNull(profile.getLastNameAlphabet()));
									mProfileInfo.setFirstName(CtxUtil.checkStringNull(profile.getFirstNameAlphabet()));
									mProfileInfo.setScholastic(CtxUtil.checkStringNull(profile.getGrade()));
									mProfileInfo.setGender(CtxUtil.checkStringNull(profile.getGender()));
									mProfileInfo.setBirthday(CtxUtil.checkStringNull(profile.getBirthday()));
									mProfileInfo.setUserId(CtxUtil.checkStringNull(profile.getUser()));
									// Photo fields are stored only when the reply includes a
									// photo, so a reply without one leaves them unset in the saved
									// ProfileInfo.
									if(profile.getPhoto() != null){
										PhotoResponse photoResponse = profile.getPhoto();
										mProfileInfo.setPhoto(CtxUtil.checkStringNull(photoResponse.getPhotoBase64()));
										mProfileInfo.setType(CtxUtil.checkStringNull(photoResponse.getType()));
									}
									ProfileSharePreferences.getInstance(getApplicationContext()).saveProfile(mProfileInfo);

									CtxUtil.showToastDefault(getApplicationContext(),R.string.update_info_success);
									// reload profile
									getProfile();
								}
							}
						}
						@Override
						public void onError(Object obj, Headers headers) {
								Log.e(TAG, "onERROR =================");
						}

						@Override
						public void onFailed(Integer statusCode) {
								Log.e(TAG, "on FAILED =================");
						}
					}));
	}

	//= Crop =============================================================================

	private void beginCrop(Uri uri) {
		// The crop output always overwrites the same "cropped" file in the cache directory.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		int width = myMain.getMeasuredWidth();
		int height = myMain.getMeasuredHeight();
		// Square crop at most as large as the main layout's measured size; the result arrives in
		// onActivityResult with Crop.REQUEST_CROP.
		new Crop(uri).output(outputUri).withAspect(100, 100).withMaxSize(width, height).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			// Apply the EXIF orientation to the cropped image.
			String imagePath = Crop.getOutput(result).getPath();

			// If the EXIF data cannot be read, exif stays null and the matrix below stays
			// identity.
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(imagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The matrix is built from the EXIF orientation and applied when the rotated copy is
			// drawn.
			Matrix matrix = new Matrix();
			if (exif != null) {
				int nOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);

				//Rotation or Flip(horizontal)
				switch(nOrientation){
					case ExifInterface.ORIENTATION_ROTATE_90:
					{
						matrix.postRotate(90F);
						break;
					}
					case ExifInterface.ORIENTATION_ROTATE_180:
					{
						matrix.postRotate(180F);
						break;
					}
					case ExifInterface.ORIENTATION_ROTATE_270:
					{
						// Together with the EXIF switch this undoes the orientation stored in the
						// file. Transpose is a 90° turn followed by a horizontal flip, and
						// transverse is a -90° turn followed by a horizontal flip. If the EXIF data
						// could not be read, exif is null, the matrix stays identity and the image
						// keeps its stored orientation.
						matrix.postRotate(-90F);
						break;
					}
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					{
						matrix.postScale(-1F, 1F);
						break;
					}
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					{
						matrix.postScale(1F, -1F);
						break;
					}
					case ExifInterface.ORIENTATION_TRANSPOSE:
					{
						matrix.postRotate(90F);
						matrix.postScale(-1F, 1F);
						break;
					}
					case ExifInterface.ORIENTATION_TRANSVERSE:
					{
						matrix.postRotate(-90F);
						matrix.postScale(-1F, 1F);
						break;
					}
				}

			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;

			// Decodes the cropped file, draws it through the orientation matrix with filtering,
			// and scales it to a fixed 200 by 200.
			Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
			// CREATE NEW BITMAP.
			Bitmap bmRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

			Bitmap resultBitmap = Bitmap.createScaledBitmap(bmRotated, 200, 200, true);

			// The new photo is set first, because doSaveUserProfile sends mBitmap.
			doSetPhoto(resultBitmap);
			doSaveUserProfile();

		} else if (resultCode == Crop.RESULT_ERROR) {
			// A crop error shows its message; a cancelled crop does nothing.
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void executeCheckMailAddress() {
		// Checks the network again because it is also called from places that have not checked it.
		if (!mApp.isNetworkAvailable()) {
			return;
		}

		Bundle bundle = new Bundle();
		// Asks a remote endpoint, in "get" mode, for the username's login and pending email
		// addresses.
		bundle.putString("mode", "get");
		bundle.putString("user", mApp.getUsername());

		ApiHelper.callSilent(this, "https://service.example/api/001/vcard.php", bundle, new ApiHelper.CallAdapter(this) {
			@Override
			public boolean onSuccess(JSONObject json) {
				try {
					final String status = json.getString("status");
					if ("ok".equals(status)) {
						String loginMail = json.optString("login_email");
						String tmpMail = json.optString("tmp_email");

						// A confirmed login email wins and clears the pending one; otherwise a
						// pending email is stored and the login email cleared; when both are empty
						// the stored values stay.
						if (!TextUtils.isEmpty(loginMail)) {
							mApp.setUserEmail(loginMail);
							mApp.setUserTmpEmail("");
						} else {
							if (!TextUtils.isEmpty(tmpMail)) {
								mApp.setUserTmpEmail(tmpMail);
								mApp.setUserEmail("");
							}
						}
						// The refresh runs on every "ok" reply so the email row matches the stored
						// values.
						doRefresh();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onFailure(JSONObject json) {
			}
		});
	}

	/**
	 * Refreshes the screen when the email-authorized broadcast arrives; it is registered in
	 * doInitialize and removed in doFinalize.
	 */
	private final BroadcastReceiver mEmailAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRefresh();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
			case R.id.myAvatar:
				getMenuInflater().inflate(R.menu.context_avatar, menu);

				MenuItem miDelete = menu.findItem(R.id.actDelete);
				// Delete is offered only when there is a photo to clear.
				if (mBitmap == null) {
					miDelete.setVisible(false);
				}
				break;
		}
	}


	// show sex selector dialog
	private void showSexSelectDialog() {
		// The dialog opens with mSelectedSex marked as the current choice.
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(mGenderList, mSelectedSex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mSelectedSex = which;
						// A valid choice is shown and saved at once; the dialog then closes
						// whatever was picked.
						if (mSelectedSex != -1) {
							mySex.setText(mGenderList[mSelectedSex]);
							// save pro files
							doSaveUserProfile();
						}
						dialogInterface.cancel();
					}
				})
				.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing both containers disposes pending network callbacks and the bus subscription, so
		// they do not touch this activity's views after it is destroyed.
		mCompositeDisposable.clear();
		mCompositeDisposableListener.clear();
	}

	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
		@Override
		public void onClickBtnLeft(View v) {
			// Left button: go back. Right button: save the profile; it is hidden in view mode, so
			// it can only be pressed if it is shown by other means.
			if (mMode == MODE_VIEW) {
				onBackPressed();
			}
		}

		@Override
		public void onClickBtnRight(View v) {
			if (mMode == MODE_VIEW) {
				doSaveUserProfile();
			}
		}
	}
}
