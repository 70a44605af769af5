package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.ByteBuffer;

/**
 * A part of the SDK (push, analytics, ...) registered with the core under its SdkType name
 * (cn.jiguang.connect.PrefsStore). The core hands it connection events, requests, intents and the
 * inbound commands it supports.
 */
public interface JAction {

    // connection events: 1 logged in, -1 connection closed, 19 heartbeat answered
    void onEvent(Context context, long sessionId, int event);

    // a request dispatched through ConnectionState.dispatchEvent; handler is the connection's Handler
    void onActionRun(Context context, long sessionId, Bundle bundle, Object handler);

    // a Bundle or an Intent handed on to this part
    void handleMessage(Context context, long sessionId, Object message);

    /**
     * Reported by the registry (PrefsStore.getString and appendInfo).
     */
    String getSdkVersion();

    /**
     * PrefsStore.findPart gives a command to the first registered part that returns true, so
     * overlapping parts lose to earlier ones.
     */
    boolean isSupportedCMD(int command);

    // an inbound packet whose command this part supports; head is the packet's JResponse.Head,
    // data its body. Returns the rid the packet answers.
    long dispatchMessage(Context context, long sessionId, int command, Object head, ByteBuffer data);

    // a request of this part (rid, command) got no answer in time
    void dispatchTimeOutMessage(Context context, long sessionId, long rid, int command);

    IBinder getBinderByType(String type);
}
