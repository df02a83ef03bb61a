package com.melratix.recipe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melratix.recipe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ReleaseApp";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "2.0.5";
  public static final String serverName = "PROD";
  public static final String DEV = "DEV";
  public static final String STAGE = "STAGE";
  public static final String SERVER_GB = serverName;
  public static final String BASEURL = "https://api.recipe-service.example/prod/";
  public static final String BASEURL2 = "https://prod.api.recipe-service.example/";
}
