/*
 * Runs MainActivity under Robolectric and checks its web view wiring: the home page load with the
 * "huo" bridge, lifecycle calls passed to the web view, the double back press that exits, the
 * offline toast, URL routing in the WebViewClient, downloads, SSL errors and the progress dialog.
 * Activities come from main() or, where lifecycle steps matter, from an ActivityController.
 */
package com.sl.h5games;

import static com.sl.h5games.TestUtil.main;
import static com.sl.h5games.TestUtil.sys;
import static com.sl.h5games.TestUtil.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainLoadsHomeWithBridgeAndBackTwiceExits() {
        // A second activity is started first to show that the exiting back press finishes other
        // activities too.
        GuideActivity other = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowWebView w = sys(a);
        assertEquals("https://h5portal.example", w.getLastLoadedUrl());
        assertTrue(w.getJavascriptInterface("huo") instanceof H5JsInterface);
        // setup() has already run resume, so the web view got onResume. Pause and resume on the
        // controller are passed through as well.
        assertTrue(w.wasOnResumeCalled());
        c.pause();
        assertTrue(w.wasOnPauseCalled());
        c.resume();

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press returns false, shows a toast and leaves the activity open. A second
        // press straight after finishes it together with the GuideActivity.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing() && other.isFinishing());
        // Destroying the activity also destroys its web view.
        c.pause().stop().destroy();
        assertTrue(w.wasDestroyCalled());
    }

    @Test
    public void offlineShowsNetworkToast() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile network is set, as disconnected, before main(), which then shows the
        // network toast on start.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
                NetworkInfo.State.DISCONNECTED));
        main();
        assertEquals("当前网络较差，请更换网络后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewHandsOtherSchemesOutAndCancelsSslErrors() {
        MainActivity a = main();
        WebView view = (WebView) web(a).getView();
        WebViewClient client = sys(a).getWebViewClient();
        // false means the WebView loads the URL itself, and for http, https and ftp no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://h5portal.example/next"));
        // pages of other hosts, plain http and ftp load here too
        assertFalse(client.shouldOverrideUrlLoading(view, "https://game.example/lv2.html"));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://cdn.game.example/a.js"));
        assertFalse(client.shouldOverrideUrlLoading(view, "ftp://files.example/patch.bin"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A weixin: URL returns true and is handed to an ACTION_VIEW intent with the same data,
        // while the web view keeps its last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://pay?id=1"));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://pay?id=1", out.getDataString());
        assertEquals("https://h5portal.example", sys(a).getLastLoadedUrl());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // mqq: URL is still claimed (true), and a toast is shown instead. The check is turned off
        // again afterwards.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mqq://nothing"));
        assertEquals("手机还没有安装支持打开此网页的应用！", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // A download is not handled in the web view: its URL becomes the data of the activity
        // started next.
        sys(a).getDownloadListener().onDownloadStart("https://h5portal.example/a.apk", "ua", "", "application/zip", 10);
        assertEquals("https://h5portal.example/a.apk", shadowOf(a).getNextStartedActivity().getDataString());

        final boolean[] cancelled = {false};
        // The handler subclass only records cancel(), and the assert below shows the client calls
        // it for an untrusted certificate.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void progressShowsOnLoadAndHidesOnPageFinishedAndCookieSyncs() {
        MainActivity a = main();
        // The dialog shown at start hides once onPageFinished is called, and syncCookie reports
        // true for the home URL.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        sys(a).getWebViewClient().onPageFinished((WebView) web(a).getView(), "https://h5portal.example");
        assertFalse(d.isShowing());
        assertTrue(web(a).syncCookie("https://h5portal.example", "sid=1"));
    }
}
