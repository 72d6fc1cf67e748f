/*
 * Shows the hot-corner stamp packs in a list whose row touch areas start a download directly.
 * mList is the adapter's backing list; refreshData and refreshProgress clear and refill it from
 * result.hot.packs and notify the adapter, and refreshProgress also rebinds the row last bound for
 * a given code. resetStamp resets matching packs in place without notifying the adapter.
 * onItemClick opens StampDetailActivity with the tapped pack's code.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.CornerResult;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity.Pack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampDetailActivity;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * スタンプ ホット一覧フラグメント
 */
public class StampHotListFragment extends AbstractStampListFragment implements
        OnItemClickListener {

    /**
     * Created in doCreateView with the application context; the click handler starts downloads
     * through it.
     */
    private StampManager mStampManager;
    private ListView myListView;
    private ProgressBar myProgressBar;

    /**
     * Only ever a StampHotListAdapter, which the cast in refreshProgress depends on.
     */
    private ArrayAdapter<Pack> mAdapter;
    /**
     * Must remain the same instance, since updates mutate it in place before notifying the
     * adapter.
     */
    private List<Pack> mList;

    @Override
    protected View doCreateView(final LayoutInflater inflater, final ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_stamp_hot, container, false);
        mStampManager = new StampManager(getApplicationContext());

        // リスト
        myListView = (ListView) getViewById(view, R.id.myListView);
        // リストアイテム設定
        mList = new ArrayList<StampEntity.Pack>();
        // ArrayAdapter keeps mList itself, so refilling it and notifying the adapter changes what
        // the list shows.
        mAdapter = new StampHotListAdapter(getApplicationContext(), R.layout.listitem_stamp, mList);
        myListView.setAdapter(mAdapter);
        myListView.setOnItemClickListener(this);
        // プログレスバー
        myProgressBar = (ProgressBar) getViewById(view, R.id.myProgressBar);

        return view;
    }

    @Override
    protected void doFinalize() {
        // DO NOTHING
    }

    @Override
    protected void doInitialize() {
        // DO NOTHING
    }

    @Override
    protected void doStartup() {
        // DO NOTHING
    }

    @Override
    protected ProgressBar getProgressBar() {
        return myProgressBar;
    }

    @Override
    public void refreshProgress(final String code, final CornerResult result) {
        // The hot packs replace the list contents and the adapter is notified. The row for code is
        // also rebound at once.
        mList.clear();
        // result.hot is dereferenced with no check, so callers must pass a result that has a hot
        // section.
        mList.addAll(result.hot.packs);
        mAdapter.notifyDataSetChanged();

        StampHotListAdapter adapter = (StampHotListAdapter) mAdapter;
        // -1 comes back when no bind has recorded this code, even if the code is in the new packs.
        int position = adapter.getItemPosition(code);

        // 表示されていないアイテムは更新しない
        if (position == -1)
            return;

        // position minus first visible gives the child index, e.g. position 9 with first 6 rebinds
        // child 3 in place; the returned view is not used.
        int first = myListView.getFirstVisiblePosition();
        View view = myListView.getChildAt(position - first);
        myListView.getAdapter().getView(position, view, myListView);
    }

    @Override
    public void refreshData(final CornerResult result) {

        // スタンプ情報更新
        for (Pack data : mList) {
            // Also requires a non-null result.hot. An incoming pack not at status 1 inherits the
            // old progress by code, e.g. old 50 with new status 0 gives 50, so a running download
            // keeps its bar.
            Pack pack = StampManager.findStampPack(result.hot.packs, data.code);
            if ((pack != null) && (pack.status != 1)) {
                pack.progress = data.progress;
            }
        }

        // The list is replaced wholesale, so packs missing from the result drop out.
        mList.clear();
        mList.addAll(result.hot.packs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetStamp(List<String> delete_code_list) {

        for (String deleted_code : delete_code_list) {
            // Codes not in mList are skipped, and no notify call follows, so the reset shows only
            // when rows are next bound.
            Pack pack = StampManager.findStampPack(mList, deleted_code);
            if (pack != null) {
                pack.status = 0;
                pack.progress = 0;
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Intent intent = new Intent(getApplicationContext(), StampDetailActivity.class);
        // The pack's code is the only extra passed to the detail screen.
        intent.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
        startActivity(intent);
    }

    /**
     * Binds each Pack to a listitem_stamp row and records the code last bound at each position so
     * refreshProgress can locate a row.
     */
    private class StampHotListAdapter extends ArrayAdapter<Pack> {

        private LayoutInflater inflater;
        private int mResId;
        /**
         * Maps each code to the view it was last bound into; entries are overwritten, never
         * removed.
         */
        private Map<String, View> mViewMap;
        /**
         * Position-to-code record that outlives scrolling; an entry changes only when its position
         * is bound again.
         */
        private SparseArray<String> mSparseArray;

        public StampHotListAdapter(Context context, int textViewResourceId, List<Pack> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            mResId = textViewResourceId;
            mViewMap = new HashMap<String, View>();
            mSparseArray = new SparseArray<String>();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;
            final Pack item = getItem(position);

            // A recycled view is expected to carry the ViewHolder tag set when this adapter
            // inflated it.
            if (convertView == null) {
                convertView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.myIcon.setImageUrl(item.thumb_url);
            holder.myName.setText(item.name);
            holder.myDescription.setText(item.text);

            // Status 1 disables the button and touch area and hides the bar; the button image is
            // left unchanged.
            if (item.status == 1) { // DLタイプで購入済み
                holder.myDownload.setEnabled(false);
                holder.myTouchRange.setEnabled(false);
                holder.myDownloadProgress.setVisibility(View.INVISIBLE);
            } else { // 未購入・DL中
                // Any pack not at status 1 gets an enabled download button.
                holder.myDownload.setEnabled(true);

                // Progress above 0 draws the state the click handler sets before starting a
                // download.
                if (item.progress > 0) { // DL中
                    holder.myDownloadProgress.setVisibility(View.VISIBLE);
                    holder.myDownload.setSelected(true);
                    holder.myTouchRange.setEnabled(false);
                } else { // 未購入
                    holder.myDownloadProgress.setVisibility(View.INVISIBLE);
                    holder.myDownload.setSelected(false);
                    holder.myTouchRange.setEnabled(true);
                }
            }

            if (item.isSound) {
                holder.mySoundCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mySoundCheck.setVisibility(View.GONE);
            }
            // Set on every bind, so a recycled row never keeps another pack's progress.
            holder.myDownloadProgress.setProgress(item.progress);

            // A new listener per bind captures this position's item and holder, replacing the
            // recycled row's old one.
            holder.myTouchRange.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // 2重押し抑止
                    if (holder.myDownload.isSelected()) {
                        return;
                    }

                    // Any tap passing the selected check starts a download, because this list's
                    // touch area has no detail-screen branch.
                    holder.myDownload.setSelected(true);
                    holder.myTouchRange.setEnabled(false);
                    holder.myDownloadProgress.setVisibility(View.VISIBLE);

                    // Progress 1 keeps the pack drawn as downloading on later binds, including
                    // into recycled views.
                    item.progress = 1;
                    mStampManager.download(item.code, item.name);
                }
            });

            // Recorded after binding so getItemPosition can map the code back to this position.
            mViewMap.put(item.code, convertView);
            mSparseArray.put(position, item.code);

            return convertView;
        }

        /**
         * Returns the position stored in mSparseArray for the first entry holding code, or -1 if no
         * bound row has shown it.
         */
        public int getItemPosition(final String code) {

            // Keys come out in ascending order, so the lowest position bound with the code is
            // returned.
            int size = mSparseArray.size();
            for (int i = 0; i < size; i++) {
                String value = mSparseArray.valueAt(i);
                if (value.equals(code)) {
                    return mSparseArray.keyAt(i);
                }
            }

            return -1;
        }

        /**
         * Caches the row's child views as its tag, so recycled rows skip the lookups.
         */
        class ViewHolder {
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
