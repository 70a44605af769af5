/*
 * Records uncaught exceptions as JSON records in a private app file and sends them as a report. A
 * single shared instance installs itself as the default uncaught-exception handler in init and
 * keeps the previous handler to chain to. On a crash, when enabled, it reads the stored array,
 * merges the new stack trace into it (counting repeats), rewrites the file, and starts a
 * CrashReportThread that it waits on for up to two seconds. handleEvent offers a second send path.
 * Both send paths take tryLock, which pairs an in-process lock with a file lock, and must call
 * releaseLock afterwards.
 */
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

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read by CrashReportThread and by the crash path; set by init, enable and disable, and null
     * until one of them runs.
     */
    Context appContext;
    /**
     * Captured only on the first init, so a repeated init does not record this instance as the
     * handler to chain to.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private static CrashLogHandler instance = new CrashLogHandler();
    private Lock lock = new ReentrantLock();
    /**
     * Held between a successful tryLock and releaseLock; its channel comes from the output stream
     * opened in tryLock and is closed on release.
     */
    private FileLock fileLock;
    /**
     * Starts from the persisted setting; enable and disable keep this field and the persisted
     * value in step.
     */
    public boolean enabled = true;

    private CrashLogHandler() {
        this.enabled = ClockUtils.isCrashLogEnabled();
    }

    public static CrashLogHandler getInstance() {
        return instance;
    }

    public final void init(Context context) {
        this.appContext = context;
        if (this.defaultHandler == null) {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Writes the persisted setting only when the state actually changes; disable mirrors this.
     */
    public final void enable(Context context) {
        this.appContext = context;
        if (!this.enabled) {
            this.enabled = true;
            ClockUtils.setCrashLogEnabled(true);
        }
    }

    public final void disable(Context context) {
        this.appContext = context;
        if (this.enabled) {
            this.enabled = false;
            ClockUtils.setCrashLogEnabled(false);
        }
    }

    /**
     * Existing records are read before the file is deleted, and the merged array is then written
     * back, so earlier crashes are kept. The join caps the wait for the upload at 2000 ms so the
     * crashing thread still reaches the previous handler; an interrupt only ends the wait early.
     */
    public final void uncaughtException(Thread thread, Throwable error) {
        if (this.enabled) {
            Logger.debug(z[13], z[25]);
            JSONArray crashRecords = readCrashLog(this.appContext);
            JSONArray records = addCrashRecord(this.appContext, crashRecords, error, "");
            deleteCrashLog(this.appContext);
            saveCrashLog(this.appContext, records);

            CrashReportThread crashThread = new CrashReportThread(this);
            crashThread.start();

            try {
                crashThread.join(2000);
            } catch (InterruptedException ex) {
            }
        } else {
            Logger.debug(z[13], z[26]);
        }

        // Skips chaining when the previous handler is this same instance, which would otherwise
        // recurse.
        if (this.defaultHandler != this) {
            this.defaultHandler.uncaughtException(thread, error);
        }

        throw new RuntimeException(error);
    }

    /**
     * The full stack-trace text identifies a record. A matching record gets its count incremented
     * and its time refreshed, and it is moved to the end; for example, a record at index 0 of
     * three with count 2 becomes count 3 at index 2. Otherwise a new record with count 1, time,
     * summary, network name and app version is appended. A JSON or package-lookup failure stops
     * the work and returns the array as built so far.
     */
    private JSONArray addCrashRecord(Context context, JSONArray logs, Throwable error, String threadName) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        String errorLog = sw.toString();
        if (logs == null) {
            logs = new JSONArray();
        }

        try {
            // Stored times are the local clock plus this server offset.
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
                // removeAt builds a copy without the entry, so the following put places it last.
                logs = removeAt(logs, index);
                logs.put(record);
            } else {
                record = new JSONObject();
                record.put(z[4], System.currentTimeMillis() + gap);
                record.put(z[3], errorLog);
                record.put(z[8], summarize(error, threadName));
                record.put(z[2], 1);
                // The network name is read through the context argument even when only appContext
                // is set.
                if (this.appContext != null || context != null) {
                    record.put(z[1], ContextHelper.getNetworkName(context));
                }

                if (this.appContext != null) {
                    PackageInfo pkgInfo = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                    if (pkgInfo != null) {
                        String versionName = pkgInfo.versionName;
                        if (versionName == null) {
                            // A table string replaces a missing versionName so the key is always
                            // written.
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

    /**
     * Joins the thread name and the throwable's toString, then scans the pieces from last to first
     * for one ending in either of two table strings. The first match from the end becomes the
     * summary; with no match the whole joined text is returned.
     */
    private static String summarize(Throwable error, String threadName) {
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

    /**
     * Copies every element except the one at position, so an out-of-range position yields a full
     * copy; a null array gives null.
     */
    private static JSONArray removeAt(JSONArray logs, int position) {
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

    /**
     * Only the one event name from the table triggers a send, and it also needs a context and
     * ClockUtils.canReport(). The file is deleted as soon as sendObject returns, without waiting
     * for a result. The lock is released on every path where tryLock succeeded.
     */
    public static void handleEvent(Context context, String eventName, String data) {
        Logger.debug(z[13], z[15] + eventName + z[11] + data);
        if (StringUtils.isEmpty(eventName)) {
            Logger.debug(z[13], z[12]);
        } else if (eventName.equals(z[14])) {
            CrashLogHandler handler = getInstance();
            if (context == null) {
                Logger.warn(z[13], z[10]);
            } else if (ClockUtils.canReport()) {
                if (handler.tryLock(context)) {
                    JSONObject report = buildReport(context);
                    if (report != null) {
                        StreamUtils.sendObject(context, report);
                        deleteCrashLog(context);
                    }

                    handler.releaseLock();
                } else {
                    Logger.debug(z[13], z[9]);
                }
            }
        } else {
            Logger.warn(z[13], z[16]);
        }

    }

    /**
     * Mode 0 opens the private file for overwrite, so the array replaces earlier content. Write
     * errors are ignored and leave whatever the file then holds.
     */
    private static void saveCrashLog(Context context, JSONArray array) {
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

    /**
     * Releases the file lock and closes its channel before the in-process lock. Only the thread
     * that got true from tryLock may call this, since ReentrantLock.unlock throws for any other
     * thread.
     */
    final void releaseLock() {
        if (this.fileLock != null) {
            try {
                this.fileLock.release();
                this.fileLock.channel().close();
            } catch (IOException ex) {
            }
        }

        this.lock.unlock();
    }

    /**
     * A null context only logs a warning; a missing file is not an error.
     */
    public static void deleteCrashLog(Context context) {
        if (context == null) {
            Logger.warn(z[13], z[24]);
        } else {
            File file = new File(context.getFilesDir(), z[0]);
            if (file.exists()) {
                file.delete();
            }

        }
    }

    /**
     * Wraps the stored array with a time, a type tag, the network name and, when non-empty, the
     * user extension map. It returns null only when no array could be read; an exception while
     * filling in the fields leaves a partly built object.
     */
    public static JSONObject buildReport(Context context) {
        JSONArray crashLog = readCrashLog(context);
        if (crashLog == null) {
            return null;
        } else {
            JSONObject crashRecord = new JSONObject();

            try {
                crashRecord.put(z[23], crashLog);
                crashRecord.put(z[22], ClockUtils.getTime());
                crashRecord.put(z[19], z[14]);
                crashRecord.put(z[21], ContextHelper.getNetworkName(context));
                Map<String, String> userExtension = UserExtension.read(context);
                JSONObject extension = new JSONObject(userExtension);
                if (extension.length() > 0) {
                    crashRecord.put(z[20], extension);
                }
            } catch (Exception ex) {
            }

            return crashRecord;
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks. It returns null when the file is missing, empty or
     * not a valid JSON array.
     */
    private static JSONArray readCrashLog(Context context) {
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

                // Decoding with the platform charset matches the getBytes() call used when saving.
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

    /**
     * The lock works at two levels: ReentrantLock.tryLock keeps threads in this process apart, and
     * FileChannel.tryLock on a separate file keeps other processes out. Neither call blocks. If
     * the file lock fails, the stream is closed and the in-process lock undone, so a false result
     * leaves nothing held.
     */
    final boolean tryLock(Context context) {
        boolean isLockAcquired = false;
        if (context == null) {
            Logger.warn(z[13], z[27]);
            return false;
        } else {
            if (this.lock.tryLock()) {
                try {
                    FileOutputStream fos = context.openFileOutput(z[28], 0);
                    this.fileLock = fos.getChannel().tryLock();
                    if (this.fileLock != null) {
                        isLockAcquired = true;
                    } else {
                        fos.close();
                    }
                } catch (IOException ex) {
                }
                if (!isLockAcquired) {
                    this.lock.unlock();
                }
            }

            return isLockAcquired;
        }
    }

    /**
     * Holds the log tags, messages, file names and JSON keys used above.
     */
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
