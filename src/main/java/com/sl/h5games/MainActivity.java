/*
 * Hosts the game page in an X5WebView. onCreate resolves the layout and view by name through
 * MResource, registers with AppManager and prepares the WebView. It then loads the home URL and
 * shows a toast when no network is connected. Exiting takes two back presses within 1.5 seconds,
 * and pause, resume and destroy are forwarded to the WebView.
 */
package com.sl.h5games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.sl.h5games.util.AppManager;
import com.sl.h5games.util.MResource;
import com.sl.h5games.util.SP;

import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private ProgressDialog progressDialog = null;
    /**
     * Both static fields are shared by every instance; onDestroy sets mWebView back to null.
     */
    private static X5WebView mWebView;
    private String homeUrl;
    private static long lastBackPressTime;

    private long lastTotalRxBytes = 0;
    private long lastTimeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Build.VERSION.SDK is the API level as a string. FLAG_HARDWARE_ACCELERATED needs API 11
        // or above.
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Must be set before isNetworkAvailable reads it further down.
        m_pActivity = this;
        setContentView(MResource.getIdByName(this,"R.layout.activity_main"));
        AppManager.getInstance().addActivity(this);

        // SP.init runs before the page starts loading, so bridge calls made by the page come after
        // it.
        SP.init(this);
        mWebView = (X5WebView) findViewById(MResource.getIdByName(this,"R.id.x5_webView"));

        homeUrl = "https://h5portal.example";
        mWebView.initActivity(this);
        mWebView.loadProgress();
        mWebView.loadUrl(homeUrl);
        // The check only warns; the page has already been asked to load.
        if(!isNetworkAvailable(m_pActivity))
        {
            Toast.makeText(getApplicationContext(), "当前网络较差，请更换网络后重试！", Toast.LENGTH_LONG).show();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * Returns true at the first entry from getAllNetworkInfo that is CONNECTED, after printing
     * each state and type it visits. Returns false when the service is missing or no entry is
     * connected.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    System.out.println(i + "===状态===" + networkInfo[i].getState());
                    System.out.println(i + "===类型===" + networkInfo[i].getTypeName());
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    private Activity m_pActivity = null;

    private long getTotalRxBytes() {
        // Returns 0 when per-uid stats are UNSUPPORTED. Otherwise it returns device-wide received
        // bytes in KiB, rounded down by integer division.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid)==TrafficStats.UNSUPPORTED ? 0 :(TrafficStats.getTotalRxBytes()/1024);
    }

    private void showNetSpeed() {
        long totalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();
        // The result is KiB per second. For example, 2048 KiB more over 500 ms gives 2048*1000/500
        // = 4096.
        long speed = ((totalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = totalRxBytes;
        if(speed>0)
        {
            Log.e("shownetspeed", "showNetSpeed: netSpeed"+speed );
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // lastBackPressTime starts at 0, so the first press always lands here. Each later
            // press more than 1500 ms after the last one also records the time, shows the
            // press-again toast and returns without calling super. A press within 1500 ms exits.
            // For example, presses at 0 s and 1.2 s exit, while presses at 0 s and 2 s only
            // re-arm.
            if (System.currentTimeMillis() - lastBackPressTime > 1500) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                AppManager.getInstance().exit();
            }


        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy, and the static field is then cleared.
        mWebView.destroy();
        mWebView = null;
    }
}
