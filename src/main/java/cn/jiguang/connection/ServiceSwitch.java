package cn.jiguang.connection;

import android.content.Context;

import cn.jiguang.storage.PrefsStore;

/**
 * The push service switch, saved with the SDK's state: off once the SDK is stopped.
 */
public final class ServiceSwitch {
    private static final String KEY = "service_enabled";

    public static void setEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, KEY, enabled);
    }

    public static boolean isEnabled(Context context) {
        return PrefsStore.getBoolean(context, KEY, true);
    }
}
