/*
 * Shows a static information screen. doCreate inflates the layout and builds a header titled from
 * a string resource, makes its left button visible with a back label, and routes its clicks to
 * onBackPressed; the other lifecycle hooks do nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.view.View;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class AboutFivetalkActivity extends BaseNonboundActivity {
    private static final String TAG = AboutFivetalkActivity.class.getSimpleName();

    private HeaderManager mHeaderManager;
    /**
     * Created during field initialisation, so the header listener is bound to this activity before
     * doCreate hands it to HeaderManager.
     */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_about_fivetalk);

		// ヘッダ設定
		mHeaderManager = new HeaderManager(this, null, getString(R.string.com_aboutFivetalk), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }
}
