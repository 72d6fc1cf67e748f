/*
 * Builds the app's painter screen on top of the library painter. It adds a stamp toolbar, theme
 * colours, permission requests before camera or gallery use, and group-withdraw and app-finish
 * broadcast handling. The activity forwards each lifecycle step to a LifecycleDispatcher. It also
 * creates PlaceHolderAddStampFragment from the launch extras, such as the orientation, labels and
 * output uri that MultiSelectActivity sets. The fragment loads the first stamp asynchronously,
 * wires the stamp buttons, and switches the canvas between pen and stamp mode, saving the previous
 * drawing mode so it can be restored. On destroy the activity sends ACTION_DRAWING_FINISHED
 * through the application context.
 */
package com.renvetro.ss.painter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.R;
import com.renvetro.ss.painter.manager.StampLoader;
import com.renvetro.ss.painter.widget.StampPopupWindow;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.MediaManager;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

import java.io.File;

import library.passcode.AppLockManager;

import org.jraf.android.util.activitylifecyclecallbackscompat.app.LifecycleDispatcher;

public class PainterActivity extends library.painter.PainterActivity {

	private GroupWithDrawReceiver groupWithDrawReceiver;
	private BroadcastReceiver mFinishReceiver;
	/**
	 * Gets every lifecycle callback from onCreate through onDestroy, including
	 * onSaveInstanceState, each one called after the matching super call.
	 */
	final LifecycleDispatcher mDispatcher = new LifecycleDispatcher(this);
	/**
	 * Request code for a map pick. A successful result carries a Parcelable under "MAP", which is
	 * cropped only when it is a Uri.
	 */
	private final int REQUEST_MAP = 2111;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra yields null when the extra is absent, so the receiver may be built with a
		// null group.
		String groupid = getIntent().getStringExtra(App.EXTRA_GROUP);
		groupWithDrawReceiver = new GroupWithDrawReceiver(this, groupid);
		mDispatcher.onCreate(savedInstanceState);

		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
	}

	/**
	 * On a fresh start, applies the orientation from the extras (unspecified by default) and adds
	 * the stamp fragment. The fragment gets the extras as arguments, or an empty Bundle if there
	 * are none. After recreation the fragment manager has already restored the fragment, so only
	 * the mFragment reference is looked up again by container id.
	 */
	@Override
	public void initFragment(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Intent intent = getIntent();

			setRequestedOrientation(intent.getIntExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

			Fragment fragment = new PlaceHolderAddStampFragment();
			fragment.setArguments(intent.getExtras() != null ? intent.getExtras() : new Bundle());

			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment)
					.commit();
			// commit() is asynchronous, so mFragment is set before the fragment's view exists.
			mFragment = (PlaceholderFragment) fragment;
		} else {
			mFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mDispatcher.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_GROUP_WITHDRAW);
		LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
		mDispatcher.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
		mDispatcher.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mDispatcher.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mDispatcher.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDispatcher.onDestroy();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
		// Sent with the global sendBroadcast rather than LocalBroadcastManager, so only receivers
		// registered with the system see it.
		getApplicationContext().sendBroadcast(new Intent(App.ACTION_DRAWING_FINISHED));
	}


	/**
	 * Only launches without an explicit component extend the app-lock timeout; launches of a named
	 * activity leave it unchanged.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		if(intent.getComponent() == null) {
			// 暗黙的インテントの場合はComponentがnullになる
			AppLockManager.getsInstance().setExtendedTimeout();
		}
	}

	/**
	 * After the library handles the result, a successful map result is passed to startCrop, which
	 * ignores any value that is not a Uri.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MAP && resultCode == Activity.RESULT_OK) {
			startCrop(data.getParcelableExtra("MAP"));
		}
	}

	private void startCrop(Parcelable uri) {
		if(uri instanceof Uri){
			beginCrop((Uri) uri);
		}
	}

	@Override
	public Uri getUriForFile(File input) {
		return MediaManager.getUriForFile(getActivity(), input);
	}

	private Activity getActivity () {
		return this;
	}

	/**
	 * Library placeholder fragment extended with a stamp toolbar. The pen toolbar and the stamp
	 * toolbar are shown one at a time.
	 */
	public static class PlaceHolderAddStampFragment extends PlaceholderFragment {
		ImageButton myEnableStamp;
		ImageButton myStampMenu;
		ImageButton myStampRotateLeft;
		ImageButton myStampRotateRight;
		ImageButton myStampScaleDown;
		ImageButton myStampScaleUp;
		ImageButton myPen;
		ViewGroup myStampToolbar;
		/**
		 * Created in onViewCreated. showStampMenu creates it again if it is null.
		 */
		StampPopupWindow mStampPopupWindow = null;
		StampLoader stampLoader;
		private MediaManager mMediaManager;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A successful result for REQUEST_SNS is handled like pressing back.
			if (requestCode == REQUEST_SNS && resultCode == Activity.RESULT_OK) {
				onBackClicked();
			}
		}

		/**
		 * Same value as the activity's REQUEST_MAP.
		 */
		private final int REQUEST_MAP = 2111;
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mMediaManager  = new MediaManager(getActivity());
			stampLoader = new StampLoader(getActivity().getApplicationContext());
			stampLoader.getFirstStamp(new StampManager.OnLocalStampLoadListener() {

				@Override
				public void onLocalStampLoaded(boolean success, Bitmap bm) {
					// A screen left or recreated before the load ends has no stamp to take.
					if (!isAdded()) {
						return;
					}
					// A null bitmap clears the canvas stamp instead of keeping an earlier one.
					if (bm == null) {
						myCanvas.setStampDrawable(null);
					} else {
						myCanvas.setStampDrawable(new BitmapDrawable(getResources(), bm));
					}
				}
			});

			mStampPopupWindow = new StampPopupWindow(getActivity(), stampLoader);
			myStampMenu = (ImageButton) findView(view, library.painter.R.id.myStampMenu);
			myStampRotateLeft = (ImageButton) findView(view, library.painter.R.id.myStampRotateLeft);
			myStampRotateRight = (ImageButton) findView(view, library.painter.R.id.myStampRotateRight);
			myStampScaleDown = (ImageButton) findView(view, library.painter.R.id.myStampScaleDown);
			myStampScaleUp = (ImageButton) findView(view, library.painter.R.id.myStampScaleUp);
			myStampToolbar = (ViewGroup) findView(view, library.painter.R.id.myStampToolBar);
			myEnableStamp = (ImageButton) findView(view, com.renvetro.ss.teamnote_chatt.R.id.myEnableStamp);
			myPen = (ImageButton) findView(view, library.painter.R.id.myPen);

			myStampMenu.setOnClickListener(this);
			myStampRotateLeft.setOnClickListener(this);
			myStampRotateRight.setOnClickListener(this);
			myStampScaleDown.setOnClickListener(this);
			myStampScaleUp.setOnClickListener(this);
			myEnableStamp.setOnClickListener(this);
			myPen.setOnClickListener(this);

			// Below Honeycomb (API 11) only the rotate buttons are hidden; scaling stays
			// available.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				myStampRotateLeft.setVisibility(View.GONE);
				myStampRotateRight.setVisibility(View.GONE);
			}

			// Widths are known only after layout, so button sizing waits for the first pre-draw.
			adjustToolButtons(view);
			View include = view.findViewById(com.renvetro.ss.teamnote_chatt.R.id.myEnableStamp);
			include.setVisibility(View.VISIBLE);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// The popup made in onViewCreated goes with the view, and takes no more stamp updates.
			mStampPopupWindow.unregisterStampUpdatedReceiver();
		}

		/**
		 * Re-themes the header on every resume, so a theme change made elsewhere shows on return.
		 * Each resource is resolved from the current theme id and a key name.
		 */
		@Override
		public void onResume() {
			super.onResume();
			App application = (App) getActivity().getApplicationContext();
			myHeaderLayout.setBackgroundResource(ThemeUtil.getResourceId(application.getThemeId(), "HEADER_BG"));
			myDiscard.setImageResource(ThemeUtil.getResourceId(application.getThemeId(), "DRAW_HEAD_TRASH"));
			myCamera.setImageResource(ThemeUtil.getResourceId(application.getThemeId(), "DRAW_HEAD_CAMERA"));
			myGallery.setImageResource(ThemeUtil.getResourceId(application.getThemeId(), "DRAW_HEAD_BGSELECT"));
			ColorStateList textcolors = ResUtil.getColorStateList(application, ThemeUtil.getResourceId(application.getThemeId(), "TEXT_SELECTOR"));
			myDone.setTextColor(textcolors);
			myBack.setTextColor(textcolors);
		}

		/**
		 * Camera clicks reach the library handler only through MediaManager's request for audio
		 * and camera permissions, and gallery clicks only through its storage-access request. Each
		 * request gets the library handler as its Runnable. All other ids go straight to the
		 * library. The stamp ids are checked afterwards, so stamp buttons also get the library
		 * handling first.
		 */
		@Override
		public void onClick(final View view) {
			int id = view.getId();
			if (id == com.renvetro.ss.teamnote_chatt.R.id.myCamera) {
				mMediaManager.requestPermissions(new Runnable() {
					@Override
					public void run() {
						PlaceHolderAddStampFragment.super.onClick(view);
					}
				}, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
			} else if (id == com.renvetro.ss.teamnote_chatt.R.id.myGallery) {
				mMediaManager.requestStorageAccess(new Runnable() {
					@Override
					public void run() {
						PlaceHolderAddStampFragment.super.onClick(view);
					}
				});
			} else {
				super.onClick(view);
			}

			if (id == library.painter.R.id.myStampMenu) {
				showStampMenu();
			} else if (id == library.painter.R.id.myStampRotateLeft) {
				myCanvas.getStampHelper().rotate(-5.0f);
			} else if (id == library.painter.R.id.myStampRotateRight) {
				myCanvas.getStampHelper().rotate(5.0f);
			} else if (id == library.painter.R.id.myStampScaleDown) {
				myCanvas.getStampHelper().scale(-0.1f);
			} else if (id == library.painter.R.id.myStampScaleUp) {
				myCanvas.getStampHelper().scale(0.1f);
			} else if (id == com.renvetro.ss.teamnote_chatt.R.id.myEnableStamp) {
				showStampToolbar();
			} else if (id == library.painter.R.id.myPen) {
				hideStampToolbar();
			}
		}

		/**
		 * Item picks are deferred the same way, behind storage access.
		 */
		@Override
		public void onItemClick(final int id, final String name, final int index) {
			mMediaManager.requestStorageAccess(new Runnable() {
				@Override
				public void run() {
					PlaceHolderAddStampFragment.super.onItemClick(id, name, index);
				}
			});
		}


		/**
		 * The select listener is reset on every show. The pager refresh is posted to the popup's
		 * content view, so it runs after the show call returns. The window is captured in a final
		 * local for use inside the Runnable.
		 */
		private void showStampMenu() {
			if(mStampPopupWindow == null) {
				mStampPopupWindow = new StampPopupWindow(getActivity(), stampLoader);
			}
			mStampPopupWindow.setOnStampSelectListener(new StampPopupWindow.OnSelectStampListener() {

				@Override
				public void onSelectStamp(Drawable drawable) {
					myCanvas.setStampDrawable(drawable);
				}
			});
			mStampPopupWindow.showAsDropDown(myStampMenu, 0, 0);
			final StampPopupWindow stampWindow = mStampPopupWindow;

			mStampPopupWindow.getContentView().post(new Runnable() {
				@Override
				public void run() {
					if (stampWindow.getSelectedPager() != null) {
						stampWindow.getSelectedPager().notifyDataSetChanged();
					}
				}
			});
		}

		/**
		 * Saves the current drawing mode before switching the canvas to mode 2 and turning stamp
		 * mode on; hideStampToolbar restores that saved mode.
		 */
		private void showStampToolbar() {
			myPenToolbar.setVisibility(View.GONE);
			myStampToolbar.setVisibility(View.VISIBLE);
			myCanvas.setPreviousDrawingMode(myCanvas.getDrawingMode());
			myCanvas.setDrawingMode(2);
			myCanvas.getStampHelper().toggleMode(true);
		}

		private void hideStampToolbar() {
			myPenToolbar.setVisibility(View.VISIBLE);
			myStampToolbar.setVisibility(View.GONE);
			myCanvas.setDrawingMode(myCanvas.getPreviousDrawingMode());
			myCanvas.getStampHelper().toggleMode(false);
		}

		/**
		 * Shrinks six toolbar buttons evenly when they do not fit, treating each as being as wide
		 * as the stamp toggle. Example: toolbar 600, left container 240, toggle 70 gives 240 + 420
		 * = 660 needed. The diff is -60, so each button loses 10. Integer division truncates
		 * toward zero, so -65 / 6 = -10. myPenToolbar is looked up here.
		 */
		private void adjustToolButtons(final View view) {
			ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// Removing itself first makes the adjustment run exactly once.
					view.getViewTreeObserver().removeOnPreDrawListener(this);
					myPenToolbar = (ViewGroup) findView(view, com.renvetro.ss.teamnote_chatt.R.id.myPenToolBar);
					int toolbarWidth = myPenToolbar.getWidth();

					ViewGroup leftContainer = (ViewGroup) myShare.getParent();
					int leftContainerWidth = leftContainer.getWidth();
					int widthReq = leftContainerWidth + myEnableStamp.getWidth() * 6;
					int widthDiff = toolbarWidth - widthReq;
					if (widthDiff < 0) {
						int widthPerItem = widthDiff / 6;
						adjustToolButtonSize(myEnableStamp, widthPerItem);
						adjustToolButtonSize(myPenWidth, widthPerItem);
						adjustToolButtonSize(myPenColor, widthPerItem);
						adjustToolButtonSize(myEraserMode, widthPerItem);
						adjustToolButtonSize(myUndo, widthPerItem);
						adjustToolButtonSize(myRedo, widthPerItem);
					}
					// Returning false cancels this draw pass, so the next pass draws with the new
					// widths.
					return false;
				}

			};
			view.getViewTreeObserver().addOnPreDrawListener(listener);
		}

		/**
		 * Adds diff pixels to the layout width and reapplies the params so the view is laid out
		 * again; a negative diff shrinks it.
		 */
		private void adjustToolButtonSize(View button, int diff) {
			ViewGroup.LayoutParams params = button.getLayoutParams();
			params.width += diff;
			button.setLayoutParams(params);
		}

		@Override
		public Uri getUriForFile(File input) {
			return MediaManager.getUriForFile(getActivity(), input);
		}
	}

}
