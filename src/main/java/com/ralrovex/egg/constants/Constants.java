/*
 * Holds app-wide constants: server address, an API path, the WeChat app id and splash delay used
 * by MainActivity, a tracker id and the external-storage image prefix.
 */
package com.ralrovex.egg.constants;

public class Constants {
    public static final String APP_NAME = "yjzs";
    public static final String API_USER_INFO = "api/v2/user/MYSELF";
    public static final String APP_SERVER = "http://app.example/";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String TRACKER_ID = "YOUR_TRACKER_ID";
    public static final int SCREEN_SPLASH_DELAY = 5 * 1000;  // milliseconds
    public static final String EXTERNAL_STORAGE_IMAGE_PREFIX = "external://";

}
