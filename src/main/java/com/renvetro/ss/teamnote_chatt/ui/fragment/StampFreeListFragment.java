/*
 * Shows the free-corner stamp packs in a list shaped like the paid list but without coin pricing.
 * mList is the adapter's backing list, so refreshData and refreshProgress clear and refill it from
 * the result's free packs and then notify the adapter. resetStamp resets matching packs to status
 * 0 and progress 0 in place. Tapping a row's touch area opens the detail screen when the pack's
 * object_type is above 0, and otherwise starts a download through StampManager; onItemClick opens
 * the detail screen for the tapped position.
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
 * スタンプ 無料一覧フラグメント
 */
public class StampFreeListFragment extends AbstractStampListFragment implements
        OnItemClickListener {

    /**
     * Created in doCreateView with the application context and used by the row click handler to
     * start downloads.
     */
    private StampManager mStampManager;
    private ListView myListView;
    private ProgressBar myProgressBar;

    /**
     * Only ever a StampFreeListAdapter; refreshProgress casts it back to reach getItemPosition.
     */
    private ArrayAdapter<Pack> mAdapter;
    /**
     * Must remain the same instance, since every update mutates it in place before notifying the
     * adapter.
     */
    private List<Pack> mList;

    @Override
    protected View doCreateView(final LayoutInflater inflater, final ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_stamp_free, container, false);
        mStampManager = new StampManager(getApplicationContext());

        // リスト
        myListView = (ListView) getViewById(view, R.id.myListView);
        // リストアイテム設定
        mList = new ArrayList<StampEntity.Pack>();
        // The adapter reads mList directly, so in-place changes appear once notifyDataSetChanged
        // is called.
        mAdapter = new StampFreeListAdapter(getApplicationContext(), R.layout.listitem_stamp, mList);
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
        // Results without a free section leave the list as it is.
        if (result.free == null) {
            return;
        }
        // The free packs replace the list contents and the adapter is notified. The row bound to
        // code is also rebound below at once.
        mList.clear();
        mList.addAll(result.free.packs);
        mAdapter.notifyDataSetChanged();

        StampFreeListAdapter adapter = (StampFreeListAdapter) mAdapter;
        // -1 also comes back when the code is in the new packs but its row has never been bound.
        int position = adapter.getItemPosition(code);

        // 表示されていないアイテムは更新しない
        if (position == -1)
            return;

        // The child index is position minus first visible, e.g. position 7 with first 5 rebinds
        // child 2 in place.
        int first = myListView.getFirstVisiblePosition();
        View view = myListView.getChildAt(position - first);
        myListView.getAdapter().getView(position, view, myListView);
    }

    @Override
    public void refreshData(final CornerResult result) {
        // Same guard as refreshProgress: without a free section nothing changes.
        if (result.free == null) {
            return;
        }

        // スタンプ情報更新
        for (Pack data : mList) {
            // An incoming pack not at status 1 inherits the old pack's progress by code, e.g. old
            // progress 30 with new status 0 gives 30, so a running download keeps its bar across
            // the refresh.
            Pack pack = StampManager.findStampPack(result.free.packs, data.code);
            if ((pack != null) && (pack.status != 1)) {
                pack.progress = data.progress;
            }
        }

        // The list is replaced wholesale afterwards, so packs absent from the result disappear.
        mList.clear();
        mList.addAll(result.free.packs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetStamp(List<String> delete_code_list) {
        // Deleted codes return to status 0 and progress 0 so the row can be downloaded again.
        // Codes not in mList are ignored, and the adapter is notified so the rows rebind.
        for (String deleted_code : delete_code_list) {

            Pack pack = StampManager.findStampPack(mList, deleted_code);
            if (pack != null) {
                pack.status = 0;
                pack.progress = 0;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Intent intent = new Intent(getApplicationContext(), StampDetailActivity.class);
        // The pack's code is the only extra given to the detail screen.
        intent.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
        startActivity(intent);
    }

    /**
     * Binds each Pack to a listitem_stamp row and records the code last bound at each position for
     * lookups by refreshProgress.
     */
    private class StampFreeListAdapter extends ArrayAdapter<Pack> {

        private LayoutInflater inflater;
        private int mResId;
        /**
         * Maps each code to the view it was last bound into; entries are overwritten, never
         * removed.
         */
        private Map<String, View> mViewMap;
        /**
         * Position-to-code record; entries persist after rows scroll away and change only when the
         * same position is bound again.
         */
        private SparseArray<String> mSparseArray;

        public StampFreeListAdapter(Context context, int textViewResourceId, List<Pack> objects) {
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

            // A recycled view is expected to carry this adapter's ViewHolder tag, set when it was
            // first inflated here.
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

            // Status 1 disables the button and the touch area and hides the bar; the button image
            // is left as it is.
            if (item.status == 1) { // DLタイプで購入済み
                holder.myDownload.setEnabled(false);
                holder.myTouchRange.setEnabled(false);
                holder.myDownloadProgress.setVisibility(View.INVISIBLE);
            } else { // 未購入・DL中
                // Every pack not at status 1 gets an enabled download button.
                holder.myDownload.setEnabled(true);

                // Progress above 0 draws the same state the click handler sets before starting a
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
            // Set on every bind, so a recycled row does not keep another pack's progress.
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

                    // Reached only when the button is not selected, so a row already downloading
                    // also ignores taps that would open the detail screen.
                    if (item.object_type > 0) {
                        // object_typeが設定されている場合は詳細ページ表示
                        Intent intent = new Intent(getApplicationContext(),
                                StampDetailActivity.class);
                        intent.putExtra(Intents.INTENT_KEY_CODE, item.code);
                        startActivity(intent);
                    } else {
                        // The row switches to the downloading state before the download call,
                        // matching getView's progress above 0 branch.
                        holder.myDownload.setSelected(true);
                        holder.myTouchRange.setEnabled(false);
                        holder.myDownloadProgress.setVisibility(View.VISIBLE);

                        // Progress 1 keeps this pack drawn as downloading on any later bind,
                        // including into a recycled view.
                        item.progress = 1;
                        mStampManager.download(item.code, item.name);
                    }
                }
            });

            // Recorded after binding; getItemPosition maps a code back to a position through
            // mSparseArray.
            mViewMap.put(item.code, convertView);
            mSparseArray.put(position, item.code);

            return convertView;
        }

        /**
         * Returns the position key in mSparseArray of the first entry holding pack_id, or -1 if no
         * bound row has shown it.
         */
        public int getItemPosition(final String pack_id) {

            // SparseArray iterates keys in ascending order, so the lowest position bound with the
            // code is returned.
            int size = mSparseArray.size();
            for (int i = 0; i < size; i++) {
                String value = mSparseArray.valueAt(i);
                if (value.equals(pack_id)) {
                    return mSparseArray.keyAt(i);
                }
            }

            return -1;
        }

        /**
         * Holds the row's child views and is kept as the row's tag, so recycled rows skip the
         * lookups.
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
