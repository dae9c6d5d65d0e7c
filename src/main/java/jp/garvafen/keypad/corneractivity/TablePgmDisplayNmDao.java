/*
 * Reads and replaces rows of t_pgm_display_nm, which holds a display name for each pair of product
 * type code and user type code. findById looks a row up by its id, findByCodes by the code pair,
 * and getPgmCodeNM wraps findByCodes to return just the name. upgradeDb clears the table, inserts
 * the given list with ids numbered from 1, and posts an UpdateDbEvent on the default EventBus once
 * every insert has run without an exception. Each query method opens and closes its own database
 * handle.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.common.data.PgmDisplayDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

/**
 * データの挿入、削除、選択を行う
 */
public class TablePgmDisplayNmDao {
	public static final String TAG_NAME = "TablePgmDisplayNmDao";
	
	/**
	 * IDに対応した情報を返す
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	public static TablePgmDisplayNmItem findById(Context context, long id) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + TablePgmDisplayNmItem.Const.TABLE_NAME + " where "
					+ TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_ID + " = ?",
					new String[] { String.valueOf(id) });	
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		TablePgmDisplayNmItem item = new TablePgmDisplayNmItem();
		// Only the first matching row is copied. An id with no row yields an item with zero codes
		// and a null name, not null.
		if (c.moveToNext()) {
			item.setPgmDisplayId(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_ID)));
			item.setPgmTypeCode(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_TYPE_CODE)));
			item.setUserTypeCode(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_USER_TYPE_CODE)));
			item.setPgmDisplayName(c.getString(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_NM)));
		}
		c.close();
		db.close();
		
		return item;
	}
	/**
	 * 商品コードと、ユーザー区分に対応する表示名称を取得
	 * 
	 * @param context
	 * @param pgm_type_code
	 * @param user_type_code
	 * @return
	 */
	public static TablePgmDisplayNmItem findByCodes(Context context,long pgm_type_code,long user_type_code) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		
		Cursor c = null;
		try {
		// Both codes are bound as strings in order: the first ? takes pgm_type_code and the second
		// takes user_type_code.
		c = db.rawQuery("select * from " + TablePgmDisplayNmItem.Const.TABLE_NAME + " where "
				+ TablePgmDisplayNmItem.Const.COL_PGM_TYPE_CODE + " = ?" + " AND "
				+ TablePgmDisplayNmItem.Const.COL_USER_TYPE_CODE + " = ?",
				new String[] { String.valueOf(pgm_type_code) , String.valueOf(user_type_code)});
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		TablePgmDisplayNmItem item = new TablePgmDisplayNmItem();
		// If several rows share the code pair, only the first one the cursor returns is used.
		if (c.moveToNext()) {
			item.setPgmDisplayId(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_ID)));
			item.setPgmTypeCode(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_TYPE_CODE)));
			item.setUserTypeCode(c.getInt(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_USER_TYPE_CODE)));
			item.setPgmDisplayName(c.getString(c.getColumnIndex(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_NM)));
		}
		c.close();
		db.close();
		
		return item;

	}
	/**
	 * 商品コードと区分コードの組み合わせで該当する商品区分コード名称を返す
	 * 
	 * @param context
	 * @return
	 */
	public static String getPgmCodeNM(Context context,long pgm_type_code, long user_type_code) {
		// 商品コードと区分コードの組み合わせで該当する商品区分コード名称を引く
		TablePgmDisplayNmItem item = TablePgmDisplayNmDao.findByCodes(context, pgm_type_code, user_type_code);
		
		// Null comes back only when the query throws. A pair with no row gives an empty item, so
		// this method then returns that item's null name instead of an empty string.
		if (item == null){//NULLで返ってきたら空でっかわす
			return "";
		}
		return item.getPgmDisplayName();
	}
	/**
	 * DBの内容を削除し、新しい内容を登録する。
	 * @param context
	 */
	public static void upgradeDb(Context context, List<PgmDisplayDbEntity> displayNmItems) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		// The id is assigned here, not taken from the list. For three items the rows get ids 1, 2
		// and 3 in list order, and numbering restarts at 1 on every upgrade because the table was
		// emptied first.
		int id = 1; // 主キーとして使う。
		try {
			db.delete(TablePgmDisplayNmItem.Const.TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		// 表示名称の内容をDBへ登録する
		ContentValues cv;
		try {
			// Every entry is inserted. Unlike the code and prefecture tables, no code here is
			// checked for the bad-integer sentinel.
			for (PgmDisplayDbEntity item : displayNmItems) {
				cv = new ContentValues();
				cv.put(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_ID, id++);
				cv.put(TablePgmDisplayNmItem.Const.COL_PGM_TYPE_CODE, item.pgmTypeCode);
				cv.put(TablePgmDisplayNmItem.Const.COL_USER_TYPE_CODE, item.useTypeCode);
				cv.put(TablePgmDisplayNmItem.Const.COL_PGM_DISPLAY_NM, item.pgmCodeName);
	
				db.insert(TablePgmDisplayNmItem.Const.TABLE_NAME, null, cv);
			}
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}	
		db.close();
		// DB更新のイベントを投げる
		EventBus.getDefault().post(new UpdateDbEvent());
	}

}
