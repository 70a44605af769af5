/*
 * Drives the page-facing H5JsInterface, which MainActivity registers as "huo", directly from Java
 * and checks storage, device and app readings, UI actions and third-party login against
 * Robolectric shadows. Device values are placed in the shadows before the activity starts. Bridge
 * calls whose effect is checked afterwards are followed by idle(), and login results are awaited
 * with waitFor. The ShareSDK account set for login is put back at the end of its test.
 */
package com.sl.h5games;

import static com.sl.h5games.TestUtil.main;
import static com.sl.h5games.TestUtil.sys;
import static com.sl.h5games.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sl.h5games.util.SP;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast fails if anything else is registered under "huo".
     */
    private static H5JsInterface huo(MainActivity a) {
        return (H5JsInterface) sys(a).getJavascriptInterface("huo");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isInstallApplication and loginByThird both react to packages added here; see the
     * com.tencent.mm install below.
     */
    private void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    @Test
    public void storageRoundTripsEncrypted() {
        H5JsInterface huo = huo(main());
        huo.saveData("token", "abc123");
        huo.saveContent("{\"key\":\"nick\",\"value\":\"玩家一\"}");
        idle();
        // The stored value differs from the plain one, while getData gives the plain one back.
        // Keys that were never saved read as "".
        assertNotEquals("abc123", SP.getString("token"));
        assertEquals("abc123", huo.getData("token"));
        assertEquals("玩家一", huo.getContent("{\"key\":\"nick\"}"));
        assertEquals("", huo.getData("nothing"));
        assertEquals("", huo.getContent("{\"key\":\"nothing\"}"));
        huo.saveData("coins", null); // a page's call without a value: "" is stored, the app goes on
        idle();
        assertEquals("", SP.getString("coins"));
    }

    /** The MAC utilcode reads before Wi-Fi's: that of the host's first up, non-loopback IPv4 interface. */
    private static String hostMac() throws Exception {
        // Skips interfaces that are down or loopback, then takes the first address without ':',
        // that is an IPv4 one, on the rest.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(':') < 0) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : NetworkInterface.getByInetAddress(address).getHardwareAddress()) {
                        // %02x prints a byte as unsigned two-digit hex, so -1 becomes ff and 10
                        // becomes 0a. The trailing ':' is cut afterwards, so bytes 0a,1b give
                        // 0a:1b.
                        mac.append(String.format("%02x:", b));
                    }
                    return mac.substring(0, mac.length() - 1);
                }
            }
        }
        // null when the host has no such interface, and the test then expects the Wi-Fi MAC.
        return null;
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        // All device values are set in the shadows before main() so the bridge can read them back:
        // the Wi-Fi MAC, an active Wi-Fi network, the line number and ANDROID_ID.
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wm).setConnectionInfo(wifi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("13800000000");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        MainActivity a = main();
        H5JsInterface huo = huo(a);
        assertEquals("android", huo.getSysName());
        assertEquals("1.0", huo.getJsSdkVersion());
        assertEquals("1", huo.getScreenOrientation());
        assertEquals("wd_and_h5_app", huo.getEnvironment());
        assertEquals("a1b2c3d4", huo.getAndroid());
        // utilcode gives no device id / IMEI / MEID from API 29 on
        assertEquals("", huo.getDeviceId());
        assertEquals("", huo.getIMEI());
        assertEquals("", huo.getMEID());
        // the JVM's host interfaces come first in utilcode; Wi-Fi's MAC where the host has none
        String host = hostMac();
        assertEquals(host != null ? host : "0a:1b:2c:3d:4e:5f", huo.getMac());
        assertEquals("13800000000", huo.getMobile());
        assertEquals("com.sl.yx", huo.getPackname());
        assertEquals(Build.MODEL, huo.getModel());
        assertEquals(Build.MANUFACTURER, huo.getManufacturer());
        assertEquals(Build.MODEL, huo.getDeviceName());
        assertEquals("NETWORK_WIFI", huo.getNetworkType());
        assertEquals(Build.VERSION.RELEASE, huo.getSysVersion());
        // isSupportMethod answers "1" or "0" from the methodName in the JSON.
        assertEquals("1", huo.isSupportMethod("{\"methodName\":\"getData\"}"));
        assertEquals("0", huo.isSupportMethod("{\"methodName\":\"noSuchMethod\"}"));
        // a method without arguments is supported too, and asking does not run it
        assertEquals("1", huo.isSupportMethod("{\"methodName\":\"closeWeb\"}"));
        // idle runs anything the query might have posted before isFinishing is checked.
        idle();
        assertFalse(a.isFinishing());
        // Switching the configuration to landscape turns the answer from "1" into "0".
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("0", huo.getScreenOrientation());
    }

    @Test
    public void actions() {
        MainActivity a = main();
        H5JsInterface huo = huo(a);
        huo.outWeb("{\"url\":\"https://other.example\"}");
        idle();
        // With no activity resolving the VIEW intent, outWeb starts nothing. Once a browser entry
        // resolves it, the same call starts that activity with the URL as its data.
        assertNull(shadowOf(a).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.browser";
        ri.activityInfo.name = "com.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, ri);
        huo.outWeb("{\"url\":\"https://other.example\"}");
        idle();
        assertEquals("https://other.example", shadowOf(a).getNextStartedActivity().getDataString());

        // Orientation 0 requests landscape, which matches the "0" that getScreenOrientation gives
        // above.
        huo.setScreenOrientation("{\"orientation\":0}");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        huo.copyString("{\"content\":\"invite-42\"}");
        // No idle is needed here because the clip is already in place when copyString returns.
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
        huo.showHint("{\"hint\":\"hello\"}");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        install("com.game.other");
        // Returns 1 when installed, 0 when not installed, and -1 when the argument is not JSON.
        assertEquals(1, huo.isInstallApplication("{\"packageName\":\"com.game.other\"}"));
        assertEquals(0, huo.isInstallApplication("{\"packageName\":\"com.absent\"}"));
        assertEquals(-1, huo.isInstallApplication("not json"));

        // The launcher activity and its MAIN/LAUNCHER filter are registered before openApp. The
        // intent it starts names that package and carries the extra type = 1.
        ComponentName launcher = new ComponentName("com.game.other", "com.game.other.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, f);
        huo.openApp("com.game.other");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.game.other", open.getComponent().getPackageName());
        assertEquals(1, open.getIntExtra("type", 0));

        MainActivity b = main();
        // closeWeb through b's bridge and closeUI through a's leave both activities finishing
        // after idle. exitGame then finishes a third activity.
        huo(b).closeWeb();
        huo.closeUI();
        idle();
        assertTrue(a.isFinishing() && b.isFinishing());
        MainActivity c = main();
        huo(c).exitGame();
        idle();
        assertTrue(c.isFinishing());
    }

    @Test
    public void thirdPartyLogin() throws Exception {
        MainActivity a = main();
        H5JsInterface huo = huo(a);
        // Type 3 without com.tencent.mm installed ends in one toast, and type 2 with empty keys
        // ends in another. waitFor polls because these toasts appear later than the call.
        huo.loginByThird(3, "wx_app", "wx_secret", "");
        waitFor(() -> "尚未安装微信".equals(ShadowToast.getTextOfLatestToast()));
        huo.loginByThird(2, "", "", "");
        waitFor(() -> "登陆失败".equals(ShadowToast.getTextOfLatestToast()));

        install("com.tencent.mm");
        // With the package installed and an account set in ShareSDK, the result reaches the page
        // as a javascript:app_login_callback_v1(...) URL whose JSON carries openid, token, appid
        // and type.
        ShareSDK.setAccount(Wechat.NAME, "wx_user_1", "tok_1");
        huo.loginByThird(3, "wx_app", "wx_secret", "");
        waitFor(() -> sys(a).getLastLoadedUrl().startsWith("javascript:app_login_callback_v1("));
        String v1 = sys(a).getLastLoadedUrl();
        assertTrue(v1, v1.contains("\"openid\":\"wx_user_1\"") && v1.contains("\"token\":\"tok_1\"")
                && v1.contains("\"appid\":\"wx_app\"") && v1.contains("\"type\":3"));
        // Clears the account so later tests in this JVM start without one.
        ShareSDK.setAccount(Wechat.NAME, null, null);
    }
}
