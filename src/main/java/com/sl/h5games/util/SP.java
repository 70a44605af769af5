/*
 * Wraps one private SharedPreferences file that init must open first, because getString and
 * putString otherwise dereference a null field. A missing key reads as "".
 */
package com.sl.h5games.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's key/value store. */
public class SP {
    private static final String NAME = "h5app";
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return sp.getString(key, "");
    }

    public static SharedPreferences.Editor putString(String key, String value) {
        // The editor comes back without apply or commit, so the caller must save it.
        return sp.edit().putString(key, value);
    }
}
