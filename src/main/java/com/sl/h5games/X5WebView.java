/*
 * A WebView subclass that configures itself in every constructor: scrollbars, settings, cookies, a
 * client, a chrome client, a download listener, and a JavaScript bridge named "huo". The field
 * initialisers for the two clients and the listener run after super() and before initUI, so
 * initWebViewSettings always gets non-null objects. Navigation to schemes other than http or ftp,
 * and every download, is handed to the system through ACTION_VIEW intents. A lazily created
 * CustomProgress is shown by callers and hidden when a page finishes. The cookie helpers clear the
 * store before writing or flush it after removal.
 */
package com.sl.h5games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.h5games.widget.CustomProgress;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebView extends WebView {
    /**
     * Passed to H5JsInterface as its environment string when the bridge is registered.
     */
    public static String ENVIRONMENT = "wd_and_h5_app";
    private static final String TAG = X5WebView.class.getSimpleName();

    /**
     * Example: a 10-character title is shown as its first 8 characters plus "...".
     */
    private static final int MAX_LENGTH = 8;
    private ProgressDialog progressDialog = null;
    private TextView tvTitle;
    private Activity m_pActivity;
    private CustomProgress progress;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int progress) {//页面加载进度回调
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {//webview接收到新标题
            if (tvTitle != null && !TextUtils.isEmpty(title)) {
                if (title != null && title.length() > MAX_LENGTH)
                    tvTitle.setText(title.subSequence(0, MAX_LENGTH) + "...");
                else
                    tvTitle.setText(title);
            }
        }
    };

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Cancelling stops the load of any page with a certificate error; nothing is shown to
            // the user.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
        }

        // Hides the dialog that showProgress opened and makes the view visible through a 1 ms
        // post, so visibility changes after the current callback returns.
        @Override
        public void onPageFinished(final WebView webView, String s) {
            Log.e(TAG, "onPageFinished: ");
            hideProgress();
            // Visibility is set after 1 ms on the UI thread.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                }
            }, 1);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The check is a prefix match, so "https" URLs also pass the "http" test. Any URL that
            // starts with "http" or "ftp" returns false and loads in this view.
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    // NEW_TASK lets the view's context start an activity even when that context is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "open url fail=" + url);
                    Toast.makeText(webView.getContext(), "手机还没有安装支持打开此网页的应用！", Toast.LENGTH_SHORT).show();
                }
                // Returning true tells the WebView not to load the URL itself, whether or not an
                // app handled it.
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

    };

    public X5WebView(Context context) {
        super(context);
        initUI();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initUI();
    }


    public void showProgress() {
        if (progress == null) {
            progress = new CustomProgress(getContext());
            progress.show();
        } else {
            if (!progress.isShowing()) {
                progress.show();
            }
        }
    }

    public void initActivity(Activity activity) {
        m_pActivity = activity;

    }

    public void loadProgress() {
        showProgress();
    }

    public void hideProgress() {
        if (progress != null) {
            progress.cancel();
        }
    }

    private void initUI() {
        setHorizontalScrollBarEnabled(false);//水平不显示小方块
        setVerticalScrollBarEnabled(false); //垂直不显示小方块
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        initWebViewSettings();
    }

    public void initWebViewSettings() {
        setBackgroundColor(0);
        setWebViewClient(client);
        setWebChromeClient(chromeClient);
        setDownloadListener(downloadListener);
        // getContext() must be an Activity, or this cast throws; the view cannot be built from an
        // application context.
        addJavascriptInterface(new H5JsInterface((Activity) getContext(), this, ENVIRONMENT), "huo");
        setClickable(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        webSetting.setAppCachePath(appCachePath);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // This second call replaces the 8 MB limit set above, so the cache size limit ends up at
        // Long.MAX_VALUE.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // This call also comes after the earlier setSupportMultipleWindows(true), so multiple
        // windows end up disabled.
        webSetting.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= 17) {
            webSetting.setMediaPlaybackRequiresUserGesture(false);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(getContext()).startSync();
        requestFocusFromTouch();


        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(getContext()).startSync();
    }


    private String getDoMain(String url) {
        int startIndex = url.indexOf(".");
        String domain = "";
        if (startIndex >= 0) {
            int end = url.indexOf("/", startIndex);
            if (end < 0) {
                domain = url.substring(startIndex);
            } else {
                domain = url.substring(startIndex, end);
            }
        }
        return domain;
    }

    /**
     * 同步 cookie
     */
    public boolean syncCookie(String url, String cookie) {
        // Below API 21 a CookieSyncManager must exist before CookieManager is used, and sync()
        // pushes the new cookie to storage.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(getContext());
        }
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        instance.setAcceptThirdPartyCookies(this, true);
        // Every stored cookie is removed first, so after this call only the given cookie string is
        // set for the URL.
        instance.removeAllCookie();
        instance.setCookie(url, cookie);// 指定要修改的 cookies
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(getContext()).sync();
        }
        // Success means the cookie can be read back for the same URL.
        String newCookie = instance.getCookie(url);
        return !TextUtils.isEmpty(newCookie);
    }

    /**
     * 清除 cookie
     */
    private void removeCookie() {
        // Removes session cookies and then all cookies. Below API 21 the change is persisted with
        // CookieSyncManager, and from API 21 with flush.
        CookieSyncManager.createInstance(getContext());
        CookieManager instance = CookieManager.getInstance();
        instance.removeSessionCookie(); // 移除 当前 session 的 cookie
        instance.removeAllCookie();// 移除 所有cookie
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

    }

    /**
     * Does not download inside the app; the URL is given to whichever app handles ACTION_VIEW, and
     * if none exists the failure is only logged.
     */
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "open url fail=" + url);
            }
        }
    };
}
