/*
 * Shows a paged grid of secret album items read from the local database, and lets the user
 * preview, save to device storage or delete the selected ones. doCreate builds the views and
 * starts a premium check whose success triggers the first page load. Scrolling near the end of the
 * loaded rows appends the next page. The header's right button opens a context menu that switches
 * mMenuMode between preview, where a tap opens a player or viewer, and edit, where a tap toggles
 * selection and updates the footer counts. Save and delete walk the selected items one at a time,
 * recursing from each item's completion callback. A local broadcast keeps mList in step with
 * removals and additions, including this screen's own deletions.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbSecretAlbum;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.SecretAlbumItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.MediaManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;
import com.renvetro.ss.video.ExVideoPlayActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class SecretAlbumActivity extends BaseNonboundActivity implements View.OnClickListener{

    private static final String TAG = SecretAlbumActivity.class.getSimpleName();

    private GridView myGridView;
    private ProgressBar myProgressBar;
    private Button mySaveButton;
    private Button myDeleteButton;
    private ViewGroup myFooterMenu;
    private TextView mySaveCount;
    private TextView myDeleteCount;
    private TextView myNoData;
    private HeaderManager mHeaderManager;
    private MediaManager mMediaManager;
    private ArrayAdapter<SecretAlbumItemInfo> mAdapter;
    private List<SecretAlbumItemInfo> mList;
    private int gridCellWidth;
    private PremiumHelper mPremiumHelper;
    private boolean isRefreshing;
    private boolean mHasMoreData;
    private boolean isExecuting;
    private ProgressDialog mProgressDialog;
    /**
     * Number of selected items as last counted by refreshFooter; doBack clears the selection
     * instead of finishing while it is above zero.
     */
    private int mSelectedItemCount;

    /* 次のリスト取得スペースが判定される位置の変数 */
    private int mNextLoadPosition = 37;
    /* 一回のリスト表取得上限 */
    private static final int ONCE_LOAD_COUNT = 45;
    /* 事前リスト取得スペースの変数 */
    private static final int PRE_POSITION = 8;
    /* 現在リストの表示位置 */
    private int mCurrentPosition;

    /**
     * Routes the header buttons: left behaves like the back key, right opens the context menu
     * registered on it in doCreate.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener(this);
    private Handler mHandler = new Handler();

    public class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        public HeaderOnClickListener(Activity activity) {
        }

        @Override
        public void onClickBtnLeft(View v) {
            doBack();
        };

        @Override
        public void onClickBtnRight(View v) {
            v.showContextMenu();
        };

    }

    private static final int CONTEXT_MENU_SCRAPBOOK = 1;
    private static final int CONTEXT_MENU_EDIT = 2;
    private static final int CONTEXT_MENU_PREVIEW = 3;

    /**
     * The mode values equal the context menu item IDs, so picking "edit" or "preview" maps
     * directly to the mode of the same number.
     */
    private static final int MENU_MODE_PREVIEW = CONTEXT_MENU_PREVIEW;
    private static final int MENU_MODE_EDIT = CONTEXT_MENU_EDIT;

    private int mMenuMode = MENU_MODE_PREVIEW;

    @Override
    protected void doStartup() {

    }

    /**
     * Picks the simple layout in large-font mode, wires the header, footer buttons, grid, scroll
     * paging and update receiver, then starts the premium-gated first load.
     */
    @Override
    protected void doCreate() {

        if(mApp.getLargeFontMode()){
            setContentView(R.layout.activity_secret_album_simple);
        } else {
            setContentView(R.layout.activity_secret_album);
        }

        // ヘッダの初期化
        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_secret_album), mHeaderOnClickListener);
        // Both header buttons are made visible here; the right one is registered for a context
        // menu just below, which is why a tap on it can call showContextMenu.
        final Button btnLeft = mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        final Button btnRight = mHeaderManager.getBtnRight();
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.com_select);

        // コンテキストメニューの登録
        registerForContextMenu(mHeaderManager.getBtnRight());

        // システム依存クラスの初期化
        mMediaManager = new MediaManager(this);

        myFooterMenu = getViewById(R.id.myFooterMenu);
        myGridView = getViewById(R.id.myGridView);
        myProgressBar = getViewById(R.id.myProgressBar);
        mySaveButton = getViewById(R.id.mySaveButton);
        myDeleteButton = getViewById(R.id.myDeleteLocalButton);
        mySaveCount = getViewById(R.id.mySaveCount);
        myDeleteCount = getViewById(R.id.myDeleteCount);

        mySaveButton.setOnClickListener(this);
        myDeleteButton.setOnClickListener(this);
        myNoData = getViewById(R.id.myNoData);
        mList = new ArrayList<SecretAlbumItemInfo>();
        mAdapter = new SecretAlbumGridAdapter(getApplicationContext(), R.layout.griditem_secret_album, mList);
        myGridView.setAdapter(mAdapter);
        mPremiumHelper = new PremiumHelper(this, myProgressBar);

        // Scroll-driven paging: mCurrentPosition is one past the last visible cell. For example,
        // first visible 30 with 9 visible gives 39, which reaches the initial threshold of 37.
        // With isRefreshing still false and the last page full, the next page is appended.
        myGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                /* 現在リストの表示位置を設定する */
                mCurrentPosition = firstVisibleItem + visibleItemCount;
                /* リスト取得スペースにいるかとリスト取得中かを判定する */
                if (mNextLoadPosition > 0 && mNextLoadPosition <= mCurrentPosition && !isRefreshing) {
                    /* More rows may exist only when the last load filled a whole page */
                    if (mHasMoreData) {
                        // Set before loading so that further scroll events during the load do not
                        // start a second page fetch.
                        isRefreshing = true;
                        /*　次のリストを読み込む　*/
                        loadData(true);
                    }
                }
            }
        });

        // The receiver registered here is unregistered in onDestroy; both use the application
        // context with LocalBroadcastManager.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.ACTION_UPDATE_SECRET_ALBUM);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mUpdatedReceiver, intentFilter);

        // Passing true makes a successful premium check perform a full reload; doInitialize passes
        // false, so later checks only verify status without reloading.
        refreshData(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Splits the screen width into three columns minus the grid spacing, e.g. 1080 / 3 = 360
        // minus the spacing dimension. Until the first focus change this field is 0, so the
        // adapter is notified to resize the cells already bound.
        gridCellWidth = mApp.getScreenSize().x / 3 - getResources().getDimensionPixelOffset(R.dimen.ftalbum_gridview_spacing);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doInitialize() {
        // Re-runs only the premium check; the status handling can still show an error toast and
        // finish, or show the charge prompt.
        refreshData(false);
    }

    /**
     * Undoes both registrations made in doCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterForContextMenu(mHeaderManager.getBtnRight());
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mUpdatedReceiver);
    }

    @Override
    protected void doFinalize() {
    }

    /**
     * The result callback is ignored once the activity is finishing. Network and server errors
     * show a toast and close the screen, a non-premium result shows the charge prompt, and success
     * loads data only when appendMode is true.
     */
    private void refreshData(final boolean appendMode) {
        mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {

            @Override
            public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo info) {
                if (isFinishing()) {
                     return;
                }
                if (PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR == status) {
                    Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (PremiumHelper.PREMIUM_CALLBACK_STATUS.SERVER_ERROR == status) {
                    Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM == status) {

                    mPremiumHelper.showConfirmPremiumCharge();
                }
                else if (PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS == status && appendMode) {
                    loadData(false);
                }
            }
        });
    }

    /**
     * appendMode false replaces mList with the first page and shows the progress bar during the
     * load. True appends the next page after the rows already held. Either way it then recomputes
     * mHasMoreData and the scroll threshold and refreshes the empty label and footer.
     */
    private void loadData(boolean appendMode) {

        if (!appendMode) {
            showProgressBar();
        }
        // The query runs synchronously on the calling thread with a limit of ONCE_LOAD_COUNT, at
        // offset 0 for a reload or mList.size() for an append.
        final List<SecretAlbumItemInfo> list = DbSecretAlbum.getSecretAlbumInfoList(DbHelper.getInstance(
                getApplicationContext()).getWritableDatabase(), ONCE_LOAD_COUNT,
                culucurateOffset(appendMode));

        // For a full reload the list is cleared before the new rows are added, so stale rows never
        // mix with the fresh first page.
        if (!appendMode) {
            mAdapter.setNotifyOnChange(false);
            mList.clear();
            isRefreshing = false;
        }
        else if (list.size() > 0) {
            // An append that returns no rows leaves isRefreshing as it was; mHasMoreData also
            // becomes false below, so onScroll will not request more.
            isRefreshing = false;
        }
        mList.addAll(list);

        mAdapter.notifyDataSetChanged();

        // A page shorter than 45 rows marks the end of the data. For example, 45 rows keeps paging
        // on, while 12 rows turns it off.
        mHasMoreData = list.size() == ONCE_LOAD_COUNT;
        culucurateNextPosition(appendMode);
        if (mList.size() > 0) {
            myNoData.setVisibility(View.GONE);
        }
        else {
            myNoData.setVisibility(View.VISIBLE);
        }
        refreshFooter();
        if (!appendMode) {
            hideProgressBar();
        }
    }

    /*
     * 次のリスト取得スペースが判定される位置を計算するメソッド。　
     */
    private void culucurateNextPosition(boolean appendMode) {
        // Every load, append or full reload, recalculates the threshold. With 0
        // items the threshold becomes 0, which turns off scroll loading in onScroll.
        final int countingofDatas = mList.size();
        // Examples: 0 items gives 0 and disables paging; 10 items gives 45; 45 items gives 1 * 45
        // - 8 = 37; 50 items rounds the page count up to 2, giving 82; 90 items gives 82.
        if (countingofDatas == 0) {
            mNextLoadPosition = 0;
        } else if (countingofDatas > 0) {
            // 現在取得されたリスト数が45の倍数かとそうじゃないかの変数
            int count = countingofDatas / ONCE_LOAD_COUNT;
            final int restCount = countingofDatas % ONCE_LOAD_COUNT;
            if (count > 0) {
                if (restCount > 0) {
                    count++;
                }
                mNextLoadPosition = count * ONCE_LOAD_COUNT - PRE_POSITION;
            } else {
                mNextLoadPosition = ONCE_LOAD_COUNT;
            }
        } else {
            mNextLoadPosition = ONCE_LOAD_COUNT;
        }
    }

    /* リスト取得のOffset数を決めるメソッド */
    private int culucurateOffset(boolean appendMode) {
        // A full reload always starts at row 0; an append starts after the rows already held, e.g.
        // 45 loaded rows gives offset 45.
        final int countingOfDatas = mList.size();
        return appendMode ? countingOfDatas : 0;
    }

    public void showProgressBar() {
        myProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        myProgressBar.setVisibility(View.GONE);
    }

    /**
     * Holds the four child views of one grid cell so recycled cells skip the view lookups; it is
     * stored as the cell's tag.
     */
    class ViewHolder {
        final ImageView myImage;
        final ImageView myPlayImage;
        final ImageView myCheckImage;
        final FrameLayout myFrame;

        ViewHolder(View v) {
            myFrame = getViewById(v, R.id.myFrame);
            myImage = getViewById(v, R.id.myImage);
            myPlayImage = getViewById(v, R.id.myPlayImage);
            myCheckImage = getViewById(v, R.id.myCheckImage);
        }
    }

    /**
     * Binds each SecretAlbumItemInfo to a square cell using the shared mList, so changes to mList
     * appear after notifyDataSetChanged.
     */
    private class SecretAlbumGridAdapter extends ArrayAdapter<SecretAlbumItemInfo> {
        private LayoutInflater inflater;
        private int mResId;

        public SecretAlbumGridAdapter(Context context, int resource, List<SecretAlbumItemInfo> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            mResId = resource;
        }

        /**
         * Sizes the cell, decodes the thumbnail, shows the play badge for MP4 items and the check
         * mark for selected ones. It attaches a click listener whose behaviour depends on
         * mMenuMode at the time of the tap.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SecretAlbumItemInfo item = getItem(position);

            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Width and height both use gridCellWidth, which keeps cells square and matches the
            // three-column split.
            holder.myFrame.getLayoutParams().width = gridCellWidth;
            holder.myFrame.getLayoutParams().height = gridCellWidth;

            // The thumbnail is stored as a Base64 string and is decoded to a Bitmap on every bind,
            // including when a recycled cell is rebound.
            final byte[] decodedByte = Base64.decode(item.thumb, 0);
            final Bitmap thumb = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
            holder.myImage.setImageBitmap(thumb);

            if ("video/mp4".equals(item.mimetype)) {
                holder.myPlayImage.setVisibility(View.VISIBLE);
            } else {
                holder.myPlayImage.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind because recycled cells are reused for other
            // positions, and it must capture the item now bound.
            holder.myImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (mMenuMode == MENU_MODE_PREVIEW) {
                        if ("video/mp4".equals(item.mimetype)) {
                            Intent intent = new Intent(mApp, ExVideoPlayActivity.class);
                            intent.putExtra("extra_key_local_path", item.path);
                            intent.putExtra("extra_key_mode", "secret");
                            intent.putExtra("extra_key_fid", item.fid);
                            SecretAlbumActivity.this.startActivity(intent);
                        }
                        else {
                            final Intent intent = Intents.getImageViewActivity(getApplicationContext());
                            final int[] screenPosition = new int[2];
                            holder.myImage.getLocationOnScreen(screenPosition);
                            final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                                    holder.myImage, 0, 0, holder.myImage.getWidth(), holder.myImage.getHeight());
                            intent.setData(Uri.fromFile(new File(item.path)));
                            intent.putExtra("EXTRA_MIME_TYPE", item.mimetype);
                            intent.putExtra("EXTRA_ANIM_FROM_X", holder.myImage.getWidth());
                            // The pivot is the image's centre on screen, with Y shifted up by the
                            // status bar height. For example, a 360-pixel cell at (100, 500) with
                            // a 72-pixel status bar gives pivot (280, 608).
                            intent.putExtra("EXTRA_ANIM_PIVOT_X", screenPosition[0] + holder.myImage.getWidth() / 2);
                            intent.putExtra("EXTRA_ANIM_PIVOT_Y", screenPosition[1] + holder.myImage.getHeight()
                                    / 2 - mApp.getStatusBarHeight());
                            intent.putExtra("EXTRA_MODE", "secret");
                            intent.putExtra("EXTRA_TOUCH_FID", item.fid);
                            ContextCompat.startActivity(SecretAlbumActivity.this, intent, options.toBundle());
                        }
                    } else if (mMenuMode == MENU_MODE_EDIT) {
                        // In edit mode a tap flips this item's flag, updates only this cell's
                        // check mark, and recounts the footer without rebinding the grid.
                        item.isSelected = !item.isSelected;
                        holder.myCheckImage.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
                        refreshFooter();
                    }
                }
            });

            holder.myCheckImage.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Counts selected items across the whole of mList, not just the visible cells. It shows the
     * footer only when at least one is selected and puts the same count on both the save and
     * delete badges.
     */
    private void refreshFooter() {
        mSelectedItemCount = 0;
        boolean hasSelected = false;
        for (SecretAlbumItemInfo item : mList) {
            if (item.isSelected) {
                hasSelected = true;
                mSelectedItemCount++;
            }
        }

        if (hasSelected) {
            myFooterMenu.setVisibility(View.VISIBLE);
        } else {
            myFooterMenu.setVisibility(View.GONE);
        }

        showCount(mySaveCount, mSelectedItemCount);
        showCount(myDeleteCount, mSelectedItemCount);
    }

    /**
     * A positive count shows the badge and plays the scale_up animation twice in a row, chaining
     * the second start from the first one's end. A zero count hides the badge.
     */
    private void showCount(final TextView textView, final int length) {
        if (length > 0) {
            textView.setText(String.valueOf(length));
            textView.setVisibility(View.VISIBLE);

            final Animation anim1 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_up);
            final Animation anim2 = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_up);

            anim1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    textView.startAnimation(anim2);
                }
            });

            textView.startAnimation(anim1);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Unselects every item, hides the footer and redraws the grid. Both badges are set to "0" text
     * here rather than hidden.
     */
    private void clearSelected() {
        myFooterMenu.setVisibility(View.GONE);
        mSelectedItemCount = 0;
        mySaveCount.setText(String.valueOf(0));
        myDeleteCount.setText(String.valueOf(mSelectedItemCount));

        for (SecretAlbumItemInfo item : mList) {
            item.isSelected = false;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the footer buttons; both act on the items whose isSelected flag is set when the
     * action finally runs.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()){

        case R.id.myDeleteLocalButton: { // 削除（削除）

            if (isExecuting) {
                return;
            }
            // Cancelling, the negative button and backing out of the dialog all reset isExecuting;
            // only the positive button gathers the selection and starts deleting at index 0.
            showConfirmDialog(getString(R.string.msg_confrim_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    isExecuting = false;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    final List<SecretAlbumItemInfo> list = new ArrayList<SecretAlbumItemInfo>();
                    for (SecretAlbumItemInfo item : mList) {
                        if (item.isSelected) {
                            list.add(item);
                        }
                    }

                    executeDeleteContents(list.size(), 0, list);
                }
            });
            break;
        }

         case R.id.mySaveButton:{ // 保存

         // The selection is collected inside the runnable given to requestStorageAccess, so it
         // reflects the selection at the time that runnable runs.
         mMediaManager.requestStorageAccess(new Runnable() {

             @Override
             public void run() {
                 if (isExecuting) {
                     return;
                 }

                 final List<SecretAlbumItemInfo> list = new ArrayList<SecretAlbumItemInfo>();
                 for (SecretAlbumItemInfo item : mList) {
                     if (item.isSelected) {
                         list.add(item);
                     }
                 }
                 executeSaveContents(list.size(), 0, list);
             }
         });
         break;
         }
        }
    }

    /**
     * Saves selectedList[index] on a background task, then recurses from onPostExecute with index
     * + 1, so the copies run strictly one after another. An empty selection ends at once without a
     * dialog.
     */
    private void executeSaveContents(final int total, final int index, final List<SecretAlbumItemInfo> selectedList) {
        if (total == 0) {
            isExecuting = false;
            return;
         }

        // showProgressDialog returns early when a dialog already exists, so every recursive call
        // after the first reuses the same dialog with its original maximum.
        showProgressDialog(total, getString(R.string.msg_file_saving));

        new AsyncTask<String, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Runs off the main thread: copies the file and, on success, asks the media
                // scanner to index the copy so it appears in galleries.
                final SecretAlbumItemInfo item = selectedList.get(index);

             // 保存先へコピー
                final File src = new File(item.path);
                final File dst = generateSaveFilePath(item.mimetype);
                final boolean isSave = copyCache(src, dst);
                if (isSave) {
                    Log.d(TAG, "Scan　Start　|　 path:" + dst.toString());
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[] { dst.toString() },
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d(TAG, "Scan　Completed　|　 path:" + path + ", uri:" + uri.toString());
                                    }
                             });

                }

                return (false);
             }

            @Override
            protected void onPostExecute(Boolean result) {
                // Example with 3 items: after index 0 and 1 the progress becomes 1 and 2 and the
                // next copy starts. After index 2 it is set to 3 and the dialog closes 300 ms
                // later.
                if ((total - 1) > index) {
                    mProgressDialog.setProgress(index + 1);
                    executeSaveContents(total, index + 1, selectedList);
                } else {
                    mProgressDialog.setProgress(total);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            clearSelected();
                            Toast.makeText(mApp, R.string.msg_info_saved, Toast.LENGTH_SHORT).show();
                            isExecuting = false;
                        }
                    }, 300);
                }
            }
        }.execute();
    }

    /**
     * Videos go to the app's movie directory and everything else to its image directory. The name
     * is the current time in milliseconds plus the extension from getCacheExt.
     */
    private File generateSaveFilePath(String contentType) {

        final File dir;
        if ("video/mp4".equalsIgnoreCase(contentType)) {
            dir = App.getMovieDirectory(mApp);
        } else {
            dir = App.getImageDirectory(mApp);
        }

        final String name = String.valueOf(System.currentTimeMillis());

        return new File(dir, name + getCacheExt(contentType));
    }

    /**
     * Only PNG, JPEG and MP4 get an extension, compared case-insensitively; any other type yields
     * a file name with no extension.
     */
    private String getCacheExt(String contentType) {
        if ("image/png".equalsIgnoreCase(contentType)) {
            return ".png";
        } else if ("image/jpeg".equalsIgnoreCase(contentType)) {
            return ".jpg";
        } else if ("video/mp4".equalsIgnoreCase(contentType)) {
            return ".mp4";
        } else {
            return "";
        }
    }

    /**
     * Copies srcFile to file through FileChannel.transferTo, creating missing parent folders and
     * the target file first. It returns true only if every byte was transferred; a missing source
     * or any I/O exception gives false.
     */
    private boolean copyCache(final File srcFile, final File file) {
        if (null == srcFile || !srcFile.exists()) {
            return (false);
        }

        final File folder = file.getParentFile();

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            fis = new FileInputStream(srcFile);
            inChannel = fis.getChannel();

            // An existing target is opened with append false, so its contents are replaced rather
            // than extended.
            if (!file.exists()) {
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                file.createNewFile();
            }

            if (file.exists()) {
                fos = new FileOutputStream(file, false);
                outChannel = fos.getChannel();

                // A zero-length source skips the loop and still counts as copied, since pos and
                // size are both 0.
                final long size = inChannel.size();
                long pos = 0L;
                long count = 0L;

                // transferTo may move fewer bytes than asked, so the loop advances pos until the
                // size is reached. It stops early on a zero return so it cannot spin forever.
                while (pos < size) {
                    count = inChannel.transferTo(pos, size, outChannel);
                    if (count <= 0) {
                        break;
                    }
                    pos += count;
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
            // Each stream and channel is closed in its own try, so a failure closing one still
            // lets the others close.
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Deletes selectedList[index] through SecretAlbumHelper and continues with the next index only
     * after a SUCCESS callback. The first failure stops the chain, leaving later items undeleted.
     */
    private void executeDeleteContents(final int total, final int index, final List<SecretAlbumItemInfo> selectedList) {
        if(total == 0) {
            isExecuting = false;
            return;
         }

        // selectedList is a separate list, so removals from mList made by the broadcast below do
        // not shift these indexes.
        final SecretAlbumItemInfo item = selectedList.get(index);

        showProgressDialog(total, getString(R.string.msg_file_deleting));

        new SecretAlbumHelper(this, null).executeSecretAlbumDelete(item.fid, new SecretAlbumHelper.SecretAlbumCallBack() {
            @Override
            public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                // Hides the grid's progress bar before status handling, whichever status arrives.
                if (null != myProgressBar) {
                    myProgressBar.setVisibility(View.GONE);
                    }

                if (SecretAlbumHelper.STATUS.NETWORK_ERROR == status) {
                    Toast.makeText(mApp, R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                }
                else if (SecretAlbumHelper.STATUS.SERVER_ERROR == status) {
                    Toast.makeText(mApp, R.string.msg_err_server_error, Toast.LENGTH_SHORT).show();
                }
                else if (SecretAlbumHelper.STATUS.NOT_PREMIUM == status) {
                    // The purchase button opens AboutPremiumServiceActivity; the cancel button
                    // does nothing extra beyond the dialog's own dismissal.
                    createPremiumStatusErrorDialog(SecretAlbumActivity.this,
                    new DialogInterface.OnClickListener() {
                    @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(getApplicationContext(),AboutPremiumServiceActivity.class);
                            startActivity(intent);
                        }
                        },
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                         }
                        }).show();
            }
                else if (SecretAlbumHelper.STATUS.FAILED_ERROR == status) {
                    Toast.makeText(mApp, R.string.msg_err_failed_delete, Toast.LENGTH_SHORT).show();
            }
                else if (SecretAlbumHelper.STATUS.SUCCESS == status) {
                    // The removal broadcast reaches this activity's own receiver, which drops the
                    // item from mList and refreshes the grid.
                    final Intent intent = new Intent(App.ACTION_UPDATE_SECRET_ALBUM);
                    intent.putExtra(Intents.INTENT_KEY_SECRET_ALBUM_REMOVED_FID, item.fid);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                     // Same progress pattern as saving: progress is index + 1 between items, and
                     // after the last one it is set to total and the dialog closes 300 ms later.
                     if ((total - 1) > index) {
                        mProgressDialog.setProgress(index + 1);
                        executeDeleteContents(total, index + 1, selectedList);
                    } else {
                        mProgressDialog.setProgress(total);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                                clearSelected();
                                Toast.makeText(mApp, R.string.com_deleted, Toast.LENGTH_SHORT).show();
                                isExecuting = false;
                            }
                        }, 300);

                }
            }

                // Any non-success status closes the dialog, clears the selection and ends the
                // operation.
                if (status != SecretAlbumHelper.STATUS.SUCCESS) {
                    mProgressDialog.dismiss();
                    clearSelected();
                    isExecuting = false;
                    }
        }
        });
    }

    /**
     * Creates at most one non-cancellable horizontal progress dialog at a time; clearing the field
     * on dismiss is what allows the next save or delete to open a fresh one.
     */
    private void showProgressDialog(int total, String message) {
        if (mProgressDialog != null) {
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(total);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                mProgressDialog = null;
            }
        });
    }

    /**
     * Builds the non-premium dialog; cancelling it also hides the grid progress bar before
     * dismissing.
     */
    private CustomAlertDialog createPremiumStatusErrorDialog(Activity activity, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

        return new CustomAlertDialog.Builder(activity).setMessage(R.string.msg_err_not_premium_member).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                /* プログレスバーを隠す */
                if (null != myProgressBar) {
                    myProgressBar.setVisibility(View.GONE);
                 }
                arg0.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, cancelListener).setPositiveButton(R.string.com_purchase, okListener).create();

    }
    /**
     * Both cancellation by the back key or an outside tap and the negative button call
     * negativeListener; the cancel path passes 0 as the button value.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener opsitiveListener) {
        new CustomAlertDialog.Builder(getActivity()).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, 0);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
            }
        }).setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (opsitiveListener != null) {
                    opsitiveListener.onClick(dialog, which);
                }
            }
        }).create().show();
    }
    /**
     * Keeps mList in step with album changes. It deletes a row by fid, appends newly added rows
     * when the user is near the end, and otherwise reloads through loadData.
     */
    private final BroadcastReceiver mUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (App.ACTION_UPDATE_SECRET_ALBUM.equals(action)) {
                // Set while handling so onScroll cannot start its own page load in the middle; it
                // is cleared at the end of this method.
                isRefreshing = true;
                /* リストが空のときは最初から読み込む */
                if (mList.size() == 0) {
                    // With nothing loaded, a full first-page reload is used whatever the extras
                    // say.
                    loadData(false);
                }
                else {
                    // A removed fid takes priority; the added count is only looked at when no fid
                    // is present, and it defaults to 0 when absent.
                    final String mFid = intent.getStringExtra(Intents.INTENT_KEY_SECRET_ALBUM_REMOVED_FID);
                    final int mAdded = intent.getIntExtra(Intents.INTENT_KEY_SECRET_ALBUM_ADDED_FID_COUNT, 0);
                    int mPos = 0;

                    /* 削除データがあるときのみ */
                    if (!TextUtils.isEmpty(mFid)) {
                        // Finds the first row with the removed fid. If none matches, mPos ends
                        // equal to the list size and nothing is removed.
                        for (SecretAlbumItemInfo info : mList) {
                            if (info.fid.equals(mFid)) {
                                break;
                            }
                            mPos++;
                        }
                        if (mPos < mList.size()) {
                            mList.remove(mPos);
                        }

                        mAdapter.notifyDataSetChanged();
                        if (mList.size() > 0) {
                            myNoData.setVisibility(View.GONE);
                        }
                        else {
                            myNoData.setVisibility(View.VISIBLE);
                        }
                    }
                    /* 追加データがあるときのみ */
                    else if (mAdded > 0) {
                        /* リスト取得スペースにいるかを判定する */
                        if (mNextLoadPosition <= mCurrentPosition) {
                            // Near the end of the list, exactly mAdded rows are read after the
                            // rows already held and appended, then the scroll threshold is
                            // recomputed.
                            final List<SecretAlbumItemInfo> list =
                                    DbSecretAlbum.getSecretAlbumInfoList(DbHelper.getInstance(getApplicationContext()).getWritableDatabase(), mAdded, mList.size());
                            mList.addAll(list);
                            mAdapter.notifyDataSetChanged();
                            culucurateNextPosition(true);
                            myNoData.setVisibility(View.GONE);
                        }
                        /* リスト取得スペースにいないとき */
                        else {
                            /* 現在取得されたリスト数が45の倍数か判定する */
                            if (mList.size() % ONCE_LOAD_COUNT == 0) {
                                // Away from the end, a size that is a whole number of pages gets
                                // the next page appended, e.g. 45 rows reads from offset 45. Any
                                // other size is reloaded from the first page.
                                loadData(true);
                            }
                            else {
                                loadData(false);
                            }
                        }
                    }
                }
                isRefreshing = false;
            }
        }
    };

    /**
     * With items selected, back only clears the selection; with none selected it closes the
     * screen.
     */
    private void doBack() {
        if(mSelectedItemCount > 0){
            clearSelected();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * Always offers the scrapbook entry, plus "edit" in preview mode or "preview" in edit mode, so
     * the menu toggles between the two.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, CONTEXT_MENU_SCRAPBOOK, 0, getString(R.string.com_scrapbook));

        if(mMenuMode == MENU_MODE_PREVIEW){
            menu.add(0, CONTEXT_MENU_EDIT, 0, getString(R.string.com_edit));
        }
        else if(mMenuMode == MENU_MODE_EDIT){
            menu.add(0, CONTEXT_MENU_PREVIEW, 0, getString(R.string.com_preview));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;

        switch (item.getItemId()) {
        // Clears the selection before opening MessageSelectActivity and tags the intent with this
        // class's simple name as its origin.
        case CONTEXT_MENU_SCRAPBOOK: {
            clearSelected();
            Intent intent = new Intent(getApplicationContext(), MessageSelectActivity.class);
            intent.putExtra(App.EXTRA_FROM, SecretAlbumActivity.class.getSimpleName());
            startActivity(intent);
            break;
            }
        case CONTEXT_MENU_EDIT: {
            mMenuMode = MENU_MODE_EDIT;
            break;
            }
        // Leaving edit mode drops any selection so the footer does not linger in preview mode.
        case CONTEXT_MENU_PREVIEW:{
            clearSelected();
            mMenuMode = MENU_MODE_PREVIEW;
            break;
        }
        default:
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

}
