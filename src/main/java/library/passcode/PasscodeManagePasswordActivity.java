package library.passcode;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * Sets, changes or removes the passcode on the same keypad. The extra "type" says which: 0 turns
 * the lock on (new passcode twice), 1 turns it off (current passcode), 2 changes it (current, then
 * the new one twice), 3 shows the reminder kept with the passcode after the current one, to be
 * written anew (kept when the screen is left with back); the unlock screen shows it after a wrong
 * passcode.
 */
public class PasscodeManagePasswordActivity extends PasscodeUnlockActivity {

    public static final int TYPE_ON = 0;
    public static final int TYPE_OFF = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_REMINDER = 3;

    private int mType;
    private boolean mOldChecked;
    private String mFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getIntExtra("type", TYPE_ON);
        mOldChecked = mType == TYPE_ON;
        mTitle.setText(mOldChecked ? R.string.passcode_enter_new : R.string.passcode_enter_old);
    }

    @Override
    protected void onPasscodeEntered(String passcode) {
        AbstractAppLock lock = AppLockManager.getsInstance().getCurrentAppLock();
        if (!mOldChecked) {
            if (!lock.verifyPassword(passcode)) {
                mMessage.setText(R.string.passcode_wrong);
                return;
            }
            if (mType == TYPE_OFF) {
                lock.setPassword(null);
                done();
            } else if (mType == TYPE_REMINDER) {
                mOldChecked = true;
                mMessage.setText("");
                mTitle.setText(R.string.passcode_enter_reminder);
                showReminder();
            } else {
                mOldChecked = true;
                mMessage.setText("");
                mTitle.setText(R.string.passcode_enter_new);
            }
            return;
        }
        if (mType == TYPE_REMINDER) {
            return;
        }
        if (mFirst == null) {
            mFirst = passcode;
            mMessage.setText("");
            mTitle.setText(R.string.passcode_enter_again);
        } else if (mFirst.equals(passcode)) {
            lock.setPassword(passcode);
            // the one who has just set the passcode is in
            lock.verifyPassword(passcode);
            done();
        } else {
            mFirst = null;
            mMessage.setText(R.string.passcode_mismatch);
            mTitle.setText(R.string.passcode_enter_new);
        }
    }

    private void showReminder() {
        EditText reminder = (EditText) findViewById(R.id.passcode_reminder);
        reminder.setText(getSharedPreferences(BuildConfig.PREFERENCE_NAME, 0)
                .getString(BuildConfig.REMINDER_PREFERENCE_KEY, ""));
        reminder.setVisibility(View.VISIBLE);
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mType == TYPE_REMINDER && mOldChecked) {
            EditText reminder = (EditText) findViewById(R.id.passcode_reminder);
            getSharedPreferences(BuildConfig.PREFERENCE_NAME, 0).edit()
                    .putString(BuildConfig.REMINDER_PREFERENCE_KEY, reminder.getText().toString()).apply();
            done();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
