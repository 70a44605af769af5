package cn.jiguang.device;

public final class StringUtils {

    public static boolean isEmpty(String s) {
        // Whitespace alone counts as empty, so "  " is empty.
        return s == null || s.trim().length() == 0;
    }

    // Never null, trimmed: what a packet field may carry
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }
}
