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
    private static final String[] strings;

    static {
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
                    if (len <= i) {
                        String s = new String(data);
                        String interned = s.intern();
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
                        continue outer;
                    } else {
                        flag = true;
                    }
                }
            }
        }
    }

    private static JSONObject toJsonFull(Record record) {
        JSONObject o = new JSONObject();
        try {
            String name = strings[1];
            String uid = record.getUid();
            o.put(name, uid);

            name = strings[3];
            String appKey = record.getAppKey();
            o.put(name, appKey);

            name = strings[2];
            String ip = record.getIp();
            o.put(name, ip);

            name = strings[4];
            String type = record.getType();
            o.put(name, type);

            name = strings[0];
            int total = record.getTotalCount();
            o.put(name, total);

            JSONObject buckets = new JSONObject();

            name = strings[5];
            int fast = record.getFastCount();
            buckets.put(name, fast);

            name = strings[8];
            int medium = record.getMediumCount();
            buckets.put(name, medium);

            name = strings[7];
            int slow = record.getSlowCount();
            buckets.put(name, slow);

            name = strings[6];
            o.put(name, buckets);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    public static void syncAll(Context context) {
        if (context == null) return;
        uploadPending(context);
        trimCache(context);
    }

    public static synchronized void saveRecord(Context context, int type, long duration, int failures) {
        Logger.info(strings[16], strings[15]);

        String appKey = ContextHelper.getAppKey(context);
        String typeStr = "" + type;
        String rawUid = "" + ClockUtils.getUid();
        String uid = rawUid == null ? "" : rawUid;
        String ip = DeviceIdentifier.getLocalIpv4Address();
        String recordKey = appKey + typeStr + uid + ip;

        String tag = strings[16];
        String prefix = strings[11];
        String withKey = prefix + recordKey;
        String separator = strings[14];
        String withSeparator = withKey + separator;
        String message = withSeparator + duration;
        Logger.debug(tag, message);

        boolean open = false;
        boolean closed = false;
        boolean remaining = false;
        if (failures == 0) {
            if (duration <= 1000) {
                open = true;
            }
            if (duration > 1000 && duration <= 3000) {
                closed = true;
            }
            if (duration > 3000) {
                remaining = true;
            }
        }

        RecordDatabase db = RecordDatabase.getInstance(context);
        if (db == null) return;

        boolean ok = db.open(true);
        if (!ok) {
            String openTag = strings[16];
            String openMsg = strings[13];
            Logger.error(openTag, openMsg);
            return;
        }

        boolean exists = db.exists(recordKey);
        if (exists) {

            String existsTag = strings[16];
            String existsPrefix = strings[10];
            String existsWithKey = existsPrefix + recordKey;
            String existsSuffix = strings[12];
            String existsMsg = existsWithKey + existsSuffix;
            Logger.info(existsTag, existsMsg);

            Cursor cursor = null;
            try {
                cursor = db.query(recordKey);
                if (cursor == null) {
                    String nullTag = strings[16];
                    String nullMsg = strings[17];
                    Logger.warn(nullTag, nullMsg);
                }
                Record record = db.readRecord(cursor);
                if (record != null) {
                    int newLen = record.getFailureCount() + failures;
                    int newCnt = record.getTotalCount() + 1;
                    int fastCnt = record.getFastCount() + (open ? 1 : 0);
                    int mediumCnt = record.getMediumCount() + (closed ? 1 : 0);
                    int slowCnt = record.getSlowCount() + (remaining ? 1 : 0);
                    int extraCnt = record.getExtraCount();
                    db.updateRecord(recordKey, appKey, uid, DeviceIdentifier.getLocalIpv4Address(), typeStr,
                            newLen, newCnt, fastCnt, mediumCnt, slowCnt, extraCnt);
                } else {
                    String missingTag = strings[16];
                    String missingMsg = strings[18];
                    Logger.warn(missingTag, missingMsg);
                }
            } catch (Exception e) {
                // swallow
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            String newTag = strings[16];
            String newPrefix = strings[10];
            String newWithKey = newPrefix + recordKey;
            String newSuffix = strings[9];
            String newMsg = newWithKey + newSuffix;
            Logger.info(newTag, newMsg);
            db.insertRecord(recordKey, appKey, uid, DeviceIdentifier.getLocalIpv4Address(), typeStr, failures, 1,
                    open ? 1 : 0, closed ? 1 : 0, remaining ? 1 : 0, 0);
        }

        db.close();
    }

    private static JSONObject toJsonBasic(Record record) {
        JSONObject o = new JSONObject();
        try {
            String name = strings[1];
            String uid = record.getUid();
            o.put(name, uid);

            name = strings[3];
            String appKey = record.getAppKey();
            o.put(name, appKey);

            name = strings[2];
            String ip = record.getIp();
            o.put(name, ip);

            name = strings[4];
            String type = record.getType();
            o.put(name, type);

            name = strings[0];
            int total = record.getTotalCount();
            o.put(name, total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    private static synchronized void uploadPending(Context context) {
        boolean enabled = ClockUtils.shouldReport();
        if (!enabled) return;

        JSONObject root = new JSONObject();
        RecordDatabase db = RecordDatabase.getInstance(context);

        Cursor statsCursor = null;
        Cursor tempCursor = null;
        try {
            String udid = ClockUtils.getUdid();
            String udidKey = strings[28];
            root.put(udidKey, udid);

            String cKey = strings[26];
            String cVal = strings[25];
            root.put(cKey, cVal);

            long now = ClockUtils.getServerTime();
            String dfStr = strings[23];
            String today = new SimpleDateFormat(dfStr).format(new Date(now));

            String dKey = strings[27];
            root.put(dKey, today);

            boolean opened = db.open(false);
            if (!opened) {
                String tag = strings[16];
                String msg = strings[13];
                Logger.error(tag, msg);
                return;
            }

            int allCnt = db.count(true);
            String acKey = strings[21];
            root.put(acKey, allCnt);

            int todayCnt = db.count(false);
            String tcKey = strings[19];
            root.put(tcKey, todayCnt);

            JSONArray todayArr = new JSONArray();
            statsCursor = db.queryAll();
            if (statsCursor != null) {
                do {
                    Record r = db.readRecord(statsCursor);
                    if (r == null || StringUtils.isEmpty(r.getKey())) {
                        String logTag = strings[16];
                        String logMsg = strings[22];
                        Logger.debug(logTag, logMsg);
                        continue;
                    }
                    JSONObject basic = toJsonBasic(r);
                    todayArr.put(basic);
                } while (statsCursor.moveToNext());
                statsCursor.close();
                statsCursor = null;
            }
            String tlKey = strings[24];
            root.put(tlKey, todayArr);

            JSONArray recentArr = new JSONArray();
            tempCursor = db.queryLatest();
            if (tempCursor != null) {
                do {
                    Record r2 = db.readRecord(tempCursor);
                    if (r2 == null || StringUtils.isEmpty(r2.getKey())) {
                        String logTag = strings[16];
                        String logMsg = strings[22];
                        Logger.debug(logTag, logMsg);
                        continue;
                    }
                    JSONObject full = toJsonFull(r2);
                    recentArr.put(full);
                } while (tempCursor.moveToNext());

                tempCursor.close();
                tempCursor = null;
            }

            String hKey = strings[20];
            root.put(hKey, recentArr);

            db.close();

            StreamUtils.sendObject(context, root);
        } catch (JSONException je) {
            String tag = strings[16];
            String prefix = "";
            Logger.error(tag, prefix);
            je.printStackTrace();
        } catch (Exception e) {
            String tag2 = strings[16];
            String prefix2 = "";
            Logger.error(tag2, prefix2);
            e.printStackTrace();
        } finally {
            if (statsCursor != null) statsCursor.close();
            if (tempCursor != null) tempCursor.close();
            if (db != null) db.close();
        }
    }

    private static synchronized void trimCache(Context context) {
        RecordDatabase db = RecordDatabase.getInstance(context);

        if (db != null) {
            db.open(true);
            db.createTable();
            db.close();
        }
    }
}
