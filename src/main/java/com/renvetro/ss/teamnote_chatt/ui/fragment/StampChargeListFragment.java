/*
 * Shows the paid-corner stamp packs in a list whose rows either open a pack's detail screen or
 * start its download. doCreateView builds the list around mList, which the adapter uses as its
 * backing list, so every later update clears and refills that same list and then notifies the
 * adapter. refreshData and refreshProgress take the charge packs from a CornerResult, while
 * resetStamp changes matching packs in place by code. The adapter records which code each position
 * last showed, and refreshProgress uses that record to rebind one row at once. Detail requests
 * pass the pack's code to StampDetailActivity, and downloads go through StampManager.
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
import android.widget.LinearLayout;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * スタンプ 課金一覧フラグメント
 */
public class StampChargeListFragment extends AbstractStampListFragment implements
        OnItemClickListener {

    /**
     * Created in doCreateView with the application context; the row click handler starts downloads
     * through it.
     */
    private StampManager mStampManager;
    private ListView myListView;
    private ProgressBar myProgressBar;

    /**
     * Only ever assigned a StampChargeListAdapter, which refreshProgress relies on when it casts
     * it back.
     */
    private ArrayAdapter<Pack> mAdapter;
    /**
     * Must stay the same instance for the fragment's life, because updates mutate it in place and
     * then call notifyDataSetChanged.
     */
    private List<Pack> mList;

    @Override
    protected View doCreateView(final LayoutInflater inflater, final ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_stamp_charge, container, false);
        mStampManager = new StampManager(getApplicationContext());

        // リスト
        myListView = (ListView) getViewById(view, R.id.myListView);
        // リストアイテム設定
        mList = new ArrayList<StampEntity.Pack>();
        // ArrayAdapter keeps a reference to mList rather than a copy, so clearing and refilling
        // mList changes what the list shows once the adapter is notified.
        mAdapter = new StampChargeListAdapter(getApplicationContext(), R.layout.listitem_stamp, mList);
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
        // A result without a charge section leaves the list untouched.
        if (result.charge == null) {
            return;
        }
        // This swaps in the new charge packs and notifies the adapter, then rebinds only the
        // row for code. A result of -1 means no bound row has shown that code, so nothing is
        // redrawn.
        mList.clear();
        mList.addAll(result.charge.packs);
        mAdapter.notifyDataSetChanged();

        StampChargeListAdapter adapter = (StampChargeListAdapter) mAdapter;
        // The position comes from the adapter's record of past binds, not from mList, so it is -1
        // even for a code in the new packs if that row has never been drawn.
        int position = adapter.getItemPosition(code);

        if (position == -1)
            return;

        // Converts the adapter position to a child index, e.g. position 12 with first visible 10
        // rebinds child 2; getView updates that child in place and its return value is not used.
        int first = myListView.getFirstVisiblePosition();
        View view = myListView.getChildAt(position - first);
        myListView.getAdapter().getView(position, view, myListView);
    }

    @Override
    public void refreshData(final CornerResult result) {
        if (result.charge == null) {
            return;
        }


        // スタンプ情報更新
        for (Pack data : mList) {
            // Each old pack is matched by code in the incoming packs, and a match not at status 1
            // takes over the old progress so a running download keeps its bar: old progress 40
            // with new status 0 gives 40, while a new status 1 keeps its own progress.
            Pack pack = StampManager.findStampPack(result.charge.packs, data.code);
            if ((pack != null) && (pack.status != 1)) {
                pack.progress = data.progress;
            }
        }

        // The list is then replaced wholesale, so old packs missing from the result drop out.
        mList.clear();
        mList.addAll(result.charge.packs);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetStamp(List<String> delete_code_list) {

        for (String deleted_code : delete_code_list) {

            // Codes not in mList are skipped. Only the Pack objects change and no notify call
            // follows, so rows show the reset state when next bound.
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
        intent.putExtra(Intents.INTENT_KEY_CODE, mList.get(position).code);
        startActivity(intent);
    }

    /**
     * Binds each Pack to a listitem_stamp row and remembers, per position, which pack code it last
     * bound, so refreshProgress can find a row by code.
     */
    private class StampChargeListAdapter extends ArrayAdapter<Pack> {

        private LayoutInflater inflater;
        private int mResId;
        /**
         * Default-locale number format for coin amounts, e.g. 1200 shown as 1,200 where that
         * locale groups digits with commas.
         */
        private NumberFormat mNumberFormat = NumberFormat.getNumberInstance();
        /**
         * Maps each pack code to the row view it was last bound into; entries are overwritten on
         * rebind and never removed.
         */
        private Map<String, View> mViewMap;
        /**
         * Maps a list position to the code last bound there; an entry stays after its row scrolls
         * away and is replaced only by a later bind at the same position.
         */
        private SparseArray<String> mSparseArray;

        public StampChargeListAdapter(Context context, int textViewResourceId, List<Pack> objects) {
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

            // Rows are inflated only when no recycled view is offered; a recycled view is expected
            // to carry this adapter's ViewHolder tag.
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

            // Status 1 locks the row: the download image stays visible but disabled, and the touch
            // area ignores clicks.
            if (item.status == 1) { // DLタイプで購入済み
                holder.myDownload.setImageResource(R.drawable.selector_button_stamp_download);
                holder.myDownload.setEnabled(false);
                holder.myTouchRange.setEnabled(false);
                holder.myDownloadProgress.setVisibility(View.INVISIBLE);
            } else { // 未購入・DL中
                // A paid pack shows the coin icon in the button's place and keeps the button
                // disabled.
                if (item.charge_amount > 0L) {
                    holder.myDownload.setImageResource(R.drawable.icon_coin);
                    holder.myDownload.setEnabled(false);
                } else {
                    holder.myDownload.setImageResource(R.drawable.selector_button_stamp_download);
                    holder.myDownload.setEnabled(true);
                }

                // Progress above 0 draws the same downloading state that the click handler sets
                // before starting a download.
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

            // The coin amount is shown for every paid pack, whatever its status.
            if (item.charge_amount > 0L) {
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
            // Set on every bind, so a recycled row never keeps another pack's progress.
            holder.myDownloadProgress.setProgress(item.progress);

            // A new listener is attached on each bind, so it captures this position's item and
            // holder and replaces the one a recycled row carried.
            holder.myTouchRange.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Paid packs not at status 1 open the detail screen instead of downloading;
                    // free packs and status-1 packs fall through to the download path.
                    if ((item.charge_amount > 0L)
                            && (item.status != 1)) {
                        // 課金コインコーナーでかつ非購入の場合は詳細ページ表示
                        Intent intent = new Intent(getApplicationContext(),
                                StampDetailActivity.class);
                        intent.putExtra(Intents.INTENT_KEY_CODE, item.code);
                        startActivity(intent);
                    } else {

                        // 2重押し抑止
                        if (holder.myDownload.isSelected()) {
                            return;
                        }

                        // The row switches to the downloading state before the download call,
                        // matching what getView draws for progress above 0.
                        holder.myDownload.setSelected(true);
                        holder.myTouchRange.setEnabled(false);
                        holder.myDownloadProgress.setVisibility(View.VISIBLE);

                        // Progress 1 makes any later bind of this pack, including into a recycled
                        // view, keep showing it as downloading.
                        item.progress = 1;
                        mStampManager.download(item.code, item.name);
                    }
                }
            });

            mViewMap.put(item.code, convertView);
            mSparseArray.put(position, item.code);

            return convertView;
        }

        /**
         * Returns the position key in mSparseArray of the first entry holding code, or -1 if no
         * bound row has shown it.
         */
        public int getItemPosition(final String code) {

            // SparseArray keeps keys in ascending order, so if a code was bound at several
            // positions the lowest wins; the scan is linear in the number of positions recorded.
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
         * Caches a row's child views so recycled rows skip the lookups; it is stored as the row
         * view's tag.
         */
        class ViewHolder {
            final SmartImageView myIcon;
            final TextView myName;
            final TextView myDescription;
            final ImageView myDownload;
            final TextView myCoin;
            final LinearLayout myChargeLayout;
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
                myChargeLayout = (LinearLayout) getViewById(view, R.id.myChargeLayout);
                myCoin = (TextView) getViewById(view, R.id.myCoin);
            }
        }
    }
}
