/*
 * Shows a map in which the user can find a place, mark it and hand a picture of it back. The map
 * fragment is added hidden with a progress dialog, and it is shown only once the location helper,
 * started from onMapReady, reports a last known location. Address search runs the geocoder in the
 * background, lets AddressListActivity pick a result and moves the camera there. Long presses add
 * markers, and tapping a marker arms the delete button. A map snapshot is written as a PNG to the
 * cache directory, then returned as the "MAP" Uri, passed to PainterActivity (whose result is
 * forwarded), or cropped for DrawActivity. Map actions do nothing until mGoogleMap is set and the
 * fragment is visible.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.LocationHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import library.draw.CoopHelper;

public class MapActivity extends BaseFragmentActivity implements
        OnMapReadyCallback, GoogleMap.SnapshotReadyCallback, View.OnClickListener,
        GoogleMap.OnMapLongClickListener {
    /**フッターボタン表示フラグ*/
	public static boolean FOOTER_BUTTON_VISIBLE= true;
	
	/************** 各種定数 **************/
	/** フッター表示設定Key */
	public static String FOOTER_BUTTON_SETTING_KEY = "Footer_Button_Setting_Key";
	/** 保存ボタン表示設定Key */
	public static String SNAP_DONE_BUTTON_SETTING_KEY = "Snap_Done_Button_Setting_Key";
	/** 保存ボタン初期状態 */
	public static boolean SNAP_DONE_BUTTON_VISIBLE = false;
	/** 住所検索結果画面requestCode */
	private final int REQUEST_ADDRESS = 2112;
	/** Painter requestCode */
	private final int REQUEST_PAINTER = 2113;
	/** Painter resultCode */
	public static final int RESULT_PAINTER = 3;
	/** Draw resultCode */
	public static final int RESULT_DRAW = 4;
	
	/************** 変数 **************/
	private EditText address;
	/** 検索ボタン */
	private Button searchBtn;
	/** マーカ削除ボタン */
	private ImageView markerDeleteBtn;
	/** 入力レイアウト */
	private LinearLayout inputLayout;
	/** マークレイアウト */
	private LinearLayout transitionToolbar;
	/** Location Manager */
	private LocationManager mLocationManager;
	protected SupportMapFragment supportMapFragment;
	protected GoogleMap mGoogleMap;
	/** 現在位置（緯度、経度） */
	private Location mLocation;
	/** progressDialog */
	private ProgressDialog mProgressDialog;
	/** ロケーションヘルパー */
	private LocationHelper locationHelper;
	/**
	 * Stays true until the user presses OK in the location-settings dialog. Cancelling leaves it
	 * true, so the dialog can appear again on the next connection without a location.
	 */
	private Boolean locationDialogFirst = true;
	private GroupWithDrawReceiver groupWithDrawReceiver;
	/**
	 * Drives the crop step of the Draw path: the map snapshot is cropped here, and the cropped
	 * image is handed to DrawActivity.
	 */
	private final CoopHelper mCoopHelper = new CoopHelper(this) {

        // The height is (int)(600 * 100 / 480 + 0.5) = (int)125.5 = 125, so the aspect is 100:125,
        // the same shape as the 480x600 maximum size.
        @Override
        public void onBeginCrop(Crop crop) {
            // Cropの縦横比と最大サイズを480x600に合わせる
            crop.withAspect(100, (int)( 600.0F * 100d / 480.0F + 0.5 ))
                    .withMaxSize((int) 480.0F , (int) 600.0F);
        }

        @Override
        public void onEndCrop(Bitmap bitmap, String path) {
            // DrawActivity is started without a request code, so nothing comes back from it to
            // this screen. It receives every extra this screen was launched with, plus the cropped
            // file's path.
            Intent drawActivity = new Intent(MapActivity.this,
                    DrawActivity.class);
            drawActivity.putExtras(MapActivity.this.getIntent().getExtras());
            drawActivity.putExtra("path", path);
            MapActivity.this.startActivity(drawActivity);
            
        }

        @Override
        public void onErrorCrop(Throwable e) {
            if (e != null) {
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two visibility flags are read before initView and setUpToolBar, because both consult
		// them. initHelper runs before setUpFragment, because onMapReady calls
		// locationHelper.start().
		setContentView(R.layout.activity_map);
		// フッターを表示するかの有無を取得
        FOOTER_BUTTON_VISIBLE = getIntent().getBooleanExtra(FOOTER_BUTTON_SETTING_KEY,
                true);
		// 保存ボタン表示設定を取得
        SNAP_DONE_BUTTON_VISIBLE = getIntent().getBooleanExtra(SNAP_DONE_BUTTON_SETTING_KEY, false);
		initHelper();
		initView();
		setUpToolBar();
		setUpFragment(savedInstanceState);

        if (getIntent() != null) {
            // The receiver is registered in onResume and unregistered in onDestroy.
            String groupId = getIntent().getStringExtra(App.EXTRA_GROUP);
            groupWithDrawReceiver =  new GroupWithDrawReceiver(this, groupId);
        }

	}

	/**
	 * UI初期化
	 */
	private void initView() {
		// Created before setUpFragment, which shows it on a first launch.
		mProgressDialog = new ProgressDialog(this);
		address = (EditText) findViewById(R.id.address);
		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		ImageView myLocationBtn = (ImageView) findViewById(R.id.myLocation);
		searchBtn = (Button) findViewById(R.id.searchBtn);
		markerDeleteBtn = (ImageView) findViewById(R.id.deleteBtn);
		inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
		transitionToolbar = (LinearLayout) findViewById(R.id.transition_toolbar);
		// 送信ボタン
		Button sendBtn = (Button) findViewById(R.id.sendBtn);
		Button painterTransitionBtn = (Button) findViewById(R.id.painter_transition);
		Button drawTransitionBtn = (Button) findViewById(R.id.draw_transition);
		sendBtn.setOnClickListener(this);
		painterTransitionBtn.setOnClickListener(this);
		drawTransitionBtn.setOnClickListener(this);

		// フッター表示
		if (FOOTER_BUTTON_VISIBLE) {
			transitionToolbar.setVisibility(View.VISIBLE);
		}

		cancelBtn.setOnClickListener(this);
		myLocationBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		markerDeleteBtn.setOnClickListener(this);

		address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The listener returns true for every action, so the editor consumes them all.
				// Only the search action triggers a lookup.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Map画面非表示の場合は検索しない
					if (supportMapFragment.isHidden()) {
						return true;
					} else {
						// 住所から緯度経度を取得
						startGeoCoder(getAddress());
						hideIME(v);
					}
				}
				return true;
			}
		});
	}

	/**
	 * getAddress
	 */
	private String getAddress() {
		// Returns null once onDestroy has cleared the field; startGeoCoder treats null and blank
		// input alike and does nothing.
		if (address != null) {
			return address.getText().toString().trim();
		}
		return null;
	}

	/**
	 * setUpFragment
	 *
	 */
	private void setUpFragment(Bundle savedInstanceState) {

		// 画面回転では再生成しない
		if (savedInstanceState == null) {
			// 地図フラグメント生成
			supportMapFragment = new SupportMapFragment();
			// onMapReady receives the map. The fragment is committed hidden, and it is shown only
			// in onConnected once a last location is known. The progress dialog covers that wait.
			supportMapFragment.getMapAsync(this);

			getSupportFragmentManager().beginTransaction()
			        .add(R.id.map_container, supportMapFragment)
			        .hide(supportMapFragment).commit();

			showProgressDialog(getString(R.string.com_inProgress));
		} else {
			// On recreation the fragment manager restores the map fragment; its map is asked for again.
			supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
			        .findFragmentById(R.id.map_container);
			// This path opens no progress dialog. Whatever hidden or shown state the fragment
			// manager restores stays in place.
			supportMapFragment.getMapAsync(this);
		}
	}

	/**
	 * setUpToolBar
	 *
	 */
	private void setUpToolBar() {

		FrameLayout toolbar = (FrameLayout) findViewById(R.id.tool_bar);
		// HeaderManager is given the inflated header container. The left button always cancels;
		// the right button is wired only when SNAP_DONE_BUTTON_VISIBLE is set.
		toolbar.addView(View.inflate(this, R.layout.include_header, null));
		HeaderManager headerManager = new HeaderManager(this, toolbar,
				getString(R.string.com_map_information),
				null);

		Button leftButton = (Button) headerManager.getBtnLeft();
		leftButton.setText(getString(R.string.com_back));
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				MapActivity.this.finish();
			}
		});
        if (SNAP_DONE_BUTTON_VISIBLE) {
            Button rightButton = (Button) headerManager.getBtnRight();
            rightButton.setText(getString(R.string.com_done));
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mySnapShot();
                }
            });
        }

	}
	
	/**
	 * 位置情報クライアント生成
	 */
	private void initHelper() {
		locationHelper = new LocationHelper(getActivity()) {
			@SuppressWarnings("deprecation")
			@Override
			public void onConnected(Bundle bundle) {
				// When a last location exists, the map fragment is revealed, the camera jumps
				// there at zoom 13 and the progress dialog closes. When there is none, the map
				// stays hidden and, at most until OK is once pressed, the user is offered the
				// location settings screen.
				MapActivity.this.mLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);

				if (MapActivity.this.mLocation != null) {
					super.onConnected(bundle);
					LatLng cameraLatLng = new LatLng(MapActivity.this.mLocation.getLatitude(),
							MapActivity.this.mLocation.getLongitude());
					getSupportFragmentManager()
							.beginTransaction()
							.show(supportMapFragment)
							.commit();
					// The helper is first started from onMapReady, so on that path mGoogleMap is
					// already assigned.
					MapActivity.this.mGoogleMap.moveCamera(
							createCameraUpdate(cameraLatLng));
					hideProgressDialog();
				}else if (locationDialogFirst) {
					AlertDialog.Builder locationDialog = new AlertDialog.Builder(
							MapActivity.this);
					locationDialog.setMessage(R.string.msg_request_location)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									// ダイアログを再表示しないようにする
									locationDialogFirst = false;
									Intent i = new Intent();
									i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(i);
									d.dismiss();
								}
					}).setNegativeButton(android.R.string.cancel, null).create()
					.show();
				}
			}

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				super.onConnectionFailed(result);
				// On a failed connection only the dialog is dismissed; the map fragment stays
				// hidden.
				hideProgressDialog();
			}
		};
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		UiSettings settings = googleMap.getUiSettings();
		settings.setMyLocationButtonEnabled(false); // 現在地ボタン無効
		settings.setMapToolbarEnabled(false); // マップツールバー無効
		mGoogleMap.setMyLocationEnabled(true); // 現在地取得有効
		// Keeps mLocation current after the first fix, so the myLocation button recentres on the
		// latest position.
		mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				mLocation = location;

			}
		});

		// The helper is started only now that the map exists, because onConnected moves this map's
		// camera.
		locationHelper.start(); // 位置情報取得開始

		// 長押しでマーカー追加
		mGoogleMap.setOnMapLongClickListener(this);
		// The tapped marker is stored in the delete button's tag so the delete click knows which
		// one to remove. Returning false keeps the map's default marker-click behaviour.
		mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
				// マーカ削除ボタンタグに削除対象セット
				markerDeleteBtn.setTag(m);

				// マーカ削除ボタン表示
				markerDeleteBtn.setVisibility(View.VISIBLE);
				return false;
			}
		});
	}

	/**
	 * Called when the snapshot is ready.
	 *
	 * @param bitmap
	 */
	@Override
	public void onSnapshotReady(Bitmap bitmap) {
		// This callback serves mySnapShot, which is used by the send button and the header's done
		// button. When the file write fails, createMapImageFile has already shown a toast, and the
		// screen stays open without a result. A null bitmap toasts, cancels and closes the screen.
		hideProgressDialog();
		Intent intent = new Intent();

		if (bitmap != null) {
			File outputFile = createMapImageFile(bitmap);
			if (outputFile != null) {
				intent.putExtra(
						"MAP",
						Uri.fromFile(outputFile));
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			showFailedToast();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private File createMapImageFile(Bitmap bitmap) {
		// A snapshot that gave no bitmap writes no file.
		if (bitmap == null) {
			return null;
		}
		// The name is the current millisecond count plus "-map.png", for example "12345-map.png"
		// in getCacheDir(). PNG is lossless, so the quality value 100 has no effect.
		File file = new File(getCacheDir(), System.currentTimeMillis() + "-map.png");
		try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            showFailedToast();
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            showFailedToast();
            e.printStackTrace();
            return null;
        }
		return file;
	}

	/**
	 * ビューのクリックイベント
	 */
	@Override
	public void onClick(View view) {
		// Each branch keys on the clicked view's id. Every snapshot branch requires a ready map
		// and a visible fragment, so before the first location fix these buttons do nothing.
		switch (view.getId()) {
		// SearchButton押下
		case R.id.searchBtn:
			//検索ボタン不可視
			searchBtn.setVisibility(View.GONE);
			// Search and input are swapped: the search button disappears and the address input row
			// takes its place. Cancel reverses this.
			inputLayout.setVisibility(View.VISIBLE);
			break;
		// CancelButton押下->Searchボタン表示
		case R.id.cancel_btn:
			searchBtn.setVisibility(View.VISIBLE);
			inputLayout.setVisibility(View.GONE);
			hideIME(view);
			break;
		// 現在地取得ボタン押下
		case R.id.myLocation:
			if (mLocation != null && mGoogleMap != null) {
				CameraUpdate cu = CameraUpdateFactory
				        .newLatLng(new LatLng(mLocation.getLatitude(), mLocation
				                .getLongitude()));
				// animateCamera with newLatLng keeps the current zoom and only recentres.
				mGoogleMap.animateCamera(cu);
			}
			break;
		// 送信ボタン
		case R.id.sendBtn:
			mySnapShot();
            // The send button is disabled for two seconds so that repeated taps do not start
            // several snapshots.
            notRepeatedly(view);
			break;
		// マーカー削除ボタン
		case R.id.deleteBtn:
			if (view.getTag() instanceof Marker) {
				((Marker) view.getTag()).remove();
				// INVISIBLE rather than GONE keeps the button's space in the layout. The tag is
				// cleared so a later tap cannot remove an already removed marker.
				markerDeleteBtn.setVisibility(View.INVISIBLE);
				view.setTag(null);
			}
			break;
		// Painterへ遷移
        case R.id.painter_transition:
            if (mGoogleMap != null && !supportMapFragment.isHidden()) {
                notRepeatedly(view);

                showProgressDialog(getString(R.string.com_inRetrieving));
                // A null bitmap or a failed write simply ends here after the dialog closes;
                // PainterActivity is not started. The image is passed both as a path and as
                // EXTRA_OUTPUT, which onActivityResult reads back.
                mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        hideProgressDialog();
                        File outputFile = createMapImageFile(bitmap);
                        if (bitmap != null && outputFile != null) {
                            Intent painterActivity = new Intent(MapActivity.this,
                                    PainterActivity.class);
                            painterActivity.putExtras(MapActivity.this.getIntent()
                                    .getExtras());
                            painterActivity.putExtra("path", outputFile.getPath());
                            painterActivity.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(outputFile));
                            MapActivity.this.startActivityForResult(painterActivity,
                                    REQUEST_PAINTER);
                        }
                    }
                });
            }
            break;
        // Drawへ遷移
        case R.id.draw_transition:
            if (mGoogleMap != null && !supportMapFragment.isHidden()) {
                showProgressDialog(getString(R.string.com_inRetrieving));
                notRepeatedly(view);
                // Cropping starts only when the snapshot was written. The crop's result comes back
                // through the default branch of onActivityResult to mCoopHelper.
                mGoogleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        hideProgressDialog();
                        File outputFile = createMapImageFile(bitmap);
                        // Cropを起動させる
                        if (outputFile != null) {
                            mCoopHelper.beginCrop(Uri
                                    .fromFile(outputFile));
                        }
                    }
                });
            }
            break;
        default:
            break;
		}

	}

    /**
     * Re-enabling is posted on a Handler for the calling thread's looper, so this must be called
     * from the UI thread, as the click handlers do. A null view is ignored.
     */
    public void notRepeatedly(final View v) {
        if (v != null) {
            v.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setClickable(true);

                }
            }, 2000);
        }
    }
	
	private void mySnapShot(){
		if (mGoogleMap != null && !supportMapFragment.isHidden()) {
			showProgressDialog(getString(R.string.com_inRetrieving));
			// The activity itself is the callback, so the result arrives in onSnapshotReady above.
			mGoogleMap.snapshot(this);
		}
	}

	/**
	 * Hide KeyBoard
	 */
	private void hideIME(View view) {
		InputMethodManager Im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Im.hideSoftInputFromWindow(view.getWindowToken(),
		        InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 住所を緯度経度変換処理
	 */
	private void startGeoCoder(String string) {
		// A null, empty or whitespace-only query (getAddress trims it) returns without any dialog
		// or toast.
		if (TextUtils.isEmpty(string)) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// ネットワークに接続していなければ入力ミス以外と判断
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a missing active network is checked here; a lookup that still fails is reported
		// through the failed flag below.
		if (info == null) {
			Toast.makeText(getApplicationContext(),
			        R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
			return;
		}

		showProgressDialog(getString(R.string.com_inRetrieving));
		// The geocoder waits on the network, so it is asked off the UI thread, and its answer is
		// handled back on it.
		AsyncTaskExecutionHelper.executeParallel(new AsyncTask<Void, Void, List<Address>>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes such background
			// writes visible to onPostExecute.
			private boolean failed;

			@Override
			protected List<Address> doInBackground(Void... params) {
				List<Address> addressList = null;
				Geocoder coder = new Geocoder(MapActivity.this, Locale.getDefault());
				try {
					// Asks for at most 10 matches. An IOException leaves addressList null and sets
					// failed.
					addressList = coder.getFromLocationName(string, 10);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
				return addressList;
			}

			@Override
			protected void onPostExecute(List<Address> addressList) {
				// A screen left during the search (closed, or recreated as the device turned)
				// takes no answer; its dialog's window went with it.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				hideProgressDialog();
				if (failed) {
					Toast.makeText(getApplicationContext(),
					        R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
					return;
				}

				// Any list that is not a failure, including an empty one, is handed to
				// AddressListActivity, and its choice returns under REQUEST_ADDRESS.
				Intent addressList_it = new Intent(MapActivity.this,
				        AddressListActivity.class);
				addressList_it.putParcelableArrayListExtra("AddressList",
				        (ArrayList<? extends Parcelable>) addressList);
				startActivityForResult(addressList_it, REQUEST_ADDRESS);
			}
		}, new Void[0]);
	}

	/**
	 * 住所検索結果・Painter・Cropからの結果を処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The chosen Address comes back in the "Address" extra and moves the camera.
		case REQUEST_ADDRESS:
			if (resultCode == RESULT_OK) {
				Address list_address = (Address) data
				        .getParcelableExtra("Address");
				setMapFromAddress(list_address);
			}
			break;
			
		case REQUEST_PAINTER:
		    if (resultCode == RESULT_OK) {
            // The Uri under EXTRA_OUTPUT is copied to "MAP" so the caller gets the same extra name
            // as from a direct snapshot. The painter's intent is then returned as this screen's
            // result.
            data.putExtra("MAP",
                    (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

            setResult(RESULT_OK,data);
            finish();

        }
			break;

        default:
            // Crop・Drawからの帰還への対応
            mCoopHelper.onActivityResult(requestCode, resultCode, data);
            break;
		}

	}

	/**
	 * 住所の位置へ地図を移動
	 * 
	 * @param address
	 */
	private void setMapFromAddress(Address address) {
		if (address != null && mGoogleMap != null) {
			LatLng cameraLatLng = new LatLng(address.getLatitude(), address
			        .getLongitude());
			mGoogleMap.moveCamera(createCameraUpdate(cameraLatLng));
		} else {
			// With no map or no address, the map is requested again, and onMapReady runs once
			// more: listeners are set again and the location helper is restarted.
			supportMapFragment.getMapAsync(this);
		}

	}

	/**
	 * CameraUpdate生成
	 * 
	 * @param latLng
	 * @return CameraUpdate
	 */
	private CameraUpdate createCameraUpdate(LatLng latLng) {

		// The fixed zoom of 13 is used both for the first location fix and for search results.
		CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng,
		        13.0F);
		return camera;
	}

	/**
	 * Long Click
	 * マークをマップに追加
	 * @param latLng
	 */
	@Override
	public void onMapLongClick(LatLng latLng) {
		if (mGoogleMap != null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			// Markers are draggable, and any number can be added. Each one is removed separately
			// through the delete button.
			markerOptions.draggable(true);

			mGoogleMap.addMarker(markerOptions);
		}
	}

	/**
	 * プログレス表示
	 */
	protected void showProgressDialog(String message) {
		// Any dialog already showing is closed first, so only one message is on screen at a time.
		hideProgressDialog();

		if (mProgressDialog != null) {
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		}

		// 5秒以上かかる場合は現在地取得リトライ
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					locationHelper.stop();
					locationHelper.start();
				}
			}
		}, 5000L);
	}

	/**
	 * プログレス非表示
	 */
	protected void hideProgressDialog() {
		// Safe to call when nothing is showing; dismiss runs only for a visible dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	public void showFailedToast(){
		Toast.makeText(this, R.string.msg_err_saveFile, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (groupWithDrawReceiver != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(App.ACTION_GROUP_WITHDRAW);
			// Listens only for App.ACTION_GROUP_WITHDRAW on the local broadcast manager, for the
			// group id taken in onCreate.
			LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, intentFilter);
		}
	}

	/**
     * 何も選択せずに戻った場合はキャンセル結果を設定
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (groupWithDrawReceiver != null) {
			// This is the only place the receiver is unregistered.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
		}
		// The views and map are dropped after the receiver is removed. Late callbacks that reach
		// these fields check for null or, like onPostExecute, check isFinishing/isDestroyed first.
		supportMapFragment = null;
		mGoogleMap = null;
		address = null;
		searchBtn = null;
		inputLayout = null;
		transitionToolbar = null;
	}

    @Override
    protected void onStop() {
        super.onStop();
        if ( locationHelper != null ) {
            locationHelper.getGoogleApiClient();
            // Location updates stop whenever the screen is no longer visible, even after a fix has
            // been obtained.
            locationHelper.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( locationHelper != null ) {
            // The helper is restarted only if no location has been obtained yet. After a fix,
            // further position updates come from the map's own location listener.
            if ( mLocation == null ) {
                locationHelper.start();
            }
        }

    }

}
