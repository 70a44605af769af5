package cn.jpush.protocol;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * Command 27: the server's answer to a message ack (ResponseSender), same rid. Body: U16 code,
 * 0 when the ack was taken.
 */
public class CommandResponse extends JResponse {

    public CommandResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    @Override
    protected void parseBody() {
        // Masked so the U16 reads as unsigned: 0xFFFF gives 65535, not -1.
        code = body.getShort() & 0xffff;
    }
}
