package library.passcode;

/**
 * Holds the app's one passcode lock. The app installs its lock at start-up; screens ask it whether a
 * passcode is set, and an implicit intent (a camera or gallery picker) lengthens its timeout once.
 */
public class AppLockManager {

    private static AppLockManager sInstance;

    private AbstractAppLock mCurrentAppLock;

    public static synchronized AppLockManager getsInstance() {
        if (sInstance == null) {
            sInstance = new AppLockManager();
        }
        return sInstance;
    }

    public AbstractAppLock getCurrentAppLock() {
        return mCurrentAppLock;
    }

    public void setCurrentAppLock(AbstractAppLock appLock) {
        mCurrentAppLock = appLock;
    }

    /** The next lock check waits AbstractAppLock.EXTENDED_TIMEOUT instead of the default. */
    public void setExtendedTimeout() {
        if (mCurrentAppLock != null) {
            mCurrentAppLock.mLockTimeOut = AbstractAppLock.EXTENDED_TIMEOUT;
        }
    }
}
