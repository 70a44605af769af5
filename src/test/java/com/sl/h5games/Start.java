package com.sl.h5games;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.sl.h5games.api.RetrofitManager;
import com.sl.h5games.stub.AppServerStub;
import com.sl.yx.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host (Robolectric) as a user launches it. Not part of the test
 * suite (README: mvn -q test -Dtest=Start -Dquiet.tests=false). The stand-in servers start on
 * loopback before Robolectric creates HuoApplication from the manifest; the app's server setting
 * points at the app server stand-in; then SplashActivity is launched, READ_PHONE_STATE granted when
 * asked, the looper advanced through the app's own delays, and each activity the app starts
 * followed until MainActivity shows its page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static AppServerStub appServer;
    static PushServerStub pushServer;

    @BeforeClass
    public static void startServers() throws Exception {
        pushServer = new PushServerStub("0123456789abcdef01234567");
        pushServer.start();
        appServer = new AppServerStub();
        appServer.start();
        // Must be set before SplashActivity is built, since the app reads it when calling the
        // server.
        RetrofitManager.baseUrl = appServer.baseUrl();
    }

    @AfterClass
    public static void stopServers() {
        appServer.stop();
        pushServer.stop();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app server stand-in: " + appServer.baseUrl());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Null when the app did not ask, for example when the permission is already held.
        if (asked != null) {
            System.out.println("asked for " + asked.requestedPermissions[0] + ": granted");
            shadowOf(activity).getNextStartedActivity(); // the system's permission screen
            // Granted before the result is delivered, in case the app checks the permission again.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Builds each activity the app starts until MainActivity. The guide only moves on after
        // its button is clicked.
        while (!(activity instanceof MainActivity)) {
            Intent next = waitForNextActivity(activity);
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            print(activity);
            if (activity instanceof GuideActivity) {
                System.out.println("user taps the guide's button");
                ((Button) activity.findViewById(R.id.btn_guide_enter)).performClick();
            }
        }
        X5WebView webView = (X5WebView) activity.findViewById(R.id.x5_webView);
        System.out.println("WebView asked to load: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        // Waits up to 100 × 100 ms of real time for the push SDK to register.
        for (int i = 0; i < 100 && ClockUtils.getRegistrationId().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("push SDK registration id: " + ClockUtils.getRegistrationId());
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
    }

    // the host's part: run the main looper, waiting for the app's network replies and delays
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // At most 200 steps: 20 s of fake time and 4 s of real sleep. The sleep lets network
        // threads post their replies.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app started no activity from " + activity.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Only explicit intents can be followed; an implicit one fails here.
        assertNotNull(intent.getComponent());
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
