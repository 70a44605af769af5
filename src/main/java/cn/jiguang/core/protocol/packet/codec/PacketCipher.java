package cn.jiguang.core.protocol.packet.codec;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.jiguang.api.JResponse;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;

/**
 * Packet encryption. The 24-byte header stays plain (the receiver splits packets by its length
 * field and picks the key by its command); the body is AES/CTR, so a packet keeps its length.
 * The IV is the first 16 bytes of SHA-256 over the header. Keys: flag 0, used before
 * registration (register and its reply, command 0), is derived from the app key; flag 1, used
 * for everything else, from the credentials registration returned (password, secret).
 */
public final class PacketCipher {
    private static final String TAG = "PacketCipher";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static byte[] encrypt(byte[] packet, int flag) {
        byte[] key = key(flag);
        return key == null ? null : crypt(packet, key);
    }

    public static byte[] decrypt(byte[] packet, int flag) {
        byte[] key = key(flag);
        return key == null ? null : crypt(packet, key);
    }

    // the flag whose key a packet of this command is encrypted with
    public static int flagOf(int command) {
        return command == 0 ? 0 : 1;
    }

    public static byte[] appKeyKey(String appKey) {
        return digest16(appKey);
    }

    public static byte[] credentialKey(String password, String secret) {
        return digest16(password + '\n' + secret);
    }

    // encrypts or decrypts (CTR is its own inverse) the body of packet with key; null on failure
    public static byte[] crypt(byte[] packet, byte[] key) {
        if (packet == null || packet.length < JResponse.HEAD_LENGTH) {
            return null;
        }
        try {
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(Arrays.copyOf(packet, JResponse.HEAD_LENGTH)), 16);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] out = Arrays.copyOf(packet, packet.length);
            byte[] body = cipher.doFinal(packet, JResponse.HEAD_LENGTH, packet.length - JResponse.HEAD_LENGTH);
            System.arraycopy(body, 0, out, JResponse.HEAD_LENGTH, body.length);
            return out;
        } catch (Exception e) {
            Logger.warn(TAG, "cipher failed", e);
            return null;
        }
    }

    private static byte[] key(int flag) {
        if (flag == 0) {
            String appKey = ConfigHolder.appKey;
            return appKey == null ? null : appKeyKey(appKey);
        }
        return credentialKey(ClockUtils.getPassword(), ClockUtils.getSecret());
    }

    private static byte[] digest16(String text) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
