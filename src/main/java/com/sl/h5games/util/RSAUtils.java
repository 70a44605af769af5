package com.sl.h5games.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Decrypts data encrypted with the private key. encryptedData is the Base64 text of the
     * ciphertext (blocks of the key size, one after the other); publicKey is the Base64 X.509 key.
     */
    public static byte[] decryptByPublicKey(byte[] encryptedData, String publicKey) throws Exception {
        // The argument is Base64 text, not raw ciphertext. Empty data is rejected before any key
        // work.
        byte[] data = Base64.decode(encryptedData, Base64.DEFAULT);
        if (data.length == 0) {
            throw new GeneralSecurityException("no data to decrypt");
        }
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The ciphertext block size in bytes: a 2048-bit key gives 256, a 1024-bit key gives 128.
        int block = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is decrypted on its own. The data length is expected to be a whole number of
        // blocks, and a shorter last chunk is passed as it is.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
