package library.passcode;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * The passcode lock of the library: the passcode is kept as a salted SHA-1 in its own preferences,
 * the time the app last lost the foreground in a file (so a new process still knows it), and the
 * unlock screen is due when a passcode is set and the app was away longer than the timeout.
 */
public class DefaultAppLock extends AbstractAppLock {

    private final Application mApplication;
    private final SharedPreferences mSettings;
    private Date mLostFocusDate;

    public DefaultAppLock(Application application) {
        mApplication = application;
        mSettings = application.getSharedPreferences(BuildConfig.PREFERENCE_NAME, 0);
        mLostFocusDate = readLostFocusDate();
    }

    @Override
    public void enable() {
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    /** The next resume shows the unlock screen, whatever the time. */
    @Override
    public void forcePasswordLock() {
        setLostFocusDate(null);
    }

    @Override
    public boolean verifyPassword(String password) {
        String stored = mSettings.getString(BuildConfig.PASSWORD_PREFERENCE_KEY, null);
        if (stored == null || password == null || !stored.equals(encrypt(password))) {
            return false;
        }
        setLostFocusDate(new Date());
        return true;
    }

    /** Sets the passcode, or removes it (and its reminder) with null. */
    @Override
    public boolean setPassword(String password) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (password == null) {
            editor.remove(BuildConfig.PASSWORD_PREFERENCE_KEY).remove(BuildConfig.REMINDER_PREFERENCE_KEY);
        } else {
            editor.putString(BuildConfig.PASSWORD_PREFERENCE_KEY, encrypt(password));
            setLostFocusDate(new Date());
        }
        return editor.commit();
    }

    @Override
    public boolean isPasswordLocked() {
        return mSettings.contains(BuildConfig.PASSWORD_PREFERENCE_KEY);
    }

    public Date getLostFocusDate() {
        return mLostFocusDate;
    }

    public void setLostFocusDate(Date date) {
        mLostFocusDate = date;
        File file = new File(mApplication.getFilesDir(), BuildConfig.LOSTFOCUSDATE_FILE);
        if (date == null) {
            file.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.valueOf(date.getTime()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the date stays in memory for this process
        }
    }

    /** Locked and away longer than the timeout (or never seen leaving since the lock was forced). */
    protected boolean mustShowUnlockSceen() {
        if (!isPasswordLocked()) {
            return false;
        }
        Date lostFocusDate = getLostFocusDate();
        if (lostFocusDate == null) {
            return true;
        }
        long timeout = mLockTimeOut;
        mLockTimeOut = DEFAULT_TIMEOUT;
        return Math.abs(new Date().getTime() - lostFocusDate.getTime()) >= timeout;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof PasscodeUnlockActivity)) {
            setLostFocusDate(new Date());
        }
    }

    private Date readLostFocusDate() {
        File file = new File(mApplication.getFilesDir(), BuildConfig.LOSTFOCUSDATE_FILE);
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[32];
            int n = in.read(buf);
            return n > 0 ? new Date(Long.parseLong(new String(buf, 0, n, StandardCharsets.UTF_8).trim())) : null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static String encrypt(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest((BuildConfig.PASSWORD_SALT + password + BuildConfig.PASSWORD_ENC_SECRET).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
