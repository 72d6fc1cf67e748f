/*
 * Shows and edits the user's friend plaza profile. The profile covers nickname, sex, age, country,
 * prefecture and region, message, avatar, categories, feelings, visibility and notification
 * toggles. Loading reads the stored profile from the local database into the views. Saving
 * validates the input, posts the profile to the server and, only after a 200 status, writes the
 * same values to the local database and app settings. Resetting posts to a reset endpoint and then
 * wipes the local friend plaza tables and the form. The avatar goes through camera or gallery,
 * then a square crop, then EXIF orientation correction, and is scaled to 200x200. Country,
 * prefecture and region spinners are chained through onItemSelected.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.inputfilter.FriendPlazaCommentInputFilter;
import com.renvetro.ss.teamnote_chatt.inputfilter.UserNameInputFilter;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaCategory;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.TeritoryUtil;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendPlazaSettingActivity extends BaseBoundActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener
{
	static private final String TAG = FriendPlazaSettingActivity.class.getSimpleName();

	private Resources mRes;
	private HeaderManager mHeaderManager;
	private PhotoManager mPhotoManager;
	private FeelingManager mFeelingManager;
	private CoinHelper mCoinHelper;

	// Request Code.
	private static final int REQUEST_IMAGE_CAPTURE = 10;
	/**
	 * Request codes handled in onActivityResult alongside Crop.REQUEST_CROP, so their values must
	 * not collide with that code or with each other.
	 */
	private static final int REQUEST_GET_CONTENT = 20;
	private static final int REQUEST_SETTING_CATEGORY = 40;

	/**
	 * checkInput rejects any age below this, so 17 fails and 18 passes.
	 */
	private static final int MIN_AGE = 18;

	/**
	 * Set when a camera or gallery result arrives, and cleared by onStart on the next start, which
	 * undoes the incrementRunningActivity call made before the external picker was launched.
	 */
	private boolean isForceIncrementRunning;

	// Views.
	private ViewGroup myMain;
	private ProfileImageView myAvatar;
	private EditText myNickName;
	private RadioGroup mySexRadio;
	private EditText myAgeEdit;
	private Spinner myCountrySpinner;
	private Spinner myPrefSpinner;
	private Spinner myRegionSpinner;
	private EditText myCommentEdit;
	private ToggleButton myOpenToggle;
	private ToggleButton myNotifySoundToggle;
	private ToggleButton myNotifyVibrationToggle;

	private ViewGroup mySelectPlazaCategory;
	private ViewGroup mySelectPlazaFeeling;

	private ThemeButton myInitialButton;
	private ProgressBar myProgressBar;
	private ViewGroup myPrefArea;
	private ViewGroup myRegionArea;
	private TextView myNickNameRemain;

	private TextView myCommentRemain;

	private TextView myWhatFriendPlaza;

	private CheckBox myFriendPlazaAgree;


	// Listeners.
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new FriendPlazaHeaderOnClickListener(this);
	/**
	 * Backing list for the country adapter; spinner positions index straight into it in
	 * onItemSelected and refreshPrefAdapter, so it must not be reordered after the adapter is
	 * built.
	 */
	private List<FriendPlazaTeritoryCountry> mCountryList;
	private ArrayAdapter<FriendPlazaTeritoryCountry> mCountryAdapter;
	private ArrayAdapter<FriendPlazaTeritoryPref> mPrefAdapter;
	private ArrayAdapter<FriendPlazaTeritoryRegion> mRegionAdapter;
	/**
	 * Once refreshPrefAdapter has built the adapter, the adapter holds this exact list object, and
	 * later refreshes change its contents in place instead of reassigning it; the same holds for
	 * mRegionList.
	 */
	private List<FriendPlazaTeritoryPref> mPrefList = new ArrayList<FriendPlazaTeritoryPref>();
	private List<FriendPlazaTeritoryRegion> mRegionList = new ArrayList<FriendPlazaTeritoryRegion>();

	/**
	 * Saved spinner positions from the stored profile, with -1 meaning none pending; they can only
	 * be applied once the prefecture and region adapters exist, and each is used once.
	 */
	private int mInitPrefPosition = -1;
	private int mInitRegionPosition = -1;

	/**
	 * Current avatar bitmap; save encodes it as PNG, and doCleaerPhoto recycles it and sets it
	 * back to null.
	 */
	private Bitmap mBitmap;

	/**
	 * Counter text such as "12/20" for a 12 character nickname against its 20 character limit.
	 */
	private static final String COUNT_FORMAT = "%d/%d";
	private static final int FRIEND_PLAZA_COMMENT_LENGTH = 50;
	private static final int FRIEND_PLAZA_NICKNAME_LENGTH = 20;

	private CustomAlertDialog mInitialConfrimDialog;
	/**
	 * Null until the category screen returns RESULT_OK; it is also passed back to that screen as
	 * the current selection, and a reset clears it in place.
	 */
	private ArrayList<FriendPlazaCategory> mSelectedCategoryList;

	@Override
	protected void doStartup()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Restores the camera output Uri saved in onSaveInstanceState, so a capture that finishes
		// after the activity was recreated can still be located.
		if (savedInstanceState != null) {
			Uri uri = savedInstanceState.getParcelable("extra_saved_uri");
			if (uri != null)
			{
				mPhotoManager = new PhotoManager(this);
				mPhotoManager.setSaveUriImageCapture(uri);
			}
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Each photo request has incremented the running activity count.
		// Now, it's time to decrement it.
		if (isForceIncrementRunning) {
			// Clearing the flag first ensures the matching decrement happens only once per picker
			// round trip.
			isForceIncrementRunning = false;
			mApp.decrementRunningActivity();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mPhotoManager != null)
		{
			// May store null if no capture Uri has been set yet; onCreate skips restoring in that
			// case.
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	protected void doCreate()
	{
		// Large font mode swaps in a simpler layout; both layouts must declare every view id
		// looked up below.
		if (mApp.getLargeFontMode())
		{
			setContentView(R.layout.activity_friend_plaza_setting_simple);
		}
		else
		{
			setContentView(R.layout.activity_friend_plaza_setting);
		}

		mRes = getResources();
		mFeelingManager = new FeelingManager(getApplicationContext());
		// Feelings are reset every time this screen is created, before any selection is made here,
		// so save sends only feelings selected after that.
		mFeelingManager.resetFeelings();

		mPhotoManager = new PhotoManager(this);
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_friendplaza_setting), mHeaderOnClickListener);

		Button btnLeft;
		Button btnRight;

		// The header's left button acts as back and the right button as save; both are wired
		// through FriendPlazaHeaderOnClickListener.
		btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		btnRight = (Button) mHeaderManager.getBtnRight();
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.com_save);

		// Find views.
		myMain = (ViewGroup) getViewById(R.id.myMain);
		myOpenToggle = (ToggleButton) getViewById(R.id.myOpenToggle);
		myNotifySoundToggle = (ToggleButton) getViewById(R.id.myNotifySoundToggle);
		myNotifyVibrationToggle = (ToggleButton) getViewById(R.id.myNotifyVibrationToggle);
		mySelectPlazaCategory = (ViewGroup) getViewById(R.id.mySelectPlazaCategory);

		mySelectPlazaFeeling = (ViewGroup) getViewById(R.id.mySelectPlazaFeeling);

		myAvatar = (ProfileImageView) getViewById(R.id.myAvatar);
		// A theme default image is shown until a stored or cropped photo replaces it.
		myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));

		myNickName = (EditText) getViewById(R.id.myNickName);
		// The character filter runs before the length cap, so rejected characters never count
		// toward the 20 character limit.
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new UserNameInputFilter();
		filters[1] = new InputFilter.LengthFilter(FRIEND_PLAZA_NICKNAME_LENGTH);
		myNickName.setFilters(filters);

		myNickName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				String newStringText = editable.toString();
				// myNickNameRemain is assigned after this watcher is attached, but the watcher
				// first fires when text is set further down, by which point the field is bound.
				myNickNameRemain.setText(String.format(COUNT_FORMAT, newStringText.length(),
						FRIEND_PLAZA_NICKNAME_LENGTH));
			}
		});

		myNickNameRemain = (TextView) getViewById(R.id.myNickNameRemain);

		mySexRadio = (RadioGroup) getViewById(R.id.mySexRadio);
		myAgeEdit = (EditText) getViewById(R.id.myAgeEdit);
		myCountrySpinner = (Spinner) getViewById(R.id.myCountrySpinner);
		myPrefSpinner = (Spinner) getViewById(R.id.myPrefSpinner);
		myRegionSpinner = (Spinner) getViewById(R.id.myRegionSpinner);
		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
		// CoinHelper shares the save progress bar and uses it while the phone limit check runs.
		mCoinHelper = new CoinHelper(this, myProgressBar);

		myPrefArea = (ViewGroup) getViewById(R.id.myPrefArea);
		myRegionArea = (ViewGroup) getViewById(R.id.myRegionArea);

		// Tapping the phone limit row opens the purchase screen; executePhoneLimit fills the text.
		myPhoneLimitLayout = (ViewGroup) getViewById(R.id.myPhoneLimitLayout);
		myPhoneLimitLayout.setOnClickListener(this);
		myPhoneLimit = (TextView) getViewById(R.id.myPhoneLimit);

		myCommentEdit = (EditText) getViewById(R.id.myCommentEdit);

		InputFilter[] filtersAry = new InputFilter[2];
		filtersAry[0] = new FriendPlazaCommentInputFilter();
		filtersAry[1] = new InputFilter.LengthFilter(FRIEND_PLAZA_COMMENT_LENGTH);
		myCommentEdit.setFilters(filtersAry);

		myCommentEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				String newStringText = editable.toString();
				myCommentRemain.setText(String.format(COUNT_FORMAT, newStringText.length(), FRIEND_PLAZA_COMMENT_LENGTH));
			}
		});

		myCommentRemain = (TextView) getViewById(R.id.myCommentRemain);

		myInitialButton = (ThemeButton) getViewById(R.id.myInitialButton);

		// Reset only makes sense for an existing server profile, so the button is enabled only
		// when a nonzero id is stored.
		if (mApp.getFriendPlazaMyId() != 0)
		{
			myInitialButton.setEnabled(true);
		}
		else
		{
			myInitialButton.setEnabled(false);
		}
		myAvatar.setOnClickListener(this);
		mySelectPlazaCategory.setOnClickListener(this);
		mySelectPlazaFeeling.setOnClickListener(this);
		myInitialButton.setOnClickListener(this);

		// Populate for country spinner.
		mCountryList = TeritoryUtil.getCountryList(mRes);

		myOpenToggle.setChecked(mApp.isFriendPlazaOpen());
		myNotifySoundToggle.setChecked(mApp.isFriendPlazaNotifySound());
		myNotifyVibrationToggle.setChecked(mApp.isFriendPlazaNotifyVibration());

		// Create adapter for country spinner.
		createCountryAdapter();

		// Get my friend plaza profile from database.
		DbHelper hdb = DbHelper.getInstance(getApplicationContext());
		// A missing row, for example when the id is 0 and no profile has been saved yet, takes the
		// locale branch below.
		SQLiteDatabase db = hdb.getReadableDatabase();
		DbFriendplazaUser dbFriendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());

		// If I have my friend plaza profile, populate it.
		if (dbFriendplazaUser != null)
		{
			String country = dbFriendplazaUser.country;
			int prefectures = dbFriendplazaUser.prefectures;
			int area = dbFriendplazaUser.area;

			if (!TextUtils.isEmpty(country))
			{
				// The stored prefecture and region ids are turned into spinner positions but kept
				// pending, because those adapters are only created once a country selection runs
				// refreshPrefAdapter.
				setCountryPosition(country);
				mInitPrefPosition = TeritoryUtil.getPrefPosition(mRes, prefectures);
				mInitRegionPosition = TeritoryUtil.getRegionPosition(mRes, prefectures, area);
			}
			myNickName.setText(dbFriendplazaUser.nickname);
			// "2" maps to female, and any other stored value maps to male; save writes "2" or "1"
			// the same way.
			mySexRadio.check("2".equals(dbFriendplazaUser.sex) ? R.id.myRadioFemale : R.id.myRadioMale);
			myAgeEdit.setText(String.valueOf(dbFriendplazaUser.age));
			myCommentEdit.setText(dbFriendplazaUser.message);
			// toBitmap returns null for a missing blob, and doSetPhoto ignores null, so the
			// default avatar stays.
			doSetPhoto(toBitmap(dbFriendplazaUser.photo_binary));

		}
		else
		{
			// Use the country of the device locale.
			Locale locale = Locale.getDefault();
			// The device locale country code picks the initial country; setCountryPosition falls
			// back to "US" when it is empty.
			String country = locale.getCountry();
			setCountryPosition(country);
		}

		// The counters are set explicitly here because a profile without text never fires the
		// watchers.
		myNickNameRemain.setText(String.format(COUNT_FORMAT, myNickName.getText().length(),
				FRIEND_PLAZA_NICKNAME_LENGTH));
		myCommentRemain.setText(String.format(COUNT_FORMAT, myCommentEdit.getText().length(),
				FRIEND_PLAZA_COMMENT_LENGTH));

		myWhatFriendPlaza = (TextView) getViewById(R.id.myWhatFriendPlaza);
		myWhatFriendPlaza.setOnClickListener(this);

		myFriendPlazaAgree = (CheckBox) getViewById(R.id.myFriendPlazaAgree);
		myFriendPlazaAgree.setChecked(mApp.isFriendPlazaAgree());

		// Once the user has agreed, the checkbox is locked; only a successful reset unlocks it
		// again.
		if (mApp.isFriendPlazaAgree())
		{
			myFriendPlazaAgree.setEnabled(false);
		}
		else
		{
			myFriendPlazaAgree.setEnabled(true);
		}

	}

	protected void doInitialize()
	{
		// Fills in the phone limit text when the activity initializes; it shows "-" while offline.
		executePhoneLimit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_IMAGE_CAPTURE:
			// Restore the window layout after returning from the camera.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Clearing fullscreen alone may leave stale layout after the camera returns, so a
			// layout pass on the content root is posted to run after the flag change.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					View root = findViewById(android.R.id.content);
					root.requestLayout();
				}
			});
			// fall through
		case REQUEST_GET_CONTENT:
			// The flag is set even when the picker was cancelled, because the running count was
			// incremented either way.
			isForceIncrementRunning = true;
			if (resultCode == Activity.RESULT_OK)
			{
				// A single image goes on to cropping; multiple selection is ignored here.
				mPhotoManager.doGetImageResult(data, new PhotoManager.GetImageResultListener()
				{
					@Override
					public void onFinishedSingle(Uri uri)
					{
						beginCrop(uri);
					}

					@Override
					public void onFinishedMultiple(List<Uri> uriList)
					{
					}
				});

			}
			break;

		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;

		case REQUEST_SETTING_CATEGORY:

			if (resultCode == Activity.RESULT_OK)
			{
				// A cancelled category screen leaves the previous selection untouched.
				mSelectedCategoryList = data.getParcelableArrayListExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST);
			}
			break;

		default:
			// Unrecognised request codes go to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public class FriendPlazaHeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener
	{
		protected final Activity mActivity;

		public FriendPlazaHeaderOnClickListener(Activity activity)
		{
			mActivity = activity;
		}

		public void onClickBtnLeft(View v)
		{
			if (mActivity != null)
			{
				// Back simply closes the screen without saving any edits.
				mActivity.finish();
			}
		}

		public void onClickBtnRight(View v)
		{
			// The save button is disabled here to block double submission; doClickSubmit or the
			// request callback turns it back on.
			v.setEnabled(false);
			doClickSubmit();
		}
	}

	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.myAvatar:
			// Hide the keyboard before showing the context menu.
			doHideSoftKeyboard(null);

			// Registering only for the duration of openContextMenu makes the menu appear on a tap,
			// and it does not stay attached to the view for long-press afterwards.
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
			break;

		case R.id.myInitialButton:
			doClickInit();
			break;

		case R.id.myPhoneLimitLayout:
			// Opens the purchase screen; the limit text is only refreshed through
			// executePhoneLimit.
			startActivity(new Intent(getApplicationContext(), PhonePurchaseActivity.class));
			break;

		case R.id.mySelectPlazaCategory:
			Intent intent = new Intent(getApplicationContext(), FriendPlazaCategoryActivity.class);
			intent.putExtra(App.EXTRA_MODE, "MODE_SETTING");
			// The current selection is passed in so the category screen can show it; it may be
			// null before any selection.
			intent.putParcelableArrayListExtra(Intents.INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST, mSelectedCategoryList);
			startActivityForResult(intent, REQUEST_SETTING_CATEGORY);
			break;

		case R.id.mySelectPlazaFeeling:
			Intent feelingIntent = new Intent(getApplicationContext(), FriendPlazaFeelingSettingActivity.class);
			feelingIntent.putExtra(App.EXTRA_MODE, "MODE_SETTING");
			startActivity(feelingIntent);
			break;
		case R.id.myWhatFriendPlaza:
			Intent i = mApp.getExplainFriendPlazaIntent();
			startActivity(i);
			break;

		default:
			break;
		}
	}

	private void doClickSubmit()
	{
		// A non-empty message means validation failed, so the save button is re-enabled here; on
		// success it is re-enabled by the request callback instead.
		String errorMsg = checkInput();
		if (!TextUtils.isEmpty(errorMsg))
		{
			Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
			mHeaderManager.getBtnRight().setEnabled(true);
			return;
		}

		executeProfileUpdate();

	}

	private void doClickInit()
	{
		// If exists init confrim dialog, return.
		if (null != mInitialConfrimDialog && mInitialConfrimDialog.isShowing())
		{
			// Prevents a second dialog from stacking on top while one is already visible.
			return;
		}

		// Build a confirm dialog.
		mInitialConfrimDialog = new CustomAlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.msg_confirm_register_friendplaza_initialize))
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// The reset request only runs after explicit confirmation; cancelling or
						// the negative button just dismisses the dialog.
						executeProfileInitialize();
					}
				})
				.setNegativeButton(R.string.com_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();

		// Show confirm dialog for init.
		mInitialConfrimDialog.show();
	}

	private String checkInput()
	{
		String errorMsg = null;

		// Each check overwrites errorMsg, so only the last failing check is reported. For example,
		// an empty nickname together with an unchecked agreement shows only the agreement message.
		if (TextUtils.isEmpty(myNickName.getText().toString().trim()))
		{
			errorMsg = getString(R.string.msg_err_empty_nickname);
		}

		if (TextUtils.isEmpty(myAgeEdit.getText().toString()))
		{
			errorMsg = getString(R.string.msg_err_required_age);
		}
		else if (Integer.valueOf(myAgeEdit.getText().toString()) < MIN_AGE)
		{
			// Reached only with a non-empty age field; the value is parsed as an integer and
			// compared with MIN_AGE.
			errorMsg = getString(R.string.msg_err_under_eighteen);
		}

		if (TextUtils.isEmpty(myCommentEdit.getText().toString().trim()))
		{
			errorMsg = getString(R.string.msg_err_required_publicmessage);
		}

		// Categories are required only when no server profile exists yet; once registered, editing
		// without choosing categories is allowed.
		if (mApp.getFriendPlazaMyId() == 0)
		{
			// R.string.msg_err_required_category.
			if (mSelectedCategoryList == null || mSelectedCategoryList.size() == 0)
			{
				errorMsg = getString(R.string.msg_err_required_category);
			}
		}

		if (!myFriendPlazaAgree.isChecked())
		{
			// Checked last, so an unchecked agreement takes priority over every other error
			// message.
			errorMsg = getString(R.string.msg_err_required_confirmed);
		}

		return errorMsg;
	}

	private void executeProfileUpdate()
	{
		// Every field goes into one form bundle for a single POST; the progress bar is hidden
		// again in the callback.
		myProgressBar.setVisibility(View.VISIBLE);

		Bundle bundle = new Bundle();
		bundle.putBoolean("public", myOpenToggle.isChecked());
		bundle.putBoolean("notice_sound", myNotifySoundToggle.isChecked());
		bundle.putBoolean("notice_vibration", myNotifyVibrationToggle.isChecked());

		// Category id list.
		if (mSelectedCategoryList != null && mSelectedCategoryList.size() > 0)
		{
			int size = mSelectedCategoryList.size();
			for (int i = 0; i < size; i++)
			{
				// Categories are sent as indexed keys, so two selected ids 3 and 8 become
				// select_category[0]=3 and select_category[1]=8.
				bundle.putInt("select_category[" + i + "]", mSelectedCategoryList.get(i).category_id);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The avatar is sent as Base64 of a PNG; if the compressed array is empty, neither photo
		// key is set.
		if (mBitmap != null && mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
		{
			byte[] ary = out.toByteArray();
			if (ary != null && ary.length > 0)
			{
				bundle.putString("photo[type]", "image/png");
				bundle.putString("photo[binval]", Base64.encodeToString(ary, Base64.DEFAULT));
			}
		}
		else
		{
			// Null photo fields are sent when there is no bitmap or compression fails.
			bundle.putString("photo[type]", null);
			bundle.putString("photo[binval]", null);
		}

		bundle.putString("nickname", myNickName.getText().toString());
		// Uses the same "2" for female and "1" otherwise convention that loading and the database
		// use.
		bundle.putString("sex", (mySexRadio.getCheckedRadioButtonId() == R.id.myRadioFemale) ? "2" : "1");
		bundle.putString("age", myAgeEdit.getText().toString());
		bundle.putString("country", ((FriendPlazaTeritoryCountry) myCountrySpinner.getSelectedItem()).code);
		FriendPlazaTeritoryPref pref = ((FriendPlazaTeritoryPref) myPrefSpinner.getSelectedItem());
		// Prefecture and region are sent only when their rows are visible, which onItemSelected
		// allows only for country code "JP", and only when the id is nonzero.
		if (pref != null && pref.id != 0 && myPrefArea.getVisibility() == View.VISIBLE)
		{
			bundle.putInt("prefectures", pref.id);
		}
		FriendPlazaTeritoryRegion region = ((FriendPlazaTeritoryRegion) myRegionSpinner.getSelectedItem());
		if (region != null && region.id != 0 && myRegionArea.getVisibility() == View.VISIBLE)
		{
			bundle.putInt("area", region.id);
		}
		bundle.putString("message", myCommentEdit.getText().toString());

		int indexFeeling = 0;
		// Feeling
		if (!TextUtils.isEmpty(mFeelingManager.getSelectedFeelings())) {
			String selectedFeelings = mFeelingManager.getSelectedFeelings();
			// Selected feelings are a comma separated string of ids, so "4,9" becomes feeling[0]=4
			// and feeling[1]=9.
			StringTokenizer token = new StringTokenizer(selectedFeelings, ",");
			while (token.hasMoreTokens()) {
				bundle.putInt("feeling[" + indexFeeling + "]", Integer.valueOf(token.nextToken()));
				indexFeeling++;
			}
		}

		// Request api.
		ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle/regist",
				BaseApiTaskWithToken.METHOD.POST, bundle,
				new ApiRequester.ApiVFinishCallback()
				{
					public void callback(String response)
					{
						// The UI is restored before parsing, so the button and the progress bar
						// recover even when the response is empty or is not valid JSON.
						myProgressBar.setVisibility(View.GONE);
						mHeaderManager.getBtnRight().setEnabled(true);
						boolean result = false;
						if (!TextUtils.isEmpty(response))
						{
							try
							{
								JSONObject object = new JSONObject(response);
								if (object.getInt("http_status") == 200)
								{
									result = true;
									// The id returned by the server becomes the stored profile id
									// that the rest of the screen checks against 0.
									mApp.setFriendPlazaMyId(object.getInt("id"));
									// Save name and agreed flag.
									mApp.setFriendPlazaMyName(myNickName.getText().toString());
									mApp.setFriendPlazaAgree(true);
									// Enables reset now that a server profile exists, and locks
									// the agreement checkbox, since it has just been set to
									// agreed.
									myInitialButton.setEnabled(mApp.getFriendPlazaMyId() != 0);
									if (mApp.isFriendPlazaAgree())
									{
										myFriendPlazaAgree.setEnabled(false);
									}
									else
									{
										myFriendPlazaAgree.setEnabled(true);
									}


									// Save the profile into local DB.
									executeProfileUpdateDatabase();
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						// Covers an empty response, a status other than 200, and a JSON parse
						// failure.
						if (!result)
						{
							Toast.makeText(getApplicationContext(),
									getString(R.string.msg_err_failed_friendplaza_profile_register), Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	private void executeProfileUpdateDatabase()
	{
		DbHelper hdb = DbHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = hdb.getWritableDatabase();
		// Read and write share one transaction; endTransaction in the finally block rolls back
		// unless save succeeded.
		db.beginTransaction();

		try
		{
			// Loads the existing row for this id or starts a new one, so fields not assigned below
			// keep their stored values.
			DbFriendplazaUser dbFriendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());
			if (dbFriendplazaUser == null)
			{
				dbFriendplazaUser = new DbFriendplazaUser();
			}
			dbFriendplazaUser.userId = mApp.getFriendPlazaMyId();
			dbFriendplazaUser.username = mApp.getUsername();
			dbFriendplazaUser.nickname = myNickName.getText().toString();
			dbFriendplazaUser.age = Integer.valueOf(myAgeEdit.getText().toString());
			dbFriendplazaUser.message = myCommentEdit.getText().toString();
			dbFriendplazaUser.sex = (mySexRadio.getCheckedRadioButtonId() == R.id.myRadioFemale) ? "2" : "1";
			dbFriendplazaUser.country = ((FriendPlazaTeritoryCountry) myCountrySpinner.getSelectedItem()).code;

			FriendPlazaTeritoryPref pref = ((FriendPlazaTeritoryPref) myPrefSpinner.getSelectedItem());
			// Unlike the request, a prefecture id of 0 is still stored here, as long as the row is
			// visible.
			if (pref != null && myPrefArea.getVisibility() == View.VISIBLE)
			{
				dbFriendplazaUser.prefectures = pref.id;
			}
			FriendPlazaTeritoryRegion region = ((FriendPlazaTeritoryRegion) myRegionSpinner.getSelectedItem());
			if (region != null && myRegionArea.getVisibility() == View.VISIBLE)
			{
				dbFriendplazaUser.area = region.id;
			}

			// Category id list.
			if (mSelectedCategoryList != null && mSelectedCategoryList.size() > 0)
			{
				// With no categories chosen, the previously stored category JSON is left as is.
				dbFriendplazaUser.select_category = toCategoryArray();
			}

			if (mBitmap != null)
			{
				// Stores the same PNG encoding that the request sent; a missing bitmap clears the
				// stored photo.
				dbFriendplazaUser.photo_binary = tobyteArray(mBitmap, Bitmap.CompressFormat.PNG);
			}
			else
			{
				dbFriendplazaUser.photo_binary = null;
			}
			// Marks this row as the user's own profile.
			dbFriendplazaUser.is_myaccount = 1;

			String selectedFeelings = mFeelingManager.getSelectedFeelings();
			// An empty feeling selection keeps the feelings already stored.
			if (!TextUtils.isEmpty(selectedFeelings)) {
				dbFriendplazaUser.feeling = selectedFeelings;
			}

			if (dbFriendplazaUser.save(db))
			{
				db.setTransactionSuccessful();

				// The toggle settings are written to the app only when the database save succeeds,
				// keeping them in step with the stored profile.
				mApp.setFriendPlazaOpen(myOpenToggle.isChecked());
				mApp.setFriendPlazaNotifySound(myNotifySoundToggle.isChecked());
				mApp.setFriendPlazaNotifyVibration(myNotifyVibrationToggle.isChecked());

				// Notifies other local listeners that friend plaza settings changed.
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
						new Intent(App.ACTION_FRIENDPLAZA_SETTING_CHANGED_RECEIVED));

				Toast.makeText(getApplicationContext(), getString(R.string.msg_info_registed_friendplaza_profile),
						Toast.LENGTH_SHORT).show();

			}
			else
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_failed_friendplaza_profile_register),
						Toast.LENGTH_SHORT).show();

			}
		}
		finally
		{
			// Also runs if anything above throws, so the transaction is always closed.
			db.endTransaction();
		}
		// Repeats the UI restore done in the callback, so the screen is settled whether the save
		// succeeded or failed.
		mHeaderManager.getBtnRight().setEnabled(true);
		myProgressBar.setVisibility(View.GONE);
	}

	private void executeProfileInitialize()
	{
		myProgressBar.setVisibility(View.VISIBLE);
		// The reset request carries no parameters.
		ApiRequester.executeParallel(mApp, "https://api.example/service/v1/friend_circle/reset",
				BaseApiTaskWithToken.METHOD.POST, new Bundle(),
				new ApiRequester.ApiVFinishCallback()
				{
					public void callback(String response)
					{
						myProgressBar.setVisibility(View.GONE);
						boolean result = false;
						if (!TextUtils.isEmpty(response))
						{
							try
							{
								JSONObject object = new JSONObject(response);
								if (object.getInt("http_status") == 200)
								{
									// Local data is cleared only after the server confirms the
									// reset.
									result = true;
									// Clear the profile from local DB.
									executeProfileInitializeDatabase();
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						if (!result)
						{
							Toast.makeText(getApplicationContext(),
									getString(R.string.msg_err_failed_friendplaza_profile_initial), Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

	private void executeProfileInitializeDatabase()
	{
		DbHelper hdb = DbHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = hdb.getWritableDatabase();
		db.beginTransaction();

		try
		{
			// Delete all friend plaza users and messages from database.
			if (DbFriendplazaUser.deleteAll(db) && DbFriendplazaMessage.deleteAll(db))
			{
				// Reached only when both deletes succeed; because of short-circuiting, a failed
				// user delete skips the message delete, and the transaction then rolls back.
				db.setTransactionSuccessful();
				myOpenToggle.setChecked(false);
				mApp.setFriendPlazaOpen(false);
				myNotifySoundToggle.setChecked(false);
				mApp.setFriendPlazaNotifySound(false);
				myNotifyVibrationToggle.setChecked(false);
				mApp.setFriendPlazaNotifyVibration(false);
				// Reset the agreement.
				myFriendPlazaAgree.setChecked(false);
				myFriendPlazaAgree.setEnabled(true);
				mApp.setFriendPlazaAgree(false);
				myNickName.setText("");
				mySexRadio.check(R.id.myRadioMale);
				myAgeEdit.setText("");
				myCommentEdit.setText("");

				// The country returns to the locale default, and the first prefecture and region
				// entries are selected.
				setCountryPosition(Locale.getDefault().getCountry());
				myPrefSpinner.setSelection(0);
				myRegionSpinner.setSelection(0);

				if (mSelectedCategoryList != null)
				{
					mSelectedCategoryList.clear();
				}

				doCleaerPhoto();

				// An id of 0 makes checkInput require categories again and disables the reset
				// button on the next line.
				mApp.setFriendPlazaMyId(0);
				mApp.setFriendPlazaMyName("");

				myInitialButton.setEnabled(mApp.getFriendPlazaMyId() != 0);

				// Stored feelings are reset through a fresh manager, so the next save starts with
				// no feelings selected.
				FeelingManager feelingManager = new FeelingManager(getApplicationContext());
				feelingManager.resetFeelings();

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
						new Intent(App.ACTION_FRIENDPLAZA_SETTING_CHANGED_RECEIVED));

				Toast.makeText(getApplicationContext(), getString(R.string.msg_info_initialized_friendplaza_profile),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(),
						getString(R.string.msg_err_failed_friendplaza_profile_initial), Toast.LENGTH_SHORT).show();

			}
		}
		finally
		{
			// Rolls back the deletes unless both succeeded.
			db.endTransaction();
		}
		myProgressBar.setVisibility(View.GONE);
	}

	private void createCountryAdapter()
	{
		// Each row and dropdown entry shows text built by getDisplayText instead of the item's
		// toString.
		mCountryAdapter = new ArrayAdapter<FriendPlazaTeritoryCountry>(getActivity(),
				android.R.layout.simple_spinner_item, mCountryList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView)
				{
					((TextView) view).setText(getDisplayText(position));
				}
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView)
				{
					((TextView) view).setText(getDisplayText(position));
				}
				return view;
			}

			private String getDisplayText(int position)
			{
				FriendPlazaTeritoryCountry country = getItem(position);
				String code = country.code;
				String name = country.name;
				// Japan with code JP shows "Japan (JP)", while an empty name, or a name equal to
				// its code such as "jp" with code "JP", shows "- (JP)".
				return (TextUtils.isEmpty(name) || name.equalsIgnoreCase(code)) ? String.format("- (%s)", code)
						: String.format("%s (%s)", name, code);
			}
		};
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		myCountrySpinner.setAdapter(mCountryAdapter);
		// This listener starts the country, prefecture and region chain in onItemSelected.
		myCountrySpinner.setOnItemSelectedListener(this);
	}

	private void refreshPrefAdapter(int position)
	{
		// position comes from the country spinner and indexes mCountryList.
		FriendPlazaTeritoryCountry country = mCountryList.get(position);
		if (mPrefAdapter != null)
		{
			mPrefList.clear();
			// The country's list is copied, so clearing mPrefList on a later refresh never empties
			// the country's own prefectures.
			mPrefList.addAll(new ArrayList<FriendPlazaTeritoryPref>(country.prefectures));
			mPrefAdapter.notifyDataSetChanged();
		}
		else
		{
			// First call: the list is created and handed to the new adapter, which keeps this
			// object for later in-place refreshes.
			mPrefList = new ArrayList<FriendPlazaTeritoryPref>(country.prefectures);
			mPrefAdapter = new ArrayAdapter<FriendPlazaTeritoryPref>(getActivity(),
					android.R.layout.simple_spinner_item, mPrefList)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					if (view instanceof TextView)
					{
						((TextView) view).setText(getDisplayText(position));
					}

					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getDropDownView(position, convertView, parent);
					if (view instanceof TextView)
					{
						((TextView) view).setText(getDisplayText(position));
					}
					return view;
				}

				private String getDisplayText(int position)
				{
					FriendPlazaTeritoryPref pref = getItem(position);
					return pref.name;
				}
			};
			mPrefAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			myPrefSpinner.setAdapter(mPrefAdapter);
			myPrefSpinner.setOnItemSelectedListener(this);
			// The pending position from the stored profile is applied only when the adapter is
			// first created, then cleared so later country changes do not reapply it.
			if (mInitPrefPosition != -1)
			{
				myPrefSpinner.setSelection(mInitPrefPosition);
				mInitPrefPosition = -1;
			}
		}
	}

	private void refreshRegionAdapter(int position)
	{
		// position comes from the prefecture spinner and indexes mPrefList.
		FriendPlazaTeritoryPref pref = mPrefList.get(position);
		if (mRegionAdapter != null)
		{
			mRegionList.clear();
			mRegionList.addAll(new ArrayList<FriendPlazaTeritoryRegion>(pref.regions));
			mRegionAdapter.notifyDataSetChanged();
		}
		else
		{
			mRegionList = new ArrayList<FriendPlazaTeritoryRegion>(pref.regions);
			mRegionAdapter = new ArrayAdapter<FriendPlazaTeritoryRegion>(getActivity(),
					android.R.layout.simple_spinner_item, mRegionList)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					if (view instanceof TextView)
					{
						((TextView) view).setText(getDisplayText(position));
					}

					return view;
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getDropDownView(position, convertView, parent);
					if (view instanceof TextView)
					{
						((TextView) view).setText(getDisplayText(position));
					}
					return view;
				}

				private String getDisplayText(int position)
				{
					FriendPlazaTeritoryRegion pref = getItem(position);
					return pref.name;
				}
			};
			mRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			myRegionSpinner.setAdapter(mRegionAdapter);
			myRegionSpinner.setOnItemSelectedListener(this);
			// Like the prefecture position, the stored region is applied once, on first creation.
			if (mInitRegionPosition != -1)
			{
				myRegionSpinner.setSelection(mInitRegionPosition);
				mInitRegionPosition = -1;
			}
		}
	}

	private void setCountryPosition(String country)
	{
		// An empty code, for example from a locale without a country, falls back to "US".
		country = TextUtils.isEmpty(country) ? "US" : country;
		int originPosition = TeritoryUtil.getCountryPosition(mRes, country);

		if (myCountrySpinner != null)
		{
			// Firing the selection leads onItemSelected to show or hide the prefecture and region
			// rows.
			myCountrySpinner.setSelection(originPosition);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		switch (parent.getId())
		{
		case R.id.myCountrySpinner:
			FriendPlazaTeritoryCountry country = mCountryList.get(position);
			// Only "JP" has prefecture and region pickers; any other country hides those rows,
			// which also keeps them out of saves.
			if ("JP".equals(country.code))
			{
				refreshPrefAdapter(position);
				myPrefArea.setVisibility(View.VISIBLE);
				myRegionArea.setVisibility(View.VISIBLE);
			}
			else
			{
				myPrefArea.setVisibility(View.GONE);
				myRegionArea.setVisibility(View.GONE);
			}
			break;
		case R.id.myPrefSpinner:
			// Every prefecture selection rebuilds the region list for that prefecture.
			refreshRegionAdapter(position);
			break;
		default:
		}
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId())
		{
		case R.id.myAvatar:
			// Only the avatar gets a menu: camera, gallery or cancel.
			getMenuInflater().inflate(R.menu.context_avatar, menu);
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		@SuppressWarnings("unused")
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
		case R.id.actCamera:
			// The running count is raised before leaving for the external app; onActivityResult
			// and onStart lower it once the user returns.
			mApp.incrementRunningActivity();
			mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
			return true;

		case R.id.actSelect:
			mApp.incrementRunningActivity();
			mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
			return true;
		case R.id.actCancel:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private void doSetPhoto(Bitmap bitmap)
	{

		// Null input is ignored so the current avatar stays in place.
		if (bitmap == null)
		{
			return;
		}

		if (bitmap != null)
		{
			mBitmap = bitmap;

			myAvatar.setImageBitmap(mBitmap);
		}
	}

	private void doCleaerPhoto()
	{
		// The view is detached from the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		myAvatar.setImageDrawable(null);

		if (mBitmap != null)
		{
			if (!mBitmap.isRecycled())
			{
				mBitmap.recycle();
			}
			mBitmap = null;
		}

		myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
	}

	public static byte[] tobyteArray(Bitmap bmp, Bitmap.CompressFormat format)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 has no effect for PNG, which is lossless.
		bmp.compress(format, 100, stream);
		return stream.toByteArray();
	}

	public static Bitmap toBitmap(byte[] b)
	{
		// Returns null for a null array; BitmapFactory also returns null for bytes it cannot
		// decode.
		return (b != null) ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
	}

	private void beginCrop(Uri source)
	{
		// Each crop overwrites the same cache file, which handleCrop then reads back.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

		int width = myMain.getMeasuredWidth();
		int height = myMain.getMeasuredHeight();

		// Crop requests a square aspect, capped at the measured size of the main view.
		new Crop(source).output(outputUri).withAspect(100, 100).withMaxSize(width, height).start(this);
	}

	private void handleCrop(int resultCode, Intent result)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			// The cropped file's path is used both for the EXIF read and for decoding.
			Uri uri = Crop.getOutput(result);
			String imagePath = uri.getPath();

			ExifInterface exif = null;
			try
			{
				exif = new ExifInterface(imagePath);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			if (exif != null)
			{
				// A missing orientation tag yields 0, which matches no case and leaves the
				// identity matrix, so the image is not transformed.
				int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				switch (ori)
				{
				case 2: // Horizontal flip
					matrix.postScale(-1, 1);
					break;
				case 3: // 180 degree rotation
					matrix.postRotate(180);
					break;
				case 4: // Vertical flip
					matrix.postScale(1, -1);
					break;
				case 5: // 90 degree rotation + vertical flip
					matrix.postRotate(90);
					matrix.postScale(1, -1);
					break;
				case 6: // 90 degree rotation
					matrix.postRotate(90);
					break;
				case 7: // -90 degree rotation + vertical flip
					matrix.postRotate(-90);
					matrix.postScale(1, -1);
					break;
				case 8: // 270 degree rotation
					matrix.postRotate(-90);
					break;
				}
			}

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPurgeable = true;
			// The matrix is applied to the full decoded image first, and the result is then
			// scaled.
			Bitmap originBitmap = BitmapFactory.decodeFile(imagePath, option);
			originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(),
					matrix, true);
			// The avatar is always stored as a 200x200 bitmap, whatever the crop size.
			originBitmap = Bitmap.createScaledBitmap(originBitmap, 200, 200, true);

			doSetPhoto(originBitmap);

		}
		else if (resultCode == Crop.RESULT_ERROR)
		{
			// Only a crop error shows a message; a cancelled crop does nothing.
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Phone limit row and its text; they are bound in doCreate and filled by executePhoneLimit.
	 */
	private ViewGroup myPhoneLimitLayout;
	private TextView myPhoneLimit;

	private String toCategoryArray()
	{
		// Returns null when there are no categories; the only caller already checks that the list
		// is non-empty.
		String selectCategoryStr = null;

		if (mSelectedCategoryList != null && mSelectedCategoryList.size() > 0)
		{
			Integer[] array = new Integer[mSelectedCategoryList.size()];

			int size = mSelectedCategoryList.size();
			for (int i = 0; i < size; i++)
			{
				array[i] = mSelectedCategoryList.get(i).category_id;
			}
			Gson gson = new Gson();
			// Gson writes the ids as a JSON array, so ids 3 and 8 give "[3,8]".
			selectCategoryStr = gson.toJson(array);
		}
		return selectCategoryStr;
	}



	private void executePhoneLimit()
	{
		// If network is not connected, show '-'.
		if (!mApp.isNetworkAvailable())
		{
			// While offline no request is made, and "-" is shown in place of a date.
			myPhoneLimit.setText("-");
			return;
		}
		mCoinHelper.executePhoneCheck(new CoinHelper.PhoneStateCallBack()
		{
			@Override
			public void onFinishExecute(CoinHelper.COIN_USAGE_STATUS result, PhoneStatusInfo info)
			{
				// Any result other than SUCCESS leaves the current text unchanged.
				if (result == CoinHelper.COIN_USAGE_STATUS.SUCCESS)
				{
					// Phone state is ok.
					if ("ok".equals(info.status) && !TextUtils.isEmpty(info.limit_time))
					{
						// The limit time arrives in UTC as "yyyy-MM-dd HH:mm:ss" and is shown in
						// local time as "yyyy/MM/dd HH:mm:ss". A non-ok status with a limit time
						// means the limit has expired, and no limit time means nothing was
						// purchased.
						String limitDateString = DateUtil
								.getLocalStringFromUtcString(info.limit_time, "yyyy-MM-dd HH:mm:ss",
										"yyyy/MM/dd HH:mm:ss");
						myPhoneLimit.setText(limitDateString);
					}
					else if (!TextUtils.isEmpty(info.limit_time))
					{
						myPhoneLimit.setText(getString(R.string.com_phone_limit_over));
					}
					else
					{
						myPhoneLimit.setText(getString(R.string.com_unpurchased));
					}
				}
			}
		});
	}

	@Override
	protected void doFinalize()
	{

	}
}
