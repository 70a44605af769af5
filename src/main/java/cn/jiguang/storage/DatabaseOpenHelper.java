package cn.jiguang.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// opens RecordDatabase's file and creates its table the first time
final class DatabaseOpenHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    DatabaseOpenHelper(Context context) {
        // VERSION must rise with any schema change so SQLiteOpenHelper calls onUpgrade on existing
        // files; onCreate runs only for a new file.
        super(context, RecordDatabase.databaseName(), null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RecordDatabase.createSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one schema version so far
    }
}
