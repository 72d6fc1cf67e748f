/*
 * Spinner adapter that shows a fixed header row at position 0 ahead of the given items. getCount
 * adds one row. getView and getDropDownView send position 0 to initialSelection and every other
 * position to getCustomView, which reads the item at position - 1. In the drop-down, the header is
 * built with zero height.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class MySpinnerAdapter extends ArrayAdapter<String> {
    public MySpinnerAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (position == 0) {
            return initialSelection(true);
        }
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (position == 0) {
            return initialSelection(false);
        }
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        // With three items the count is four: position 0 is the header, and positions 1 to 3 show
        // items 0 to 2.
        return super.getCount() + 1;
    }

    //ベースになる View を生成
    private View initialSelection(boolean dropdown) {
        // The header is a new view each time and never reuses convertView.
        TextView view = new TextView(getContext());

        view.setText("男性");		//アンドロイドで表示するメッセージ文言
        // 10dp in pixels, rounded as a dimension resource would be.
        int spacing = (int) (ResUtil.getPxByDip(getContext().getResources(), 10) + 0.5f);
        view.setPadding(0, spacing, 0, spacing);
        if (dropdown) {
            // Zero height keeps the header out of the open list, while the closed spinner can
            // still show it.
            view.setHeight(0);
        }

        return view;
    }

    //説明文の View を生成
    private View getCustomView(int position, View convertView, ViewGroup parent) {

        // Subtracting one undoes the header offset that getCount added.
        String item = getItem(position - 1);
        if (convertView == null || convertView instanceof TextView) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }
        ((TextView) convertView).setText(item);

        return convertView;
    }
}
