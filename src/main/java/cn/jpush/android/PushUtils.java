package cn.jpush.android;

import android.content.Context;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.ClockUtils;

/**
 * State of the push part: the application context it runs with, the category of its broadcasts
 * (the package name) and whether it may run at all.
 */
public final class PushUtils {

    /**
     * remember stores the application context, so an activity passed to canRun is not kept.
     */
    public static Context appContext;
    /**
     * Read once at class load; remember replaces it when it sees a new application context.
     */
    public static String category = ConfigHolder.packageName;

    private static void remember(Context context) {
        // Identity comparison, so the category is read again only when the application context
        // changes.
        if (appContext == null || appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            category = appContext.getPackageName();
        }
    }

    // the push part runs once the SDK was initialised with an app key
    public static boolean canRun(Context context) {
        if (context == null) {
            return false;
        }
        remember(context);
        // remember has already run, even when this returns false.
        return !StringUtils.isEmpty(ConfigHolder.appKey);
    }

    // ready for requests to the server: the device has registered
    public static boolean isReady(Context context) {
        return canRun(context) && ClockUtils.isRegistered();
    }
}
