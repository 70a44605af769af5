/*
 * Keeps per-key request statistics in a local record database and reports them as one JSON object.
 * saveRecord folds one request's duration and failure count into a record keyed by app key, type,
 * uid and local IPv4 address, either adding to an existing row or inserting a new one. syncAll
 * first builds and sends the report through uploadPending, then calls trimCache on the same
 * database. The three database methods are static synchronized, so within one process they share
 * the class lock and never run at the same time.
 */
package cn.jiguang.device.info;

import android.content.Context;
import android.database.Cursor;

import cn.jiguang.connect.StreamUtils;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.storage.Record;
import cn.jiguang.storage.RecordDatabase;
import cn.jiguang.logging.Logger;
import cn.jiguang.device.ContextHelper;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsCache {
    /**
     * Twenty-nine strings: 0 to 8 are record JSON keys, 16 is the log tag, 9 to 15, 17, 18 and 22
     * are log text, 23 is a date pattern, 25 a constant report value, and 19 to 21, 24 and 26 to
     * 28 are report keys.
     */
    private static final String[] strings;

    static {
        // One pass of the outer loop fills one array slot: the current source string becomes a
        // char array, each character is XORed with one of five keys chosen by its index modulo 5,
        // and the result is interned and stored. Index 7, for example, uses the same key as index
        // 2.
        String[] arr = new String[29];
        String acc = "";
        int state = -1;
        int idx = 0;
        outer:
        while (true) {
            char[] data = acc.toCharArray();
            int len = data.length;
            int i = 0;
            boolean flag = false;
            while (true) {
                if (flag) {
                    // Transforms one character and returns to the bounds check; j carries the
                    // index forward so the key cycle keeps counting across the array.
                    int j = i;
                    while (true) {
                        char c = data[i];
                        int key;
                        switch (j % 5) {
                            case 0:
                                key = ';';
                                break;
                            case 1:
                                key = '4';
                                break;
                            case 2:
                                key = 23;
                                break;
                            case 3:
                                key = 31;
                                break;
                            default:
                                key = 'G';
                        }
                        data[i] = (char) (c ^ key);
                        j++;
                        if (len != 0) break;
                        i = len;
                    }
                    i = j;
                    flag = false;
                } else {
                    // Reaching the end of the array completes one string, and the state switch
                    // then stores it and picks the next slot.
                    if (len <= i) {
                        String s = new String(data);
                        String interned = s.intern();
                        // state -1 falls to default and stores slot 0; each of states 0 to 26
                        // stores slot state+1 and advances; state 27 stores slot 28, publishes the
                        // array and exits. Adding a string means adding a state and enlarging the
                        // array together.
                        switch (state) {
                            case 0: {
                                arr[idx] = interned;
                                state = 1;
                                acc = "";
                                idx = 2;
                                break;
                            }
                            case 1: {
                                arr[idx] = interned;
                                state = 2;
                                acc = "";
                                idx = 3;
                                break;
                            }
                            case 2: {
                                arr[idx] = interned;
                                state = 3;
                                acc = "";
                                idx = 4;
                                break;
                            }
                            case 3: {
                                arr[idx] = interned;
                                state = 4;
                                acc = "";
                                idx = 5;
                                break;
                            }
                            case 4: {
                                arr[idx] = interned;
                                state = 5;
                                acc = "";
                                idx = 6;
                                break;
                            }
                            case 5: {
                                arr[idx] = interned;
                                state = 6;
                                acc = "";
                                idx = 7;
                                break;
                            }
                            case 6: {
                                arr[idx] = interned;
                                state = 7;
                                acc = "";
                                idx = 8;
                                break;
                            }
                            case 7: {
                                arr[idx] = interned;
                                state = 8;
                                acc = "";
                                idx = 9;
                                break;
                            }
                            case 8: {
                                arr[idx] = interned;
                                state = 9;
                                acc = "";
                                idx = 10;
                                break;
                            }
                            case 9: {
                                arr[idx] = interned;
                                state = 10;
                                acc = "";
                                idx = 11;
                                break;
                            }
                            case 10: {
                                arr[idx] = interned;
                                state = 11;
                                acc = "";
                                idx = 12;
                                break;
                            }
                            case 11: {
                                arr[idx] = interned;
                                state = 12;
                                acc = "";
                                idx = 13;
                                break;
                            }
                            case 12: {
                                arr[idx] = interned;
                                state = 13;
                                acc = "";
                                idx = 14;
                                break;
                            }
                            case 13: {
                                arr[idx] = interned;
                                state = 14;
                                acc = "";
                                idx = 15;
                                break;
                            }
                            case 14: {
                                arr[idx] = interned;
                                state = 15;
                                acc = "";
                                idx = 16;
                                break;
                            }
                            case 15: {
                                arr[idx] = interned;
                                state = 16;
                                acc = "";
                                idx = 17;
                                break;
                            }
                            case 16: {
                                arr[idx] = interned;
                                state = 17;
                                acc = "";
                                idx = 18;
                                break;
                            }
                            case 17: {
                                arr[idx] = interned;
                                state = 18;
                                acc = "";
                                idx = 19;
                                break;
                            }
                            case 18: {
                                arr[idx] = interned;
                                state = 19;
                                acc = "";
                                idx = 20;
                                break;
                            }
                            case 19: {
                                arr[idx] = interned;
                                state = 20;
                                acc = "";
                                idx = 21;
                                break;
                            }
                            case 20: {
                                arr[idx] = interned;
                                state = 21;
                                acc = "";
                                idx = 22;
                                break;
                            }
                            case 21: {
                                arr[idx] = interned;
                                state = 22;
                                acc = "";
                                idx = 23;
                                break;
                            }
                            case 22: {
                                arr[idx] = interned;
                                state = 23;
                                acc = "";
                                idx = 24;
                                break;
                            }
                            case 23: {
                                arr[idx] = interned;
                                state = 24;
                                acc = "";
                                idx = 25;
                                break;
                            }
                            case 24: {
                                arr[idx] = interned;
                                state = 25;
                                acc = "";
                                idx = 26;
                                break;
                            }
                            case 25: {
                                arr[idx] = interned;
                                state = 26;
                                acc = "";
                                idx = 27;
                                break;
                            }
                            case 26: {
                                arr[idx] = interned;
                                state = 27;
                                acc = "";
                                idx = 28;
                                break;
                            }
                            case 27: {
                                arr[idx] = interned;
                                strings = arr;
                                break outer;
                            }
                            default: {
                                arr[idx] = interned;
                                state = 0;
                                acc = "";
                                idx = 1;
                                break;
                            }
                        }
                        // After every slot but the last, the outer loop restarts on the next
                        // source string.
                        continue outer;
                    } else {
                        flag = true;
                    }
                }
            }
        }
    }

    /**
     * Puts the same five top-level fields as toJsonBasic plus a nested object with the fast,
     * medium and slow bucket counts. A JSONException is printed and the object built so far is
     * returned, so callers never get null.
     */
    private static JSONObject toJsonFull(Record record) {
        JSONObject o = new JSONObject();
        try {
            o.put(strings[1], record.getUid());
            o.put(strings[3], record.getAppKey());
            o.put(strings[2], record.getIp());
            o.put(strings[4], record.getType());
            o.put(strings[0], record.getTotalCount());

            JSONObject buckets = new JSONObject();
            buckets.put(strings[5], record.getFastCount());
            buckets.put(strings[8], record.getMediumCount());
            buckets.put(strings[7], record.getSlowCount());
            o.put(strings[6], buckets);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * A null context is ignored. Upload runs before trimCache, so the report is built from the
     * records as they stand before createTable is called.
     */
    public static void syncAll(Context context) {
        if (context == null) return;
        uploadPending(context);
        trimCache(context);
    }

    /**
     * Records one request. The key joins app key, type, uid and IPv4 address with no separator, so
     * two requests share a row only when all four match.
     */
    public static synchronized void saveRecord(Context context, int type, long duration, int failures) {
        Logger.info(strings[16], strings[15]);

        String appKey = ContextHelper.getAppKey(context);
        String typeStr = "" + type;
        String rawUid = "" + ClockUtils.getUid();
        String uid = rawUid == null ? "" : rawUid;
        String ip = DeviceIdentifier.getLocalIpv4Address();
        String recordKey = appKey + typeStr + uid + ip;

        // Logs the combined key and the duration before any database work, so the entry appears
        // even when the database later cannot be opened.
        Logger.debug(strings[16], strings[11] + recordKey + strings[14] + duration);

        // Only a call with zero failures lands in a duration bucket. Duration 800 counts as fast
        // and 2500 as medium. 3001 counts as slow. Any nonzero failure count leaves all three
        // buckets unchanged while the total still grows by one.
        boolean fast = false;
        boolean medium = false;
        boolean slow = false;
        if (failures == 0) {
            // Boundaries are inclusive at the top: exactly 1000 is fast and exactly 3000 is
            // medium.
            if (duration <= 1000) {
                fast = true;
            }
            if (duration > 1000 && duration <= 3000) {
                medium = true;
            }
            if (duration > 3000) {
                slow = true;
            }
        }

        // A missing database instance or a failed open drops this sample; nothing is retried.
        RecordDatabase db = RecordDatabase.getInstance(context);
        if (db == null) return;

        if (!db.open(true)) {
            Logger.error(strings[16], strings[13]);
            return;
        }

        // An existing row is updated by adding this call's counts to the stored ones; the extra
        // count is carried over unchanged.
        if (db.exists(recordKey)) {
            Logger.info(strings[16], strings[10] + recordKey + strings[12]);

            Cursor cursor = null;
            try {
                cursor = db.query(recordKey);
                if (cursor == null) {
                    Logger.warn(strings[16], strings[17]);
                }
                Record record = db.readRecord(cursor);
                if (record != null) {
                    // Example: stored failures 1, total 4, fast 2; a call with failures 0 and
                    // duration 500 writes failures 1, total 5, fast 3.
                    int failureCnt = record.getFailureCount() + failures;
                    int totalCnt = record.getTotalCount() + 1;
                    int fastCnt = record.getFastCount() + (fast ? 1 : 0);
                    int mediumCnt = record.getMediumCount() + (medium ? 1 : 0);
                    int slowCnt = record.getSlowCount() + (slow ? 1 : 0);
                    int extraCnt = record.getExtraCount();
                    db.updateRecord(recordKey, appKey, uid, DeviceIdentifier.getLocalIpv4Address(), typeStr,
                            failureCnt, totalCnt, fastCnt, mediumCnt, slowCnt, extraCnt);
                } else {
                    Logger.warn(strings[16], strings[18]);
                }
            } catch (Exception e) {
                // swallow
            } finally {
                // Closes the cursor whether the update succeeded or threw; exceptions are caught,
                // so db.close after the branch is reached either way.
                if (cursor != null) cursor.close();
            }
        } else {
            Logger.info(strings[16], strings[10] + recordKey + strings[9]);
            // A new key starts with total 1, the given failure count, at most one bucket set to 1,
            // and extra count 0.
            db.insertRecord(recordKey, appKey, uid, DeviceIdentifier.getLocalIpv4Address(), typeStr, failures, 1,
                    fast ? 1 : 0, medium ? 1 : 0, slow ? 1 : 0, 0);
        }

        db.close();
    }

    /**
     * Same five keys and fields as the top level of toJsonFull, without the bucket object; used
     * for the list from queryAll, which carries totals only.
     */
    private static JSONObject toJsonBasic(Record record) {
        JSONObject o = new JSONObject();
        try {
            o.put(strings[1], record.getUid());
            o.put(strings[3], record.getAppKey());
            o.put(strings[2], record.getIp());
            o.put(strings[4], record.getType());
            o.put(strings[0], record.getTotalCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Returns at once unless ClockUtils.shouldReport allows a report. The root object then gets
     * the udid, a constant value, the server-time date, two database counts and two record arrays.
     * The database is closed before the object goes to StreamUtils.sendObject.
     */
    private static synchronized void uploadPending(Context context) {
        if (!ClockUtils.shouldReport()) return;

        JSONObject root = new JSONObject();
        RecordDatabase db = RecordDatabase.getInstance(context);

        Cursor allCursor = null;
        Cursor latestCursor = null;
        try {
            root.put(strings[28], ClockUtils.getUdid());
            root.put(strings[26], strings[25]);

            long now = ClockUtils.getServerTime();
            // Formats the server time, not the device clock, with pattern strings[23] in the
            // default locale and time zone.
            String today = new SimpleDateFormat(strings[23]).format(new Date(now));
            root.put(strings[27], today);

            // Opens with false, unlike the true passed by saveRecord and trimCache; on a failed
            // open the method returns and the finally block still runs.
            if (!db.open(false)) {
                Logger.error(strings[16], strings[13]);
                return;
            }

            // Two counts from the database, one with true and one with false, stored under
            // separate keys.
            root.put(strings[21], db.count(true));
            root.put(strings[19], db.count(false));

            JSONArray allArr = new JSONArray();
            allCursor = db.queryAll();
            if (allCursor != null) {
                // The do-while reads the current row before advancing. A continue inside a
                // do-while jumps to moveToNext, so skipping a row with no key does not stop the
                // loop.
                do {
                    Record r = db.readRecord(allCursor);
                    if (r == null || StringUtils.isEmpty(r.getKey())) {
                        Logger.debug(strings[16], strings[22]);
                        continue;
                    }
                    allArr.put(toJsonBasic(r));
                } while (allCursor.moveToNext());
                // Nulling the cursor after closing keeps the finally block from closing it a
                // second time.
                allCursor.close();
                allCursor = null;
            }
            root.put(strings[24], allArr);

            JSONArray latestArr = new JSONArray();
            // Records from queryLatest go out in the fuller form with bucket counts.
            latestCursor = db.queryLatest();
            if (latestCursor != null) {
                do {
                    Record r2 = db.readRecord(latestCursor);
                    if (r2 == null || StringUtils.isEmpty(r2.getKey())) {
                        Logger.debug(strings[16], strings[22]);
                        continue;
                    }
                    latestArr.put(toJsonFull(r2));
                } while (latestCursor.moveToNext());

                latestCursor.close();
                latestCursor = null;
            }

            root.put(strings[20], latestArr);

            // Closes the database before sending, so it is not held open during the send; the
            // finally block closes it again.
            db.close();

            StreamUtils.sendObject(context, root);
        } catch (JSONException je) {
            Logger.error(strings[16], "");
            je.printStackTrace();
        } catch (Exception e) {
            Logger.error(strings[16], "");
            e.printStackTrace();
        } finally {
            // Closes only cursors still open, which happens when an exception cut a loop short.
            if (allCursor != null) allCursor.close();
            if (latestCursor != null) latestCursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Opens the database with true, calls createTable and closes it again; a null instance skips
     * all three calls.
     */
    private static synchronized void trimCache(Context context) {
        RecordDatabase db = RecordDatabase.getInstance(context);

        if (db != null) {
            db.open(true);
            db.createTable();
            db.close();
        }
    }
}
