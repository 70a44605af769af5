package com.sl.h5games.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    /**
     * Base address of the app server (ends with "/"). A setting of the app: a placeholder here,
     * pointed elsewhere through the field or the system property "h5games.baseUrl".
     */
    public static String baseUrl = System.getProperty("h5games.baseUrl", "https://appserver.example/");
    private static RetrofitManager instance;
    private Retrofit retrofit;

    /**
     * Lazily created and synchronized, so two threads cannot each build one.
     */
    public static synchronized RetrofitManager getInstance() {
        if (instance == null) {
            instance = new RetrofitManager();
        }
        return instance;
    }

    public synchronized <T> T createReq(Class<T> service) {
        // Rebuilds when baseUrl differs from the one last built with, so a new setting takes
        // effect on the next createReq. Retrofit rejects a baseUrl that does not end in "/".
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            // The Handler is bound to the main looper, so each callback is posted to the UI
            // thread.
            final Handler main = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // callbacks run on the UI thread, where the callers touch views
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            main.post(command);
                        }
                    })
                    .build();
        }
        // A service created before a rebuild keeps the old address.
        return retrofit.create(service);
    }
}
