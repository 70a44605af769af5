/*
 * Builds a big-endian packet in a growing byte array. Each write appends at position and moves it
 * forward. writeU16At patches two bytes already written, such as a length known only at the end.
 * toByteArray returns just the bytes written.
 */
package cn.jiguang.api.utils;

import java.util.Arrays;

/**
 * Builds a big-endian packet: unsigned 8/16/32/64-bit fields and length-prefixed byte arrays.
 */
public class OutputDataUtil {
    private byte[] buffer;
    private int position;

    public OutputDataUtil(int capacity) {
        buffer = new byte[capacity];
        position = 0;
    }

    /**
     * Grows to double the size, or to exactly what is needed if more. For example, capacity 4 with
     * position 3 and writeU64 grows to max(8, 11) = 11.
     */
    private void ensure(int more) {
        if (position + more > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + more));
        }
    }

    public void writeU8(int value) {
        ensure(1);
        // Only the low 8 bits are kept, so 300 is written as 0x2C.
        buffer[position++] = (byte) value;
    }

    public void writeU16(int value) {
        ensure(2);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    /**
     * Does not call ensure or move position, so pos+1 must lie inside the bytes already allocated.
     */
    public void writeU16At(int value, int pos) {
        buffer[pos] = (byte) (value >> 8);
        buffer[pos + 1] = (byte) value;
    }

    public void writeU32(long value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public void writeU64(long value) {
        ensure(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public void writeByteArray(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
    }

    // U16 length, then the bytes
    public void writeByteArrayincludeLength(byte[] data) {
        // Only the low 16 bits of the length are written, so a 70000-byte array gets 4464 as its
        // prefix.
        writeU16(data.length);
        writeByteArray(data);
    }

    public int current() {
        return position;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, position);
    }
}
