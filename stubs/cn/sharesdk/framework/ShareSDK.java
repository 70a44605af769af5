// Stands in for the ShareSDK sign-in framework's entry point (cn.sharesdk.framework.ShareSDK):
// platform configuration and lookup, plus setAccount, where a run or test sets the account that
// is signed in on a platform's client app.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static Context context;
    private static final Map<String, HashMap<String, Object>> devInfo = new HashMap<>();
    private static final Map<String, String[]> accounts = new HashMap<>();

    /**
     * The app key is ignored here, whereas ShareSDK itself uses it to identify the app.
     */
    public static void initSDK(Context ctx, String appKey) {
        context = ctx.getApplicationContext();
    }

    public static void setPlatformDevInfo(String name, HashMap<String, Object> info) {
        devInfo.put(name, info);
    }

    public static Platform getPlatform(String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ();
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat();
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        }
        return null;
    }

    /** Sets (or with null clears) the account signed in on the platform's client app. */
    public static void setAccount(String name, String userId, String token) {
        if (userId == null) {
            accounts.remove(name);
        } else {
            accounts.put(name, new String[]{userId, token});
        }
    }

    static HashMap<String, Object> getDevInfo(String name) {
        return devInfo.get(name);
    }

    static String[] getAccount(String name) {
        return accounts.get(name);
    }

    static Context getContext() {
        return context;
    }
}
