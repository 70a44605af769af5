package cn.jiguang.connect;

import android.content.Context;

import org.json.JSONArray;

// runs on StreamUtils' executor: adds the reports to the cache and sends what is cached
final class SendTask implements Runnable {
    private final Context context;
    private final JSONArray reports;
    private final String sdkType;

    SendTask(Context context, JSONArray reports, String sdkType) {
        this.context = context;
        this.reports = reports;
        this.sdkType = sdkType;
    }

    @Override
    public void run() {
        StreamUtils.sendCached(context, reports, sdkType);
    }
}
