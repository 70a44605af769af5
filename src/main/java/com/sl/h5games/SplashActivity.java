/*
 * Shows the launch screen, asks for phone-state permission, then posts an app-init request signed
 * with a timestamp and returns the server's answer through setAppInit or tryStart. setAppInit
 * either shows a status hint and closes, or saves the game URL and calls startHome. startHome
 * waits out the splash time before opening GuideActivity or MainActivity. The splash image
 * settings (USE_START, START_SECOND, START_IMG) live in this activity's own preferences, while the
 * game URL is kept through the SP helper. A new splash image is downloaded in the background and
 * only appears on a later launch, because setSplash runs in onCreate before any network call.
 */
package com.sl.h5games;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.sl.h5games.api.ApiService;
import com.sl.h5games.api.Result;
import com.sl.h5games.api.RetrofitManager;
import com.sl.h5games.model.AppInfo;
import com.sl.h5games.model.AppInit;
import com.sl.h5games.util.AppManager;
import com.sl.h5games.util.DeviceUtil;
import com.sl.h5games.util.MD5;
import com.sl.h5games.util.MResource;
import com.sl.h5games.util.SP;
import com.sl.h5games.widget.CustomProgress;
import com.sl.yx.R;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    /**
     * Preference keys in the activity-private store: USE_START is -1 when never set, 0 when there
     * is no custom image, and 1 when the cached image should be used.
     */
    public static final String USE_START = "use_start";
    public static final String START_SECOND = "start_second";
    public static final String VERSION_CODE = "version_code";
    public static final String START_IMG = "start_img";
    ImageView ivSplash;
    private CustomProgress progress;
    private Handler mHandler;
    private SharedPreferences sp;
    private long enterTime;
    private Intent m_pIntant;
    /**
     * Request code that onRequestPermissionsResult matches to find the phone-state request.
     */
    private final int READSTATE = 1111;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // This must run before super.onCreate, because on API 26 the base onCreate rejects a fixed
        // orientation for translucent or floating activities.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            boolean result = fixOrientation();
            Log.i("TAG", "onCreate fixOrientation when Oreo, result = " + result);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_splash);
        ivSplash = (ImageView) findViewById(R.id.img_splash);

        // getPreferences gives a store private to this activity; it is a different store from the
        // SP helper initialised below.
        sp = getPreferences(MODE_PRIVATE);
        // setSplash needs both ivSplash and sp, so it has to come after both are assigned.
        setSplash();
        // enterTime is the reference point for startHome, which subtracts the time already spent
        // here from the configured splash time.
        enterTime = System.currentTimeMillis();
        mHandler = new Handler();
        SP.init(this);
        AppManager.getInstance().addActivity(this);
        initPermission();

    }

    /*Android 8.0（API 26）系统对Activity的方向做了进一步的限制，
    规定透明的Activity（包括但不限于windowIsTranslucent为true等），不能指定方向，
    除非直接fix掉Activity方向为窗口背后的容器方向。*/
    private boolean isTranslucentOrFloating(){
        // Reads the internal Window styleable array and calls the hidden static
        // ActivityInfo.isTranslucentOrFloating on this theme's attributes; any reflection failure
        // leaves the result false.
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window")
                    .get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * Replaces the orientation inside the activity's private mActivityInfo through reflection;
     * returns false if the field can't be read or written.
     */
    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            // SCREEN_ORIENTATION_UNSPECIFIED lets the translucent activity follow the
            // window behind it.
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 26, any orientation request from a translucent or floating activity is dropped, so
     * only the unspecified value set by fixOrientation stays in force.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            Log.i("TAG", "avoid calling setRequestedOrientation when Oreo.");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }



    /**
     * initData runs here only if the permission is already granted; otherwise it waits for
     * onRequestPermissionsResult.
     */
    private void initPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager
                .PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    READSTATE);
        } else {
            initData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == READSTATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initData();
            } else {
                // The app exits whether or not a rationale would be shown, so the splash never
                // goes on without the permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    AppManager.getInstance().exit();
                } else {
                    AppManager.getInstance().exit();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initData() {
        Constant.initDeviceBean(this);
        long stamp = System.currentTimeMillis();
        // Returns the count from before this launch, so the server gets 0 on the first open.
        int openCount = getAndIncrementOpenCount();
        // The sign is the MD5 of the endpoint path followed by the same timestamp sent as
        // "timestamp", so the two values must come from the same stamp.
        String sign = MD5.md5("app/system/appinit.do" + stamp);
        AppInfo info = new AppInfo(stamp, openCount, sign);
        info.setDevice(Constant.deviceBean);
        KLog.i("HS_APPID", Constant.HS_APPID);
        Map<String, Object> map = new HashMap<>();
        map.put("app_id", Constant.HS_APPID);
        map.put("from", info.getFrom());
        map.put("agentgame", info.getAgentgame());
        map.put("timestamp", info.getTimestamp());
        map.put("device_id", info.getDevice_id());
        map.put("userua", info.getUserua());
        map.put("deviceinfo", info.getDeviceinfo());
        map.put("idfv", info.getIdfv());
        map.put("idfa", info.getIdfa());
        map.put("mac", info.getMac());
        map.put("open_cnt", String.valueOf(openCount));
        map.put("sign", info.getSign());
        // The progress dialog is cancelled in both onResponse and onFailure, so it never outlives
        // the request.
        progress = new CustomProgress(this);
        progress.show();

        // Runs asynchronously; the callbacks come back to the main thread, where Toasts and
        // setAppInit can run.
        RetrofitManager.getInstance().createReq(ApiService.class).appInit(map).enqueue(new Callback<Result<AppInit>>() {
            @Override
            public void onResponse(Call<Result<AppInit>> call, Response<Result<AppInit>> response) {
                progress.cancel();
                Result<AppInit> body = response.body();
                // A null body goes to tryStart; a body with null data shows its message, then
                // does the same.
                if (body != null) {
                    if (body.getData() != null) {
                        AppInit appInit = body.getData();
                        if (null != appInit) {
                            setAppInit(appInit);
                        }
                    } else {
                        Toast.makeText(SplashActivity.this, body.getMessage(), Toast.LENGTH_SHORT).show();
                        tryStart();
                    }

                } else {
                    tryStart();
                }
            }

            @Override
            public void onFailure(Call<Result<AppInit>> call, Throwable t) {
                progress.cancel();
                tryStart();
            }
        });
    }

    private void tryStart() {
        // The fixed string is only a key in the SP helper; its value is the game URL saved by an
        // earlier successful setAppInit.
        String url = SP.getString("https://sl1717.com");
        // With no cached URL the activity stays on the splash after the toast and never moves on.
        if (!TextUtils.isEmpty(url)) {
            Log.d("h5app", "use cache" + url);
            startHome();
        } else {
            Log.e("h5app", "tryStart 初始化失败，请重新启动");
            Toast.makeText(this, "初始化失败，请重新启动", Toast.LENGTH_SHORT).show();
        }
    }

    private void setAppInit(final AppInit appInit) {
        // getStatus is used directly as an index into Constant.appStatusHint, so it must lie
        // inside that array's bounds. An empty hint means the app may start, and any other hint is
        // a blocking message.
        String text = Constant.appStatusHint[appInit.getStatus()];
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            // The 2000 ms delay roughly matches Toast.LENGTH_LONG, so the message can be read
            // before the activity closes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        } else {
            // The URL is committed before startHome, so a later launch whose init fails can still
            // start through tryStart.
            SP.putString("https://sl1717.com", appInit.getUrl()).commit();
            startHome();
            // startHome is already scheduled, so the image handling below only affects preferences
            // and the cache file for the next launch.
            if (!TextUtils.isEmpty(appInit.getStart_img()) && appInit.getStart_time() != 0) {
                // If the stored START_IMG matches the new image URL, the cached file is reused:
                // the image is re-enabled and only the seconds are updated, with no download.
                if (appInit.getStart_img().equals(sp.getString(START_IMG, null))) {//如果当前本地启动页跟这次一致则不再更新
                    sp.edit().putInt(USE_START, 1).commit();
                    sp.edit().putInt(START_SECOND, appInit.getStart_time()).commit();
                    return;
                }
                RetrofitManager.getInstance().createReq(ApiService.class).downloadImg(appInit.getStart_img()).enqueue(new
                        retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                if (response.isSuccessful()) {
                                    // Writing the file is blocking I/O, so it runs on an AsyncTask
                                    // instead of the callback thread.
                                    new AsyncTask<Void, Long, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // The preferences change only after a complete write.
                                            // A failed write keeps the old START_IMG, so the next
                                            // init with that URL downloads it again.
                                            boolean success = writeResponseBodyToDisk(response.body());
                                            if (success) {
                                                sp.edit().putInt(USE_START, 1).commit();
                                                sp.edit().putInt(START_SECOND, appInit.getStart_time()).commit();
                                                sp.edit().putString(START_IMG, appInit.getStart_img()).commit();
                                            }
                                            return null;
                                        }
                                    }.execute();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e("h5app", "down img fail", t);
                            }
                        });
            } else {//没有启动页图片或者没有时间
                // USE_START set to 0 makes setSplash leave the layout's own image in place.
                sp.edit().putInt(USE_START, 0).commit();
            }
        }
    }

    /**
     * Example: with USE_START at 1 and no cache file, the bundled splash mipmap is used if
     * MResource finds it (a non-zero id). With USE_START at 0, neither branch runs.
     */
    private void setSplash() {
        int useImgUrl = sp.getInt(USE_START, -1);
        final int res = MResource.getIdByName(this, "R.mipmap.splash");
        if (useImgUrl == -1) {
            if (res != 0) {
                ivSplash.setImageResource(res);
            }
        } else if (useImgUrl == 1) {
            if (getImageUri() != null) {
                ivSplash.setImageURI(getImageUri());
            } else if (res != 0) {
                ivSplash.setImageResource(res);
            }
        }
    }

    /**
     * Copies the body in 2048-byte chunks over the single cache file. Any exception returns false,
     * which may leave a partial file, and errors on close are ignored.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            byte[] buffer = new byte[2048];
            inputStream = body.byteStream();
            File cache = getImgCacheFile();
            outputStream = new FileOutputStream(cache);
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null when no image has been downloaded yet, which makes setSplash fall back to the
     * bundled resource.
     */
    private Uri getImageUri() {
        File cache = getImgCacheFile();
        if (cache.exists()) {
            return Uri.fromFile(cache);
        }
        return null;
    }

    @NonNull
    private File getImgCacheFile() {
        // The name is the MD5 of a constant, so it is the same on every call and each download
        // replaces the previous image.
        String name = MD5.md5("SPLASH_IMG");
        return new File(getCacheDir(), name);
    }

    private void startHome() {
        // Elapsed time is truncated to whole seconds. Example: START_SECOND 3 and 1500 ms spent
        // give (3 - 1) * 1000 = 2000 ms; the default of 2 after 2500 ms gives 0. A negative result
        // is clamped to 0 below.
        int delayMillis = (sp.getInt(START_SECOND, 2) -
                (int) ((System.currentTimeMillis() - enterTime) / 1000)) * 1000;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored code defaults to 0, so a first install (or any version change) goes
                // to GuideActivity, unless the app's version code is itself 0. The current code is
                // saved before the check, so the guide is shown once per version.
                int use_version_code = sp.getInt(VERSION_CODE, 0);
                int current_version_code = DeviceUtil.getAppVersionCode(SplashActivity.this);
                sp.edit().putInt(VERSION_CODE, current_version_code).commit();
                Log.e("123", "run: SplashAcitivity to guid");
                Intent intent = null;
                //判断版本是否有更新
                if (use_version_code != current_version_code) {
                    //更新了跳转的是guidactiivty
                    intent = new Intent(SplashActivity.this, GuideActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, delayMillis < 0 ? 0 : delayMillis);

    }


    /**
     * Read-then-commit: the first call returns 0 and stores 1.
     */
    private int getAndIncrementOpenCount() {
        int openCount = sp.getInt("OPEN_CNT", 0);
        sp.edit().putInt("OPEN_CNT", openCount+1).commit();
        return openCount;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending startHome and finish runnables, so they can't start an activity or
        // finish after this one is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
