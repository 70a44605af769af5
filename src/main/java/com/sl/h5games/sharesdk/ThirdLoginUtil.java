/*
 * Registers each sign-in platform's credentials with ShareSDK under that platform's name. It then
 * starts a sign-in by requesting the chosen platform's user profile, and the outcome is reported
 * to the given listener. The init call for a platform sets the info its later sign-in uses.
 */
package com.sl.h5games.sharesdk;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

/** Configures the sign-in platforms and signs in through one (2 QQ, 3 WeChat, 4 Weibo). */
public class ThirdLoginUtil {

    public static void initQQ(String appId, String appKey) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("AppId", appId);
        info.put("AppKey", appKey);
        // QQ takes AppId and AppKey, while WeChat below takes AppSecret in place of AppKey and
        // Weibo adds a RedirectUrl.
        ShareSDK.setPlatformDevInfo(QQ.NAME, info);
    }

    public static void initWx(String appId, String appSecret) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("AppId", appId);
        info.put("AppSecret", appSecret);
        ShareSDK.setPlatformDevInfo(Wechat.NAME, info);
    }

    public static void initXinNan(String appKey, String appSecret, String redirectUrl) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("AppKey", appKey);
        info.put("AppSecret", appSecret);
        info.put("RedirectUrl", redirectUrl);
        ShareSDK.setPlatformDevInfo(SinaWeibo.NAME, info);
    }

    public static void loginByThird(int type, PlatformActionListener listener) {
        String name;
        switch (type) {
            case 2:
                name = QQ.NAME;
                break;
            case 3:
                name = Wechat.NAME;
                break;
            case 4:
                name = SinaWeibo.NAME;
                break;
            default:
                // Any other type returns before a platform is fetched, so the listener is never
                // set or called.
                return;
        }
        Platform platform = ShareSDK.getPlatform(name);
        platform.setPlatformActionListener(listener);
        // Passing null asks for the signed-in user's own profile rather than another account's.
        platform.showUser(null);
    }
}
