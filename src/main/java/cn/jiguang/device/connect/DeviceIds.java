package cn.jiguang.device.connect;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.UUID;

import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.PrefsStore;

/**
 * The ids the device registers with: a stable identifier and the MAC address.
 */
public final class DeviceIds {

    private static final String KEY_DEVICE_IDENTIFIER = "device_identifier";
    // what Android reports when the real address is withheld
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    // made once (MD5 of the device id and a random UUID) and kept in the SDK's preferences
    public static synchronized String getDeviceIdentifier(Context context) {
        // A stored "" (as reset leaves it) or blank value counts as missing, so a new identifier
        // is made.
        String id = PrefsStore.getString(context, KEY_DEVICE_IDENTIFIER, null);
        if (StringUtils.isEmpty(id)) {
            // The random UUID makes each new identifier differ even on one device. Saving it at
            // once, under the class lock, keeps later calls returning it.
            id = DeviceIdentifier.hash(DeviceIdentifier.getDeviceId(context) + UUID.randomUUID());
            PrefsStore.putString(context, KEY_DEVICE_IDENTIFIER, id);
        }
        return id;
    }

    // the next getDeviceIdentifier makes a new one
    public static synchronized void reset(Context context) {
        // Writes "" instead of removing the key; getDeviceIdentifier treats that as missing.
        PrefsStore.putString(context, KEY_DEVICE_IDENTIFIER, "");
    }

    // the wifi MAC address, from WifiManager or else the wlan0 interface; "" when withheld
    public static String getMacAddress(Context context) {
        String mac = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            mac = info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            mac = null;
        }
        // The placeholder address counts as no address, so the interface is read instead.
        if (StringUtils.isEmpty(mac) || HIDDEN_MAC.equals(mac)) {
            mac = readInterfaceMac("wlan0");
        }
        return mac == null ? "" : mac;
    }

    private static String readInterfaceMac(String name) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(name);
            byte[] address = ni == null ? null : ni.getHardwareAddress();
            if (address == null || address.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Masks each byte to 0..255 for two lowercase hex digits, e.g. 0xA0 gives "a0".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
