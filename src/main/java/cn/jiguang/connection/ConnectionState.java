/*
 * Keeps one process-wide push connection alive and recovers it when it drops. init creates a
 * background HandlerThread and a ConnectionHandler, and every later step works by posting numbered
 * messages to that handler: 1005 sends a heartbeat, 1022 waits for the heartbeat reply, 1011
 * retries a connect, and 1004 and 1032 are also posted. The static callbacks (login success,
 * heartbeat timeout, heartbeat reply, connection closed) update the shared counters and the static
 * connected flag. Together with PushConnection.sessionId, these decide whether connect,
 * sendHeartbeat or scheduleRetry act. init must run first, because almost every other member uses
 * handler and appContext; reset and destroy clear the pending messages and counters.
 */
package cn.jiguang.connection;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.analytics.stats.SessionStats;
import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.core.connect.ConnectionConfig;
import cn.jiguang.connect.PrefsStore;
import cn.jiguang.connect.ServerSession;
import cn.jiguang.connect.SessionInfo;
import cn.jiguang.core.info.DeviceInfoManager;
import cn.jiguang.core.protocol.packet.PacketResponse;
import cn.jiguang.core.protocol.packet.codec.PacketCipher;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;
import cn.jiguang.logging.Logger;
import cn.jiguang.service.Protocol;

import java.lang.ref.WeakReference;

public final class ConnectionState {

    /**
     * Table of log tags and message texts that the class reads by index; index 1 is the tag for
     * every log call in the class.
     */
    static final String[] strings;

    /**
     * volatile lets the lock-free first check in getInstance see a fully built instance from any
     * thread.
     */
    private static volatile ConnectionState instance = null;
    private static final Object LOCK = new Object();
    /**
     * While this holds 102, doConnect refuses to start a new connection.
     */
    private int state;
    private int priority;
    /**
     * The current connection. doConnect replaces it, and close, timeout, reset and destroy stop
     * it; it is not nulled after stop, so doConnect relies on isRunning to spot a stale one.
     */
    PushConnection connection;
    /**
     * Every delayed message is posted here. It is null until init succeeds.
     */
    ConnectionHandler handler;
    /**
     * Held weakly so this long-lived singleton does not keep the Service object alive; destroy and
     * dispatchEventWithTag call stopSelf through it.
     */
    private WeakReference<Service> serviceRef;
    private HandlerThread handlerThread;
    private boolean initialized = false;
    Context appContext;
    /**
     * Set when a heartbeat reply for the current session arrives; sendHeartbeat skips unforced
     * sends within 30 s of it.
     */
    long lastHeartbeatTime;
    /**
     * Static, so every caller of isConnected sees it. It becomes true only in onLoginSuccess and
     * false on close and reset.
     */
    static boolean connected = false;
    /**
     * Exponent for the reconnect backoff in scheduleRetry. Login success and reset set it to 0,
     * and each connection close adds one.
     */
    int retryCount = 0;
    /**
     * Consecutive heartbeat timeouts. A matching heartbeat reply, login success, close and reset
     * set it back to 0.
     */
    int failCount = 0;
    int loginCode;
    int reportCode;

    private ConnectionState() {
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building an instance.
     */
    public static ConnectionState getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConnectionState();
                }
            }
        }
        return instance;
    }

    /**
     * Passes the message straight to the RequestDispatcher singleton; this class adds no state to
     * it.
     */
    public static void dispatch(String sdkType, Object message) {
        RequestDispatcher.getInstance().dispatch(sdkType, message);
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Packet sending also goes through RequestDispatcher, which gets the handler in init and is
     * told about connect and disconnect below.
     */
    public static void sendData(byte[] packet, String sdkType, int timeoutMs) {
        RequestDispatcher.getInstance().sendData(packet, sdkType, timeoutMs);
    }

    /**
     * Called once the server accepts the login. connected and the counters are set before the
     * dispatcher and stats callbacks run, so isConnected is already true while they execute.
     */
    static void onLoginSuccess(ConnectionState state, long sessionId) {
        Logger.debugDetail(strings[1], strings[19] + sessionId);
        connected = true;
        state.retryCount = 0;
        state.failCount = 0;
        ServerSession.setConnectionMode(state.appContext.getApplicationContext(), ConnectionMode.a);
        // The first heartbeat goes out 15 s after login. Message 1032 is posted separately, 2 s
        // after login.
        state.handler.sendEmptyMessageDelayed(1005, 15000L);
        RequestDispatcher.getInstance().onConnected();
        state.handler.sendEmptyMessageDelayed(1032, 2000L);
        SessionStats.onConnected(state.appContext);
        PrefsStore.getInstance();
        // onConnectionEvent gets 1 here, -1 on close and 19 on a heartbeat reply, each with the
        // session id.
        PrefsStore.onConnectionEvent(state.appContext, sessionId, 1);
    }

    /**
     * Only logs; connected, the counters and the pending messages stay as they were, so recovery
     * relies on the timeout and close paths.
     */
    static void onLoginFailed(ConnectionState state, long sessionId, int code) {
        Logger.debugDetail(strings[1], strings[25] + sessionId + strings[24] + code);
    }

    /**
     * Throttled unless force is true. Example: the last reply came at t=100000 ms and an unforced
     * call comes at t=120000 ms; 20000 < 30000, so it only logs and returns.
     */
    static void sendHeartbeat(ConnectionState state, boolean force) {
        String tag;
        String message;
        if (!force && System.currentTimeMillis() - state.lastHeartbeatTime < 30000L) {
            tag = strings[1];
            message = strings[11];
        } else {
            Logger.debugDetail(strings[1], strings[14]);
            // Drops any queued heartbeat so it does not fire again right after this send.
            state.handler.removeMessages(1005);
            // A heartbeat goes out only while logged in and not closing; otherwise the method
            // falls through to the verbose log below.
            if (!PushConnection.closing.get() && connected) {
                long uid = ClockUtils.getUid();
                int sid = ClockUtils.getSid();
                long serverTime = ClockUtils.getServerTime();
                short sequence = SessionInfo.getInstance().nextSequence();
                Logger.debug(strings[1], strings[12] + serverTime + strings[13] + sequence);
                // Layout: a 2-byte length placeholder, the one-byte values 4 and 2, an 8-byte uid,
                // a 4-byte sid, an 8-byte server time and one byte of sequence, 25 bytes in all.
                // So current() is 25 when the length is written at offset 0.
                OutputDataUtil util = new OutputDataUtil(20480);
                util.writeU16(0);
                util.writeU8(4);
                util.writeU8(2);
                util.writeU64(uid);
                util.writeU32(sid);
                util.writeU64(serverTime);
                util.writeU8(sequence);
                // Patch the total packet length into the leading header field.
                util.writeU16At(util.current(), 0);
                // The frame is encrypted with mode 1. A null result is only logged and nothing is
                // sent, but the watchdog below is still armed.
                byte[] packet = PacketCipher.encrypt(util.toByteArray(), 1);
                if (packet != null) {
                    Protocol.SendData(PushConnection.sessionId.get(), packet, 3);
                } else {
                    Logger.warnDetail(strings[1], strings[10]);
                }
                // Arms a 10 s watchdog unless one is already pending. onHeartbeatResponse removes
                // it, so it stays queued only when no reply for this session arrives in time.
                if (!state.handler.hasMessages(1022)) {
                    state.handler.sendEmptyMessageDelayed(1022, 10000L);
                }
                return;
            }
            tag = strings[1];
            message = strings[9];
        }
        Logger.verbose(tag, message);
    }

    /**
     * Runs when the server link drops. The dispatcher is told first, then the method stops if the
     * session id is 0 and the service is marked stopped; in that case it records nothing, does not
     * retry and leaves retryCount as it is.
     */
    static void onConnectionClosed(ConnectionState state, long sessionId) {
        Logger.debugDetail(strings[1], strings[37] + sessionId);
        connected = false;
        RequestDispatcher.getInstance().onDisconnected();
        if (PushConnection.sessionId.get() == 0L && ClockUtils.isStopped(state.appContext)) {
            Logger.debug(strings[1], strings[38]);
            return;
        }
        PrefsStore.getInstance();
        PrefsStore.onConnectionEvent(state.appContext, sessionId, -1);
        // The next connection starts with a clean timeout count, and mode b marks the link as
        // down.
        state.failCount = 0;
        ServerSession.setConnectionMode(state.appContext.getApplicationContext(), ConnectionMode.b);
        if (state.connection != null) {
            state.connection.stop();
        }
        if (DeviceIdentifier.isNetworkConnected(state.appContext.getApplicationContext())) {
            // scheduleRetry reads retryCount before the increment below. Example: the first close
            // waits 3000 ms, then retryCount becomes 1, so the next close waits 6000 ms.
            state.scheduleRetry();
        }
        state.retryCount++;
    }

    /**
     * Runs when a heartbeat gets no reply. It is ignored while SessionInfo reports the session
     * inactive; otherwise failCount goes up before any branch is chosen.
     */
    static void onHeartbeatTimeout(ConnectionState state) {
        if (!SessionInfo.getInstance().isActive()) {
            Logger.verbose(strings[1], strings[31]);
            return;
        }
        state.failCount++;
        Logger.debugDetail(strings[1], strings[29] + state.failCount);
        Logger.verboseDetail(strings[1], strings[33]);
        // A session id exists but login has not finished, so the heartbeat is tried again in 10 s
        // instead of tearing down.
        if (isPendingReconnect()) {
            Logger.debugDetail(strings[1], strings[32]);
            state.handler.sendEmptyMessageDelayed(1005, 10000L);
            return;
        }
        // Example: the first timeout makes failCount 1, so a heartbeat is retried in 5 s. The
        // second makes it 2, so hasEnoughFailures holds and the code falls through to stop and
        // reconnect.
        if (connected && !state.hasEnoughFailures()) {
            Logger.debugDetail(strings[1], strings[30]);
            state.handler.sendEmptyMessageDelayed(1005, 5000L);
            return;
        }
        if (state.connection != null) {
            state.connection.stop();
        }
        state.scheduleRetry();
    }

    /**
     * Replies carrying a session id other than the current one are ignored, so a late answer from
     * a replaced connection cannot reset the counters.
     */
    static void onHeartbeatResponse(ConnectionState state, long sessionId) {
        Logger.debugDetail(strings[1], strings[7] + sessionId);
        if (sessionId != PushConnection.sessionId.get()) {
            Logger.debug(strings[1], strings[8]);
            return;
        }
        if (state.handler.hasMessages(1022)) {
            state.handler.removeMessages(1022);
        }
        state.lastHeartbeatTime = System.currentTimeMillis();
        state.failCount = 0;
        PrefsStore.getInstance();
        PrefsStore.onConnectionEvent(state.appContext, sessionId, 19);
    }

    /**
     * 0 means no session has been assigned; onAction, handleTimer and dispatchEvent use that value
     * to decide whether to connect.
     */
    public static long getSessionId() {
        return PushConnection.sessionId.get();
    }

    /**
     * True from the second consecutive heartbeat timeout on.
     */
    final boolean hasEnoughFailures() {
        return this.failCount > 1;
    }

    /**
     * True while a session id is assigned but connected is false. connect and onHeartbeatTimeout
     * then wait instead of starting over.
     */
    static boolean isPendingReconnect() {
        return PushConnection.sessionId.get() != 0L && !connected;
    }

    public final void setState(int i) {
        state = i;
    }

    /**
     * A null service is ignored and the earlier reference is kept.
     */
    public final void setService(Service service) {
        if (service != null) {
            this.serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Returns null before init.
     */
    public final Handler getHandler() {
        return handler;
    }

    public final void setPriority(int i) {
        priority = i;
    }

    public final void setLoginCode(int code) {
        loginCode = code;
    }

    public final void setReportCode(int code) {
        reportCode = code;
    }


    // Decodes the obfuscated string table.
    static {
        // The class reads 51 slots from this table by index.
        String[] table = new String[51];
        String s = "";
        int len = -1;
        int cnt = 0;
        decode:
        while (true) {
            char[] chars = s.toCharArray();
            int length = chars.length;
            int j = 1;
            int i = 0;
            if (length != 1) {
                j = 0;
            } else {
                i = 0;
            }
            while (true) {
                if (j == 0) {
                    if (length <= i) {
                        String result = new String(chars).intern();
                        switch (len) {
                            case 0:
                                table[cnt] = result;
                                s = "";
                                len = 1;
                                cnt += 1;
                                break;
                            case 1:
                                table[cnt] = result;
                                s = "";
                                len = 2;
                                cnt += 1;
                                break;
                            case 2:
                                table[cnt] = result;
                                s = "";
                                len = 3;
                                cnt += 1;
                                break;
                            case 3:
                                table[cnt] = result;
                                s = "";
                                len = 4;
                                cnt += 1;
                                break;
                            case 4:
                                table[cnt] = result;
                                s = "";
                                len = 5;
                                cnt += 1;
                                break;
                            case 5:
                                table[cnt] = result;
                                s = "";
                                len = 6;
                                cnt += 1;
                                break;
                            case 6:
                                table[cnt] = result;
                                s = "";
                                len = 7;
                                cnt += 1;
                                break;
                            case 7:
                                table[cnt] = result;
                                s = "";
                                len = 8;
                                cnt += 1;
                                break;
                            case 8:
                                table[cnt] = result;
                                s = "";
                                len = 9;
                                cnt += 1;
                                break;
                            case 9:
                                table[cnt] = result;
                                s = "";
                                len = 10;
                                cnt += 1;
                                break;
                            case 10:
                                table[cnt] = result;
                                s = "";
                                len = 11;
                                cnt += 1;
                                break;
                            case 11:
                                table[cnt] = result;
                                s = "";
                                len = 12;
                                cnt += 1;
                                break;
                            case 12:
                                table[cnt] = result;
                                s = "";
                                len = 13;
                                cnt += 1;
                                break;
                            case 13:
                                table[cnt] = result;
                                s = "";
                                len = 14;
                                cnt += 1;
                                break;
                            case 14:
                                table[cnt] = result;
                                s = "";
                                len = 15;
                                cnt += 1;
                                break;
                            case 15:
                                table[cnt] = result;
                                s = "";
                                len = 16;
                                cnt += 1;
                                break;
                            case 16:
                                table[cnt] = result;
                                s = "";
                                len = 17;
                                cnt += 1;
                                break;
                            case 17:
                                table[cnt] = result;
                                s = "";
                                len = 18;
                                cnt += 1;
                                break;
                            case 18:
                                table[cnt] = result;
                                s = "";
                                len = 19;
                                cnt += 1;
                                break;
                            case 19:
                                table[cnt] = result;
                                s = "";
                                len = 20;
                                cnt += 1;
                                break;
                            case 20:
                                table[cnt] = result;
                                s = "";
                                len = 21;
                                cnt += 1;
                                break;
                            case 21:
                                table[cnt] = result;
                                s = "";
                                len = 22;
                                cnt += 1;
                                break;
                            case 22:
                                table[cnt] = result;
                                s = "";
                                len = 23;
                                cnt += 1;
                                break;
                            case 23:
                                table[cnt] = result;
                                s = "";
                                len = 24;
                                cnt += 1;
                                break;
                            case 24:
                                table[cnt] = result;
                                s = "";
                                len = 25;
                                cnt += 1;
                                break;
                            case 25:
                                table[cnt] = result;
                                s = "";
                                len = 26;
                                cnt += 1;
                                break;
                            case 26:
                                table[cnt] = result;
                                s = "";
                                len = 27;
                                cnt += 1;
                                break;
                            case 27:
                                table[cnt] = result;
                                s = "";
                                len = 28;
                                cnt += 1;
                                break;
                            case 28:
                                table[cnt] = result;
                                s = "";
                                len = 29;
                                cnt += 1;
                                break;
                            case 29:
                                table[cnt] = result;
                                s = "";
                                len = 30;
                                cnt += 1;
                                break;
                            case 30:
                                table[cnt] = result;
                                s = "";
                                len = 31;
                                cnt += 1;
                                break;
                            case 31:
                                table[cnt] = result;
                                s = "";
                                len = 32;
                                cnt += 1;
                                break;
                            case 32:
                                table[cnt] = result;
                                s = "";
                                len = 33;
                                cnt += 1;
                                break;
                            case 33:
                                table[cnt] = result;
                                s = "";
                                len = 34;
                                cnt += 1;
                                break;
                            case 34:
                                table[cnt] = result;
                                s = "";
                                len = 35;
                                cnt += 1;
                                break;
                            case 35:
                                table[cnt] = result;
                                s = "";
                                len = 36;
                                cnt += 1;
                                break;
                            case 36:
                                table[cnt] = result;
                                s = "";
                                len = 37;
                                cnt += 1;
                                break;
                            case 37:
                                table[cnt] = result;
                                s = "";
                                len = 38;
                                cnt += 1;
                                break;
                            case 38:
                                table[cnt] = result;
                                s = "";
                                len = 39;
                                cnt += 1;
                                break;
                            case 39:
                                table[cnt] = result;
                                s = "";
                                len = 40;
                                cnt += 1;
                                break;
                            case 40:
                                table[cnt] = result;
                                s = "";
                                len = 41;
                                cnt += 1;
                                break;
                            case 41:
                                table[cnt] = result;
                                s = "";
                                len = 42;
                                cnt += 1;
                                break;
                            case 42:
                                table[cnt] = result;
                                s = "";
                                len = 43;
                                cnt += 1;
                                break;
                            case 43:
                                table[cnt] = result;
                                s = "";
                                len = 44;
                                cnt += 1;
                                break;
                            case 44:
                                table[cnt] = result;
                                s = "";
                                len = 45;
                                cnt += 1;
                                break;
                            case 45:
                                table[cnt] = result;
                                s = "";
                                len = 46;
                                cnt += 1;
                                break;
                            case 46:
                                table[cnt] = result;
                                s = "";
                                len = 47;
                                cnt += 1;
                                break;
                            case 47:
                                table[cnt] = result;
                                s = "";
                                len = 48;
                                cnt += 1;
                                break;
                            case 48:
                                table[cnt] = result;
                                s = "";
                                len = 49;
                                cnt += 1;
                                break;
                            case 49:
                                table[cnt] = result;
                                strings = table;
                                connected = false;
                                break decode;
                            default:
                                table[cnt] = result;
                                len = 0;
                                cnt += 1;
                                s = "";
                                break;
                        }
                        break;
                    } else {
                        j = 1;
                    }
                } else {
                    int j2 = i;
                    while (true) {
                        int mod = j2 % 5;
                        chars[i] = (char) (chars[i] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 98 : 105 : 24 : 79 : 123));
                        j2++;
                        if (length != 0) {
                            break;
                        } else {
                            i = length;
                        }
                    }
                    i = j2;
                    j = 0;
                }
            }
        }
    }

    /**
     * Runs at most once with effect. A null context returns without setting initialized, so a
     * later call can still finish setup.
     */
    public final void init(Context context) {
        if (this.initialized) {
            return;
        }
        if (context == null) {
            Logger.debug(strings[1], strings[44]);
            return;
        }
        Logger.debug(strings[1], strings[46]);
        this.appContext = context.getApplicationContext();
        // The alarm is scheduled only when the service is not marked stopped; destroy cancels it.
        if (!ClockUtils.isStopped(context)) {
            DeviceIdentifier.scheduleAlarm(this.appContext);
        }
        try {
            // An existing thread that is still alive is reused. If getLooper returns null or
            // thread setup throws, the handler falls back to the main looper, so the messages then
            // run on the UI thread.
            if (this.handlerThread == null || !this.handlerThread.isAlive()) {
                this.handlerThread = new HandlerThread(strings[45]);
                this.handlerThread.start();
            }
            this.handler = new ConnectionHandler(this, this.handlerThread.getLooper() == null ? Looper.getMainLooper() : this.handlerThread.getLooper());
        } catch (Exception e) {
            this.handler = new ConnectionHandler(this, Looper.getMainLooper());
        }
        // The config and the dispatcher are set up after the handler exists, so the dispatcher
        // gets the same handler this class posts to.
        ConnectionConfig.getInstance().init(this.appContext);
        RequestDispatcher.getInstance().init(this.appContext, this.handler);
        this.initialized = true;
    }

    /**
     * Entry point for a mode request in a Bundle. It is ignored while the service is marked
     * stopped, and a wake lock is held while the mode is handled.
     */
    public final void onAction(Bundle action) {
        if (ClockUtils.isStopped(this.appContext)) {
            Logger.warn(strings[1], strings[17]);
            return;
        }
        DeviceIdentifier.acquireWakeLock(this.appContext);
        String mode = action.getString(strings[40]);
        if (StringUtils.isEmpty(mode)) {
            Logger.debug(strings[1], strings[42]);
        } else if (mode.equals(ConnectionMode.a.name())) {
            Logger.debug(strings[1], strings[39]);
            if (PushConnection.sessionId.get() == 0L) {
                connect();
            } else {
                this.handler.sendEmptyMessage(1006);
            }
        } else if (mode.equals(ConnectionMode.b.name())) {
            Logger.debug(strings[1], strings[41]);
        } else {
            Logger.debug(strings[1], strings[43]);
        }
        DeviceIdentifier.releaseWakeLock();
    }

    /**
     * The response must be a PacketResponse, or the cast throws ClassCastException. Reply command
     * 2 forwards message 7303 with the session id through ServerSession, command 10 sets the
     * head's session id to -1, and other commands are only logged.
     */
    public final void handleResponse(JResponse response, long sessionId) {
        PacketResponse pr = (PacketResponse) response;
        int command = pr.getReplyCommand();
        switch (command) {
            case 2:
                Logger.debug(strings[1], strings[21]);
                ServerSession.sendWithSessionId(Message.obtain(handler, 7303), sessionId);
                return;
            case 10:
                Logger.debug(strings[1], strings[23]);
                response.getHead().setSessionId(-1L);
                return;
            default:
                Logger.warn(strings[1], strings[22] + command);
                return;
        }
    }

    /**
     * The stopped flag is cleared before anything else, so doConnect's isStopped check does not
     * block the connect this request may start.
     */
    public final void dispatchEvent(String sdkType, Bundle bundle) {
        ClockUtils.setStopped(this.appContext, false);
        PrefsStore.getInstance();
        PrefsStore.dispatchRequest(this.appContext, sdkType, PushConnection.sessionId.get(), bundle, this.handler);
        // Connects only when no session id exists; with a session the request is left to the
        // forwarding call above.
        if (PushConnection.sessionId.get() == 0L) {
            doConnect();
        } else {
            Logger.debug(strings[1], strings[15]);
        }
    }

    /**
     * Forwards the request, then shuts everything down when SessionInfo reports it enabled: the
     * service switch is turned off and the stopped flag set. If SessionInfo is not enabled, it
     * returns before any of that.
     */
    public final void dispatchEventWithTag(String sdkType, Bundle bundle, String tag) {
        PrefsStore.getInstance();
        PrefsStore.dispatchRequest(this.appContext, sdkType, PushConnection.sessionId.get(), bundle, this.handler);
        SessionInfo.getInstance();
        if (!SessionInfo.isEnabled()) {
            Logger.debug(strings[1], strings[26]);
            return;
        }
        ServiceSwitch.setEnabled(this.appContext, false);

        try {
            ClockUtils.setStopped(this.appContext, true);
            Logger.debug(strings[1], strings[27] + tag);
            if (StringUtils.isEmpty(tag)) {
                Logger.error(strings[1], String.format(strings[28], tag));
            }
        } catch (Exception ex) {
            return;
        } finally {
            // Runs even when the catch returns, so the service is stopped and reset always follows
            // once the enabled check has passed.
            if (this.serviceRef != null && this.serviceRef.get() != null) {
                Logger.debug(strings[1], strings[20]);
                this.serviceRef.get().stopSelf();
            }
            reset();
        }
    }

    /**
     * Timer entry point; it only logs while the service is marked stopped. Without a session it
     * connects; with one it decides when the next heartbeat goes out.
     */
    public final void handleTimer(Bundle bundle) {
        String strExtra;
        if (!ClockUtils.isStopped(this.appContext)) {
            DeviceIdentifier.acquireWakeLock(this.appContext);
            if (PushConnection.sessionId.get() == 0) {
                connect();
            } else {
                int delayInMillis = bundle.getInt(strings[16], 0);
                strExtra = bundle.getString(strings[18]);
                // Extra present with a non-zero delay: queued heartbeats and 1004 are replaced by
                // a single 1004 after that delay. Extra present with delay 0: a heartbeat is sent
                // now unless a 1004 is pending.
                if (!StringUtils.isEmpty(strExtra)) {
                    if (delayInMillis != 0) {
                        this.handler.removeMessages(1005);
                        this.handler.removeMessages(1004);
                        this.handler.sendEmptyMessageDelayed(1004, delayInMillis);
                    } else {
                        this.handler.removeMessages(1005);
                        if (!this.handler.hasMessages(1004)) {
                            this.handler.sendEmptyMessage(1005);
                        }
                    }
                } else {
                    // Extra missing: a heartbeat is posted now without removing one already
                    // queued.
                    this.handler.sendEmptyMessage(1005);
                }
            }
            DeviceIdentifier.releaseWakeLock();
            return;
        }
        Logger.debugDetail(strings[1], strings[17]);
    }

    /**
     * Reconnect backoff, posted as message 1011. Nothing is scheduled without a network or while
     * ServerSession reports it is held.
     */
    final void scheduleRetry() {
        Logger.debugDetail(strings[1], strings[4] + this.retryCount);
        if (DeviceIdentifier.isNetworkConnected(this.appContext.getApplicationContext()) && !ServerSession.isHeld()) {
            int chargeType = DeviceIdentifier.getChargingState(this.appContext.getApplicationContext());
            // The delay is 3000 * 2^retryCount ms, capped at half the heartbeat interval. Example:
            // retryCount 3 gives 24000 ms; with a 40 s interval the cap is 20000, so 20000 is
            // used. A very large exponent casts to Integer.MAX_VALUE and is then capped.
            int millis = (int) (Math.pow(2.0d, this.retryCount) * 3.0d * 1000.0d);
            int maxDelay = ClockUtils.getHeartbeatInterval() * 1000;
            if (millis > maxDelay / 2) {
                millis = maxDelay / 2;
            }
            // From the fifth retry on, retries are scheduled only while the charging state is 1.
            if (this.retryCount >= 5 && chargeType != 1) {
                Logger.debug(strings[1], strings[2]);
            } else if (!this.handler.hasMessages(1011)) {
                Logger.debugDetail(strings[1], strings[3] + millis);
                this.handler.sendEmptyMessageDelayed(1011, millis);
            } else {
                Logger.debug(strings[1], strings[6]);
            }
        } else {
            Logger.debugDetail(strings[1], strings[5]);
        }
    }

    /**
     * Passing null to removeCallbacksAndMessages drops every pending message, so no heartbeat,
     * watchdog or retry survives. Then the flags and counters go back to their start values and
     * the connection is stopped.
     */
    public final void reset() {
        Logger.debug(strings[1], strings[0]);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        connected = false;
        this.retryCount = 0;
        this.failCount = 0;
        ServerSession.setConnectionMode(this.appContext, ConnectionMode.b);
        if (this.connection != null) {
            this.connection.stop();
        }
        DeviceInfoManager.getInstance().clear();
    }

    /**
     * Stays put while a login is pending or a healthy link exists. A fresh attempt starts when
     * there is no link or when there have been at least two timeouts, and the queued retry and
     * heartbeat are cleared first so they do not race the new connect.
     */
    public final void connect() {
        Logger.verboseDetail(strings[1], strings[34]);
        if (isPendingReconnect()) {
            Logger.debugDetail(strings[1], strings[35]);
        } else if (!connected || hasEnoughFailures()) {
            this.handler.removeMessages(1011);
            this.handler.removeMessages(1005);
            doConnect();
        } else {
            Logger.debugDetail(strings[1], strings[36]);
        }
    }

    /**
     * synchronized so two threads cannot each replace the connection. It gives up without a
     * network, while stopped, or while state is 102, and keeps a connection that is still running.
     */
    public final synchronized void doConnect() {
        Logger.debugDetail(strings[1], strings[47] + android.os.Process.myPid());
        if (!DeviceIdentifier.isNetworkConnected(appContext.getApplicationContext())) {
            Logger.infoDetail(strings[1], strings[49]);
        } else if (ClockUtils.isStopped(appContext)) {
            Logger.debugDetail(strings[1], strings[17]);
        } else if (this.state == 102) {
            Logger.warnDetail(strings[1], strings[50]);
        } else {
            if (connection != null) {
                Logger.debugDetail(strings[1], strings[48] + connection.isRunning());
                if (connection.isRunning()) {
                    return;
                }
            }
            // A stopped or dead connection is stopped again and dropped before a new one is
            // created on the handler and started.
            if (connection != null) {
                connection.stop();
                connection = null;
            }
            connection = new PushConnection(this.appContext.getApplicationContext(), this.handler);
            connection.start();
        }
    }

    /**
     * Stops the service, cancels the alarm scheduled in init, releases the config and resets.
     * initialized stays true, so a later init call returns at once and keeps the existing handler
     * thread.
     */
    public final void destroy() {
        if (this.serviceRef != null && this.serviceRef.get() != null) {
            Logger.debug(strings[1], strings[20]);
            this.serviceRef.get().stopSelf();
        }
        DeviceIdentifier.cancelAlarm(appContext);
        ConnectionConfig.getInstance();
        ConnectionConfig.release();
        reset();
    }


}
