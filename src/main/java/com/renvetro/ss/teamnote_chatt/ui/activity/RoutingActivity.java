/*
 * Routing screen that shows nothing: it opens StartActivity when App.start_flg is 0, and finishes
 * itself in either case.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.App;

/**
 * 初回起動時の振分画面
 */
public class RoutingActivity extends BaseBoundActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doCreate() {
        //再起動かどうかをチェックする

        if (App.start_flg == 0) {
            //初回起動処理へ
            Intent intent = new Intent(getApplicationContext() ,StartActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doFinalize() {
    }
}
