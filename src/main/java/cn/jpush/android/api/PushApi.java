package cn.jpush.android.api;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jpush.android.PushUtils;

/**
 * Starts the push part for a channel (or, without one, the app key) that a package declares.
 */
public final class PushApi {

    /**
     * Does nothing before an app key is set. A null or empty argument keeps the channel that init
     * read from the manifest.
     */
    public static void init(Context context, String appKeyOrChannel) {
        if (!PushUtils.canRun(context)) {
            Logger.warn("PushApi", "push part not initialised");
            return;
        }
        if (!TextUtils.isEmpty(appKeyOrChannel)) {
            ConfigHolder.channel = appKeyOrChannel;
        }
        Logger.debug("PushApi", "channel " + ConfigHolder.channel);
    }
}
