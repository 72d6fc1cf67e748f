/*
 * Background loader typed to a list of DrawRoomInfo; loadInBackground creates a new ArrayList and
 * returns it without adding entries.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.os.Bundle;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.DrawRoomInfo;

import java.util.ArrayList;
import java.util.List;

public class DrawRoomSelectLoader extends AsyncLoader<List<DrawRoomInfo>> {

    Bundle bundle;

    public DrawRoomSelectLoader(Context context, Bundle args) {
        super(context);
        this.bundle = args;
    }

    @Override
    public List<DrawRoomInfo> loadInBackground() {
        List<DrawRoomInfo> drawRoomList = new ArrayList<>();

        return drawRoomList;
    }
}
