package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;

import java.util.List;

/**
 * Grid of the greeting's "others" layer thumbnails; its cells are those of the character grid.
 */
public class OthersGridAdapter extends CharaGridAdapter {

    public OthersGridAdapter(final Context context, final List<AnimeResInfo> items) {
        super(context, items);
    }
}
