package cn.jiguang.api;

import android.content.Context;

import cn.jiguang.connection.ConnectionState;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.core.stats.sequence.SequenceGenerator;
import cn.jiguang.logging.Logger;

/**
 * What the core offers the SDK's parts: debug mode, ids, the connection state, and sending a
 * part's packets over the push connection.
 */
public final class JCoreInterface {

    public static boolean getDebugMode() {
        return Logger.isDebugMode();
    }

    public static void setDebugMode(boolean enable) {
        Logger.setDebugMode(enable);
    }

    /**
     * The rid ties an answer to its request (JResponse.getRid).
     */
    public static long getNextRid() {
        return SequenceGenerator.next();
    }

    public static String getAppKey() {
        return ConfigHolder.appKey;
    }

    // packet: plain, 24-byte header first; with timeoutMs > 0 the part under sdkType hears of a
    // missing answer (JAction.dispatchTimeOutMessage)
    public static void sendRequestData(Context context, String sdkType, int timeoutMs, byte[] packet) {
        // context is not used. sdkType names the part told of a timeout.
        ConnectionState.sendData(packet, sdkType, timeoutMs);
    }
}
