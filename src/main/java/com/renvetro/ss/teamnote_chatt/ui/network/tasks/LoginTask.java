package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.response.LoginResponse;

import io.reactivex.Observable;

public class LoginTask extends BaseCallbackTask<LoginResponse> {


    private String email;
    private String password;
    private String sportId;

    public LoginTask(Context context, String email, String password, String sportId) {
        super(context);
        this.email = email;
        this.password = password;
        this.sportId = sportId;
    }

    /**
     * Unlike the other tasks in this package, this one builds its service with
     * createServiceWithoutAccessToken rather than createService. Credentials and sport id are sent as
     * given.
     */
    @Override
    protected Observable<LoginResponse> processAction() {
        return AppService.getInstance().createServiceWithoutAccessToken(getContext()).urlLogin(email, password, sportId);
    }
}
