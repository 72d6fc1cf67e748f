/*
 * Splits a stamp entry list into ViewPager pages of eight entries, each page a grid whose cells
 * load a key image per entry and report taps through the listener with that image as a drawable.
 * instantiateItem builds a page or reuses one from a cache keyed by page position. Because
 * getItemPosition returns POSITION_NONE, every page is rebuilt after notifyDataSetChanged. When
 * the list is null or empty, a single page shows a download button that passes the constructor's
 * code to the listener. refreshList rewrites the stored list in place, and getList returns that
 * same object.
 */
package com.renvetro.ss.painter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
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

import androidx.viewpager.widget.PagerAdapter;

import com.renvetro.ss.painter.manager.StampLoader;
import com.renvetro.ss.painter.widget.StampPopupWindow;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

import java.util.ArrayList;
import java.util.List;

public class PainterStampsPagerAdapter extends PagerAdapter {

    private List<DbStampEntry> mList;
    private Context mContext;
    /**
     * Pages built by instantiateItem, keyed by page position; entries are overwritten but never
     * removed, even by destroyItem.
     */
    private SparseArray<FrameLayout> mViewSparseArray;
    private LayoutInflater mInflater;
    private IStampPagerAdapterListener mListener;
    private String mCode;
    private String key;
    private View selectedStamp;
    StampPopupWindow mStampPopupWindow;
    /**
     * First list index of the page most recently built, kept as a field and overwritten on each
     * build.
     */
    int start;

    /**
     * Entries per page; getCount and the page slicing both use it, so 20 entries give three pages
     * of 8, 8 and 4 cells.
     */
    private static final int GRID_STAMP_COUNT = 8;
    private StampLoader mStampLoader;

    public PainterStampsPagerAdapter(Context ctx, String code, List<DbStampEntry> viewList, IStampPagerAdapterListener listener, StampPopupWindow popupWindow) {
        this.mCode = code;
        this.mList = viewList;
        this.mContext = ctx;
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
        this.mViewSparseArray = new SparseArray<>();
        this.mStampPopupWindow = popupWindow;
        // Each grid adapter constructor later replaces this loader with its own, so the field
        // holds whichever loader was created last.
        mStampLoader = new StampLoader(ctx);
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated without a parent; it is attached to the container at the end of this method.
        FrameLayout view1 = (FrameLayout) mInflater.inflate(R.layout.page_item, null);
        GridView gv = (GridView) view1.findViewById(R.id.myGridView);
        LinearLayout downloadLayout = (LinearLayout) view1.findViewById(R.id.myDownloadLayout);
        Button button = (Button) view1.findViewById(R.id.myDownload);
        if (mList != null && mList.size() > 0) {
            // Null when no page has been built yet for this position.
            FrameLayout layout = mViewSparseArray.get(position);
            // The reuse check and the tag set below both use the page's first cell, so the two
            // must change together.
            if (layout != null && layout.getVisibility() == View.VISIBLE
                && ((DbStampEntry) layout.getTag()).code.equals(mList.get(position * GRID_STAMP_COUNT).code)) {
                // Reuse the cached page when it still belongs to the same stamp entry
                view.addView(layout);
                return layout;
            } else {
                gv.setVisibility(View.VISIBLE);
                // Page p covers indices p*8 up to p*8+8, clamped to the list size; for 20 entries,
                // page 2 covers 16 to 20.
                start = position * GRID_STAMP_COUNT;
                int end = start + GRID_STAMP_COUNT;
                end = end > mList.size() ? mList.size() : end;
                // The page's entries are copied out of mList, which refreshList rewrites in
                // place.
                final StampPanelPageGridAdapter adapter = new StampPanelPageGridAdapter(mContext, library.painter.R.layout.griditem_stamps, new ArrayList<>(mList.subList(start, end)));
                gv.setAdapter(adapter);
                // Taps are handled by the click listener that getView sets on each cell's image,
                // not here.
                gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            final int position, long id) {
                    }
                });
                adapter.notifyDataSetChanged();

                view1.setTag(mList.get(position * GRID_STAMP_COUNT));
                // Cached so a later call for this position can reuse the page if its first entry
                // code still matches.
                mViewSparseArray.put(position, view1);
            }
        } else {
            // Empty or null list: getCount reports one page, so this download prompt is the only
            // page shown.
            downloadLayout.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener, the button does nothing.
                    if (mListener != null)
                        mListener.onDownloadClicked(mCode);
                }
            });
            gv.setVisibility(View.GONE);
        }

        view.addView(view1);
        return view1;
    }

    public View getSelectedStampView() {
        return selectedStamp;
    }


    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        // Only detaches the view; the cached page stays in mViewSparseArray for possible reuse.
        view.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison; a non-FrameLayout object would make the cast throw
        // ClassCastException.
        return view == (FrameLayout) object;
    }

    @Override
    public int getCount() {
        // Ceiling division: 17 entries give 2 + 1 = 3 pages, and 16 give exactly 2. A null or
        // empty list still gives one page for the download prompt.
        if (mList != null && mList.size() > 0)
            return mList.size() / GRID_STAMP_COUNT
                + (mList.size() % GRID_STAMP_COUNT > 0 ? 1 : 0);
        else return 1;
    }

    /**
     * Does not notify the pager, so callers must call notifyDataSetChanged to rebuild pages. If
     * viewList is the same object as mList, clear empties it first and nothing is copied back.
     */
    public void refreshList(List<DbStampEntry> viewList) {
        this.mList.clear();
        this.mList.addAll(viewList);
    }

    /**
     * Returns the live list, so edits to it appear in the next page built.
     */
    public List<DbStampEntry> getList() {
        return mList;
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Views when notifyDataSetChanged is called
        return POSITION_NONE;
    }

    /**
     * Stored as the cell's tag so a recycled cell can reach its image view without another
     * findViewById.
     */
    class ViewHolder {
        final ImageView myImage;

        ViewHolder(View itemView) {
            myImage = (ImageView) itemView.findViewById(library.painter.R.id.myImage);
        }
    }

    /**
     * Grid adapter for one page; its positions index the page's own slice, not mList.
     */
    private class StampPanelPageGridAdapter extends ArrayAdapter<DbStampEntry> {

        private int mResId;
        private LayoutInflater inflater;

        public StampPanelPageGridAdapter(Context context, int resource,
                                         List<DbStampEntry> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            mResId = resource;
            mStampLoader = new StampLoader(context);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DbStampEntry item = getItem(position);
            final ViewHolder holder;
            if (null == convertView) {
                // GridView passes back recycled cells as convertView, and those cells carry their
                // holder in the tag.
                convertView = View.inflate(mContext, library.painter.R.layout.griditem_stamps, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The image loads through the callback; when loading fails, the image view is left
            // unchanged.
            mStampLoader.loadLocalEntryImage(item.code, getKeyFileName(position), new StampManager.OnLocalStampLoadListener() {
                @Override
                public void onLocalStampLoaded(boolean success, Bitmap bitmap) {
                    if (success) {
                        holder.myImage.setImageBitmap(bitmap);
                    }
                }
            });
            // Keep the previously selected stamp highlighted
            if (mStampPopupWindow.getSelectedStampView() != null) {
                View v = mStampPopupWindow.getSelectedStampView();
                v.setSelected(true);
            }

            // The image is loaded again on each tap, so the listener gets a new BitmapDrawable
            // each time. Nothing is reported if that load fails.
            holder.myImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("click", " click ");
                    mStampLoader.loadLocalEntryImage(item.code, getKeyFileName(position), new StampManager.OnLocalStampLoadListener() {
                        @Override
                        public void onLocalStampLoaded(boolean success, Bitmap bitmap) {
                            if (success) {

                                mListener.onGridItemClicked(item.key, holder.myImage, new BitmapDrawable(mContext.getResources(), bitmap));
                            }
                        }
                    });
                }
            });
            return convertView;
        }

        /**
         * Cuts the name at the first ".png", or else at the first ".gif", then appends "_key.png":
         * "cat.png" becomes "cat_key.png" and "dog.gif" becomes "dog_key.png". A name with neither
         * extension makes substring throw StringIndexOutOfBoundsException.
         */
        public String getKeyFileName(int position){
            DbStampEntry entry = getItem(position);
            int length = entry.file.indexOf(".png");
            if (length == -1) {
                length = entry.file.indexOf(".gif");
            }
            return entry.file.substring(0, length) + "_key.png";


        }


    }

    /**
     * onGridItemClicked receives the entry key, the tapped image view and the loaded image;
     * onDownloadClicked receives the constructor's code.
     */
    public interface IStampPagerAdapterListener {
        void onGridItemClicked(String key, View view, Drawable drawable);

        void onGridItemLongClicked(String code);

        void onDownloadClicked(String code);
    }


}
