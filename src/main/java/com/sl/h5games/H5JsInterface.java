/*
 * Exposes native Android features to the page shown in a Tencent X5 WebView: every method marked
 * @JavascriptInterface can be called from JavaScript, and any return value goes straight back to
 * the script. Work that touches the activity, the WebView or toasts is posted to mHandler, so it
 * runs on the thread that built this object; plain getters answer on the calling thread.
 * Third-party login runs from loginByThird through ThirdLoginUtil and reports back by loading
 * javascript: URLs into mWebView. Values stored by saveData or saveContent are Des3-encoded, and
 * getData or getContent decode them.
 */
package com.sl.h5games;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.google.gson.Gson;
import com.sl.h5games.sharesdk.ThirdLoginUtil;
import com.sl.h5games.util.AppManager;
import com.sl.h5games.util.Des3;
import com.sl.h5games.util.SP;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class H5JsInterface {

    /**
     * Reported to the page unchanged by getJsSdkVersion.
     */
    public static final String VERSION_NAME = "1.0";
    private static final String TAG = "H5JsInterface";
    private Activity activity;
    private WebView mWebView;
    /**
     * Opaque string supplied by the creator and returned as is by getEnvironment.
     */
    private String environment;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this object must
     * be built on a looper thread, normally the main thread, or the constructor throws.
     */
    private Handler mHandler = new Handler();

    public H5JsInterface(Activity activity, WebView mWebView,String environment) {
        this.activity = activity;
        this.mWebView = mWebView;
        this.environment = environment;
    }

    /*
    * 第三方登陆
    * */
    @JavascriptInterface()
    public void loginByThird(int type, String appId, String appSecret, String redirectUrl) {
        Log.e(TAG, "loginByThird: type "+type+"id "+appId );
        // ShareSDK is initialised on every call. Platform credentials are registered only when
        // both appId and appSecret are non-empty; otherwise the login runs without registering
        // them again.
        ShareSDK.initSDK(activity, "YOUR_SHARESDK_APP_KEY");
        if ( !TextUtils.isEmpty(appId) &&  !TextUtils.isEmpty(appSecret)){
            // type selects the platform: 2 goes to initQQ, 3 to initWx, and 4 to initXinNan, which
            // also takes redirectUrl. Any other value registers nothing but is still passed to
            // loginByThird below.
            switch (type) {
                case 2:
                    ThirdLoginUtil.initQQ(appId, appSecret);
                    break;
                case 3:
                    ThirdLoginUtil.initWx(appId, appSecret);
                    break;
                case 4:
                    ThirdLoginUtil.initXinNan(appId, appSecret, redirectUrl);
                    break;
            }
        }
        // The login is started on mHandler's thread, not on the bridge thread that called this
        // method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ThirdLoginUtil.loginByThird(type, new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
                        // Only an ACTION_USER_INFOR result counts as success. Any other completed
                        // action shows the login-failed toast instead.
                        if (action == Platform.ACTION_USER_INFOR) {
                            final String userId = plat.getDb().getUserId();
                            final String token = plat.getDb().getToken();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Two callbacks are sent for each success: first the older one
                                    // with separate quoted arguments, then the _v1 one with a
                                    // single JSON string. For example, type 3, user u1 and token
                                    // t1 give javascript:app_login_callback(3,'u1','t1').
                                    String callback = "javascript:app_login_callback(" + type + ",'" + userId + "','" + token + "')";
                                    mWebView.loadUrl(callback);

                                    Map<String, Object> map = new HashMap<>();
                                    map.put("type", type);
                                    map.put("openid", userId);
                                    map.put("token", token);
                                    // appid is taken from the platform's AppId device-info entry.
                                    map.put("appid",plat.getDevinfo("AppId"));
                                    // The Gson output, such as
                                    // {"type":3,"openid":"u1","token":"t1","appid":...}, is
                                    // wrapped in single quotes so the page receives it as one
                                    // string argument.
                                    callback = "javascript:app_login_callback_v1('" + new Gson().toJson(map) + "')";
                                    mWebView.loadUrl(callback);
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "登陆失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }

                    @Override
                    public void onError(Platform platform, int action, Throwable throwable) {
                        // The default text is the login-failed message. It changes to the
                        // WeChat-not-installed message only when the action is ACTION_USER_INFOR,
                        // the platform is Wechat and the throwable's message names
                        // WechatClientNotExistException.
                        String info = "登陆失败";
                        if (action == Platform.ACTION_USER_INFOR) {
                            if (platform.getName().equals(Wechat.NAME) && "cn.sharesdk.wechat.utils.WechatClientNotExistException".equals(throwable.getMessage())) {
                                info = "尚未安装微信";
                                Log.e(TAG, "尚未安装微信");
                            } else {
                                Log.e(TAG, "登录失败了：" + throwable);
                            }
                        }
                        throwable.printStackTrace();
                        final String finalInfo = info;
                        // Posting means the toast is created on mHandler's thread, whatever thread
                        // ShareSDK calls back on.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, finalInfo, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                        // Cancelling only logs. The page gets no callback at all.
                        if (action == Platform.ACTION_USER_INFOR) {
                            Log.e(TAG, "用户取消了登录");
                        }

                    }
                });
            }
        });

    }

    @JavascriptInterface
    public void saveData(final String key, final String value) {

        // The write is posted, so a getData issued right after saveData can run before it and
        // still see the old value.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Des3.encode is applied before putString, so reads must go through Des3.decode.
                SP.putString(key, Des3.encode(value)).commit();
            }
        });
    }

    @JavascriptInterface
    public String getData(String key) {

        // TextUtils.isEmpty treats both null and "" as missing and returns "" without decoding.
        if (TextUtils.isEmpty(SP.getString(key))) {
            return "";
        }

        return Des3.decode(SP.getString(key));
    }

    @JavascriptInterface
    public void exitGame() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // MainActivity registers itself with AppManager in onCreate, so it is among the
                // activities this exit can reach.
                AppManager.getInstance().exit();
            }
        });

    }

    @JavascriptInterface
    public void getDeviceInfo() {

    }

    @JavascriptInterface
    public String getSysName() {
        return "android";
    }

    @JavascriptInterface
    public String getJsSdkVersion() {
        return VERSION_NAME;
    }

    @JavascriptInterface
    public String getScreenOrientation() {
        // Returns "1" only for ORIENTATION_PORTRAIT; landscape and undefined both give "0".
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "0";
    }

    @JavascriptInterface
    public void closeWeb() {
        Log.e("huosdk", "closeWeb");
        // closeWeb and closeUI both finish only this activity, unlike exitGame, which goes through
        // AppManager.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void outWeb(final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // data is JSON such as {"url":"..."}. A missing url field becomes "" via
                    // optString, and malformed JSON is caught and printed.
                    JSONObject object = new JSONObject(data);
                    String urls = object.optString("url");
                    Uri uri = Uri.parse(urls);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // ACTION_VIEW is started only when some installed activity can handle it;
                    // otherwise the call only logs.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Log.e("h5app", "not exists");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @JavascriptInterface
    public void setScreenOrientation(final String data) {

        try {
            // Without a WebView the request is dropped silently.
            if (mWebView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(data);

                            // An orientation of 1 requests portrait. Any other value requests
                            // landscape, including a missing field, which optInt reads as 0.
                            activity.setRequestedOrientation(
                                    object.optInt("orientation") == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        } catch (final Exception e) {
            e.printStackTrace();

        }


    }

    @JavascriptInterface
    public void copyString(final String data) {

        try {
            // Not posted, so this runs on the calling thread. For example, {"content":"abc"} puts
            // abc on the clipboard with the label text.
            JSONObject object = new JSONObject(data);
            String content = object.optString("content");

            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("text", content));// 强制使设置好的text字符串成为当前内存数据

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void closeUI() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public int isInstallApplication(String data) {
        // Returns 1 if the JSON packageName is installed and 0 if not. It returns -1 when the JSON
        // cannot be parsed or the package list is empty.
        try {
            JSONObject object = new JSONObject(data);
            String packagename = object.optString("packageName");
            return isInstallApplication(activity, packagename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;

    }


    /**
     * Scans every installed package linearly and compares names exactly; flags 0 asks for no extra
     * PackageInfo fields. Returns -1 for a null or empty list, 1 on the first match and 0
     * otherwise. This overload carries no bridge annotation, so the page cannot call it directly.
     */
    public static int isInstallApplication(Context context, String packagename) {
        //判断应用是否安装

        List<PackageInfo> packageInfos = context.getPackageManager()
                .getInstalledPackages(0);

        if (packageInfos == null || packageInfos.size() == 0) {
            return -1;
        }

        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                if (packName.equals(packagename)) {
                    return 1;
                }

            }
        }
        return 0;
    }


    @JavascriptInterface
    public void showHint(final String data) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(data);
                    // A missing hint field shows an empty toast.
                    String content = object.optString("hint");
                    Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @JavascriptInterface
    public void saveContent(final String data) {
        try {
            // JSON form of saveData, e.g. {"key":"k","value":"v"}. Parsing happens on the calling
            // thread so a JSONException is caught here, and only the write is posted.
            JSONObject object = new JSONObject(data);
            final String key = object.optString("key");
            final String value = object.optString("value");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SP.putString(key, Des3.encode(value)).commit();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @JavascriptInterface
    public String getContent(final String data) {

        try {
            JSONObject object = new JSONObject(data);
            String key = object.optString("key");
            // Returns whatever Des3.decode gives for the stored value of the key field. A
            // JSONException makes the method return "".
            return Des3.decode(SP.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    @JavascriptInterface
    public String getEnvironment() {
        return environment;
    }

    @JavascriptInterface
    public String getAndroid() {
        try {
            // Each device getter in this group catches any exception and returns "" instead, so
            // the script always gets a string back.
            return DeviceUtils.getAndroidID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public String getDeviceId() {
        try {
            return PhoneUtils.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public
    String getIMEI() {
        try {
            return PhoneUtils.getIMEI();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public
    String getMEID() {
        try {
            return PhoneUtils.getMEID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public
    String getMac() {
        try {
            return DeviceUtils.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public
    String isSupportMethod(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String methodName = object.optString("methodName");

            // Looked up without calling it: a bridge method of that name, whatever its arguments.
            for (Method method : getClass().getMethods()) {
                // For example, {"methodName":"isInstallApplication"} yields "1" because the JSON
                // overload is annotated. Bad JSON or no match gives "0".
                if (method.getName().equals(methodName) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return "1";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @JavascriptInterface
    public
    String getMobile() {
        try {
            TelephonyManager tm = (TelephonyManager)
                    activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The line number comes from TelephonyManager; any exception makes the method return
            // "".
            return tm.getLine1Number();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @JavascriptInterface
    public
    String getPackname() {
        try {
            return activity.getApplication().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @JavascriptInterface
    public
    String getModel() {
        return DeviceUtils.getModel();
    }

    @JavascriptInterface
    public
    String getManufacturer() {
        return DeviceUtils.getManufacturer();
    }

    @JavascriptInterface
    public
    String getDeviceName() {
        // Returns the same value as getModel.
        return DeviceUtils.getModel();
    }

    @JavascriptInterface
    public
    String getNetworkType() {
        // Returns the enum constant's name, not a display label.
        return NetworkUtils.getNetworkType().name();
    }

    @JavascriptInterface
    public
    String getSysVersion() {

        return DeviceUtils.getSDKVersionName();
    }


    @JavascriptInterface
    public
    void openApp(String packageName) {
        try {
            // Unlike most calls here, packageName is a plain string, not JSON.
            // getLaunchIntentForPackage returns null for a package with no launch entry; the
            // putExtra call then throws, the exception is caught, and nothing opens. The launched
            // app receives an int extra type set to 1.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.putExtra("type", 1);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
