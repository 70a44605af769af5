/*
 * Collects device identifiers into a process-wide singleton and exposes them through getters. load
 * reads the IMEI, the secure Android ID, a device identifier and the MAC address, builds an SDK
 * string from four preference entries, then joins six identifier fields into deviceInfo and hands
 * three of them to ClockUtils. init calls load through a flag that is set only after load returns,
 * and getters return null until load has assigned their field. loadState reads one byte from
 * preferences on its own and does not depend on load.
 */
package cn.jiguang.device.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.jiguang.api.SdkType;
import cn.jiguang.device.connect.DeviceIds;
import cn.jiguang.connect.PrefsStore;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.logging.Logger;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceInfo {
  /**
   * Seven strings: index 0 is the log tag, 1 a preference key, 2 and 5 log text, 3 the
   * Settings.Secure key, 4 a serial value treated as absent, and 6 the field separator.
   */
  private static final String[] strings;
  private static DeviceInfo instance;

  static {
    // Same character scheme as in the other classes, with its own five keys; state -1 stores slot
    // 0, states 0 to 4 store slots 1 to 5 and advance, and state 5 stores slot 6, publishes the
    // array and leaves the outer loop.
    String[] arr = new String[7];
    String acc = "";
    int state = -1;
    int idx = 0;
    outer:
    while (true) {
      char[] data = acc.toCharArray();
      int len = data.length;
      int i = 0;
      boolean flag = false;
      while (true) {
        if (flag) {
          int j = i;
          while (true) {
            char c = data[i];
            int key;
            switch (j % 5) {
              case     0:
                key = 0x0A;
                break;
              case     1:
                key = 'D';
                break;
              case     2:
                key = 0x4B;
                break;
              case     3:
                key = 0x27;
                break;
              default:
                key = 0x1D;
            }
            data[i] = (char) (c ^ key);
            j++;
            if (len != 0) break;
            i = len;
          }
          i = j;
          flag = false;
        } else {
          if (len <= i) {
            String s = new String(data);
            String interned = s.intern();
            switch (state) {
              case 0: {
                arr[idx] = interned;
                acc = "";
                state = 1;
                idx = 2;
                break;
              }
              case 1: {
                arr[idx] = interned;
                acc = "";
                state = 2;
                idx = 3;
                break;
              }
              case 2: {
                arr[idx] = interned;
                acc = "";
                state = 3;
                idx = 4;
                break;
              }
              case 3: {
                arr[idx] = interned;
                acc = "";
                state = 4;
                idx = 5;
                break;
              }
              case 4: {
                arr[idx] = interned;
                idx = 6;
                acc = "";
                state = 5;
                break;
              }
              case 5: {
                arr[idx] = interned;
                strings = arr;
                break outer;
              }
              default: {
                arr[idx] = interned;
                acc = "";
                state = 0;
                idx = 1;
                break;
              }
            }
            continue outer;
          } else {
            flag = true;
          }
        }
      }
    }
  }

  /**
   * Set only after init has run load with a non-null context, so a call with a null context leaves
   * it false and a later call can still load.
   */
  private transient AtomicBoolean initialized;
  private String deviceIdentifier;
  private String cachedImei;
  private String androidId;
  private String deviceInfo;
  private String macAddress;
  private String sdkNames;
  private byte chargingState;

  private DeviceInfo() {
    initialized = new AtomicBoolean(false);
    chargingState = 0;
  }

  /**
   * Creates the shared instance on the first call and returns the same one afterwards.
   */
  public static DeviceInfo getInstance() {
    if (instance == null) {
      instance = new DeviceInfo();
    }
    return instance;
  }

  public final String getDeviceIdentifier() {
    return deviceIdentifier;
  }

  public final void init(Context context) {
    if (!initialized.get() && context != null) {
      load(context);
      initialized.set(true);
    }
  }

  public final String getSdkNames() {
    return sdkNames;
  }

  public final void load(Context context) {
    // With no context nothing is read and every field keeps its previous value.
    if (context == null) {
      Logger.warnAlways(strings[0], strings[5]);
      return;
    }
    // Passes the previously cached IMEI as the second argument, so a reload hands the helper the
    // value from the earlier load.
    cachedImei = DeviceIdentifier.getImei(context, cachedImei);

    // A failure reading Settings.Secure is ignored and androidId keeps its previous value, which
    // the emptiness check below then turns into an empty string if it was null.
    try {
      androidId = Settings.Secure.getString(context.getContentResolver(), strings[3]);
    } catch (Exception e) {

    }

    if (TextUtils.isEmpty(androidId)) {
      androidId = "";
    }
    deviceIdentifier = DeviceIds.getDeviceIdentifier(context);
    macAddress = DeviceIds.getMacAddress(context);
    PrefsStore ps = PrefsStore.getInstance();
    // Concatenates the preference values for JPUSH, JANALYTICS, JSHARE and JCORE in that order,
    // each defaulting to one space, so with nothing stored the input is four spaces;
    // buildDeviceInfo's result, not the raw concatenation, becomes sdkNames.
    String pushPart = ps.getString(SdkType.JPUSH.name(), " ");
    pushPart = pushPart + "";
    String analyticsPart = ps.getString(SdkType.JANALYTICS.name(), " ");
    analyticsPart = pushPart + analyticsPart;
    analyticsPart = analyticsPart + "";
    String sharePart = ps.getString(SdkType.JSHARE.name(), " ");
    sharePart = analyticsPart + sharePart;
    sharePart = sharePart + "";
    String corePart = ps.getString(SdkType.JCORE.name(), " ");
    corePart = sharePart + corePart;
    sdkNames = DeviceIdentifier.buildDeviceInfo(context, corePart);
    String deviceId = DeviceIdentifier.getDeviceId(context);
    String androidIdVal = DeviceIdentifier.getAndroidId(context);
    String anon = DeviceIdentifier.getDeviceIdOrFallback(context, " ");
    String imei = DeviceIdentifier.getImei(context, " ");
    String serial = Build.SERIAL;
    // Empty values become a single space so each field in deviceInfo keeps its position; the
    // serial is also blanked when it equals strings[4] ignoring case.
    if (StringUtils.isEmpty(deviceId)) {
      deviceId = " ";
    }
    if (StringUtils.isEmpty(androidIdVal)) {
      androidIdVal = " ";
    }
    if (StringUtils.isEmpty(anon)) {
      anon = " ";
    }
    if (StringUtils.isEmpty(imei)) {
      imei = " ";
    }
    if (StringUtils.isEmpty(serial) || strings[4].equalsIgnoreCase(serial)) {
      serial = " ";
    }
    // ClockUtils receives the normalised values, so a missing identifier reaches it as one space
    // rather than an empty string.
    ClockUtils.setImei(imei);
    ClockUtils.setAndroidId(androidIdVal);
    ClockUtils.setFallbackDeviceId(anon);
    // Six fields joined by five separators: sourceType, device ID, IMEI, Android ID, fallback ID
    // and serial. With only the IMEI missing, the third field is a single space and splitting on
    // the separator still yields six parts.
    deviceInfo =
        DeviceIdentifier.sourceType + strings[6] + deviceId + strings[6] + imei + strings[6]
            + androidIdVal + strings[6] + anon + strings[6] + serial;
  }

  /**
   * Takes the first value under key strings[1] in the JPUSH preference group; only a Byte replaces
   * chargingState, so a missing or differently typed value returns the last stored value, 0 on a
   * fresh instance.
   */
  public final byte loadState(Context context) {
    PrefsStore ps = PrefsStore.getInstance();
    ArrayList list = ps.getValues(context, SdkType.JPUSH.name(), 17, strings[1], 1);
    Object value = list.size() > 0 ? list.get(0) : null;
    if (value != null && value instanceof Byte) {
      chargingState = ((Byte) value).byteValue();
    }
    Logger.verbose(strings[0], strings[2] + chargingState);
    return chargingState;
  }

  public final String getDeviceInfo() {
    return deviceInfo;
  }

  public final String getMacAddress() {
    return macAddress;
  }
}
