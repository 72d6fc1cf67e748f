/*
 * Scans QR codes from the camera preview and turns a valid code into a prompt to add a contact.
 * doCreate registers the surface callbacks, doInitialize opens the camera and picks a preview
 * size, surfaceCreated sets orientation and starts periodic autofocus, and surfaceChanged starts
 * the preview with this activity as the frame callback. Each frame goes to onPreviewFrame, which
 * decodes it with ZXing, Base64-decodes the text, parses it as JSON and expects username and
 * nickname strings. mReadCompleteFlg pauses decoding while a dialog is open, and resumePreview
 * clears it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ReadQRActivity extends BaseBoundActivity implements
SurfaceHolder.Callback, AutoFocusCallback, PreviewCallback, OnClickListener {

	private static final String TAG = ReadQRActivity.class.getSimpleName();

	/**
	 * Milliseconds between autofocus requests; the timer fires first with no delay, then every 2
	 * seconds.
	 */
	private static final int AUTO_FOCUS_INTERVAL = 2000;

	/**
	 * Set from a successful decode until a dialog calls resumePreview; frames are skipped while it
	 * is set, and doInitialize and doFinalize keep the camera open across pause and resume during
	 * that time.
	 */
	private boolean mReadCompleteFlg;

	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * Chosen in setPreviewSize; used both to configure the camera and to read frame bytes, so the
	 * two must stay the same.
	 */
	private Point mPreviewSize;
	private Timer mAutoFocusTimer;
	/**
	 * Gates the timer's autofocus calls; cleared when the preview stops, so focus is not requested
	 * on a stopped preview.
	 */
	private boolean canFocus;
	private HeaderManager mHeaderManager;

    private Button myCreateQr;

	/**
	 * ヘッダの「戻る」ボタンクリック時ハンドラー
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	@Override
	protected void doCreate() {
		// Both layouts must contain myCreateQr and qrcode_reader_surfaceview, since both are
		// looked up below.
		if(mApp.getLargeFontMode()){
			setContentView(R.layout.activity_read_qr_simple);
		} else {
			setContentView(R.layout.activity_read_qr);
		}

        myCreateQr = (Button) getViewById(R.id.myCreateQr);
        myCreateQr.setOnClickListener(this);

        // ヘッダ設定
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_readQr), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setText(R.string.com_back);
		btnLeft.setVisibility(Button.VISIBLE);
		btnLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only registers the surface callback; the camera itself is opened later in doInitialize.
		initCamera();
	}

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doInitialize() {
		// With no read pending the camera is opened fresh; during a read it is reopened only if
		// surfaceDestroyed already released it.
		if (!mReadCompleteFlg) {
			mCamera = Camera.open();
			setPreviewSize();
		} else if (mCamera == null) {
			mCamera = Camera.open();
			setPreviewSize();
		}
	}

	@Override
	protected void doFinalize() {
		// Leaving while scanning releases the camera and closes the screen; with a read complete
		// the camera is kept for the open dialog.
		if (!mReadCompleteFlg) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;

				finish();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				// Orientation and display are set here, but the preview starts only in
				// surfaceChanged once the size is known.
				configureCameraOrientation();
				mCamera.setPreviewDisplay(holder);
				if (hasFeatureAutoFocus(getApplicationContext()))
					startAutoFocus();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera != null) {
			Camera.Parameters param = mCamera.getParameters();

			// The size comes from the camera's supported list, so setParameters accepts it.
			param.setPreviewSize(mPreviewSize.x, mPreviewSize.y);

			mCamera.setParameters(param);

			// Routes every preview frame to onPreviewFrame.
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The timer stops before the camera is released, so posted focus runnables then see a null
		// mCamera.
		endAutoFocus();

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The result is ignored; the timer requests focus again on each interval.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}


	private void initCamera() {
		// SurfaceViewを取得してコールバックを登録
		mSurfaceView = (SurfaceView) findViewById(R.id.qrcode_reader_surfaceview);
		mSurfaceView.getHolder().addCallback(this);
	}

	private void setPreviewSize() {
		if (mCamera != null) {
			List<Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();

			// Takes the first supported size whatever its dimensions; the list order is up to the
			// device.
			Size size = sizes.get(0);

			mPreviewSize = new Point(size.width, size.height);
		}

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mReadCompleteFlg) {
			return;
		}

		// Reads the frame's first width times height bytes as luminance, which is the Y plane of
		// the default NV21 preview format, over the full frame without mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				mPreviewSize.x, mPreviewSize.y, 0, 0, mPreviewSize.x, mPreviewSize.y, false);

		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		MultiFormatReader reader = new MultiFormatReader();

		try {
			// decode throws NotFoundException when no code is found in the frame; it is caught
			// below and the next frame is tried.
			Result result = reader.decode(bitmap);

			if (result != null) {
				final String qrText = result.getText();

				// 解析対象文字が空の場合は次の画像の解析を行う
				if (TextUtils.isEmpty(qrText)) {
					return;
				}

				// 解析完了したらプレビューを停止
				if ((mCamera != null)) {
					// Stops frames before the flag is set, so no further decoding happens while
					// the dialog is shown.
					stopPreview();
				}

				// 画像解析完了フラグをON
				mReadCompleteFlg = true;

				Gson gson = new Gson();
				Map<String, Object> map = new HashMap<String, Object>();
				try {
					 // Invalid Base64 throws IllegalArgumentException and non-object JSON throws
					 // JsonSyntaxException; for example, text decoding to
					 // {"username":"a","nickname":"b"} yields a map with two string values.
					 map = gson.fromJson(new String(Base64.decode(qrText, Base64.DEFAULT)), Map.class);
				} catch (JsonSyntaxException jse) {
					showReadErrorDialog();
					return;
				} catch (IllegalArgumentException iae) {
					showReadErrorDialog();
					return;
				}

				// Gson returns null for empty input, and a numeric value would parse as a Double,
				// so both checks reject such codes.
				if(map == null || !(map.get("username") instanceof String) || !(map.get("nickname") instanceof String)) {
					showReadErrorDialog();
					return;
				}

					// The flag stays set until the user answers the dialog.
					showContactAddDialog((String) map.get("username"), (String) map.get("nickname"));

				}
			} catch (NotFoundException e) {
				//NOP
			}

	}

    /**
     * The callback is reattached because stopPreview removed it, and canFocus lets the timer focus
     * again.
     */
    private void resumePreview() {
		mReadCompleteFlg = false;
		if ((mCamera != null)) {
			canFocus = true;
			mCamera.startPreview();
			mCamera.setPreviewCallback(this);
		}
	}

	private void stopPreview() {
		if ((mCamera != null)) {
			canFocus = false;
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
		}
	}


	/**
	 * The timer thread posts to the main handler so camera calls run on the main thread; the timer
	 * is created only once, so repeat calls just set canFocus.
	 */
	private void startAutoFocus() {
		canFocus = true;

		if (mAutoFocusTimer == null) {
			mAutoFocusTimer = new Timer();
			mAutoFocusTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mCamera != null && canFocus) {
								mCamera.cancelAutoFocus();
								mCamera.autoFocus(ReadQRActivity.this);
							}
						}
					});
				}
			}, 0, AUTO_FOCUS_INTERVAL);
		}
	}

	/**
	 * Nulling the timer lets the next surfaceCreated start a new one.
	 */
	private void endAutoFocus() {
		if (mAutoFocusTimer != null) {
			canFocus = false;
			mAutoFocusTimer.cancel();
			mAutoFocusTimer.purge();
			mAutoFocusTimer = null;
		}
	}

	private static boolean hasFeatureAutoFocus(Context context) {
		return context.getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 if there is none.
	 */
	private int getCameraId() {
		int cameraId = -1;

		int numberOfCameras = Camera.getNumberOfCameras();

		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
		    Camera.getCameraInfo(i, cameraInfo);
		    if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
		        cameraId = i;
		        break;
		    }
		}

		return cameraId;
	}

	/**
	 * Rotates the preview to match the display: a back camera with orientation 90 on ROTATION_0
	 * gives (90-0+360)%360 = 90; a front camera with 270 on ROTATION_90 gives (270+90)%360 = 0,
	 * mirrored to (360-0)%360 = 0.
	 */
	private void configureCameraOrientation() {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(getCameraId(), cameraInfo);

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result = 0;
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * Cancel and the negative button go back to scanning; only the positive button may close the
	 * screen.
	 */
	private void showContactAddDialog(final String username, final String nickname) {
		new CustomAlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.msg_confirm_add_friend, nickname))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								resumePreview();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								resumePreview();
							}
						})
				.setPositiveButton(R.string.iso_main_addContact,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// With no connection or a contact that already exists, a toast
								// shows and scanning resumes; on add, success or failure, a toast
								// shows and the screen closes.
								final CoreService core = getCoreService();
								if (!CoreService.isCommunicable(core)) {
									Toast.makeText(getApplicationContext(),
											R.string.msg_err_checkConnection,
											Toast.LENGTH_SHORT).show();
									resumePreview();
								} else {
									if (core.exiContact2(UserUtil.parseJid(username))) {
										Toast.makeText(getApplicationContext(),
											R.string.msg_err_alreadyAddedContact,
											Toast.LENGTH_SHORT).show();
										resumePreview();
									} else if(core.addContact2(UserUtil.parseJid(username), nickname)) {
										Toast.makeText(getApplicationContext(),
												R.string.msg_info_addContact,
												Toast.LENGTH_SHORT).show();
										finish();
									} else {
										Toast.makeText(getApplicationContext(),
												R.string.msg_err_checkConnection,
												Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							}
						}).create().show();
	}

	private void showReadErrorDialog() {
		// Not cancelable, so the back key does not dismiss it; OK resumes scanning.
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(getString(R.string.msg_err_qrdata_is_invalid))
			.setCancelable(false)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					resumePreview();
				}
			}).setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					resumePreview();
				}
			}).create().show();
	}

    @Override
    public void onClick(View view) {
        // The create button opens the QR creation screen and closes this one, which releases the
        // camera through doFinalize.
        switch (view.getId()) {
            case R.id.myCreateQr:
                final Intent intent = new Intent(getApplicationContext(), CreateQRActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
