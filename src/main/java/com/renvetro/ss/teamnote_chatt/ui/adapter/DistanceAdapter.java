/*
 * List adapter that shows each Integer item as a distance label. It inflates the layout id given
 * to the constructor and caches that layout's distanceText view in a ViewHolder stored as the
 * row's tag.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;

public class DistanceAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private int resouce;

    public DistanceAdapter(Context context, int resouce) {
        super(context, resouce);
        this.context = context;
        this.resouce = resouce;
    }

    @Override
    public void add(final Integer object) {
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Auto-unboxing means a null element in the list would throw here.
        int targetInteger = getItem(position);

        ViewHolder holder;

        if(convertView == null){
            convertView = View.inflate(context, resouce,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An item of 5 is shown as 5Km.
        holder.distanceText.setText(targetInteger+"Km");

        return convertView;
    }

    private class ViewHolder {

        TextView distanceText;

        public ViewHolder(View convertView){
            distanceText = convertView.findViewById(R.id.distanceText);
        }
    }
}
