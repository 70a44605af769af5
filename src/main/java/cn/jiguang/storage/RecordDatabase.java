/*
 * Keeps one SQLite table of per-key records, each row holding identifying strings and several
 * integer counters. Callers get the single instance from getInstance, call open to bind the
 * database field, then insert, update, look up or count rows, and finally close. Every public
 * instance method is synchronized on the instance. The data methods catch their own exceptions, so
 * failures show up as false, 0 or null rather than throws. Query methods return cursors already
 * moved to the first row; readRecord turns such a cursor into a Record, and the caller must close
 * the cursor.
 */
package cn.jiguang.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jiguang.logging.Logger;

public final class RecordDatabase {
    private static final String[] strings;
    /**
     * Opener built from the context at construction; open asks it for a writable or readable
     * database.
     */
    private DatabaseOpenHelper helper;
    /**
     * Null until open succeeds. The data methods use it directly, so calling them before open
     * throws inside their try blocks and returns the failure value.
     */
    private SQLiteDatabase database;
    /**
     * volatile so that the unsynchronized first check in getInstance sees a fully built object.
     */
    private static volatile RecordDatabase instance;
    private static final Object lock;
    /**
     * Projection for query, built in the static block from strings entries plus one extra name at
     * position 1.
     */
    public static final String[] columns;

    private RecordDatabase(Context context) {
        this.helper = new DatabaseOpenHelper(context);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static RecordDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RecordDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * If getWritableDatabase throws, the field keeps its previous value, so later calls may still
     * act on an older handle.
     */
    private synchronized boolean openWritable() {
        try {
            this.database = this.helper.getWritableDatabase();
            return true;
        }
        catch (Exception exception) {
            Logger.error(strings[5], strings[6] + exception.getMessage());
            return false;
        }
    }

    private synchronized boolean openReadable() {
        try {
            this.database = this.helper.getReadableDatabase();
            return true;
        }
        catch (Exception exception) {
            Logger.error(strings[5], strings[19] + exception.getMessage());
            return false;
        }
    }

    public final synchronized boolean open(boolean writable) {
        boolean opened;
        if (writable) {
            opened = this.openWritable();
        } else {
            opened = this.openReadable();
        }
        return opened;
    }

    /**
     * The field keeps the closed handle, so open must be called again before further use.
     */
    public final synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
    }

    /**
     * Counts rows whose key column equals key. Returns true for one or more, and false for zero,
     * on error or before open.
     */
    public final synchronized boolean exists(String key) {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM " + strings[3] + " WHERE " + strings[14] + "=?", new String[]{key});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) != 0) {
                    found = true;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Here strings[10] is set to 1 and strings[12] to 0, whatever totalCount and extraCount hold.
     * Returns the row id from insert, which SQLite gives as -1 when it rejects the row, or 0 if an
     * exception is thrown.
     */
    public final synchronized long insertRecord(String key, String appKey, String uid, String ip, String type, int failureCount, int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
        long rowId = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(strings[14], key);
        contentValues.put(strings[9], appKey);
        contentValues.put(strings[7], uid);
        contentValues.put(strings[13], ip);
        contentValues.put(strings[17], type);
        contentValues.put(strings[11], failureCount);
        contentValues.put(strings[10], 1);
        contentValues.put(strings[16], fastCount);
        contentValues.put(strings[8], mediumCount);
        contentValues.put(strings[15], slowCount);
        contentValues.put(strings[12], 0);
        try {
            rowId = this.database.insert(strings[3], null, contentValues);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return rowId;
    }

    public final synchronized void createTable() {
        try {
            this.database.execSQL(strings[1]);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Overwrites every column of rows matching key, including the key itself. Returns true only if
     * at least one row changed, so a missing key gives false rather than inserting.
     */
    public final synchronized boolean updateRecord(String key, String appKey, String uid, String ip, String type, int failureCount, int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
        String selection = strings[14] + "=?";
        ContentValues contentValues = new ContentValues();
        contentValues.put(strings[14], key);
        contentValues.put(strings[9], appKey);
        contentValues.put(strings[7], uid);
        contentValues.put(strings[13], ip);
        contentValues.put(strings[17], type);
        contentValues.put(strings[11], failureCount);
        contentValues.put(strings[10], totalCount);
        contentValues.put(strings[16], fastCount);
        contentValues.put(strings[8], mediumCount);
        contentValues.put(strings[15], slowCount);
        contentValues.put(strings[12], extraCount);
        try {
            return 0 < this.database.update(strings[3], contentValues, selection, new String[]{key});
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Reads positions 1 through 11 of the current row in fixed order and never reads position 0,
     * so the cursor must be on a row with its columns in that layout. If a read throws partway,
     * the fields already set are kept and the partly filled record is still returned and logged.
     */
    public final synchronized Record readRecord(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            Logger.verbose(strings[5], strings[4]);
            return null;
        }
        Record record = new Record();
        try {
            record.setKey(cursor.getString(1));
            record.setAppKey(cursor.getString(2));
            record.setUid(cursor.getString(3));
            record.setIp(cursor.getString(4));
            record.setType(cursor.getString(5));
            record.setFailureCount(cursor.getInt(6));
            record.setTotalCount(cursor.getInt(7));
            record.setFastCount(cursor.getInt(8));
            record.setMediumCount(cursor.getInt(9));
            record.setSlowCount(cursor.getInt(10));
            record.setExtraCount(cursor.getInt(11));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        Logger.debug(strings[5], record.toString());
        return record;
    }

    public final synchronized Cursor query(String key) {
        Cursor cursor = null;
        try {
            String selection = strings[14] + "=?";
            // distinct is true, so identical rows collapse into one; the cursor is moved to its
            // first row and left open for the caller.
            cursor = this.database.query(true, strings[3], columns, selection, new String[]{key}, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final synchronized Cursor queryLatest() {
        Cursor cursor = null;
        try {
            // Runs the stored SQL text as is, with no bound arguments.
            cursor = this.database.rawQuery(strings[0], null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return cursor;
    }

    public final synchronized Cursor queryAll() {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(strings[20], null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return cursor;
    }

    /**
     * totals selects column strings[10] instead of strings[11]. The SQL joins strings[22], that
     * column name and strings[21]. It returns the first column of the first row, or 0 if there is
     * no row or the query fails.
     */
    public final synchronized int count(boolean totals) {
        int total = 0;
        String column = strings[11];
        if (totals) {
            column = strings[10];
        }
        String sql = strings[22] + column + strings[21];
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                total = cursor.getInt(0);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return total;
    }

    /**
     * Give other classes in the package the database name and creation SQL held in strings.
     */
    static String databaseName() {
        return strings[2];
    }

    static String createSql() {
        return strings[1];
    }

    // Strings are stored XOR-masked with a rotating five-value key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[23];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        decoded[12] = decode("");
        decoded[13] = decode("");
        decoded[14] = decode("");
        decoded[15] = decode("");
        decoded[16] = decode("");
        decoded[17] = decode("");
        decoded[18] = decode("");
        decoded[19] = decode("");
        decoded[20] = decode("");
        decoded[21] = decode("");
        decoded[22] = decode("");
        // strings must be assigned before the projection is built, because the projection reads
        // from it.
        strings = decoded;
        String[] projection = new String[12];
        projection[0] = strings[14];
        projection[1] = decode("");
        projection[2] = strings[9];
        projection[3] = strings[7];
        projection[4] = strings[13];
        projection[5] = strings[17];
        projection[6] = strings[11];
        projection[7] = strings[10];
        projection[8] = strings[16];
        projection[9] = strings[8];
        projection[10] = strings[15];
        projection[11] = strings[12];
        columns = projection;
        // Created here, so it exists before any getInstance call can synchronize on it.
        lock = new Object();
    }
}
