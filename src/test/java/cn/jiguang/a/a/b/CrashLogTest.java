package cn.jiguang.a.a.b;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import cn.jiguang.storage.ClockUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Throwable passedOn;

    /**
     * Passes only if the handler rethrows the error wrapped in a RuntimeException and also hands
     * it to the previous handler.
     */
    private void crash(CrashLogHandler handler, Throwable error) {
        passedOn = null;
        try {
            handler.uncaughtException(Thread.currentThread(), error);
            fail();
        } catch (RuntimeException rethrown) {
            assertSame(error, rethrown.getCause());
        }
        assertSame(error, passedOn); // the handler that was there before still runs
    }

    private static Field field(String name) throws Exception {
        Field f = CrashLogHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void uncaughtExceptionWithTheLogOnAndOff() throws Exception {
        CrashLogHandler handler = CrashLogHandler.getInstance();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler()); // installed by JPushInterface.init
        // Saved so the last line can put the real previous handler back for other tests.
        Object before = field("defaultHandler").get(handler);
        field("defaultHandler").set(handler, new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable x) {
                passedOn = x;
            }
        });
        // A fresh lock lets the test see whether an upload thread still holds it afterwards.
        ReentrantLock lock = new ReentrantLock();
        field("lock").set(handler, lock);

        // While disabled, the crash is still passed on, but no upload starts.
        handler.disable(ctx);
        assertFalse(handler.enabled);
        assertFalse(ClockUtils.isCrashLogEnabled());
        crash(handler, new IllegalStateException("off"));
        assertFalse(lock.isLocked()); // no upload thread

        handler.enable(ctx);
        assertTrue(handler.enabled);
        assertTrue(ClockUtils.isCrashLogEnabled());
        crash(handler, new IllegalStateException("on"));
        // the crash file is named "" (File(filesDir, "") is the files dir): reading it fails and
        // openFileOutput("") fails, so nothing is saved and there is no report for the upload thread to upload
        assertNull(CrashLogHandler.buildReport(ctx));
        // the upload thread took the lock, then could not lock the file "" either: it let the lock go
        assertFalse(lock.isLocked());
        // where the lock file opens, the upload thread locks it and, done, closes it with the lock
        final FileOutputStream[] opened = new FileOutputStream[1];
        // Gives openFileOutput a real file, so the upload thread can open and lock it.
        handler.enable(new ContextWrapper(ctx) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return opened[0] = new FileOutputStream(new File(ctx.getCacheDir(), "lock"));
            }
        });
        crash(handler, new IllegalStateException("lockable"));
        assertFalse(lock.isLocked());
        assertFalse(opened[0].getChannel().isOpen());

        // the record: every field goes under "", so it keeps only the last one, the version code
        Method build = CrashLogHandler.class.getDeclaredMethod("addCrashRecord", Context.class, JSONArray.class, Throwable.class, String.class);
        build.setAccessible(true);
        Throwable error = new IllegalStateException("x");
        // A null list makes a new array holding the one record.
        JSONArray built = (JSONArray) build.invoke(handler, ctx, null, error, "");
        assertEquals(1, built.getJSONObject(0).length());
        assertEquals("1", built.getJSONObject(0).getString(""));
        // a repeat is found by its stack trace under "", but the count under "" is that text: unchanged
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        JSONArray logs = new JSONArray().put(new JSONObject().put("", trace.toString()));
        assertSame(logs, build.invoke(handler, ctx, logs, error, ""));
        assertEquals(trace.toString(), logs.getJSONObject(0).getString(""));

        // an upload result of 0 deletes the crash file: File(filesDir, ""), the files dir when empty
        File files = ctx.getFilesDir();
        // Emptied first, because deleting a directory works only when it is empty.
        for (File f : files.listFiles()) f.delete();
        // A non-zero result keeps the file.
        new CrashReportThread(handler).onResult(-1);
        assertTrue(files.exists());
        new CrashReportThread(handler).onResult(0);
        assertFalse(files.exists());

        CrashLogHandler.handleEvent(ctx, "", "data"); // an empty event name is only logged
        CrashLogHandler.handleEvent(ctx, "event", "data"); // any other name is not the hidden "": only logged too
        assertFalse(files.exists());
        // Restores the handler saved at the start.
        field("defaultHandler").set(handler, before);
    }
}
