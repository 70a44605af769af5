package cn.jiguang.connection;

import android.content.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    static final String APP_KEY = "0123456789abcdef01234567";
    static PushServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("beforeClass config=" + ConfigHolder.config);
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
    }

    static void stopSdk() throws Exception {
        Field field = ConnectionState.class.getDeclaredField("instance");
        field.setAccessible(true);
        final ConnectionState state = (ConnectionState) field.get(null);
        if (state != null && state.connection != null) {
            state.connection.shutdown();
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushConnection.sessionId.get() == 0;
            }
        }, 15000);
        if (state != null && state.handler != null) {
            state.handler.removeCallbacksAndMessages(null);
            state.handler.getLooper().quit();
        }
        field.set(null, null);
        ConnectionState.connected = false;
        if (ConfigHolder.config != null) {
            ClockUtils.resetRegistration();
            ClockUtils.setCachedConfig(null);
            ClockUtils.setStopped(ConfigHolder.config, false);
        }
    }

    static void waitFor(Callable<Boolean> condition, int ms) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i * 20 > ms) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void connectsAndRegistersFromAppStart() throws Exception {
        long t0 = System.nanoTime();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionState.isConnected();
            }
        }, 15000);
        System.out.println("connected after ms " + (System.nanoTime() - t0) / 1000000 + " requests=" + server.configRequests + " received=" + server.received.size()
            + " uid=" + ClockUtils.getUid() + " sid=" + ClockUtils.getSid() + " ctm=" + System.currentTimeMillis());
    }

    @Test
    public void second() throws Exception {
        connectsAndRegistersFromAppStart();
    }
}
