package com.sl.h5games.util;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** 3DES (CBC, PKCS5) of text, stored as Base64. */
public class Des3 {
    /**
     * The 3DES key (24 bytes). A setting of the app: a placeholder here, replaced through the
     * field or the system property "h5games.des3Key".
     */
    public static String secretKey = System.getProperty("h5games.des3Key", "DES3_KEY_PLACEHOLDER_24B");
    /**
     * 8 bytes, the DES block size that CBC needs. It must match the side that encrypts.
     */
    private static final String IV = "01234567";
    private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    private static Cipher cipher(int mode) throws Exception {
        // DESedeKeySpec takes the first 24 bytes of the key and throws if there are fewer. The
        // callers turn that into "".
        DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(spec),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }

    /** The cipher text, or "" for null or unencryptable input. */
    public static String encode(String plainText) {
        try {
            // A null plainText throws inside the try, so it returns "" like any other failure.
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The plain text, or "" for empty or undecryptable input. */
    public static String decode(String encryptText) {
        if (TextUtils.isEmpty(encryptText)) {
            return "";
        }
        try {
            // Expects NO_WRAP Base64 as encode writes. A bad key, padding or encoding returns "".
            byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText, Base64.NO_WRAP));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
