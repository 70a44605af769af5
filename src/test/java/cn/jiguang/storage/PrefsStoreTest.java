/*
 * Tests the preference store helpers under Robolectric: typed put and get for int, long, String
 * and boolean, and a batch written from an SPBuffer. It also covers null-context calls that log a
 * warning and return the caller's defaults, and the id generator's random first value and its
 * stepping. Keys carry the prefixes t., b. and n., one per group of writes.
 */
package cn.jiguang.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jiguang.android.SPBuffer;
import cn.jiguang.reflect.FieldUtils;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void putAndGetEachTypeAndABuffer() {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefsStore.putInt(ctx, "t.int", 7);
        // 1L << 40 is 1099511627776, beyond the int range, so this checks the long value survives
        // the round trip in full.
        PrefsStore.putLong(ctx, "t.long", 1L << 40);
        PrefsStore.putString(ctx, "t.str", "v");
        PrefsStore.putBoolean(ctx, "t.bool", true);
        // Each SPBuffer put returns the buffer, so the four entries chain into one saveBuffer call
        // and are read back through the single-key getters.
        PrefsStore.saveBuffer(ctx, new SPBuffer().putInt("b.int", 3).putLong("b.long", 4L)
                .putString("b.str", "w").putBoolean("b.bool", true));
        assertEquals(7, PrefsStore.getInt(ctx, "t.int", 0));
        assertEquals(1L << 40, PrefsStore.getLong(ctx, "t.long", 0L));
        assertEquals("v", PrefsStore.getString(ctx, "t.str", null));
        assertTrue(PrefsStore.getBoolean(ctx, "t.bool", false));
        assertEquals(3, PrefsStore.getInt(ctx, "b.int", 0));
        assertEquals(4L, PrefsStore.getLong(ctx, "b.long", 0L));
        assertEquals("w", PrefsStore.getString(ctx, "b.str", null));
        assertTrue(PrefsStore.getBoolean(ctx, "b.bool", false));
    }

    @Test
    public void nullContextLogsAndGivesTheDefault() {
        ShadowLog.clear();
        PrefsStore.putInt(null, "n.int", 1);
        PrefsStore.saveBuffer(null, new SPBuffer().putInt("n.int", 2));
        // With a null context the puts store nothing and each getter returns the default passed
        // in, here 9, 9L, "d" and false.
        assertEquals(9, PrefsStore.getInt(null, "n.int", 9));
        assertEquals(9L, PrefsStore.getLong(null, "n.long", 9L));
        assertEquals("d", PrefsStore.getString(null, "n.str", "d"));
        assertFalse(PrefsStore.getBoolean(null, "n.bool", false));
        // the warning's tag and text are hidden strings: "[" + "" + "] " + ""
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            warned |= item.type == Log.WARN && "[] ".equals(item.msg);
        }
        assertTrue(warned);
        Context ctx = RuntimeEnvironment.getApplication();
        // Reading n.int through a real context gives -1, showing neither null-context write
        // reached the application's preferences.
        assertEquals(-1, PrefsStore.getInt(ctx, "n.int", -1));
    }

    @Test
    public void nextIdStartsRandomThenAdvancesAndPersists() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // a fresh generator on this test's application; its file and key are hidden strings ("")
        FieldUtils.setFieldValue(FieldUtils.getField(PrefsIdGenerator.class, "prefs"), null, null);
        SharedPreferences file = ctx.getSharedPreferences("", Context.MODE_PRIVATE);
        file.edit().remove("").commit();
        PrefsIdGenerator.init(ctx);

        long first = PrefsIdGenerator.nextId();
        // The first id is drawn at random in the range from 0 up to Short.MAX_VALUE and written at
        // once.
        assertTrue(first >= 0 && first < Short.MAX_VALUE);
        assertEquals(first, file.getLong("", -1));
        long second = PrefsIdGenerator.nextId();
        // The next id adds 1 to an even value or 2 to an odd one, modulo 32767: from 10 it gives
        // 11, from 11 it gives 13, and from 32766 it wraps to 0.
        assertEquals((first + (first % 2 == 0 ? 1 : 2)) % Short.MAX_VALUE, second);
        assertEquals(second, file.getLong("", -1));
    }
}
