/*
 * Fills a GridView with emoticons, drawing each item's key as text that carries a span built from
 * the item's possibly animated drawable. getView reuses rows through a ViewHolder stored as the
 * view's tag. On reuse, it recycles any AnimatedGifDrawable the row last showed, then records each
 * new drawable by position in mDrawableArray. clear recycles every recorded animated drawable and
 * empties that map.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;

import java.util.List;

/**
 * 履歴からの画像データを表示するGridViewに設定するAdapter.
 */
public class HistoryGridAdapter extends ArrayAdapter<Res.Emo> {
    /** Layoutのメモリ化用. */
    private LayoutInflater inflater;
    /** Layoutリソースのｉｄ. */
    private int mResId;
    /** GridViewに表示する画像データの一覧. */
    private SparseArray<Drawable> mDrawableArray;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param resId  リソースID
     * @param data 画像データの一覧を持つList
     */
    public HistoryGridAdapter(Context context, int resId, List<Res.Emo> data) {
        super(context, resId, data);

        this.inflater = LayoutInflater.from(context);
        this.mResId = resId;

        mDrawableArray = new SparseArray<Drawable>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Res.Emo item = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(mResId, parent, false);
            holder = new ViewHolder(convertView);

            // インスタンスをタグへ保存
            convertView.setTag(holder);
        } else {        // recycleされた View には既に convertview があり、View の再利用ができる
            holder = (ViewHolder) convertView.getTag();

            // A reused row still holds the drawable of its previous item. Recycling an
            // AnimatedGifDrawable here releases it before the row shows a new one.
            if (holder.drawable != null && holder.drawable instanceof AnimatedGifDrawable) {
                ((AnimatedGifDrawable) holder.drawable).recycle();
            }
        }

        // The image view is always hidden, so the emoticon appears only through the span on the
        // text.
        holder.myImage.setVisibility(View.GONE);
        holder.myText.setVisibility(View.VISIBLE);

        SpannableStringBuilder builder = new SpannableStringBuilder(item.getKey());

        Drawable drawable = item.getDrawableForAnim(getContext().getApplicationContext(), holder.myText);

        // The span runs from 0 to the builder's length, so this one span covers every character of
        // the key.
        builder.setSpan(ResUtil.createSpan(getContext().getApplicationContext(), drawable), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.myText.setText(builder);
        holder.drawable = drawable;
        // Entries are keyed by position, so binding the same position again overwrites the earlier
        // entry in the map.
        mDrawableArray.put(position, drawable);

        return convertView;
    }

    /**
     *
     * ViewHolderクラス.
     */
    class ViewHolder {
        final ImageView myImage;
        final TextView myText;
        Drawable drawable;

        ViewHolder(View data) {
            myText = (TextView) data.findViewById(R.id.myText);
            myImage = (ImageView) data.findViewById(R.id.myImage);
        }
    }

    /**
     * 現在表示中の全Drawableからアニメーションを停止後にDrawableを削除する.
     *
     */
    @Override
    public void clear() {
        // Only AnimatedGifDrawable entries need recycling; other drawables are simply dropped when
        // the map is cleared. This override empties only the drawable map, not the items held by
        // ArrayAdapter.
        int size = mDrawableArray.size();
        int key = 0;

        for(int i=0; i< size; i++) {
            key = mDrawableArray.keyAt(i);
            Drawable value = mDrawableArray.get(key);

            if (value instanceof AnimatedGifDrawable) {
                ((AnimatedGifDrawable) value).recycle();
            }
        }
        mDrawableArray.clear();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list that items may differ in enabled state, though isEnabled
        // below reports every position as enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
