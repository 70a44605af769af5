package cn.jiguang.device.info;

import static org.junit.Assert.*;

import android.content.Context;

import cn.jiguang.logging.Logger;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.storage.RecordDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatsTest {

    @Test
    public void saveRecordAndSyncAllEndAtTheDatabaseName() {
        Context ctx = RuntimeEnvironment.getApplication();
        Logger.setDebugMode(true);
        ClockUtils.saveLogin(7L, "pw", "secret", "rid", "key");
        ShadowLog.clear();
        // what ServerSession's login report does: a fast, a medium and a slow login
        StatsCache.saveRecord(ctx, 0, 500, 0);
        StatsCache.saveRecord(ctx, 0, 2000, 0);
        StatsCache.saveRecord(ctx, 0, 5000, 1);
        StatsCache.syncAll(ctx);
        // the database name is "": getDatabasePath("") throws before the table SQL ("") could run,
        // so no record is read, inserted or updated, nothing is uploaded and the table is not recreated
        String failedOpen = null;
        // Builds the expected log text from the same exception "".charAt(0) raises, so it matches
        // whatever message this runtime gives.
        try {
            "".charAt(0);
        } catch (StringIndexOutOfBoundsException x) {
            failedOpen = "[] " + x.getMessage(); // RecordDatabase logs under the hidden tag and text ""
        }
        int failedOpens = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (failedOpen.equals(item.msg)) failedOpens++;
        }
        assertEquals(5, failedOpens); // three saves, the upload and the recreation
        // The database still cannot be opened afterwards.
        assertFalse(RecordDatabase.getInstance(ctx).open(true));
    }
}
