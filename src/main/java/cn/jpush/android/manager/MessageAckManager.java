package cn.jpush.android.manager;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jiguang.logging.Logger;

/**
 * The message acks (command 27) sent and not yet answered, by rid. An ack without answer in time
 * is sent again, up to MAX_TRIES sends in all; a refused ack is dropped.
 */
public final class MessageAckManager {
    private static final String TAG = "MessageAckManager";
    static final int MAX_TRIES = 3;
    static final int TIMEOUT_MS = 10000;
    private static final MessageAckManager INSTANCE = new MessageAckManager();

    /**
     * Keyed by rid; sending again for the same rid replaces the earlier entry and resets its try
     * count.
     */
    private final Map<Long, Ack> pending = new ConcurrentHashMap<Long, Ack>();

    private static final class Ack {
        final byte[] packet;
        /**
         * Sends so far, the first one included.
         */
        int tries;

        Ack(byte[] packet) {
            this.packet = packet;
        }
    }

    public static MessageAckManager getInstance() {
        return INSTANCE;
    }

    // sends the ack packet of rid and keeps it until it is answered
    public void send(Context context, long rid, byte[] packet) {
        Ack ack = new Ack(packet);
        pending.put(rid, ack);
        sendAgain(context, ack);
    }

    private void sendAgain(Context context, Ack ack) {
        // Counted before sending, so with MAX_TRIES 3 the ack goes out at most three times: the
        // first send and two resends.
        ack.tries++;
        JCoreInterface.sendRequestData(context, SdkType.JPUSH.name(), TIMEOUT_MS, ack.packet);
    }

    public void onAckSuccess(Context context, long rid) {
        pending.remove(rid);
        Logger.debug(TAG, "ack " + rid + " taken");
    }

    public void onAckFailed(Context context, long rid, int code) {
        pending.remove(rid);
        Logger.warn(TAG, "ack " + rid + " refused, code " + code);
    }

    public void onAckTimeout(Context context, long rid) {
        Ack ack = pending.get(rid);
        // Already answered, refused or dropped: a late timeout does nothing.
        if (ack == null) {
            return;
        }
        if (ack.tries < MAX_TRIES) {
            Logger.debug(TAG, "ack " + rid + " timed out, sent again");
            sendAgain(context, ack);
        } else {
            pending.remove(rid);
            Logger.warn(TAG, "ack " + rid + " dropped after " + ack.tries + " tries");
        }
    }
}
