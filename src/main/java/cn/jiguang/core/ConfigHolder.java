package cn.jiguang.core;

import android.content.Context;

/**
 * What the SDK was started with (JPushInterface.init) and what registration returned.
 */
public final class ConfigHolder {
    // the application context the SDK was initialised with; null before init
    public static Context context;
    public static String appKey;
    public static String packageName;
    public static String channel;
    public static long uid;
    public static String password;
    // state of the push connection: 0 idle, 1 connecting, 2 connected
    public static int status;
}
