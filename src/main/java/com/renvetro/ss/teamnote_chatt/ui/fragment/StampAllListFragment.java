/*
 * Lists every stamp pack in a ListView, lets the user start a pack download from its row and opens
 * a pack's details when a row is tapped. mList is the single data source: doCreateView hands it to
 * StampAllListAdapter, and refreshProgress, refreshData and resetStamp change it in place. After a
 * change, refreshProgress and refreshData redraw either all rows or a single one, while resetStamp
 * leaves redrawing to the next bind. The adapter records which pack code it drew at each position,
 * so refreshProgress can redraw one visible row without refreshing the whole list. Downloads are
 * started through mStampManager from a row's touch area.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class StampAllListFragment extends AbstractStampListFragment implements AdapterView.OnItemClickListener {

    // ===========================================================
    // Fields
    // ===========================================================

    private StampManager mStampManager;
    private ProgressBar myProgressBar;
    private ListView myListView;
    /**
     * mList is the same list object the adapter reads from, so it is always cleared and refilled
     * in place, never replaced.
     */
    private List<StampEntity.Pack> mList;
    private ArrayAdapter<StampEntity.Pack> mAdapter;

    // ===========================================================
    // Methods
    // ===========================================================

    @Nullable
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        // Creates the manager, list, adapter and progress bar together with the view; the refresh
        // methods below use all of them.
        View view = inflater.inflate(R.layout.fragment_stamp_all, container, false);
        mStampManager = new StampManager(getApplicationContext());
        myListView = (ListView) getViewById(view, R.id.myListView);
        mList = new ArrayList<>();
        // ArrayAdapter keeps a reference to mList rather than a copy, which is why later changes
        // to mList show up after a notify.
        mAdapter = new StampAllListAdapter(getApplicationContext(), R.layout.listitem_stamp, mList);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(this);
        myProgressBar = (ProgressBar) getViewById(view, R.id.myProgressBar);
        return view;
    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected ProgressBar getProgressBar() {
        return myProgressBar;
    }

    // ===========================================================
    // Listeners
    // ===========================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes mList directly, because the adapter draws its rows from the
        // same list in the same order.
        Intent intent = new Intent(getApplicationContext(), StampDetailActivity.class);
        intent.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
        startActivity(intent);
    }


    /**
     * Replaces the list with the new packs and redraws only the row for packCode, calling
     * notifyDataSetChanged only when the pack count changes.
     */
    @Override
    public void refreshProgress(String packCode, StampEntity.CornerResult cornerResult) {
        // Example: 5 packs before and 6 after redraws the whole list, while 5 before and 5 after
        // takes the single-row path below.
        int oldCount = mList.size();
        mList.clear();
        mList.addAll(cornerResult.all.packs);
        if (mList.size() != oldCount) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // The cast holds because doCreateView assigns a StampAllListAdapter to mAdapter.
        StampAllListAdapter adapter = (StampAllListAdapter) mAdapter;

        int itemPosition = adapter.getItemPosition(packCode);
        if (itemPosition != -1) {
            // getChildAt counts only attached rows, starting from the first visible one: a pack at
            // position 7 with row 5 at the top is child 2. A row off screen gives null, and
            // getView then inflates a detached row, so nothing on screen changes.
            int first = myListView.getFirstVisiblePosition();
            int index = itemPosition - first;
            View view = myListView.getChildAt(index);
            ListAdapter listAdapter = myListView.getAdapter();
            // Passing the existing row to getView makes the adapter rebind that row's ViewHolder
            // with the new pack data without notifying the whole list.
            listAdapter.getView(itemPosition, view, myListView);
        }
    }

    @Override
    public void refreshData(StampEntity.CornerResult cornerResult) {
        // Before the data is replaced, each local pack's progress is copied onto its counterpart
        // in the new result unless that counterpart's status is 1. Example: local pack A at
        // progress 40 and incoming A with status 0 ends at 40; incoming A with status 1 keeps its
        // own progress.
        for (StampEntity.Pack pack : mList) {
            StampEntity.Pack other = StampManager.findStampPack(cornerResult.all.packs, pack.code);
            if (other != null && other.status != 1) {
                other.progress = pack.progress;
            }
        }
        mList.clear();
        mList.addAll(cornerResult.all.packs);
        // Unlike refreshProgress, this always redraws every row.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetStamp(List<String> packCodes) {
        // Only the data is reset here: a pack code not found in mList is skipped, and rows show
        // the reset the next time getView binds them.
        for (String packCode : packCodes) {
            StampEntity.Pack toReset = StampManager.findStampPack(mList, packCode);
            if (toReset != null) {
                toReset.status = 0;
                toReset.progress = 0;
            }
        }
    }

    private class StampAllListAdapter extends ArrayAdapter<StampEntity.Pack> {
        private LayoutInflater inflater;
        private int mResId;
        /**
         * Maps each list position to the pack code last drawn there; getView fills it and
         * getItemPosition searches it by value.
         */
        private SparseArray<String> mSparseArray;

        public StampAllListAdapter(Context context, int resource, List<StampEntity.Pack> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            this.mResId = resource;
            mSparseArray = new SparseArray<>();
        }

        /**
         * Reuses convertView and its tagged ViewHolder when one is given, and inflates and tags a
         * new row only when convertView is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final StampEntity.Pack item = getItem(position);
            final ViewHolder holder;
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            holder.myIcon.setImageUrl(item.thumb_url);
            holder.myName.setText(item.name);
            holder.myDescription.setText(item.text);

            // The row state follows from the pack. Status 1 disables the download image and the
            // touch area and hides the bar. Otherwise a positive progress shows the bar, marks the
            // download image selected and disables the touch area. With zero progress the touch
            // area is enabled, so a download can be started.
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

            // GONE rather than INVISIBLE, so the icon takes no space when the pack has no sound.
            if (item.isSound) {
                holder.mySoundCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mySoundCheck.setVisibility(View.GONE);
            }

            holder.myDownloadProgress.setProgress(item.progress);
            // A new listener is set on every bind, so a recycled row always acts on its current
            // item and holder. The selected state of the download image prevents a second download
            // from starting in the same row.
            holder.myTouchRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!holder.myDownload.isSelected()) {
                        holder.myDownload.setSelected(true);
                        holder.myTouchRange.setEnabled(false);
                        holder.myDownloadProgress.setVisibility(View.VISIBLE);
                        // Setting progress to 1 puts the pack in the positive-progress state, so a
                        // later rebind of this row keeps the bar visible and the touch area
                        // disabled.
                        item.progress = 1;
                        mStampManager.download(item.code, item.name);
                    }
                }
            });

            // Overwrites any code previously recorded at this position.
            mSparseArray.put(position, item.code);

            return rowView;
        }

        /**
         * Scans entries in ascending position order and returns the first match's recorded list
         * position, or -1 when the code has not been drawn.
         */
        public int getItemPosition(String code) {
            int size = mSparseArray.size();
            for (int i = 0; i < size; i++) {
                // keyAt, not i, is returned, because the array index and the list position differ:
                // with positions 3, 4 and 5 recorded, a match at index 1 returns 4.
                if (mSparseArray.valueAt(i).equals(code)) {
                    return mSparseArray.keyAt(i);
                }
            }
            return -1;
        }

        // ===========================================================
        // Inner and Anonymous Classes
        // ===========================================================

        class ViewHolder {
            /**
             * These lookups run once per inflated row and are reused afterwards through the row's
             * tag.
             */
            final SmartImageView myIcon;
            final TextView myName;
            final TextView myDescription;
            final ImageView myDownload;
            final ProgressBar myDownloadProgress;
            final RelativeLayout myTouchRange;
            final ImageView mySoundCheck;

            ViewHolder(View view) {
                myIcon = (SmartImageView) getViewById(view, R.id.myIcon);
                myName = (TextView) getViewById(view, R.id.edtFirstNameJP);
                myDescription = (TextView) getViewById(view, R.id.myDescription);
                myDownload = (ImageView) getViewById(view, R.id.myDownload);
                myDownloadProgress = (ProgressBar) getViewById(view, R.id.myDownloadProgress);
                myTouchRange = (RelativeLayout) getViewById(view, R.id.myTouchRange);
                mySoundCheck = (ImageView) getViewById(view, R.id.mySoundCheck);
            }
        }
    }

}
