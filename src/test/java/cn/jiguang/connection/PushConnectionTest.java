/*
 * Drives the push SDK's connection against a local PushServerStub that records every packet the
 * client sends and answers with scripted codes. Socket I/O runs on real threads, so tests poll
 * with waitFor. Timers live on the connection handler's Robolectric looper and are moved on with
 * idle instead of real sleeps. After each test, stopSdk ends the session, quits that looper and
 * clears the static state.
 */
package cn.jiguang.connection;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.connect.ServerSession;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.info.DeviceInfo;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;
import cn.jpush.android.manager.MessageAckManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Each test starts from the app's start: HuoApplication.onCreate -> JPushInterface.init connects
// to the stand-in server; tearDown ends that SDK so the next app start begins afresh.
@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    // the manifest's JPUSH_APPKEY
    static final String APP_KEY = "0123456789abcdef01234567";
    /**
     * One server serves the whole class: it starts before the first test and is reset after each,
     * so counters such as configRequests and connections cover only the current test.
     */
    static PushServerStub server;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Clears any SDK state left over before the server starts.
        stopSdk();
        server = new PushServerStub(APP_KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stopSdk();
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        stopSdk();
        server.reset();
    }

    public static void stopSdk() throws Exception {
        // ConnectionState keeps its singleton in a private static field; reading it here and
        // nulling it below by reflection leaves nothing of it for the next test.
        Field field = ConnectionState.class.getDeclaredField("instance");
        field.setAccessible(true);
        ConnectionState state = (ConnectionState) field.get(null);
        if (state != null && state.connection != null) {
            state.connection.shutdown();
        }
        // Shutdown completes on another thread, and the wait for sessionId 0 makes sure the
        // session has closed before its handler is stopped.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushConnection.sessionId.get() == 0;
            }
        });
        if (state != null && state.handler != null) {
            // Pending messages such as a scheduled retry are dropped first; quitting the looper
            // then ends the handler's thread.
            state.handler.removeCallbacksAndMessages(null);
            state.handler.getLooper().quit();
        }
        field.set(null, null);
        ConnectionState.connected = false;
        // These resets need the SDK's context, so they are skipped when none was ever set.
        if (ConfigHolder.context != null) {
            ClockUtils.resetRegistration();
            ClockUtils.setCachedConfig(null);
            ClockUtils.setStopped(ConfigHolder.context, false);
            ServiceSwitch.setEnabled(ConfigHolder.context, true);
            ClockUtils.setHeartbeatInterval(0L);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 750 polls, so a condition gets about 15 s (750 × 20
        // ms) before the test fails with "timed out".
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 750);
            Thread.sleep(20);
        }
    }

    static void awaitConnected() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionState.isConnected();
            }
        });
    }

    static ConnectionState state() {
        return ConnectionState.getInstance();
    }

    // runs the connection's handler thread ms further on the clock
    static void idle(long ms) {
        // idleFor advances only that looper's shadow clock and runs the messages falling due, so
        // waits such as the 15 s heartbeat delay cost no real time.
        shadowOf(state().handler.getLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ends the session (PushConnection.shutdown) and drops the retry it schedules
    static void endConnection() throws Exception {
        state().connection.shutdown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushConnection.sessionId.get() == 0 && !ConnectionState.isConnected();
            }
        });
        // idle(0) first runs what is already due, so the close is handled before the queue is
        // emptied of the retry.
        idle(0);
        state().handler.removeCallbacksAndMessages(null);
    }

    static void reconnect() throws Exception {
        endConnection();
        state().connect();
        awaitConnected();
    }

    /**
     * Counts received packets by the command byte at offset 3, masked to 0..255. In the ack built
     * below, bytes 0 and 1 hold the length, byte 2 a 1 and byte 3 the 27, so that ack counts as
     * command 27.
     */
    static int count(int command) {
        int n = 0;
        for (byte[] packet : server.received) {
            n += (packet[3] & 0xff) == command ? 1 : 0;
        }
        return n;
    }

    static int closedPort() throws Exception {
        // Binding port 0 on loopback takes a free port from the system; closing the socket at once
        // leaves an address with no listener, which tests use to have connections refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void connectsAndRegistersFromAppStart() throws Exception {
        awaitConnected();
        assertEquals("", ConnectionState.strings[50]);
        // App start made one config request, cached its result and stored the server's port as the
        // last port used.
        assertEquals(1, server.configRequests.get());
        assertNotNull(ClockUtils.getCachedConfig());
        assertEquals(server.getPort(), ClockUtils.getLastPort());
        // Command 0 is the register packet; its body carries the device identifier, MAC address
        // and SDK names as strings in that order.
        ByteBuffer register = PushServerStub.body(server.await(0, 0));
        DeviceInfo info = DeviceInfo.getInstance();
        assertEquals(info.getDeviceIdentifier(), PushServerStub.readString(register));
        assertEquals(info.getMacAddress(), PushServerStub.readString(register));
        assertEquals(info.getSdkNames(), PushServerStub.readString(register));
        // The server issues credentials per uid, and the stored password, secret and registration
        // id must be exactly those issued for the uid the client saved.
        String[] issued = PushServerStub.credentialsOf(ClockUtils.getUid());
        assertEquals(issued[0], ClockUtils.getPassword());
        assertEquals(issued[1], ClockUtils.getSecret());
        assertEquals(issued[2], ClockUtils.getRegistrationId());
        assertEquals(ClockUtils.getUid(), ConfigHolder.uid);
    }

    @Test
    public void logsInAndKeepsAlive() throws Exception {
        awaitConnected();
        final ConnectionState state = state();
        // Command 1 is the login; 4 bytes precede the registration id string in its body.
        ByteBuffer login = PushServerStub.body(server.await(1, 0));
        login.position(login.position() + 4);
        assertEquals(ClockUtils.getRegistrationId(), PushServerStub.readString(login));
        assertNotEquals(0, ClockUtils.getSid());
        assertEquals(240, ClockUtils.getHeartbeatInterval());
        assertEquals(ConnectionMode.a, ClockUtils.getConnectionMode(app));
        // the first heartbeat 15 s after login; its reply reaches onHeartbeatResponse
        idle(14000);
        // The await waits 200 ms of real time after 14 s of looper time and finds no heartbeat;
        // one more second reaches the 15 s mark, and the heartbeat goes out.
        assertNull(server.await(2, 200));
        idle(1000);
        assertNotNull(server.await(2, 5000));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The heartbeat counts as answered once lastHeartbeatTime is set and no message
                // 1022 is pending.
                return state.lastHeartbeatTime > 0 && !state.handler.hasMessages(1022);
            }
        });
        // not again within 30 s of the reply, unless forced
        ConnectionState.sendHeartbeat(state, false);
        // A fixed sleep is used here rather than waitFor, because the check is that nothing
        // arrives: count stays 1 after 300 ms.
        Thread.sleep(300);
        assertEquals(1, count(2));
        ConnectionState.sendHeartbeat(state, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(2) == 2;
            }
        });
    }

    @Test
    public void receiveLoopDispatchesAndRetriesWhenClosed() throws Exception {
        awaitConnected();
        // a message (command 3) reaches the push part, which acks it (27) and hands it to the app
        byte[] message = {0, 0, 0, 0, 0, 0, 0, 0, 77, 0, 2, 'h', 'i', 0, 0, 0, 0};
        // push returns the rid that the server put in the packet header, and the ack must echo it.
        long rid = server.push(3, message);
        byte[] ack = server.await(27, 5000);
        assertEquals(rid, PushServerStub.head(ack).rid);
        assertEquals(77, PushServerStub.body(ack).getLong());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The app hands the message on as a broadcast, so the test scans all broadcasts
                // for one whose content extra is hi.
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("hi".equals(intent.getStringExtra("content"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // the socket closes: the loop ends, the session closes and a retry is scheduled
        server.closeClient();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionState.isConnected() && state().handler.hasMessages(1011);
            }
        });
        assertEquals(0, PushConnection.sessionId.get());
        assertEquals(ConnectionMode.b, ClockUtils.getConnectionMode(app));
        // The first retry falls due 3 s after the close, the same first delay checked in
        // scheduleRetryDoublesCapsAndHolds; the new session makes two connections.
        idle(3000);
        awaitConnected();
        assertEquals(2, server.connections.get());
    }

    @Test
    public void stopEndsTheSession() throws Exception {
        awaitConnected();
        ConnectionState state = state();
        PushConnection first = state.connection;
        // Dispatching the event "none" tagged "test" stops the SDK: the checks below show the
        // session ended, the stopped flag set, the service switch off and no retry queued.
        state.dispatchEventWithTag("none", new Bundle(), "test");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushConnection.sessionId.get() == 0;
            }
        });
        idle(0);
        assertTrue(first.isStopped());
        assertTrue(ClockUtils.isStopped(app));
        assertFalse(ServiceSwitch.isEnabled(app));
        assertFalse(ConnectionState.isConnected());
        assertFalse(state.handler.hasMessages(1011));
        // onAction connects when no session is open, once the SDK is no longer stopped
        Bundle action = new Bundle();
        action.putString(ConnectionState.strings[40], ConnectionMode.a.name());
        state.onAction(action);
        assertSame(first, state.connection);
        ClockUtils.setStopped(app, false);
        state.onAction(action);
        awaitConnected();
        assertNotSame(first, state.connection);
        // destroy ends the session too
        PushConnection second = state.connection;
        state.destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushConnection.sessionId.get() == 0;
            }
        });
        assertTrue(second.isStopped());
        assertFalse(ConnectionState.isConnected());
    }

    @Test
    public void configCachedUdpAndAddressOrder() throws Exception {
        awaitConnected();
        // the cached config while the network is the same and the cache fresh
        reconnect();
        assertEquals(1, server.configRequests.get());
        // no cache: UDP again; the config's address refused, then its backup
        String closed = "127.0.0.1:" + closedPort();
        server.pushAddress = closed;
        server.backups = Arrays.asList(closed, server.getAddress());
        ClockUtils.setCachedConfig(null);
        reconnect();
        assertEquals(2, server.configRequests.get());
        // all config addresses refused, no host cache: the default ports, then the default address
        server.backups = Arrays.asList(closed);
        ClockUtils.setCachedConfig(null);
        // The last address is set to port 1; after the reconnect it holds the server's port, so
        // the stored address follows the one that connected.
        ClockUtils.saveLastAddress("127.0.0.1", 1);
        reconnect();
        assertEquals(server.getPort(), ClockUtils.getLastPort());
        // no config: the last good address
        server.configText = "{}";
        ClockUtils.setCachedConfig(null);
        reconnect();
        assertEquals(4, server.configRequests.get());
        // Five connections are the one at app start plus four reconnects. There are four config
        // requests because only the first reconnect used the cache.
        assertEquals(5, server.connections.get());
    }

    @Test
    public void registerErrorCodes() throws Exception {
        awaitConnected();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1005: notification, registration dropped and retries held; register retried
        server.registerCodes.add(1005);
        ClockUtils.resetRegistration();
        endConnection();
        state().connect();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return state().handler.hasMessages(1001) && PushConnection.sessionId.get() == 0;
            }
        });
        assertTrue(ClockUtils.isHeld());
        assertEquals(1, shadowOf(nm).size());
        idle(100);
        awaitConnected();
        assertFalse(ClockUtils.isHeld());
        // There are three register packets: the one at app start, the one answered with 1005, and
        // the retry after idle(100).
        assertEquals(3, count(0));
        // Each row gives a code, whether it should leave the retries held (1 or 0) and the
        // expected notification count. Hold and notifications are cleared before each row, so the
        // rows don't affect each other.
        int[][] cases = {{1006, 1, 1}, {1009, 1, 1}, {1008, 0, 1}, {10001, 0, 1}, {1007, 0, 0}};
        for (int[] c : cases) {
            ClockUtils.endHold();
            nm.cancelAll();
            ServerSession.handleErrorCode(app, c[0], true);
            assertEquals("held " + c[0], c[1] == 1, ClockUtils.isHeld());
            assertEquals("notified " + c[0], c[2], shadowOf(nm).size());
        }
        ClockUtils.endHold();
    }

    @Test
    public void loginCodes108And102() throws Exception {
        awaitConnected();
        // 108: device ids reset, login tried again on the same connection
        server.loginCodes.add(108);
        reconnect();
        // There are three login packets: the one at app start, the one answered with 108, and the
        // repeat on the same connection, which is why connections stays at 2.
        assertEquals(3, count(1));
        assertEquals(2, server.connections.get());
        // 102: registration reset, then registered again
        long uid = ClockUtils.getUid();
        server.loginCodes.add(102);
        endConnection();
        state().connect();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return state().handler.hasMessages(1003) && PushConnection.sessionId.get() == 0;
            }
        });
        assertFalse(ClockUtils.isRegistered());
        idle(100);
        awaitConnected();
        assertEquals(2, count(0));
        assertNotEquals(uid, ClockUtils.getUid());
    }

    @Test
    public void scheduleRetryDoublesCapsAndHolds() throws Exception {
        awaitConnected();
        endConnection();
        ConnectionState state = state();
        ClockUtils.setHeartbeatInterval(20000L);
        // Retry count i maps to delays[i]: the delay doubles from 3000 to 6000, then is capped at
        // 10000 for counts 2 to 4, and -1 means no retry at count 5.
        long[] delays = {3000, 6000, 10000, 10000, 10000, -1};
        for (int i = 0; i < delays.length; i++) {
            // Each case starts from an empty queue, so hasMessages and the next task time see only
            // the retry just scheduled.
            state.handler.removeCallbacksAndMessages(null);
            state.retryCount = i;
            state.scheduleRetry();
            assertEquals(delays[i] > 0, state.handler.hasMessages(1011));
            if (delays[i] > 0) {
                // The scheduled time minus the current uptime gives the delay exactly, since the
                // shadow clock does not move between the two calls.
                long at = shadowOf(state.handler.getLooper()).getNextScheduledTaskTime().toMillis();
                assertEquals(delays[i], at - SystemClock.uptimeMillis());
            }
        }
        // charging: retries go on after 5
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // retryCount is still 5 from the last loop case, the count that got no retry before the
        // charger was plugged in.
        state.scheduleRetry();
        assertTrue(state.handler.hasMessages(1011));
    }

    @Test
    public void requestsWaitForLoginThenTimeOut() throws Exception {
        awaitConnected();
        endConnection();
        // The server stays silent to command 27, so the ack is never answered and its timeout
        // runs.
        server.silent.add(27);
        // The packet is 33 bytes (2 + 1 + 1 + 8 + 4 + 8 + 8 + 1), the same total written into its
        // first two bytes.
        OutputDataUtil ack = new OutputDataUtil(33);
        ack.writeU16(33);
        ack.writeU8(1);
        ack.writeU8(27);
        ack.writeU64(ClockUtils.getUid());
        ack.writeU32(0);
        ack.writeU64(555);
        ack.writeU64(9);
        ack.writeU8(0);
        MessageAckManager.getInstance().send(app, 555, ack.toByteArray());
        Thread.sleep(200);
        assertEquals(0, count(27));
        state().connect();
        awaitConnected();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(27) == 1;
            }
        });
        // no answer in 10 s: the push part hears of the timeout and sends it again
        idle(10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(27) == 2;
            }
        });
    }

    @Test
    public void heartbeatTimeoutRetriesThenReconnects() throws Exception {
        awaitConnected();
        final ConnectionState state = state();
        // With heartbeats unanswered, 10 s of looper time raises failCount to 1 and queues message
        // 1005. Five seconds more sends the second heartbeat, and another 10 s without a reply
        // closes the session with a retry queued.
        server.silent.add(2);
        ConnectionState.sendHeartbeat(state, true);
        assertNotNull(server.await(2, 5000));
        idle(10000);
        assertEquals(1, state.failCount);
        assertTrue(state.handler.hasMessages(1005));
        idle(5000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(2) == 2;
            }
        });
        idle(10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ConnectionState.isConnected() && state.handler.hasMessages(1011);
            }
        });
        // The server answers again before the retry fires 3 s later, so the reconnect succeeds as
        // the second connection.
        server.silent.clear();
        idle(3000);
        awaitConnected();
        assertEquals(2, server.connections.get());
    }
}
