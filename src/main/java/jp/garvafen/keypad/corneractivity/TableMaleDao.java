/*
 * Binds TableDao to the t_male table as a non-female, non-cust source and rebuilds that table from
 * MaleSpecDbEntity objects. upgradeDb clears the table, inserts the list with program ids numbered
 * from 1, and posts UpdateDbEvent only when at least one row was inserted.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.common.data.MaleSpecDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class TableMaleDao extends TableDao {

    @Override
    boolean isFemale() {
        return false;
    }
    @Override
    boolean isCust(){
        return false;
    }
    @Override
    String getTableName(){
        return TABLE_NAME;
    }

    public TableMaleDao(Context context) {
        super(context);
    }

    private static final String TABLE_NAME = "t_male";
    public static final String TAG_NAME = "TableMaleDao";

    public static void upgradeDb( Context ctx, List<MaleSpecDbEntity> items ){
        DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
        SQLiteDatabase db = userOpenHelper.getWritableDatabase();

        try {
            // The whole table is cleared first; if a later insert throws, the method returns with
            // only the rows inserted up to then.
            db.delete(TABLE_NAME, null, null);
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error: " + ex);
            ex.printStackTrace();
            db.close();
            return;
        }

        int num_inserted = 0;
        // Ids follow list order, starting at 1, and are reassigned on every upgrade.
        int id = 1;
        try {
            for ( MaleSpecDbEntity item: items) {
                ContentValues cv = new ContentValues();
                cv.put(TableItem.Const.COL_PROGRAM_ID, id++);
                cv.put(TableItem.Const.COL_CTI_ID, item.ctiID);
                cv.put(TableItem.Const.COL_AREA_CODE, item.areaCode);
                cv.put(TableItem.Const.COL_KANA_COLUMN_CODE, item.kanaColumnCode);
                cv.put(TableItem.Const.COL_SYLLABARY_ORDER_NO, item.syllabaryOrderNo);
                cv.put(TableItem.Const.COL_PREFECTURE_CODE, item.prefectureCode);
                cv.put(TableItem.Const.COL_PGM_TYPE_CODE, item.pgmCode);
                cv.put(TableItem.Const.COL_PROGRAM_NAME, item.progName);
                cv.put(TableItem.Const.COL_SIP_APP, item.dinSipApp);
                cv.put(TableItem.Const.COL_KEYPAD_APP_MALE, item.dinKpadMale);
                // Stored as given, and TableDao.findAll drops rows whose value here is 0.
                cv.put(TableItem.Const.COL_USE_FLAG, item.useFlag);
                // This column is what TableDao reads as the male keypad value and matches in
                // findProgramIdByExten.
                cv.put(TableItem.Const.COL_DISPLAY_PHONE_NUMBER, item.progTel);
                // A failed insert returns -1; it is not counted and does not stop the loop.
                if (db.insert(TABLE_NAME, null, cv) >= 0L) {
                    num_inserted += 1;
                }
            }
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error: " + ex);
            ex.printStackTrace();
            db.close();
            return;
        }

        // Also hit by an empty list: the table stays empty and the caller gets a RuntimeException
        // instead of the event.
        if( num_inserted == 0 ){
            LogUtil.w(TAG_NAME, "upgradeDb error: could not insert any items. must check the api result.");
            db.close();
            throw new RuntimeException("TableMaleDao: updateDb error");
        }

        db.close();

        //
        // Post the event
        //
        EventBus.getDefault().post(new UpdateDbEvent());
    }

}
