/*
 * Gives BaseLogger a fixed tag through getCommonTag, computed once at class load with a
 * position-based XOR over five keys.
 */
package cn.jiguang.logging;

import cn.jiguang.api.BaseLogger;

public final class CommonLogger extends BaseLogger {

    private static final String tag;

    static {
        // Decode the obfuscated tag, keyed by character position.
        char[] charArray = "".toCharArray();
        int index = 0;
        while (index < charArray.length) {
            int mod = index % 5;
            charArray[index] = (char) (charArray[index] ^ (mod == 0 ? 120 : mod == 1 ? 97 : mod == 2 ? 59 : mod == 3 ? 118 : 22));
            index++;
        }
        tag = new String(charArray).intern();
    }

    @Override
    public final String getCommonTag() {
        // Returns the same interned string on every call.
        return tag;
    }
}
