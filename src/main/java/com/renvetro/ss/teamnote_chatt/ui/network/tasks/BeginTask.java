/*
 * Posts the begin request using the email, password, mode, agent, device id and registration id
 * given at construction. It reports through BaseCallbackTask without a loading dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.BeginResponse;

import io.reactivex.Observable;

public class BeginTask extends BaseCallbackTask<BeginResponse> {

    private String mEmail;
    private String mPassword;
    private String mMode;
    private String mAgent;
    private String mDevid;
    private String mRegid;

    public BeginTask(Context context, String email, String password, String mode, String agent, String devid, String regid) {
        super(context);
        mEmail = email;
        mPassword = password;
        mMode = mode;
        mAgent = agent;
        mDevid = devid;
        mRegid = regid;
    }

    @Override
    protected Observable<BeginResponse> processAction() {
        // Uses the service built without an access token, while the other tasks call
        // createService.
        return AppService.getInstance().createServiceWithoutAccessToken(getContext()).postBegin(mEmail, mPassword, mMode, mAgent, mDevid, mRegid);
    }
}
