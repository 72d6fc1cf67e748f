/*
 * Shows either one full-screen zoomable image or a swipeable pair of theme images, and offers
 * save, e-mail, transfer and secret-album actions from the menu. handleIntent chooses the source.
 * A file URI (chat, or a mode passed in by the caller) is decoded into mBitmap. A user name has
 * its photo read from the local database (profile mode). Otherwise two drawable ids are paged by
 * ThemeImagePagerAdapter (theme mode). mMode then decides which menu is inflated and how a saved
 * copy is written. Closing by back key or downward fling goes through hideImageAnimation, which
 * finishes the activity only when its fade-and-scale ends.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvetro.ss.common.GestureDetectableFrameLayout;
import com.renvetro.ss.common.ImageScaleAnimation;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/** 画像表示アクティビティ */
public class ImageViewActivity extends AppCompatActivity {
    private static final String TAG = ImageViewActivity.class.getSimpleName();

    private App mApp;
    private PhotoManager mPhotoManager;
    private GestureDetectableFrameLayout myImageFrame;
    private ImageView myImageView;
    private ViewPager myViewPager;

    /**
     * Image shown in myImageView. This activity owns it: clearBitmap recycles it on destroy, and
     * saveBitmap and the e-mail action need it non-null.
     */
    private Bitmap mBitmap;
    /**
     * File taken from the intent URI's path; the source for copyCache and the secret album save.
     * It stays null in profile and theme mode.
     */
    private File mCacheFile = null;
    /**
     * Save destination picked once by generateSaveFilePath and then reused, so a later save or
     * e-mail writes to the same file.
     */
    private File mSaveFile = null;
    /**
     * MIME type from EXTRA_MIME_TYPE; getCacheExt maps "image/png" and "image/jpeg" to a file
     * extension.
     */
    private String mCacheMimeType = null;
    private ProgressBar myProgressBar = null;

    /**
     * In chat mode, the index handed to App on transfer. In theme mode, the first pager page and
     * the only page that gets the entry animation.
     */
    private int mTouchIndex;
    /**
     * Start scale of the show and hide animations: the launch x offset divided by screen width,
     * e.g. 270 px on a 1080 px screen gives 0.25.
     */
    private float mFrom;
    /**
     * Animation pivot in pixels, read straight from the intent extras, as is mPivotY.
     */
    private int mPivotX;
    private int mPivotY;
    /**
     * Full-size scale that the entry animation ends on.
     */
    private float mTo = 1.0f;

    private String mMode;
    /**
     * mIsBuildJB caches the API level check. mIsHideAnimating stops a second exit animation from
     * starting while one is running.
     */
    private boolean mIsBuildJB, mIsHideAnimating;
    /**
     * Built in showImageAnimation on pre-Jelly Bean devices and reused by hideImageAnimation; on
     * Jelly Bean and later it is built fresh when hiding.
     */
    private ImageScaleAnimation mImageScaleAnimation;

    /**
     * Adds pinch zoom to myImageView; the fling handler reads its scale to tell whether the image
     * is zoomed.
     */
    private PhotoViewAttacher mPhotoViewAttacher;

    /**
     * Set only in theme mode; onBackPressed uses it when the single image view is hidden.
     */
    private ThemeImagePagerAdapter mPagerAdapter;

    /**
     * Identifier sent to SecretAlbumHelper for save and delete, and in the removal broadcast.
     */
    private String mTouchedFid;
    private int mTouchThemeId;

    /**
     * Extra keys read by handleIntent; EXTRA_ANIM_FROM_X is in pixels and is normalised by screen
     * width.
     */
    public static final String EXTRA_TOUCH_INDEX = "EXTRA_TOUCH_INDEX";
    public static final String EXTRA_TOUCH_FID = "EXTRA_TOUCH_FID";
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_MIME_TYPE = "EXTRA_MIME_TYPE";
    public static final String EXTRA_ANIM_FROM_X = "EXTRA_ANIM_FROM_X";
    public static final String EXTRA_ANIM_PIVOT_X = "EXTRA_ANIM_PIVOT_X";
    public static final String EXTRA_ANIM_PIVOT_Y = "EXTRA_ANIM_PIVOT_Y";

    /**
     * Drawable resource ids for the two theme pages, read only when the intent has no URI and no
     * user.
     */
    public static final String EXTRA_THEME_RESID_1 = "EXTRA_THEME_RESID_1";
    public static final String EXTRA_THEME_RESID_2 = "EXTRA_THEME_RESID_2";

    /**
     * Values of mMode. Only chat and secret get a menu. Secret mode is set only when a caller
     * passes it with a URI.
     */
    public static final String MODE_CHAT = "chat";
    public static final String MODE_PROFILE = "profile";
    public static final String MODE_THEME = "theme";
    public static final String MODE_SECRET = "secret";

    /**{@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        mPhotoManager = new PhotoManager(this);
        // The up arrow arrives as android.R.id.home, which finishes the activity without the exit
        // animation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = (App) getApplication();
        myImageFrame = findViewById(R.id.myImageFrame);
        myImageView = findViewById(R.id.myImageView);

        myViewPager = findViewById(R.id.myViewPager);
        myProgressBar = findViewById(R.id.myProgressBar);

        // Both tap listeners have empty bodies, so taps on the view or the photo do nothing.
        mPhotoViewAttacher = new PhotoViewAttacher(myImageView);
        mPhotoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
            }
        });
        mPhotoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
            }
        });

        myImageFrame.setGestureDetector(new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Closes only when the image is unzoomed (scale within float precision of 1) and
                // the fling is downward faster than 300 px/s. Otherwise the gesture falls through,
                // so a zoomed image can still be panned.
                if (Math.abs(mPhotoViewAttacher.getScale() - 1.0f) < Float.MIN_VALUE && velocityY > 300) {
                    hideImageAnimation(myImageView);
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }));

        // On pre-Jelly Bean devices the image view starts hidden; setBitmap shows it again and
        // plays the entry animation.
        mIsBuildJB = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        if (!mIsBuildJB) myImageView.setVisibility(View.GONE);

        // Runs after every view field is bound, because handleIntent writes to those views.
        handleIntent(getIntent());
    }

    /**{@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the same views; mode, animation values and image are recomputed from the new
        // intent.
        handleIntent(intent);
    }

    /**{@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**{@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**{@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Recycles the bitmap before the activity is torn down.
        clearBitmap();
        super.onDestroy();
    }

    /**{@inheritDoc} */
    public void onBackPressed() {
        // A visible image view means single-image mode; otherwise the theme pager is showing and
        // its adapter plays the exit animation.
        if (myImageView.getVisibility() == View.VISIBLE) {
            hideImageAnimation(myImageView);
        } else {
            mPagerAdapter.doHideAnimation();
        }
    }

    /**
     * インテントデータからの情報を元に処理を行います.
     *
     * @param intent インテント
     */
    protected void handleIntent(Intent intent) {
        if (null == intent) return;

        // Screen width from App, used only to normalise the launch x offset.
        final int scrWidth = mApp.getScreenSize().x;
        Uri uri = intent.getData();
        this.mCacheMimeType = intent.getStringExtra(EXTRA_MIME_TYPE);

        // The float cast keeps the fraction: 540 / 1080 gives 0.5, while integer division would
        // give 0.
        this.mFrom = (float) intent.getIntExtra(EXTRA_ANIM_FROM_X, 0) / scrWidth;
        this.mPivotX = intent.getIntExtra(EXTRA_ANIM_PIVOT_X, 0);
        this.mPivotY = intent.getIntExtra(EXTRA_ANIM_PIVOT_Y, 0);
        this.mMode = intent.getStringExtra(EXTRA_MODE);
        this.mTouchedFid = intent.getStringExtra(EXTRA_TOUCH_FID);
        final String username = intent.getStringExtra(App.EXTRA_USER);

        // A mode passed by the caller (such as secret) is kept. Without one, the mode falls back
        // to chat and the touch index is read.
        if (null != uri) { //チャット画像またはmediaUri指定が在る場合
            if (TextUtils.isEmpty(mMode)) {
                this.mTouchIndex = intent.getIntExtra(EXTRA_TOUCH_INDEX, 0);
                this.mMode = MODE_CHAT;
            }

            myViewPager.setVisibility(View.GONE);
            myImageView.setVisibility(View.VISIBLE);

            FileInputStream fis = null;
            try {
                // Treats the URI's path as a local file path, so the URI is expected to point at a
                // file on disk.
                mCacheFile = new File(uri.getPath());
                fis = new FileInputStream(mCacheFile);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;

                // decodeStream returns null for undecodable data; then nothing is set and the
                // image view stays empty.
                Bitmap orig = BitmapFactory.decodeStream(fis, null, options);
                if (null != orig) {
                    // Applies the EXIF rotation in degrees by redrawing the bitmap through a
                    // rotation matrix with filtering on.
                    int orientation = CtxUtil.getExifRotation(getApplicationContext(), uri);
                    if (0 != orientation) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        orig = Bitmap.createBitmap(orig, 0, 0,
                            orig.getWidth(), orig.getHeight(), matrix, true);
                    }
                    setBitmap(orig);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            //プロフィール画像指定が在る場合
        } else if (!TextUtils.isEmpty(intent.getStringExtra(App.EXTRA_USER))) {
            mMode = MODE_PROFILE;

            myViewPager.setVisibility(View.GONE);
            myImageView.setVisibility(View.VISIBLE);

            App context = (App) getApplication();
            long aId = context.getAID();
            DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The photo is loaded only when the first lookup returns a record; otherwise no bitmap
            // is set.
            if (null != DbPerson.findWoPhotoByUser(db, aId, username)) {
                Bitmap photo = DbPerson.findPhoto2ByUser(db, aId, username);
                setBitmap(photo);
            }

            //テーマ画像の場合
        } else {
            // Theme branch: the fallback when there is neither a URI nor a user; missing resource
            // extras default to 0.
            mMode = MODE_THEME;

            int res1 = intent.getIntExtra(EXTRA_THEME_RESID_1, 0);
            int res2 = intent.getIntExtra(EXTRA_THEME_RESID_2, 0);

            // List order fixes page positions: res1 is page 0 and res2 is page 1.
            List<Integer> list = new ArrayList<Integer>();
            list.add(res1);
            list.add(res2);

            this.mTouchIndex = intent.getIntExtra(EXTRA_TOUCH_INDEX, 0);

            myViewPager.setVisibility(View.VISIBLE);
            myImageView.setVisibility(View.GONE);

            mPagerAdapter = new ThemeImagePagerAdapter(this, list);
            myViewPager.setAdapter(mPagerAdapter);

            // Called after setAdapter so the index refers to existing pages.
            myViewPager.setCurrentItem(mTouchIndex);
        }
    }

    /**
     * 表示する画像を設定します.
     *
     * @param bitmap 表示する画像
     */
    private void setBitmap(Bitmap bitmap) {
        // Keeps the reference for saving and recycling. On Jelly Bean and later no entry animation
        // runs here.
        mBitmap = bitmap;
        myImageView.setImageBitmap(bitmap);
        myImageView.setVisibility(View.VISIBLE);

        if (!mIsBuildJB) showImageAnimation(myImageView);
    }

    private void clearBitmap() {
        if (null != mBitmap) {
            // Checks isRecycled first so the same bitmap is not recycled twice; the drawable is
            // then cleared so the view stops drawing it.
            if (!mBitmap.isRecycled()) mBitmap.recycle();
            mBitmap = null;
        }
        myImageView.setVisibility(View.GONE);
        myImageView.setImageDrawable(null);
    }

    /**
     * Deletes the source file if it is still there and forgets its MIME type.
     */
    private void clearCache() {
        if (null != mCacheFile) {
            if (mCacheFile.exists()) mCacheFile.delete();
            mCacheFile = null;
        }
        mCacheMimeType = null;
    }

    /**
     * Profile mode always yields ".png". In other modes the extension comes from the MIME type
     * only while the source file exists; any other case gives "", and the saved name then has no
     * extension.
     */
    private String getCacheExt() {
        if (MODE_PROFILE.equals(mMode)) {
            return ".png";
        }

        if (null != mCacheFile) {
            if (mCacheFile.exists()) {
                if ("image/png".equalsIgnoreCase(mCacheMimeType)) {
                    return ".png";
                } else if ("image/jpeg".equalsIgnoreCase(mCacheMimeType)) {
                    return ".jpg";
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * @param dst コピー先のファイル
     * @return true:success, false:fail
     */
    private boolean copyCache(File dst) {
        // Copies the source file byte for byte through FileChannel.transferTo. Returns true only
        // when the bytes moved equal the source size. It is false when there is no source file or
        // on any I/O error.
        if (null != mCacheFile) {
            if (mCacheFile.exists()) {
                File parentDir = dst.getParentFile();
                FileInputStream fis = null;
                FileOutputStream fos = null;
                FileChannel fin = null, fout = null;
                try {
                    fis = new FileInputStream(mCacheFile);
                    fin = fis.getChannel();
                    // Creates any missing parent folders and an empty file. The stream below opens
                    // with append false, so an existing file is overwritten.
                    if (!dst.exists()) {
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        dst.createNewFile();
                    }
                    if (dst.exists()) {
                        fos = new FileOutputStream(dst, false);
                        fout = fos.getChannel();
                        long size = fin.size();
                        long pos = 0;
                        // transferTo may move fewer bytes than asked, so it is called in a loop.
                        // E.g. for a 10 000-byte file it might return 8 192 and then 1 808,
                        // leaving pos at 10 000. A return of 0 ends the loop, so a stalled
                        // transfer cannot spin forever.
                        while (pos < size) {
                            long ret = fin.transferTo(pos, size, fout);
                            if (ret <= 0)
                                break;
                            pos += ret;
                        }
                        if (pos == size) {
                            return true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    // Each close has its own try, so a failing close does not stop the rest from
                    // being closed.
                    if (null != fout) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != fin) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != fis) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Bitmapを保存.
     *
     * @param dst 保存先のファイル
     * @return true:success, false:fail
     */
    private boolean saveBitmap(File dst) {
        // Writes mBitmap as JPEG at quality 100, replacing any existing file. The result is
        // compress's own success flag. Callers must make sure mBitmap is set.
        FileOutputStream fos = null;
        try {
            File parentDir = dst.getParentFile();
            if (!dst.exists()) {
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                dst.createNewFile();
            }
            if (dst.exists()) {
                fos = new FileOutputStream(dst);
                boolean compressed = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                return compressed;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 画像表示アニメーション
     *
     * @param display ImageView
     */
    private void showImageAnimation(ImageView display) {
        // AnimationSet(false) lets each child keep its own interpolator. Over 400 ms the view
        // fades from 0.1 to fully opaque and scales from mFrom to mTo around the pivot.
        AnimationSet animations = new AnimationSet(false);
        animations.addAnimation(new AlphaAnimation(0.1f, 1));
        mImageScaleAnimation = new ImageScaleAnimation(mFrom, mTo, mFrom, mTo, mPivotX, mPivotY);
        animations.addAnimation(mImageScaleAnimation);
        animations.setDuration(400);
        display.startAnimation(animations);
    }

    /**
     * 画像非表示アニメーション
     *
     * @param display ImageView
     */
    private void hideImageAnimation(ImageView display) {
        // Ignores repeat requests from back presses or flings while the exit animation is running.
        if (mIsHideAnimating) return;

        AnimationSet animations = new AnimationSet(false);
        animations.addAnimation(new AlphaAnimation(1, 0.1f));
        // On Jelly Bean and later no entry animation ran, so a scale animation is built here. On
        // older devices the one from showImageAnimation is reused. In both cases setReverse is
        // applied before it is added.
        if (mIsBuildJB) {
            mImageScaleAnimation = new ImageScaleAnimation(mFrom, mTo, mFrom, mTo, mPivotX, mPivotY);

        }
        mImageScaleAnimation.setReverse();
        animations.addAnimation(mImageScaleAnimation);
        animations.setDuration(400);
        // finish is called only in onAnimationEnd, so the activity stays until the fade and scale
        // have played. The flag is raised when the animation starts.
        animations.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsHideAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsHideAnimating = false;
                finish();
            }
        });
        display.startAnimation(animations);
    }

    /**{@inheritDoc} **/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only chat and secret modes inflate a menu. Returning true still shows an empty options
        // menu in other modes.
        if (MODE_CHAT.equals(mMode)) {
            getMenuInflater().inflate(R.menu.imageview_activity, menu);
        } else if (MODE_SECRET.equals(mMode)) {
            getMenuInflater().inflate(R.menu.imageview_activity_secret, menu);
        }
        return true;
    }

    /**{@inheritDoc} **/
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save_to_gallery) {
            // PhotoManager runs the save only after storage access is granted.
            mPhotoManager.requestStorageAccess(new Runnable() {
                @Override
                public void run() {
                    savePhoto();
                }
            });

        } else if (id == R.id.action_attach_on_email) {
            mPhotoManager.requestStorageAccess(new Runnable() {
                @Override
                public void run() {
                    // E-mail needs both the source file and a decoded bitmap, because the
                    // attachment is re-encoded from mBitmap.
                    if (mCacheFile.exists() && null != mBitmap) {
                        attachOnEmail();
                    }
                }
            });

        } else if (id == R.id.action_transfer) {
            // Stores the touch index on App and closes this screen, so whichever screen reads it
            // from App can perform the transfer.
            mApp.setChatTransferTouchIndex(mTouchIndex);
            finish();

        } else if (id == R.id.action_secret_album) {
            // The progress bar stays visible until the helper's callback. There each status maps
            // to a toast, and NOT_PREMIUM instead shows a dialog whose purchase button opens
            // AboutPremiumServiceActivity.
            if (myProgressBar != null) {
                myProgressBar.setVisibility(View.VISIBLE);
            }

            new SecretAlbumHelper(this, null).executeSecretAlbumSave(mTouchedFid,
                    mCacheFile,
                    mCacheMimeType,
                    new SecretAlbumHelper.SecretAlbumCallBack() {
                        @Override
                        public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                            if (myProgressBar != null) {
                                myProgressBar.setVisibility(View.GONE);
                            }
                            if (status == SecretAlbumHelper.STATUS.NOT_PREMIUM) {
                                createPremiumStatusErrorDialog(ImageViewActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getApplicationContext(), AboutPremiumServiceActivity.class);
                                        startActivity(intent);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                            } else if (status == SecretAlbumHelper.STATUS.NETWORK_ERROR) {
                                Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SERVER_ERROR) {
                                Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.DUPLICATE_ERROR) {
                                Toast.makeText(mApp, R.string.msg_err_duplicate_secret_data, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.FILE_NOT_FOUND) {
                                Toast.makeText(mApp, R.string.msg_err_file_not_found, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.FAILED_ERROR) {
                                Toast.makeText(mApp, R.string.msg_err_failedToSave, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SUCCESS) {
                                Toast.makeText(mApp, R.string.msg_info_saved, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        } else if (id == R.id.action_delete_secret_album) {
            if (myProgressBar != null) {
                myProgressBar.setVisibility(View.VISIBLE);
            }

            // On SUCCESS the removed id is broadcast locally with ACTION_UPDATE_SECRET_ALBUM, and
            // the activity finishes without the exit animation.
            new SecretAlbumHelper(this, null).executeSecretAlbumDelete(mTouchedFid,
                    new SecretAlbumHelper.SecretAlbumCallBack() {
                        @Override
                        public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                            if (myProgressBar != null) {
                                myProgressBar.setVisibility(View.GONE);
                            }
                            if (status == SecretAlbumHelper.STATUS.NETWORK_ERROR) {
                                Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SERVER_ERROR) {
                                Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.NOT_PREMIUM) {
                                createPremiumStatusErrorDialog(ImageViewActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getApplicationContext(), AboutPremiumServiceActivity.class);
                                        startActivity(intent);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                            } else if (status == SecretAlbumHelper.STATUS.FAILED_ERROR) {
                                Toast.makeText(mApp, R.string.msg_err_failed_delete, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SUCCESS) {
                                Toast.makeText(mApp, R.string.com_deleted, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(App.ACTION_UPDATE_SECRET_ALBUM);
                                intent.putExtra(Intents.INTENT_KEY_SECRET_ALBUM_REMOVED_FID, mTouchedFid);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                finish();
                            }
                        }
                    });

        } else if (id == android.R.id.home) {
            finish();
        }
        // Every item, handled or not, also goes through the superclass handler, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The name is the current time in milliseconds plus getCacheExt's extension. It is computed
     * once and cached, so save and e-mail in one session share a path.
     */
    private File generateSaveFilePath() {
        if (mSaveFile == null) {
            File dir = App.getImageDirectory(mApp);
            String fname = String.valueOf(System.currentTimeMillis());
            String ext = getCacheExt();
            mSaveFile = new File(dir, fname + ext);
        }
        return mSaveFile;
    }

    private void savePhoto() {
        File dst = generateSaveFilePath();

        // プロフィール画像の保存に失敗した場合もキャッシュのコピーを試みる
        boolean isSave = MODE_PROFILE.equals(mMode) && saveBitmap(dst);
        if (!isSave) {
            isSave = copyCache(dst);
        }

        if (isSave) {
            /* メディアスキャン通知 */
            Log.d(TAG, "Scan　Start　|　 path:" + dst.toString());
            // Asks the media scanner to index the new file so gallery apps can list it; the
            // completion callback only logs.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{dst.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "Scan　Completed　|　 path:" + path + ", uri:" + uri);
                        }
                    });

            Toast.makeText(getApplicationContext(),
                    R.string.msg_info_saved, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_err_failedToSave, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-encodes mBitmap as JPEG to the shared save path and shares it through a chooser. Nothing
     * happens if the write fails.
     */
    private void attachOnEmail() {
        File dst = generateSaveFilePath();

        if (saveBitmap(dst)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:"));

            Uri uri = Uri.fromFile(new File(String.valueOf(dst)));

            // FileProvider turns the file into a content URI that other apps can read. The
            // authority string must match the provider declared in the app manifest.
            uri = FileProvider.getUriForFile(this, "com.renvetro.ss.teamnote_chatt.FileProvider", generateSaveFilePath());

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type is worked out from the content URI, which carries the saved file's
            // extension.
            intent.setType(CtxUtil.getMimeType(getApplicationContext(), uri));
            startActivity(Intent.createChooser(intent, getString(R.string.com_sendEmail)));
        }
    }

    /**
     * Builds the dialog but does not show it; callers call show. Cancelling, e.g. with back, hides
     * the progress bar before dismissing, while the two buttons only run the given listeners.
     */
    public CustomAlertDialog createPremiumStatusErrorDialog(Activity activity,
                                                      DialogInterface.OnClickListener purchaseListener,
                                                      DialogInterface.OnClickListener cancelListener) {
        return new CustomAlertDialog.Builder(activity)
                .setMessage(R.string.msg_err_not_premium_member)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (myProgressBar != null) {
                            myProgressBar.setVisibility(View.GONE);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setPositiveButton(R.string.com_purchase, purchaseListener)
                .create();
    }

    /**
     * Pages each drawable id in the list as one full-screen image. It remembers the current page
     * so doHideAnimation can animate it out.
     */
    private class ThemeImagePagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private List<Integer> mList;
        /**
         * Set by setPrimaryItem, so it is null until the ViewPager first reports its current page.
         */
        private FrameLayout mPrimaryLayout;

        public ThemeImagePagerAdapter(Context context, List<Integer> data) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mList = data;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with a null parent and added to the container by hand; the layout itself is
            // the page key returned to the ViewPager.
            FrameLayout layout = (FrameLayout)mInflater.inflate(R.layout.page_item_theme, null);
            ImageView image = (ImageView)layout.findViewById(R.id.myThemeImage);
            image.setImageResource(mList.get(position));

            // Only the page that was touched plays the entry animation, and only on pre-Jelly Bean
            // devices.
            if (position == mTouchIndex) {
                if (!mIsBuildJB) showImageAnimation(image);
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mPrimaryLayout = (FrameLayout)object;
            super.setPrimaryItem(container, position, object);
        }

        public void doHideAnimation() {
            // Animates the image of the page currently showing, which hideImageAnimation then
            // finishes on.
            ImageView image = (ImageView)mPrimaryLayout.findViewById(R.id.myThemeImage);
            hideImageAnimation(image);
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager rebuild every page whenever the adapter reports a
            // change.
            return PagerAdapter.POSITION_NONE;
        }

        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, so identity comparison is enough.
            return view == (FrameLayout)object;
        }

        public int getCount() {
            // With the list built in handleIntent this is always 2.
            return mList.size();
        }


    }

}
