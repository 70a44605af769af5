package cn.jiguang.connect;

import android.content.Context;

import cn.jiguang.device.StringUtils;
import cn.jiguang.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a report to the report address that StreamUtils resolves (the default report host, or the
 * address saved from the server config) and returns the HTTP status, or -1 when it cannot post.
 */
public final class HttpReporter {
    private static final String TAG = "HttpReporter";
    /**
     * Applied to connecting and to reading separately, so one call can block for about a minute.
     * On Android it must run off the main thread.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    // signed: the request carries the token StreamUtils builds from the uid, password and body
    public static int report(Context context, JSONObject report, boolean signed) {
        // -1 means nothing was sent: missing input, no address, no token or an I/O error.
        if (context == null || report == null) {
            return -1;
        }
        String address = StreamUtils.resolveAddress(0);
        if (StringUtils.isEmpty(address)) {
            Logger.warn(TAG, "no report address");
            return -1;
        }
        String body = report.toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (signed) {
                String token = StreamUtils.buildSignedToken(body, 0);
                // Without a token nothing is posted.
                if (token == null) {
                    return -1;
                }
                // The header carries the Base64 of the token.
                conn.setRequestProperty("Authorization", "Basic " + StreamUtils.base64Encode(token));
            }
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                StreamUtils.closeQuietly(out);
            }
            // Any status is returned as is, including 4xx and 5xx.
            return conn.getResponseCode();
        } catch (IOException e) {
            Logger.warn(TAG, "report to " + address + " failed: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
