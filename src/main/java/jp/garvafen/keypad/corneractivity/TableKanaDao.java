/*
 * Looks up and rebuilds the kana column table through static methods, each creating its own
 * DBOpenHelper and closing the database before returning. getKanaName, used for kana group
 * headers, goes through findById, and upgradeDb replaces every row from a KanaDbEntity list, then
 * posts UpdateDbEvent.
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
import jp.garvafen.keypad.common.data.KanaDbEntity;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class TableKanaDao {
    public static final String TAG_NAME = "TableKanaDao";

    /**
     * lookup table by the id num.
     * @param ctx
     * @param id
     * @return on error, returns null
     */
    public static TableKanaItem findById(Context ctx, long id) {
        DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
        SQLiteDatabase db = userOpenHelper.getReadableDatabase();
        Cursor cursor;
        try {
            // The kana column code is the key, bound as a string parameter.
            cursor = db.rawQuery("select * from " +
                            TableKanaItem.Const.TABLE_NAME +
                            " where " +
                            TableKanaItem.Const.COL_KANA_COLUMN_CODE + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite select error");
            ex.printStackTrace();
            db.close();
            return null;
        }

        // When no row matches, this empty item comes back, so getKanaName then returns null rather
        // than the empty string.
        TableKanaItem item = new TableKanaItem();
        if (cursor.moveToNext()) {
            item.setKanaColumnCode(cursor.getInt(cursor.getColumnIndex(TableKanaItem.Const.COL_KANA_COLUMN_CODE)));
            item.setKanaColumnName(cursor.getString(cursor.getColumnIndex(TableKanaItem.Const.COL_KANA_COLUMN_NAME)));
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * Get kana column name
     * @param ctx
     * @param kanaColumnCode
     * @return "" on lookup error.
     */
    public static String getKanaName(Context ctx, long kanaColumnCode) {
        // The empty string arrives only when the query itself fails and findById returns null.
        TableKanaItem item = findById(ctx, kanaColumnCode);
        if( item == null ){
            return "";
        }
        return item.getKanaColumnName();
    }

    public static void upgradeDb( Context ctx, List<KanaDbEntity> items ){
        DBOpenHelper userOpenHelper = new DBOpenHelper(ctx);
        SQLiteDatabase db = userOpenHelper.getWritableDatabase();

        try {
            // All rows are cleared first, so the table holds only the entries from this call.
            db.delete(TableKanaItem.Const.TABLE_NAME, null, null);
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error: " + ex);
            ex.printStackTrace();
            db.close();
            return;
        }

        try {
            for ( KanaDbEntity item: items ) {
                // Entities whose code failed to parse carry this sentinel, and they are skipped so
                // that no row is stored under it.
                if( item.kanaColumnCode == BadIntegerDeserializer.BAD_INTEGER_FORMAT_VALUE ){
                    LogUtil.w(TAG_NAME, "bad integer format,skip this item: kanaColumnName=" + item.kanaColumnName);
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put(TableKanaItem.Const.COL_KANA_COLUMN_CODE, item.kanaColumnCode);
                cv.put(TableKanaItem.Const.COL_KANA_COLUMN_NAME, item.kanaColumnName);
                // The insert result is not checked, and nothing is counted; an empty or fully
                // skipped list still leads to the event below.
                db.insert(TableKanaItem.Const.TABLE_NAME, null, cv);
            }
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error: " + ex);
            ex.printStackTrace();
            db.close();
            return;
        }

        // Unlike the program tables, this reaches the event whatever was inserted, because there
        // is no zero-row check.
        db.close();

        //
        // Post the event
        //
        EventBus.getDefault().post(new UpdateDbEvent());
    }

}
