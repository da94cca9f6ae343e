package com.zendavex.br;

import com.zendavex.br.inject.SecureConfig;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zendavex.br";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int STREAM_OWNER_ID = 1;
    public static String VERSION_NAME = "4.0.8";
    public static int VERSION_CODE = 1203;
    public static String APP_KEY = SecureConfig.appKey();
    public static String PANEL_BASE_URL = SecureConfig.panelBaseUrl();
    public static String APP_SHARED_KEY = BuildConfig.APP_KEY;
    public static String GAMES_API_BASE_URL = BuildConfig.PANEL_BASE_URL;
    public static String LICENSE_API_URL = SecureConfig.licenseApiUrl();
    public static String STREAM_DNS_API_URL = SecureConfig.streamDnsApiUrl();
}
