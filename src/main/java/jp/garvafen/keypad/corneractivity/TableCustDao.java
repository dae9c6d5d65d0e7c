/*
 * Handles the cust program table t_cust as a TableDao, supplying its table name and answering true
 * to both the female and the cust flag. upgradeDb replaces the whole table with the given spec
 * entities, numbering program_id from 1 in list order. It throws when no row could be inserted,
 * and posts UpdateDbEvent when the rows are in place.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.common.data.CustSpecDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class TableCustDao extends TableDao {
	
	final public static String TAG_NAME = "TableCustDao";
	final private static String TABLE_NAME = "t_cust";

	public TableCustDao(Context ctx) {
		super(ctx);

	}

	@Override
	boolean isFemale() {
		return true;
	}
	
	@Override
	boolean isCust() {
		return true;
	}
	
	@Override
	String getTableName() {
		return TABLE_NAME;
	}
	

	/// テーブルを更新
	public static void upgradeDb(Context ctx, List<CustSpecDbEntity> items){
		DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
		SQLiteDatabase db = userOpenHelper.getWritableDatabase();

		try {
			// Clearing first means the table holds only this list. If the delete throws, nothing
			// else runs.
			db.delete(TABLE_NAME, null, null);
		} catch (SQLiteException e) {
			 
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}
		

		int num_inserted = 0;
		// program_id は1からの連番で振る
		int id = 1;
		
		try{
			for(CustSpecDbEntity item : items){
				ContentValues cv = new ContentValues();
				
				// counter
				cv.put("program_id", id++);
	
				cv.put("cti_id", item.ctiID);
	
				// Text columns get "" instead of null when a field is missing or empty.
				cv.put("program_name", notNullString(item.progName));
	
				cv.put("display_name", notNullString(item.dispName));
	
				cv.put("syllabary_order_no", item.syllabaryOrderNo);
	
				cv.put("kana_column_code", item.kanaColumnCode);
	
				cv.put("area_code", item.areaCode);
	
				cv.put("prefecture_code", item.prefectureCode);
	
				cv.put("pgm_type_code", item.pgmCode);
	
				cv.put("keypad_app_cust", notNullString(item.dinKpadCust));
				
				cv.put("display_phone_number", notNullString(item.dinKpadFree));
				
				cv.put("use_flag", item.useFlag);
	
	
				// insert returns -1 on failure without throwing, so num_inserted counts only rows
				// actually written.
				if(db.insert(TABLE_NAME, null, cv) > -1)
				{
					++num_inserted;
				}
			}
		}
		catch(SQLiteException e)
		{
			LogUtil.d(TAG_NAME, "SQLite delete error: " + e);
			e.printStackTrace();
			db.close();
			return;
		}		
		
		// An empty list also reaches this point, with the table already cleared by the delete
		// above.
		if(num_inserted == 0)
		{
			LogUtil.w(TAG_NAME,"upgradeDb error: could not insert any items. must check the api result.");
			db.close();
			//クラッシュさせる
			throw new RuntimeException(TAG_NAME +": updateDb error");
		}
		
		db.close();

		// The event is posted only when at least one row was inserted and nothing threw.
		EventBus.getDefault().post(new UpdateDbEvent());
	}

	
	private static String notNullString(String str)
	{
		// TextUtils.isEmpty is true for both null and a zero-length string, so both become "".
		return TextUtils.isEmpty(str) ? "" : str;
		
	}

}
