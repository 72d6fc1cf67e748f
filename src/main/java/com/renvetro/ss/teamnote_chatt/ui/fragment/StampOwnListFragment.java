/*
 * Shows the user's owned stamp packs in a list with two modes: in display mode rows open a detail
 * screen or start a download, and in edit mode rows can be checked for deletion or dragged to a
 * new order. The shared mList backs the adapter. refreshData and refreshProgress replace its
 * contents from a CornerResult, FileDeleteTask removes packs whose deletion committed, and the
 * drag listener moves a pack within it and saves the new order to the database. In edit mode a
 * full-screen FrameLayout laid over the activity content receives the touches and holds a
 * translucent snapshot of the dragged row. After a delete or a reorder, the current list is sent
 * as a local broadcast.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.CornerResult;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.Pack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.loopj.android.image.SmartImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the two delete-bar buttons and as the item click listener for the
 * list rows.
 */
public class StampOwnListFragment extends AbstractStampListFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private FrameLayout mRoot;
    private FrameLayout mScreen;
    private ImageView mMoveImage;
    /**
     * List position of the row being dragged. Integer.MAX_VALUE means no drag, and -1 means a
     * touch that hit no row. getView hides the row whose position equals this value, and MAX_VALUE
     * never matches a real row.
     */
    private int mMovePosition = Integer.MAX_VALUE;
    /**
     * Pack being dragged, held by reference so the drop can remove and reinsert the same object in
     * mList.
     */
    private Pack mMovePack;
    /**
     * Created anew each time changeMode enters edit mode, and null until the first time that
     * happens.
     */
    private SlideTouchListener mSlideTouchListener;
    
    private IStampListFragmentListener mListener;
    private ListView myListView;
    /**
     * Backs the adapter and is shared with FileDeleteTask's background thread, which reads it only
     * inside synchronized (mList) blocks.
     */
    private ArrayList<Pack> mList;
    private ArrayAdapter<Pack> mAdapter;
    private View myEmptyView;
    private ProgressBar myProgressBar;
    private Button myDelete;
    private Button myDeleteCancel;
    private LinearLayout myDeleteController;
    /**
     * Compared against StampActivity.MODE_EDIT and MODE_DISP. The adapter reads it each time it
     * binds a row, so a change shows only after notifyDataSetChanged.
     */
    private int mMode;
    /**
     * True from FileDeleteTask.onPreExecute until its onPostExecute. While it is set, doDeleteItem
     * starts no second task.
     */
    private boolean isDeleting;
    private StampManager mStampManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mListener is set only when the host activity implements the interface; otherwise it
        // stays null.
        if (getActivity() instanceof IStampListFragmentListener) {
            mListener = (IStampListFragmentListener) getActivity();
        }
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_stamp_own, container, false);
        // Used for deleting stamp files in FileDeleteTask and for starting downloads from a row's
        // touch area.
        mStampManager = new StampManager(getApplicationContext());
        myListView = getViewById(view, R.id.myListView);
        mList = new ArrayList<>();
        // The adapter wraps mList itself, so every change to mList shows in the rows after
        // notifyDataSetChanged.
        mAdapter = new StampOwnListAdapter(this.getApplicationContext(), R.layout.listitem_stamp, mList);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(this);
        myProgressBar = getViewById(view, R.id.myProgressBar);
        myDeleteController = getViewById(view, R.id.myDeleteController);
        myDelete = getViewById(view, R.id.myDelete);
        myDelete.setOnClickListener(this);
        myDeleteCancel = getViewById(view, R.id.myDeleteCancel);
        myDeleteCancel.setOnClickListener(this);
        myEmptyView = getViewById(view, R.id.myEmptyView);

        return view;
    }

    @Override
    protected void doInitialize() {
        // android.R.id.content is the window's content FrameLayout. The overlay is added as its
        // last child, so it is drawn above the fragment's views and receives touches first.
        mRoot = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        mScreen = new FrameLayout(getApplicationContext());
        mScreen.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        mRoot.addView(mScreen);
        // doFinalize removes the layer on pause, so a resume in edit mode installs the drag
        // listener on the new one.
        if (mMode == StampActivity.MODE_EDIT) {
            mScreen.setOnTouchListener(mSlideTouchListener);
        }
    }

    @Override
    protected void doFinalize() {
        // The null checks cover a doFinalize call made before doInitialize has run.
        if (mRoot != null && mScreen != null) {
            mRoot.removeView(mScreen);
        }
    }

    @Override
    protected ProgressBar getProgressBar() {
        return myProgressBar;
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        // The empty view is shown whenever the list is null or empty when loading ends.
        if (mList != null && mList.size() != 0) {
            myEmptyView.setVisibility(View.GONE);
        } else {
            myEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In display mode a tap opens the detail screen for the tapped pack's code. In edit mode
        // it toggles that row's checkbox.
        if (mMode == StampActivity.MODE_DISP) {
            Intent i = new Intent(getApplicationContext(), StampDetailActivity.class);
            i.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
            startActivity(i);
        } else {
            // Uses the view the adapter cached for this position, not the view argument. The
            // checkbox state is then copied to pack.checkDelete, which doDeleteItem and
            // FileDeleteTask read.
            View itemView = ((StampOwnListAdapter) mAdapter).getViewList().get(position);
            CheckBox myCheck = (CheckBox) itemView.findViewById(R.id.myCheck);
            myCheck.setChecked(!myCheck.isChecked());
            mList.get(position).checkDelete = myCheck.isChecked();
        }
    }

    @Override
    public void refreshProgress(String code, CornerResult result) {
        // Results without an own section are ignored.
        if (result.own == null) {
            return;
        }
        // In edit mode, progress updates leave mList and the rows untouched.
        if (mMode != StampActivity.MODE_EDIT) {
            synchronized (mList) {
                mList.clear();
                mList.addAll(result.own.packs);
            }
            mAdapter.notifyDataSetChanged();
            // Returns the position the adapter last bound this code at, or -1 when no bound row
            // holds this code.
            int pos = ((StampOwnListAdapter) mAdapter).getItemPosition(code);
            if (pos != -1) {
                int firstPos = myListView.getFirstVisiblePosition();
                View v = myListView.getChildAt(pos - firstPos);
                // getView rebinds the adapter's cached view for pos in place, so the returned view
                // can be discarded. The visible child v is passed only as convertView, and the
                // adapter does not use it.
                if (mList.size() > 0 && pos < mList.size()) {
                    if (mMode == StampActivity.MODE_DISP) {
                        mAdapter.getView(pos, v, myListView);
                    }
                }
            }
        }
    }

    @Override
    public void refreshData(CornerResult result) {
        if (result.own == null) {
            return;
        }
        int oldSize = mList.size();
        int newSize = result.own.packs.size();
        // Shifts a marked drag position by the change in list size. For example, a drag at
        // position 3 with the old size 5 and the new size 7 becomes 5. The values -1 and MAX_VALUE
        // are left unchanged.
        if (mMovePosition != -1 && mMovePosition != Integer.MAX_VALUE) {
            mMovePosition = mMovePosition + (newSize - oldSize);
        }
        // Copies checkDelete and progress from each old pack to the new pack with the same code,
        // so a refresh keeps selections and running download progress. Packs that are missing from
        // the new list lose their state.
        for (Pack oldPack : mList) {
            Pack newPack = StampManager.findStampPack(result.own.packs, oldPack.code);
            if (newPack != null) {
                newPack.checkDelete = oldPack.checkDelete;
                newPack.progress = oldPack.progress;
            }
        }
        synchronized (mList) {
            mList.clear();
            mList.addAll(result.own.packs);
        }
        mAdapter.notifyDataSetChanged();
        if (mMode == StampActivity.MODE_EDIT) {
            // Resolves the dragged pack against the new list, so the drop moves an object that is
            // actually in mList.
            if (mMovePosition > -1 && mMovePosition != Integer.MAX_VALUE) {
                mMovePack = getHitStampPack(mMovePosition);
            }
        }
    }

    @Override
    public void resetStamp(List<String> list) {
        // Changes only pack fields and does not notify the adapter, so rows show the change at
        // their next bind.
        for (String code : list) {
            Pack pack = StampManager.findStampPack(mList, code);
            if (pack != null) {
                // With status 0 and progress 0, getView shows an enabled download button and hides
                // the progress bar.
                pack.status = 0;
                pack.progress = 0;
            }
        }
    }

    /**
     * Edit mode shows the delete bar and lets the overlay take touches. Any other mode hides the
     * bar, clears delete flags and detaches the listener from the overlay.
     */
    public void changeMode(int mode) {
        mMode = mode;
        if (mode == StampActivity.MODE_EDIT) {
            mAdapter.notifyDataSetChanged();
            myListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            myDeleteController.setVisibility(View.VISIBLE);
            // A new listener per entry into edit mode starts with its drag fields unset.
            mSlideTouchListener = new SlideTouchListener();
            if (mScreen != null) {
                mScreen.setOnTouchListener(mSlideTouchListener);
            }
        } else {
            mAdapter.notifyDataSetChanged();
            myListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            myDeleteController.setVisibility(View.GONE);
            // Clears the flags on the packs. The rows show the change at their next bind.
            clearDeleteCheck();
            if (mScreen != null) {
                mScreen.setOnTouchListener(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myDelete:
                // Starts deletion of the checked packs.
                doDeleteItem();
                break;
            case R.id.myDeleteCancel:
                // Cancel tells the host first, then clears every pack's delete flag.
                mListener.onCancelClicked();
                clearDeleteCheck();
                break;
        }
    }

    /**
     * The Toast for no selection is shown both when nothing is checked and when a delete task is
     * already running.
     */
    private void doDeleteItem() {
        boolean hasChecked = false;
        synchronized (mList) {
            for (Pack p : mList) {
                if (p.checkDelete) {
                    hasChecked = true;
                    break;
                }
            }
        }
        // Runs through the helper's parallel executor, so this task does not wait behind other
        // AsyncTasks.
        if (hasChecked == true && !isDeleting()) {
            AsyncTaskExecutionHelper.executeParallel(new FileDeleteTask());
        } else {
            Toast.makeText(getApplicationContext(), R.string.msg_err_noSelection,
                Toast.LENGTH_SHORT).show();
        }
    }

    private void clearDeleteCheck() {
        for (Pack p : mList) {
            p.checkDelete = false;
        }
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    /**
     * Deletes the checked packs off the UI thread. onPreExecute shows the progress bar,
     * doInBackground writes the database and deletes files, and onPostExecute updates mList and
     * reports the result on the UI thread.
     */
    private class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

        private List<String> mDeletedStampList;

        protected FileDeleteTask() {
        }

        @Override
        protected void onPreExecute() {
            isDeleting = true;
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Rebuilt on each run, then replaced at the end by the list of codes whose deletion
            // committed.
            mDeletedStampList = new ArrayList<>();
            // The codes are gathered under the lock first. The packs are removed from mList in
            // onPostExecute.
            synchronized (mList) {
                for (Pack pack : mList) {
                    if (pack.checkDelete) {
                        mDeletedStampList.add(pack.code);
                    }
                }
            }
            List<String> deleted = new ArrayList<>();
            SQLiteOpenHelper helper = DbHelper.getInstance(mApp);
            for (String code : mDeletedStampList) {
                boolean bRet = true;
                // Copies only the code and charge fields from the matching pack. The copy is made
                // under the lock because the UI thread can change mList in the meantime.
                Pack delPack = new Pack();
                synchronized (mList) {
                    for (Pack pack : mList) {
                        if (pack.code.equals(code)) {
                            delPack.code = code;
                            delPack.is_charge = pack.is_charge;
                            delPack.charge_amount = pack.charge_amount;
                            break;
                        }
                    }
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                // Each pack has its own transaction. It commits only if the database change and
                // the file deletion both succeed, and otherwise rolls back. Only committed packs
                // are removed from mList, in onPostExecute.
                db.beginTransaction();
                try {
                    // The stamp entries for the code are removed for both paid and free packs.
                    DbStampEntry.deleteByCode(db, delPack.code);

                    DbStampPack dbStampPack = DbStampPack.getStampPack(db, code);
                    // A paid pack (charge_amount > 0, for example 120) keeps its pack row with
                    // status set to 2, which getView then treats as not deletable in edit mode. A
                    // free pack (charge_amount 0) has its pack row deleted.
                    if (delPack.charge_amount > 0) {
                        if (dbStampPack != null) {
                            dbStampPack.status = 2;
                            bRet = dbStampPack.save(db);
                        }
                    } else {
                        if (dbStampPack != null) {
                            bRet = dbStampPack.delete(db);
                        }
                    }
                    // Files are deleted only after the database step succeeds. If file deletion
                    // fails, the rollback keeps the entry and pack rows.
                    if (bRet) {
                        bRet = mStampManager.deleteStampFiles(code);
                    }
                    if (bRet) {
                        db.setTransactionSuccessful();
                        deleted.add(code);
                    }
                } finally {
                    db.endTransaction();
                }
            }

            mDeletedStampList = deleted;
            // The result is always TRUE. Per-pack failures only leave the code out of
            // mDeletedStampList.
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. The iterator's remove drops matching packs without a
            // ConcurrentModificationException.
            isDeleting = false;
            synchronized (mList) {
                Iterator<Pack> it = mList.iterator();
                while (it.hasNext()) {
                    if (mDeletedStampList.contains(it.next().code)) {
                        it.remove();
                    }
                }
            }
            // Shows or hides the empty view directly, because hideProgressBar is called only
            // further down.
            if (mList != null && mList.size() != 0) {
                myEmptyView.setVisibility(View.GONE);
            } else {
                myEmptyView.setVisibility(View.VISIBLE);
            }
            if (mListener != null) {
                // Reports only the codes whose transaction committed.
                mListener.onStampDeleted(mDeletedStampList);
            }
            mAdapter.notifyDataSetChanged();
            // Clears the delete button's selected state once the task has finished.
            myDelete.setSelected(false);
            hideProgressBar();
            // Sent after the removal, so the broadcast carries the remaining packs.
            sendBroadcast();
        }
    }

    /**
     * Caches one row view per list position in mViewList and one code per position in
     * mSparseArray. getView reuses the cached view for a position instead of convertView, so each
     * position keeps its own view, and the fragment and drag listener can look up row views by
     * position.
     */
    private class StampOwnListAdapter extends ArrayAdapter<Pack> {

        /**
         * Row view by the list position it was last bound at.
         */
        private SparseArray<View> mViewList;
        /**
         * Pack code by the list position it was last bound at. getItemPosition searches it.
         */
        private SparseArray<String> mSparseArray;
        private NumberFormat mNumberFormat;
        private LayoutInflater inflater;
        private int mResId;

        public StampOwnListAdapter(Context context, int resourceId, List<Pack> list) {
            super(context, resourceId, list);
            inflater = LayoutInflater.from(context);
            mResId = resourceId;
            mViewList = new SparseArray<View>();
            mSparseArray = new SparseArray<String>();
            // Formats charge amounts with the default locale's digit grouping. For example, 1200
            // becomes "1,200" in a locale that groups digits with commas.
            mNumberFormat = NumberFormat.getNumberInstance();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Pack item = getItem(position);
            View view = null;
            ViewHolder holder = null;
            // A view is inflated only the first time a position is bound. After that, the cached
            // view and its holder are reused.
            if (mViewList.get(position) == null) {
                view = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = mViewList.get(position);
                holder = (ViewHolder)view.getTag();
            }
            // Clears the icon when the URL differs from the one last set, so an old bitmap does
            // not show while the new one loads.
            if (!item.thumb_url.equals(holder.myIcon.getTag())) {
                holder.myIcon.setImageBitmap(null);
            }
            holder.myIcon.setImageUrl(item.thumb_url);
            holder.myIcon.setTag(item.thumb_url);
            holder.myName.setText(item.name);
            holder.myDescription.setText(item.text);
            // The tag is reset to false on every bind and set to true below for packs that cannot
            // be edited. SlideTouchListener reads it on touch down to refuse a drag.
            holder.myListItemLayout.setTag(R.id.view_tag_cannot_edit_stamp, false);

            if (mMode == StampActivity.MODE_EDIT) {
                holder.myCheck.setVisibility(View.VISIBLE);
                holder.mySlide.setVisibility(View.VISIBLE);

                holder.myDownload.setVisibility(View.GONE);
                holder.myDownloadProgress.setVisibility(View.INVISIBLE);
                // 購入済み、購入されていない有料スタンプは削除不可とする
                if (item.charge_amount > 0) {
                    // Rows with charge_amount > 0 and status 2, the state FileDeleteTask writes
                    // for a deleted paid pack, hide the checkbox and drag handle.
                    if (item.status == 2) {
                        holder.myCheck.setVisibility(View.INVISIBLE);
                        holder.mySlide.setVisibility(View.GONE);
                        holder.myListItemLayout.setTag(R.id.view_tag_cannot_edit_stamp, true);
                    }
                }

            } else {
                holder.myCheck.setVisibility(View.GONE);
                holder.mySlide.setVisibility(View.GONE);

                holder.myDownload.setVisibility(View.VISIBLE);
                holder.myDownloadProgress.setVisibility(View.VISIBLE);
                holder.myDownload.setImageResource(R.drawable.selector_button_stamp_download);
                // Status 1 disables the download button and the touch area. Otherwise a progress
                // above 0 marks a running download: the button is selected and the touch area is
                // disabled.
                if (item.status == 1) {
                    holder.myDownload.setEnabled(false);
                    holder.myTouchRange.setEnabled(false);
                    holder.myDownloadProgress.setVisibility(View.INVISIBLE);

                } else {
                    holder.myDownload.setEnabled(true);
                    if (item.progress > 0) {
                        holder.myDownloadProgress.setVisibility(View.VISIBLE);
                        holder.myDownload.setSelected(true);
                        holder.myTouchRange.setEnabled(false);
                    } else {
                        holder.myDownloadProgress.setVisibility(View.INVISIBLE);
                        holder.myDownload.setSelected(false);
                        holder.myTouchRange.setEnabled(true);
                    }
                }
            }
            // The coin amount is shown for any paid pack in both modes.
            if (item.charge_amount > 0) {
                holder.myChargeLayout.setVisibility(View.VISIBLE);
                holder.myCoin.setText(mNumberFormat.format(item.charge_amount));
            } else {
                holder.myChargeLayout.setVisibility(View.GONE);
            }
            if (item.isSound) {
                holder.mySoundCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mySoundCheck.setVisibility(View.GONE);
            }
            // The row being dragged stays in place but is invisible, leaving a gap while the
            // snapshot floats above.
            if (position == mMovePosition) {
                holder.myListItemLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.myListItemLayout.setVisibility(View.VISIBLE);
            }
            holder.myDownloadProgress.setProgress(item.progress);
            final ViewHolder holder2 = holder;
            // A new listener is set on each bind. Taps are ignored while the download button is
            // selected or in edit mode.
            holder.myTouchRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder2.myDownload.isSelected() || mMode == StampActivity.MODE_EDIT) {
                        return;
                    }
                    // A positive object_type opens the detail screen. Otherwise the download
                    // starts and progress is set to 1, so later binds keep the in-progress state
                    // until refreshProgress brings real values.
                    if (item.object_type > 0) {
                        Intent i = new Intent(getApplicationContext(), StampDetailActivity.class);
                        i.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
                        startActivity(i);

                    } else {
                        holder2.myDownload.setSelected(true);
                        holder2.myTouchRange.setEnabled(false);
                        holder2.myDownloadProgress.setVisibility(View.VISIBLE);
                        item.progress = 1;
                        mStampManager.download(item.code, item.name);
                    }
                }
            });
            holder.myCheck.setChecked(item.checkDelete);
            // Entries here are only overwritten, never removed, so positions bound earlier stay in
            // both arrays.
            mViewList.put(position, view);
            mSparseArray.put(position, item.code);
            return view;
        }

        /**
         * Searches the recorded codes in key order and returns the first position whose code
         * matches.
         */
        public int getItemPosition(String code) {
            int size = mSparseArray.size();
            for (int i = 0; i < size; i++) {
                if (mSparseArray.valueAt(i).equals(code)) {
                    return mSparseArray.keyAt(i);
                }
            }
            return -1;
        }

        /**
         * Gives the fragment and the drag listener access to the cached row views by position.
         */
        public SparseArray<View> getViewList() {
            return mViewList;
        }

        /**
         * Looks up a row's child views once, when the row is inflated, and keeps them for later
         * binds.
         */
        public class ViewHolder {
            final CheckBox myCheck;
            final TextView myName;
            final SmartImageView myIcon;
            final TextView myDescription;
            final ImageView mySlide;
            final ImageView myDownload;
            final ProgressBar myDownloadProgress;
            final LinearLayout myListItemLayout;
            final RelativeLayout myTouchRange;
            final ImageView mySoundCheck;
            final LinearLayout myChargeLayout;
            final TextView myCoin;

            ViewHolder(View view) {
                myCheck = getViewById(view, R.id.myCheck);
                myName = getViewById(view, R.id.edtFirstNameJP);
                myIcon = getViewById(view,  R.id.myIcon);
                myDescription = getViewById(view, R.id.myDescription);
                mySlide = getViewById(view, R.id.mySlide);
                myDownload = getViewById(view, R.id.myDownload);
                myDownloadProgress = getViewById(view, R.id.myDownloadProgress);
                myListItemLayout = getViewById(view, R.id.myListItemLayout);
                myTouchRange = getViewById(view, R.id.myTouchRange);
                mySoundCheck = getViewById(view, R.id.mySoundCheck);
                myChargeLayout = getViewById(view, R.id.myChargeLayout);
                myCoin = getViewById(view, R.id.myCoin);
            }
        }
    }


        /**
         * Attached to the overlay in edit mode. Touch down picks a row and floats a snapshot of
         * it, move drags the snapshot and scrolls the list at its edges, and up or cancel drops
         * the pack at the target position and saves the order.
         */
        private class SlideTouchListener implements View.OnTouchListener {

            /**
             * Period in milliseconds of the auto-scroll timer.
             */
            private static final int AUTO_SCROLL_INTERVAL = 50;
            /**
             * Raw screen Y of the previous touch event.
             */
            private int mOffsetY;
            /**
             * Screen Y of the dragged image's centre.
             */
            private int mCurrentY;
            private int mMoveViewHeight;

            private int mListViewTop;
            private int mListViewBottom;
            private boolean isMoving;
            /**
             * toGlobalYPosition subtracts this value from raw screen Y to get the Y used for the
             * overlay's margins and layout.
             */
            private int mGlobalOffsetY = mApp.getStatusBarHeight();

            private Timer mAutoScrollTimer;
            /**
             * Created on the thread that builds the listener, which is the UI thread via
             * changeMode. Runnables posted from the Timer thread therefore touch the ListView on
             * that thread.
             */
            private Handler mHandler = new Handler();

            public SlideTouchListener() {
            }

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int rawX = (int) e.getRawX();
                int rawY = (int) e.getRawY();

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // While the progress bar is visible, during loading or deletion, touches
                        // are consumed and no drag starts.
                        if (myProgressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }

                        mMoveImage = new ImageView(getApplicationContext());

                        Rect r = new Rect();
                        // List bounds in screen coordinates, used for hit tests and as the
                        // auto-scroll edges.
                        myListView.getGlobalVisibleRect(r);

                        mListViewTop = r.top;
                        mListViewBottom = r.bottom;

                        mCurrentY = rawY;
                        mOffsetY = rawY;

                        // Returns -1 when no cached row's touch range contains the point.
                        mMovePosition = getHitItemPosition(rawX, rawY);

                        if (mMovePosition != -1) {
                            View hitView = getHitItemView(mMovePosition);
                            // A row flagged as not editable resets mMovePosition to MAX_VALUE, and
                            // returning false starts no drag.
                            if  ((Boolean)hitView.findViewById(R.id.myListItemLayout)
                                    .getTag(R.id.view_tag_cannot_edit_stamp) == true) {
                                mMovePosition = Integer.MAX_VALUE;
                                return false;
                            }
                            isMoving = true;
                            mMoveViewHeight = hitView.getHeight();
                            mMovePack = getHitStampPack(mMovePosition);

                            // The drawing-cache bitmap is copied, so the snapshot survives after
                            // the cache is disabled. Alpha 204 of 255 makes it about 80% opaque.
                            hitView.setDrawingCacheEnabled(true);
                            Bitmap bitmap = hitView.getDrawingCache().copy(Bitmap.Config.ARGB_8888,
                                false);
                            hitView.setDrawingCacheEnabled(false);
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                            drawable.setAlpha(204);

                            // The real row is hidden, so only the snapshot shows at its place.
                            hitView.findViewById(R.id.myListItemLayout).setVisibility(View.INVISIBLE);
                            Rect hitR = new Rect();
                            hitView.getGlobalVisibleRect(hitR);

                            int top = hitView.getTop();
                            // top is negative when the row is partly scrolled above the list, and
                            // the visible rect is clipped there. Adding top moves the image to the
                            // row's true top. For example, a visible top of 300 with top -30 gives
                            // 270.
                            if (top < 0) {
                                hitR.top += top;
                            }

                            mMoveImage.setImageDrawable(drawable);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

                            layoutParams.setMargins(0, toGlobalYPosition(hitR.top), 0, 0);

                            mScreen.addView(mMoveImage, layoutParams);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (!isMoving) {
                            return true;
                        }
                        // The image moves by the same amount as the finger. For example, with
                        // mOffsetY 500 and rawY 520, incYPosition is -20 and mCurrentY grows by
                        // 20.
                        int incYPosition = mOffsetY - rawY;
                        mCurrentY = mCurrentY - incYPosition;

                        // Positions the image directly by layout, centred on mCurrentY, without
                        // changing its layout params.
                        mMoveImage.layout(0, toGlobalYPosition(mCurrentY - (mMoveViewHeight / 2)),
                            mMoveImage.getWidth(), toGlobalYPosition(mCurrentY + (mMoveViewHeight / 2)));

                        // Scrolls down when the image's bottom passes the list's bottom and up
                        // when its top passes the list's top. Otherwise any auto-scroll stops.
                        if (mCurrentY + (mMoveViewHeight / 2) > mListViewBottom) {
                            startAutoScroll(1);

                        } else if (mCurrentY - (mMoveViewHeight / 2) < mListViewTop) {
                            startAutoScroll(-1);

                        } else {
                            endAutoScroll();
                        }
                        mOffsetY = rawY;
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a drag that started on touch down is finished here. Other ups and
                        // cancels are just consumed.
                        if (isMoving) {
                            endAutoScroll();
                            mScreen.removeView(mMoveImage);
                            // The snapshot bitmap is recycled once its image is off the overlay.
                            Bitmap bitmap = ((BitmapDrawable) mMoveImage.getDrawable()).getBitmap();
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            // The target is computed before mMovePosition is reset, because
                            // getTargetItemPosition takes it as fromPosition.
                            int targetPosition = getTargetItemPosition(rawX, rawY, mMovePosition);
                            mMovePosition = Integer.MAX_VALUE;
                            if (targetPosition != -1) {
                                // Removes by reference, then inserts at the target, which
                                // getTargetItemPosition has already adjusted for the shift caused
                                // by the removal.
                                mList.remove(mMovePack);
                                mList.add(targetPosition, mMovePack);
                                doUpdateOrder();
                                sendBroadcast();
                            }
                            // Called even when there is no target, so the hidden row becomes
                            // visible again with mMovePosition back at MAX_VALUE.
                            mAdapter.notifyDataSetChanged();
                            isMoving = false;
                        }
                        return true;
                }
                return true;
            }

            /**
             * Writes sort values 1, 2, … in list order within one transaction. Packs without a
             * database row are skipped and take no number. For example, packs A, B (no row) and C
             * get A=1 and C=2.
             */
            private void doUpdateOrder() {
                SQLiteOpenHelper helper = DbHelper.getInstance(mApp);
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();

                try {
                    Pack pack;
                    int num = 1;
                    Iterator<Pack> iterator = mList.iterator();
                    while (iterator.hasNext()) {
                        DbStampPack dbStampPack;
                        pack = iterator.next();
                        dbStampPack = DbStampPack.getStampPack(db, pack.code);
                        if (dbStampPack != null) {
                            dbStampPack.sort = num;
                            dbStampPack.save(db);
                            num++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            private int toGlobalYPosition(int y) {
                return y - mGlobalOffsetY;
            }

            /**
             * Checks cached row views for positions below the list size. A hit counts only when
             * the touch range contains the point and the point lies strictly inside the list's
             * vertical bounds.
             */
            private int getHitItemPosition(int rawX, int rawY) {
                SparseArray<View> views = ((StampOwnListAdapter) mAdapter).getViewList();
                int size = mList.size();
                for (int i = 0; i < size; i++) {
                    if (views.get(i) != null) {
                        View v = views.get(i);
                        Rect r = new Rect();
                        v.findViewById(R.id.myTouchRange).getGlobalVisibleRect(r);
                        if (r.contains(rawX, rawY)) {
                            if (mListViewTop < rawY && mListViewBottom > rawY) {
                                return i;
                            }
                        }
                    }
                }
                return -1;
            }

            /**
             * For each visible position, the upper part of the row (its rect less half the image
             * height at the bottom) means drop before it, and the lower part (top pushed down by
             * half) means drop after it. The upper part is tested first where the two overlap.
             */
            private int getTargetItemPosition(int rawX, int rawY, int fromPosition) {
                SparseArray<View> views = ((StampOwnListAdapter) mAdapter).getViewList();
                int start = myListView.getFirstVisiblePosition();
                int finish = myListView.getLastVisiblePosition() + 1;
                for (int i = start; i < finish; i++) {
                    if (views.get(i) != null) {
                        View v = views.get(i);
                        Rect r = new Rect();
                        v.getGlobalVisibleRect(r);
                        r.bottom -= mMoveImage.getHeight() / 2;

                        if (r.contains(rawX, rawY)) {
                            if (mListViewTop - (mMoveImage.getHeight() / 2) < rawY) {
                                // Accounts for the removal shift. For example, moving from 1 onto
                                // the upper part of row 4 returns 3: removing 1 moves row 4 to
                                // index 3, and inserting at 3 puts the pack just before it.
                                return (fromPosition < i) ? (i - 1) : (i);
                            }
                        }
                        Rect r1 = new Rect();
                        v.getGlobalVisibleRect(r1);
                        r1.top += mMoveImage.getHeight() / 2;
                        if (r1.contains(rawX, rawY)) {
                            if (mListViewBottom + (mMoveImage.getHeight() / 2) > rawY) {
                                // For example, moving from 4 onto the lower part of row 2 returns
                                // 3, which puts the pack just after row 2.
                                return (fromPosition > i) ? (i + 1) : (i);
                            }
                        }
                    }
                }
                return -1;
            }

            /**
             * Returns the cached view for the position, or null for -1.
             */
            private View getHitItemView(int hitPosition) {
                SparseArray<View> views = ((StampOwnListAdapter) mAdapter).getViewList();
                if (hitPosition != -1) {
                    return views.get(hitPosition);
                }
                return null;
            }

            /**
             * While a timer exists, further calls do nothing, so the direction stays that of the
             * first call until endAutoScroll runs.
             */
            private void startAutoScroll(final int toPos) {
                if (mAutoScrollTimer == null) {
                    mAutoScrollTimer = new Timer();
                    mAutoScrollTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs on its own thread, so the scroll is posted to the
                            // handler's thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (toPos > 0) {
                                        int pos = myListView.getLastVisiblePosition();
                                        pos = pos + toPos;
                                        // Scrolls down toward one past the last visible position,
                                        // only while that stays within mList.size(). Scrolling up
                                        // targets one before the first visible position.
                                        if (pos <= mList.size()) {
                                            myListView.smoothScrollToPosition(pos);
                                        }
                                    } else {
                                        int pos = myListView.getFirstVisiblePosition();
                                        pos = pos + toPos;
                                        myListView.smoothScrollToPosition(pos);
                                    }
                                }
                            });
                        }
                    }, 0, AUTO_SCROLL_INTERVAL);
                }
            }

            /**
             * Cancels and purges the timer and clears the field, so the next startAutoScroll
             * creates a new timer.
             */
            private void endAutoScroll() {
                if (mAutoScrollTimer != null) {
                    mAutoScrollTimer.cancel();
                    mAutoScrollTimer.purge();
                    mAutoScrollTimer = null;
                }
            }
        }

    /**
     * Returns null for -1; any other value is used directly as an index into mList.
     */
    private Pack getHitStampPack(int hitPosition) {
        if (hitPosition != -1) {
            return mList.get(hitPosition);
        }
        return null;
    }

    /**
     * Sends the whole current mList as a parcelable list extra, delivered only within this app's
     * process through LocalBroadcastManager.
     */
    public void sendBroadcast() {
        Intent intent = new Intent(App.ACTION_STAMP_UPDATED);
        intent.putParcelableArrayListExtra(Intents.INTENT_KEY_OWN_STAMP_LIST, mList);
        LocalBroadcastManager localBroadcastManager =
            LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }
}
