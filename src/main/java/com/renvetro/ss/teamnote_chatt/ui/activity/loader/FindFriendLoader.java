/*
 * Background loader that builds an AvatarImage for the nickname in its arguments, using the app's
 * username and password, and requests its bitmap with the stored context.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.loader;

import android.content.Context;
import android.os.Bundle;

import com.renvetro.ss.common.AsyncLoader;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.custom.AvatarImage;

public class FindFriendLoader extends AsyncLoader<Bundle> {

    private Bundle bundle;
    private Context context;

    private App mApp;

    public FindFriendLoader(Context context, Bundle args, App app) {
        super(context);

        this.context = context;
        this.bundle = args;

        this.mApp = app;
    }

    @Override
    public Bundle loadInBackground() {
        // With no arguments no image is requested.
        if (bundle != null) {
            String nickName = bundle.getString("nickName");

            AvatarImage avatarImage = new AvatarImage(nickName, mApp.getUsername(), mApp.getPassword());
            avatarImage.getBitmap(context);
        }

        // Returns null in every case, so observers receive no Bundle.
        return null;
    }
}
