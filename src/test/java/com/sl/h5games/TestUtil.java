/*
 * Shared helpers for the activity tests: a bounded wait that runs the main looper, plus building
 * MainActivity and reaching its X5 view and the fallback WebView's shadow.
 */
package com.sl.h5games;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Callable;

final class TestUtil {
    /** Runs the main looper (fake time +100 ms a step) until cond holds; bounded. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        // At most 300 steps, so up to 30 s of fake time; the short real sleep lets background
        // threads such as network replies post to the looper before the final assert.
        for (int i = 0; i < 300 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(cond.call());
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static X5WebView web(MainActivity a) {
        return (X5WebView) a.findViewById(com.sl.yx.R.id.x5_webView);
    }

    /** The fallback android.webkit.WebView inside the X5 view. */
    static ShadowWebView sys(MainActivity a) {
        return shadowOf((WebView) web(a).getView());
    }
}
