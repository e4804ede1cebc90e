package org.nordavan.android;

/** 构建时自动生成的版本信息（版本号/构建类型/调试开关） */
public final class BuildConfig {
    public static final String VERSION_NAME = "0f2c163";
    public static final int VERSION_CODE = 1;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APP_NAME = "STREET FIGHTER X TEKKEN";
    public static final String APPLICATION_ID = "androidapplications.store.streetfighterxtekken";
    public static final int APP_ICON = R.drawable.icon;
}
