/*
 * Reads and replaces rows of t_pgm_type, which maps a product code to its type name. findById
 * opens a readable database for each call and copies at most the first matching row into a
 * TablePgmCodeItem. upgradeDb opens a writable database, deletes every row and inserts the given
 * list. Once the inserts finish without an exception, it posts an UpdateDbEvent on the default
 * EventBus. Each method closes the database it opened on every return path.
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
import jp.garvafen.keypad.common.BadIntegerDeserializer;
import jp.garvafen.keypad.common.data.PgmDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

/**
 * データの挿入、削除、選択を行う
 */
public class TablePgmCodeDao {
	public static final String TAG_NAME = "TablePgmCodeDao";
	
	/**
	 * 商品コードに対応した情報を返す
	 * 
	 * @param context
	 * @param pgm_type_code
	 * @return
	 */
	public static TablePgmCodeItem findById(Context context, long pgm_type_code) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		
		Cursor c = null;
		try {
		c = db.rawQuery("select * from " + TablePgmCodeItem.Const.TABLE_NAME + " where " + TablePgmCodeItem.Const.COL_PGM_CODE + " = ?",
				new String[] { String.valueOf(pgm_type_code) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		TablePgmCodeItem item = new TablePgmCodeItem();
		// Only the first row is read. With no match, the item keeps its default fields (code 0,
		// name null) instead of being null, so null comes back only when the query throws.
		if (c.moveToNext()) {
			item.setPgmCode(c.getInt(c.getColumnIndex(TablePgmCodeItem.Const.COL_PGM_CODE)));
			item.setPgmTypeName(c.getString(c.getColumnIndex(TablePgmCodeItem.Const.COL_PGM_TYPE_NAME)));
		}
		c.close();
		db.close();
		
		return item;
	}
	
	/**
	 * DBの内容を削除し、新しい内容を登録する。
	 * @param context
	 */
	public static void upgradeDb(Context context, List<PgmDbEntity> pgmItems) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();

		try {
			// Passing null as the where clause deletes every row. If that fails, the old rows stay
			// and no event is posted.
			db.delete(TablePgmCodeItem.Const.TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		// 商品コードの内容をDBへ登録する
		ContentValues cv;
		try {
			for (PgmDbEntity item : pgmItems) {
				// 商品コードが不正なので登録しない。
				if (item.pgmCode == BadIntegerDeserializer.BAD_INTEGER_FORMAT_VALUE) {
					LogUtil.w(TAG_NAME, "bad integer format,skip this item: pgmName=" + item.pgmName);
					continue;
				}
				cv = new ContentValues();
				cv.put(TablePgmCodeItem.Const.COL_PGM_CODE, item.pgmCode);
				cv.put(TablePgmCodeItem.Const.COL_PGM_TYPE_NAME, item.pgmName);

				db.insert(TablePgmCodeItem.Const.TABLE_NAME, null, cv);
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
