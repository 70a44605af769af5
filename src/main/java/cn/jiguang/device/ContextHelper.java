package cn.jiguang.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The app key and the names of the network the device is on.
 */
public final class ContextHelper {

    public static String getAppKey(Context context) {
        return DeviceIdentifier.getAppKey(context);
    }

    // "wifi", "mobile" (the type name in lower case), "" when there is no network
    public static String getNetworkName(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected() || info.getTypeName() == null) {
                return "";
            }
            return info.getTypeName().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    // "wifi" on wifi, else the name of the mobile network type (TelephonyManager.NETWORK_TYPE_*)
    public static String getNetworkTypeName(Context context, int networkType) {
        if ("wifi".equals(getNetworkName(context))) {
            return "wifi";
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "gprs";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "edge";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "umts";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "cdma";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "evdo_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "evdo_a";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xrtt";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "hsdpa";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "hsupa";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "hspa";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iden";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "evdo_b";
            case TelephonyManager.NETWORK_TYPE_LTE: return "lte";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "ehrpd";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "hspap";
            case TelephonyManager.NETWORK_TYPE_GSM: return "gsm";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "td_scdma";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "iwlan";
            case TelephonyManager.NETWORK_TYPE_NR: return "nr";
            default: return "unknown";
        }
    }
}
