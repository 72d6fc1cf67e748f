package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;

import java.util.List;

/**
 * Grid of thumbnails of the other animations (greeting "others" tab). The layout id 0 is passed to super because getView inflates its
 * own layout.
 */
public class OthersGridAdapter extends ArrayAdapter<AnimeResInfo> {
    private LayoutInflater inflater;
    private GreetingManager mGreetingManager;

    public OthersGridAdapter(final Context context, final List<AnimeResInfo> items) {
        super(context, 0, items);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGreetingManager = new GreetingManager(context);
    }

    @Override
    public View getView(final int pos, final View cell, final ViewGroup viewGroup) {
        View view = cell;
        if (view == null) {
            view = this.inflater.inflate(R.layout.griditem_greeting_chara, viewGroup, false);
        }

        // A null item leaves whatever image a reused cell already showed.
        final AnimeResInfo item = getItem(pos);
        if (item != null) {
            final ImageView myImage = (ImageView) view.findViewById(R.id.myImage);
            // The image is loaded by name through GreetingManager into this cell's ImageView.
            mGreetingManager.loadGreetingImage(item.getThumbName(), myImage, null);
        }

        return view;
    }
}
