package cn.jiguang.session.cache;

import static org.junit.Assert.*;

import android.app.Activity;

import cn.jiguang.analytics.store.PreferenceStore;
import cn.jiguang.storage.ClockUtils;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manager is a singleton, so state carries from step to step and from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSessionTest {

    @Test
    public void pagesPauseAndResume() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        PageSessionManager m = PageSessionManager.getInstance();
        ClockUtils.resetRegistration(); // may not report yet: resumes only record
        // Cleared so the refusals can be seen: neither a null context nor a non-Activity context
        // starts a page.
        PageSessionManager.started = false;
        m.onResume(null);
        m.onResume(RuntimeEnvironment.getApplication());
        assertFalse(PageSessionManager.started); // refused

        m.onResume(act);
        // Moved back 1000 ms, so a second resume that reset the start would show up.
        long start = m.startTime -= 1000;
        m.onResume(act); // resumed already: refused, the start stays
        assertEquals(start, m.startTime);
        m.onPause(act);
        // The pause is recorded on the manager's executor, so wait for it before counting.
        drain(m);
        int paused = m.pageTimes.size();
        m.onPause(act); // paused already: nothing more is recorded
        drain(m);
        assertEquals(paused, m.pageTimes.size());
        m.onResume(act, "named");
        m.onPause(act, "named");
        m.onResume(act, "saved");
        m.saveSession(act);
        drain(m);
        int n = m.pageTimes.size();
        // Three records in order: the unnamed page under the Activity's class name, then the two
        // named pages. saveSession records the open page.
        assertEquals(act.getClass().getName(), m.pageTimes.get(n - 3).pageName);
        assertEquals("named", m.pageTimes.get(n - 2).pageName);
        assertEquals("saved", m.pageTimes.get(n - 1).pageName);
        m.onPause(act, "saved");
        drain(m);
        // the pause time is stored; the page times, session length, report id and sign all go under the
        // key "", each put replacing the last (the null sign removes it); the date pattern "" then makes
        // addDateTime throw (caught), and the file "" cannot be written
        assertEquals(m.endTime, PreferenceStore.getInstance().getLong(act, PageSessionManager.strings[8], 0));
        assertEquals(0, m.cachedJson.length());

        ClockUtils.saveLogin(7L, "pw", "secret", "rid", "key");
        // Clearing firstReport makes the 30 s gap since the last pause decide whether to report.
        m.firstReport = false;
        m.startTime = m.endTime + 1000;
        // within 30 s: no report; the sign is read as a String under "", which holds the pause time
        try {
            new ResumeTask(m, act).run();
            fail();
        } catch (ClassCastException expected) {
        }
        assertFalse(m.shouldReport);
        m.startTime = m.endTime + 31000;
        // after 30 s the session is reported; building it, the date pattern "" leaves one part to split
        try {
            new ResumeTask(m, act).run();
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertTrue(m.shouldReport);
    }

    /**
     * Waits up to 5 s for an empty task on the manager's executor. A timeout fails the test.
     */
    private static void drain(PageSessionManager m) throws Exception {
        // The executor field is private, so it is reached by reflection.
        Field f = PageSessionManager.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(m)).submit(new Runnable() {
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
    }
}
