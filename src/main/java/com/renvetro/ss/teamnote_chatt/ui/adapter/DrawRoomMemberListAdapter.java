/*
 * Lists DrawRoomMemberInfo entries as rows showing a nickname and an owner marker. Row views are
 * reused through a ViewHolder kept in each view's tag.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomMemberInfo;

import java.util.ArrayList;

public class DrawRoomMemberListAdapter extends ArrayAdapter<DrawRoomMemberInfo> {

    private Context mContext;

    class ViewHolder {
        TextView myOwner;
        TextView myMemberName;
        ViewHolder(View v) {
            myOwner = (TextView) v.findViewById(R.id.myOwner);
            myMemberName = (TextView) v.findViewById(R.id.myMemberName);
        }
    }

    /**
     * rsrcId is passed only to the superclass. getView always inflates listitem_room_member
     * instead.
     */
    public DrawRoomMemberListAdapter(Context context,
                                     final int rsrcId, ArrayList<DrawRoomMemberInfo> drawRoomsInfo) {
        super(context, rsrcId, drawRoomsInfo);

        this.mContext = context;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        DrawRoomMemberInfo item = getItem(position);
        ViewHolder holder;

        // New rows get a fresh holder, while recycled rows reuse the holder in their tag, so every
        // recycled row must have been created by this adapter.
        if (rowView == null) {
            rowView = View.inflate(mContext, R.layout.listitem_room_member, null);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not the
        // member is the owner.
        holder.myOwner.setVisibility(item.is_owner ? View.VISIBLE : View.INVISIBLE);
        holder.myMemberName.setText(item.nickname);

        return rowView;
    }
}
