package cn.jiguang.core.connect;

import android.content.Context;

/**
 * The push connection's setup: made by init, dropped by release.
 */
public final class ConnectionConfig {
    private static ConnectionConfig instance;

    public static synchronized ConnectionConfig getInstance() {
        if (instance == null) {
            instance = new ConnectionConfig();
        }
        return instance;
    }

    public void init(Context context) {
    }

    public static synchronized void release() {
        instance = null;
    }
}
