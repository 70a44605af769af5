/*
 * Sets up the SDK from an app context. It stores the context, package name, manifest app key and
 * channel in ConfigHolder, registers the push action dispatcher, starts the crash handler, and
 * then connects. The storage helpers read ConfigHolder.context, so it is assigned first.
 * setDebugMode switches both this SDK's logger and the core one.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jiguang.connect.PrefsStore;
import cn.jiguang.connection.ConnectionState;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.logging.Logger;
import cn.jpush.android.tagalias.ActionDispatcher;

/**
 * The app's entry to the push SDK.
 */
public final class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String META_CHANNEL = "JPUSH_CHANNEL";

    public static void setDebugMode(boolean enable) {
        Logger.setDebugMode(enable);
        // Both switches are set, so the push logger and the core logger follow the same choice.
        JCoreInterface.setDebugMode(enable);
    }

    // starts the SDK: its settings, the push part, the crash handler, the push connection
    public static void init(Context context) {
        // Without a context nothing is set up; the call only logs a warning.
        if (context == null) {
            Logger.warn(TAG, "init without a context");
            return;
        }
        // Only the application context is stored, whatever kind of context was passed in.
        Context app = context.getApplicationContext();
        ConfigHolder.context = app;
        ConfigHolder.packageName = app.getPackageName();
        // the manifest's app key (getAppKey prefers one already set)
        ConfigHolder.appKey = null;
        ConfigHolder.appKey = DeviceIdentifier.getAppKey(app);
        ConfigHolder.channel = readChannel(app);
        PrefsStore.register(SdkType.JPUSH.name(), new ActionDispatcher());
        cn.jiguang.a.a.b.CrashLogHandler.getInstance().init(app);
        ConnectionState state = ConnectionState.getInstance();
        state.init(app);
        state.connect();
    }

    private static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without a meta-data block the channel is null. A non-string value, such as a number,
            // is turned into text.
            Object channel = info.metaData == null ? null : info.metaData.get(META_CHANNEL);
            return channel == null ? null : channel.toString();
        } catch (Exception e) {
            Logger.warn(TAG, "no channel: " + e);
            return null;
        }
    }
}
