package cn.jpush.protocol;

import java.nio.ByteBuffer;

import cn.jiguang.api.JResponse;

/**
 * Command 10: the server's answer to a tag/alias PushRequest (same rid). Body: U16 code.
 */
public class HeartbeatResponse extends JResponse {

    public HeartbeatResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    @Override
    protected void parseBody() {
        // Masked so the U16 reads as unsigned: a raw 0x8000 gives 32768, not a negative code.
        code = body.getShort() & 0xffff;
    }
}
