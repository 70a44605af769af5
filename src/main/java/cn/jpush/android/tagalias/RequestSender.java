package cn.jpush.android.tagalias;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jpush.android.api.ResultCodes;
import cn.jpush.android.service.CallbackRegistry;
import cn.jpush.protocol.PushRequest;

/**
 * Sends tag/alias requests over the connection; a request without answer in time reports
 * TIMEOUT to the callback of its rid.
 */
public final class RequestSender {
    private static RequestSender instance;
    private Context context;

    private RequestSender() {
    }

    /**
     * One shared sender; each call rebinds it to the caller's application context, and sends use
     * the last one bound.
     */
    public static synchronized RequestSender getInstance(Context context) {
        if (instance == null) {
            instance = new RequestSender();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void send(PushRequest request, int timeoutMs) {
        JCoreInterface.sendRequestData(context, SdkType.JPUSH.name(), timeoutMs, request.toPacket());
    }

    /**
     * Goes through CallbackRegistry, so a result arriving after the timeout finds no callback.
     */
    public void onTimeout(long rid) {
        CallbackRegistry.getInstance().onResult(rid, ResultCodes.TIMEOUT);
    }
}
