/*
 * Posts a user and a mode string, both fixed at construction, to postUserProfile and returns the
 * service's ProfileResponse as an Observable.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.ApiServiceInterface;
import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;

import io.reactivex.Observable;

public class PostUserProfileTask extends BaseCallbackTask<ProfileResponse> {
    private String mUser;
    private String mMode;

    public PostUserProfileTask(Context context, String user, String mode) {
        super(context);
        this.mUser = user;
        this.mMode = mode;
    }

    @Override
    protected Observable<ProfileResponse> processAction() {
        // A fresh service is built on each processAction call; nothing is cached on the task.
        final ApiServiceInterface asi = AppService.getInstance().createService(getContext());
        return asi.postUserProfile(mUser, mUser, mMode);
    }
}
