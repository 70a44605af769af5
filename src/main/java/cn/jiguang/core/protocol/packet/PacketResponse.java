package cn.jiguang.core.protocol.packet;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * A reply of the core protocol. Body: U16 code. getReplyCommand() names the request it answers
 * (its command: 2 is the heartbeat reply).
 */
public class PacketResponse extends JResponse {

    public PacketResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    @Override
    protected void parseBody() {
        code = body.remaining() >= 2 ? body.getShort() & 0xffff : 0;
    }

    public int getReplyCommand() {
        return head.command;
    }
}
