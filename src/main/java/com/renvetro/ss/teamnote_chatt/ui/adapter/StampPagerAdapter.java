/*
 * Builds the pages of a stamp panel for a ViewPager, each inflated from page_item, where page n
 * shows the stamp list stored under key n of a SparseArray. A page shows a download button when
 * its first entry has id 0, a grid of stamps otherwise, and only a progress bar when its list is
 * empty. Grid pages are cached in mViewSparseArray by position and tagged with their first entry,
 * so a page rebuilt after notifyDataSetChanged can reuse the earlier view. Taps, long presses and
 * download presses go to the IStampPagerAdapterListener as stamp keys or codes, and each grid cell
 * loads its image asynchronously through StampManager.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

import java.util.List;

public class StampPagerAdapter extends PagerAdapter {

    /** スタンプパネルの各ページの状態を母体 */
    private SparseArray<FrameLayout> mViewSparseArray;

    /** Context */
    private Context mContext;

    /** イベントリスナー */
    private IStampPagerAdapterListener mListener;

    /** スタンプリスト */
    private SparseArray<List<DbStampEntry>> mSparseArray;

    /** ページごとのスタンプ */
    private StampPanelPageGridAdapter mStampPanelPageGridAdapter;

    /** Inflater */
    private LayoutInflater mInflater;

    public StampPagerAdapter(@NonNull Context context, @NonNull SparseArray<List<DbStampEntry>> array, @NonNull IStampPagerAdapterListener listener) {
        mSparseArray = array;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        mViewSparseArray = new SparseArray<>();
    }

    /**
     * ページの生成
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, int position) {
        // A null list leaves only the progress bar changed, to hidden; a non-null empty list shows
        // the progress bar instead.
        final List<DbStampEntry> list = mSparseArray.get(position);
        FrameLayout containerView = (FrameLayout) mInflater.inflate(R.layout.page_item, null);
        ProgressBar progressBar = containerView.findViewById(R.id.myProgressBar);
        final GridView gridView = containerView.findViewById(R.id.myGridView);
        final LinearLayout donwloadLayout = containerView.findViewById(R.id.myDownloadLayout);
        Button button = containerView.findViewById(R.id.myDownload);
        if (list != null && list.size() > 0) {
            progressBar.setVisibility(View.GONE);
            // The first entry stands for the whole page: its id picks download or grid, its code
            // is sent on download and compared when reusing a cached view.
            final String code = list.get(0).code;
            // IDが0のスタンプは未ダウンロード
            if (list.get(0).id == 0) {
                donwloadLayout.setVisibility(View.VISIBLE);
                // ダウンロードボタン押下
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onDownloadClicked(code);
                        }
                    }
                });
                gridView.setVisibility(View.GONE);
            } else {
                FrameLayout frameLayout = mViewSparseArray.get(position);
                // 画面復帰時にViewが維持されている場合はそちらを優先
                if( frameLayout != null
                        && frameLayout.getVisibility() == View.VISIBLE
                        && ((DbStampEntry) frameLayout.getTag()).code.equals(code)) {
                    container.addView(frameLayout);
                    return frameLayout;
                }
                gridView.setVisibility(View.VISIBLE);
                donwloadLayout.setVisibility(View.GONE);
                // スタンプを生成
                mStampPanelPageGridAdapter = new StampPanelPageGridAdapter(mContext, R.layout.griditem_stamp, list);
                gridView.setAdapter(mStampPanelPageGridAdapter);
                // タップ
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the tapped cell index, shadowing the page position, and
                        // it indexes the same list the grid adapter shows.
                        DbStampEntry entry = list.get(position);
                        if (mListener != null) {
                            mListener.onGridItemClicked(entry.key);
                        }
                    }
                });
                // 長押し
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        DbStampEntry entry = list.get(position);
                        if (mListener != null) {
                            mListener.onGridItemLongClicked(entry.key);
                        }
                        // Returning true consumes the long press, so the item click listener does
                        // not also fire for it.
                        return true;
                    }
                });
                mStampPanelPageGridAdapter.notifyDataSetChanged();
                // This tag is what the reuse check above casts to DbStampEntry; only grid pages
                // get a tag and only they are cached.
                containerView.setTag(list.get(0));
                mViewSparseArray.put(position, containerView);
            }
        } else if (list != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // ページを追加
        container.addView(containerView);
        return containerView;
    }

    /**
     * ページの消滅
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; the cached entry in mViewSparseArray is kept.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity check, since the object instantiateItem returns is the page view itself.
        return (view == (FrameLayout) object);
    }

    /**
     * ページ総数
     */
    @Override
    public int getCount() {
        // With an empty array the pager still has one page, and position 0 then gets a null list
        // with its progress bar hidden.
        if (mSparseArray != null && mSparseArray.size() > 0) {
            return mSparseArray.size();
        } else {
            return 1;
        }
    }


    /**
     * Clears the grid adapter created most recently; grid pages built earlier keep their own
     * adapters.
     */
    public void clear() {
        if(mStampPanelPageGridAdapter != null) {
            mStampPanelPageGridAdapter.clear();
        }
    }

    /**
     * ページの更新
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
        // notifyDataSetChanged, which is when the view cache is consulted.
        return POSITION_NONE;
    }


    /**
     * タブ(ページ)の中のスタンプ
     */
    private class StampPanelPageGridAdapter extends ArrayAdapter<DbStampEntry> {

        private int mResId;
        private LayoutInflater inflater;
        private StampManager mStampManager;
        public StampPanelPageGridAdapter(Context context, int resId, List<DbStampEntry> objects) {
            super(context, resId, objects);
            inflater = LayoutInflater.from(context);
            mResId = resId;
            // Each grid adapter creates its own StampManager for loading cell images.
            mStampManager = new StampManager(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Data
            DbStampEntry item = this.getItem(position);
            StampPanelPageGridAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The key image name comes from the file name: for abc.gif, ".png" is not found,
            // ".gif" gives index 3, the play icon shows and localkey becomes abc_key.png; abc.png
            // yields the same key with the icon hidden.
            int index = item.file.indexOf(".png");
            if (index == -1) {
                index = item.file.indexOf(".gif");
                holder.myPlayImage.setVisibility(View.VISIBLE);
            } else {
                holder.myPlayImage.setVisibility(View.GONE);
            }

            // Codes starting with lowercase o show the mySoundCheck view.
            if (item.code.startsWith("o")) {
                holder.mySoundCheck.setVisibility(View.VISIBLE);
            } else {
                holder.mySoundCheck.setVisibility(View.GONE);
            }

            String localkey = item.file.substring(0, index) + "_key.png";
            // Clearing first keeps a recycled cell from showing its previous stamp while this load
            // is pending; the tag set next records which entry the cell now shows.
            holder.myImage.setImageBitmap(null);
            holder.myImage.setTag(item);
            mStampManager.loadLocalEntryImage(item.code, localkey, new StampManager.OnLocalStampLoadListener() {
                @Override
                public void onLocalStampLoaded(boolean isLoaded, Bitmap bitmap) {
                    // On failure the image view stays empty. A result for a recycled cell is ignored.
                    if (isLoaded && holder.myImage.getTag() == item) {
                        holder.myImage.setImageBitmap(bitmap);
                    }
                }
            });
            return convertView;
        }


        /**
         * Caches the three image views of one cell and is stored as the cell's tag, so recycled
         * cells skip findViewById.
         */
        class ViewHolder {
            final ImageView myImage;
            final ImageView myPlayImage;
            final ImageView mySoundCheck;
            ViewHolder(View view) {
                myImage = view.findViewById(R.id.myImage);
                myPlayImage = view.findViewById(R.id.myPlayImage);
                mySoundCheck = view.findViewById(R.id.mySoundCheck);
            }
        }
    }

    /**
     * イベントリスナー
     */
    public interface IStampPagerAdapterListener {

        /**
         * スタンプタップ
         */
        void onGridItemClicked(String key);

        /**
         * スタンプ長押し
         */
        void onGridItemLongClicked(String key);

        /**
         * ダウンロードタップ
         */
        void onDownloadClicked(String code);

    }
}
