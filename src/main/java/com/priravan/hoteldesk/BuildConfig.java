package com.priravan.hoteldesk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.priravan.hoteldesk";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.6.0-test";
    public static final String API_BASE_URL = "https://api.service.example";
}
