/*
 * Runs one push connection on a background thread. start() hands this Runnable to a new
 * single-thread executor, and run() then opens a native session through Protocol.InitConn, applies
 * the server configuration entries, connects and logs in with retries. It then loops on
 * Protocol.RecvPush, dispatching each received packet, until it is stopped or gets a non-timeout
 * failure, and finally closes the session. The static sessionId and closing fields are shared by
 * every instance, and a sessionId of zero means no session is open. Outcomes reach the caller as
 * handler messages with fixed codes, posted directly or through ServerSession.sendWithSessionId.
 */
package cn.jiguang.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.info.DeviceInfo;
import cn.jiguang.core.common.ExecutorUtils;
import cn.jiguang.connect.ServerSession;
import cn.jiguang.connect.SessionInfo;
import cn.jiguang.connect.StreamUtils;
import cn.jiguang.core.push.packet.inbound.PacketDispatcher;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.logging.Logger;
import cn.jiguang.service.Protocol;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class PushConnection implements Runnable {
    /**
     * Filled once by the static block; index 1 is the log tag for nearly every message in this
     * class.
     */
    private static final String[] strings;

    public static AtomicLong sessionId;
    /**
     * True only while Protocol.Close runs in closeSession; if Close throws, the reset to false is
     * skipped and it stays true.
     */
    public static AtomicBoolean closing;
    /**
     * Volatile because stop() is called from another thread while run() polls this flag between
     * receives.
     */
    private volatile boolean stopped;
    /**
     * Starts true and is cleared by stop() and closeSession(), so start() launches nothing once an
     * instance has stopped or closed.
     */
    private boolean running;
    private Context context;
    private Handler handler;
    private ExecutorService executor;

    public PushConnection(Context context, Handler handler) {
        this.stopped = false;
        this.context = context;
        this.handler = handler;
        this.running = true;
    }

    /**
     * attempts only counts code-108 retries; with 2, two 108 results drop it to 0 and the third
     * pass returns false, so login is tried at most three times.
     */
    private boolean loginWithRetry(int attempts) {
        while (!stopped) {
            if (attempts <= 0) {
                Logger.detail(strings[1], strings[9]);
                return false;
            }

            Logger.info(strings[1], new StringBuilder(strings[7]).append(attempts).toString());
            boolean proceed = true;
            // Registration runs only when ClockUtils reports no registration; on failure the
            // session is closed and login is skipped, with message 1001 posted only if a retry is
            // allowed.
            if (!ClockUtils.isRegistered()) {
                if (!ServerSession.register(context, sessionId.get())) {
                    if (ClockUtils.canRetry()) {
                        Logger.trace(strings[1], strings[8]);
                        handler.sendEmptyMessageDelayed(1001, 100);
                    } else {
                        Logger.trace(strings[1], strings[4]);
                    }
                    closeSession();
                    proceed = false;
                } else if (ServerSession.isHeld()) {
                    ServerSession.endHold();
                    handler.sendEmptyMessageDelayed(1031, 100);
                }
            }

            if (!proceed) {
                return false;
            }

            // A negative code fails at once with no message; a positive code is an error; zero is
            // success.
            int code = ServerSession.login(context, sessionId.get());
            if (code < 0) {
                return false;
            }

            if (code > 0) {
                long currentSessionId = sessionId.get();
                Logger.trace(strings[1], new StringBuilder(strings[5])
                        .append(code).toString());

                // Every positive code is reported as message 7306 with the current session id
                // before it is acted on.
                ServerSession.sendWithSessionId(Message.obtain(this.handler, 7306), currentSessionId);

                // 108 is the only code that loops, after device identifiers are reset.
                if (code == 108) {
                    // Retry with freshly reset device identifiers
                    DeviceIdentifier.resetDeviceIds(this.context);
                    attempts--;
                } else {
                    if (code == 102) {
                        // For 102 the registration is cleared, so the next run registers again
                        // before logging in.
                        ClockUtils.resetRegistration();
                        this.handler.sendEmptyMessageDelayed(1003, 100);
                    }
                    return false;
                }
            } else if (0 != sessionId.get()) {
                long currentSessionId = sessionId.get();
                Logger.debug(strings[1], new StringBuilder(strings[3])
                        .append(currentSessionId).toString());
                ServerSession.sendWithSessionId(Message.obtain(this.handler, 7304), currentSessionId);
                // Even after a successful login, a failed SessionInfo check makes run() close the
                // session.
                if (!SessionInfo.getInstance().verify(this.context)) {
                    Logger.detail(strings[1], strings[2]);
                    return false;
                }
                return true;
            } else {
                Logger.warn(strings[1], strings[6]);
                return false;
            }
        }
        // Reached only when stop() is called while retries are in progress.
        return false;
    }

    /**
     * Does nothing but log when there is no session; otherwise sessionId takes whatever
     * Protocol.Close returns. running is cleared even if Close throws, and 7301 is posted only
     * while SessionInfo is active.
     */
    private void closeSession() {
        Logger.detail(strings[1], new StringBuilder(strings[28]).append(sessionId.get()).toString());
        if (0 != sessionId.get()) {
            try {
                closing.set(true);
				sessionId.set(Protocol.Close(sessionId.get()));
                Logger.detail(strings[1], new StringBuilder(strings[29])
						.append(sessionId.get()).toString());
                closing.set(false);
            } catch (Exception e) {
                Logger.info(strings[1], strings[30], e);
            }

            this.running = false;
            if (SessionInfo.getInstance().isActive()) {
                ServerSession.sendWithSessionId(Message.obtain(this.handler, 7301), sessionId.get());
            }
            return;
        }
        Logger.info(strings[1], strings[27]);
    }

    /**
     * Does not close the session: it flags run() to leave its loop and calls Protocol.Stop for a
     * nonzero session, and the close itself happens at the end of run().
     */
    public final void stop() {
        Logger.detail(strings[1], new StringBuilder(strings[10]).append(sessionId.get()).toString());
        this.stopped = true;
        this.running = false;
        if (0 != sessionId.get()) {
            Protocol.Stop(sessionId.get());
        }
    }

    /**
     * Each call while running creates a new executor and replaces the field. If the task is
     * rejected, stop() marks the instance stopped.
     */
    public final synchronized void start() {
        if (this.running) {
            this.executor = Executors.newSingleThreadExecutor();
            try {
                this.executor.execute(this);
            } catch (RejectedExecutionException e) {
                Logger.error(strings[1],
                        new StringBuilder(strings[0]).append(e).toString());
                stop();
            }
        }
    }

    /**
     * Stops first, then shuts down the executor stored by the latest start().
     */
    public final synchronized void shutdown() {
        this.stop();
        ExecutorUtils.reset();
        ExecutorUtils.shutdown(this.executor);
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public final boolean isRunning() {
        return this.running;
    }

    @Override
    public final void run() {
        int recvPush;

        Logger.notice(strings[1],
                new StringBuilder(strings[23]).append(Thread.currentThread().getId())
                        .toString());

        // Device info is initialized before the native session exists.
        DeviceInfo.getInstance().init(context);
        try {
            sessionId.set(Protocol.InitConn());
            Logger.info(strings[1],
                    new StringBuilder(strings[17])
                            .append(sessionId.get()).toString());
        } catch (UnsatisfiedLinkError e) {
            // The native library could not be linked, so there is no session to close and the
            // thread just ends.
            Logger.notice(strings[1], strings[16], e);
            return;
        }

        // With a null configuration no settings are applied, and null is still passed to
        // connectWithConfig.
        ServerConfig serverConfig = ServerSession.fetchServerConfig(this.context);
        if (serverConfig != null) {
            // Entry 1 sets the ClockUtils address and entry 2 the stream address. For example, two
            // entries set the server time and address but log an error for the missing third
            // entry.
            int size = serverConfig.entries.size();
            if (size != 0) {
                ClockUtils.setServerTime(serverConfig.serverTime);
                if (size > 1) {
                    try {
                        ServerAddress address = new ServerAddress(serverConfig.entries.get(1));
                        ClockUtils.setAddress(address.host, address.port);
                    } catch (Exception e) {
                        // A bad address entry is only logged, and the connection goes on.
                        Logger.detail(strings[13], strings[15], e);
                    }
                } else {
                    Logger.error(strings[13], strings[25]);
                }
                if (size > 2) {
                    StreamUtils.setAddress(serverConfig.entries.get(2));
                    ClockUtils.saveEntry(serverConfig.entries.get(2));
                } else {
                    Logger.error(strings[13], strings[20]);
                }
                if (serverConfig.extras != null) {
                    ClockUtils.setExtras(serverConfig.extras);
                }
            }
        }

        // Close the session if the connection was stopped meanwhile.
        if (this.stopped) {
            Logger.warn(strings[1], strings[21]);
            closeSession();
            return;
        }

        // A failed connect or login both end with closeSession() before the thread returns.
        if (!ServerSession.connectWithConfig(this, sessionId.get(), serverConfig)) {
            closeSession();
            return;
        }
        if (!loginWithRetry(2)) {
            closeSession();
            return;
        }
		// One buffer is reused for every receive; each packet is copied into an exact-size array
		// so the dispatcher never sees later data.
		byte[] buf = new byte[8192];
        while (!this.stopped) {
            Logger.detail(strings[1], strings[18]);

			recvPush = Protocol.RecvPush(sessionId.get(), buf, 86400);
            Logger.detail(strings[1],
                    new StringBuilder(strings[26])
                            .append(recvPush).append(strings[14])
                            .append(sessionId.get()).append(strings[24])
                            .append(ConfigHolder.status).toString());
            // A session id cleared to zero during the receive ends the thread without closing
            // again.
            if (0 == sessionId.get()) {
                Logger.error(strings[1], strings[12]);
                return;
            }
            // A positive result is a byte count and TIMEOUT just loops again; any other value
            // leaves the loop and closes the session.
            if (recvPush > 0) {
                byte[] packet = new byte[recvPush];
				System.arraycopy(buf, 0, packet, 0, recvPush);
                PacketDispatcher.dispatch(context, packet);
            } else if (recvPush == Protocol.TIMEOUT) {
                Logger.info(strings[1], strings[22]);
            } else {
                Logger.detail(strings[1],
                        new StringBuilder(strings[11]).append(recvPush).toString());
                break;
            }
        }

        if (this.stopped) {
            Logger.detail(strings[1],
                    new StringBuilder(strings[19])
                            .append(sessionId.get()).toString());
        }
        // Reached after a stop or a failed receive, so every exit from the loop closes the
        // session.
        closeSession();
    }

    static {
        // Strings are stored XOR-encoded with a five-character key.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // The key character is picked by position modulo 5, so positions 0, 5 and 10 use the same
        // one; each result is interned.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                char key = charArray[i];
                char c;
                switch (i % 5) {
                    case 0:
                        c = 'q';
                        break;
                    case 1:
                        c = 'E';
                        break;
                    case 2:
                        c = '-';
                        break;
                    case 3:
                        c = '\u001d';
                        break;
                    default:
                        c = 'e';
                        break;
                }
                charArray[i] = (char) (c ^ key);
            }
            decoded[index] = new String(charArray).intern();
        }

        strings = decoded;
        // Zero means no open session until run() stores the value returned by Protocol.InitConn.
        sessionId = new AtomicLong(0);
        closing = new AtomicBoolean(false);
    }
}
