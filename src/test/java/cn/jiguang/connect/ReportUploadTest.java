package cn.jiguang.connect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Tests of StreamUtils reporting. Each test starts from an empty cache, no saved registration and
 * an empty log, because StreamUtils.cachedObject and the registration are static and logged()
 * scans every line ShadowLog holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private int result;

    @Before
    public void reset() {
        Logger.setDebugMode(true);
        StreamUtils.cachedObject = null;
        ClockUtils.resetRegistration();
        ShadowLog.clear();
    }

    /**
     * Starts result at 99 so a callback that has not run yet shows as 99, not as the code from an
     * earlier call. Only a callback that runs before sendData returns is seen.
     */
    private int sendData() {
        result = 99;
        StreamUtils.sendData(ctx, new JSONArray().put(new JSONObject()), new SendCallback() {
            public void onResult(int code) {
                result = code;
            }
        });
        return result;
    }

    /**
     * Matches the whole message text exactly; the tag is not compared.
     */
    static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (msg.equals(item.msg)) return true;
        }
        return false;
    }

    @Test
    public void sendDataNeedsUidAndAppKeyThenEndsAtTheEmptyReportAddress() {
        assertEquals(-1, sendData()); // no uid
        // uid 7 is the registration every keyed check here depends on; without it sendData returns
        // -1 before the app key is looked at.
        ClockUtils.saveLogin(7L, "pw", "secret", "rid", "key");
        // The app key is read from ConfigHolder.appKey and from the manifest's JPUSH_APPKEY
        // meta-data; both are removed so the -1 comes from the missing key.
        ConfigHolder.appKey = null;
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.remove("JPUSH_APPKEY");
        assertEquals(-1, sendData()); // no app key
        assertFalse(logged("[HttpReporter] no report address"));

        ConfigHolder.appKey = "key";
        StreamUtils.setAddress("http://127.0.0.1:9/"); // the config's address: used only when the host does not resolve
        // the hidden host "" resolves (loopback), so the report address is "" + "" + "": HttpReporter cannot post
        assertEquals("", StreamUtils.resolveAddress(0));
        assertEquals(-1, sendData());
        assertTrue(logged("[HttpReporter] no report address"));
    }

    @Test
    public void cachedSendKeepsNothingAndSendsNothing() throws Exception {
        ClockUtils.saveLogin(7L, "pw", "secret", "rid", "key");
        // offline: the report is only to be cached in the file "", which writeFile refuses
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        StreamUtils.sendObject(ctx, new JSONObject().put("k", 1));
        drain();
        assertNull(StreamUtils.cachedObject);
        assertFalse(logged("[StreamUtils] 0")); // no batches counted
        // online: the charset "" makes splitBatches drop every report, so there is no batch to post
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // run() is called on the test thread, so its log lines are present when the next
        // assertions read them.
        new SendTask(ctx, new JSONArray().put(new JSONObject().put("k", 1)), "").run();
        assertNull(StreamUtils.cachedObject);
        assertTrue(logged("[StreamUtils] 0")); // the batch count
        assertFalse(logged("[HttpReporter] no report address"));
    }

    @Test
    public void trimAndClearCache() throws Exception {
        JSONObject cache = new JSONObject().put("", new JSONArray().put(new JSONObject().put("k", 1)));
        StreamUtils.cachedObject = cache;
        StreamUtils.trimCache(ctx, 100); // the cache's own size is unknown (charset ""): only the new size counts
        assertSame(cache, StreamUtils.cachedObject);
        StreamUtils.trimCache(ctx, 204800); // 200 KB or more to add: the cache is dropped
        assertNull(StreamUtils.cachedObject);
        StreamUtils.cachedObject = cache;
        StreamUtils.clearCache(ctx);
        assertNull(StreamUtils.cachedObject);
    }

    @Test
    public void deviceKeyAndSignedToken() {
        assertNull(StreamUtils.buildDeviceKey()); // no uid
        assertNull(StreamUtils.buildSignedToken("body", 0));
        ClockUtils.saveLogin(7L, "pw", "secret", "rid", "key");
        String key = StreamUtils.buildDeviceKey();
        // The device key begins with the uid saved above (7).
        assertEquals("7", key.substring(0, 1));
        assertEquals(33, key.length()); // uid + md5 hex
        assertNull(StreamUtils.buildSignedToken("", 0));
        String token = StreamUtils.buildSignedToken("body", 0);
        assertTrue(token.startsWith("7") && !token.equals(key));
        // gzipHex fails on the charset "", so the body never enters the signature
        assertEquals(token, StreamUtils.buildSignedToken("other body", 0));
    }

    /**
     * Submits an empty task to StreamUtils' executor and waits for it, at most 5 s
     * (TimeoutException otherwise). On a single-thread executor this means tasks queued before it
     * have finished.
     */
    private static void drain() throws Exception {
        Field f = StreamUtils.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(new Runnable() {
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
    }
}
