package com.sl.h5games;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the X5 core's setup in the host (a renderer that cannot be downloaded or installed
 * here): QbSdk.initX5Environment reports that the X5 core is not available, as on a device
 * without it, and starts no core download. (TBS's download thread, left from an earlier test in
 * the same JVM, can otherwise hold its config lock forever on a SharedPreferences commit that
 * Robolectric dropped between tests, and the next app start blocks on that lock.)
 */
@Implements(QbSdk.class)
public class ShadowQbSdk {
    /** The context of the last initX5Environment call. */
    static Context initContext;

    @Implementation
    protected static void initX5Environment(Context context, QbSdk.PreInitCallback callback) {
        // Kept so a test can check which context started X5 setup.
        initContext = context;
        if (callback != null) {
            // Core first, then view with false: the app sees no X5 core and uses the fallback
            // WebView.
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
