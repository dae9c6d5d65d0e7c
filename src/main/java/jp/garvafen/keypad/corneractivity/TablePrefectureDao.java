/*
 * Reads and replaces rows of t_prefecture, which maps a prefecture code to its name, using table
 * and column names written as literals instead of a constants class. findById copies the first
 * matching row, and getPrefectureName returns only that row's name. upgradeDb deletes every row
 * and inserts the given list. Unlike the other table classes here, upgradeDb posts no update
 * event.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.common.BadIntegerDeserializer;
import jp.garvafen.keypad.common.data.PrefectureDbEntity;

/**
 * データの挿入、削除、選択を行う
 */
public class TablePrefectureDao {
	public static final String TAG_NAME = "TableAreaDao";
	
	/**
	 * IDに対応した情報を返す
	 * 
	 * @param context
	 * @param prefecture_code
	 * @return
	 */
	public static TablePrefectureItem findById(Context context, long prefecture_code) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from t_prefecture where prefecture_code = ?",
					new String[] { String.valueOf(prefecture_code) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		TablePrefectureItem item = new TablePrefectureItem();
		// With no matching code, the returned item holds code 0 and a null name, so only a failed
		// query gives null.
		if (c.moveToNext()) {
			item.setPrefectureCode(c.getInt(c.getColumnIndex("prefecture_code")));
			item.setPrefectureName(c.getString(c.getColumnIndex("prefecture_name")));
		}
		c.close();
		db.close();

		return item;
	}

	/**
	 * 都道府県コードに対応する都道府県名称を返す
	 * 
	 * @param context
	 * @return
	 */
	public static String getPrefectureName(Context context, long prefecture_code) {
		// 地区コードに一致する地区の情報を引く
		TablePrefectureItem item = TablePrefectureDao.findById(context,
				prefecture_code);

		// This empty-string branch runs only when findById hit an SQLiteException. An unknown code
		// makes this method return null instead.
		if (item == null) {// NULLで返ってきたら空でっかわす
			return "";
		}

		return item.getPrefectureName();
	}
	/**
	 * DBの内容を削除し、新しい内容を登録する。
	 * @param context
	 */
	public static void upgradeDb(Context context, List<PrefectureDbEntity> prefItems) {
		DBOpenHelper userOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		try {
			db.delete("t_prefecture", null, null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		// 都道府県コードの内容をDBへ登録する
		ContentValues cv;
		try {
			for (PrefectureDbEntity item : prefItems) {
				// 地区コードが不正なので登録しない。
				if (item.prefectureCode == BadIntegerDeserializer.BAD_INTEGER_FORMAT_VALUE) {
					LogUtil.w(TAG_NAME,	"bad integer format,skip this item: prefectureName=" + item.prefectureName);
					continue;
				}
				cv = new ContentValues();
				cv.put("prefecture_code", item.prefectureCode);
				cv.put("prefecture_name", item.prefectureName);
	
				db.insert("t_prefecture", null, cv);
			}
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		db.close();
	}
}
