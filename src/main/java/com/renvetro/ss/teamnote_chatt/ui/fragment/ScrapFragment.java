/*
 * Shows scrapbook items in a four-column grid fed block by block from SqLiteLoader, and lets the
 * user preview, delete, share or edit selected items; when opened from SecretAlbumActivity it
 * instead uploads the selection into the secret album. Grid taps go through the adapter listener,
 * which toggles selection and updates the footer badges; footer buttons then act on
 * adapter.getMultipleScrap(). Sharing runs myShareClicked, then onItemClick and loaderInit, which
 * starts one ScrapLoader per selected item; onLoadFinished gathers their files in
 * shareSelectFileList and acts once the last one has arrived. The album save chains
 * doSaveFtAlbums, downloadMedia and saveAlbum one item at a time. Loader id 0 is shared between
 * the grid's SqLiteLoader and the single-item image loaders, and the fragment arguments bundle is
 * reused as loader args and intent extras.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.painter.PainterActivity;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.AboutPremiumServiceActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ContactSelectActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ScrapBookActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ScrapPreviewActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SecretAlbumActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapFileInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.ScrapLoader;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.SqLiteLoader;
import com.renvetro.ss.teamnote_chatt.ui.adapter.ScrapAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.MediaManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.ScrapHelper;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;
import com.renvetro.ss.teamnote_chatt.util.ShareHelper;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import library.draw.CoopHelper;
import library.multiselector.common.AnimationHelper;
import library.multiselector.ui.view.HeaderFooterGridView;
import library.socialshare.dialog.ShareSelectDialogFragment;

public class ScrapFragment extends BaseFragment implements View.OnClickListener,
        ShareSelectDialogFragment.Listener, ScrapLoader.ScrapLoaderCallBacks,
        ISimpleDialogListener {

    private HeaderFooterGridView myGridView;
    /**
     * Backing list handed to the adapter at creation; adapter add and clear calls change the items
     * shown.
     */
    private ArrayList<ScrapInfo> scrapInfos;
    private ScrapAdapter adapter;
    private ImageButton myShare;
    private ImageButton myPainter;
    private ImageButton myDraw;
    private ImageButton myTrashBox;
    private ViewGroup myScrapbookFooter;
    private ViewGroup mySaveLayout;
    private Button mySave;
    private ProgressBar myProgressBar;
    /**
     * Set only when the host is a ScrapBookActivity; the horizontal progress helpers skip their
     * work while it is null or the activity is finishing.
     */
    private ScrapBookActivity mActivity;
    /**
     * Changed by the host through setEditMode; gates the share, painter, draw and trash actions
     * and, outside secret-album mode, whether a grid tap selects or opens.
     */
    boolean editMode = false;
    private App mApp;
    private TextView myShareCount;
    private TextView myTrashCount;
    private TextView mySaveCount;
    private TextView myNodata;
    private ProgressDialog mProgressDialog;
    /**
     * Fragment arguments; doRefresh writes paging keys into it before using it as SqLiteLoader
     * args, and it is copied into the painter, draw and preview intents.
     */
    private Bundle bundle;
    /**
     * Files waiting for the local-save confirmation dialog; read when that dialog's positive
     * button reports REQUEST_SAVE.
     */
    private ArrayList<ScrapFileInfo> saveLists;
    private CoopHelper mCoopHelper;
    private MediaManager mMediaManager;
    /**
     * True when the arguments name SecretAlbumActivity in App.EXTRA_FROM; shows the save bar and
     * lets taps select items without edit mode.
     */
    private boolean isPremiumScrap = false;
    /**
     * Blocks a second next-block load while one is in flight; onScroll sets it and the SQLite
     * loader callback clears it.
     */
    private boolean isRefreshing = false;
    /**
     * Set when any item of the current album save run reports FILE_NOT_FOUND; picks the
     * partial-failure toast at the end of the run.
     */
    private boolean isPartialSaveError = false;
    /**
     * Created lazily for an album save run and set back to null when hidden, so the next run
     * builds a fresh dialog with its own maximum.
     */
    private ProgressDialog mHorizontalProgressDialog;

    /**
     * Bundle keys shared by getLoaderBundle, the loader callbacks and the preview intents.
     */
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_URI = "uri";
    public static final String KEY_SCRAPINFO = "ScrapInfo";
    private static final String KEY_TID = "tid";
    private static final String KEY_LOADER_SIZE = "LoadSize";
    private static final String KEY_DIALOG_ITEM = "DialogItem";

    /**
     * Request codes: PREVIEW is for startActivityForResult and handled in onActivityResult, SAVE
     * and DELETE are confirmation-dialog targets, SHARE is the share picker and SEND the contact
     * picker.
     */
    private static final int REQUEST_PREVIEW = 1;
    private static final int REQUEST_SAVE = 156;
    private static final int REQUEST_DELETE = 155;
    private static final int REQUEST_SHARE = 140;
    private static final int REQUEST_SEND = 158;
    /**
     * Paging trigger: the next block is asked for when the last visible position reaches one block
     * of 60 minus PRE_POSITION, so the first trigger is 60 - 15 = 45, matching NEXT_LOAD_COUNT.
     */
    private static final int PRE_POSITION = 15;
    private static final int NEXT_LOAD_COUNT = 45;

    /**
     * One slot per selected item, indexed by loader id; loaderInit fills it with empty
     * placeholders and getSelectFileList swaps in each result as it arrives.
     */
    private ArrayList<ScrapFileInfo> shareSelectFileList = new ArrayList<ScrapFileInfo>();
    /**
     * Visible-position threshold for the next block; 0 switches paging off after an empty block.
     */
    private int mNextLoadPosition = NEXT_LOAD_COUNT;

    /**
     * Reports a download outcome; downloadMedia invokes it from onPostExecute on the main thread,
     * or directly when no network is available.
     */
    public interface Callback {
        void onExecuteFinish(STATUS status);
    }

    /**
     * 更新結果
     */
    public enum STATUS {
        /** ネットワーク */
        NETWORK_ERROR,
        /** サーバー */
        SERVER_ERROR,
        /** 重複あり */
        DUPULICATE_ERROR,
        /** ファイルNotFound */
        FILE_NOT_FOUND,
        /** キャンセル */
        CANCEL,
        /** 成功 */
        SUCCESS
    };

    /**
     * Caches the host activity and the App object before any view is created.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host of another type leaves mActivity null.
        if (activity instanceof ScrapBookActivity) {
            mActivity = (ScrapBookActivity) activity;
        }
        // App supplies the credentials, network status and toast context used throughout.
        mApp = (App) getActivity().getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One spinner dialog is created here and reused by showProgressDialog and
        // hideProgressDialog for the whole fragment life.
        mProgressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without arguments no load is started, and the grid stays empty.
        bundle = getArguments();
        if (bundle != null
                && SecretAlbumActivity.class.getSimpleName().equals(
                        bundle.getString(App.EXTRA_FROM))) {
            isPremiumScrap = true;
        }
        scrapInfos = new ArrayList<ScrapInfo>();
        View view = inflater.inflate(R.layout.fragment_scrapbook, container,
                false);
        // The adapter has to exist before doRefresh, which reads its current item count into the
        // loader args.
        adapter = new ScrapAdapter(getActivity(), R.id.myGridView, scrapInfos, isPremiumScrap);
        myProgressBar = (ProgressBar) view.findViewById(R.id.myProgressBar);

        if (bundle != null) {
            // First full reload (next_block false), which also shows the central progress bar.
            doRefresh(false);
        }

        bindView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // CoopHelper handles the crop for the draw button: loaderCallbackDraw calls beginCrop,
        // onActivityResult forwards results to it, and onEndCrop then launches DrawActivity.
        mCoopHelper = new CoopHelper(getActivity()) {
            @Override
            public void onBeginCrop(Crop crop) {
                // Aspect height is 600 * 100 / 480 + 0.5 = 125.5, cast to 125, so the crop frame
                // is 100:125 (4:5) and at most 480 by 600 pixels.
                crop.withAspect(
                        100,
                        (int) (600.0F * 100.0 / 480.0F + 0.5))
                        .withMaxSize((int) 480.0F,
                                (int) 600.0F);
            }

            @Override
            public void onEndCrop(Bitmap output, String filePath) {
                // The cropped file path goes to DrawActivity along with the fragment arguments.
                Intent intent = new Intent(getActivity(), DrawActivity.class);
                intent.putExtra("path", filePath);
                intent.putExtras(ScrapFragment.this.bundle);
                ScrapFragment.this.startActivity(intent);
            }

            @Override
            public void onErrorCrop(Throwable e) {
                // A null throwable shows nothing.
                if (e != null) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        mMediaManager = new MediaManager(getActivity());
    }

    /**
     * Looks up the footer and save-bar views, sizes the grid cells once the grid is measured, and
     * wires the scroll paging and click handlers.
     */
    private void bindView(View view) {
        myScrapbookFooter = (ViewGroup) view.findViewById(R.id.myScrapbookFooter);
        mySaveLayout = (ViewGroup) view.findViewById(R.id.mySaveLayout);
        mySave = (Button) view.findViewById(R.id.mySave);
        mySaveCount = (TextView) view.findViewById(R.id.mySaveCount);
        myNodata = (TextView) view.findViewById(R.id.myNodata);

        // The save bar belongs to the secret-album mode only.
        if (isPremiumScrap) {
            mySaveLayout.setVisibility(View.VISIBLE);
        } else {
            mySaveLayout.setVisibility(View.GONE);
        }

        myShare = ((ImageButton) myScrapbookFooter.findViewById(R.id.myShare));
        myPainter = ((ImageButton) myScrapbookFooter
                .findViewById(R.id.myPainter));
        myDraw = ((ImageButton) myScrapbookFooter.findViewById(R.id.myDraw));
        myTrashBox = ((ImageButton) myScrapbookFooter
                .findViewById(R.id.myTrashBox));
        myShareCount = ((TextView) myScrapbookFooter
                .findViewById(R.id.myShareCount));
        myTrashCount = ((TextView) myScrapbookFooter
                .findViewById(R.id.myTrashCount));
        myGridView = (HeaderFooterGridView) view.findViewById(R.id.myGridView);

        // The grid width is unknown until layout, so cell size is worked out in the first pre-draw
        // pass; the listener removes itself so it runs once.
        myGridView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        myGridView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        // Four columns: a 1080 px grid with 8 px spacing gives 1080 / 4 - 8 = 262
                        // px square cells.
                        int width = (myGridView.getWidth() / 4)
                                - getResources().getDimensionPixelOffset(
                                        R.dimen.grid_space_horizontal);
                        adapter.setContentWidth(width);
                        adapter.setContentHeight(width);

                        // Tap and limit listeners are attached here, so taps are only routed after
                        // this first draw.
                        adapter.setLimitListener(limitListener);
                        adapter.setListener(listener);
                        // Returning false cancels this frame so the grid draws again with the new
                        // cell size.
                        return false;
                    }
                });

        myGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Fires when the bottom visible position reaches the threshold; for example with
                // the threshold at 45, first 30 and 16 visible, 46 is not below 45, so a load
                // starts if the count is a whole number of blocks.
                if (mNextLoadPosition > 0
                        && mNextLoadPosition <= (firstVisibleItem + visibleItemCount)
                        && !isRefreshing) {
                    // 読み込み単位(60件)ちょうどの時だけ次のブロックを読み込む
                    if ((adapter.getCount() % 60) == 0) {
                        // Set before the load so later scroll events in the same pass do not start
                        // another.
                        isRefreshing = true;
                        doRefresh(true);
                    }
                }
            }
        });

        myGridView.setAdapter(adapter);

        myShare.setOnClickListener(this);
        myDraw.setOnClickListener(this);
        myPainter.setOnClickListener(this);
        myTrashBox.setOnClickListener(this);
        mySave.setOnClickListener(this);

        // Consumes every touch on the footer so taps on it do not reach the grid underneath.
        myScrapbookFooter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Shows a positive count on the badge and enables the optional button; a zero count hides the
     * badge and disables the button but leaves the badge text as it was.
     */
    private void addCount(Button v, TextView tv, int count) {
        if (count > 0) {
            if (v != null) {
                v.setEnabled(true);
            }

            tv.setText(String.valueOf(count));
            tv.setVisibility(View.VISIBLE);

            final Animation anim = AnimationUtils.loadAnimation(getActivity()
                    .getApplicationContext(), R.anim.scale_up);
            final Animation anim2 = AnimationUtils.loadAnimation(getActivity()
                    .getApplicationContext(), R.anim.scale_up);

            // The second copy of the scale animation is started when the first one ends.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    anim2.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            tv.startAnimation(anim);
        } else {
            if (v != null) {
                v.setEnabled(false);
            }
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the shown item count and the block flag to SqLiteLoader through the shared arguments
     * bundle; the result arrives in sqlLoader.onLoadFinished.
     */
    private void doRefresh(boolean bNextBlock) {
        // 現在の表示数をわたす
        bundle.putInt("current_disp_count", adapter.getCount());
        bundle.putBoolean("next_block", bNextBlock);
        LoaderManager loderManager = getActivity().getSupportLoaderManager();
        Loader loader = loderManager.getLoader(0);
        // Loader id 0 may already exist, as the grid loader or as an image loader from
        // loaderImage; restartLoader replaces it with a new SqLiteLoader built by sqlLoader.
        if (loader != null) {
            loderManager.restartLoader(0, bundle, sqlLoader);
            // Next-block loads happen while scrolling, so they do not show the central progress
            // bar.
            if (!bNextBlock) {
                myProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            loderManager.initLoader(0, bundle, sqlLoader);
            if (!bNextBlock) {
                myProgressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Painter and draw need exactly one selected JPEG, PNG or GIF; share and trash act on the
        // whole selection; save uploads it to the secret album.
        switch (v.getId()) {
        case R.id.myShare:
            if (editMode) {
                // controlButton blocks repeated taps on the footer button for two seconds.
                controlButton(v);
                myShareClicked();
            }
            break;

        case R.id.myPainter:
            controlButton(v);
            ArrayList<ScrapInfo> painterInfo = adapter.getMultipleScrap();
            if (editMode) {
                if (painterInfo.size() == 1) {
                    ScrapInfo info = painterInfo.get(0);
                    if (info == null) {
                        return;
                    }
                    String type = info.getType();

                    if (type.equals("image/jpeg") || type.equals("image/png")
                            || type.equals("image/gif")) {
                        type = info.getType();
                        // Downloads the item through a ScrapLoader, then loaderCallbackPaint opens
                        // it in PainterActivity.
                        loaderImage(info, loaderCallbackPaint);
                    }
                }
            }
            break;
        case R.id.myDraw:
            controlButton(v);
            ArrayList<ScrapInfo> drawInfo = adapter.getMultipleScrap();
            if (editMode) {
                if (drawInfo.size() == 1) {
                    ScrapInfo info = drawInfo.get(0);
                    if (info == null) {
                        return;
                    }
                    String type = info.getType();

                    if (type.equals("image/jpeg") || type.equals("image/png")
                            || type.equals("image/gif")) {
                        type = info.getType();
                        // Downloads the item, then loaderCallbackDraw starts the crop step.
                        loaderImage(info, loaderCallbackDraw);
                    }
                }
            }
            break;
        case R.id.myTrashBox:
            ArrayList<ScrapInfo> trashInfo = adapter.getMultipleScrap();
            if (editMode) {
                if (adapter != null) {
                    if (trashInfo.size() > 0) {
                        // The positive answer arrives in onPositiveButtonClicked with
                        // REQUEST_DELETE.
                        SimpleDialogFragment
                                .createBuilder(mActivity, getFragmentManager())
                                .setTargetFragment(this, REQUEST_DELETE)
                                .setMessage(
                                        getString(R.string.msg_confrim_image_delete))
                                .setPositiveButtonText(android.R.string.ok)
                                .setNegativeButtonText(android.R.string.cancel)
                                .show();
                    }

                }
            }
            break;
        case R.id.mySave:
            if (adapter.getMultipleScrap().size() == 0) {
                Toast.makeText(mApp, R.string.msg_err_noSelection,
                        Toast.LENGTH_SHORT).show();
                // With nothing selected the button stays enabled and no premium check is made.
                mySave.setEnabled(true);
                return;
            }
            // 追加機能のチェック
            PremiumHelper helper = new PremiumHelper(mActivity, myProgressBar);
            // The outcome of PremiumHelper decides whether the upload starts; every non-success
            // branch leaves the save button enabled.
            helper.executePremiumCheck(new PremiumHelper.PremiumStateCallBack() {

                @Override
                public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status,
                        PremiumStatusInfo premiumInfo) {
                    if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
                        // FT保存処理
                        mySave.setEnabled(false);
                        isPartialSaveError = false;
                        // Starts the item-by-item upload chain at the first selected item.
                        doSaveFtAlbums(0);
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {
                        // Alertダイアログ表示
                        mySave.setEnabled(true);
                        // The purchase button opens AboutPremiumServiceActivity; cancelling just
                        // re-enables the save button.
                        createPremiumStatusErrorDialog(mActivity,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        mySave.setEnabled(true);
                                        // 購入画面へ遷移
                                        Intent intent = new Intent(
                                                mActivity
                                                        .getApplicationContext(),
                                                AboutPremiumServiceActivity.class);
                                        startActivity(intent);
                                    }
                                }, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        mySave.setEnabled(true);
                                    }
                                }).show();
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SERVER_ERROR) {
                        Toast.makeText(mApp, R.string.msg_err_server_error,
                                Toast.LENGTH_SHORT).show();
                        mySave.setEnabled(true);
                    } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR) {
                        Toast.makeText(mApp, R.string.msg_networkDisconnected,
                                Toast.LENGTH_SHORT).show();
                        mySave.setEnabled(true);
                    }
                }
            });
            break;
        default:
            break;
        }
    }

    /**
     * FTアルバム保存
     */
    private void doSaveFtAlbums(final int position) {
        int size = adapter.getMultipleScrap().size();
        if (size <= position) {
            // End of run: shows the last progress value, reports full or partial success and
            // clears the selection.
            updateHorizontalProgress(position);
            if (isPartialSaveError) {
                Toast.makeText(mApp,
                        R.string.msg_err_partial_file_not_found_not_saved,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mApp, R.string.msg_info_saved,
                        Toast.LENGTH_SHORT).show();
            }
            adapter.clearSelect();
            addCount(mySave, mySaveCount, adapter.getMultipleScrap().size());
            mySave.setEnabled(true);
            // Hidden after 500 ms so the completed bar stays visible briefly.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideHorizontalProgressDialog();
                }
            }, 500);
            // 追加されたファイル個数付きローカルブロードキャスト送信
            Intent broadcastIntent = new Intent(App.ACTION_UPDATE_SECRET_ALBUM);
            int fidCount = 0;
            // addCount hid the badge for the cleared selection without changing its text, so it
            // still holds the size of the saved selection, for example "3" after saving three
            // items; an empty badge sends 0.
            if(!TextUtils.isEmpty(mySaveCount.getText())) {
                fidCount = Integer.valueOf(mySaveCount.getText().toString());
            }
            broadcastIntent.putExtra(Intents.INTENT_KEY_SECRET_ALBUM_ADDED_FID_COUNT,
                    fidCount);
            // Lets the secret album screen refresh and learn how many files were added.
            LocalBroadcastManager.getInstance(mApp).sendBroadcast(broadcastIntent);
        } else {
            // The first item opens the dialog with the selection size as its maximum; later items
            // move the bar to the current position.
            if (mHorizontalProgressDialog != null
                    && mHorizontalProgressDialog.isShowing()) {
                updateHorizontalProgress(position);
            } else {
                showHorizontalProgressDialog(size);
            }
            final ScrapInfo scrapInfo = adapter.getMultipleScrap().get(position);
            if (scrapInfo.getType().startsWith("image/")) {
                // The cache file is named from the tid, so an item already downloaded is found
                // again and reused.
                final File file = getImageCacheFile(scrapInfo.getTid());
                if (file != null) {
                    downloadImage(scrapInfo.getTid(), new Callback() {

                        @Override
                        public void onExecuteFinish(STATUS status) {
                            if (status == STATUS.SUCCESS) {
                                // A downloaded file and a file already in the cache are both
                                // uploaded the same way.
                                saveAlbum(scrapInfo.getTid(),
                                        file, scrapInfo.getType(), position);
                            } else if (status == STATUS.DUPULICATE_ERROR) {
                                saveAlbum(scrapInfo.getTid(),
                                        file, scrapInfo.getType(), position);
                            } else if (status == STATUS.SERVER_ERROR) {
                                hideHorizontalProgressDialog();
                                Toast.makeText(mApp,
                                        R.string.msg_err_server_error,
                                        Toast.LENGTH_SHORT).show();
                                mySave.setEnabled(true);
                            } else if (status == STATUS.NETWORK_ERROR) {
                                hideHorizontalProgressDialog();
                                Toast.makeText(mApp,
                                        R.string.msg_networkDisconnected,
                                        Toast.LENGTH_SHORT).show();
                                mySave.setEnabled(true);
                            } else if (status == STATUS.FILE_NOT_FOUND) {
                                // A missing item is skipped and marked so the final toast reports
                                // a partial save.
                                isPartialSaveError = true;
                                doSaveFtAlbums(position + 1);
                            }
                        }
                    });
                } else {
                    // Without any cache directory the run stops here with the button enabled
                    // again.
                    mySave.setEnabled(true);
                }
            } else if (scrapInfo.getType().startsWith("video/")) {
                // Videos use a separate cache name and endpoint, but the same status handling as
                // images.
                final File file = getVideoCacheFile(scrapInfo.getTid());
                if (file != null) {
                    downloadVideo(scrapInfo.getTid(), new Callback() {

                        @Override
                        public void onExecuteFinish(STATUS status) {
                            if (status == STATUS.SUCCESS) {
                                saveAlbum(scrapInfo.getTid(),
                                        file, scrapInfo.getType(), position);
                            } else if (status == STATUS.DUPULICATE_ERROR) {
                                saveAlbum(scrapInfo.getTid(),
                                        file, scrapInfo.getType(), position);
                            } else if (status == STATUS.SERVER_ERROR) {
                                hideHorizontalProgressDialog();
                                Toast.makeText(mApp,
                                        R.string.msg_err_server_error,
                                        Toast.LENGTH_SHORT).show();
                                mySave.setEnabled(true);
                            } else if (status == STATUS.NETWORK_ERROR) {
                                hideHorizontalProgressDialog();
                                Toast.makeText(mApp,
                                        R.string.msg_networkDisconnected,
                                        Toast.LENGTH_SHORT).show();
                                mySave.setEnabled(true);
                            } else if (status == STATUS.FILE_NOT_FOUND) {
                                isPartialSaveError = true;
                                doSaveFtAlbums(position + 1);
                            }
                        }
                    });
                } else {
                    mySave.setEnabled(true);
                }
            }
        }
    }

    /**
     * Uploads one cached file to the secret album through SecretAlbumHelper and decides from its
     * status whether the chain goes on to position + 1 or stops.
     */
    private void saveAlbum(String fid, File file, String mimeType,
            final int position) {
        SecretAlbumHelper helper = new SecretAlbumHelper(mActivity, null);
        helper.executeSecretAlbumSave(fid, file, mimeType, new SecretAlbumHelper.SecretAlbumCallBack() {

            @Override
            public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                // A not-premium answer at this stage skips the item and goes on.
                if (status == SecretAlbumHelper.STATUS.NOT_PREMIUM) {
                    doSaveFtAlbums(position + 1);
                } else if (status == SecretAlbumHelper.STATUS.NETWORK_ERROR) {
                    hideHorizontalProgressDialog();
                    Toast.makeText(mApp, R.string.msg_networkDisconnected,
                            Toast.LENGTH_SHORT).show();
                    mySave.setEnabled(true);
                } else if (status == SecretAlbumHelper.STATUS.SERVER_ERROR) {
                    hideHorizontalProgressDialog();
                    Toast.makeText(mApp, R.string.msg_err_server_error,
                            Toast.LENGTH_SHORT).show();
                    mySave.setEnabled(true);
                } else if (status == SecretAlbumHelper.STATUS.DUPLICATE_ERROR) {
                    // A duplicate in the album counts as done and the chain goes on.
                    doSaveFtAlbums(position + 1);
                } else if (status == SecretAlbumHelper.STATUS.FILE_NOT_FOUND) {
                    isPartialSaveError = true;
                    doSaveFtAlbums(position + 1);
                } else if (status == SecretAlbumHelper.STATUS.FAILED_ERROR) {
                    // A failed save ends the run, as network and server errors do.
                    hideHorizontalProgressDialog();
                    Toast.makeText(mApp, R.string.msg_err_failedToSave,
                            Toast.LENGTH_SHORT).show();
                    mySave.setEnabled(true);
                } else if (status == SecretAlbumHelper.STATUS.SUCCESS) {
                    doSaveFtAlbums(position + 1);
                }
            }
        });
    }

    /**
     * The cancel button runs cancelListener and the purchase button runs okListener; a back-press
     * cancel only dismisses the dialog.
     */
    public CustomAlertDialog createPremiumStatusErrorDialog(Activity activity,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

        return new CustomAlertDialog.Builder(activity)
                .setMessage(R.string.msg_err_not_premium_member)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setPositiveButton(R.string.com_purchase, okListener).create();
    }

    /**
     * Makes an ImageButton unclickable for 2000 ms to swallow double taps; any other view type is
     * left as it is.
     */
    private void controlButton(View view) {
        if (null == view) {
            return;
        }
        if (view instanceof ImageButton) {
            final ImageButton btn = (ImageButton) view;
            btn.setClickable(false);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    btn.setClickable(true);
                }
            }, 2000);
        }
    }

    /**
     * Grid tap handling: in edit or secret-album mode a tap toggles selection and updates the
     * badges, otherwise it opens the item.
     */
    private ScrapAdapter.OnGridEventListener listener = new ScrapAdapter.OnGridEventListener() {

        @Override
        public void onLongClick(View v, int position) {
        }

        @Override
        public void onClick(View v, int position, View v2) {
            if (editMode || isPremiumScrap) {
                if (adapter.isSelected(position)) {
                    adapter.multiSelect(position, false);
                    // Rebinds the tapped cell in place so its check mark reflects the new
                    // selection state without a full notify.
                    adapter.getView(position, (View) v.getParent(), myGridView);
                    v2.setBackgroundResource(R.drawable.check_bg_checked);
                } else {
                    adapter.multiSelect(position, true);
                    adapter.getView(position, (View) v.getParent(), myGridView);
                }
                // Share and trash badges belong to edit mode, the save badge to secret-album mode;
                // both can update on the same tap.
                if (editMode) {
                    addCount(null, myShareCount, adapter.getMultipleScrap()
                            .size());
                    addCount(null, myTrashCount, adapter.getMultipleScrap()
                            .size());
                }
                if (isPremiumScrap) {
                    addCount(mySave, mySaveCount, adapter.getMultipleScrap()
                            .size());
                }
            } else {
                // Images are downloaded first and opened by loaderCallbackPreview; MP4 goes
                // straight to the preview screen with its tid; other types do nothing.
                ScrapInfo info = adapter.getItem(position);
                String type = info.getType();
                if (type.equals("image/jpeg") || type.equals("image/png")
                        || type.equals("image/gif")) {
                    loaderImage(info, loaderCallbackPreview);
                } else if (type.equals("video/mp4")) {
                    Intent intent = new Intent(getActivity(),
                            ScrapPreviewActivity.class);
                    intent.putExtra(KEY_SCRAPINFO, info);
                    intent.putExtra(KEY_TID, info.getTid());
                    startActivityForResult(intent, REQUEST_PREVIEW);
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    /**
     * The adapter calls this when a selection would go past its limit; the dialog can only be
     * closed with its button.
     */
    private ScrapAdapter.OnLimitListener limitListener = new ScrapAdapter.OnLimitListener() {

        @Override
        public void onLimitSelect() {
            new AlertDialog.Builder(getActivity())
                    .setMessage(
                            getActivity().getResources().getString(
                                    R.string.com_photo_limit_count))
                    .setPositiveButton("OK", null).setCancelable(false).show();
        }
    };

    /**
     * Loader Bundleを作成する
     * @param info ScrapInfo
     * @return Loader Bundle
     */
    private Bundle getLoaderBundle(ScrapInfo info) {
        // Builds ScrapLoader args for one item: an empty bundle for null, otherwise a POST body of
        // mode=get, username, password and fid set to the item's tid, plus the endpoint, the item
        // and its tid.
        if (info == null) {
            return new Bundle();
        }
        Intent rawIntent = new Intent();
        rawIntent.putExtra("METHOD", "POST");

        Uri.Builder builderTemp = new Uri.Builder();
        builderTemp.appendQueryParameter("mode", "get");
        builderTemp.appendQueryParameter("username", mApp.getUsername());
        builderTemp.appendQueryParameter("password", mApp.getPassword());
        builderTemp.appendQueryParameter("fid", info.getTid());
        Uri params = builderTemp.build();
        // The encoded query (for example "mode=get&username=...&fid=...") is used as the form
        // body, not as part of the URL.
        String query = params.getEncodedQuery();
        rawIntent.putExtra("POST_BODY", query.getBytes());

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_URI,
                Uri.parse("https://files.example/api/001/transfer.php"));
        bundle.putBundle(KEY_EXTRA, rawIntent.getExtras());
        bundle.putSerializable(KEY_SCRAPINFO, info);
        bundle.putString(KEY_TID, info.getTid());
        return bundle;
    }

    /**
     * Opens the downloaded file in PainterActivity with the fragment arguments, or shows a toast
     * if the file is missing.
     */
    ScrapLoader.ScrapLoaderCallBacks loaderCallbackPaint = new ScrapLoader.ScrapLoaderCallBacks() {

        @Override
        public void onLoadFinished(Loader<ScrapFileInfo> loader,
                ScrapFileInfo info) {

            File file = info.getFile();

            if (null != file && file.exists()) {
                Intent intent = new Intent(mActivity, PainterActivity.class);
                Uri uri = Uri.fromFile(file);

                intent.putExtra("path", uri.getPath());
                intent.putExtras(bundle);

                startActivity(intent);
            } else {
                Toast.makeText(mApp, R.string.msg_err_file_not_exist,
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Hides the progress bar and hands the downloaded file to the crop step; the crop result comes
     * back through onActivityResult to CoopHelper.onEndCrop.
     */
    ScrapLoader.ScrapLoaderCallBacks loaderCallbackDraw = new ScrapLoader.ScrapLoaderCallBacks() {

        @Override
        public void onLoadFinished(Loader<ScrapFileInfo> loader,
                ScrapFileInfo info) {
            File file = info.getFile();

            myProgressBar.setVisibility(View.GONE);
            if (null != file && file.exists()) {
                Uri uri = Uri.fromFile(file);
                mCoopHelper.beginCrop(uri);
            } else {
                Toast.makeText(mApp, R.string.msg_err_file_not_exist,
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Reads the ScrapInfo back from the loader args carried by the result and opens the preview
     * for a result, so onActivityResult can remove the item if the preview reports it.
     */
    ScrapLoader.ScrapLoaderCallBacks loaderCallbackPreview = new ScrapLoader.ScrapLoaderCallBacks() {

        @Override
        public void onLoadFinished(Loader<ScrapFileInfo> loader,
                ScrapFileInfo info) {

            File file = info.getFile();

            myProgressBar.setVisibility(View.GONE);
            if (null != file && file.exists()) {
                Bundle loaderArgs = info.getBundle();
                if (null != loaderArgs) {
                    ScrapInfo scrapInfo = (ScrapInfo) loaderArgs
                            .getSerializable(KEY_SCRAPINFO);
                    Intent intent = new Intent(getActivity(),
                            ScrapPreviewActivity.class);
                    // CLEAR_TOP brings back an existing preview screen instead of stacking
                    // another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(KEY_SCRAPINFO, scrapInfo);
                    intent.putExtra("EXTRA_MIME_TYPE",
                            info.getMimeType());
                    intent.setData(Uri.fromFile(file));
                    intent.putExtras(bundle);

                    startActivityForResult(intent, REQUEST_PREVIEW);
                }
            } else {
                Toast.makeText(mApp, R.string.msg_err_file_not_exist,
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Delete: each selected item is removed from the grid, the badges follow the remaining
     * selection, and rows whose body matches get an empty thumbnail. Save: once storage access is
     * granted, every prepared file is copied.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQUEST_DELETE) {
            ArrayList<ScrapInfo> deleteScrapInfo = adapter.getMultipleScrap();

            for (ScrapInfo item : deleteScrapInfo) {
                // The body is read before the item is removed from the adapter.
                String body = item.getToRawBody();
                adapter.remove(item);
                addCount(null, myShareCount, adapter.getSelectedSize());
                addCount(null, myTrashCount, adapter.getSelectedSize());
                deleteBodyDataBase(body);
            }
        } else if (requestCode == REQUEST_SAVE) {
            mMediaManager.requestStorageAccess(new Runnable() {

                @Override
                public void run() {
                    if (saveLists != null) {
                        // One spinner covers the whole batch; saveTask hides it when the last file
                        // has been scanned.
                        showProgressDialog();
                        for (ScrapFileInfo info : saveLists) {
                            saveTask(info);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    /**
     * Asks for storage access, then shows the progress bar and downloads one item on loader id 0,
     * replacing whatever loader held that id; the result goes to the callback passed in.
     */
    private void loaderImage(final ScrapInfo info, final ScrapLoader.ScrapLoaderCallBacks scrapLoaderCallBack) {
        mMediaManager.requestStorageAccess(new Runnable() {

            @Override
            public void run() {
                myProgressBar.setVisibility(View.VISIBLE);
                // This local bundle hides the fragment-arguments field of the same name.
                Bundle bundle = getLoaderBundle(info);

                if (null != bundle) {
                    ScrapLoader loader = new ScrapLoader(
                            mActivity, mApp);
                    loader.setLoadFinished(scrapLoaderCallBack);

                    getActivity().getSupportLoaderManager().restartLoader(0,
                            bundle, loader);
                }
            }
        });
    }

    /** シェアボタン押下時 */
    private void myShareClicked() {
        // An empty selection opens no dialog; the share type from ShareHelper decides whether the
        // dialog is shown, and a type not in the switch returns without one.
        ArrayList<ScrapInfo> multipart = adapter.getMultipleScrap();
        ShareHelper shareHelper = new ShareHelper(multipart);
        ArrayList<ShareSelectDialogFragment.ShareListItem> listItems = new ArrayList<ShareSelectDialogFragment.ShareListItem>();

        if (multipart.size() == 0) {
            // None file
            return;
        }

        // The save entry is the first item of the list.
        listItems.add(ScrapHelper.itemSave(getActivity()));
        String locale = Locale.getDefault().getCountry();

        switch (shareHelper.getType()) {
        case SINGLE_IMAGE:
        case SINGLE_VIDEO:
        case MULTI_VIDEO:
        case COMPLEX_MEDIA:
            break;
        case MULTI_IMAGE:
            if (Locale.CHINA.getCountry().equals(locale)) {
            }
            break;
        default:
            return;
        }

        ShareSelectDialogFragment.ShareListItem itemArray[] = listItems.toArray(new ShareSelectDialogFragment.ShareListItem[listItems.size()]);
        // The chosen item comes back through onItemClick with REQUEST_SHARE.
        ShareSelectDialogFragment.show(getFragmentManager(), this, REQUEST_SHARE,
                null, itemArray);
    }

    /**
     * Adds the ScrapHelper.itemWeibo entry only for a China locale, when ScrapHelper.hasWeibo
     * reports true and the share is not a single video.
     */
    public void singleShareList(ArrayList<ShareSelectDialogFragment.ShareListItem> listItems,
            ShareHelper.ShareMediaType shareMediaType) {
        // WeChat Weiboは中国から

        String country = Locale.getDefault().getCountry();

        if (Locale.CHINA.getCountry().equals(country)) {

            ScrapHelper.hasWeChat(getActivity());
            if (ScrapHelper.hasWeibo(getActivity())) {
                if (shareMediaType != ShareHelper.ShareMediaType.SINGLE_VIDEO) {
                    listItems.add(ScrapHelper.itemWeibo(getActivity()));
                }
            }
        }
    }

    /**
     * 本文が一致する行のサムネイル情報を空にする
     * @param myBody 本文
     */
    private void deleteBodyDataBase(String myBody) {
        if (myBody == null) {
            return;
        }
        DbHelper dbHelper = DbHelper.getInstance(getActivity()
                .getApplicationContext());
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();

        // The body is bound as a parameter, so quotes in it cannot break the statement.
        String SQL = "UPDATE exchange SET extra = '{\"thumb\":\"\"}' WHERE body = ?";

        try {
            mDb.execSQL(SQL, new Object[] {
                myBody
            });
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // Database and helper are closed even after an SQL error, which is only logged.
            if (dbHelper != null && mDb != null) {
                mDb.close();
                dbHelper.close();
            }
        }
    }

    /**
     * Set by the host; the next footer tap or grid tap reads the new value.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Slides the footer in or out by its dimension; both branches make the same call with the
     * given flag.
     */
    public void setFooterVisibility(boolean slideIn) {
        if (slideIn) {
            AnimationHelper.upDownSendView(myScrapbookFooter, slideIn,
                    R.dimen.footer_scrap_view_height);
        } else {
            AnimationHelper.upDownSendView(myScrapbookFooter, slideIn,
                    R.dimen.footer_scrap_view_height);
        }
    }

    /** Dialogアイテムクリック */
    @Override
    public void onItemClick(int requestCode, final String text, final int which) {
        final ArrayList<ScrapInfo> selectScrapInfo = adapter.getMultipleScrap();
        if (selectScrapInfo == null) {
            return;
        }

        if (requestCode == REQUEST_SHARE) {
            mMediaManager.requestStorageAccess(new Runnable() {

                @Override
                public void run() {
                    shareItemClicked(text, selectScrapInfo);

                }
            });
        }
    }

    /**
     * Matches the chosen label against the string resources and starts the file loaders for it;
     * the ScrapHelper.hasInastagram check and a single-item selection are needed for that entry,
     * and an unmatched label does nothing.
     */
    public void shareItemClicked(String text, ArrayList<ScrapInfo> scrapInfo) {
        if (getString(R.string.com_save).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.draw_share_mail).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.draw_share_twitter).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.draw_share_facebook).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.draw_share_instagram).equals(text)) {
            if (ScrapHelper.hasInastagram(getActivity())) {
                if (scrapInfo.size() == 1) {
                    loaderInit(text, scrapInfo);
                }
            }
        } else if (getString(R.string.draw_share_wechat).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.draw_share_weibo).equals(text)) {
            loaderInit(text, scrapInfo);
        } else if (getString(R.string.send_friend).equals(text)) {
            loaderInit(text, scrapInfo);
        }
    }

    /**
     * 選択された項目のファイルを読み込む
     */
    public void loaderInit(String dialogItem, ArrayList<ScrapInfo> scrapInfo) {
        int size = scrapInfo.size();
        // Placeholders are added first so getSelectFileList can set each slot by loader id as
        // results arrive in any order.
        shareSelectFileList.clear();
        for (int i = 0; i < size; i++) {
            ScrapLoader loader = new ScrapLoader(mActivity, mApp);
            shareSelectFileList.add(new ScrapFileInfo());

            loader.setLoadFinished(this);

            Bundle bundle = getLoaderBundle(scrapInfo.get(i));
            bundle.putString(KEY_DIALOG_ITEM, dialogItem);
            bundle.putInt(KEY_LOADER_SIZE, size);
            if (i == (size - 1)) {
                bundle.putBoolean("NextLoad", false);
                // The spinner is shown once, when the last loader is queued; the first result
                // hides it.
                showProgressDialog();
            } else {
                bundle.putBoolean("NextLoad", true);
            }
            // Id 0 here also replaces the grid loader held under that id.
            mActivity.getSupportLoaderManager().restartLoader(i, bundle,
                    loader);
        }
    }

    /**
     * Each share loader calls this; the result is stored in its slot, and the chosen action runs
     * only when isSelectionLoaded sees the whole selection.
     */
    @Override
    public void onLoadFinished(Loader<ScrapFileInfo> loader, ScrapFileInfo info) {
        if (info == null) {
            return;
        }
        hideProgressDialog();
        int id = loader.getId();
        // The text carried by the result decides the action, and so does the label chosen in the
        // share dialog.
        String dialogItem = info.getText();
        File file = info.getFile();
        ArrayList<ScrapFileInfo> selectFileList = getSelectFileList(id, info);

        if (null != file && file.exists()) {

            if (getString(R.string.com_save).equals(dialogItem)) {
                // Asks for confirmation first; the copy happens in onPositiveButtonClicked with
                // REQUEST_SAVE.
                saveBeforeTask(selectFileList);
            } else if (getString(R.string.draw_share_mail).equals(dialogItem)) {
                if (isSelectionLoaded(selectFileList)) {
                    ScrapHelper.showEmailShare(selectFileList, getActivity());
                }
            } else if (getString(R.string.draw_share_twitter).equals(
                    dialogItem)) {
                if (isSelectionLoaded(selectFileList)) {
                    ScrapHelper.showTwitterDialog(selectFileList, getActivity());
                }
            } else if (getString(R.string.draw_share_facebook).equals(
                    dialogItem)) {
                if (isSelectionLoaded(selectFileList)) {
                    facebookTask(selectFileList);
                }
            } else if (getString(R.string.draw_share_instagram).equals(
                    dialogItem)) {
                // Acts on the result marked as the last one; shareItemClicked only loads this
                // entry for a single item.
                if (!info.getNextFile()) {
                    ScrapHelper.startInstagram(info.getFile(),
                            info.getMimeType(), getActivity());
                }
            } else if (getString(R.string.draw_share_wechat).equals(dialogItem)) {

                // An MP4 is shared as soon as its own file arrives; other types wait for the whole
                // selection.
                if (info.getMimeType().equals("video/mp4")) {
                    ScrapHelper.startWeChat(Uri.fromFile(file),
                            info.getMimeType(), getActivity());
                } else {

                    if (isSelectionLoaded(selectFileList)) {
                        ArrayList<Uri> media = ScrapHelper
                                .getUriList(selectFileList);
                        ScrapHelper.startWeChat(media, info.getMimeType(),
                                getActivity());
                    }
                }
            } else if (getString(R.string.draw_share_weibo).equals(dialogItem)) {
                if (isSelectionLoaded(selectFileList)) {
                    ScrapHelper.startWeibo(selectFileList, getActivity());
                }
            } else if (getString(R.string.send_friend).equals(dialogItem)) {
                if (isSelectionLoaded(selectFileList)) {
                    ArrayList<String> files = new ArrayList<String>();

                    // File URIs as strings are what ContactSelectActivity receives through
                    // App.EXTRA_FILES.
                    for (ScrapFileInfo fileInfo : selectFileList) {
                        Uri uri = Uri.fromFile(fileInfo.getFile());
                        files.add(uri.toString());
                    }

                    Intent intent = new Intent(
                            getActivity().getApplicationContext(),
                            ContactSelectActivity.class);
                    intent.putExtra(App.EXTRA_FILES, files);
                    intent.putExtra(App.EXTRA_FROM,
                            ScrapFragment.class.getName());
                    startActivityForResult(intent, REQUEST_SEND);
                }
            } else {
                // A label with no match opens the file in the preview, but only outside edit mode.
                String mimeType = info.getMimeType();
                if (!editMode) {
                    Intent intent = new Intent(mActivity,
                            ScrapPreviewActivity.class);
                    intent.setData(Uri.fromFile(file));
                    intent.putExtra("EXTRA_MIME_TYPE",
                            mimeType);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        } else {
            Toast.makeText(mApp, R.string.msg_err_file_not_exist,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A single MP4 goes to the video dialog; one image or several files go to the multi-file
     * dialog; an empty or null list does nothing.
     */
    private void facebookTask(ArrayList<ScrapFileInfo> selectFileList) {
        if (selectFileList == null || selectFileList.isEmpty()) {
            return;
        }
        if (selectFileList.size() == 1) {
            ScrapFileInfo info = selectFileList.get(0);
            if (info.getMimeType().equals("video/mp4")) {
                Uri video = Uri.fromFile(info.getFile());
                ScrapHelper.showVideoFacebookDialog(video, getActivity());
            } else {
                ScrapHelper.showFacebookDialog(selectFileList, getActivity());
            }
        } else {
            ScrapHelper.showFacebookDialog(selectFileList, getActivity());
        }
    }

    /**
     * Once the whole selection is loaded, stores it and posts the confirmation dialog to the main
     * looper.
     */
    private void saveBeforeTask(ArrayList<ScrapFileInfo> selectFileList) {
        if (isSelectionLoaded(selectFileList)) {
            saveLists = selectFileList;
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    SimpleDialogFragment
                            .createBuilder(mActivity, getFragmentManager())
                            .setTargetFragment(ScrapFragment.this, REQUEST_SAVE)
                            .setMessage(getString(R.string.draw_msg_confirm_save))
                            .setPositiveButtonText(android.R.string.ok)
                            .setNegativeButtonText(android.R.string.cancel)
                            .show();
                }
            });
        }
    }

    /**
     * Walks the slots in order: a slot with no file is a placeholder still loading and gives
     * false; the first loaded slot not flagged NextLoad gives true. Slots [loaded, placeholder,
     * loaded last] give false; once the middle slot fills they give true.
     */
    private boolean isSelectionLoaded(ArrayList<ScrapFileInfo> selectFileList) {
        if (selectFileList == null) {
            return false;
        }
        for (ScrapFileInfo info : selectFileList) {
            if (info.getFile() != null) {
                if (!info.getNextFile()) {
                    return true;
                }
                continue;
            } else {
                break;
            }

        }
        return false;
    }

    /**
     * The id must be below the slot count set up by loaderInit, or set throws.
     */
    public ArrayList<ScrapFileInfo> getSelectFileList(int id,
            ScrapFileInfo info) {
        shareSelectFileList.set(id, info);
        return shareSelectFileList;
    }

    /**
     * ProgressDialog表示
     */
    protected void showProgressDialog() {
        hideProgressDialog();
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog
                .setMessage(getString(R.string.com_inRetrieving));
        mProgressDialog.show();
    }

    /**
     * ProgressDialog非表示
     */
    protected void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Copies the file to a new destination from ScrapHelper.createFile and has the media scanner
     * index it so it shows up in galleries.
     */
    private void saveTask(ScrapFileInfo info) {
        if (info == null) {
            return;
        }
        // Read before the scan so the callback knows whether this is the last file of the batch.
        final boolean isNext = info.getNextFile();
        String mimeType = info.getMimeType();
        File file = info.getFile();
        // デスティネーションファイルオブジェクトの取得
        File dstFile = ScrapHelper.createFile(mApp, mimeType);
        if (ScrapHelper.copy(file, dstFile)) {
            MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
                    new String[] {
                        dstFile.toString()
                    }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path,
                                final Uri contentUri) {

                            // Results not marked last finish silently; the last one hides the
                            // spinner and shows the saved toast.
                            if (isNext) {
                                return;
                            }

                            // The scan callback does not arrive on the main thread, so the dialog
                            // and toast are posted to the main looper.
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(
                                                    mActivity
                                                            .getApplicationContext(),
                                                    R.string.painter_msg_info_saved,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
        } else {
            // A failed copy ends the spinner at once, even if other files of the batch are still
            // pending.
            hideProgressDialog();
            showFailedToast();
        }
    }

    public void showFailedToast() {
        Toast toast = Toast.makeText(mActivity.getApplicationContext(),
                R.string.painter_msg_err_failedToSave, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCoopHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_PREVIEW:
            if (resultCode == Activity.RESULT_OK) {
                ScrapInfo rawInfo = (ScrapInfo) data
                        .getSerializableExtra(KEY_SCRAPINFO);
                if (null != rawInfo) {
                    // The preview returned its item, which is removed from the grid.
                    adapter.previewReturnRemove(rawInfo);
                }
                // When the preview returns a data URI, the result goes on to the host activity,
                // which then closes.
                if (null != data.getData()) {
                    mActivity.setResult(Activity.RESULT_OK, data);
                    mActivity.finish();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Drops view and adapter references when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        myGridView = null;
        adapter = null;
        myShare = null;
        myPainter = null;
        myDraw = null;
        myTrashBox = null;
        myScrapbookFooter = null;
    }

    /**
     * Grid loader callbacks; the loader result map carries the items under "info_list" and echoes
     * the "next_block" flag that doRefresh passed in.
     */
    LoaderManager.LoaderCallbacks<Map<String, Object>> sqlLoader = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new SqLiteLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {

            List<ScrapInfo> scrapInfoRet = (List<ScrapInfo>) data.get("info_list");
            boolean mIsNextBlock = (Boolean) data.get("next_block");

            // A full reload clears the grid without notifying, so the items are swapped in with
            // one notifyDataSetChanged at the end.
            if (!mIsNextBlock) {
                myProgressBar.setVisibility(View.GONE);
                adapter.setNotifyOnChange(false);
                adapter.clear();
                isRefreshing = false;
            }

            for (ScrapInfo info : scrapInfoRet) {
                adapter.add(info);
            }

            if (mIsNextBlock) {

                // An empty next block means no more data, so paging stops.
                if(scrapInfoRet.size() == 0) {
                    mNextLoadPosition = 0;
                } else {
                    isRefreshing = false;
                    int count = adapter.getCount();
                    if(count > 0) {
                        // 60件単位で次の読み込み位置を決める
                        int divide = count / 60;
                        int remain = count % 60;
                        if (divide > 0) {
                            if(remain > 0) {
                                divide++;
                            }
                            mNextLoadPosition = (60 * divide) - PRE_POSITION;
                        } else {
                            mNextLoadPosition = NEXT_LOAD_COUNT;
                        }
                    } else {
                        mNextLoadPosition = NEXT_LOAD_COUNT;
                    }
                }
            }

            adapter.notifyDataSetChanged();

            // In secret-album mode an empty result shows the no-data text and hides the save bar.
            if (isPremiumScrap) {
                if(adapter.getCount() > 0) {
                    myNodata.setVisibility(View.GONE);
                    mySaveLayout.setVisibility(View.VISIBLE);
                } else {
                    myNodata.setVisibility(View.VISIBLE);
                    mySaveLayout.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> loader) {

        }
    };

    /**
     * 画像をダウンロードする
     * @param tid tid
     * @param callback コールバック
     */
    private void downloadImage(String tid, Callback callback) {
        downloadMedia(tid, "https://files.example/api/001/transfer.php", getImageCacheFile(tid),
                callback);
    }

    /**
     * 動画をダウンロードする
     * @param tid tid
     * @param callback コールバック
     */
    private void downloadVideo(String tid, Callback callback) {
        downloadMedia(tid, "https://files.example/api/001/movie.php", getVideoCacheFile(tid),
                callback);
    }

    /**
     * ダウンロードする画像キャッシュファイルを取得
     * @param tid tid
     * @return キャッシュファイル
     */
    private File getImageCacheFile(String tid) {
        File cacheDir = mActivity.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = mActivity.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
        }
        // For a tid of 42 the file is named "imageview-42" in the chosen cache directory.
        return new File(cacheDir, "imageview-"+ tid);
    }

    /**
     * ダウンロードする動画キャッシュファイルを取得
     * @param tid tid
     * @return キャッシュファイル
     */
    private File getVideoCacheFile(String tid) {
        File cacheDir = mActivity.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = mActivity.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
        }
        // The video prefix keeps an image and a video with the same tid in separate files.
        return new File(cacheDir, "videopreview-"+ tid);
    }

    /**
     * ダウンロード処理
     * @param tid tid
     * @param urlPath API URL
     * @param cacheFile 保存先キャッシュファイル
     * @param callback コールバック
     */
    private void downloadMedia(final String tid, final String urlPath, final File cacheFile,
            final Callback callback) {
        if (!mApp.isNetworkAvailable()) {
            if (null != callback) {
                callback.onExecuteFinish(STATUS.NETWORK_ERROR);
            }
            return;
        }
        // Runs on the parallel executor so downloads are not queued behind other tasks.
        AsyncTaskExecutionHelper.executeParallel(new AsyncTask<Object, Integer, STATUS>() {

            @Override
            protected STATUS doInBackground(Object... params) {
                /** ファイルが既にある場合はDLしない */
                if (cacheFile.exists()) {
                    return STATUS.DUPULICATE_ERROR;
                }

                URL url;
                try {
                    // Api.toServer rewrites the endpoint path before it is opened.
                    url = new URL(Api.toServer(urlPath));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return STATUS.SERVER_ERROR;
                }
                HttpURLConnection http = null;
                BufferedInputStream in = null;
                FileOutputStream out = null;
                BufferedOutputStream bufOut = null;
                // Set once the whole body is in the cache file. A download that breaks off after
                // opening the file deletes it, as the next save would take the part for the whole.
                boolean completed = false;
                // A builder with no scheme or path, used only to form-encode the parameters.
                Uri uri = new Uri.Builder().appendQueryParameter("mode", "get")
                        .appendQueryParameter("username", mApp.getUsername())
                        .appendQueryParameter("password", mApp.getPassword())
                        .appendQueryParameter("fid", tid).build();

                String postBody;
                try {
                    // After percent-encoding the query is plain ASCII, so the UTF-8 round trip
                    // leaves the bytes unchanged.
                    postBody = new String(uri.getEncodedQuery().getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    return STATUS.SERVER_ERROR;
                }
                byte[] postBodyBytes;
                try {
                    postBodyBytes = postBody.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return STATUS.SERVER_ERROR;
                }
                try {
                    http = (HttpURLConnection) url.openConnection();
                    http.setRequestMethod("POST");
                    // Gives up after 8 seconds connecting or 20 seconds waiting for data, which
                    // surfaces as a network error.
                    http.setConnectTimeout(8 * 1000);
                    http.setReadTimeout(20 * 1000);
                    http.setDoInput(true);
                    http.setDoOutput(true);
                    DataOutputStream os = new DataOutputStream(http.getOutputStream());
                    os.write(postBodyBytes);
                    os.close();
                    http.connect();

                    // A 404 or an explicit zero length means the item is gone; an unknown length
                    // (-1) still goes on to the download.
                    if (http.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
                            || http.getContentLength() == 0) {
                        return STATUS.FILE_NOT_FOUND;
                    }

                    in = new BufferedInputStream(http.getInputStream());
                    out = new FileOutputStream(cacheFile);
                    bufOut = new BufferedOutputStream(out);
                    byte buffer[] = new byte[4096];
                    int size;
                    // Copies the body in 4 KB chunks until end of stream.
                    while (-1 != (size = in.read(buffer))) {
                        bufOut.write(buffer, 0, size);
                    }
                    bufOut.flush();
                    completed = true;
                } catch (SSLException e) {
                    e.printStackTrace();
                    return STATUS.NETWORK_ERROR;
                } catch (SocketException e) {
                    e.printStackTrace();
                    return STATUS.NETWORK_ERROR;
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    return STATUS.NETWORK_ERROR;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return STATUS.NETWORK_ERROR;
                } catch (IOException e) {
                    e.printStackTrace();
                    return STATUS.SERVER_ERROR;
                } finally {
                    if (!completed && out != null) {
                        cacheFile.delete();
                    }
                    // A close failure returns SERVER_ERROR from finally, which replaces any return
                    // already under way, success included.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (bufOut != null) {
                            bufOut.close();
                        }
                        if (http != null) {
                            http.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return STATUS.SERVER_ERROR;
                    }
                }
                return STATUS.SUCCESS;
            }

            @Override
            protected void onPostExecute(STATUS result) {
                super.onPostExecute(result);
                if (null != callback) {
                    callback.onExecuteFinish(result);
                }
            }

        }, "");
    }

    /**
     * Builds the bar only when none exists, so later items in the same run only move its progress;
     * it cannot be cancelled by the user.
     */
    private void showHorizontalProgressDialog(int max) {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mHorizontalProgressDialog == null) {
                mHorizontalProgressDialog = new ProgressDialog(mActivity);
                mHorizontalProgressDialog
                        .setMessage(getString(R.string.msg_saving_ftalbum));
                mHorizontalProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mHorizontalProgressDialog.setMax(max);
                mHorizontalProgressDialog.setCancelable(false);
                mHorizontalProgressDialog.show();
            }
        }
    }

    /**
     * Set back to null so the next save run creates a dialog with a new maximum.
     */
    private void hideHorizontalProgressDialog() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mHorizontalProgressDialog != null
                    && mHorizontalProgressDialog.isShowing()) {
                mHorizontalProgressDialog.dismiss();
                mHorizontalProgressDialog = null;
            }
        }
    }

    /**
     * Does nothing unless the bar is showing, as when the run has already been stopped by an
     * error.
     */
    private void updateHorizontalProgress(int progress) {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mHorizontalProgressDialog != null
                    && mHorizontalProgressDialog.isShowing()) {
                mHorizontalProgressDialog.setProgress(progress);
            }
        }
    }
}
