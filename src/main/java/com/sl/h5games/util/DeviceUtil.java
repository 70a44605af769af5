/*
 * Reads the installed package's versionCode through the PackageManager and turns a package that
 * cannot be found into 0 after printing the trace.
 */
package com.sl.h5games.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtil {
    /** The installed version code, 0 when it cannot be read. */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
