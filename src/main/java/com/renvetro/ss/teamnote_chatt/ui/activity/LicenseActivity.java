/*
 * Shows the license screen with a header titled with the license string and a back button that
 * behaves like the system back key.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class LicenseActivity extends BaseNonboundActivity {
    private final static String TAG = LicenseActivity.class.getSimpleName();

    // Manager
    private HeaderManager mHeaderManager;
    /**
     * Passed to HeaderManager when the header is built in doCreate.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_license);

        // Header
        mHeaderManager = new HeaderManager(this, null, getString(R.string.com_license), mHeaderOnClickListener);
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);
        // The left button gets its own listener that calls onBackPressed, so a tap does the same
        // as the system back key.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }
}
