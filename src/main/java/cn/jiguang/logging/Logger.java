/*
 * Routes SDK log messages through one private writer that drops verbose, debug and info lines
 * unless debug mode is on, puts the caller's tag in brackets at the start of the text, and prints
 * the line under one shared Android log tag. The public methods differ only in the level they pass
 * and whether they attach a throwable. warnAlways is the one method that bypasses the writer.
 */
package cn.jiguang.logging;

import android.util.Log;

/**
 * The SDK's one logger. Writes through android.util.Log under the common tag; with debug mode off
 * (JPushInterface.setDebugMode(false)) only warnings and errors are written.
 */
public final class Logger {

    /**
     * Resolved once, when the class loads, from CommonLogger. Every line goes out under this tag,
     * and the caller's tag is carried inside the message instead.
     */
    private static final String COMMON_TAG = new CommonLogger().getCommonTag();
    /**
     * Volatile, so a change made by setDebugMode on one thread is seen by the next write on any
     * other thread. It starts off, so only warnings and errors show until it is enabled.
     */
    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        // Android's levels rise from VERBOSE to ERROR. With debug mode off, a debug call (level
        // DEBUG, below WARN) returns here, while warn and error still print.
        if (!debugMode && level < Log.WARN) {
            return;
        }
        // With tag "Net", message "down" and no throwable, this builds "[Net] down". With a
        // throwable, its stack trace follows after a newline.
        String line = "[" + tag + "] " + msg + (t == null ? "" : "\n" + Log.getStackTraceString(t));
        Log.println(level, COMMON_TAG, line);
    }

    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }

    public static void verboseDetail(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }

    public static void trace(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }

    public static void trace(String tag, String msg, Throwable t) { write(Log.VERBOSE, tag, msg, t); }

    public static void detail(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void detail(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }

    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void debug(String tag, String msg, Throwable t) { write(Log.DEBUG, tag, msg, t); }

    public static void debugDetail(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void info(String tag, String msg, Throwable t) { write(Log.INFO, tag, msg, t); }

    public static void infoDetail(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void print(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void notice(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void notice(String tag, String msg, Throwable t) { write(Log.INFO, tag, msg, t); }

    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    public static void warn(String tag, String msg, Throwable t) { write(Log.WARN, tag, msg, t); }

    public static void warnDetail(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    // written whatever the debug mode
    public static void warnAlways(String tag, String msg) {
        // Calls Log.w directly, so neither the debug-mode filter nor the throwable formatting
        // applies.
        Log.w(COMMON_TAG, "[" + tag + "] " + msg);
    }

    public static void alert(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

    public static void error(String tag, String msg, Throwable t) { write(Log.ERROR, tag, msg, t); }

    public static void errorDetail(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

    public static void severe(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
}
