package cn.jiguang.core.protocol.packet.codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import cn.jiguang.api.JResponse;
import cn.jiguang.core.protocol.packet.LogResponse;
import cn.jiguang.core.protocol.packet.LoginResponse;
import cn.jiguang.core.protocol.packet.PacketResponse;
import cn.jiguang.logging.Logger;

/**
 * Reads a received packet: the buffer Protocol filled (possibly longer than the packet), whose
 * header gives the packet's length and command. Decrypts the body with the command's key and
 * parses the core replies: 0 register (LoginResponse), 1 login (LogResponse), others PacketResponse.
 */
public final class ResponseParser {
    private static final String TAG = "ResponseParser";

    public static JResponse parse(byte[] buffer) {
        ByteBuffer plain = decrypt(buffer);
        return plain == null ? null : read(plain);
    }

    // parses a decrypted packet positioned at its header; null if unreadable
    public static JResponse read(ByteBuffer plain) {
        try {
            JResponse.Head head = new JResponse.Head(plain);
            switch (head.command) {
                case 0:
                    return new LoginResponse(head, plain);
                case 1:
                    return new LogResponse(head, plain);
                default:
                    return new PacketResponse(head, plain);
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "unreadable packet", e);
            return null;
        }
    }

    // the decrypted packet, positioned at its header; null if the buffer holds no whole packet
    public static ByteBuffer decrypt(byte[] buffer) {
        if (buffer == null || buffer.length < JResponse.HEAD_LENGTH) {
            return null;
        }
        int length = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
        if (length < JResponse.HEAD_LENGTH || length > buffer.length) {
            Logger.warn(TAG, "bad packet length " + length);
            return null;
        }
        int command = buffer[3] & 0xff;
        byte[] plain = PacketCipher.decrypt(Arrays.copyOf(buffer, length), PacketCipher.flagOf(command));
        return plain == null ? null : ByteBuffer.wrap(plain);
    }
}
