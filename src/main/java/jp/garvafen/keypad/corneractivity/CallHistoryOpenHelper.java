/*
 * Opens callhistoryitem.db and creates the single call_history_item table whose rows
 * CallHistoryDao reads and writes.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallHistoryOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	public static final int DB_VERSION = 2;

	public static final String DB_NAME = "callhistoryitem.db";

	public static final String CREATE_TABLE =
		"create table call_history_item ("
		+ "_id integer primary key autoincrement, "
		+ "program_id integer,"
		+ "gender integer,"
		+ "created_at datetime)";

	public static final String DROP_TABLE =
		"drop table if exists call_history_item";

	public CallHistoryOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade drops the table and recreates it empty, so all stored call history is lost.
		db.execSQL(DROP_TABLE);
		onCreate(db);
	}
}
