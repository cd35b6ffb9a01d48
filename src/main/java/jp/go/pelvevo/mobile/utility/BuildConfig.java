package jp.go.pelvevo.mobile.utility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.go.pelvevo.mobile.utility";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1";
  public static final boolean DEBUG_MODE = false;
  public static final boolean DEVELOPMENT_MODE = false;
}
