package cn.jiguang.connect;

import android.content.Context;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.storage.ClockUtils;

/**
 * State of the SDK's push session in this process: the heartbeat sequence, the flag sent with
 * register and login (0 for the first since the process started, then 1), and whether a login
 * has made the session active (a closed connection then leads to a retry).
 */
public final class SessionInfo {
    private static final SessionInfo instance = new SessionInfo();

    private int sequence;
    private short flag;
    private volatile boolean active;

    public static SessionInfo getInstance() {
        return instance;
    }

    // the SDK was started (JPushInterface.init), so there is a session to stop
    public static boolean isEnabled() {
        return ConfigHolder.context != null;
    }

    // the next heartbeat sequence number (one byte)
    public synchronized short nextSequence() {
        sequence = (sequence + 1) & 0xff;
        return (short) sequence;
    }

    public synchronized short getFlag() {
        return flag;
    }

    // the current flag; later ones are 1
    public synchronized short nextFlag() {
        short current = flag;
        flag = 1;
        return current;
    }

    // put before the OS info of the config request
    public String getPrefix() {
        return "android/";
    }

    public boolean isActive() {
        return active;
    }

    // after a login: the session is active unless the SDK was stopped meanwhile
    public boolean verify(Context context) {
        active = context != null && !ClockUtils.isStopped(context);
        return active;
    }
}
