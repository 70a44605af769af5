package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Service intents of the push part: their extras are a request (the tag/alias action) run on the
 * part's own worker thread, started once by init.
 */
public final class ServiceIntentHandler {
    private static Handler handler;

    /**
     * Starts the worker thread on the first call; later calls reuse it for the life of the
     * process.
     */
    public static synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("push-service-intents");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static void handleIntent(final Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        // An intent without extras carries no request and is dropped.
        if (extras == null) {
            return;
        }
        // init is synchronized and runs once, so handleIntent works without an earlier init.
        init();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActionServiceHelper.getInstance(context).runAction(extras, handler);
            }
        });
    }
}
