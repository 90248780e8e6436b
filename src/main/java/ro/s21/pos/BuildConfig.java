package ro.s21.pos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ro.s21.allinone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.1.4-CUSTOM-KIOSK-VIDEO";
  // The admin PIN of a device whose back office sent none.
  public static final String DEFAULT_ADMIN_PIN = "1234";
}
