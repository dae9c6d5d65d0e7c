/*
 * Keeps a call history in t_call_record: updateById stores a program ID with its gender and the
 * time of the call, keeping a single row per program ID by updating any row it finds. findProgIds
 * reads the program IDs newest first, and findAll passes up to 20 of them to the male, female or
 * cust table DAO to build list rows. The other methods delete rows by record ID or all at once,
 * and read rows back as TableCallHistoryItem. Each method opens its own DBOpenHelper and closes
 * the database itself.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

public class TableCallHistoryDao {

	final public static String TAG_NAME = "TableCallHistoryDao";
	/**
	 * These are the values stored in the gender column and compared in findAll to choose which
	 * table to read.
	 */
	public class Gender {
		final static public long MALE = 1;
		final static public long FEMALE = 2;
		final static public long CUST = 3;
	};
	
	// 最大20件の通話履歴タブ用のテーブルアイテムの配列を返す
	// （全ての番組ジャンルから抜粋して混ぜこぜになる）
	public static List<TableItem> findAll(Context ctx, long gender) {

		// 最大20件分のプログラムID取得する
		List<Integer> progids = TableCallHistoryDao.findProgIds(ctx, 20);
		List<TableItem> tables = null;
		
		// 性別ごとに振り分けてプログラムIDがマッチするテーブル情報を取得する
		if (gender == Gender.MALE) {
			TableMaleDao dao = new TableMaleDao(ctx);
			tables = dao.findByProgsId(progids);
		} else if( gender == Gender.FEMALE ){
			TableFemaleDao dao = new TableFemaleDao(ctx);
			tables = dao.findByProgsId(progids);
		} else {
			TableCustDao dao = new TableCustDao(ctx);
			tables = dao.findByProgsId(progids);			
		}

		
		// The list is returned exactly as the chosen table DAO builds it.
		return tables;
	}

	// 最大maxItemsの数のプログラムIDを返す
	public static List<Integer> findProgIds(Context ctx, int maxItems) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// Because datetime holds Timestamp.toString text with a four-digit year first, sorting
			// it as text gives newest first. For example, maxItems 20 binds "20" to the limit.
			c = db.rawQuery("select * from " + TableCallHistoryItem.Const.TABLE_NAME
					+ " order by datetime desc" 
					+ " limit ?", new String[] { String.valueOf(maxItems) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			// A failed query returns null, but an empty history returns an empty list.
			return null;
		}

		List<Integer> progids = new ArrayList<Integer>();

		while (c.moveToNext()) {
			progids.add(c.getInt(c
					.getColumnIndex(TableCallHistoryItem.Const.COL_PROGRAM_ID)));
		}

		c.close();
		db.close();

		return progids;
	}

	public static long delete(Context ctx, long id) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		// ret stays -1 only if delete throws. Otherwise it is the number of rows removed, which is
		// 0 when no record has this ID.
		long ret = -1;

		try {
			ret = db.delete(TableCallHistoryItem.Const.TABLE_NAME, TableCallHistoryItem.Const.COL_CALL_RECORD_ID
					+ " = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error");
			e.printStackTrace();
		}
		db.close();

		return ret;
	}
	
	public static long deleteAll(Context ctx) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		long ret = -1;

		try {
			// An empty where clause adds no WHERE condition, so every row in the table is removed.
			ret = db.delete(TableCallHistoryItem.Const.TABLE_NAME, "", null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error");
			e.printStackTrace();
		}
		db.close();

		return ret;
	}
	
	public static TableCallHistoryItem findById(Context ctx, long id) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + TableCallHistoryItem.Const.TABLE_NAME + " where "
					+ TableCallHistoryItem.Const.COL_CALL_RECORD_ID + " = ?", new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		// As in the area lookup, an unknown ID gives an item with no values set, not null.
		TableCallHistoryItem item = new TableCallHistoryItem();
		if (c.moveToNext()) {
			item.setCallRecordId(c
					.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_CALL_RECORD_ID)));
			item.setProgramId(c
					.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_PROGRAM_ID)));
			item.setGender(c
					.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_GENDER)));
			// The text is parsed back with Timestamp.valueOf, which only works because updateById
			// wrote it with Timestamp.toString. Text in another form makes valueOf throw
			// IllegalArgumentException.
			item.setUpdatedAt(Timestamp.valueOf(c
					.getString(c.getColumnIndex(TableCallHistoryItem.Const.COL_DATETIME))));
		}
		c.close();
		db.close();
		return item;
	}

	public static List<TableCallHistoryItem> findAllItems(Context ctx) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// The default ascending order puts the oldest call first, the reverse of findProgIds.
			c = db.rawQuery("select * from " + TableCallHistoryItem.Const.TABLE_NAME + " order by "
					+ TableCallHistoryItem.Const.COL_DATETIME, null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		List<TableCallHistoryItem> items = new ArrayList<TableCallHistoryItem>();
		while (c.moveToNext()) {
			TableCallHistoryItem item = new TableCallHistoryItem();
			item.setCallRecordId(c.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_CALL_RECORD_ID)));
			item.setProgramId(c.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_PROGRAM_ID)));
			item.setGender(c.getInt(c.getColumnIndex(TableCallHistoryItem.Const.COL_GENDER)));
			item.setUpdatedAt(Timestamp.valueOf(c.getString(c.getColumnIndex(TableCallHistoryItem.Const.COL_DATETIME))));
			items.add(item);
		}
		c.close();
		db.close();
		return items;
	}

	// return true : 正常に更新/追加できた場合
	// return false : 更新/追加に失敗した場合
	public static boolean updateById(Context ctx,long progid, long gender) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		long ret;

		// The call's time, for a new row and for an existing one, so the program moves up.
		Timestamp updated_at = new Timestamp(System.currentTimeMillis());
		
		// 既に登録されていないか確認する
		boolean isNew = true;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + TableCallHistoryItem.Const.TABLE_NAME + " where "
					+ TableCallHistoryItem.Const.COL_PROGRAM_ID + " = ?",
					new String[] { String.valueOf(progid) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return false;
		}

		// Any matching row means this program already has history, so the update branch runs
		// instead of an insert.
		if (c.moveToNext()) {
			isNew = false;
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put(TableCallHistoryItem.Const.COL_PROGRAM_ID, progid);
		values.put(TableCallHistoryItem.Const.COL_GENDER, gender);
		// Storing the time as toString text lets findProgIds sort it and lets findById and
		// findAllItems parse it back.
		values.put(TableCallHistoryItem.Const.COL_DATETIME, updated_at.toString());
		
		ret = -1;
		if (isNew) {
			try {
				// insert reports its own failure as -1 without throwing, which the final check
				// also treats as false.
				ret = db.insert(TableCallHistoryItem.Const.TABLE_NAME, null, values);
				LogUtil.i(TAG_NAME, "new call history inserted. progid=" + String.valueOf(progid));
			} catch (SQLiteException e) {
				LogUtil.i(TAG_NAME, "SQLite insert error");
				e.printStackTrace();
			} finally {
				db.close();
			}

		} else {
			try {
				String whereClause = TableCallHistoryItem.Const.COL_PROGRAM_ID + " = ?";
				String[] whereArgs = new String[] { String.valueOf(progid) };

				// update returns the count of changed rows, so -1 remains only when it throws.
				ret = db.update(TableCallHistoryItem.Const.TABLE_NAME, values, whereClause,
						whereArgs);
				LogUtil.i(TAG_NAME, "update callhistory. progid="
						+ String.valueOf(progid) + ", gender=" + String.valueOf(gender));
			} catch (SQLiteException e) {
				LogUtil.i(TAG_NAME, "SQLite update error");
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		// The result is true when insert returned a row ID, or when update returned without an
		// exception.
		return (ret == -1) ? false : true;
	}
	
}
