/*
 * Sends the stored crash log on its own thread, which CrashLogHandler.uncaughtException starts. It
 * takes the handler's two-level lock, builds the report, wraps it in a one-element array, and
 * passes itself as the callback to StreamUtils.sendData. The lock is released as soon as sendData
 * returns, and the log file is deleted only when the callback reports code 0.
 */
package cn.jiguang.a.a.b;

import cn.jiguang.connect.SendCallback;
import cn.jiguang.connect.StreamUtils;
import cn.jiguang.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashReportThread extends Thread implements SendCallback {
    final CrashLogHandler handler;

    CrashReportThread(CrashLogHandler handler) {
        this.handler = handler;
    }

    public final void run() {
        // appContext stays null if the handler was never given a context.
        if (this.handler.appContext == null) {
            Logger.warn(z[2], z[1]);
        } else {
            if (this.handler.tryLock(this.handler.appContext)) {
                JSONObject report = CrashLogHandler.buildReport(this.handler.appContext);
                if (report != null) {
                    JSONArray array = new JSONArray();
                    array.put(report);
                    StreamUtils.sendData(this.handler.appContext, array, this);
                }

                this.handler.releaseLock();
            } else {
                Logger.debug(z[2], z[0]);
            }
        }
    }

    /**
     * A nonzero code keeps the file, so the records can still be sent later through handleEvent.
     */
    public final void onResult(int error) {
        Logger.warn(z[2], z[3] + error);
        if (error == 0) {
            CrashLogHandler.deleteCrashLog(this.handler.appContext);
        }
    }

    /**
     * A separate table with its own key, decoded the same way as the handler's.
     */
    private static final String[] z;

    // XOR-decodes the string table with a five-character rolling key
    static {
        String[] encoded = new String[]{
                "", "", "", ""
        };
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int k = j % 5;
                chars[j] = (char) (chars[j] ^ (k == 0 ? 66 : k == 1 ? 32 : k == 2 ? 82 : k == 3 ? 29 : 107));
            }
            encoded[i] = new String(chars).intern();
        }
        z = encoded;
    }
}
