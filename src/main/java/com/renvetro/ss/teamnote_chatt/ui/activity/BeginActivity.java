/*
 * Walks a new user through account creation on a ViewFlipper whose children are indexed by the
 * SCREEN_ constants: choosing phone or Facebook sign-up, SMS code entry, names, email, password,
 * photo and privacy toggles, then birthday, sex and school grade. Each server step fills a
 * BeginParam whose mode picks the server action, turns it into a Bundle and posts it through
 * BeginTask. BeginTask's reply handler branches on the mode echoed back, and either prefills the
 * profile screen, stores the new account and its synced settings in App, or shows warnings. The
 * final profile save runs through PostSaveUserProfileBeginTask on an Rx subscription and then
 * opens AddTeamActivity. The entry flags set in doCreate (from profile, account restore, login,
 * Facebook) change both back navigation and which request modes are sent.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.FacebookLoginManager;
import com.renvetro.ss.teamnote_chatt.manager.FeelingManager;
import com.renvetro.ss.teamnote_chatt.manager.GoogleAccountManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTask;
import com.renvetro.ss.teamnote_chatt.task.BaseJsonTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TelephonyInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.BirthDatePickerDialogFragment;
import com.renvetro.ss.teamnote_chatt.ui.model.ProfileInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostSaveUserProfileBeginTask;
import com.renvetro.ss.teamnote_chatt.ui.request.SaveProfileRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileBeginResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.EmailInputFilter;
import com.renvetro.ss.teamnote_chatt.util.EncDec;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.ProfileSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.soundcloud.android.crop.Crop;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.disposables.CompositeDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import library.socialshare.util.FacebookManager;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the views registered with setOnClickListener(this) and as the
 * item-selected listener of the school-level spinner, so both callbacks dispatch on view id or
 * position inside this class.
 */
public class BeginActivity extends BaseBoundActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static String TAG = BeginActivity.class.getSimpleName();
	/**
	 * Parameter holder for the begin endpoint. Callers set only the fields their mode needs, and
	 * toBundle copies every field under its key, so unset fields go into the Bundle as null
	 * values.
	 */
	public static class BeginParam {
		/**
		 * Values sent as the mode parameter. BeginTask.onPostExecute reads the mode field of the
		 * JSON reply and compares it against these same strings to choose its branch.
		 */
		public static final String MODE_AUTH = "auth";
		public static final String MODE_CHECK = "check";
		public static final String MODE_FACEBOOK_AUTH = "fb_auth";
		public static final String MODE_PROFILE_REGISTTEL = "regist_tel";
		public static final String MODE_PROFILE_REGISTTEL_SMS = "regist_tel_sms";
		public static final String MODE_RUN = "run";
		public static final String MODE_SEND = "send";
		/**
		 * Bundle keys used by toBundle; each field below is stored under the matching key here.
		 */
		private static final String BIRTHDAY = "birthday";
		private static final String SEX = "sex";
		private static final String COUNTRY = "country";
		private static final String NUMBER = "number";
		private static final String TEL = "tel";
		private static final String MODE = "mode";
		private static final String SECRET = "secret";
		private static final String DEVID = "devid";
		private static final String REGID = "regid";
		private static final String AUTHCODE = "authcode";
		private static final String NICKNAME = "nickname";
		private static final String PHOTO_TYPE = "photo[type]";
		private static final String PHOTO_BINVAL = "photo[binval]";
		private static final String LOGIN_EMAIL = "login_email";
		private static final String LOGIN_PASS = "login_pass";
		private static final String TMP_EMAIL = "tmp_email";
		private static final String FACEBOOK_USER_ID = "facebook_user_id";
		private static final String FACEBOOK_TOKEN = "facebook_token";
		private static final String USER_NAME = "username";
		private static final String USER_PASS = "password";
		private static final String AGENT = "agent";
		private static final String ID = "id";
		private static final String CAN_CONTACT_SYNC = "can_contact_sync";
		private static final String PERMIT_NOTIFY_CONTACTADD = "permit_notify_contactadd";
		private static final String IS_ID_SEARCH = "is_id_search";
		private static final String IS_PHONE_SEARCH = "is_phone_search";
		private static final String AU_SMART_PASS = "au_smart_pass";
		/**
		 * The romanized name fields go out under the *_alphabet keys, while the *_jp fields below
		 * go out under the plain first_name and last_name keys.
		 */
		private static final String FIRST_NAME = "first_name_alphabet";
		private static final String LAST_NAME = "last_name_alphabet";

		private static final String FIRST_NAME_JP = "first_name";
		private static final String LAST_NAME_JP = "last_name";

		public String birthday;
		public String sex;
		public String country;
		public String number;
		public String tel;
		public String mode;
		public String secret;
		public String devid;
		public String regid;
		public String authcode;
		public String nickname;
		public String photo_type;
		public String photo_binval;
		public String login_email;
		public String login_pass;
		public String tmp_email;
		public String facebook_user_id;
		public String facebook_token;
		public String username;
		public String password;
		public String agent;
		public String id;
		public String can_contact_sync;
		public String permit_notify_contactadd;
		public String is_id_search;
		public String is_phone_search;
		public String au_smart_pass;

		/**
		 * Note the spelling fisrt_name; toBundle sends it under first_name_alphabet.
		 */
		public String fisrt_name, last_name;
		public String first_name_jp, last_name_jp;

		/**
		 * Builds a fresh Bundle holding all parameters, including nulls for fields the caller left
		 * unset.
		 */
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putString(COUNTRY, country);
			bundle.putString(NUMBER, number);
			bundle.putString(TEL, tel);
			bundle.putString(MODE, mode);
			bundle.putString(SECRET, secret);
			bundle.putString(DEVID, devid);
			bundle.putString(REGID, regid);
			bundle.putString(AUTHCODE, authcode);
			bundle.putString(NICKNAME, nickname);
			bundle.putString(PHOTO_TYPE, photo_type);
			bundle.putString(PHOTO_BINVAL, photo_binval);
			bundle.putString(LOGIN_EMAIL, login_email);
			bundle.putString(LOGIN_PASS, login_pass);
			bundle.putString(FACEBOOK_USER_ID, facebook_user_id);
			bundle.putString(FACEBOOK_TOKEN, facebook_token);
			bundle.putString(USER_NAME, username);
			bundle.putString(USER_PASS, password);
			bundle.putString(AGENT, agent);
			bundle.putString(ID, id);
			bundle.putString(BIRTHDAY, birthday);
			bundle.putString(SEX, sex);
			bundle.putString(TMP_EMAIL, tmp_email);
			bundle.putString(AU_SMART_PASS, au_smart_pass);
			bundle.putString(CAN_CONTACT_SYNC, can_contact_sync);
			bundle.putString(PERMIT_NOTIFY_CONTACTADD, permit_notify_contactadd);
			bundle.putString(IS_ID_SEARCH, is_id_search);
			bundle.putString(IS_PHONE_SEARCH, is_phone_search);
			bundle.putString(FIRST_NAME, fisrt_name);
			bundle.putString(LAST_NAME, last_name);
			bundle.putString(FIRST_NAME_JP, first_name_jp);
			bundle.putString(LAST_NAME_JP, last_name_jp);
			return bundle;
		}
	}

	private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
	/**
	 * Currently chosen avatar. doSetPhoto sets it, doCleaerPhoto recycles and nulls it, doCallRun
	 * encodes it as PNG, and the avatar context menu hides Delete while it is null.
	 */
	private Bitmap mBitmap;
	/**
	 * Device id hashed with EncDec.encSHA1, computed once in onCreate and sent as devid with the
	 * auth, check, Facebook and run requests; MODE_RUN also stores it with the account.
	 */
	private String mDevId;
	private String mInitialTelNumber;
	private String mInitialCountry;

	/**
	 * Filled from the intent only when started from AccountRestoreActivity. In that case
	 * mRestoreId is sent as id by the auth, check, Facebook and run requests.
	 */
	private String mRestoreCountry;
	private String mRestoreNumber;
	private String mRestoreId;
	private ArrayAdapter<String> mCountryAdapter;
	private BirthDatePickerDialogFragment mBirthDayPickerFragment;

	private RadioGroup myPush;
	private LinearLayout myRowPush;
	private TextView myAlertPushMessage;

	private ViewFlipper myViewFlipper;

	/**
	 * Dialog labels in the order male, female, other. mSelectedSex indexes into this array, and
	 * the server's sex values 1, 2 and -1 map to indexes 0, 1 and 2.
	 */
	private CharSequence[] sexs;
	private TelephonyInfo mTelInfo;

    private EditText mFirstNameJP;
    private EditText mEdtLastNameJP;
    private EditText mEdtFirstNameJP;

    private EditText mEdtLastName;

    private EditText mEdtFirstName;

	/**
	 * Static full name built as last name, a space, then first name when screen 2 is submitted.
	 */
	public static String userName;
	/**
	 * Trimmed SMS code taken when the screen-1 Next button is pressed. doCallRun sends it as
	 * authcode, and when it is empty sends a secret instead.
	 */
	private String authent_code;

	/**
	 * Request codes for the camera and gallery pickers; onActivityResult routes both to the crop
	 * step.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 10;
	private static final int REQUEST_GET_CONTENT = 20;

	/**
	 * Child indexes of myViewFlipper. The displayed child also decides what onBackPressed does.
	 */
	private static final int SCREEN_0 = 0;
	private static final int SCREEN_1 = 1;
	private static final int SCREEN_2 = 2;
	private static final int SCREEN_3 = 3;

	/**
	 * Counter text format filled with the current length and the maximum, e.g. 5/20.
	 */
	private static final String COUNT_FORMAT = "%d/%d";
	private GoogleAccountManager mGoogleAccountManager;
	private PhotoManager mPhotoManager;

	private TextView myNameTextCount;
	/**
	 * -2 means not chosen yet, and returnToInitialScreen resets it to -1. showSexSelectDialog
	 * passes it as the checked item, and a negative value checks no row.
	 */
	private int mSelectedSex = -2;

	private TextView myAgreeConfirm;

	private RadioGroup myNotifyAddFriend;

	private RadioGroup myPermitIdSearch;

	private RadioGroup myPermitPhoneSearch;

	private ViewGroup myProgressBar;

	private Spinner myCountry;

	private EditText myAuthCode;

	private TextView mySex;

	private ViewGroup mySexLayout;

	private Button myFinish;

	private Button mySkipFinish;

	private Button myGoogle;

	private EditText myLoginPass1;

	private EditText myLoginPass2;

	private EditText myTmpMail;

	private ViewGroup myMain3;

	private Button myScreen0fb;

	private Button myScreen0Back;

	private Button myScreen1Back;

	private Button myScreen1Next;

	private ViewGroup myBegin2layout;

	private ViewGroup myMain1;

	private Button myScreen2Next;

	private Button myScreen2Back;

	private RadioGroup myAddFriend;

	private ViewGroup myBirthdayLayout;

	private EditText myNumber;
	/**
	 * mMode is only assigned here, so doChangeMode and the header listener always take their
	 * view-mode branch.
	 */
	private final int MODE_VIEW = 0;
	private int mMode = MODE_VIEW;

	/**
	 * Holds the profile-save subscription. Both CompositeDisposables are cleared in onDestroy, so
	 * replies that arrive after the activity is gone are dropped.
	 */
	private CompositeDisposable mCompositeDisposable;

	private final CompositeDisposable compositeDisposable = new CompositeDisposable();

	/**
	 * Shows the Google Play services connection error text as a toast.
	 */
	private GoogleAccountManager.OnGoogleAccountListener mOnGoogleAccountListenr = new GoogleAccountManager.OnGoogleAccountListener() {

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			Toast.makeText(BeginActivity.this, connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
	};

	private ViewGroup myBegin3layout;

	private ImageView myPhoto;

	private TextView myHelpUnreachSms;

	private Button myScreen0tel;

	private FacebookLoginManager mFacebookLoginManager;

	private boolean isFacebookAccount;

	private String mFacebookUserId;

	private String mFacebookToken;

	/**
	 * Formats the picked date as yyyy/MM/dd with zero padding. The myBirthdayLayout click handler
	 * and MODE_RUN both parse this slash format back, so changing it breaks them.
	 */
	private BirthDatePickerDialogFragment.BirthDatePickerDialogListener mBirthPickerListener = new BirthDatePickerDialogFragment.BirthDatePickerDialogListener() {
		@Override
		public void onDateSet(
			DatePicker view,
			int year,
			int monthOfYear,
			int dayOfMonth
		) {
			StringBuilder sb = new StringBuilder();
			String sYear = String.valueOf(year);
			// DatePicker months are 0-based, so year 2001, monthOfYear 2 and day 5 become
			// 2001/03/05.
			String sMonth = String.valueOf(monthOfYear + 1);
			if (monthOfYear + 1 < 10) {
				sMonth = "0" + sMonth;
			}
			String sDay = String.valueOf(dayOfMonth);
			if (dayOfMonth < 10) {
				sDay = "0" + sDay;
			}
			sb.append(sYear).append("/").append(sMonth).append("/").append(sDay);

			myBirthday.setText(sb.toString());
			myBirthday.setTextColor(getResources().getColor(android.R.color.black));
		}
	};

	private TextView myIdHelp;

	private TextView myInputEmail;

	private RadioGroup myFontSize;

	private ViewGroup myScroll1;

	private TextView myIdTextCount;

	/**
	 * ISO country codes sorted by localized display name, built once in the instance initializer.
	 * setPhoneCountry looks codes up by position in this list, and mCountryAdapter renders from
	 * it.
	 */
	private final List<String> mCountryList;

	private ViewGroup myIdArea;

	private TextView myBirthday;

	private RadioGroup myStampPreview;
	private ViewGroup myScroll2;

	private boolean isFromProfile;
	private boolean isAccountRestore;
	private boolean isLogin;

	private RxPermission rxPermission;
	ArrayAdapter<String> mAdapterNumber;
	private ArrayList<String> mNumber;
	@BindView(R.id.spnScholastic)
	Spinner mSpnScholastic;

	@BindView(R.id.spnNumber)
	Spinner mSpnNumber;
	private  boolean mFirstAlertShown = false;

	private BaseJsonTask mLockoutCheckTask = null;

	private ProgressDialog mProgressDialog;

	private HeaderManager mHeaderManager0, mHeaderManager1, mHeaderManager2, mHeaderManager3, mHeaderManager4;

	{
		// The instance initializer runs before the constructor body, so this final list is ready
		// before onCreate. Codes with no usable localized name are dropped, the remaining code and
		// name pairs are sorted by name, and only the codes are kept.
		List<String[]> src = new ArrayList<>();
		for (String country : App.COUNTRY_LIST) {
			String displayCountry = new Locale("", country).getDisplayCountry();
			// A code counts as unnamed when its display name is empty or equals the code itself;
			// such codes are left out of the spinner list.
			if (TextUtils.isEmpty(displayCountry) || displayCountry.equalsIgnoreCase(country)) {
			} else {
				src.add(new String[]{country, displayCountry});
			}
		}
		// String.compareTo is case-sensitive and not locale-aware, so the order follows the UTF-16
		// values of the display names, not a locale's collation rules.
		Collections.sort(src, new Comparator<String[]>() {
			@Override
			public int compare(String[] lhs, String[] rhs) {
				return lhs[1].compareTo(rhs[1]);
			}
		});

		List<String> countryList = new ArrayList<String>();
		for (String[] pair : src) {
			countryList.add(pair[0]);
		}
		mCountryList = countryList;
	}

	/**
	 * Local broadcast receiver registered in onCreate and unregistered in onDestroy. On
	 * App.ACTION_EMAIL_AUTHORIZED it switches the flipper to screen 1.
	 */
	private BroadcastReceiver mEmailAuthReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context,
							  Intent intent) {
			myViewFlipper.setDisplayedChild(SCREEN_1);
		}
	};

	/**
	 * The Facebook manager, telephony info and device hash are created before super.onCreate runs.
	 * Any exception in the try block is printed and swallowed, so the email receiver below is
	 * still registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			mCompositeDisposable = new CompositeDisposable();
			mFacebookLoginManager = new FacebookLoginManager(this, savedInstanceState);
			mTelInfo = new TelephonyInfo(this);
			mDevId = EncDec.encSHA1(mTelInfo.getDeviceId());

			super.onCreate(savedInstanceState);

			// After the activity is recreated, restores the camera output URI that
			// onSaveInstanceState stored under the same key.
			if (savedInstanceState != null) {
				Uri uri = savedInstanceState.getParcelable("extra_saved_uri");
				if (uri != null) {
					mPhotoManager = new PhotoManager(this);
					mPhotoManager.setSaveUriImageCapture(uri);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(App.ACTION_EMAIL_AUTHORIZED);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEmailAuthReceiver, ifilter);
	}

	/**
	 * Keeps the pending camera output URI across recreation. The key must match the one onCreate
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPhotoManager != null) {
			outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
		}
	}

	@Override
	protected void doInitialize() {

	}

	/**
	 * Inflates the layout, binds the views and sets the starting screen from the intent. A
	 * Facebook login opens screen 2 and starts authorization, while account restore, login and
	 * coming from ProfileActivity open screen 1.
	 */
	@Override
	protected void doCreate() {

		setContentView(R.layout.activity_begin);
		ButterKnife.bind(this);

		// The number spinner is backed by mNumber, which setDataNumberScholastic clears and
		// refills in place before notifying the adapter.
		mNumber = new ArrayList<>();
		mAdapterNumber = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mNumber);
		mAdapterNumber.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnNumber.setAdapter(mAdapterNumber);

		// Only the school-level spinner gets a listener. Its adapter is set later by
		// handlerScholastic during doStartup.
		mSpnScholastic.setOnItemSelectedListener(this);

		mSpnNumber.setSelection(0);
		mSpnScholastic.setSelection(0);

		myProgressBar = (ViewGroup)getViewById(R.id.myProgressBar);
		myCountry = (Spinner)getViewById(R.id.myCountry);
		myNumber = (EditText)getViewById(R.id.myNumber);

		mGoogleAccountManager = new GoogleAccountManager(this, this, mOnGoogleAccountListenr);
		mBirthDayPickerFragment = new BirthDatePickerDialogFragment();
		mBirthDayPickerFragment.setTitle(getString(R.string.com_birthday));
		mBirthDayPickerFragment.setOnDatePickerDialogListener(mBirthPickerListener);
		/**
		 * 生年月日モーダル設定
		 */
		myBirthdayLayout = (ViewGroup) getViewById(R.id.myBirthdayLayout);
		myBirthdayLayout.setOnClickListener(this);

		Intent intent = getIntent();
		myViewFlipper = (ViewFlipper)getViewById(R.id.myViewFlipper);
		if (intent != null) {
			String from = intent.getStringExtra(App.EXTRA_FROM);
			// Each flag compares the EXTRA_FROM extra with one activity's simple name, so at most
			// one of the three is true.
			isFromProfile = ProfileActivity.class.getSimpleName().equals(from);
			isAccountRestore = AccountRestoreActivity.class.getSimpleName().equals(from);
			isLogin = LoginActivity.class.getSimpleName().equals(from);
			isFacebookAccount = intent.getBooleanExtra(App.EXTRA_FBLOGIN, false);
			// The Facebook extra is checked first, so it wins over a restore or login origin.
			if (isFacebookAccount) {
				myViewFlipper.setDisplayedChild(SCREEN_2);
				doFacebookLogin(intent.getStringExtra(App.EXTRA_FACEBOOK_USER_ID));
			} else if (isAccountRestore) {
				mRestoreNumber = intent.getStringExtra(App.EXTRA_NUMBER);
				mRestoreCountry = intent.getStringExtra(App.EXTRA_COUNTRY);
				mRestoreId = intent.getStringExtra(App.EXTRA_ID);
				myViewFlipper.setDisplayedChild(SCREEN_1);
			} else if (isLogin) {
				myViewFlipper.setDisplayedChild(SCREEN_1);
			}
		}

		// Headers for the flipper's later screens. Their left buttons go through
		// HeaderOnClickListener to onBackPressed.
		mHeaderManager2 = new HeaderManager(this, R.id.myScreen2, getResources().getString(R.string.create_new_account), mHeaderOnClickListener);
		mHeaderManager3 = new HeaderManager(this, R.id.myScreen3, getResources().getString(R.string.create_new_account_setting), mHeaderOnClickListener);
		mHeaderManager4 = new HeaderManager(this, R.id.myScreen4, getResources().getString(R.string.mail_authentication), mHeaderOnClickListener);

		mPhotoManager = new PhotoManager(this);

		myBegin2layout = (ViewGroup) getViewById(R.id.myBegin2layout);
		myBegin3layout = (ViewGroup) getViewById(R.id.myBegin3layout);
		myScreen2Next = (Button)getViewById(R.id.myScreen2Next);
		myScreen2Back = (Button)getViewById(R.id.myScreen2Back);

		myScroll2 = (ViewGroup) getViewById(R.id.myScroll2);
		myMain3 = (ViewGroup) getViewById(R.id.myMain3);
		myPhoto = (ImageView) getViewById(R.id.myPhoto);
		mFirstNameJP = (EditText) getViewById(R.id.edtFirstNameJP);

		myRowPush = (LinearLayout) getViewById(R.id.myRowPush);
		myPush = (RadioGroup) getViewById(R.id.myPush);
		myAlertPushMessage = (TextView) getViewById(R.id.myAlertPushMessage);
		// The push-notification row and its warning start hidden.
		myRowPush.setVisibility(View.GONE);
		myAlertPushMessage.setVisibility(View.GONE);
		/**
		 * 利用規約、プライバシーポリシー
		 */
		{
			// Characters 25–29 and 30–40 of the resource string become the terms-of-use and
			// privacy-policy links. The offsets are tied to that string's text in each locale, and
			// setSpan throws if they run past its length.
			myAgreeConfirm = (TextView) getViewById(R.id.myAgreeConfirm);
			SpannableString ss = new SpannableString(getResources().getString(R.string.message_privacy_policy));
			ClickableSpan spanUsePolicy = new ClickableSpan() {

				@Override
				public void onClick(View textView) {
					startActivity(mApp.getUsePolicyIntent());
				}
			};
			ClickableSpan spanPrivacyPolicy = new ClickableSpan() {

				@Override
				public void onClick(View textView) {
					startActivity(mApp.getPrivacyPolicyIntent());
				}
			};
			ss.setSpan(spanUsePolicy, 25, 29, 0);
			ss.setSpan(spanPrivacyPolicy, 30, 40, 0);
			myAgreeConfirm.setMovementMethod(LinkMovementMethod.getInstance());//不设置没有点击事件
			// Color 0 is fully transparent, so tapping a link leaves no highlight behind it.
			myAgreeConfirm.setHighlightColor(0);
			myAgreeConfirm.setText(ss);
		}

		myAddFriend = (RadioGroup) getViewById(R.id.myAddFriend);
		myNotifyAddFriend = (RadioGroup) getViewById(R.id.myNotifyAddFriend);
		myPermitIdSearch = (RadioGroup) getViewById(R.id.myPermitIdSearch);
		myPermitPhoneSearch = (RadioGroup) getViewById(R.id.myPermitPhoneSearch);

		myGoogle = (Button) getViewById(R.id.myGoogle);
		myTmpMail = (EditText) getViewById(R.id.myTmpMail);
		myLoginPass1 = (EditText) getViewById(R.id.myLoginPass1);
		myLoginPass2 = (EditText) getViewById(R.id.myLoginPass2);
		mySkipFinish = (Button) getViewById(R.id.mySkipFinish);
		myFinish = (Button) getViewById(R.id.myFinish);

		myIdArea = (ViewGroup) getViewById(R.id.myIdArea);
		myIdArea.setOnClickListener(this);

		myIdHelp = (TextView) getViewById(R.id.myIdHelp);
		myIdHelp.setOnClickListener(this);

		myNameTextCount = (TextView) getViewById(R.id.myNameTextCount);

		myBirthday = (TextView) getViewById(R.id.myBirthday);
		myBirthday.clearFocus();

		sexs = new CharSequence[]{getString(R.string.com_male), getString(R.string.com_female), getResources().getString(R.string.other)};

		/**
		 * 性別選択
		 */
		mySexLayout = (ViewGroup) getViewById(R.id.mySexLayout);
		mySexLayout.setOnClickListener(this);

		mySex = (TextView) getViewById(R.id.mySex);

		// Caps the nickname field at 20 characters and keeps the counter text in step with its
		// length.
		mFirstNameJP.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		mFirstNameJP.addTextChangedListener(new ExTextWatcher(myNameTextCount, COUNT_FORMAT, 20));

		myIdTextCount = (TextView) getViewById(R.id.myIdTextCount);

		mEdtLastName = (EditText) getViewById(R.id.edtLastName);
		mEdtFirstName = (EditText) getViewById(R.id.edtFirstName);
        // mEdtFirstNameJP and mFirstNameJP are both looked up from R.id.edtFirstNameJP, so they
        // refer to the same field and share its 20-character filter and counter.
        mEdtLastNameJP = (EditText) getViewById(R.id.edtLastNameJP);
		mEdtFirstNameJP = (EditText) getViewById(R.id.edtFirstNameJP);


		myInputEmail = (TextView)getViewById(R.id.myInputEmail);
		TextView tv = (TextView) getViewById(R.id.emailDesc5);
		SpannableString ssStyle = new SpannableString(tv.getText().toString());
		// Recolors characters 32–63 of the layout's existing text. Like the policy links, this
		// depends on the string's length.
		ssStyle.setSpan(new ForegroundColorSpan(0xFF0059B2), 32, 63, 0);
		tv.setText(ssStyle);

		// Shows each code as its display name followed by the code in parentheses, e.g. Japan
		// (JP), or as - (JP) when no distinct name exists. The closed spinner and its dropdown use
		// the same text.
		mCountryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCountryList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				if (view instanceof TextView) {
					((TextView) view).setText(getDisplayText(position));
				}

				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView) {
					((TextView) view).setText(getDisplayText(position));
				}
				return view;
			}

			private String getDisplayText(int position) {
				String code = getItem(position);
				String displayCountry = new Locale("", code).getDisplayCountry();

				return !TextUtils.isEmpty(displayCountry) && !displayCountry.equalsIgnoreCase(code)
					? String.format("%s (%s)", displayCountry, code)
					: String.format("- (%s)", code);
			}
		};
		mCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The profile flow starts on screen 1 with plain white backgrounds; other flows use the
		// theme's background color.
		if (isFromProfile) {
		    myViewFlipper.setDisplayedChild(SCREEN_1);
			myBegin2layout.setBackgroundColor(Color.WHITE);
            myBegin3layout.setBackgroundColor(Color.WHITE);
		}else{
			myBegin2layout.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR"));
			myBegin3layout.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "BACKGROUND_COLOR"));
		}



		// Hides the keyboard when a touch starts on the scroll area. Returning false lets the
		// scroll view still handle the gesture.
		myScroll2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					doHideSoftKeyboard(null);
				}
				return false;
			}

		});
		myMain3.setOnClickListener(this);
		myPhoto.setOnClickListener(this);


		// Clears the nickname field. setFilters replaces the whole filter array, leaving only the
		// 20-character limit.
		mFirstNameJP.setText(null);
					mFirstNameJP.setFilters(new InputFilter[] {
		        new InputFilter.LengthFilter(20)
	        });

		// Resets two app-wide display preferences, stamp preview and large font, at the start of
		// sign-up.
		mApp.setStampPreview(true);

		mApp.setLargeFontMode(false);

		myGoogle.setOnClickListener(this);
		myScreen2Next.setOnClickListener(this);
		myScreen2Back.setOnClickListener(this);
		mySkipFinish.setOnClickListener(this);
		myFinish.setOnClickListener(this);
	}

	/**
	 * In view mode, shows the left header buttons of the screen-2 and screen-4 headers and labels
	 * them Back.
	 */
	private void doChangeMode() {
		Button myLeft2 = (Button) mHeaderManager2.getBtnLeft();
		Button myLeft3 = (Button) mHeaderManager3.getBtnLeft();
		Button myLeft4 = (Button) mHeaderManager4.getBtnLeft();

		if (mMode == MODE_VIEW) {
			myLeft2.setVisibility(View.VISIBLE);
			myLeft2.setText(R.string.com_back);
			myLeft4.setVisibility(View.VISIBLE);
			myLeft4.setText(R.string.com_back);
		}
	}

	/**
	 * Sets the header buttons, then fills the school-level spinner. handlerScholastic selects
	 * position 4, which onItemSelected turns into a one-entry number list.
	 */
	@Override
	protected void doStartup() {
		doChangeMode();
		handlerScholastic();
	}

	@Override
	protected void doFinalize() {

	}

	/**
	 * Unregisters the SMS receiver if it is still registered, disposes both Rx containers and
	 * removes the local email receiver added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseSMSReceiver();
		compositeDisposable.clear();
		mCompositeDisposable.clear();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEmailAuthReceiver);
	}

	/**
	 * The avatar menu hides Delete while no photo is set (mBitmap is null).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
			case R.id.myPhoto:
				getMenuInflater().inflate(R.menu.context_avatar, menu);
				MenuItem delete = menu.findItem(R.id.actDelete);
				if (delete != null && mBitmap == null) {
					delete.setVisible(false);
				}
				break;
		}
	}

	/**
	 * Camera and gallery start PhotoManager requests whose results come back through
	 * onActivityResult; Delete restores the default image.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch(item.getItemId()) {
			case R.id.actCamera:
				mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
				break;

			case R.id.actSelect:
				mApp.incrementRunningActivity();
				mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
				break;

			case R.id.actDelete:
				doCleaerPhoto();
				break;

			case R.id.actCancel:
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Every result is first passed to the Google sign-in manager, then routed by request code.
	 * Camera and gallery results go to the crop step, crop results to handleCrop, and the Facebook
	 * code to the Facebook manager.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		mGoogleAccountManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case REQUEST_IMAGE_CAPTURE:
				// After the camera returns, the window leaves fullscreen. The posted relayout runs
				// on a later message-loop pass, after the flag change has been applied.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						findViewById(android.R.id.content).requestLayout();
					}
				});
				// fall through
			case REQUEST_GET_CONTENT:
				if (resultCode == Activity.RESULT_OK) {
					// Only a single picked image continues to cropping; multi-select results are
					// not used.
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
				handleCrop(resultCode, data);
				break;

			case 64206: // Facebook login
				mFacebookLoginManager.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back does nothing on screen 1, returns from screen 2 to screen 0, and otherwise closes the
	 * activity. The header left button also comes here.
	 */
	@Override
	public void onBackPressed() {
		int child = myViewFlipper.getDisplayedChild();

		switch (child) {
			case SCREEN_1:
				break;

			case SCREEN_2:
				myViewFlipper.setDisplayedChild(SCREEN_0);
				break;

			default:
				super.onBackPressed();
		}
	}

	/**
	 * Dispatches on the clicked view's id. Several branches show a toast and stop at the first
	 * validation failure.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Explains what to do when the SMS code does not arrive; the dialog can be dismissed.
			case R.id.myHelpUnreachSms:
				CustomAlertDialog.Builder unreachBuilder = new CustomAlertDialog.Builder(this).setMessage(R.string.msg_help_unreach_smscode).setCancelable(true);
				unreachBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				unreachBuilder.create().show();
				break;

		case R.id.myMain1:
			doHideSoftKeyboard(null);
			break;
		// Checks that the country and number are present, then requires an SMS code once the
		// button reads Next. A null errMsg means no check failed, so no toast is shown.
		case R.id.myScreen1Next: {
				String errMsg = null;
				String country = getPhoneCountry();
				String number = getPhoneNumber();
				String regid = mApp.getRegId();
				this.authent_code = myAuthCode.getText().toString().trim();

				if (TextUtils.isEmpty(country) || TextUtils.isEmpty(number)) {
					errMsg = getString(R.string.msg_err_empty_number);
				} else {
					// The button label marks the step. If it already shows com_next, an empty code
					// is an error; otherwise the first press only relabels it.
					if (getString(R.string.com_next).equals(myScreen1Next.getText()) &&
							TextUtils.isEmpty(authent_code)) {
						errMsg = getString(R.string.msg_err_required_smscode);
					} else {
						myScreen1Next.setText(getString(R.string.com_next));
					}
				}
				if (!TextUtils.isEmpty(errMsg)){
					Toast.makeText(getApplicationContext(),errMsg,Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.myScreen0Back:
			doBack();
			break;
		// From the profile flow, Back closes the activity; otherwise the form is reset and screen
		// 0 is shown.
		case R.id.myScreen1Back:
			if (isFromProfile) {
				finish();
			}else {
				returnToInitialScreen(SCREEN_0);
			}
			break;
		// Where Back goes depends on how the user arrived: login closes the activity, Facebook
		// returns to screen 0 and phone sign-up returns to screen 1. The last two also reset the
		// form.
		case R.id.myScreen2Back:
			if (isLogin) {
				finish();
			} else if (isFacebookAccount) {
				returnToInitialScreen(SCREEN_0);
			} else {
				returnToInitialScreen(SCREEN_1);
			}
			break;
		// Stores the typed names in App before any check runs, so App holds them even when
		// validation fails. It then requires the nickname, last name, Japanese last name and first
		// name, a valid email, a non-empty password and two matching entries, in that order,
		// before registering.
		case R.id.myScreen2Next: {
				mApp.setPassword("");
				// Static userName becomes the Japanese last name, a space and the first name, e.g.
				// "Sato Hana".
				userName =  mEdtLastNameJP.getText() + " " +  mEdtFirstNameJP.getText();
				mApp.setFullName(userName);
				String first_name_jp = mEdtFirstNameJP.getText().toString().trim();
				String last_name_jp = mEdtLastNameJP.getText().toString().trim();
				String last_name = mEdtLastName.getText().toString().trim();
				String first_name = mEdtFirstName.getText().toString().trim();
				mApp.setNameAcc(first_name_jp, last_name_jp, first_name, last_name, mFirstNameJP.getText().toString().trim());
				doHideSoftKeyboard(null);
				// Each failed check focuses the offending field and toasts before returning, so
				// only the first missing field is reported.
				if (mFirstNameJP.getText() ==null || TextUtils.isEmpty(mFirstNameJP.getText().toString())){
					mFirstNameJP.requestFocus();
					Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
					return;
				}
				if (mEdtLastName.getText() ==null || TextUtils.isEmpty(mEdtLastName.getText().toString())){
					mEdtLastName.requestFocus();
					Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
					return;
				}

					if (CtxUtil.checkStringEmptyBoolean(mEdtLastNameJP.getText().toString().trim())) {
						mEdtLastNameJP.requestFocus();
						Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
						return;
					}


					if (CtxUtil.checkStringEmptyBoolean(mEdtFirstName.getText().toString().trim())) {
						mEdtFirstName.requestFocus();
						Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
						return;
					}
				String tmp_email = myTmpMail.getText().toString().trim();
				String login_pass1 = myLoginPass1.getText().toString().trim();
				String login_pass2 = myLoginPass2.getText().toString().trim();

				if (!EmailInputFilter.validation(tmp_email)) {
					myTmpMail.requestFocus();
					Toast.makeText(getApplicationContext(), R.string.email_input_information, Toast.LENGTH_SHORT).show();
					break;
				}

				if (TextUtils.isEmpty(login_pass1)) {
					myLoginPass1.requestFocus();
					Toast.makeText(getApplicationContext(), R.string.input_information, Toast.LENGTH_SHORT).show();
					break;
				}
				if (!login_pass1.equals(login_pass2)) {
					myLoginPass2.requestFocus();
					Toast.makeText(getApplicationContext(),R.string.iso_email_pass_mismatch, Toast.LENGTH_SHORT).show();
					break;
				}else {
					// Sets the shared start flag to 2 before registration. A successful profile
					// save later sets it to 3.
					App.start_flg = 2;
					showProgressDialog(getString(R.string.com_now_on_registering_account));
					String nickname = mFirstNameJP.getText().toString().trim();
					String country = getPhoneCountry();
					String number = getPhoneNumber();
					String regid = mApp.getRegId();
					// Contact sync is always sent as "1" on this path, whatever myAddFriend shows.
					// The other toggles become "1" when their On button is checked and "0"
					// otherwise.
					String can_contact_sync = "1";
					String permit_notify_contactadd = (myNotifyAddFriend.getCheckedRadioButtonId() == R.id.myNotifyAddFriendOn) ? "1" : "0";
					String is_id_search = (myPermitIdSearch.getCheckedRadioButtonId() == R.id.myPermitIdSearchOn) ? "1" : "0";
					String is_phone_search = (myPermitPhoneSearch.getCheckedRadioButtonId() == R.id.myPermitPhoneSearchOn) ? "1" : "0";

					// Writes the email and password into this activity's intent, where doCallRun
					// and later begin requests read them as login_email and login_pass. Because
					// login_email is then non-null, doCallRun does not also send tmp_email.
					getIntent().putExtra(App.EXTRA_LOGIN_EMAIL, tmp_email).putExtra(App.EXTRA_LOGIN_PASS, login_pass1);

					doCallRun(country, number, regid, authent_code, nickname, tmp_email, mBitmap, can_contact_sync, permit_notify_contactadd, is_id_search, is_phone_search,last_name_jp,first_name_jp,last_name,first_name);
					myInputEmail.setText(tmp_email);
				}
			}
			break;

		case R.id.myIdHelp: {
				Intent intent = mApp.getExplainIdIntent();
				startActivity(intent);
			}
			break;

		case R.id.myScreen0fb:
			doFacebookLogin(null);
			break;

		case R.id.myScreen0tel:
            myViewFlipper.setDisplayedChild(SCREEN_1);
			break;

		// If team preferences already exist the app restarts into StartActivity; otherwise team
		// creation opens.
		case R.id.mySkipFinish: {
				TeamSharePreferences sharedPreferences = TeamSharePreferences.getInstance(this);
				if (sharedPreferences.isExits()){
					doRestart();
				}else {
					Intent intent = new Intent(this, AddTeamActivity.class);
					startActivity(intent);
				}
			}
			break;

		// Parses the displayed yyyy/MM/dd date back into the picker, e.g. 2001/03/05 becomes
		// setDate(2001, 2, 5). Empty text and the com_on_setting placeholder are skipped, so the
		// picker opens on its own default date.
		case R.id.myBirthdayLayout: {
			String birth_day = myBirthday.getText().toString();
			if (!TextUtils.isEmpty(birth_day) && !birth_day.equals(getString(R.string.com_on_setting))) {
				StringTokenizer st = new StringTokenizer(birth_day, "/");
				int year = Integer.valueOf(st.nextToken());
				int month = Integer.valueOf(st.nextToken());
				int day = Integer.valueOf(st.nextToken());
				mBirthDayPickerFragment.setDate(year, month - 1, day);
			}
			mBirthDayPickerFragment.show(getSupportFragmentManager(), "birthdayPicker");
		}
		break;

		case R.id.mySexLayout:
			showSexSelectDialog();
			break;

		// Like Skip, this restarts when team preferences exist. Otherwise it checks the gender
		// string from CtxUtil.handlerGenderOther and the grade before saving the profile.
		case R.id.myFinish: {
			TeamSharePreferences sharedPreferences = TeamSharePreferences.getInstance(this);
			if (sharedPreferences.isExits()) {
				doRestart();
			} else {

				String getBirthDay = myBirthday.getText().toString().trim();
				String getSex = CtxUtil.handlerGenderOther(mSelectedSex);
				String getScholastic = String.valueOf(getGrade());

				Log.d("$$$$$$$", String.valueOf(getBirthDay));
				Log.d("$$$$$$$", String.valueOf(getSex));
				Log.d("$$$$$$$", String.valueOf(getScholastic));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// An empty or "0" gender string, or an empty grade string, shows a fixed message
				// and does not save.
				if (TextUtils.isEmpty(getSex) || getSex.equals("0") || TextUtils.isEmpty(getScholastic)) {
					builder.setMessage("情報を正しく入力してください。")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else
					doSaveUserProfile();
			}
		}
		break;
		case R.id.myGoogle:
			doGoogleLogin();
			break;
		// Registering for the context menu only around openContextMenu makes a tap open the avatar
		// menu while long-press stays unregistered.
		case R.id.myPhoto:
			doHideSoftKeyboard(null);
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
			break;
		case R.id.myMain3:
			doHideSoftKeyboard(null);
			break;
		}
	}

	/**
	 * Fills the email, family name and given name from the Google account, then signs out at once
	 * so no Google session is kept.
	 */
	private void doGoogleLogin() {
        mGoogleAccountManager.doSignIn(new GoogleAccountManager.OnSignInResultListener() {
            @Override
            public void onSignInResultSuccess(GoogleSignInResult result) {
                GoogleSignInAccount acct = result.getSignInAccount();
                // The email field is disabled when the server reported a login email, so that
                // address is not overwritten.
                if (myTmpMail.isEnabled()) {
                    myTmpMail.setText(acct.getEmail());
                }
                mEdtLastNameJP.setText(acct.getFamilyName());
                mFirstNameJP.setText(acct.getGivenName());

                mGoogleAccountManager.doSignOut();
            }

            @Override
            public void onSignInResultFailed(GoogleSignInResult result) {
                Toast.makeText(BeginActivity.this, result.getStatus().toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

	/**
	 * Shows progress, logs in only when the manager reports that authorization is needed, and then
	 * loads the profile. facebook_user_id is the account id expected from the intent, or null for
	 * a fresh sign-up from screen 0.
	 */
	private void doFacebookLogin(final String facebook_user_id) {
		showProgressDialog(getString(R.string.com_facebook_authorizing));
		if (mFacebookLoginManager.isNeedAuth()) {
			mFacebookLoginManager.login(new FacebookManager.OnLoginListener() {
				@Override
				public void onSuccess(Session session, SessionState sessionState) {
					loadFacebookProfile(facebook_user_id);
				}

				@Override
				public void onError(Session session, SessionState sessionState) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_facebook_login), Toast.LENGTH_SHORT).show();
					hideProgressDialog();
				}
			});
		} else {
			loadFacebookProfile(facebook_user_id);
		}
	}

	/**
	 * Reads the account id from the Graph reply. When an expected id was given and differs, the
	 * token is cleared and the flow stops; otherwise the active session token and the id go to
	 * doCallFacebookAuth. Every failure path hides the progress dialog.
	 */
	private void loadFacebookProfile(final String facebook_user_id) {
		mFacebookLoginManager.loadProfile(new FacebookLoginManager.OnLoadProfileListener() {
			@Override
			public void onLoadFinished(GraphUser user,
									   Response response) {
				if (response.getError() == null) {
					try {
						JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
						mFacebookUserId = jsonObject.getString("id");
						isFacebookAccount = true;


						// mFacebookUserId and isFacebookAccount are already set at this point, so
						// they hold the loaded id even when it does not match.
						if (!TextUtils.isEmpty(facebook_user_id)
								&& !facebook_user_id.equals(mFacebookUserId)) {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_incorrect_facebook_account), Toast.LENGTH_SHORT).show();
							mFacebookLoginManager.clearToken();
							hideProgressDialog();
						} else {
							String token = Session.getActiveSession().getAccessToken();
							mFacebookToken = token;
							doCallFacebookAuth(mFacebookUserId, token);
						}


					} catch ( JSONException e) {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_facebook_profile), Toast.LENGTH_SHORT).show();
						hideProgressDialog();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_err_begin_facebook_profile), Toast.LENGTH_SHORT).show();
					hideProgressDialog();
				}
			}
		});
	}

	/**
	 * Selects a country by code, case-insensitively because the input is upper-cased, e.g. "jp"
	 * finds "JP". It falls back to US when the code is empty or not in the list.
	 */
	private void setPhoneCountry(String country) {
		int index = -1;
		if (!TextUtils.isEmpty(country)) {
			index = mCountryList.indexOf(country.toUpperCase());
		}
		if (index < 0) {
			index = mCountryList.indexOf("US");
		}

		if (mCountryAdapter != null) {
			mCountryAdapter.notifyDataSetChanged();
		}
		if (myCountry != null) {
			myCountry.setSelection(index);
		}
	}

	private void setPhoneNumber(String number) {

	}

	private String getPhoneCountry() {
		return "";
	}

	private String getPhoneNumber() {
		return "";
	}

	/**
	 * Single-choice dialog. Tapping a row stores its index, shows its label in black and closes
	 * the dialog.
	 */
	private void showSexSelectDialog() {
		new AlertDialog.Builder(this).setSingleChoiceItems(sexs, mSelectedSex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelectedSex = which;
				if (mSelectedSex != -1) {
					mySex.setText(sexs[mSelectedSex]);
					mySex.setTextColor(getResources().getColor(android.R.color.black));
				}
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Forgets the Facebook identity both here and in App, and clears and re-enables the fields a
	 * server reply may have locked (the id in mEdtLastName and the email). It resets sex to none
	 * and the toggles to add-friend, notify and ID search on and phone search off, the same
	 * defaults profileUpdateRunnable uses when the server sends none.
	 */
	private void returnToInitialScreen(final int previousScreen) {
		mFacebookUserId = "";
		mFacebookToken = "";
		isFacebookAccount = false;
		mApp.setFacebookUserId("");

		mEdtLastName.setText("");
		mEdtLastName.setEnabled(true);
		mFirstNameJP.setText("");
		myTmpMail.setText("");
		myTmpMail.setEnabled(true);
		myBirthday.setText("");
		mSelectedSex = -1;

		myAddFriend.check(R.id.myAddFriendOn);
		myNotifyAddFriend.check(R.id.myNotifyAddFriendOn);
		myPermitIdSearch.check(R.id.myPermitIdSearchOn);
		myPermitPhoneSearch.check(R.id.myPermitPhoneSearchOff);

		myViewFlipper.setDisplayedChild(previousScreen);
	}


	/**
	 * Sends fb_auth mode with the Facebook id and token. The anonymous subclass runs BeginTask's
	 * shared reply handling first, then hides the progress dialog and bar.
	 */
	private void doCallFacebookAuth(String facebook_user_id, String facebook_token) {
		BeginParam p = new BeginParam();
		p.mode = BeginParam.MODE_FACEBOOK_AUTH;
		p.facebook_user_id = facebook_user_id;
		p.facebook_token = facebook_token;
		p.devid = mDevId;
		if (isAccountRestore) {
			p.id = mRestoreId;
		}

		Intent intent = getIntent();
		if (intent != null) {
			p.login_email = intent.getStringExtra(App.EXTRA_LOGIN_EMAIL);
			p.login_pass = intent.getStringExtra(App.EXTRA_LOGIN_PASS);
		}

		AsyncTaskExecutionHelper.executeParallel(new BeginTask(getApplicationContext()) {
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				hideProgressDialog();
				myProgressBar.setVisibility(View.GONE);
			}}, p.toBundle());
	}

	/**
	 * The SMS receiver is stored in mSMSReceiver as it is registered and requires the sender to
	 * hold BROADCAST_SMS. The profile flow sends regist_tel with the stored Facebook id, and other
	 * flows send auth.
	 */
	private void doCallAuth(String country, String number, String regid) {
		// AuthCode受信用のBroadcastReceiverを登録してからメール送信を依頼する

		registerReceiver(mSMSReceiver = new SMSReceiver(), new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);

		BeginParam p = new BeginParam();
		p.country = country;

        if(isFromProfile) {
            p.mode = BeginParam.MODE_PROFILE_REGISTTEL;
			p.facebook_user_id = mApp.getFacebookUserId();
        } else{
            p.mode = BeginParam.MODE_AUTH;
        }

		p.number = number;
		p.devid = mDevId;
		p.regid = regid;
		if (isAccountRestore) {
			p.id = mRestoreId;
		}
		Intent intent = getIntent();
		if (intent != null) {
			p.login_email = intent.getStringExtra(App.EXTRA_LOGIN_EMAIL);
			p.login_pass = intent.getStringExtra(App.EXTRA_LOGIN_PASS);
		}
		AsyncTaskExecutionHelper.executeParallel(new BeginTask(getApplicationContext()), p.toBundle());
	}

	/**
	 * Shows the progress bar and sends the SMS code. The profile flow uses regist_tel_sms with the
	 * Facebook id and agent "android", and other flows use check.
	 */
	private void doCallCheck(String country, String number, String regid, String authcode) {
		myProgressBar.setVisibility(View.VISIBLE);

		BeginParam p = new BeginParam();
		p.country = country;
		if (isFromProfile){
            p.mode = BeginParam.MODE_PROFILE_REGISTTEL_SMS;
			p.facebook_user_id = mApp.getFacebookUserId();
			p.agent = "android";
        }else{
            p.mode = BeginParam.MODE_CHECK;
        }

		p.number = number;
		p.devid = mDevId;
		p.regid = regid;
		p.authcode = authcode;
		Intent intent = getIntent();
		if (intent != null) {
			p.login_email = intent.getStringExtra(App.EXTRA_LOGIN_EMAIL);
			p.login_pass = intent.getStringExtra(App.EXTRA_LOGIN_PASS);
		}
		if (isAccountRestore) {
			p.id = mRestoreId;
		}

		AsyncTaskExecutionHelper.executeParallel(new BeginTask(getApplicationContext()), p.toBundle());
	}

	/**
	 * Posts the id to the id-check endpoint only when the network is up; otherwise it shows a
	 * toast and sends nothing.
	 */
	private void doCallIdCheck(String id) {
		Bundle params = new Bundle();
		params.putString("id", id);

		if (mApp.isNetworkAvailable()){
			AsyncTaskExecutionHelper.executeParallel(new IdCheckTask(getApplicationContext()), params);
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Registers the id using the username and password currently held in App; IdEntryTask handles
	 * the reply.
	 */
	private void doCallIdEntry(String id) {
		Bundle params = new Bundle();
		params.putString("username", mApp.getUsername());
		params.putString("password", mApp.getPassword());
		params.putString("id", id);

		AsyncTaskExecutionHelper.executeParallel(new IdEntryTask(getApplicationContext()), params);
    }

	/**
	 * Builds the run request that creates the account. A Facebook sign-up sends the id and token
	 * in place of the number. With country JP and number 123, the secret is the hash of "JP,123,"
	 * followed by the signature hash.
	 */
	private void doCallRun(String country, String number, String regid, String authcode, String nickname, String tmp_mail, Bitmap bitmap, String can_contact_sync, String permit_notify_contactadd, String is_id_search, String is_phone_search, String last_name_jp, String first_name_jp, String last_name, String first_name) {
		BeginParam p = new BeginParam();
		p.country = country;
		p.first_name_jp = first_name_jp;
		p.last_name_jp = last_name_jp;
		p.fisrt_name = first_name;
		p.last_name = last_name;
		if (!TextUtils.isEmpty(mFacebookUserId)) {
			p.facebook_user_id = mFacebookUserId;
			p.facebook_token = mFacebookToken;
		}else{
			p.number = number;
		}

		p.mode = BeginParam.MODE_RUN;
		// AuthCodeが空でない場合は、AuthCodeを渡す
		if (!TextUtils.isEmpty(authcode)) {
			p.authcode = authcode;
		}
		// AuthCodeが空の場合は、SecretKey(SHA1(country,number,SHA1(sign)))を送信する
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(country)
			.append(",")
			.append(number)
			.append(",")
		    .append(EncDec.encSHA1(CtxUtil.getSignature(getApplicationContext())));

			p.secret = EncDec.encSHA1(sb.toString());
		}
		p.devid = mDevId;
		p.regid = regid;
		p.nickname = nickname;

		// Quality 100 is ignored for lossless PNG. Base64.DEFAULT output includes line breaks, and
		// only a non-empty encoding is attached.
		if (bitmap != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			if (mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
				byte[] binval = os.toByteArray();
				if (binval != null && binval.length > 0) {
					p.photo_binval = Base64.encodeToString(binval, Base64.DEFAULT);
					p.photo_type = "image/png";
				}
			}
		}
		Intent intent = getIntent();
		if (intent != null) {
			p.login_email = intent.getStringExtra(App.EXTRA_LOGIN_EMAIL);
			p.login_pass = intent.getStringExtra(App.EXTRA_LOGIN_PASS);

		}

		// tmp_email is sent only when the intent carries no login email.
		if (p.login_email == null) {
			p.tmp_email = tmp_mail;
		}
		if (isAccountRestore) {
			p.id = mRestoreId;
		}
		// Privacy fields are included only when non-empty; otherwise they stay null in the Bundle.
		if (!TextUtils.isEmpty(can_contact_sync)) {
			p.can_contact_sync = can_contact_sync;
		}
		if (!TextUtils.isEmpty(permit_notify_contactadd)) {
			p.permit_notify_contactadd = permit_notify_contactadd;
		}
		if (!TextUtils.isEmpty(is_id_search)) {
			p.is_id_search = is_id_search;
		}
		if (!TextUtils.isEmpty(is_phone_search)) {
			p.is_phone_search = is_phone_search;
		}

		AsyncTaskExecutionHelper.executeParallel(new BeginTask(getApplicationContext()), p.toBundle());
	}

	/**
	 * Builds the profile request from the names stored in App on screen 2, read back by key, plus
	 * birthday, gender and grade from this screen. isBirthday tells the task whether a birthday
	 * was entered.
	 */
	private void doSaveUserProfile() {
        showProgressDialog(getString(R.string.com_on_setting));

		SaveProfileRequest request = new SaveProfileRequest();
		request.setUser(mApp.getUsername());
		request.setPassword(mApp.getPassword());

		request.setLastNameJP(mApp.getNameAcc("last_name_jp"));
		request.setFirstNameJP(mApp.getNameAcc("first_name_jp"));

		request.setFirstName(mApp.getNameAcc("first_name"));
		request.setLastName(mApp.getNameAcc("last_name"));

		String getBirthDay = myBirthday.getText().toString().trim();
		boolean isBirthday = false;
		if (!TextUtils.isEmpty(getBirthDay)) {
			isBirthday = true;
			request.setBirthday(getBirthDay.replace("/","-"));
		}

		request.setBirthday(myBirthday.getText().toString().trim());
		request.setGender(CtxUtil.handlerGenderOther(mSelectedSex));
		request.setGrade(String.valueOf(getGrade()));
		request.setmVersion("1.0");

		BaseCallbackTask<ProfileBeginResponse> task = new PostSaveUserProfileBeginTask(getActivity(), request, isBirthday);

		// Adding the subscription to mCompositeDisposable lets onDestroy dispose it, which drops a
		// reply that arrives after the activity has gone.
		mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
			@Override
			public void onSuccess(Object o, Headers headers) {
				Log.d(TAG, "doSaveUserProfile ==== onSuccess");
				hideProgressDialog();

				ProfileBeginResponse temp = (ProfileBeginResponse) o;
				// Only an "ok" status counts as success. It records the tracking event, sets the
				// start flag to 3, stores the birthday, sex and auto-auth in App, saves the
				// server's profile and moves on to team creation.
				if (temp != null && "ok".equals(temp.getStatus())) {

					Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
					App.start_flg = 3;
					mApp.setUserBirthDay(CtxUtil.checkStringNull(temp.getBirthday()));
					mApp.setUserSex(CtxUtil.checkStringNull(temp.getGender()));
					mApp.setAutoAuth(true);
					ProfileInfo profileInfo = new ProfileInfo();
					// The *JP setters take the server's plain last_name and first_name, and the
					// alphabet fields fill the romanized ones, the same pairing BeginParam uses.
					profileInfo.setLastNameJP(CtxUtil.checkStringNull(temp.getLastName()));
					profileInfo.setFirstNameJP(CtxUtil.checkStringNull(temp.getFirstName()));
					profileInfo.setLastName(CtxUtil.checkStringNull(temp.getLastNameAlphabet()));
					profileInfo.setFirstName(CtxUtil.checkStringNull(temp.getFirstNameAlphabet()));

					profileInfo.setScholastic(CtxUtil.checkStringNull(temp.getGrade()));

					profileInfo.setGender(CtxUtil.checkStringNull(temp.getGender()));
					profileInfo.setBirthday(CtxUtil.checkStringNull(temp.getBirthday()));
					profileInfo.setUserId(CtxUtil.checkStringNull(temp.getUser()));

					ProfileSharePreferences profile = ProfileSharePreferences.getInstance(BeginActivity.this);
					profile.saveProfile(profileInfo);

					Intent intent = new Intent(BeginActivity.this, AddTeamActivity.class);
					startActivity(intent);
					finish();

				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_serverBusy, Toast.LENGTH_LONG).show();
				}
			}

			// A server error only dismisses the dialog and shows no message to the user.
			@Override
			public void onError(Object o, Headers headers) {
				Log.e(TAG, "doSaveUserProfile ==== onError");
				hideProgressDialog();
				Log.d("Error....", "...........");

			}

			@Override
			public void onFailed(Integer code) {
				Log.e(TAG, "doSaveUserProfile ==== onFailed");
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), R.string.msg_serverBusy, Toast.LENGTH_LONG).show();
			}
		}));

	}

	private void doCallSettingsUpdate() {

	}

	/**
	 * Maps the school level to a base grade and adds the position within that level: bases 7, 13,
	 * 16 and 19 for levels 0–3. For example, level 1 with its third entry (position 2) gives 15,
	 * and any other level, including 4, gives -1.
	 */
	private int getGrade(){
		int num = 0;
		switch (mSpnScholastic.getSelectedItemPosition()){
			case 0:
				num = 7;
				break;

			case 1:
				num = 13;
				break;

			case 2:
				num = 16;
				break;

			case 3:
				num = 19;
				break;

			default:
				 return -1;
		}
		// Position 0 of the number spinner shows "1", so the base value is the first grade of the
		// level.
		return num + mSpnNumber.getSelectedItemPosition();
	}

	/**
	 * Non-null only while the SMS receiver is registered; releaseSMSReceiver unregisters it and
	 * nulls it.
	 */
	private SMSReceiver mSMSReceiver;

	/**
	 * Posts a BeginParam bundle to the begin endpoint through BaseApiTask and handles the reply
	 * for every mode.
	 */
	private class BeginTask extends BaseApiTask {
		/**
		 * This field shadows the activity's mProgressDialog inside the task. hideProgressDialog is
		 * the activity's method and works on the activity's field.
		 */
		private ProgressDialog mProgressDialog;

		public BeginTask(Context context) {
			super("https://teamnote.example/api/001/begin.php", context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * errMsg has three states. Null means an unrecognized outcome and becomes msg_serverBusy,
		 * empty means handled with no toast, and any other text is shown after the progress dialog
		 * is hidden.
		 */
		@Override
		protected void onPostExecute(String body) {
			super.onPostExecute(body);

			myProgressBar.setVisibility(View.GONE);
			String errMsg = null;
			// An empty body is treated as a lost connection.
			if (TextUtils.isEmpty(body)) {
				errMsg = getString(R.string.msg_networkDisconnected);
			} else {
				try {
					final JSONObject json = new JSONObject(body);

					String status = json.getString("status");
					if ("ok".equals(status)) {
						final String country;
						String number;
						final String mode;
						final String warn;
						final String nickname;

						// country, number, warn and nickname are optional in the reply and default
						// to empty strings; mode is required and a missing one throws into the
						// JSONException handler.
						if (json.has("country")) {
							country = json.getString("country");
						} else {
							country = "";
						}
						if (json.has("number")) {
							number = json.getString("number");
						} else {
							number = "";
						}
						mode = json.getString("mode");
						if (json.has("warn")) {
							warn = json.getString("warn");
						} else {
							warn = "";
						}
						if (json.has("nickname")) {
							nickname = json.getString("nickname");
						} else {
							nickname = "";
						}

						if (BeginParam.MODE_AUTH.equals(mode)
								|| BeginParam.MODE_PROFILE_REGISTTEL.equals(mode)) {

							// On this path "banish" only shows an unavailable-number notice and
							// the flow stays on the current screen.
							if ("banish".equals(warn)) {
								new AlertDialog.Builder(BeginActivity.this)
										.setMessage(R.string.msg_account_unavailable_phone_number)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
							} else if (BeginParam.MODE_PROFILE_REGISTTEL.equals(mode) && "reset".equals(warn)) {
								// For the profile flow, "reset" warns that the number was used on
								// another device; confirming returns to screen 1.
								new AlertDialog.Builder(BeginActivity.this)
										.setMessage(getString(R.string.iso_begin_deviceWarning, getString(R.string.com_phoneNumber)))
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												myViewFlipper.setDisplayedChild(SCREEN_1);
											}
										})
										.setNegativeButton(android.R.string.cancel, null).create().show();
							}
							errMsg = "";
						} else if (BeginParam.MODE_CHECK.equals(mode) || BeginParam.MODE_FACEBOOK_AUTH.equals(mode) || BeginParam.MODE_PROFILE_REGISTTEL_SMS.equals(mode)) {
							// Clears the code field half a second later; the null check covers a
							// field that was never bound.
							mMainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (myAuthCode != null) {
										myAuthCode.setText("");
									}
								}
							}, 500);
							// Saves the Facebook id in App once the server has accepted it.
							if (!TextUtils.isEmpty(mFacebookUserId)) {
								mApp.setFacebookUserId(mFacebookUserId);
							}
							// The profile flow stores any returned number and closes. The early
							// return skips the shared error and toast handling below.
							if (isFromProfile) {
								if (!TextUtils.isEmpty(number)) {
									mApp.setUserNumber(number);
								}
								finish();
								return;
							}else {
								String photo_binval = "";
								JSONObject photo;
								// isNull is true both for a missing key and for JSON null, so
								// absent values become null here instead of throwing.
								if (!json.isNull("photo")) {
									photo = json.getJSONObject("photo");
								} else {
									photo = null;
								}
								if (photo != null) {
									photo_binval = photo.getString("binval");
								}

								final String id = json.isNull("id") ? null : json.getString("id");
								final String birthday = json.isNull("birthday") ? null : json.getString("birthday");
								final String sex = json.isNull("sex") ? null : json.getString("sex");
								final String login_email = json.isNull("login_email") ? null : json.getString("login_email");
								final String tmp_email = json.isNull("tmp_email") ? null : json.getString("tmp_email");
								final String can_contact_sync = json.isNull("can_contact_sync") ? null : json.getString("can_contact_sync");
								final String permit_notify_contactadd = json.isNull("permit_notify_contactadd") ? null : json.getString("permit_notify_contactadd");
								final String is_id_search = json.isNull("is_id_search") ? null : json.getString("is_id_search");
								final String is_phone_search = json.isNull("is_phone_search") ? null : json.getString("is_phone_search");
								final String photo_b = photo_binval;

								// Prefills screen 2 from an existing account: nickname, locked id,
								// photo, birthday, sex, locked login email and the privacy
								// toggles. It then hides the keyboard and shows screen 2.
								final Runnable profileUpdateRunnable = new Runnable() {
									@Override
									public void run() {
										mFirstNameJP.setText(nickname);
										mFirstNameJP.setSelection(mFirstNameJP.getText().length());

										// A returned id goes into mEdtLastName, which is disabled
										// so it cannot be edited.
										if (!TextUtils.isEmpty(id)) {
											mEdtLastName.setText(id);
											mEdtLastName.setEnabled(false);
										}

										Bitmap bitmap = null;
										{
											byte[] binval = null;
											// Decodes the base64 photo. An empty or undecodable
											// image shows the default avatar instead.
											if (photo_b != null && (binval = Base64.decode(photo_b, Base64.DEFAULT)) != null && binval.length > 0) {
												bitmap = BitmapFactory.decodeByteArray(binval, 0, binval.length);
											}
										}
										if (bitmap != null) {
											doSetPhoto(bitmap);
										} else {
											doCleaerPhoto();
										}

										// The server sends yyyy-MM-dd, e.g. 2001-03-05 becomes
										// picker date (2001, 2, 5) and is shown as 2001/03/05. The
										// com_unregistered placeholder is skipped.
										if (!TextUtils.isEmpty(birthday) && !birthday.equals(getString(R.string.com_unregistered))) {
											StringTokenizer st = new StringTokenizer(birthday, "-");
											int year = Integer.valueOf(st.nextToken());
											int month = Integer.valueOf(st.nextToken());
											int day = Integer.valueOf(st.nextToken());

											mBirthDayPickerFragment.setDate(year, month - 1, day);

											myBirthday.setText(birthday.replace("-", "/"));
										}
										// Maps server sex values to dialog indexes: "1" to male,
										// "2" to female, "-1" to other. Any other value leaves the
										// selection as it was.
										if (!TextUtils.isEmpty(sex)) {
											if ("1".equals(sex)) {
												mSelectedSex = 0;
												mySex.setText(sexs[mSelectedSex]);
											} else if ("2".equals(sex)) {
												mSelectedSex = 1;
												mySex.setText(sexs[mSelectedSex]);
											} else if ("-1".equals(sex)) {
												mSelectedSex = 2;
												mySex.setText(sexs[mSelectedSex]);
											}

										}
										// A login email is shown and locked; otherwise a temporary
										// email is shown and stays editable.
										if (!TextUtils.isEmpty(login_email)) {
											myTmpMail.setText(login_email);
											myTmpMail.setEnabled(false);
										} else if (!TextUtils.isEmpty(tmp_email)) {
											myTmpMail.setText(tmp_email);
										}

										// Each toggle follows a "1" or other value from the
										// server. A missing value falls back to the same defaults
										// returnToInitialScreen sets.
										if (!TextUtils.isEmpty(can_contact_sync)) {
											if ("1".equals(can_contact_sync)) {
												myAddFriend.check(R.id.myAddFriendOn);
											} else {
												myAddFriend.check(R.id.myAddFriendOff);
											}
										} else {
											myAddFriend.check(R.id.myAddFriendOn);
										}


										if (!TextUtils.isEmpty(permit_notify_contactadd)) {
											if ("1".equals(permit_notify_contactadd)) {
												myNotifyAddFriend.check(R.id.myNotifyAddFriendOn);
											} else {
												myNotifyAddFriend.check(R.id.myNotifyAddFriendOff);
											}
										} else {
											myNotifyAddFriend.check(R.id.myNotifyAddFriendOn);
										}

										if (!TextUtils.isEmpty(is_id_search)) {
											if ("1".equals(is_id_search)) {
												myPermitIdSearch.check(R.id.myPermitIdSearchOn);
											} else {
												myPermitIdSearch.check(R.id.myPermitIdSearchOff);
											}
										} else {
											myPermitIdSearch.check(R.id.myPermitIdSearchOn);
										}

										if (!TextUtils.isEmpty(is_phone_search)) {
											if ("1".equals(is_phone_search)) {
												myPermitPhoneSearch.check(R.id.myPermitPhoneSearchOn);
											} else {
												myPermitPhoneSearch.check(R.id.myPermitPhoneSearchOff);
											}
										} else {
											myPermitPhoneSearch.check(R.id.myPermitPhoneSearchOff);

										}

										doHideSoftKeyboard(null);

										myViewFlipper.setDisplayedChild(SCREEN_2);
									}
								};
								// Warnings gate the prefill. "banish" shows a notice and never
								// fills the form, "reset" fills it only after OK, and no warning
								// fills it at once.
								if ("banish".equals(warn)) {
									String msg = "";
									if (BeginParam.MODE_FACEBOOK_AUTH.equals(mode)) {
										msg = getString(R.string.msg_account_unavailable_facebook_account);
									} else if (BeginParam.MODE_CHECK.equals(mode) || BeginParam.MODE_PROFILE_REGISTTEL_SMS.equals(mode)) {
										msg = getString(R.string.msg_account_unavailable_phone_number);
									}
									new AlertDialog.Builder(BeginActivity.this).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								} else if ("reset".equals(warn)) {
									String message = "";
									if (BeginParam.MODE_FACEBOOK_AUTH.equals(mode)) {
										message = getString(R.string.iso_begin_deviceWarning, getString(R.string.com_facebook_account));
									} else if (BeginParam.MODE_CHECK.equals(mode) || BeginParam.MODE_PROFILE_REGISTTEL_SMS.equals(mode)) {
										message = getString(R.string.iso_begin_deviceWarning, getString(R.string.com_phoneNumber));
									}
									new AlertDialog.Builder(BeginActivity.this)
											.setMessage(message)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													mMainHandler.post(profileUpdateRunnable);
												}
											})
											.setNegativeButton(android.R.string.cancel, null).create().show();
								} else {
									mMainHandler.post(profileUpdateRunnable);
								}
							}
							errMsg = "";
						} else if (BeginParam.MODE_RUN.equals(mode)) {
							// username and password are required; a missing one throws into the
							// JSONException handler before anything is stored.
							String username = json.getString("username");
							String password = json.getString("password");

							mApp.setUsernameRoot(username);
							mApp.setUserAccount(country, number, mDevId, username, password);

							// If the account is locked, the return leaves onPostExecute with no
							// toast. The lockout dialog then finishes the activity when confirmed.
							boolean flag = doLockoutCheck();
							if (!flag) {
								return;
							}


							// Restarts the core service's connection so it logs in with the new
							// credentials.
							CoreService coreSvc = getCoreService();
							if (coreSvc != null) {
								coreSvc.disconnectSync();
								coreSvc.resetMqttManager();
								coreSvc.loginAsync();
							}

							// Each optional field falls back to an empty value. syncdatetime is
							// read as a long and passed to new Date(long), which takes epoch
							// milliseconds.
							final String user_id = !json.isNull("id") ? json.getString("id") : "";
							final Date sync_date = !json.isNull("syncdatetime") ? new Date(json.getLong("syncdatetime")) : null;
							// Search stays allowed unless the reply has a search value other than
							// "allow".
							final boolean sync_allow = !json.isNull("search") ? "allow".equals(json.getString("search")) : true;
							final String buniq = !json.isNull("buniq") ? json.getString("buniq") : "";
							final String login_email = !json.isNull("login_email") ? json.getString("login_email") : "";
							final String phone_num;
							if (!json.isNull("tel")) {
								phone_num = json.getString("tel");
							} else {
								phone_num = "";
							}
							// The phone number is taken from tel, and from number when tel is
							// empty.
							final String phone;
							if (TextUtils.isEmpty(phone_num) && !json.isNull("number")) {
								phone = json.getString("number");
							} else {
								phone = phone_num;
							}
							final String tmp_email;
							if (!json.isNull("tmp_email")) {
								tmp_email = json.getString("tmp_email");
							} else {
								tmp_email = "";
							}
							final String can_contact_sync = !json.isNull("can_contact_sync") ? json.getString("can_contact_sync") : "";
							final String permit_notify_contactadd = !json.isNull("permit_notify_contactadd") ? json.getString("permit_notify_contactadd") : "";
							final String is_id_search = !json.isNull("is_id_search") ? json.getString("is_id_search") : "";
							final String is_phone_search = !json.isNull("is_phone_search") ? json.getString("is_phone_search") : "";
							final String is_friend_circle_menu_disp = !json.isNull("is_friend_circle_menu_disp") ? json.getString("is_friend_circle_menu_disp") : "";
							// The birthday comes from this screen, not the reply: the placeholder
							// gives "", and otherwise slashes become dashes, e.g. 2001/03/05 gives
							// 2001-03-05.
							final String sBirthday = getString(R.string.com_on_setting).equals(myBirthday.getText().toString()) ? "" : myBirthday.getText().toString().replace("/", "-");
							final String sSex = CtxUtil.handlerGender(mSelectedSex);
							// Stores the user's own friend-circle record as a local row marked
							// is_myaccount = 1 and copies its visibility and notification flags
							// into App.
							if (!json.isNull("friend_circle")) {
								String friend_circle = json.getString("friend_circle");
								FriendPlazaUser friendPlazaUser = new Gson().fromJson(friend_circle, FriendPlazaUser.class);

								SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();

								DbFriendplazaUser user = new DbFriendplazaUser();
								user.username = username;
								user.nickname = friendPlazaUser.nickname;
								user.userId = friendPlazaUser.id;
								user.sex = friendPlazaUser.sex;
								user.age = friendPlazaUser.age;
								user.message = friendPlazaUser.message;
								user.photo = friendPlazaUser.photo;
								if (!TextUtils.isEmpty(friendPlazaUser.photo_binary)) {
									user.photo_binary = Base64.decode(friendPlazaUser.photo_binary, Base64.DEFAULT);
								}
								user.country = friendPlazaUser.country;
								// A missing prefecture or area is stored as 0.
								user.prefectures = friendPlazaUser.prefectures != null ? friendPlazaUser.prefectures : 0;
								user.area = friendPlazaUser.area != null ? friendPlazaUser.area : 0;
								user.select_category = friendPlazaUser.select_category;
								user.feeling = FeelingManager.toStringFeeling(friendPlazaUser.feeling);
								user.is_myaccount = 1;
								user.save(db);

								mApp.setFriendPlazaMyId(friendPlazaUser.id);
								mApp.setFriendPlazaMyName(friendPlazaUser.nickname);
								mApp.setFriendPlazaOpen("1".equals(friendPlazaUser.is_public));
								mApp.setFriendPlazaNotifySound("1".equals(friendPlazaUser.notice_sound));
								mApp.setFriendPlazaNotifyVibration("1".equals(friendPlazaUser.notice_vibration));
								mApp.setFriendPlazaAgree(true);
							}

							mApp.setUserId(user_id);
							mApp.setUserEmail(login_email);
							mApp.setUserNumber(phone);
							mApp.setUserBirthDay(sBirthday);
							mApp.setUserSex(sSex);
							mApp.setUserTmpEmail(tmp_email);
							mApp.setContactSync(sync_date);
							mApp.setSearchAllow(sync_allow);
							mApp.setBuniq(buniq);
							mApp.setUserEmail(login_email);
							mApp.setAutoAddFriend("1".equals(can_contact_sync));
							mApp.setNotifyAddFriend("1".equals(permit_notify_contactadd));
							mApp.setPermitIdSearch("1".equals(is_id_search));
							mApp.setPermitPhoneSearch("1".equals(is_phone_search));
							mApp.setFriendPlazaDispMenu("1".equals(is_friend_circle_menu_disp));
							mApp.setAuthMode(isAccountRestore ? "restore_begin" : "begin");
							mApp.setPrivateParameterMigrated(true);

							String first_name_jp = mFirstNameJP.getText().toString().trim();
							String last_name_jp = mEdtLastNameJP.getText().toString().trim();
							String first_name = mEdtFirstName.getText().toString().trim();
							String last_name = mEdtLastName.getText().toString().trim();

							Bitmap photo = mBitmap;

							// Overwrites the stored profile with blank values; doSaveUserProfile
							// later saves the full profile returned by the server.
							ProfileInfo profileInfo = new ProfileInfo();
							profileInfo.setFirstNameJP("");
							profileInfo.setLastName("");
							profileInfo.setFirstName("");
							profileInfo.setLastName("");
							profileInfo.setScholastic("");
							profileInfo.setGender("");
							profileInfo.setBirthday("");
							profileInfo.setRelationship("");
							profileInfo.setRole("");

							ProfileSharePreferences profile = ProfileSharePreferences.getInstance(BeginActivity.this);
							profile.saveProfile(profileInfo);

							// App keeps the names, the current avatar bitmap and the birthday and
							// sex derived above.
							App.ProfileData profileData = new App.ProfileData(first_name_jp, last_name_jp,first_name,last_name, photo, sBirthday, sSex);
							mApp.saveMyProfile(profileData);

							// The block list is handled only when it is a JSON object keyed by
							// username. An entry with status "active" is added, "deleted" is
							// hidden, any other status is ignored, and all changes are applied in
							// one commit.
							if(!json.isNull("block") && !(json.get("block") instanceof JSONArray)) {
								List<String> senderUsernameList= new ArrayList<String>();
								JSONObject block = json.getJSONObject("block");
								Iterator<String> iteratorObj = block.keys();
								while (iteratorObj.hasNext()) {
									senderUsernameList.add(iteratorObj.next());
								}

								if (senderUsernameList.size() > 0) {
									BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
									for (String senderUsername : senderUsernameList) {
										String blockStatus = block.getJSONObject(senderUsername).getString("status");
										if ("active".equals(blockStatus)) {
											blockEditor.add(senderUsername);
										} else if ("deleted".equals(blockStatus)) {
											blockEditor.hide(senderUsername);
										}
									}
									blockEditor.commit();
								}
							}

							// Same handling as the block list, applied to hidden senders through
							// HiddenManager.
							if(!json.isNull("hidden") && !(json.get("hidden") instanceof JSONArray)) {
								List<String> senderUsernameList= new ArrayList<String>();
								JSONObject hidden = json.getJSONObject("hidden");
								Iterator<String> iteratorObj = hidden.keys();
								while (iteratorObj.hasNext()) {
									senderUsernameList.add(iteratorObj.next());
								}

								if (senderUsernameList.size() > 0) {
									HiddenManager.HiddenEditor hiddenEditor = HiddenManager.getInstance(getApplicationContext()).edit();
									for (String senderUsername : senderUsernameList) {
										String hiddenStatus = hidden.getJSONObject(senderUsername).getString("status");
										if ("active".equals(hiddenStatus)) {
											hiddenEditor.add(senderUsername);
										} else if ("deleted".equals(hiddenStatus)) {
											hiddenEditor.hide(senderUsername);
										}
									}
									hiddenEditor.commit();
								}
							}

							// 特典情報取得
							if (!json.isNull("spread")) {
								// A comma list in which camp1 and camp2 set the invite phase flags
								// and any other tokens become the LP list, e.g. "camp1,a,b" sets
								// phase 1 and stores [a, b].
								String spread = json.getString("spread");
								StringTokenizer st = new StringTokenizer(spread, ",");
								List<String> lpList = new ArrayList<String>();
								while (st.hasMoreTokens()) {
									String token = st.nextToken();
									if ("camp1".equals(token)) {
										mApp.setCpInvitePhase1(true);
									} else if ("camp2".equals(token)) {
										mApp.setCpInvitePhase2(true);
									} else {
										lpList.add(token);
									}
								}
								if (lpList.size() > 0) {
									mApp.setLpList(lpList);
								}
							}

							// 購入済みスタンプ
							if (!json.isNull("purchased_stamp")) {
								// Saves each purchased stamp code that has no local pack row yet,
								// so repeated sign-ins do not add duplicates.
								String sPurchasedStamp = json.getString("purchased_stamp");
								StringTokenizer st = new StringTokenizer(sPurchasedStamp, ",");
								StampManager stampManager = new StampManager(getApplicationContext());
								SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
								while (st.hasMoreTokens()) {
									String stampCode = st.nextToken();
									if (DbStampPack.getStampPack(db, stampCode) == null) {
										stampManager.savePurhcasedPack(stampCode, 1);
									}
								}
							}
							// 条件達成済みスタンプ
							if (!json.isNull("conditioned_stamp")) {
								// Parses a JSON array of condition stamps with Gson and saves each
								// one's code and object type.
								String sStampList = json.getString("conditioned_stamp");
								Gson gson = new Gson();
								List<StampEntity.ConditionStamp> conditionStamps = gson.fromJson(sStampList, new TypeToken<List<StampEntity.ConditionStamp>>(){}.getType());
								StampManager stampManager = new StampManager(getApplicationContext());
								for (StampEntity.ConditionStamp conditionStamp : conditionStamps) {
									stampManager.saveConditionedPack(conditionStamp.code, conditionStamp.object_type);
								}
							}

							// Registration is complete: the dialog closes, screen 2 is shown and
							// the empty errMsg suppresses any toast.
							hideProgressDialog();
							myViewFlipper.setDisplayedChild(SCREEN_2);
							errMsg = "";

						} else if (BeginParam.MODE_SEND.equals(mode)) {
							// A send reply only confirms that a check number was sent.
							errMsg = "";
							Toast.makeText(getApplicationContext(), R.string.msg_info_sentCknum, Toast.LENGTH_SHORT).show();
						}
					} else {
						// A failure detail like user/login_pass/invalid is split on slashes. Later
						// matches override earlier ones, and an unmatched detail leaves errMsg
						// null, which shows the server-busy message.
						String[] token = TextUtils.split(json.getString("detail"), "/");
						if (token.length > 2 && "user".equals(token[0]) && "login_pass".equals(token[1]) && "invalid".equals(token[2])) {
							errMsg = getString(R.string.iso_email_emailOrPassword_invalid);
						}
						if (token.length > 2 && "user".equals(token[0]) && "login_email".equals(token[1]) && "invalid".equals(token[2])) {
							errMsg = getString(R.string.email_input_information);
						}
						if (token.length > 2 && "system".equals(token[0]) && "authcode".equals(token[1])) {
							errMsg = getString(R.string.msg_err_invalidAuthcode);
						}
					}
				} catch (JSONException e) {
					// A malformed reply hides the dialog. errMsg stays null, so the server-busy
					// toast follows.
					hideProgressDialog();
					e.printStackTrace();
				}
			}

			// Null errMsg falls back to the generic server-busy message.
			if (errMsg == null) {
				errMsg = getString(R.string.msg_serverBusy);
			}

			// Only non-empty text is shown; the empty string marks a reply that was handled
			// without a message.
			if (!TextUtils.isEmpty(errMsg)) {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Checks whether an id is free. A reply code of 2000 goes on to registration, and any other
	 * code, an empty body or a missing code shows the duplicate-id message.
	 */
	private class IdCheckTask extends BaseApiTask {

		public IdCheckTask(Context context) {
			super("https://teamnote.example/api/001/id_check.php", context);
		}

		@Override
		protected void onPostExecute(String responce) {
			super.onPostExecute(responce);
			if (!TextUtils.isEmpty(responce)) {
				try {
					JSONObject json = new JSONObject(responce);
					// optInt returns 0 when the code cannot be read as an int, so only an explicit
					// 2000 passes.
					if (!json.isNull("code") && json.optInt("code") == 2000) {

						String country = getPhoneCountry();
						String number = getPhoneNumber();
						String regid = mApp.getRegId();
						String nickname = mFirstNameJP.getText().toString().trim();
						String tmp_mail = myTmpMail.getText().toString().trim();
						String can_contact_sync = "1";
						String permit_notify_contactadd = (myNotifyAddFriend.getCheckedRadioButtonId() == R.id.myNotifyAddFriendOn) ? "1" : "0";
						String is_id_search = (myPermitIdSearch.getCheckedRadioButtonId() == R.id.myPermitIdSearchOn) ? "1" : "0";
						String is_phone_search = (myPermitPhoneSearch.getCheckedRadioButtonId() == R.id.myPermitPhoneSearchOn) ? "1" : "0";

						// Unlike the screen-2 path, the four names are passed untrimmed, and
						// tmp_mail comes straight from the field.
						doCallRun(country, number, regid, authent_code, nickname, tmp_mail, mBitmap, can_contact_sync, permit_notify_contactadd, is_id_search, is_phone_search,
								mEdtLastNameJP.getText().toString(),mEdtFirstNameJP.getText().toString(),mEdtLastName.getText().toString(),mEdtFirstName.getText().toString());

					} else {
						hideProgressDialog();
						Toast.makeText(getApplicationContext(), getString(R.string.msg_err_duplicate_id), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					hideProgressDialog();
					e.printStackTrace();
				}
			} else {
				hideProgressDialog();
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_duplicate_id), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Registers the id. An "ok" status turns on auto-auth, stores the returned id and shows screen
	 * 3; anything else shows a toast.
	 */
	private class IdEntryTask extends BaseApiTask {

		public IdEntryTask(Context context) {
			super("https://teamnote.example/api/001/id_entry.php", context);
		}

		@Override
		protected void onPostExecute(String responce) {
			super.onPostExecute(responce);
			hideProgressDialog();
			if (!TextUtils.isEmpty(responce)) {
				try {
					JSONObject json = new JSONObject(responce);
					String status = json.getString("status");
					// A missing id in an ok reply throws into the catch, which only prints the
					// error, so the screen does not advance.
					if ("ok".equals(status)) {
						mApp.setAutoAuth(true);
						mApp.setUserId(json.getString("id"));

						myViewFlipper.setDisplayedChild(SCREEN_3);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_err_register_id_failed), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The clear flags leave StartActivity as the only activity in a new task, started with
	 * EXTRA_AUTH set to true.
	 */
	private void doRestart() {
		Intent intent = new Intent(getApplicationContext(), StartActivity.class).setFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(App.EXTRA_AUTH, true);
		startActivity(intent);
	}

	private void doBack() {
		finish();
	}

	/**
	 * Recycles the old bitmap before dropping it, so any other holder of that bitmap must not draw
	 * it afterwards. It then shows the default avatar.
	 */
	private void doCleaerPhoto() {
		myPhoto.setImageDrawable(null);
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
		final Bitmap defaultPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.image_nophoto_user_blue);
		myPhoto.setImageBitmap(defaultPhoto);
	}

	/**
	 * Shows the theme's default avatar first, then replaces it with the given bitmap when there is
	 * one. The previous mBitmap is replaced without being recycled.
	 */
	private void doSetPhoto(Bitmap bitmap) {
		myPhoto.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), mApp.getUsername()));
		if (bitmap != null) {
			if (bitmap != null) {
				mBitmap = bitmap;
				myPhoto.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Starts a square crop whose size is capped at myMain3's measured width and height. The output
	 * goes to one file named cropped in the cache directory, overwritten on each crop.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));

		int width = myMain3.getMeasuredWidth();
		int height = myMain3.getMeasuredHeight();

		// The equal aspect values force a 1:1 crop.
		int aspectWidth = 100;
		int aspectHeight = 100;

		Crop crop = new Crop(source);
		crop.output(destination).withAspect(aspectWidth, aspectHeight).withMaxSize(width, height).start(this);
	}

	/**
	 * Loads the cropped file, applies its EXIF orientation and scales it to 200×200 before setting
	 * it as the avatar.
	 */
	private void handleCrop(int resultCode,
							Intent result) {
		if (resultCode == RESULT_OK) {
			Uri uri = Crop.getOutput(result);

			String imagePath = uri.getPath();
			ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(imagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			// Without readable EXIF data the matrix stays identity. ROTATE_90 adds a 90° turn, and
			// TRANSPOSE adds a 90° turn followed by a horizontal mirror.
			if (exifInterface != null) {
				int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						break;

					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.postScale(-1, 1);
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						break;

					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.postScale(1, -1);
						break;

					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						break;

					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.postRotate(90);
						matrix.postScale(-1, 1);
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(-90);
						break;

					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.postRotate(-90);
						matrix.postScale(-1, 1);
						break;

					default:
						break;
				}
			}
			// Decodes the cropped file in full before the matrix is applied.
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, option);

			// Passing the matrix with filtering turns or mirrors the pixels; the output size swaps
			// for the 90° cases.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// The avatar is always 200×200 pixels; the 1:1 crop keeps it undistorted.
			Bitmap resizeValue = Bitmap.createScaledBitmap(rotatedBitmap, 200, 200, true);
			doSetPhoto(resizeValue);

		} else if (resultCode == Crop.RESULT_ERROR) {
			// A crop error shows the library's error message.
			Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads only the first PDU and acts only when its sender matches the expected address. For the
	 * first prefix from sms_prefix_words that the body starts with, it takes the next four
	 * characters as the code, e.g. with a five-character prefix, characters 5–8.
	 */
	private class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			Object[] pdus = null;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				pdus = (Object[])bundle.get("pdus");
			}

			if (pdus != null) {
				// PDUリスト=送信複数メッセージ
				int Size = pdus.length;
				SmsMessage[] messages = new SmsMessage[Size];
				// An empty PDU array leaves the receiver registered.
				if (0 < Size) {
					messages[0] = SmsMessage.createFromPdu((byte[])pdus[0]);

					if ("0300000000".equals(messages[0].getOriginatingAddress())) {
						String msg = messages[0].getMessageBody().toString();
						String[] prefixs = getResources().getStringArray(R.array.sms_prefix_words);
						for (String prefix : prefixs) {
							if (msg.startsWith(prefix)) {
								// The code fills the field, then the values are captured so the
								// delayed check uses them as they are now.
								msg = msg.substring(prefix.length(), prefix.length() + 4);
								myAuthCode.setText(msg);

								final String country = getPhoneCountry();
								final String number = getPhoneNumber();
								final String regid = mApp.getRegId();
								final String authcode = myAuthCode.getText().toString().trim();

                                // The check runs half a second later with the captured country,
                                // number, registration id and code.
                                mMainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
								    doCallCheck(country, number, regid, authcode);
																}
								    }, 500);
								break;
							}
						}
						// After a message from the matching sender the receiver is released,
						// whether or not a prefix matched.
						releaseSMSReceiver();
					}
				}
			}
		}
	}

	/**
	 * Nulling the field makes a second call, such as the one in onDestroy, do nothing.
	 */
	private void releaseSMSReceiver() {
		if (mSMSReceiver != null) {
			unregisterReceiver(mSMSReceiver);
			mSMSReceiver = null;
		}
	}

	/**
	 * Resets the number spinner to its first entry, then rebuilds its list: 6, 3, 3 or 4 entries
	 * for levels 0–3, or a single dash for level 4.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mSpnNumber.setSelection(0);
		switch (position){
			case 0:
				setDataNumberScholastic(6);
				break;

			case 1:
				setDataNumberScholastic(3);
				break;

			case 2:
				setDataNumberScholastic(3);
				break;

			case 3:
				setDataNumberScholastic(4);
				break;

			case 4:
				setDataNumberScholastic(0);
				break;

			default:
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Starts the lock check and blocks on get() until its JSON arrives. It returns false only when
	 * a reply came back with a status other than "ok", after showing a dialog that finishes the
	 * activity; a missing reply or an interrupted wait counts as not locked.
	 */
	private boolean doLockoutCheck() {
		mApp.setCheckedLockout(1);
		Bundle params = new Bundle();
		// Credentials are added only when App already holds both a username and a password.
		params.putAll(CtxUtil.getCommonApiParam(getApplicationContext()));
		if (!TextUtils.isEmpty(mApp.getUsername()) && !TextUtils.isEmpty(mApp.getPassword())) {
			params.putString("username", mApp.getUsername());
			params.putString("password", mApp.getPassword());
		}
		AsyncTaskExecutionHelper.executeParallel(mLockoutCheckTask = new BaseJsonTask("https://teamnote.example/service/v1/users/lock", getApplicationContext()), params);
		JSONObject responce = null;
		try {
			// Interruption or task failure leaves the response null, so the check passes.
			responce = mLockoutCheckTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// The stored lockout state moves from 1 to 2 only when a reply was received.
		if (responce != null) {
			mApp.setCheckedLockout(2);
			if ("ok".equals(responce.optString("status"))) {
				return true;
			} else {
				showLockoutDialog(getString(R.string.msg_err_account_lockout));
				return false;
			}
		}
		return true;
	}

	/**
	 * The dialog cannot be cancelled; OK dismisses it and closes the activity.
	 */
	private void showLockoutDialog(String message) {
		CustomAlertDialog.Builder unreachBuilder = new CustomAlertDialog.Builder(this).setMessage(message).setCancelable(false);
		unreachBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                finish();
			}
		});
		unreachBuilder.create().show();
	}

	/**
	 * Only one dialog exists at a time. While one is showing, later calls are ignored, including
	 * their titles.
	 */
	private void showProgressDialog(String title) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(getString(R.string.com_inProgress));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Dismisses the dialog and nulls it, so the next showProgressDialog builds a new one.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The header's left button acts as Back only in view mode, the only mode this class uses.
	 */
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		@Override
		public void onClickBtnLeft(View v) {
			if (mMode == MODE_VIEW) {
				onBackPressed();
			}
		}
	}

	/**
	 * Fills the school-level spinner from the resource array and selects position 4, whose number
	 * list holds just a dash.
	 */
	private void handlerScholastic(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.scholastic_array, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnScholastic.setAdapter(adapter);
		mSpnScholastic.setSelection(4);
	}

	/**
	 * Rebuilds the number list in place, e.g. 3 gives [1, 2, 3] and 0 gives a single dash.
	 * getGrade adds the selected position to the level's base grade.
	 */
	private void setDataNumberScholastic(int count){
		mNumber.clear();

		if (count > 0) {
			for (int i = 1; i <= count; i++) {
				mNumber.add(String.valueOf(i));
			}

			mAdapterNumber.notifyDataSetChanged();
		}else{
			mNumber.add("ー");
			mAdapterNumber.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps a counter view showing the field's length against a fixed maximum.
	 */
	private static class ExTextWatcher implements TextWatcher {
		private TextView mResultText;
		private String mFormat;
		private int mMaxLength;
		public ExTextWatcher(TextView resultText, String format, int maxLength) {
			mResultText = resultText;
			mFormat = format;
			mMaxLength = maxLength;
		}

		@Override
		public void beforeTextChanged(CharSequence s,
									  int start,
									  int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s,
								  int start,
								  int before,
								  int count) {

		}

		/**
		 * Writes the length after every change, e.g. 5 characters with a maximum of 20 shows 5/20.
		 * The length counts UTF-16 chars, not user-visible characters.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			mResultText.setText(String.format(mFormat, text.length(), mMaxLength));
		}
	}

}
