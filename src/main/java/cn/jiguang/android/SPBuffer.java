/*
 * Collects typed values in memory through chained put calls, then writes them all through one
 * SharedPreferences.Editor in applyTo. The buffer is not cleared after applyTo, so a second call
 * writes the same values again.
 */
package cn.jiguang.android;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of SharedPreferences writes collected first and then applied in one edit.
 */
public final class SPBuffer {

    /**
     * LinkedHashMap keeps the order keys were first put. A repeated key keeps its first position
     * but takes the latest value.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public SPBuffer putString(String key, String value) {
        values.put(key, value);
        return this;
    }

    public SPBuffer putInt(String key, int value) {
        values.put(key, value);
        return this;
    }

    public SPBuffer putLong(String key, long value) {
        values.put(key, value);
        return this;
    }

    public SPBuffer putBoolean(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    // writes every collected value; commit waits for the write, otherwise it is applied in the background
    public void applyTo(SharedPreferences prefs, boolean commit) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The editor method is chosen by the boxed class. Anything else, including a null from
            // putString, goes through putString.
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        // commit blocks the caller until the write ends; apply returns at once and writes in the
        // background.
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
