package cn.jiguang.core.connect;

import android.content.Context;

/**
 * Holds the application context the push connection was set up with, until released.
 */
public final class ConnectionConfig {
    private static ConnectionConfig instance;
    private Context context;

    public static synchronized ConnectionConfig getInstance() {
        if (instance == null) {
            instance = new ConnectionConfig();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.context = null;
        }
        instance = null;
    }
}
