// Stands in for the ShareSDK WeChat platform (cn.sharesdk.wechat.friends.Wechat).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.tencent.mm";
    }

    @Override
    protected Throwable clientNotExist() {
        // A plain Throwable, where ShareSDK passes a WechatClientNotExistException.
        return new Throwable("cn.sharesdk.wechat.utils.WechatClientNotExistException");
    }
}
