/*
 * Finds the build's channel by opening the installed APK as a zip, scanning its entries in order
 * and returning the trimmed UTF-8 text of the first non-directory entry whose name starts with
 * META-INF/channel. Any read or open failure prints its stack trace and gives "".
 */
package com.sl.h5games.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the channel packaged into the APK as an entry META-INF/channel* (its text is the channel). */
public class ChannelNewUtil {
    private static final String CHANNEL_PREFIX = "META-INF/channel";

    /** The channel text, or "" when the package holds none or cannot be read. */
    public static String getChannel(Context context) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(context.getApplicationInfo().sourceDir);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // This is a prefix match, so a name such as META-INF/channel_x also counts, and
                // the first match in zip order wins.
                if (!entry.isDirectory() && entry.getName().startsWith(CHANNEL_PREFIX)) {
                    InputStream in = zip.getInputStream(entry);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    return new String(out.toByteArray(), "UTF-8").trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the zip on every exit path, including the early return with
            // the channel, and ignores a failing close.
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
        return "";
    }
}
