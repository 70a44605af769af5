package cn.jpush.android.tagalias;

import android.content.Context;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.storage.ClockUtils;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.manager.MessageAckManager;
import cn.jpush.protocol.MessageResponse;

/**
 * Answers a pushed message (command 3) with its ack and hands the message on to MessageProcessor.
 * Ack packet (command 27, the message's rid): 24-byte header, then U64 message id, U8 status.
 */
public final class ResponseSender {
    static final int ACK_COMMAND = 27;
    private static final int VERSION = 1;

    // returns the rid of the message answered
    public static long send(Context context, long sessionId, JResponse response) {
        // The cast expects a command-3 response; any other type throws ClassCastException.
        MessageResponse message = (MessageResponse) response;
        long rid = message.getRid();
        // Capacity 40; the packet is 33 bytes: the 24-byte header, an 8-byte id and a 1-byte
        // status.
        OutputDataUtil out = new OutputDataUtil(40);
        // Length placeholder; writeU16At fills it with the final size, here 33.
        out.writeU16(0);
        out.writeU8(VERSION);
        out.writeU8(ACK_COMMAND);
        out.writeU64(ClockUtils.getUid());
        out.writeU32(ClockUtils.getSid());
        out.writeU64(rid);
        out.writeU64(message.getMessageId());
        out.writeU8(message.getStatus());
        out.writeU16At(out.current(), 0);
        // The ack goes out before the message is parsed, so a message that parse drops is still
        // acknowledged.
        MessageAckManager.getInstance().send(context, rid, out.toByteArray());

        PushMessage pushMessage = MessageProcessor.parse(context, message.getContent(),
                String.valueOf(message.getMessageId()), message.getExtras(), message.getAppKey());
        if (pushMessage != null) {
            MessageProcessor.process(context, pushMessage);
        }
        return rid;
    }
}
