package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The push settings a package declares in its manifest meta-data, as one line:
 * app key, package name and channel, separated by SEPARATOR. Null when the package is unknown or
 * declares no app key.
 */
public final class PayloadDecoder {
    static final String KEY_APPKEY = "JPUSH_APPKEY";
    static final String KEY_CHANNEL = "JPUSH_CHANNEL";
    static final String SEPARATOR = "\n";

    public static String decode(Context context, String pkgName) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // getString gives null for a non-string value, so a numeric app key also yields null.
            String appKey = meta == null ? null : meta.getString(KEY_APPKEY);
            if (TextUtils.isEmpty(appKey)) {
                return null;
            }
            String channel = meta.getString(KEY_CHANNEL);
            // Example: key K, package com.a, no channel gives "K\ncom.a\n"; an absent channel
            // leaves an empty third field.
            return appKey + SEPARATOR + pkgName + SEPARATOR + (channel == null ? "" : channel);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
