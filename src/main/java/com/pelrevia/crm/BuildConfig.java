package com.pelrevia.crm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelrevia.crm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String CRM_WEB_HOST = "crm.example";
  public static final String ICM_WEB_HOST = "sales.example";
  public static final String UPDATE_URL = "https://updates.example/update.json";
}
