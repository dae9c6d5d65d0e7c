/*
 * Reads and deletes rows of the program_item table through a ProgramOpenHelper database and turns
 * each row into a ProgramItem. findAll queries the table in the chosen order. For YOMI and REGION
 * ordering it calls getSeparator for each row, so a heading item is inserted whenever the first
 * reading character or the region code differs from the previous row; those last-seen values live
 * in the static tick fields. Each query or delete method reopens the database if an earlier call
 * closed it, and closes it again before returning. findByProgsId builds a history list by calling
 * findById once per id, under one heading item.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

/**
 * 番組番号を簡易DBに格納化するRDB操作クラス
 *
 */
public class ProgramDao
{
    // コンスタントデータ
    public final static String TAG_NAME = "ProgramDao";
    // ○レコードの取得順番を選択するENUM
    public enum SortType { YOMI, REGION, CALLHISTORY };

    // 地方コードと地方名のMAPテーブル
    public HashMap<Integer, String> regionMap;
    // 作業変数
    static String tickYomi;
    /**
     * Last reading character and region code seen by getSeparator. Being static, they are shared
     * by every ProgramDao instance. The constructor and findAll reset them through initTickFlag so
     * that the first row of a sorted listing can start a new heading.
     */
    static long tickRegion;

    // データベース
    private ProgramOpenHelper userOpenHelper;
    /**
     * Opened writable in the constructor. Each query or delete method closes it, so every method
     * checks isOpen and reopens it through the helper before using it.
     */
    private SQLiteDatabase db;

    // constructor
    public ProgramDao(Context context)
    {
        userOpenHelper = new ProgramOpenHelper(context);
        db = userOpenHelper.getWritableDatabase();
        initRegionMap();
        // The region names must exist before getSeparatorName runs, and the tick fields are reset
        // so the first listing starts a fresh heading sequence.
        initTickFlag();
    }

    //***************************** 地方名マップの初期化
    public void initRegionMap()
    {
        // Double-brace initialisation builds an anonymous HashMap subclass. Codes 1 to 3 are the
        // only keys, and any other region code falls back to "undef" in getSeparatorName.
        regionMap = new HashMap<Integer, String>() {{
            put(1, "北海道");
            put(2, "東北");
            put(3, "関東");
        }};
    }

    //***************************** フラグ変数の初期化
    public void initTickFlag()
    {
        tickYomi = "";
        tickRegion = -1;
    }

    // SQLdelete
    public long delete(long id)
    {
        // Returns the number of rows removed (0 when no row has that _id) or -1 if SQLite threw.
        // The database is closed in finally on both paths.
        int ret = -1;
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        try {
            ret = db.delete(ProgramItem.Const.TABLE_NAME, ProgramItem.Const._ID+" = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            LogUtil.d(TAG_NAME, "SQLite delete error");
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    // SQLselect
    public ProgramItem findById(long id)
    {
        Cursor c;

        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        try {
            c = db.rawQuery("select * from program_item where _id = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            LogUtil.d(TAG_NAME, "SQLite select error");
            e.printStackTrace();
            // Null is returned only when the query itself throws; findByProgsId drops such null
            // results.
            return null;
        }

        // The item is created before the loop, so when no row matches, the caller gets an empty
        // ProgramItem with id 0 and null strings rather than null.
        ProgramItem item = new ProgramItem();
        while (c.moveToNext())
        {
            item.setId(c.getInt(c.getColumnIndex(ProgramItem.Const._ID)));
            item.setName(c.getString(c.getColumnIndex(ProgramItem.Const.COL_NAME)));
            item.setTel(c.getString(c.getColumnIndex(ProgramItem.Const.COL_TEL)));
            item.setYomi(c.getString(c.getColumnIndex(ProgramItem.Const.COL_YOMI)));
            item.setRegion(c.getInt(c.getColumnIndex(ProgramItem.Const.COL_REGION)));
            item.setExten(c.getString(c.getColumnIndex(ProgramItem.Const.COL_EXTEN)));
            // Only the first matching row is copied into the item.
            break;
        }
        c.close();
        // Because the database is closed here, the next DAO call reopens it.
        db.close();

        return item;
    }

    // 履歴ベース検索
    public List<ProgramItem> findByProgsId(List<Integer> progids)
    {
        List<ProgramItem> items = new ArrayList<ProgramItem>();

        // 履歴のテーブルヘッダーを追加
        ProgramItem separator = new ProgramItem();
        separator.setSeparator(true);
        separator.setName("履歴");
        // The heading item is added first even when progids is empty, so the returned list has at
        // least one element.
        items.add(separator);

        // リストのサイズだけループ
        for (Integer it: progids) {
            // Each id costs its own query and its own open and close cycle inside findById.
            long id = it.intValue();
            ProgramItem item = findById(id);
            // An id with no matching row still yields a non-null empty item from findById; only
            // query errors are skipped.
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    // SQLselect
    public List<ProgramItem> findAll()
    {
        return findAll(SortType.YOMI);
    }
    public List<ProgramItem> findAll(SortType sortType)
    {
        // Stays null when the query throws, so callers must handle a null list as well as an empty
        // one.
        List<ProgramItem> items = null;
        if (!db.isOpen()) {
            db = userOpenHelper.getWritableDatabase();
        }

        Cursor c;

        try {
            if (sortType == SortType.YOMI) {
                c = db.rawQuery("select * from program_item order by yomi", null);
            } else if (sortType == SortType.REGION) {
                c = db.rawQuery("select * from program_item order by region", null);
            } else {
                // CALLHISTORY, the remaining SortType, reads in table order, and getSeparator adds
                // no headings for it.
                c = db.rawQuery("select * from program_item", null);
            }
        } catch (SQLiteException e) {
            LogUtil.i(TAG_NAME, "SQLite select error");
            e.printStackTrace();
            db.close();
            return items;
        }

        items = new ArrayList<ProgramItem>();
        while (c.moveToNext())
        {
            ProgramItem item = new ProgramItem();
            item.setId(c.getInt(c.getColumnIndex(ProgramItem.Const._ID)));
            item.setName(c.getString(c.getColumnIndex(ProgramItem.Const.COL_NAME)));
            item.setTel(c.getString(c.getColumnIndex(ProgramItem.Const.COL_TEL)));
            item.setYomi(c.getString(c.getColumnIndex(ProgramItem.Const.COL_YOMI)));
            item.setRegion(c.getInt(c.getColumnIndex(ProgramItem.Const.COL_REGION)));
            item.setExten(c.getString(c.getColumnIndex(ProgramItem.Const.COL_EXTEN)));

            // With YOMI order over the sample rows アオモリ, アキタ, イバラキ: the first row gets heading あ
            // before it, アキタ shares ア so no heading is added, and イバラキ gets い.
            ProgramItem separator = getSeparator(item, sortType);
            if (separator != null) {
                items.add(separator);
            }
            items.add(item);
        }
        c.close();
        db.close();
        // Resets the static tick fields so the next listing begins a fresh heading sequence
        // instead of comparing against this call's last row.
        initTickFlag();
        return items;
    }

    // テーブル見出しの追加
    public ProgramItem getSeparator(ProgramItem item, SortType sortType)
    {
        ProgramItem separator = null;
        if (sortType == SortType.YOMI)
        {
            // Compares only the first UTF-16 char of the reading. A null yomi throws
            // NullPointerException and an empty one throws StringIndexOutOfBoundsException.
            String y = (item.getYomi().substring(0, 1));
            // The raw katakana character is compared here, before any hiragana conversion, so アオモリ
            // and アキタ fall under one heading.
            if (tickYomi.equals(y)) {
                return null;
            } else {
                tickYomi = y;
            }
        } else if (sortType == SortType.REGION)
        {
            // Works on sorted input: with REGION order the codes arrive as 1, 2, 2, 2, 2, 3…, so
            // headings appear only at 1, 2 and 3.
            if (tickRegion != item.getRegion()) {
                tickRegion = item.getRegion();
            } else{
                return null;
            }
        } else {
            // CALLHISTORY and any other sort type never produce headings.
            return null;
        }
        // The heading is a bare ProgramItem with only separator and name set; its id stays 0.
        separator = new ProgramItem();
        separator.setSeparator(true);
        separator.setName(getSeparatorName(item, sortType));
        return separator;
    }

    // ヘッダーネームの設定
    public String getSeparatorName(ProgramItem item, SortType sortType)
    {
        String name = "undef";
        if (sortType == SortType.YOMI) {
            char c = item.getYomi().charAt(0);   // 先頭文字のみを取得
            // Katakana from ア to ン shifts to the matching hiragana by the fixed distance between
            // the two Unicode blocks; for example, サ of サッポロ becomes さ. Characters outside that
            // range, such as ヴ or the long-vowel mark, pass through unchanged.
            if ((c >= 'ア') && (c <= 'ン')) {    // カタカナをひらがなに変換
                c = (char) (c - 'ア' + 'あ');
            }
            name = String.valueOf(c);
        } else if (sortType == SortType.REGION) {
            int regionCode = (int)item.getRegion();
            // Region codes missing from regionMap keep the name undef.
            if (regionMap.get(regionCode) != null) {
                name = regionMap.get(regionCode);
            }
        }
        return name;
    }
}
