/*
 * Adapts a list of android.location.Address objects to rows that show each address as one line of
 * text, reusing row views through a holder kept in the view's tag.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;

import java.util.ArrayList;

public class AddressListAdapter extends ArrayAdapter<Address> {

    private Context           context;
    private ArrayList         addressList;

    /**
     * Caches the text view lookup so recycled rows skip findViewById.
     */
    private class ViewHolder {

        TextView addressName  = null;

        ViewHolder(View view) {
            this.addressName = (TextView) view
                    .findViewById(R.id.addressTextView);
        }

    }

    public AddressListAdapter(Context context, int textViewResourceId,
            ArrayList<Address> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.addressList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // リストビュー作成
        ViewHolder holder = null;
        Address address = getItem(position);
        // A new row is inflated and tagged only when no recycled view is offered; otherwise the
        // holder stored in its tag is reused.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listitem_address, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (address != null) {
            holder.addressName.setText(getFullAddress(address));
        }
        return convertView;
    }

    /**
     * 住所文字列を構成して取得します。
     * @return フルアドレス
     */
    public static String getFullAddress(Address addr) {
        StringBuilder buff = new StringBuilder("");

        // getMaxAddressLineIndex is -1 when there are no lines, which gives an empty string. Each
        // line gets a trailing space, so lines "A" and "B" yield "A B ".
        int maxIndex = addr.getMaxAddressLineIndex();
        for (int addrIndex = 0; addrIndex <= maxIndex; addrIndex++) {
            buff.append(addr.getAddressLine(addrIndex));
            buff.append(" ");
        }
        return buff.toString();
    }
}
