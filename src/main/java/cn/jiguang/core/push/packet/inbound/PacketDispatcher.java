package cn.jiguang.core.push.packet.inbound;

import android.content.Context;

import java.nio.ByteBuffer;

import cn.jiguang.api.JAction;
import cn.jiguang.api.JResponse;
import cn.jiguang.connect.PrefsStore;
import cn.jiguang.connection.ConnectionState;
import cn.jiguang.connection.PushConnection;
import cn.jiguang.connection.RequestDispatcher;
import cn.jiguang.core.protocol.packet.PacketResponse;
import cn.jiguang.core.protocol.packet.codec.ResponseParser;
import cn.jiguang.logging.Logger;

/**
 * Hands a packet of the receive loop on: the commands a registered part supports to that part
 * (its answer settles the pending request of that rid), the core replies to ConnectionState.
 */
public final class PacketDispatcher {
    private static final String TAG = "PacketDispatcher";

    public static void dispatch(Context context, byte[] packet) {
        ByteBuffer plain = ResponseParser.decrypt(packet);
        if (plain == null) {
            Logger.warn(TAG, "packet dropped");
            return;
        }
        long sessionId = PushConnection.sessionId.get();
        JResponse.Head head = new JResponse.Head(plain);
        JAction part = PrefsStore.findPart(head.command);
        if (part != null) {
            long rid = part.dispatchMessage(context, sessionId, head.command, head, plain);
            RequestDispatcher.getInstance().onReply(rid, head.command);
            return;
        }
        plain.rewind();
        JResponse response = ResponseParser.read(plain);
        if (response instanceof PacketResponse) {
            ConnectionState.getInstance().handleResponse(response, sessionId);
        } else {
            Logger.warn(TAG, "unreadable packet of command " + head.command);
        }
    }
}
