package cn.jiguang.analytics.stats;

import android.content.Context;

import cn.jiguang.storage.PrefsStore;

/**
 * Connection statistics kept with the SDK's state: how many logins, and the time of the last.
 */
public final class SessionStats {

    /**
     * Counts every call, starting from 0, and stores the local wall-clock time in milliseconds.
     */
    public static void onConnected(Context context) {
        PrefsStore.putInt(context, "login_count", PrefsStore.getInt(context, "login_count", 0) + 1);
        PrefsStore.putLong(context, "login_time", System.currentTimeMillis());
    }
}
