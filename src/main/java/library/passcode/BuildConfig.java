package library.passcode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "library.passcode";
  public static final String BUILD_TYPE = "release";
  public static final String PASSWORD_PREFERENCE_KEY = "passcode";
  public static final String REMINDER_PREFERENCE_KEY = "reminder";
  public static final String PREFERENCE_NAME = "passcode_preferences";
  public static final String LOSTFOCUSDATE_FILE = ".passcode_lostfocusdate";
  public static final String PASSWORD_SALT = "YOUR_PASSWORD_SALT";
  public static final String PASSWORD_ENC_SECRET = "YOUR_PASSWORD_ENC_SECRET";
}
