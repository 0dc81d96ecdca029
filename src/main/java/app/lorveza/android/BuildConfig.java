package app.lorveza.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.lorveza.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lorveza";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.3.0";
  public static final String SERVER_SUGGESTION = "https://demo.lorveza.app/";
  public static final boolean SHOW_SERVER_SWITCHER = true;
  public static final String BRAND_SITE = "lorveza.app";
  public static final String[] SERVERS = new String[0];
}
