package com.sl.h5games;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sl.h5games.model.DeviceBean;

public class Constant {
    /**
     * Base64 (X.509) RSA public key that decrypts the packaged channel. A setting of the app: a
     * placeholder here, replaced by the release key (or a test key) through the field or the
     * system property "h5games.rsaPublicKey".
     */
    public static String RSA_PUBLIC_KEY = System.getProperty("h5games.rsaPublicKey", "RSA_PUBLIC_KEY_PLACEHOLDER");
    /** Sub-agent (channel) of this package; replaced by the decrypted channel at app start. */
    public static String HS_SUB_AGENT = "";
    public static String HS_APPID = "1696";
    /** Device fields sent with the init request, filled by initDeviceBean. */
    public static DeviceBean deviceBean;
    /** Hint per app status from the init reply; an empty hint lets the app start. */
    public static String[] appStatusHint = {"", "游戏维护中，请稍后再来", "游戏已下架"};

    /**
     * Fills deviceBean from system sources. A missing source, or one that throws, falls back to ""
     * or to another field, so no field ends null.
     */
    public static void initDeviceBean(Context context) {
        DeviceBean bean = new DeviceBean();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        bean.setIdfv(androidId == null ? "" : androidId);
        bean.setIdfa("");
        String deviceId = null;
        // A failure here, such as a missing permission, is only printed and leaves deviceId null
        // for the fallback below.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no device id read, device_id repeats the Android ID held in idfv.
        bean.setDevice_id(TextUtils.isEmpty(deviceId) ? bean.getIdfv() : deviceId);
        String mac = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mac = wm.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bean.setMac(mac == null ? "" : mac);
        String ua = System.getProperty("http.agent");
        // An empty http.agent is replaced by a built string, e.g. "Android 9; <model>".
        bean.setUserua(TextUtils.isEmpty(ua) ? "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL : ua);
        bean.setDeviceinfo(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
        // Assigned only after every field is set.
        deviceBean = bean;
    }
}
