package com.prisatro.sunmibridge;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.prisatro.sunmibridge";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.2";
  public static final boolean BRIDGE_USE_HTTPS = false;
  public static final int BRIDGE_PORT_HTTPS = 8443;
  public static final int BRIDGE_PORT_HTTP = 8090;
  public static final String BRIDGE_TOKEN = "YOUR_BRIDGE_TOKEN";
  public static final String BRIDGE_HOST = "0.0.0.0";
  public static final boolean SECOND_SCREEN_WEB_ENABLED = false;
  public static final String SECOND_SCREEN_WEB_URL = "";
}
