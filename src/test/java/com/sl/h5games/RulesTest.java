/*
 * Checks three utilities on their own: RSA public-key decryption of a ciphertext made of several
 * PKCS#1 blocks, 3DES round trips under the static Des3.secretKey together with MD5 hex output,
 * and MResource turning an "R.type.name" string into a resource id. Robolectric supplies
 * android.util.Base64 and the application Context.
 */
package com.sl.h5games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.Base64;

import com.sl.h5games.util.Des3;
import com.sl.h5games.util.MD5;
import com.sl.h5games.util.MResource;
import com.sl.h5games.util.RSAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void longChannelDecryptsBlockByBlock() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks, and PKCS#1 padding takes 11 bytes, so at most 117
        // plain bytes fit in each block.
        g.initialize(1024);
        KeyPair k = g.generateKeyPair();
        StringBuilder channel = new StringBuilder();
        // agent0 to agent29 make 10×6 + 20×7 = 200 UTF-8 bytes, which is more than one block.
        for (int i = 0; i < 30; i++) {
            channel.append("agent").append(i);
        }
        byte[] plain = channel.toString().getBytes("UTF-8");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, k.getPrivate());
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        // The 200 bytes become chunks of 117 and 83, so the Base64 text covers two 128-byte blocks
        // back to back, which decryptByPublicKey must split and decrypt one by one.
        for (int off = 0; off < plain.length; off += 117) {
            cipher.write(c.doFinal(plain, off, Math.min(117, plain.length - off)));
        }
        byte[] text = Base64.encode(cipher.toByteArray(), Base64.NO_WRAP);
        String key = Base64.encodeToString(k.getPublic().getEncoded(), Base64.NO_WRAP);
        assertEquals(channel.toString(), new String(RSAUtils.decryptByPublicKey(text, key), "UTF-8"));
    }

    @Test
    public void des3NeedsTheSameKeyAndMd5IsHex() {
        String saved = Des3.secretKey;
        String stored = Des3.encode("金币=100");
        assertEquals("金币=100", Des3.decode(stored));
        Des3.secretKey = "another-24-byte-des3-key";
        assertNotEquals("金币=100", Des3.decode(stored));
        // secretKey is static, so it is put back for later tests in the same JVM.
        Des3.secretKey = saved;
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5("abc"));
    }

    @Test
    public void resourceLookupByName() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(com.sl.yx.R.layout.activity_main, MResource.getIdByName(ctx, "R.layout.activity_main"));
        assertEquals(com.sl.yx.R.id.x5_webView, MResource.getIdByName(ctx, "R.id.x5_webView"));
        // An unknown name gives 0, and so does a name without the leading "R.".
        assertEquals(0, MResource.getIdByName(ctx, "R.id.absent"));
        assertEquals(0, MResource.getIdByName(ctx, "layout.activity_main"));
    }
}
