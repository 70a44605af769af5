package cn.jiguang.a.a.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.connect.StreamUtils;
import cn.jiguang.device.ContextHelper;
import cn.jiguang.device.StringUtils;
import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class e implements Thread.UncaughtExceptionHandler {
    Context f;
    private Thread.UncaughtExceptionHandler e = null;
    private static e b_3 = new e();
    private Lock c = new ReentrantLock();
    private FileLock d_2;
    public boolean a_3 = true;

    private e() {
        this.a_3 = ClockUtils.isCrashLogEnabled();
    }

    public static e a() {
        return b_3;
    }

    public final void a(Context context) {
        this.f = context;
        if (this.e == null) {
            this.e = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public final void b(Context context) {
        this.f = context;
        if (!this.a_3) {
            this.a_3 = true;
            ClockUtils.setCrashLogEnabled(true);
        }
    }

    public final void c(Context context) {
        this.f = context;
        if (this.a_3) {
            this.a_3 = false;
            ClockUtils.setCrashLogEnabled(false);
        }
    }

    public final void uncaughtException(Thread thread, Throwable error) {
        if (this.a_3) {
            Logger.debug(z[13], z[25]);
            JSONArray crashRecords = f(this.f);
            JSONArray records = a(this.f, crashRecords, error, "");
            d(this.f);
            a(this.f, records);

            f crashThread = new f(this);
            crashThread.start();

            try {
                crashThread.join(2000);
            } catch (InterruptedException ex) {
            }
        } else {
            Logger.debug(z[13], z[26]);
        }

        if (this.e != this) {
            this.e.uncaughtException(thread, error);
        }

        throw new RuntimeException(error);
    }

    private JSONArray a(Context context, JSONArray logs, Throwable error, String threadName) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        String errorLog = sw.toString();
        if (logs == null) {
            logs = new JSONArray();
        }

        try {
            long gap = ClockUtils.getServerTimeOffset();
            int counter = 0;
            JSONObject record = null;
            int index = 0;

            while (index < logs.length()) {
                JSONObject r = logs.optJSONObject(index);
                if (r != null && errorLog.equals(r.getString(z[3]))) {
                    counter = r.getInt(z[2]);
                    counter += 1;
                    r.put(z[2], counter);
                    r.put(z[4], System.currentTimeMillis() + gap);
                    record = r;
                    break;
                }

                ++index;
            }

            if (record != null) {
                logs = a(logs, index);
                logs.put(record);
            } else {
                record = new JSONObject();
                record.put(z[4], System.currentTimeMillis() + gap);
                record.put(z[3], errorLog);
                record.put(z[8], a(error, threadName));
                record.put(z[2], 1);
                if (this.f != null || context != null) {
                    record.put(z[1], ContextHelper.getNetworkName(context));
                }

                if (this.f != null) {
                    PackageInfo pkgInfo = this.f.getPackageManager().getPackageInfo(this.f.getPackageName(), PackageManager.GET_ACTIVITIES);
                    if (pkgInfo != null) {
                        String versionName = pkgInfo.versionName;
                        if (versionName == null) {
                            versionName = z[7];
                        }

                        String versionCode = pkgInfo.versionCode + "";
                        record.put(z[6], versionName);
                        record.put(z[5], versionCode);
                    }
                }

                logs.put(record);
            }
        } catch (JSONException e) {
        } catch (PackageManager.NameNotFoundException e) {
        }
        return logs;
    }

    private static String a(Throwable error, String threadName) {
        String errorSummary = threadName + error.toString();

        try {
            String[] array = errorSummary.split("");
            if (array.length > 1) {
                for (int i = array.length - 1; i >= 0; --i) {
                    if (array[i].endsWith(z[17]) || array[i].endsWith(z[18])) {
                        errorSummary = array[i];
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (PatternSyntaxException p) {
        }

        return errorSummary;
    }

    private static JSONArray a(JSONArray logs, int position) {
        if (logs == null) {
            return null;
        } else {
            JSONArray newLogs = new JSONArray();

            for (int i = 0; i < logs.length(); ++i) {
                if (i != position) {
                    try {
                        newLogs.put(logs.get(i));
                    } catch (JSONException ex) {
                    }
                }
            }

            return newLogs;
        }
    }

    public static void a(Context context, String eventName, String data) {
        Logger.debug(z[13], z[15] + eventName + z[11] + data);
        if (StringUtils.isEmpty(eventName)) {
            Logger.debug(z[13], z[12]);
        } else if (eventName.equals(z[14])) {
            e instance = a();
            if (context == null) {
                Logger.warn(z[13], z[10]);
            } else if (ClockUtils.canReport()) {
                if (instance.g(context)) {
                    JSONObject report = e(context);
                    if (report != null) {
                        StreamUtils.sendObject(context, report);
                        d(context);
                    }

                    instance.b();
                } else {
                    Logger.debug(z[13], z[9]);
                }
            }
        } else {
            Logger.warn(z[13], z[16]);
        }

    }

    private static void a(Context context, JSONArray array) {
        String record = array.toString();
        if (record != null && record.length() > 0 && context != null) {
            FileOutputStream fos = null;

            try {
                fos = context.openFileOutput(z[0], 0);
                fos.write(record.getBytes());
                fos.flush();
            } catch (IOException ex) {
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                }
            }

        }
    }

    final void b() {
        if (this.d_2 != null) {
            try {
                this.d_2.release();
                this.d_2.channel().close();
            } catch (IOException ex) {
            }
        }

        this.c.unlock();
    }

    public static void d(Context context) {
        if (context == null) {
            Logger.warn(z[13], z[24]);
        } else {
            File file = new File(context.getFilesDir(), z[0]);
            if (file.exists()) {
                file.delete();
            }

        }
    }

    public static JSONObject e(Context context) {
        JSONArray crashLog = f(context);
        if (crashLog == null) {
            return null;
        } else {
            JSONObject crashRecord = new JSONObject();

            try {
                crashRecord.put(z[23], crashLog);
                crashRecord.put(z[22], ClockUtils.getTime());
                crashRecord.put(z[19], z[14]);
                crashRecord.put(z[21], ContextHelper.getNetworkName(context));
                Map<String, String> userExtension = b.a(context);
                JSONObject extension = new JSONObject(userExtension);
                if (extension.length() > 0) {
                    crashRecord.put(z[20], extension);
                }
            } catch (Exception ex) {
            }

            return crashRecord;
        }
    }

    private static JSONArray f(Context context) {
        File file = new File(context.getFilesDir(), z[0]);
        if (file.exists()) {
            FileInputStream fis = null;
            JSONArray lastErrors = null;

            try {
                fis = context.openFileInput(z[0]);
                byte[] buffer = new byte[1024];
                int len = 0;
                ByteArrayOutputStream sb = new ByteArrayOutputStream();

                while ((len = fis.read(buffer)) != -1) {
                    sb.write(buffer, 0, len);
                }

                if (sb.toString().length() > 0) {
                    lastErrors = new JSONArray(sb.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }

            return lastErrors;
        } else {
            return null;
        }
    }

    final boolean g(Context context) {
        boolean isLockAquired = false;
        if (context == null) {
            Logger.warn(z[13], z[27]);
            return false;
        } else {
            if (this.c.tryLock()) {
                try {
                    FileOutputStream fos = context.openFileOutput(z[28], 0);
                    this.d_2 = fos.getChannel().tryLock();
                    if (this.d_2 != null) {
                        isLockAquired = true;
                    } else {
                        fos.close();
                    }
                } catch (IOException ex) {
                }
                if (!isLockAquired) {
                    this.c.unlock();
                }
            }

            return isLockAquired;
        }
    }

    private static final String[] z;

    // XOR-decodes the string table with a five-character rolling key
    static {
        String[] encoded = new String[]{
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", ""
        };
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int k = j % 5;
                chars[j] = (char) (chars[j] ^ (k == 0 ? 13 : k == 1 ? 115 : k == 2 ? 37 : k == 3 ? 122 : 75));
            }
            encoded[i] = new String(chars).intern();
        }
        z = encoded;
    }
}
