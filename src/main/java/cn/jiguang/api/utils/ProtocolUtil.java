package cn.jiguang.api.utils;

/**
 * Writes fields at fixed offsets of a request buffer.
 */
public final class ProtocolUtil {

    // the string's bytes at offset, cut at the end of the buffer
    public static void fillStringData(byte[] buffer, String value, int offset) {
        // The platform's default charset. null writes nothing.
        byte[] bytes = value == null ? new byte[0] : value.getBytes();
        // Copies at most to the buffer's end. An offset past the end throws.
        System.arraycopy(bytes, 0, buffer, offset, Math.min(bytes.length, buffer.length - offset));
    }

    // a big-endian int at offset
    public static void fillIntData(byte[] buffer, int value, int offset) {
        for (int i = 0; i < 4; i++) {
            // i = 0 writes the top byte (shift 24) at offset.
            buffer[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }
}
