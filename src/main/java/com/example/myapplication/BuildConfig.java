package com.example.myapplication;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.yadak.example";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0";
    
    public static final String APP_URL = "https://yadak.example";
    
    // UI
    public static final String APP_TITLE = "یدک نمونه ";
    public static final String APP_SLOGAN = "پخش قطعات خودرو";
    public static final String PRIMARY_COLOR = "#044131";
}
