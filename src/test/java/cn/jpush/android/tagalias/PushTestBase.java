/*
 * Shared fixture for the tag/alias tests. setUp puts the push code's static state back to a known
 * start, and each TagAliasCallback result is appended in order to codes. connect restarts the SDK
 * against a freshly started PushServerStub and waits until it is logged in, and every connect must
 * be paired with disconnect.
 */
package cn.jpush.android.tagalias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.jiguang.connection.ConnectionState;
import cn.jiguang.connection.PushConnectionTest;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.service.ActionServiceHelper;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests of the push part share. */
abstract class PushTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by cb in arrival order. JUnit makes a new instance for each test, so unlike the
     * statics that reset clears, this list starts empty every time.
     */
    final List<Integer> codes = new ArrayList<Integer>();
    final TagAliasCallback cb = new TagAliasCallback() {
        public void gotResult(int code, String alias, Set<String> tags) {
            codes.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        reset(app);
    }

    /** What the push part keeps in statics between tests of one JVM. */
    static void reset(Application app) throws Exception {
        // Each step undoes state a test may leave behind: log entries (so logged only sees this
        // test's output), a stopped push left by setStopped(true), the action helper, and
        // TagAliasManager's recentCalls. That last one is read with get(null), which works because
        // the field is static.
        Logger.setDebugMode(true);
        ShadowLog.clear();
        ClockUtils.setStopped(app, false);
        ActionServiceHelper.getInstance(app).reset();
        ((Collection<?>) field(TagAliasManager.class, "recentCalls").get(null)).clear();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        // Polls at most 200 times, 50 ms apart (about 10 s), then checks once more so that a
        // condition still false fails the test.
        for (int i = 0; i < 200 && !cond.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.call());
    }

    static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /** The SDK ended (as the connection tests leave it): the next init starts afresh. */
    static void stopSdk() throws Exception {
        PushConnectionTest.stopSdk();
    }

    /** The stand-in started and the app's SDK started again, logged in to it; stop with disconnect. */
    static PushServerStub connect(Application app) throws Exception {
        // stopSdk comes first so init starts afresh, and the server is running before init so the
        // login can reach it.
        stopSdk();
        PushServerStub server = new PushServerStub(ConfigHolder.appKey);
        server.start();
        try {
            JPushInterface.init(app);
            waitFor(() -> ConnectionState.isConnected());
            return server;
        } catch (Throwable t) {
            disconnect(server);
            throw t;
        }
    }

    static void disconnect(PushServerStub server) throws Exception {
        try {
            stopSdk();
        } finally {
            server.stop();
        }
    }

    int broadcasts() {
        return shadowOf(app).getBroadcastIntents().size();
    }

    Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing was broadcast, because the index is then
        // -1.
        return all.get(all.size() - 1);
    }
}
