/*
 * Turns the extras string kept by ClockUtils into a map of key to string value. Nothing is thrown:
 * missing or malformed extras give an empty map.
 */
package cn.jiguang.a.a.b;

import android.content.Context;

import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.ClockUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// the user extension sent with a crash report: the extras the server config gave (a JSON object)
final class UserExtension {

    static Map<String, String> read(Context context) {
        Map<String, String> extension = new HashMap<String, String>();
        String extras = ClockUtils.getExtras();
        // No extras saved gives an empty map, never null.
        if (StringUtils.isEmpty(extras)) {
            return extension;
        }
        try {
            JSONObject object = new JSONObject(extras);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives each value's text form, so numbers and nested objects are stored
                // as strings.
                extension.put(key, object.optString(key));
            }
        } catch (JSONException e) {
        }
        // A parse failure lands here with the map still empty.
        return extension;
    }
}
