/*
 * Reads and writes the SDK's persistent keys through PrefsStore, mostly against
 * ConfigHolder.context, which JPushInterface.init sets. saveLogin writes the registration as a
 * group, resetRegistration or reset clears it, and isRegistered, canReport and getReportId all
 * depend on the stored uid. Two values live only in memory: the server clock offset, which starts
 * at 0 in each process, and the register retry counter. The UDP config cache needs
 * isNetworkChanged to run before markConfigFetched, because the latter stores the network name the
 * former recorded.
 */
package cn.jiguang.storage;

import android.content.Context;

import cn.jiguang.connection.ConnectionMode;
import cn.jiguang.core.ConfigHolder;

/**
 * The SDK's saved state: registration (uid, password, registration id), the login session (sid,
 * heartbeat interval), the server clock, the server addresses and the flags that steer the
 * connection. Kept across restarts in SharedPreferences through PrefsStore, with the context the
 * SDK was initialised with (ConfigHolder.context).
 */
public final class ClockUtils {

    // how long a server config fetched over UDP stays fresh
    private static final long CONFIG_TTL = 60 * 60 * 1000L;
    /**
     * Used by getHeartbeatInterval, in seconds, when no positive interval was stored.
     */
    private static final int DEFAULT_HEARTBEAT_SECONDS = 290;
    private static final int MAX_REGISTER_RETRIES = 3;

    /**
     * Milliseconds to add to the local clock. It is not saved, so until setServerTime runs,
     * getServerTime equals local time.
     */
    private static volatile long serverTimeOffset = 0;
    /**
     * The network name from the last isNetworkChanged call, held for markConfigFetched to store.
     */
    private static volatile String checkedNetwork = "";
    /**
     * Not saved, so each process start allows a fresh round of retries. Changed only under the
     * class lock.
     */
    private static int registerRetries = 0;

    private static Context ctx() {
        return ConfigHolder.context;
    }

    // registration

    public static long getUid() {
        return PrefsStore.getLong(ctx(), "uid", 0L);
    }

    public static String getPassword() {
        return PrefsStore.getString(ctx(), "password", "");
    }

    public static String getSecret() {
        return PrefsStore.getString(ctx(), "secret", "");
    }

    public static String getRegistrationId() {
        return PrefsStore.getString(ctx(), "registration_id", "");
    }

    public static String getAppKey() {
        String key = PrefsStore.getString(ctx(), "app_key", null);
        // A stored key wins, even an empty one. Only a missing key falls back to the init-time
        // key, and then to an empty string.
        return key == null ? (ConfigHolder.appKey == null ? "" : ConfigHolder.appKey) : key;
    }

    /**
     * Synchronized with resetRegistration and canRetry, so these writes and the retry reset do not
     * interleave with those calls.
     */
    public static synchronized void saveLogin(long uid, String password, String secret, String registrationId, String appKey) {
        PrefsStore.putLong(ctx(), "uid", uid);
        PrefsStore.putString(ctx(), "password", password);
        PrefsStore.putString(ctx(), "secret", secret);
        PrefsStore.putString(ctx(), "registration_id", registrationId);
        PrefsStore.putString(ctx(), "app_key", appKey);
        registerRetries = 0;
    }

    public static boolean isRegistered() {
        // Secret and app key are not checked. A zero uid, an empty password or an empty
        // registration id counts as unregistered.
        return getUid() != 0 && !getPassword().isEmpty() && !getRegistrationId().isEmpty();
    }

    public static synchronized void resetRegistration() {
        PrefsStore.putLong(ctx(), "uid", 0L);
        PrefsStore.putString(ctx(), "password", "");
        PrefsStore.putString(ctx(), "secret", "");
        // The app key and the hold flag are left as they are.
        PrefsStore.putString(ctx(), "registration_id", "");
    }

    // a failed register may be tried again a few times in a row
    public static synchronized boolean canRetry() {
        // Post-increment: with the counter at 0, 1 and 2 this returns true, at 3 it returns false,
        // and the counter keeps growing until saveLogin sets it back to 0.
        return registerRetries++ < MAX_REGISTER_RETRIES;
    }

    public static void saveLoginCode(Context context, int code) {
        PrefsStore.putInt(context, "login_code", code);
    }

    // server errors such as 1005/1006/1009: the registration is dropped and the SDK holds
    // further automatic retries until the next successful registration
    public static void reset() {
        resetRegistration();
        PrefsStore.putBoolean(ctx(), "held", true);
    }

    public static boolean isHeld() {
        return PrefsStore.getBoolean(ctx(), "held", false);
    }

    // the hold ends once a registration succeeds again
    public static void endHold() {
        PrefsStore.putBoolean(ctx(), "held", false);
    }

    // login session

    public static int getSid() {
        return PrefsStore.getInt(ctx(), "sid", 0);
    }

    public static void setSid(int sid) {
        PrefsStore.putInt(ctx(), "sid", sid);
    }

    public static void setHeartbeatInterval(long intervalMillis) {
        PrefsStore.putLong(ctx(), "heartbeat_interval", intervalMillis);
    }

    // seconds
    public static int getHeartbeatInterval() {
        long millis = PrefsStore.getLong(ctx(), "heartbeat_interval", 0L);
        // Stored in milliseconds, returned in whole seconds: 240000 gives 240, any value under
        // 1000 gives 0, and nothing stored gives 290.
        return millis > 0 ? (int) (millis / 1000) : DEFAULT_HEARTBEAT_SECONDS;
    }

    // clock

    public static long getLocalTime() {
        return System.currentTimeMillis();
    }

    public static void setServerTime(long serverTimeMillis) {
        if (serverTimeMillis > 0) {
            // Example: server time 1,000,500 against local time 1,000,000 stores an offset of 500.
            // Zero or negative input keeps the old offset.
            serverTimeOffset = serverTimeMillis - System.currentTimeMillis();
        }
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    // the time stamped on a report, in seconds of the server clock
    public static long getTime() {
        // Integer division drops the milliseconds, so 1,700,999 ms gives 1700 s.
        return getServerTime() / 1000;
    }

    // server config (UDP)

    public static boolean isNetworkChanged(String networkName) {
        // Records the name for markConfigFetched as a side effect; a null name counts as empty.
        checkedNetwork = networkName == null ? "" : networkName;
        // Before any fetch no network is stored, and equals(null) is false, so the first check
        // reports a change.
        return !checkedNetwork.equals(PrefsStore.getString(ctx(), "config_network", null));
    }

    public static boolean isConfigExpired() {
        long fetched = PrefsStore.getLong(ctx(), "config_time", 0L);
        // With nothing fetched, config_time is 0 and the age is past the hour. A missing cached
        // config also counts as expired.
        return System.currentTimeMillis() - fetched > CONFIG_TTL || getCachedConfig() == null;
    }

    public static void setCachedConfig(String config) {
        PrefsStore.putString(ctx(), "config", config);
    }

    public static String getCachedConfig() {
        return PrefsStore.getString(ctx(), "config", null);
    }

    public static void markConfigFetched() {
        PrefsStore.putLong(ctx(), "config_time", System.currentTimeMillis());
        // Stores whatever name isNetworkChanged last saw, or an empty string if it has not run in
        // this process.
        PrefsStore.putString(ctx(), "config_network", checkedNetwork);
    }

    // addresses

    // the address the server config names as the default push address
    public static void setAddress(String host, int port) {
        PrefsStore.putString(ctx(), "default_host", host);
        PrefsStore.putInt(ctx(), "default_port", port);
    }

    public static String getDefaultHost() {
        return PrefsStore.getString(ctx(), "default_host", null);
    }

    public static int getDefaultPort() {
        return PrefsStore.getInt(ctx(), "default_port", 0);
    }

    public static void saveLastAddress(String host, int port) {
        PrefsStore.putString(ctx(), "last_host", host);
        PrefsStore.putInt(ctx(), "last_port", port);
    }

    public static String getLastHost() {
        return PrefsStore.getString(ctx(), "last_host", null);
    }

    public static int getLastPort() {
        return PrefsStore.getInt(ctx(), "last_port", 0);
    }

    // the report address the server config names
    public static void saveEntry(String entry) {
        PrefsStore.putString(ctx(), "report_address", entry);
    }

    public static String getReportAddress() {
        return PrefsStore.getString(ctx(), "report_address", "");
    }

    public static void setExtras(String extras) {
        PrefsStore.putString(ctx(), "extras", extras);
    }

    public static String getExtras() {
        return PrefsStore.getString(ctx(), "extras", null);
    }

    // connection flags

    public static ConnectionMode getConnectionMode(Context context) {
        String mode = PrefsStore.getString(context, "connection_mode", null);
        // The stored text must name a ConnectionMode constant, or valueOf throws
        // IllegalArgumentException. Nothing stored gives null.
        return mode == null ? null : ConnectionMode.valueOf(mode);
    }

    public static void setConnectionMode(Context context, ConnectionMode mode) {
        // Uses the context passed in rather than ConfigHolder.context. A null mode fails on
        // name().
        PrefsStore.putString(context, "connection_mode", mode.name());
    }

    public static boolean isStopped(Context context) {
        return PrefsStore.getBoolean(context, "stopped", false);
    }

    public static void setStopped(Context context, boolean stopped) {
        PrefsStore.putBoolean(context, "stopped", stopped);
    }

    // reports

    // the may-report flag: reports go out once the device is registered
    public static boolean canReport() {
        // Needs only a nonzero uid, a weaker test than isRegistered.
        return getUid() != 0;
    }

    // statistics upload switch
    public static boolean shouldReport() {
        return PrefsStore.getBoolean(ctx(), "stats_report", true);
    }

    public static long getReportId() {
        // Without a stored report id, the current uid is returned.
        return PrefsStore.getLong(ctx(), "report_id", getUid());
    }

    public static String getUdid() {
        return PrefsStore.getString(ctx(), "udid", null);
    }

    public static String getAdvertisingId() {
        return PrefsStore.getString(ctx(), "advertising_id", null);
    }

    public static boolean isCrashLogEnabled() {
        return PrefsStore.getBoolean(ctx(), "crash_log", true);
    }

    public static void setCrashLogEnabled(boolean enabled) {
        PrefsStore.putBoolean(ctx(), "crash_log", enabled);
    }

    // device ids read by DeviceInfo

    public static void setImei(String value) {
        PrefsStore.putString(ctx(), "imei", value);
    }

    public static void setAndroidId(String value) {
        PrefsStore.putString(ctx(), "android_id", value);
    }

    public static void setFallbackDeviceId(String value) {
        // Writes the same udid key that getUdid reads.
        PrefsStore.putString(ctx(), "udid", value);
    }
}
