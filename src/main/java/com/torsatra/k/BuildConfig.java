package com.torsatra.k;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.luoshen.xiaoliuren.lite";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12611263;
  public static final String VERSION_NAME = "2.261126.3";
  public static final boolean LITE = true;
}
