/*
 * Pages emoji for a ViewPager. Each page is a grid of the Emo list stored in mSparseArray under
 * that page's position, and clicking a grid cell passes its Emo to the listener. Each page's
 * EmojiGridAdapter is kept in mGridAdapterArray so that destroyItem and clear can recycle the
 * AnimatedGifDrawable instances created while drawing cells. getItemPosition reports
 * POSITION_NONE, so after notifyDataSetChanged the pager rebuilds every page instead of reusing
 * one.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res.Emo;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {

    private LayoutInflater mInflater;
    /**
     * Pages are looked up by position and counted with size(), so the keys are expected to run
     * from 0 to size()-1.
     */
    private SparseArray<List<Emo>> mSparseArray;
    /**
     * Holds the latest adapter for each page position. An entry is replaced whenever its page is
     * instantiated again.
     */
    private SparseArray<EmojiGridAdapter> mGridAdapterArray;
    private Context mContext;
    public interface IEmojiPagerAdapterListener {
        void onGridItemClicked(Emo emo);
    }
    private IEmojiPagerAdapterListener mListener;

    public EmojiPagerAdapter(Context context, SparseArray<List<Emo>> list,IEmojiPagerAdapterListener listener ) {
        mSparseArray = list;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        mGridAdapterArray = new SparseArray<>();
    }

    /**
     * Draws each Emo as its key text carrying a span built from the Emo's drawable. It remembers
     * the drawables it creates so they can be recycled later.
     */
    private class EmojiGridAdapter extends ArrayAdapter<Emo> {

        private LayoutInflater inflater;
        private int mResId;

        class ViewHolder {
            Drawable drawable;
            final TextView myText;
            final ImageView myImage;
            ViewHolder(View v) {
                myText = (TextView) v.findViewById(R.id.myText);
                myImage = (ImageView) v.findViewById(R.id.myImage);
            }
        }

        /**
         * Holds the last drawable built for each position. An earlier drawable for the same
         * position drops out of this map, but it can still be recycled through the holder of the
         * view that showed it.
         */
        private SparseArray<Drawable> mDrawableArray;

        public EmojiGridAdapter(final Context context, final int resId,  final List<Emo> lists) {
            super(context, resId, lists);

            this.inflater = LayoutInflater.from(context);
            this.mResId = resId;
            mDrawableArray = new SparseArray<>();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Every cell reports itself enabled, so clicks reach the grid's item listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Emo emo = getItem(position);

            ViewHolder holder;
            View v = convertView;

            if (v == null) {
                v = this.inflater.inflate(mResId, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();

                // A reused view's previous animated GIF is recycled before the view shows another
                // emoji.
                if(holder.drawable != null){
                    if(holder.drawable instanceof AnimatedGifDrawable){
                        AnimatedGifDrawable animGif = (AnimatedGifDrawable)holder.drawable;
                        animGif.recycle();
                    }
                }
            }

            // The image view stays hidden, and the emoji is shown only through the text view's
            // span.
            holder.myImage.setVisibility(View.GONE);
            holder.myText.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder(emo.getKey());
            Drawable drawableForAnim = emo.getDrawableForAnim(getContext().getApplicationContext(),holder.myText);

            Object span = ResUtil.createSpan(getContext().getApplicationContext(), drawableForAnim);
            // The span is set over the whole key string and carries the drawable built for this
            // particular text view.
            builder.setSpan(span,0,builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.myText.setText(builder);

            holder.drawable = drawableForAnim;
            mDrawableArray.put(position,drawableForAnim);

            return v;
        }

        /**
         * Only recycles and forgets the remembered drawables. It does not call the superclass, so
         * the Emo list itself is left unchanged.
         */
        @Override
        public void clear(){
            int count = mDrawableArray.size();
            for(int i=0;i<count;i++){
                int key = mDrawableArray.keyAt(i);
                Drawable drawable = mDrawableArray.get(key);
                if(drawable instanceof AnimatedGifDrawable){
                    AnimatedGifDrawable animGif = (AnimatedGifDrawable) drawable;
                    animGif.recycle();
                }
            }
            mDrawableArray.clear();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pagerPosition) {

        // Inflated without a parent and added to the container below. The layout itself is
        // returned as the page key, which is what isViewFromObject compares against.
        final FrameLayout layout = (FrameLayout) mInflater.inflate(R.layout.page_item_emo, null);
        final GridView gridView = (GridView) layout.findViewById(R.id.myGridView);
        final EmojiGridAdapter adapter = new EmojiGridAdapter(mContext, R.layout.griditem_emo, mSparseArray.get(pagerPosition));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // The Emo is read from mSparseArray at click time, using the page position and the
                // grid position.
                Emo emo = mSparseArray.get(pagerPosition).get(position);
                if(mListener != null){
                    mListener.onGridItemClicked(emo);
                }
            }
        });
        adapter.notifyDataSetChanged();


        mGridAdapterArray.put(pagerPosition,adapter);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if(mGridAdapterArray.get(position) != null){
            EmojiGridAdapter adapter = mGridAdapterArray.get(position);
            adapter.clear();
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (FrameLayout) object;
    }

    @Override
    public int getCount() {
        // ページ数を返します.
        return mSparseArray.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Recycles the drawables of every tracked page and forgets all the adapters. Page views
     * already added to the pager are not removed.
     */
    public void clear(){
        int count = mGridAdapterArray.size();

        for(int i=0;i<count;i++){
            int key = mGridAdapterArray.keyAt(i);
            EmojiGridAdapter adapter = mGridAdapterArray.get(key);

            if(adapter != null){
                adapter.clear();
            }
        }

        mGridAdapterArray.clear();
    }
}
