package br.com.lanbero.qfome;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.lanbero.qfome";
  public static final String BUILD_TYPE = "release";
  public static final String urlDomain = "https://admin.example";
  public static final String urlServer = "https://admin.example/api/";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "2.7.4";
}
