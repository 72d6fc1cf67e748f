/*
 * Collects keypad digits into mEntered and redraws the marks after each press. On the fourth
 * digit, it clears the buffer and hands the code to onPasscodeEntered, which subclasses replace.
 * By default, the code is checked with the installed app lock, and a match finishes with
 * RESULT_OK. Back moves the whole task to the background.
 */
package library.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * The unlock screen: a four-digit keypad; the right passcode closes it, a wrong one is refused and
 * cleared (with the reminder, when one is kept). Back leaves the app rather than the lock.
 */
public class PasscodeUnlockActivity extends Activity implements View.OnClickListener {

    protected static final int PASSCODE_LENGTH = 4;
    /**
     * Each button's position in this array is the digit it enters.
     */
    private static final int[] BUTTONS = {R.id.passcode_button0, R.id.passcode_button1, R.id.passcode_button2,
            R.id.passcode_button3, R.id.passcode_button4, R.id.passcode_button5, R.id.passcode_button6,
            R.id.passcode_button7, R.id.passcode_button8, R.id.passcode_button9};

    protected TextView mTitle;
    protected TextView mMessage;
    private TextView mCode;
    /**
     * Never holds more than PASSCODE_LENGTH digits.
     */
    private final StringBuilder mEntered = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_passcode);
        mTitle = (TextView) findViewById(R.id.passcode_title);
        mMessage = (TextView) findViewById(R.id.passcode_message);
        mCode = (TextView) findViewById(R.id.passcode_code);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.passcode_button_erase).setOnClickListener(this);
        mTitle.setText(R.string.passcode_enter);
        showCode();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.passcode_button_erase) {
            if (mEntered.length() > 0) {
                mEntered.setLength(mEntered.length() - 1);
            }
        } else {
            for (int i = 0; i < BUTTONS.length; i++) {
                // Presses beyond four digits are ignored.
                if (BUTTONS[i] == v.getId() && mEntered.length() < PASSCODE_LENGTH) {
                    mEntered.append(i);
                }
            }
        }
        showCode();
        if (mEntered.length() == PASSCODE_LENGTH) {
            String code = mEntered.toString();
            // The buffer is cleared before the callback, so a refused or mismatched code leaves an
            // empty keypad for the next try.
            mEntered.setLength(0);
            showCode();
            onPasscodeEntered(code);
        }
    }

    /** Called with each complete passcode. */
    protected void onPasscodeEntered(String passcode) {
        // Needs a lock already installed in AppLockManager.
        if (AppLockManager.getsInstance().getCurrentAppLock().verifyPassword(passcode)) {
            setResult(RESULT_OK);
            finish();
        } else {
            String reminder = getSharedPreferences(BuildConfig.PREFERENCE_NAME, 0)
                    .getString(BuildConfig.REMINDER_PREFERENCE_KEY, "");
            // The reminder goes on its own line, and only when one is kept.
            mMessage.setText(getString(R.string.passcode_wrong) + (reminder.isEmpty() ? "" : "\n" + reminder));
        }
    }

    /**
     * Draws one mark for each place, filled for entered digits and hollow for the rest.
     */
    private void showCode() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PASSCODE_LENGTH; i++) {
            dots.append(i < mEntered.length() ? '\u25CF' : '\u25CB');
        }
        mCode.setText(dots);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the lock cannot be dismissed
        // without the passcode.
        moveTaskToBack(true);
    }
}
