/*
 * Reads and writes single values by key in one SharedPreferences file through static methods.
 * Every accessor first rejects a null Context, logging a warning and then an info line. In that
 * case reads return the caller's default and writes are skipped. Otherwise ensurePrefs binds the
 * shared prefs field before it is used. Writes go through Editor.apply, so they are queued and may
 * not be on disk yet when the method returns.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.android.SPBuffer;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;

public final class PrefsStore {

    private static final String[] strings;
    /**
     * Cached handle shared by every method; the static initializer sets it to null and ensurePrefs
     * rebinds it.
     */
    private static SharedPreferences prefs;

    /**
     * Hands the current preferences to the buffer, which writes its own entries; the true flag is
     * passed through unchanged.
     */
    public static void saveBuffer(Context context, SPBuffer buffer) {
        if (checkContext(context)) {
            ensurePrefs(context);
            buffer.applyTo(prefs, true);
        } else {
            Logger.info(strings[0], strings[1]);
        }
    }

    public static void putLong(Context context, String key, long value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            // apply returns at once and writes in the background, so a crash right after this call
            // can lose the value.
            editor.apply();
        } else {
            Logger.info(strings[0], strings[1]);
        }
    }

    public static void putInt(Context context, String key, int value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        } else {
            Logger.info(strings[0], strings[1]);
        }
    }

    public static void putString(Context context, String key, String value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } else {
            Logger.info(strings[0], strings[1]);
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (checkContext(context)) {
            ensurePrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } else {
            Logger.info(strings[0], strings[1]);
        }
    }

    /**
     * Never throws for a null context; defValue comes back instead, the same value returned when
     * the key is absent.
     */
    public static int getInt(Context context, String key, int defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getInt(key, defValue);
        } else {
            Logger.info(strings[0], strings[1]);
            return defValue;
        }
    }

    public static long getLong(Context context, String key, long defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getLong(key, defValue);
        } else {
            Logger.info(strings[0], strings[1]);
            return defValue;
        }
    }

    public static String getString(Context context, String key, String defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getString(key, defValue);
        } else {
            Logger.info(strings[0], strings[1]);
            return defValue;
        }
    }

    /**
     * Opens the file on first use. While ConfigHolder.context is null, it opens the file again on
     * every call, so the cached handle is only reused once that field is set. MODE_MULTI_PROCESS
     * makes the framework reread the file when it is opened again, so changes from another process
     * become visible.
     */
    private static void ensurePrefs(Context ctx) {
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(strings[2], Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } else if (ConfigHolder.context == null) {
            prefs = ctx.getSharedPreferences(strings[2], Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (checkContext(context)) {
            ensurePrefs(context);
            return prefs.getBoolean(key, defValue);
        } else {
            Logger.info(strings[0], strings[1]);
            return defValue;
        }
    }

    /**
     * Returns false only for null. Callers then log their own info line, so a null context yields
     * two log entries.
     */
    private static boolean checkContext(Context ctx) {
        if (ctx == null) {
            Logger.warn(strings[0], strings[3]);
            return false;
        } else {
            return true;
        }
    }

    // Strings are stored XOR-masked with a rotating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
        // Starts unbound so that the first accessor call goes through ensurePrefs and opens the
        // file.
        prefs = null;
    }
}
