/*
 * Keeps a version-1 SQLite database holding the identification-code dictionary table, whose table
 * and column names come from IdentifyManager's constants. On first creation onCreate builds the
 * table and then seeds it with fixed type/code pairs. The framework's two-argument onUpgrade drops
 * the table and reruns onCreate, so it reseeds. The one-argument overload only drops and recreates
 * the table, leaving it empty. createTable drops any existing table before creating it, so every
 * path through it starts from an empty table.
 */
package com.quarero.carnet.common.identify;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * 数据库助手
 *
 */
public class IDBHelper extends SQLiteOpenHelper {

    public static final String TAG = "IDBHelper";

    private static final String DATABASE_NAME = "identify.db";
    /**
     * Raising this makes the framework call the two-argument onUpgrade, which discards all stored
     * rows and writes the default set again.
     */
    private static final int DATABASE_VERSION = 1;

    public IDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 创建识别码表并写入默认数据
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
        insertDefaultData(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + IdentifyManager.TABLE_NAME);
        onCreate(db);
    }

    /**
     * 升级数据表 
     * @param db
     */
    public void onUpgrade(SQLiteDatabase db) {
        // Called directly through IdentifyManager.updateTable, not by the framework; unlike the
        // overload above it never calls insertDefaultData.
        db.execSQL("DROP TABLE IF EXISTS " + IdentifyManager.TABLE_NAME);
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        // Because the table is dropped first, the IF NOT EXISTS clause below never skips creation,
        // and any existing rows are lost.
        db.execSQL("DROP TABLE IF EXISTS " + IdentifyManager.TABLE_NAME);

        StringBuilder buf = new StringBuilder();
        // Builds a table with three columns: an autoincrementing integer id, and type and code as
        // TEXT.
        buf.append("CREATE TABLE IF NOT EXISTS ").append(IdentifyManager.TABLE_NAME)

        .append(" (").append(IdentifyManager.FIELD_IDENTIFY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(

        IdentifyManager.FIELD_IDENTIFY_TYPE).append(" TEXT,").append(

        IdentifyManager.FIELD_IDENTIFY_CODE).append(" TEXT").append(")");

        db.execSQL(buf.toString());
    }

    private void insertDefaultData(SQLiteDatabase db) {
        // Counts the existing rows so that seeding only happens when the table is empty.
        String sql = "SELECT COUNT(*) FROM " + IdentifyManager.TABLE_NAME + ";";
        Cursor cur = db.rawQuery(sql, null);
        int count = 0;
        if (null != cur && cur.moveToFirst()) {
            count = cur.getInt(0);
        }
        if (null != cur) {
            cur.close();
        }

        // Reached from onCreate right after createTable, so the count is 0 and all 23 pairs below
        // are inserted; on a non-empty table nothing is added.
        if (count == 0) {
            String castInsert = "insert into " + IdentifyManager.TABLE_NAME + " (" + IdentifyManager.FIELD_IDENTIFY_TYPE + ","
                    + IdentifyManager.FIELD_IDENTIFY_CODE + ") values (?,?)";
            // Values are bound through the ? placeholders rather than concatenated into the SQL.
            db.execSQL(castInsert, new Object[] { "SOFTWARE", "V" });
            db.execSQL(castInsert, new Object[] { "SOFTWARE", "M" });
            db.execSQL(castInsert, new Object[] { "PRODUCT", "V" });
            db.execSQL(castInsert, new Object[] { "PRODUCT", "B" });
            db.execSQL(castInsert, new Object[] { "PRODUCT", "R" });
            db.execSQL(castInsert, new Object[] { "OSTYPE", "A00" });
            db.execSQL(castInsert, new Object[] { "OSTYPE", "W00" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "QZT2" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "RORK" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "FS6Q" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "ABA7" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "ABAC" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "ABA9" });
            db.execSQL(castInsert, new Object[] { "ICCHIP", "0000" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "D000" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "D001" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "DM01" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "D003" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "D004" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY", "D005" });
            db.execSQL(castInsert, new Object[] { "SOLUTION_COMPANY_PLATFORM", "0" });
            db.execSQL(castInsert, new Object[] { "MANUFACTURER", "M000" });
            db.execSQL(castInsert, new Object[] { "MANUFACTURER", "M001" });
        }
    }
}
