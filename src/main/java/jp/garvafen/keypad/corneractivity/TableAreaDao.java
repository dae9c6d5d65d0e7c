/*
 * Reads and replaces the t_area table, which maps an area code to an area name. findById queries
 * one code and copies the first matching row, and getAreaName reduces that to the name. upgradeDb
 * clears the table, inserts the given entities, and posts UpdateDbEvent on the default EventBus
 * only when no SQLite error occurred. Each method opens its own DBOpenHelper and closes the
 * database before returning.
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
import jp.garvafen.keypad.common.data.AreaDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class TableAreaDao {
	final public static String TAG_NAME = "TableAreaDao";

	// エリアコードを指定してエリア情報を取得する
	public static TableAreaItem findById(Context ctx, long areacode) {

		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from t_area where area_code = ?",
					new String[] { String.valueOf(areacode) });
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite select error");
			e.printStackTrace();
			db.close();
			return null;
		}
		// When no row matches, an item with no values set is returned, not null; only a failed
		// query returns null.
		TableAreaItem item = new TableAreaItem();
		if (c.moveToNext()) {
			item.setAreaCode(c
					.getInt(c.getColumnIndex("area_code")));
			item.setAreaName(c
					.getString(c.getColumnIndex("area_name")));
		}
		c.close();
		db.close();
		return item;
	}

	// テーブルからエリア名をIDを指定して取得する
	// 取得に失敗した場合は空文字を返す
	public static String getAreaName(Context ctx, long areacode) {

		TableAreaItem item = findById(ctx, areacode);

		// This covers only a failed query. An unknown code still returns whatever name the empty
		// item holds.
		if(item == null){
			return "";
		}
		
		return item.getAreaName();
	}
	
	
	//エリアDBを更新する
	public static void upgradeDb(Context ctx, List<AreaDbEntity> items)
	{
		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();
		try {
			// The table is cleared first, so afterwards it holds only the given list. If this
			// delete throws, the method returns before any insert.
			db.delete("t_area", null, null);
		} catch (SQLiteException e) {
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		
		// There is no transaction, so an exception partway through the loop leaves only the rows
		// inserted before it.
		try {
			
			for(AreaDbEntity item : items)
			{
				// An entry whose area code failed integer parsing carries the
				// BadIntegerDeserializer marker value and is skipped, so it never gets a row.
				if(item.areaCode == BadIntegerDeserializer.BAD_INTEGER_FORMAT_VALUE)
				{
					LogUtil.w(TAG_NAME,"bad integer format,skip this item: areaName="+ item.areaName);
					continue;
				}
				
				ContentValues cv = new ContentValues();
				
				cv.put("area_code", item.areaCode);
				cv.put("area_name", item.areaName);
				
				db.insert("t_area", null, cv);
			}
		}
		catch(SQLiteException e)
		{
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		
		db.close();

		// This is reached only when both the delete and the inserts finished without an exception,
		// and only after the database is closed.
		EventBus.getDefault().post(new UpdateDbEvent());
	}
	
	
	
}
