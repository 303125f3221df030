package com.lantedor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lantedor.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.1.24-share-fix";
  public static final boolean AR_NATIVE_PHOTO_GLB = true;
  public static final boolean AR_SCENEVIEW_FILAMENT = true;
}
