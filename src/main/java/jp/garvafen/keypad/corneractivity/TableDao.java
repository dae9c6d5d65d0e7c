/*
 * Reads one program table into TableItem objects, and subclasses choose the table and, through
 * isFemale and isCust, which name and keypad columns are read. Each query method reopens the
 * shared SQLiteDatabase if an earlier call closed it, then closes it again when done, so calls can
 * follow one another on the same instance. findAll orders rows by a SortType and, while walking
 * the cursor, inserts header items whenever the group key or program type changes. It tracks those
 * changes with static tick fields that are reset to -1 in the constructor and after each run.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

public abstract class TableDao {

    /**
     * Subclass hooks: they fix the table and which column variants are read; wherever both flags
     * matter, isCust is tested before isFemale.
     */
    abstract boolean isFemale();
    abstract boolean isCust();
    abstract String getTableName();
    /**
     * Cust wins over female, and the remaining case reads display_phone_number, so a subclass that
     * answers false to both gets its keypad value and exten lookups from that column.
     */
    private String getColKeypadAppName(){
        return isCust() ? TableItem.Const.COL_KEYPAD_APP_CUST :
                isFemale() ? TableItem.Const.COL_KEYPAD_APP_FEMALE : TableItem.Const.COL_DISPLAY_PHONE_NUMBER;
    }

    /**
     * Same precedence as getColKeypadAppName, so a subclass that returns true for both flags gets
     * the cust user type code.
     */
    private long getUserTypeCode(){
        return isCust() ? TablePgmDisplayNmItem.Const.USER_TYPE_CODE_CUST :
                isFemale() ? TablePgmDisplayNmItem.Const.USER_TYPE_CODE_FEMALE : TablePgmDisplayNmItem.Const.USER_TYPE_CODE_MALE;
    }

    /**
     * Depends only on isFemale; the chosen column fills programName in both findById and findAll.
     */
    private String getDisplayProgramNameField(){
        // 女性番組: 表示名「display_name」表示（読み方表示不要)
        // 男性専門番組・カスタマーセンター: 実際の番組名「program_name」表示
        return isFemale() ? TableItem.Const.COL_DISPLAY_NAME : TableItem.Const.COL_PROGRAM_NAME;
    }


    public static final String TAG_NAME = "TableDao";
    /**
     * The helper stays for the life of the instance so that each method can call
     * getWritableDatabase again after the previous method closed db.
     */
    private DBOpenHelper userOpenHelper;
    private SQLiteDatabase db;
    private Context mContext;

    /**
     * Last group keys seen by getSeparator and getPgmCodeSeparator during a findAll run. They are
     * static, so every TableDao instance, whatever its subclass, shares one set; -1 means no row
     * seen yet.
     */
    static long tickKana;
    static long tickArea;
    static long tickPrefecture;
    static long tickPgmCode;

    /**
     * DEFAULT and KANA produce the same ordering, and CALLHISTORY falls through to an unordered
     * select with no group headers.
     */
    public enum SortType{ KANA , AREA , PREFECTURE , CALLHISTORY , DEFAULT}

    public TableDao(Context context) {
        userOpenHelper = new DBOpenHelper(context);
        // Opened eagerly here, but the first query method closes it, so later calls depend on the
        // isOpen checks.
        db = userOpenHelper.getWritableDatabase();
        mContext = context;

        // Starts every tick at -1 so that the first row of the first findAll always gets headers,
        // assuming no stored code equals -1.
        initTickFlag();
    }

    public void initTickFlag(){
        tickKana = -1L;
        tickArea = -1L;
        tickPrefecture = -1L;
        tickPgmCode = -1L;
    }

    /**
     * delete the row with the program id number.
     * @param id
     * @return number of deleted rows, on error returns -1
     */
    public long delete(long id) {
        // Stays -1 only when delete throws; otherwise it holds the row count, which is 0 when the
        // id is absent.
        int ret = -1;
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        try {
            ret = db.delete(getTableName(), TableItem.Const.COL_PROGRAM_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite delete error");
            ex.printStackTrace();
        } finally {
            // Runs on success and failure alike; the next method reopens the database through its
            // isOpen check.
            db.close();
        }
        return ret;
    }

    /**
     * lookup table by the program id number.
     * @param id
     * @return on error, returns null
     */
    public TableItem findById(long id) {
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        Cursor cursor;
        try {
            // Bound as a string parameter; on an SQL error the method returns null before any
            // cursor exists.
            cursor = db.rawQuery("select * from " + getTableName() + " where " + TableItem.Const.COL_PROGRAM_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite select error");
            ex.printStackTrace();
            return null;
        }

        // When no row matches, the caller still gets this TableItem with default fields (programId
        // 0, null strings), not null.
        TableItem item = new TableItem();
        if (cursor.moveToNext()) {
            item.setProgramId(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PROGRAM_ID)));
            item.setCtiId(cursor.getString(cursor.getColumnIndex(TableItem.Const.COL_CTI_ID)));
            item.setProgramName(cursor.getString(cursor.getColumnIndex(getDisplayProgramNameField())));
            item.setSyllabaryOrderNo(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_SYLLABARY_ORDER_NO)));
            item.setKanaColumnCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_KANA_COLUMN_CODE)));
            item.setAreaCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_AREA_CODE)));
            item.setPrefectureCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PREFECTURE_CODE)));
            item.setPgmTypeCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PGM_TYPE_CODE)));
            item.setKeypadAppName(cursor.getString(cursor.getColumnIndex(getColKeypadAppName())));
            // The female table is filled without a use_flag value by TableFemaleDao.upgradeDb, so
            // female items are forced to 1 instead of reading that column.
            if( isFemale() ){
                item.setUseFlag(1);
            }else {
                item.setUseFlag(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_USE_FLAG)));
            }
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * get the items for the given program ids.
     * @param progids
     * @return on error, returns the empty list.
     */
    public List<TableItem> findByProgsId(List<Integer> progids) {
        List<TableItem> items = new ArrayList<TableItem>();
        if(progids == null || progids.isEmpty()){
            return items;
        }
        // One findById per id, each opening and closing the database; duplicate ids give duplicate
        // items, and unmatched ids give default-filled items.
        for( long programId : progids){
            TableItem item = findById(programId);
            if( item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * get the all of the account list.
     * @return on error, returns null.
     */
    public List<TableItem> findAll() {
        return findAll( SortType.KANA );
    }
    public List<TableItem> findAll(SortType sortType) {

        // Stays null if the query throws, so callers see null on error and a list, possibly empty,
        // otherwise.
        List<TableItem> items = null;
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        Cursor cursor;
        try {
            // The KANA branch below repeats this ordering; the tie-breakers pgm_type_code then
            // syllabary_order_no keep program-type headers grouped inside each kana group.
            if(sortType == SortType.DEFAULT) {
                cursor = db.rawQuery("select * from " + getTableName() + " order by " + TableItem.Const.COL_KANA_COLUMN_CODE +"," + TableItem.Const.COL_PGM_TYPE_CODE  +"," + TableItem.Const.COL_SYLLABARY_ORDER_NO, null);

            }else
            if(sortType == SortType.KANA) {
                cursor = db.rawQuery("select * from " + getTableName() + " order by " + TableItem.Const.COL_KANA_COLUMN_CODE +"," + TableItem.Const.COL_PGM_TYPE_CODE  +","+TableItem.Const.COL_SYLLABARY_ORDER_NO, null);
            }else
            if(sortType == SortType.AREA) {
                cursor = db.rawQuery("select * from " + getTableName() + " order by " + TableItem.Const.COL_AREA_CODE +"," + TableItem.Const.COL_PGM_TYPE_CODE  +"," + TableItem.Const.COL_PREFECTURE_CODE + "," + TableItem.Const.COL_SYLLABARY_ORDER_NO, null);
            }else
            if(sortType == SortType.PREFECTURE) {
                cursor = db.rawQuery("select * from " + getTableName() + " order by " + TableItem.Const.COL_PREFECTURE_CODE +","+TableItem.Const.COL_CTI_ID, null);
            }else{
                // Reached by CALLHISTORY; getSeparator then adds no group headers, though
                // program-type headers still appear when pgm_type_code changes between rows.
                cursor = db.rawQuery("select * from " + getTableName(), null);

            }
        } catch (SQLiteException ex) {
            LogUtil.i(TAG_NAME, "SQLite select error");
            ex.printStackTrace();
            db.close();
            return items;
        }

        items = new ArrayList<TableItem>();
        while (cursor.moveToNext()) {
            TableItem item = new TableItem();
            item.setProgramId(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PROGRAM_ID)));
            item.setCtiId(cursor.getString(cursor.getColumnIndex(TableItem.Const.COL_CTI_ID)));
            item.setProgramName(cursor.getString(cursor.getColumnIndex(getDisplayProgramNameField())));
            item.setSyllabaryOrderNo(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_SYLLABARY_ORDER_NO)));
            item.setKanaColumnCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_KANA_COLUMN_CODE)));
            item.setAreaCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_AREA_CODE)));
            item.setPrefectureCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PREFECTURE_CODE)));
            item.setPgmTypeCode(cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PGM_TYPE_CODE)));
            item.setKeypadAppName(cursor.getString(cursor.getColumnIndex(getColKeypadAppName())));

            // USE FLAG
            if( (isFemale() && !isCust()) ||
                    cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_USE_FLAG)) != 0L ){


                //セパレータで分割する場合
                TableItem separatorItem = getSeparator(item,sortType);
                // Only rows that pass the use-flag test reach here: female, non-cust tables keep
                // every row, and the others need use_flag other than 0. The order is group header,
                // then program-type header, then the row itself.
                if(separatorItem != null)items.add(separatorItem);

                //セパレータで分割する場合（番組コード）
                TableItem separatorItemPgm = getPgmCodeSeparator(item);
                if(separatorItemPgm != null)items.add(separatorItemPgm);

                items.add(item);    // populate an account object from this query
            }
        }
        cursor.close();
        // The ticks are cleared after the cursor is closed, so the next findAll again opens with
        // headers on its first row.
        db.close();

        //フラグのクリア
        initTickFlag();

        return items;
    }

    /**
     * Returns a header only when the current sort key differs from the last one seen. For example,
     * with kana codes 1, 1, 2 the rows get headers before the first and third items only, since
     * the tick moves 1 then 2.
     */
    public TableItem getSeparator(TableItem item,SortType sortType){

        TableItem separatorItem   = null;

        //フラグ
        if(sortType == SortType.KANA) {
            if (tickKana == item.getKanaColumnCode()) {
                return separatorItem;
            }else{
                separatorItem = new TableItem();
                tickKana = item.getKanaColumnCode();
            }
        }else
        if(sortType == SortType.AREA) {
            if (tickArea == item.getAreaCode()) {
                return separatorItem;
            }else{
                separatorItem = new TableItem();
                tickArea = item.getAreaCode();
            }
        }else
        if(sortType == SortType.PREFECTURE) {
            if (tickPrefecture == item.getPrefectureCode()) {
                return separatorItem;
            }else{
                separatorItem = new TableItem();
                tickPrefecture = item.getPrefectureCode();
            }
        }else{
            // other sort types have no separator
            return separatorItem;
        }

        //セパレータ設定
        separatorItem.setSeparator(true);
        separatorItem.setProgramName( getSeparatorName(item,sortType));
        return separatorItem;
    }
    public TableItem getPgmCodeSeparator(TableItem item){

        //フラグ
        TableItem separatorItem   = null;

        // This tick is never reset when a group header appears, so rows kana 1 and pgm 3 followed
        // by kana 2 and pgm 3 get a kana header before the second row but no program-type header.
        if(tickPgmCode == item.getPgmTypeCode()) {
            return separatorItem;
        }else{
            tickPgmCode = item.getPgmTypeCode();
        }

        //セパレータ設定
        separatorItem = new TableItem();
        separatorItem.setSeparator(true);
        separatorItem.setPgmSeparator(true);
        // The title comes from the program-type code and the user type; the name-lookup table and
        // its query are outside this class.
        separatorItem.setProgramName( TablePgmDisplayNmDao.getPgmCodeNM(this.mContext, item.getPgmTypeCode()           // 番組コード
                                                                        ,getUserTypeCode()));                          // ユーザタイプ(女性番組：2 男性番組：1)

        return separatorItem;
    }

    /**
     * Maps the group key to a title through the kana, area or prefecture lookup; getSeparator
     * calls it only for those three sort types.
     */
    public String getSeparatorName(TableItem item,SortType sortType){

        // Returned only for sort types without a lookup branch.
        String title = "undef";

        if(sortType == SortType.KANA) {
            title = TableKanaDao.getKanaName(mContext, item.getKanaColumnCode());
        }else
        if(sortType == SortType.AREA) {
            title = TableAreaDao.getAreaName(mContext,item.getAreaCode());
        }else
        if(sortType == SortType.PREFECTURE) {
            title = TablePrefectureDao.getPrefectureName(mContext, item.getPrefectureCode());
        }
        return title;
    }


    /**
     * lookup table by cti id.
     * @param ctiId
     * @return on error, returns -1
     */
    public int findProgramIdByCtiId(String ctiId) {
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        Cursor cursor;
        try {
            cursor = db.rawQuery("select * from " + getTableName() + " where " + TableItem.Const.COL_CTI_ID + " = ?",
                    new String[]{ctiId});
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite select error");
            ex.printStackTrace();
            return -1;
        }

        // Only the first matching row is read; -1 means no match or, through the earlier return, a
        // query error.
        int program_id = -1;
        if ( cursor.moveToNext() ) {
            program_id = cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PROGRAM_ID));
        }
        cursor.close();
        db.close();
        return program_id;
    }

    /**
     * lookup table by the extension number.
     * @param exten
     * @return on error, returns -1
     */
    public int findProgramIdByExten(String exten) {
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        Cursor cursor;
        try {
            // The searched column follows getColKeypadAppName, so for a table where neither flag
            // is set this matches against display_phone_number.
            cursor = db.rawQuery("select * from " + getTableName() + " where " + getColKeypadAppName() +" = ?",
                    new String[]{exten});
        } catch (SQLiteException ex) {
            LogUtil.d(TAG_NAME, "SQLite select error");
            ex.printStackTrace();
            return -1;
        }

        int program_id = -1;
        if ( cursor.moveToNext() ) {
            program_id = cursor.getInt(cursor.getColumnIndex(TableItem.Const.COL_PROGRAM_ID));
        }
        cursor.close();
        db.close();
        return program_id;
    }

    /**
     * select count(*) from <table_name>
     * @return error returns -1,success returns greater than or equal to zero
     */
    public long getCount() {
        // Reopens read-only here, unlike the other methods, and leaves the database open
        // afterwards.
        if (!db.isOpen()) {
            db = userOpenHelper.getReadableDatabase();
        }
        long numRows = -1L;
        try {
            // Any exception, not just SQLiteException, is logged and leaves the -1 result.
            numRows = DatabaseUtils.queryNumEntries(db, getTableName());
        } catch (Exception ex) {
            LogUtil.w(TAG_NAME, "select count(*) " + getTableName() + " error: " + ex);
        }
        return numRows;
    }

}
