/*
 * Wraps an inbound packet: Head reads the fixed 24-byte header, and the subclass reads the command
 * body in parseBody. readString decodes the body's length-prefixed UTF-8 strings. getCommand and
 * getRid read the header, which routes the packet and matches it to its request.
 */
package cn.jiguang.api;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * An inbound packet: the 24-byte header (Head) and the command's body, parsed by the subclass.
 */
public abstract class JResponse {
    public static final int HEAD_LENGTH = 24;

    public int code;
    protected final Head head;
    protected final ByteBuffer body;

    /**
     * parseBody runs inside this constructor, before any subclass field initialisers. It is
     * skipped when body is null. head must be a Head, or the cast throws.
     */
    public JResponse(Object head, ByteBuffer body) {
        this.head = (Head) head;
        this.body = body;
        if (body != null) {
            parseBody();
        }
    }

    // reads the command's fields from body
    protected abstract void parseBody();

    public int getCommand() {
        return head.command;
    }

    public long getRid() {
        return head.rid;
    }

    public Head getHead() {
        return head;
    }

    // U16 length, then UTF-8 bytes
    protected static String readString(ByteBuffer buffer) {
        // Masking makes the length unsigned, 0 to 65535. For example, bytes 0x80 0x00 give 32768,
        // not -32768.
        int length = buffer.getShort() & 0xffff;
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + head + ", code=" + code + "]";
    }

    /**
     * U16 total length, U8 version, U8 command, U64 juid, U32 sid-or-sequence, U64 rid.
     */
    public static final class Head {
        public int length;
        public int version;
        public int command;
        public long juid;
        public long sessionId;
        public long rid;

        /**
         * Reads 2+1+1+8+4+8 = 24 bytes, which equals HEAD_LENGTH.
         */
        public Head(ByteBuffer buffer) {
            length = buffer.getShort() & 0xffff;
            version = buffer.get() & 0xff;
            command = buffer.get() & 0xff;
            juid = buffer.getLong();
            // Kept unsigned in a long, so 0xFFFFFFFF reads as 4294967295 rather than -1.
            sessionId = buffer.getInt() & 0xffffffffL;
            rid = buffer.getLong();
        }

        public void setSessionId(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            return "cmd=" + command + ", ver=" + version + ", len=" + length + ", juid=" + juid
                    + ", sid=" + sessionId + ", rid=" + rid;
        }
    }
}
