/*
 * Binds TableDao to the t_female table as a female, non-cust source, and rebuilds that table from
 * a list of FemaleSpecDbEntity objects. upgradeDb clears the table, inserts the list with program
 * ids numbered from 1, then posts UpdateDbEvent on success.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.common.data.FemaleSpecDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class TableFemaleDao extends TableDao {
    private static final String TABLE_NAME = "t_female";
    public static final String TAG_NAME = "TableFemaleDao";

    /**
     * Returning true makes TableDao read display_name as the program name, the female keypad
     * column, and a forced use flag of 1.
     */
    @Override
    boolean isFemale() {
        return true;
    }
    @Override
    boolean isCust(){
        return false;
    }
    @Override
    String getTableName(){
        return TABLE_NAME;
    }

    public TableFemaleDao(Context context) {
        super(context);
    }

    public static void upgradeDb( Context ctx, List<FemaleSpecDbEntity> items ){
        DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
        SQLiteDatabase db = userOpenHelper.getWritableDatabase();

        try {
            // The whole table is cleared before inserting; if a later insert throws, the method
            // returns with the rows inserted up to then.
            db.delete(TABLE_NAME, null, null);
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error: " + ex);
            ex.printStackTrace();
            db.close();
            return;
        }

        int num_inserted = 0;
        // Program ids follow list order, so the first entity gets 1, the second gets 2, and so on,
        // and they are rebuilt on every upgrade.
        int id = 1;
        try {
            for ( FemaleSpecDbEntity item: items ) {

                ContentValues cv = new ContentValues();
                cv.put(TableItem.Const.COL_PROGRAM_ID, id++);
                cv.put(TableItem.Const.COL_CTI_ID, item.ctiID);
                cv.put(TableItem.Const.COL_SYLLABARY_ORDER_NO, item.syllabaryOrderNo);
                cv.put(TableItem.Const.COL_PROGRAM_NAME, item.progName);
                cv.put(TableItem.Const.COL_DISPLAY_NAME, item.dispName);
                cv.put(TableItem.Const.COL_KANA_COLUMN_CODE, item.kanaColumnCode);
                cv.put(TableItem.Const.COL_AREA_CODE, item.areaCode);
                cv.put(TableItem.Const.COL_PREFECTURE_CODE, item.prefectureCode);
                cv.put(TableItem.Const.COL_PGM_TYPE_CODE, item.pgmCode);
                cv.put(TableItem.Const.COL_KEYPAD_APP_FEMALE, item.dinKpadFemale);
                // insert returns -1 on failure, which is not counted and does not stop the loop.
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

        // Also true for an empty list, which leaves the table empty and throws instead of posting
        // the event.
        if( num_inserted == 0 ){
            LogUtil.w(TAG_NAME, "upgradeDb error: could not insert any items. must check the api result.");
            db.close();
            throw new RuntimeException("TableFemaleDao: updateDb error");
        }

        db.close();

        //
        // Post the event
        //
        EventBus.getDefault().post(new UpdateDbEvent());
    }

}
