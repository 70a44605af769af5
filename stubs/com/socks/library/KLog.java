// Stands in for the KLog logging library (com.socks.library.KLog), which is not served:
// the members the app calls, logging through android.util.Log.
package com.socks.library;

import android.util.Log;

public class KLog {
    public static void i(String tag, Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        Log.i(tag, sb.toString());
    }
}
