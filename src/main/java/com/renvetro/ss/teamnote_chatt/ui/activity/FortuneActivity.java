/*
 * Runs a once-per-day fortune draw. doCreate picks a layout and hides both the before and after
 * panels. doStartup calls doChangeMode, which uses the stored result key and last draw time to
 * decide whether a draw is still open today, then shows the matching panel. Tapping the draw
 * button checks that rule again, shows a non-cancelable progress dialog during a 1.5-second
 * background wait, then stores a new key with the click time and switches to the result panel.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一日一回占い画面
 */
public class FortuneActivity extends BaseNonboundActivity {

	// --- [ Const ] -----------------------------------
	private final static String TAG = FortuneActivity.class.getSimpleName();
	private final static int MODE_BEFORE_FORTUNE = 10;
	private final static int MODE_AFTER_FORTUNE = 11;

	// --- [ Variable ] --------------------------------
	private LinearLayout myBeforeFortune;
	private LinearLayout myAfterFortune;
	private Button myExecFortuneButton;
	private TextView myFortuneResult;

	private HeaderManager mHeaderManager;
	/**
	 * Header listener that gives the left header button its back behaviour; it is handed to
	 * HeaderManager in doCreate.
	 */
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

	/**
	 * Only a starting value: doChangeMode() recomputes it from the stored state on every call
	 * before switching panels.
	 */
	private int mMode = MODE_BEFORE_FORTUNE;

	// --- [ Event ] -----------------------------------
	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doCreate() {
		// The large-font setting picks a simpler layout; both layouts must provide every view ID
		// looked up below.
		boolean isLargeFont = mApp.getLargeFontMode();
		if ( isLargeFont ) {
			setContentView(R.layout.activity_fortune_simple);
		} else {
			setContentView(R.layout.activity_fortune);
		}
		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_etc_fortune), mHeaderOnClickListener);

		myBeforeFortune = (LinearLayout)getViewById(R.id.myBeforeFortune);
		myAfterFortune = (LinearLayout)getViewById(R.id.myAfterFortune);
		myExecFortuneButton = (Button)getViewById(R.id.myExecFortuneButton);
		myFortuneResult = (TextView)getViewById(R.id.myFortureResult);
		// Both panels start hidden, so nothing shows until doStartup's doChangeMode has chosen
		// one.
		myBeforeFortune.setVisibility(View.GONE);
		myAfterFortune.setVisibility(View.GONE);

		myExecFortuneButton.setOnClickListener(myExecFortuneButtonListener);
	}

	@Override
	protected void doStartup() {
		doChangeMode();
	}

	// --- [ Local Method ] ----------------------------
	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	private void doChangeMode() {
		Button btnLeft = (Button)mHeaderManager.getBtnLeft();
		Button btnRight = (Button)mHeaderManager.getBtnRight();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		// A draw is open when there is no valid stored result or the last draw fell on an earlier
		// day; otherwise today's result is shown.
		if ( isExectableFortune() ) {
			mMode = MODE_BEFORE_FORTUNE;
		} else {
			mMode = MODE_AFTER_FORTUNE;
		}

		switch (mMode) {
		case MODE_BEFORE_FORTUNE:
			btnRight.setVisibility(View.GONE);
			btnRight.setText(R.string.com_finish);
			myBeforeFortune.setVisibility(View.VISIBLE);
			break;
		case MODE_AFTER_FORTUNE:
			myBeforeFortune.setVisibility(View.GONE);
			myAfterFortune.setVisibility(View.VISIBLE);
			// Fills the result text from the stored key; reaching this branch means
			// isExectableFortune has just found that key in the fortune map.
			doRefreshFortune();
			break;
		}
	}

	private void doRefreshFortune() {
		String key = mApp.getFortuneResult();
		Res.Fortune fortune = (Res.Fortune) Res.getFortuneMap(getApplicationContext()).get(key);
		// Shows the entry as its label in brackets followed by its text, so label "A" and text "B"
		// become "[A] B".
		myFortuneResult.setText(String.format("[%s] %s", fortune.label, fortune.getText(getApplicationContext())));
	}

	private boolean isExectableFortune() {
		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		mApp.getFortuneGoneDatetime();
		Date lastDatetime = mApp.getFortuneLastDatetime();
		String key = mApp.getFortuneResult();
		Res.Fortune result = (Res.Fortune) Res.getFortuneMap(getApplicationContext()).get(key);
		// Compares the last draw and now as yyyyMMdd strings. Fixed-width digits sort in calendar
		// order, so a draw earlier today gives 0 and blocks another draw, while a draw from any
		// earlier day gives a negative result and allows one. A missing time, or a key not in the
		// map, also allows a draw.
		return (result == null || lastDatetime == null || formatter.format(lastDatetime).compareTo(formatter.format(today)) < 0);
	}

	// --- [ Callback ] --------------------------------
	private View.OnClickListener myExecFortuneButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click time, not the finish time, is stored with the result, so the recorded day
			// is the day of the tap even if the wait runs past midnight.
			final Date now = new Date();
			// Once a result for today is stored this check fails, so further taps are ignored.
			if ( isExectableFortune() ) {
				AsyncTaskExecutionHelper.executeParallel(new AsyncTask<Void, Void, Void>() {
					private ProgressDialog mProgressDialog;

					@Override
					protected void onPreExecute() {
						mProgressDialog = new ProgressDialog(FortuneActivity.this);
						mProgressDialog.setMessage(getString(R.string.msg_inForecasting));
						// Not cancelable, so the user cannot dismiss the dialog partway through
						// the wait.
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The wait only paces the dialog and no work is done here; an
							// interrupt just cuts the wait short.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// A screen recreated during the wait (the device turned) took its dialog's
						// window with it: nothing is drawn for it, and the new screen offers the
						// draw again.
						if (isDestroyed()) {
							return;
						}
						mProgressDialog.dismiss();
						// A fresh key from Res is saved with the click time before refreshing,
						// because doChangeMode reads the stored values to pick the panel.
						String key = Res.getFortuneKey(getApplicationContext());
						mApp.setFortuneResult(key, now);
						doRefreshFortune();
						// Today's result is now stored, so doChangeMode resolves to the after mode
						// and swaps the panels.
						doChangeMode(MODE_AFTER_FORTUNE);
					}
				}, new Void[0]);

			}
		}
	};
}
