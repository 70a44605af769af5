package cn.jiguang.core.protocol.packet;

import java.nio.ByteBuffer;

/**
 * Reply to login (command 1). Body: U16 code; when 0: U32 sid, U16 heartbeat interval (seconds).
 */
public class LogResponse extends PacketResponse {
    private int sid;
    private int interval;

    public LogResponse(Object head, ByteBuffer body) {
        super(head, body);
    }

    @Override
    protected void parseBody() {
        code = body.getShort() & 0xffff;
        if (code == 0) {
            sid = body.getInt();
            interval = body.getShort() & 0xffff;
        }
    }

    public int getSid() {
        return sid;
    }

    public int getInterval() {
        return interval;
    }
}
