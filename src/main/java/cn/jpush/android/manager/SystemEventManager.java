package cn.jpush.android.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.logging.Logger;

/**
 * Follows the system events the push part cares about (network changes, user present): init
 * registers their receiver once per application, refresh reads the network state, onReceive
 * takes an event and notes when the network came back.
 */
public final class SystemEventManager {
    private static final String TAG = "SystemEventManager";
    private static final SystemEventManager INSTANCE = new SystemEventManager();

    /**
     * Application context the receiver is registered with; init with a different one registers the
     * receiver with it as well.
     */
    private Context registeredWith;
    /**
     * False until the first refresh.
     */
    private boolean networkConnected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SystemEventManager.this.onReceive(context);
        }
    };

    public static SystemEventManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // Identity check on the application context, so repeated init calls do not register the
        // receiver twice.
        if (registeredWith == app) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        app.registerReceiver(receiver, filter);
        registeredWith = app;
    }

    public synchronized boolean refresh(Context context) {
        networkConnected = DeviceIdentifier.isNetworkConnected(context);
        return networkConnected;
    }

    /**
     * Reads the old state first so only a change from disconnected to connected is logged. A
     * user-present event only refreshes the state.
     */
    public void onReceive(Context context) {
        boolean before = networkConnected;
        if (refresh(context) && !before) {
            Logger.debug(TAG, "network back");
        }
    }
}
