/*
 * Runs the device-info singleton under Robolectric. One test seeds an IMEI and an Android id,
 * loads the info, and checks its identifier, MAC address, SDK names and concatenated device string
 * against the helper classes and the stored preferences, then resets the ids. The other test feeds
 * sticky battery broadcasts to loadState.
 */
package cn.jiguang.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.connect.DeviceIds;
import cn.jiguang.storage.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void loadFillsTheIdsAndSavesThemInClockUtils() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadowed TelephonyManager and the secure ANDROID_ID setting supply the two values
        // that later appear in getDeviceInfo and under the stored imei and android_id keys.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        DeviceInfo info = DeviceInfo.getInstance();
        info.load(app);

        String id = info.getDeviceIdentifier();
        // The identifier must be 32 lowercase hex characters and equal what DeviceIds reports for
        // the same context.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, DeviceIds.getDeviceIdentifier(app));
        assertEquals(DeviceIds.getMacAddress(app), info.getMacAddress());
        assertTrue(info.getSdkNames().startsWith(Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT + ","));
        // the versions of the parts the app start registered (the push part at least)
        assertTrue(info.getSdkNames().contains(cn.jiguang.connect.PrefsStore.getString("JPUSH", null)));
        // Computed with a null second argument, this value is expected both inside the device
        // string and under the udid key.
        String fallback = DeviceIdentifier.getDeviceIdOrFallback(app, null);
        // the separators are hidden strings (""): the fields run together
        assertEquals("android" + "356938035643809" + "356938035643809" + "a1b2c3" + fallback + Build.SERIAL,
                info.getDeviceInfo());
        assertEquals("356938035643809", PrefsStore.getString(ConfigHolder.context, "imei", null));
        assertEquals("a1b2c3", PrefsStore.getString(ConfigHolder.context, "android_id", null));
        assertEquals(fallback, PrefsStore.getString(ConfigHolder.context, "udid", null));

        // the server refused the ids: a new identifier is made and loaded
        DeviceIdentifier.resetDeviceIds(app);
        // The same singleton is read after the reset, and only inequality with the earlier
        // identifier is asserted.
        assertTrue(!id.equals(info.getDeviceIdentifier()));
    }

    @Test
    public void loadStateFollowsTheBattery() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // An intent with EXTRA_PLUGGED set to USB gives state 1; the next broadcast replaces the
        // sticky one with only a discharging status and no plugged extra, giving 0.
        assertEquals(1, DeviceInfo.getInstance().loadState(app));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(0, DeviceInfo.getInstance().loadState(app));
    }
}
