/*
 * Extends the library image selector with the app's own header bar, then sends a chosen image
 * either to the painter screen or through cropping to the draw screen. onCreate reads the launch
 * extras before calling super, then builds the header in setupToolbar. After that, the action bar
 * listener relabels the header as the user moves between the folder list and a folder's media
 * list. onSend dispatches on the tapped button's id. The painter path returns through
 * onActivityResult, which hands a successful result to this activity's caller and closes the
 * selector. A local finish broadcast closes the screen at any time.
 */
package com.renvetro.ss.multiselector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeAutoFitTextView;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.io.File;

import library.draw.CoopHelper;
import library.multiselector.R;
import library.multiselector.fragment.MultiSelectFragment;

public class MultiSelectActivity extends library.multiselector.activity.MultiSelectActivity implements
		MultiSelectFragment.ImageSendListener {

	static final int REQUEST_CALLEE = 101;
	/**
	 * Request code for the painter launch; onActivityResult matches it to forward the painted
	 * result.
	 */
	static final int REQUEST_PAINTER = 102;
	FrameLayout toolbar;
	ThemeAutoFitTextView myTitle;
	Button myBtnLeft;
	Button myBtnCancel;
	HeaderManager mHeaderManager;
	/**
	 * Localized folder-list title, loaded first in onCreate because setupToolbar and the listener
	 * both display it.
	 */
	String photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		photos = getResources().getString(R.string.com_photos);
		bundle = getIntent().getExtras();
		if(bundle != null) {
			// The receiver is bound to the group id from the launch extras; it is registered only
			// between onResume and onPause.
			groupWithDrawReceiver = new GroupWithDrawReceiver(this, bundle.getString(App.EXTRA_GROUP));
		}
		super.onCreate(savedInstanceState);
		setupToolbar();
		setActionBarListener(listener);
		notifyToolbar(false, photos);

		// Any local ACTION_APPLICATION_FINISH broadcast closes this screen. It is registered on
		// the application context, and onDestroy removes it with that same context.
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
	}

	/**
	 * Switches the shared header between two states. In the folder list, cancel is hidden and the
	 * left button reads back and finishes the activity. In a folder's media list, cancel is
	 * visible and the left button shows the photos label and acts as system back.
	 */
	private ActionBarListener listener = new ActionBarListener() {
		public void goToDirectory() {
			myBtnCancel.setVisibility(View.INVISIBLE);
			myTitle.setText(photos);
			myBtnLeft.setText(getResources().getString(R.string.com_back));
			App application = (App) getApplicationContext();
			myBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}

		public void gotoMediaList(String folder) {
			myTitle.setText(folder);
			myBtnLeft.setText(photos);
			myBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			myBtnCancel.setVisibility(View.VISIBLE);
		}
	};

	private final CoopHelper mCoopHelper = new CoopHelper(this) {

		// Worked value: 600 * 100 / 480 = 125, and +0.5 then the int cast keeps 125. The aspect is
		// therefore 100:125, which is 4:5, the same ratio as the 480x600 maximum.
		@Override
		public void onBeginCrop(com.soundcloud.android.crop.Crop crop) {
			// アスペクト比とクロップ画像の最大サイズを設定する
			crop.withAspect(100, (int)(600.0F * 100.0 / 480.0F + 0.5))
					.withMaxSize((int) 480.0F, (int) 600.0F);
		}

		// Opens the draw screen with the cropped file path. The launch extras, including the group
		// id, are forwarded when present.
		@Override
		public void onEndCrop(Bitmap croppedImage, String path) {
			Intent intent = new Intent(MultiSelectActivity.this, com.renvetro.ss.draw.DrawActivity.class);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			intent.putExtra("path", path);
			startActivity(intent);
		}

		// A null error is dropped silently; any other shows its message in a short toast.
		@Override
		public void onErrorCrop(Throwable e) {
			if (e != null) {
				Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

	};
	Bundle bundle;

	/**
	 * Every result goes to the crop helper first. A successful painter result is then passed
	 * unchanged to this activity's caller, and the selector closes. Any other result leaves the
	 * screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCoopHelper.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PAINTER && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
			return;
		}
	}

	/**
	 * Inflates the app header into the library's tool_bar frame and keeps its title, left button
	 * and right button. The right button serves as Cancel and always finishes. It must run before
	 * the listener or notifyToolbar touch these fields.
	 */
	@Override
	protected void setupToolbar() {
		toolbar = (FrameLayout) findViewById(R.id.tool_bar);
		View view = View.inflate(this, com.renvetro.ss.teamnote_chatt.R.layout.include_header_selector, null);
		toolbar.addView(view);
		mHeaderManager = new HeaderManager(this, toolbar, "test", null);
		myTitle = (ThemeAutoFitTextView) view.findViewById(com.renvetro.ss.teamnote_chatt.R.id.myTitle);
		myBtnLeft = (Button)view.findViewById(com.renvetro.ss.teamnote_chatt.R.id.myBtnLeft);
		myBtnCancel = (Button)view.findViewById(com.renvetro.ss.teamnote_chatt.R.id.myBtnRight);
		myBtnLeft.setVisibility(View.VISIBLE);
		myBtnCancel.setVisibility(View.VISIBLE);
		myTitle.setVisibility(View.VISIBLE);
		myBtnCancel.setText(getResources().getString(R.string.com_cancel));
		myTitle.setText(photos);
		myBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Group-withdraw broadcasts are received only while this screen is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_GROUP_WITHDRAW);
		LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
	}

	@Override
	public void onDestroy() {
		// Removes the finish receiver and drops the header view references. The withdraw receiver
		// is unregistered here as well as in onPause.
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
		toolbar = null;
		mHeaderManager = null;
		myTitle = null;
		myBtnCancel = null;
		myBtnLeft = null;
		System.gc();
	}

	private GroupWithDrawReceiver groupWithDrawReceiver;
	private BroadcastReceiver mFinishReceiver;

	/**
	 * Called by the selector fragment with the chosen image path and the tapped view. The painter
	 * button opens the painter for a result, the draw button starts cropping, and any other id
	 * does nothing.
	 */
	@Override
	public void onSend(String path, View v) {
		Log.d("View", "v" + v.getId());
		int id = v.getId();
		if (id == com.renvetro.ss.teamnote_chatt.R.id.myPainter) {
			myPainterClicked(path);
		} else if (id == com.renvetro.ss.teamnote_chatt.R.id.myDraw) {
			myDrawClicked(path);
		}
	}

	/**
	 * Launches the painter in portrait. Its send and back labels and confirmations go as string
	 * resource ids, and it is asked to write its output to painted.image in the cache dir. The
	 * outcome returns under REQUEST_PAINTER.
	 */
	private void myPainterClicked(String path) {
		Intent intent = new Intent(MultiSelectActivity.this, PainterActivity.class);
		intent.putExtra("path", path);
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "painted.image"));
		intent.putExtra("extra_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		intent.putExtra("extra_no_contents_text", com.renvetro.ss.teamnote_chatt.R.string.com_noSendData);
		intent.putExtra("extra_done_text", com.renvetro.ss.teamnote_chatt.R.string.com_send);
		intent.putExtra("extra_done_confirm_text", com.renvetro.ss.teamnote_chatt.R.string.msg_confrim_sendPicture);
		intent.putExtra("extra_back_text", R.string.com_back);
		intent.putExtra("extra_back_confirm_text", com.renvetro.ss.teamnote_chatt.R.string.msg_confrim_exit);
		intent.putExtra("extra_from_continued", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		startActivityForResult(intent, REQUEST_PAINTER);
	}

	private void myDrawClicked(String path) {
		// クロップ処理を呼び出す
		File file = new File(path);
		// The crop result arrives in mCoopHelper.onEndCrop, which opens the draw screen.
		mCoopHelper.beginCrop(Uri.fromFile(file));
	}

}
