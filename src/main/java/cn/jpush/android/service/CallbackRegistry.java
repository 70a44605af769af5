package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.android.PushUtils;
import cn.jpush.android.api.TagAliasMessage;
import cn.jpush.android.tagalias.TagAliasManager;

/**
 * The tag/alias requests waiting for a result, by rid. init registers the receiver of the result
 * broadcast of TagAliasManager (action strings[6], code under strings[9], rid under strings[7]).
 */
public final class CallbackRegistry {
    private static final CallbackRegistry INSTANCE = new CallbackRegistry();

    /**
     * Keyed by rid; adding a rid again replaces the request waiting under it.
     */
    private final Map<Long, TagAliasMessage> callbacks = new ConcurrentHashMap<Long, TagAliasMessage>();
    private Context registeredWith;

    /**
     * A broadcast without a rid gives 0, which matches only a request stored under rid 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1: the broadcast carries no int code
            onResult(intent.getLongExtra(TagAliasManager.key(7), 0),
                    intent.getIntExtra(TagAliasManager.key(9), -1));
        }
    };

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void addCallback(long rid, TagAliasMessage message) {
        callbacks.put(rid, message);
    }

    public synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (registeredWith == app) {
            return;
        }
        IntentFilter filter = new IntentFilter(TagAliasManager.key(6));
        // Only broadcasts carrying the app's package category match; the category value at init
        // time is the one used.
        filter.addCategory(PushUtils.category);
        // The export flag exists from API 33; not exported means only this app and the system can
        // deliver results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        registeredWith = app;
    }

    // hands a result to the callback of rid, once
    public void onResult(long rid, int code) {
        // Removed before the call, so a second result or a timeout for the same rid finds nothing.
        TagAliasMessage message = callbacks.remove(rid);
        if (message != null && message.callback != null) {
            message.callback.gotResult(code, message.alias, message.tags);
        }
    }
}
