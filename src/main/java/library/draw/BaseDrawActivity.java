/*
 * Hosts one drawing fragment in a portrait-locked activity and routes events between that
 * fragment, an image crop helper and room control results. On first creation, createFragment
 * builds the fragment with the launching intent's extras as arguments; after recreation, the
 * fragment is found again in the container. Photo and gallery requests go through mCoopHelper, and
 * the cropped bitmap is handed to the fragment. Control results with a non-OK status raise a
 * non-cancelable dialog whose OK button finishes the activity. Notifications become toasts shown
 * through the fragment.
 */
package library.draw;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.soundcloud.android.crop.Crop;

public abstract class BaseDrawActivity extends AppCompatActivity
    implements DrawActivityCallback, ISimpleDialogListener {

    private static final String TAG = BaseDrawActivity.class.getSimpleName();
    private static final boolean LOG_LC = false;

    /**
     * Each error dialog carries one of these codes, so onPositiveButtonClicked can tell them apart
     * from other dialogs and finish the activity for all five.
     */
    private static final int REQUEST_STATUS_NOT_FOUND = 1404;
    private static final int REQUEST_STATUS_CONFLICT = 1409;
    private static final int REQUEST_STATUS_SERVICE_UNAVAILABLE = 1503;
    private static final int REQUEST_STATUS_VERSION_NOT_SUPPORTED = 1505;
    private static final int REQUEST_STATUS_UNKNOWN = 1999;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, and
     * onResume posts its delayed work here.
     */
    final Handler mHandler = new Handler();

    /**
     * Set in onCreate on both paths, but it may be null if nothing is in the container after
     * recreation. Every instanceof check then fails, so toasts and images are dropped and back
     * falls through to the default behaviour.
     */
    private Fragment mFragment;

    private final CoopHelper mCoopHelper = new CoopHelper(this) {
        // The crop ratio is 100 : (int)(600 * 100 / 480 + 0.5) = (int)125.5 = 125, which is 4:5,
        // the same as 480x600. The output is then capped at 480x600 pixels.
        @Override
        public void onBeginCrop(final Crop crop) {
            // 480x600 の比率で切り抜く
            crop.withAspect(
                100,
                (int)(600.0f * 100.0 / 480.0f + 0.5))
                .withMaxSize((int)480.0f, (int)600.0f);
        }

        // The id is ignored. If the fragment does not implement DrawFragmentCallback, the cropped
        // bitmap is discarded.
        @Override
        public void onEndCrop(Bitmap result, final String id) {
            if (mFragment instanceof DrawFragmentCallback) {
                ((DrawFragmentCallback)mFragment).sendImage(result);
            }
        }

        // A null throwable shows nothing. The application context is used for the toast rather
        // than the activity itself.
        @Override
        public void onErrorCrop(final Throwable e) {
            if (e != null) {
                Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    // ----------------------------------------------------------------------
    // Lifecycles
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked before the layout is inflated, so the content is laid out in
        // portrait from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.draw_activity_draw);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            // ステータスバーの色を設定
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xff000000);

        }

        // The fragment is only created when there is no saved state. On recreation the
        // FragmentManager restores the old fragment itself, and adding another would stack two
        // fragments in the container.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final Fragment fragment = createFragment();
            // getExtras returns null when the intent has no extras, and the fragment then gets
            // null arguments.
            final Bundle args = intent.getExtras();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
            mFragment = fragment;
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * Subclasses override this to supply their own fragment. It is only called on a fresh start,
     * and the result is added to R.id.container.
     */
    protected Fragment createFragment() {
        return new BaseDrawFragment();
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 少し遅らせて全画面表示フラグを解除する
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }, 100);
    }

    /**
     * Called whenever the user interacts with the activity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Called when the current activity is being displaced by another one.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * activity が他のactivityに隠された時, finish()された時またはプロセスが削除されようとしている時
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        mCoopHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true to consume the press. A false return, or a fragment without
        // the listener, falls back to the default behaviour.
        if (mFragment instanceof OnBackPressedListener) {
            if (!((OnBackPressedListener)mFragment).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void beginTakePicture() {
        mCoopHelper.beginTakePicture();
    }

    @Override
    public void beginPickImage() {
        mCoopHelper.beginPickImage();
    }

    /**
     * The toast is routed through the fragment, so nothing is shown if the fragment does not
     * implement DrawFragmentCallback.
     */
    protected void showToast(final CharSequence msg) {
        if (mFragment instanceof DrawFragmentCallback) {
            ((DrawFragmentCallback) mFragment).showToast(msg);
        }
    }

    @Override
    public void onReturnedControlResult(final DrawEntity.ControlData data, final DrawEntity.ControlResult result) {
        final String action = data.act;
        final BaseDialogBuilder builder;
        // Each status except OK maps to a one-button dialog with its own request code. Any
        // unlisted status falls to default, which puts the numeric status into the message, for
        // example "… 418 …".
        switch (result.status) {
        case DrawEntity.STATUS_OK:
            builder = null;

            if ("new".equals(action)) {
                // ルームに入れたときだけ当たる処理は無い
            } else if ("team".equals(action)) {
                if (result.members != null) {
                    for (final DrawEntity.ControlResult.Member member : result.members) {
                    }
                }

            } else {
                // ルームからでるとき
                /* ここでは当たらない*/
            }
            break;
        case DrawEntity.STATUS_NOT_FOUND:
            //	見つかりません
            builder = SimpleDialogFragment.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelable(false)
                .setRequestCode(REQUEST_STATUS_NOT_FOUND)
                .setMessage(R.string.draw_msg_error_notFound)
                .setPositiveButtonText(android.R.string.ok);
            break;

        case DrawEntity.STATUS_CONFLICT:
            //	ロック
            builder = SimpleDialogFragment.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelable(false)
                .setRequestCode(REQUEST_STATUS_CONFLICT)
                .setMessage(R.string.draw_msg_error_conflict)
                .setPositiveButtonText(android.R.string.ok);
            break;

        case DrawEntity.STATUS_SERVICE_UNAVAILABLE:
            //	ゲーム未稼動
            builder = SimpleDialogFragment.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelable(false)
                .setRequestCode(REQUEST_STATUS_SERVICE_UNAVAILABLE)
                .setMessage(R.string.draw_msg_error_serviceUnavailable)
                .setPositiveButtonText(android.R.string.ok);
            break;

        case DrawEntity.STATUS_VERSION_NOT_SUPPORTED:
            //	バージョンエラー
            builder = SimpleDialogFragment.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelable(false)
                .setRequestCode(REQUEST_STATUS_VERSION_NOT_SUPPORTED)
                .setMessage(R.string.draw_msg_error_versionNotSupported)
                .setPositiveButtonText(android.R.string.ok);
            break;

        default:
            //	機能エラー
            builder = SimpleDialogFragment.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelable(false)
                .setRequestCode(REQUEST_STATUS_UNKNOWN)
                .setMessage(getString(R.string.draw_msg_error_unknown, result.status))
                .setPositiveButtonText(android.R.string.ok);
            break;
        }
        // builder is null only on the OK branch, so a successful result never shows a dialog.
        if (builder != null) {
            builder.show();
        }
    }

    @Override
    public void onReceivedNotifyData(final DrawEntity.NotifyData data) {
        // A null payload is ignored. Only "text", the three join-type actions and "leave" produce
        // a toast; any other action is dropped.
        if (data != null) {
            final String action = data.act;
            if ("text".equals(action)) {
                showToast(data.text);
            } else
            if ("join".equals(action)
                || "init_room".equals(action)
                || "enter_room".equals(action)) {
                // The sender is turned into a display name by getDisplayName and then formatted
                // into the joined or left message.
                final CharSequence name = getDisplayName(data.sender);
                showToast(getString(R.string.draw_msg_memberJoined, name));
            } else
            if ("leave".equals(action)) {
                final CharSequence name = getDisplayName(data.sender);
                showToast(getString(R.string.draw_msg_memberLeaved, name));
            }
        }
    }

    @Override
    public void onReceivedNotifyData(String text) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches showToast.
        if (!TextUtils.isEmpty(text)) {
            this.showToast(text);
        }
    }

    @Override
    public void onPositiveButtonClicked(final int requestCode) {
        // Only the five status request codes finish the activity. Positive clicks on dialogs with
        // other codes do nothing here.
        if (requestCode == REQUEST_STATUS_NOT_FOUND
            || requestCode == REQUEST_STATUS_CONFLICT
            || requestCode == REQUEST_STATUS_SERVICE_UNAVAILABLE
            || requestCode == REQUEST_STATUS_VERSION_NOT_SUPPORTED
            || requestCode == REQUEST_STATUS_UNKNOWN
            ) {
            finish();
        }
    }

    /**
     * The status dialogs set only a positive button, so there is nothing to handle.
     */
    @Override
    public void onNegativeButtonClicked(final int requestCode) {
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Returning this lets the anonymous CoopHelper and the dialog builders reach the activity as a
     * FragmentActivity.
     */
    public FragmentActivity getActivity() {
        return this;
    }

}
