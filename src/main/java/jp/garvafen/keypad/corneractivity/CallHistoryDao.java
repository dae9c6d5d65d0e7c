/*
 * Reads and writes the call_history_item table kept by CallHistoryOpenHelper and maps recent calls
 * back to program rows. Every method opens its own helper and database and closes the database
 * before returning. updateById inserts one row per call, stamped with the current time as
 * Timestamp text. findAll turns the latest distinct program ids into TableItem rows from the DAO
 * that matches the gender code. The other finders return raw history rows. Most readers return
 * null on an SQLiteException but an empty list when no rows match.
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
import jp.garvafen.keypad.AppConst;

public class CallHistoryDao {
	public static final String TAG_NAME="CallHistoryDao";

	/**
	 * These codes are the values stored in the gender column and passed to findAll.
	 */
	public class Gender {
		public static final long MALE = 1;
		public static final long FEMALE = 2;
		public static final long CUST = 3;
	}

	//履歴の全部
	public static List<TableItem> findAll(Context ctx, long gender) {
		//最大表示件数
		int maxItems = 20;

		List<Integer> progids = findProgIds(ctx, maxItems);

		TableDao dao = null;
		// Any code other than MALE or FEMALE, including unknown ones, reads from TableCustDao.
		if (gender == Gender.MALE) {
			dao = new TableMaleDao(ctx);
		}
		else if (gender == Gender.FEMALE) {
			dao = new TableFemaleDao(ctx);
		}
		else {
			dao = new TableCustDao(ctx);
		}

		// The order of the returned rows depends on findByProgsId; progids arrive most recent
		// first.
		return dao.findByProgsId(progids);
	}

	//履歴の一要素削除
	public static long delete(Context ctx, long id) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();

		long ret = -1;
		try {
			// Returns the number of rows deleted, 0 if the id is absent, or -1 if SQLite throws.
			ret = db.delete("call_history_item", "_id = ?", new String[]{String.valueOf(id)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error");
			e.printStackTrace();
		} finally {
			db.close();
		}

		return ret;
	}

	//IDで検索
	public static CallHistoryItem findById(Context ctx, long id) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			String query = "select * from call_history_item where _id = ?";
			cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}

		// If no row has this id, an item with default field values is returned instead of null.
		CallHistoryItem item = new CallHistoryItem ();
		if (cursor.moveToNext()) {
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
			item.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
			// created_at holds Timestamp.toString() text written by updateById, which
			// Timestamp.valueOf parses back.
			item.setCreatedAt(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at"))));
		}

		cursor.close();
		db.close();

		return item;
	}

	//最近発信したプログラムIDを取得
	public static List<Integer> findProgIds(Context ctx, int maxItems) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		List<Integer> ids = new ArrayList<Integer>();
		try {
			String query = "";
			// SQLite fills bare columns from the row holding the single max() value, so each group
			// gives its program's latest call. Example: program 5 at 10:00, 7 at 10:05 and 5 at
			// 10:10 give [5, 7].
			query += "select *, max (created_at) ";
			query += " from call_history_item";
			query += " group by program_id";
			// created_at text starts with date then time, so sorting the text sorts by time.
			query += " order by created_at desc";
			query += " limit ?";
			cursor = db.rawQuery(query, new String[]{String.valueOf(maxItems)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			// Returns null rather than an empty list when the query fails; an empty table gives an
			// empty list.
			return null;
		}

		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(cursor.getColumnIndex("program_id")));
		}

		cursor.close();
		db.close();

		return ids;
	}

	/**
	 * Holds one history row's program id and call time, as returned by findHistoryIds.
	 */
	public static class HistoryItem {
		public Integer programId;
		public Timestamp createdAt;
	}

	//ヒストリーIDを取得
	public static List<HistoryItem> findHistoryIds(Context ctx, int maxItems) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		try {
			String query = "";
			query += "select * ";
			query += " from call_history_item";
			// There is no grouping here, so one program called several times appears once per
			// call.
			query += " order by created_at";
			query += " desc limit ?";
			cursor = db.rawQuery(query, new String[]{String.valueOf(maxItems)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}

		while (cursor.moveToNext()) {
			HistoryItem item = new HistoryItem();
			item.programId = cursor.getInt(cursor.getColumnIndex("program_id"));
			item.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")));

			items.add(item);
		}

		cursor.close();
		db.close();

		return items;
	}

	//---------------------------------------------------------------------
	//ここからcall_history_itemのCDU
	//---------------------------------------------------------------------
	public static List<CallHistoryItem> findAllItems(Context ctx, long maxItems) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		try {
			String query = "select * from call_history_item order by created_at desc limit ?";
			cursor = db.rawQuery(query, new String[]{String.valueOf(maxItems)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}

		List<CallHistoryItem> items = new ArrayList<CallHistoryItem>();
		while (cursor.moveToNext()) {
			CallHistoryItem item = new CallHistoryItem ();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setProgramId(cursor.getInt(cursor.getColumnIndex("program_id")));
			item.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
			item.setCreatedAt(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at"))));

			items.add(item);
		}

		cursor.close();
		db.close();

		return items;
	}

	//発信したプログラムIDをDBに保存
	public static boolean updateById(Context ctx, long progid, long gender) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();

		// Stored as Timestamp.toString() text, not as a number, so the readers above must parse it
		// with Timestamp.valueOf.
		Timestamp created_at = new Timestamp(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put("program_id", progid);
		values.put("gender", gender);
		values.put("created_at", created_at.toString());

		long ret = -1;
		try {
			// insert returns -1 on failure, and a thrown SQLiteException leaves ret at -1, so both
			// cases return false.
			ret = db.insert("call_history_item", null, values);
			LogUtil.i(TAG_NAME, "new call history inserted. progid=" + String.valueOf(progid));
		}
		catch(SQLiteException e) {
			LogUtil.i(TAG_NAME, "SQLite insert error");
			e.printStackTrace();
		}
		db.close();

		return ret != -1 ? true : false;
	}

	//発信したプログラムIDを性別とともにDBに保存
	public static boolean updateById(Context ctx, long progid, AppConst.UserGenderFlag genderFlag) {
		CallHistoryOpenHelper userOpenHelper = new CallHistoryOpenHelper (ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();

		// Male maps to MALE and Female to FEMALE; every other flag, Cust included, is stored as
		// CUST.
		long gender = Gender.CUST;
		if(genderFlag == AppConst.UserGenderFlag.Male){
			gender = Gender.MALE;
		}
		else if(genderFlag == AppConst.UserGenderFlag.Female){
			gender = Gender.FEMALE;
		}
		Timestamp created_at = new Timestamp(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put("program_id", progid);
		values.put("gender", gender);
		values.put("created_at", created_at.toString());

		LogUtil.i(TAG_NAME,  "progid="+progid+", gender="+gender+", created_at="+created_at.toString());

		long ret = -1;
		try {
			ret = db.insert("call_history_item", null, values);
			LogUtil.i(TAG_NAME, "new call history inserted. progid=" + String.valueOf(progid));
		}
		catch(SQLiteException e) {
			LogUtil.i(TAG_NAME, "SQLite insert error");
			e.printStackTrace();
		}
		db.close();

		return ret != -1 ? true : false;
	}
}
