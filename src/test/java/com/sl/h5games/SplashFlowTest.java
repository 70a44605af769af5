/*
 * Drives SplashActivity against AppServerStub, an HTTP server started for each test whose address
 * goes into the static RetrofitManager.baseUrl. Each test launches the splash and runs the main
 * looper with waitFor until a request, toast or next activity appears. It then checks what the
 * server received, what was saved in SP and in the splash's preferences, and where navigation
 * went. The cases are a successful init, a status hint, a body without data, an unreachable server
 * or 404, and a denied permission.
 */
package com.sl.h5games;

import static com.sl.h5games.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.sl.h5games.api.RetrofitManager;
import com.sl.h5games.stub.AppServerStub;
import com.sl.h5games.util.DeviceUtil;
import com.sl.h5games.util.MD5;
import com.sl.h5games.util.SP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the cached splash file
public class SplashFlowTest {
    /**
     * Key under which SP holds the URL built from the init reply; tests also write it to act as a
     * previously saved URL.
     */
    private static final String URL_KEY = "https://sl1717.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerStub server;

    /**
     * Static settings are set again before each launch: the agent becomes the request's agentgame,
     * the granted permission lets the splash go on to init, and ANDROID_ID becomes the expected
     * device_id.
     */
    @Before
    public void setUp() throws Exception {
        server = new AppServerStub();
        server.start();
        RetrofitManager.baseUrl = server.baseUrl();
        Constant.HS_SUB_AGENT = "agent_9";
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static Class<?> next(final Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashInitSavesUrlCachesImageOnceAndGoesGuideThenMain() throws Exception {
        final SplashActivity a = launch();
        assertEquals(com.sl.yx.R.mipmap.splash, shadowOf(a.ivSplash.getDrawable()).getCreatedFromResId());
        // The image is fetched in the background, so the test waits for exactly one image request
        // and for START_IMG in the splash's own preferences.
        waitFor(() -> server.getImageRequests() == 1
                && a.getPreferences(Activity.MODE_PRIVATE).getString(SplashActivity.START_IMG, null) != null);
        Map<String, String> f = server.getInitRequests().get(0);
        assertEquals("1696", f.get("app_id"));
        assertEquals("agent_9", f.get("agentgame"));
        // The sign is the MD5 of the request path followed by the timestamp field sent in the same
        // request.
        assertEquals(MD5.md5("app/system/appinit.do" + f.get("timestamp")), f.get("sign"));
        assertEquals("a1b2c3d4", f.get("device_id"));
        assertTrue(f.get("deviceinfo").contains(Build.MODEL));
        assertTrue(SP.getString(URL_KEY).endsWith("app_id=1696&agentgame=agent_9"));
        assertTrue(new File(a.getCacheDir(), MD5.md5("SPLASH_IMG")).length() > 0);
        // On a first run no VERSION_CODE is stored, so the splash goes to the guide and finishes
        // itself.
        assertEquals(GuideActivity.class, next(a));
        assertTrue(a.isFinishing());

        // The second launch shows the cached bitmap instead of the bundled mipmap and goes to
        // MainActivity; init runs again but the image is not downloaded again.
        SplashActivity b = launch();
        assertEquals(Color.rgb(30, 120, 200), ((BitmapDrawable) b.ivSplash.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(MainActivity.class, next(b));
        assertEquals(2, server.getInitRequests().size());
        assertEquals(1, server.getImageRequests());
    }

    @Test
    public void statusWithHintShowsItAndFinishesAfterTwoSeconds() throws Exception {
        server.setStatus(1);
        SplashActivity a = launch();
        waitFor(() -> "游戏维护中，请稍后再来".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The finish is delayed; two seconds of fake time trigger it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", SP.getString(URL_KEY));

        // a status with no hint entry throws on the UI thread (the table is indexed directly)
        server.setStatus(Constant.appStatusHint.length);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> {
            launch();
            waitFor(() -> server.getInitRequests().size() > 9);
        });
    }

    @Test
    public void bodyWithoutDataShowsItsMessageThenUsesSavedUrlElseInitFailedToast() throws Exception {
        // The stub replies with this message and no data field; the splash toasts the message,
        // then the init-failed text, since no URL is saved.
        server.setNoData("bad sign");
        SplashActivity a = launch();
        waitFor(() -> "初始化失败，请重新启动".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("bad sign"));
        assertNull(shadowOf(a).getNextStartedActivity());

        SP.putString(URL_KEY, "http://127.0.0.1/saved").commit();
        // With a saved URL the failed init still moves on, here to the guide because no
        // VERSION_CODE is stored.
        assertEquals(GuideActivity.class, next(launch()));
    }

    @Test
    public void unreachableServerUsesSavedUrlElseInitFailedToast() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves an address that refuses
        // connections.
        ServerSocket s = new ServerSocket(0);
        RetrofitManager.baseUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        s.close();
        SplashActivity a = launch();
        waitFor(() -> "初始化失败，请重新启动".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());

        // a reply with no JSON body (404) takes the same branch
        ShadowToast.reset();
        RetrofitManager.baseUrl = server.baseUrl() + "missing/";
        launch();
        waitFor(() -> "初始化失败，请重新启动".equals(ShadowToast.getTextOfLatestToast()));

        SP.putString(URL_KEY, "http://127.0.0.1/saved").commit();
        a.getPreferences(Activity.MODE_PRIVATE).edit()
                .putInt(SplashActivity.VERSION_CODE, DeviceUtil.getAppVersionCode(app)).commit();
        RetrofitManager.baseUrl = "http://127.0.0.1:" + s.getLocalPort() + "/";
        assertEquals(MainActivity.class, next(launch()));
    }

    @Test
    public void deniedPhonePermissionExitsThroughAppManager() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // A second open activity shows that denial finishes every activity, not only the splash.
        GuideActivity other = Robolectric.buildActivity(GuideActivity.class).setup().get();
        SplashActivity a = launch();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        a.onRequestPermissionsResult(1111, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing() && other.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(server.getInitRequests().isEmpty());
    }
}
