/*
 * List adapter that shows each FriendInfo as a row with an avatar loaded by Glide from getIcon, a
 * nickname, and a distance with a Km suffix. Row views are reused through a ViewHolder cached in
 * each row's tag.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendInfo;

import java.util.List;

public class FriendAdapter extends ArrayAdapter<FriendInfo>{

    private Context context;
    private List<FriendInfo> objects;
    private int resource;

    /**
     * resource is passed only to the superclass. Rows are always inflated from listitem_fragment,
     * and items are added afterwards through add or addAll.
     */
    public FriendAdapter(Context context, int resource){
        super(context,resource);
        this.context = context;
    }

    @Override
    public void addAll(final FriendInfo... items) {
        super.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FriendInfo targetInfo = getItem(position);

        ViewHolder holder;

        if(convertView == null){
            convertView = View.inflate(context,R.layout.listitem_fragment,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

            // Glide replaces any earlier request on the same ImageView, so a recycled row does not
            // go on showing a previous friend's load.
            Glide.with(context)
                    .load(targetInfo.getIcon())
                    .into(holder.avatarImage);

        // Concatenating with an empty string turns the value into text, so a null nickname would
        // appear as the word null.
        holder.nickNameText.setText(""+targetInfo.getNickName());
        // A distance of 3 is shown as 3Km.
        holder.distanceText.setText(targetInfo.getDistance()+"Km");

        return convertView;
    }

    private class ViewHolder{

        ImageView avatarImage;
        TextView nickNameText;
        TextView distanceText;

        public ViewHolder(View convertView){
            avatarImage = (ImageView) convertView.findViewById(R.id.avatarImage);
            nickNameText = (TextView) convertView.findViewById(R.id.nickNameText);
            distanceText = (TextView) convertView.findViewById(R.id.distanceText);
        }
    }
}
