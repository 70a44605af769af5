/*
 * Sets up process-wide state when the app starts. It keeps a static reference for getInstance,
 * turns the encrypted channel string into Constant.HS_SUB_AGENT, starts JPush and initialises the
 * X5 engine. If the channel lookup or decryption throws, HS_SUB_AGENT keeps its previous value and
 * startup continues.
 */
package com.sl.h5games;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.sl.h5games.util.ChannelNewUtil;
import com.sl.h5games.util.RSAUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class HuoApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static HuoApplication application = null;

    public static HuoApplication getInstance() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        try {
            String encryptedChannel = ChannelNewUtil.getChannel(application);
            // Both getBytes here and new String below use the platform default charset.
            byte[] channel = RSAUtils.decryptByPublicKey(encryptedChannel.getBytes(), Constant.RSA_PUBLIC_KEY);
            Constant.HS_SUB_AGENT = new String(channel);

        } catch (Exception e) {
            e.printStackTrace();
        }
        initJPush();

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                Log.e("app", "onViewInitFinished is " + b);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };

        // X5 内核下载与安装进度日志
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Log.d("app", "onDownloadFinish " + i);
            }

            @Override
            public void onInstallFinish(int i) {
                Log.d("app", "onInstallFinish " + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.d("app", "onDownloadProgress " + i);
            }
        });

        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    //极光推送
    private void initJPush() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }

}
