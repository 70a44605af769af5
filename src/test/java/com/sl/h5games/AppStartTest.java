/*
 * Checks how application start reads a channel from the package file. Each case writes a zip with
 * an empty classes.dex entry and an optional channel entry, points sourceDir at it, runs onCreate
 * and reads Constant.HS_SUB_AGENT. A fresh RSA key pair per test puts its public half into
 * Constant.RSA_PUBLIC_KEY, so only ciphertext from the matching private key is expected to
 * decrypt.
 */
package com.sl.h5games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import cn.jiguang.core.ConfigHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With 1024-bit keys, PKCS#1 padding allows up to 117 plaintext bytes and each ciphertext is
     * 128 bytes.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** The channel as the packager writes it: Base64 of the RSA ciphertext by the private key. */
    private static byte[] encrypt(KeyPair k, String channel) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, k.getPrivate());
        // 128 ciphertext bytes give 172 Base64 characters, and NO_WRAP keeps them on one line.
        return Base64.encode(c.doFinal(channel.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    private String apk(String entry, byte[] content) throws Exception {
        File f = tmp.newFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.closeEntry();
        if (entry != null) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        zip.close();
        return f.getPath();
    }

    /** Runs the app start on the given package file; returns the sub-agent it leaves. */
    private String start(String apk) {
        HuoApplication app = (HuoApplication) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = apk;
        // Seeded with "before" so that a start which applies no channel returns this value
        // unchanged.
        Constant.HS_SUB_AGENT = "before";
        app.onCreate();
        // onCreate also registers the application as HuoApplication's instance.
        assertSame(app, HuoApplication.getInstance());
        return Constant.HS_SUB_AGENT;
    }

    @Test
    public void appStartDecryptsPackagedChannel() throws Exception {
        KeyPair k = keys();
        Constant.RSA_PUBLIC_KEY = Base64.encodeToString(k.getPublic().getEncoded(), Base64.NO_WRAP);
        // Cleared first so the asserts below show that onCreate itself set the app key and the X5
        // init context.
        ConfigHolder.appKey = null;
        ShadowQbSdk.initContext = null;
        assertEquals("agent_77", start(apk("META-INF/channel_h5", encrypt(k, "agent_77"))));
        // the start also inits the push SDK (with the manifest's app key) and X5
        assertEquals("0123456789abcdef01234567", ConfigHolder.appKey);
        assertSame(RuntimeEnvironment.getApplication(), ShadowQbSdk.initContext);
    }

    @Test
    public void missingOrUndecryptableChannelLeavesSubAgent() throws Exception {
        KeyPair k = keys();
        Constant.RSA_PUBLIC_KEY = Base64.encodeToString(k.getPublic().getEncoded(), Base64.NO_WRAP);
        assertEquals("before", start(apk(null, null)));
        assertEquals("before", start(new File(tmp.getRoot(), "absent.apk").getPath()));
        // Here the entry is named META-INF/channel rather than channel_h5 and is encrypted with a
        // second key pair. The next case's entry holds bytes that are not Base64.
        assertEquals("before", start(apk("META-INF/channel", encrypt(keys(), "agent_77"))));
        assertEquals("before", start(apk("META-INF/channel", "%%not base64%%".getBytes())));
    }
}
