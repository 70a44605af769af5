package cn.jpush.android.tagalias;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.connect.StreamUtils;
import cn.jiguang.logging.Logger;

/**
 * Reports an event of an app key (e.g. 1002: a package carrying the SDK was installed) through
 * the report channel.
 */
public final class MessageSender {

    /**
     * Example report: {"appkey":"K","code":1002,"data":{...}}; data is left out when null. If
     * building fails, the failure is logged and nothing is sent.
     */
    public static void send(String appKey, int code, JSONObject data, Context context) {
        try {
            JSONObject report = new JSONObject();
            report.put("appkey", appKey);
            report.put("code", code);
            if (data != null) {
                report.put("data", data);
            }
            StreamUtils.sendObject(context, report);
        } catch (JSONException e) {
            Logger.warn("MessageSender", "report not built: " + e.getMessage());
        }
    }
}
