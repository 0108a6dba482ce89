/*
 * SQLite helper for the local carnet.db file that registers Adinfo as its only mapped entity and
 * hands the name, version and entity list to the ORM base class.
 */
package com.quarero.carnet.vt.app.main.message.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tgb.lk.ahibernate.util.MyDBHelper;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;

public class DBCarNetHelper extends MyDBHelper {

	private static final String databaseName = "carnet.db";
    private static final int databaseVersion = 2;//数据库版本
    private static final Class<?>[] entityClasses = new Class[]{
    	Adinfo.class
    };
	public DBCarNetHelper(Context context) {
		super(context, databaseName, null, databaseVersion, entityClasses);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade handling is left entirely to MyDBHelper; this override adds no steps of its own.
		super.onUpgrade(db, oldVersion, newVersion);
	}
}
