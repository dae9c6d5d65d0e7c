/*
 * Creates and versions the programitem.db SQLite file that holds the program_item table.
 * SQLiteOpenHelper calls onCreate on first open, which creates the table and inserts ten sample
 * rows. It calls onUpgrade when the stored version is below DB_VERSION, which drops the table and
 * runs onCreate again, so stored rows are replaced by the sample set.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 番組番号を簡易DBに格納化するRDB操作クラス
 *
 */
public class ProgramOpenHelper extends SQLiteOpenHelper
{
    // コンスタントデータ
    public static final int    DB_VERSION = 7;
    /**
     * Changing this name opens a different file. Raising DB_VERSION above makes existing installs
     * go through onUpgrade and lose their rows.
     */
    public static final String DB_NAME    = "programitem.db";
    // テーブル作成用のSQL文
    public static final String CREATE_TABLE =
            "create table " + ProgramItem.Const.TABLE_NAME + " ("+
                    ProgramItem.Const._ID        + " integer primary key autoincrement, "+
                    ProgramItem.Const.COL_NAME   + " text,"+
                    ProgramItem.Const.COL_TEL    + " text,"+
                    ProgramItem.Const.COL_YOMI   + " text,"+
                    ProgramItem.Const.COL_REGION + " integer,"+
                    ProgramItem.Const.COL_EXTEN  + " text"+
            ")";

    // テーブル削除用のSQL文
    public static final String DROP_TABLE = "drop table if exists " + ProgramItem.Const.TABLE_NAME;
    // 初期データ投入用のSQL文(参考)
    public static final String INIT_TABLE = "insert into " + ProgramItem.Const.TABLE_NAME +
            " ("+
            ProgramItem.Const.COL_NAME   + ", "+
            ProgramItem.Const.COL_TEL    + ", "+
            ProgramItem.Const.COL_YOMI   + ", "+
            ProgramItem.Const.COL_REGION +
            ") values ('テスト', 'XX-XX', 'テスト', 1) ";

    // constructor
    public ProgramOpenHelper(Context context)
    {
        // No CursorFactory is passed, so default cursors are used.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 初期データ作成
     */
    public static void init_table_sample(SQLiteDatabase db)
    {
        // サンプルデータを配置
        String[] names   = {"札幌MAX", "青森MAX", "秋田MAX", "宮城MAX", "仙台EGL",
                "栃木MAX", "東京MAX", "茨城MAX", "さいたMAX", "ぐんMAX"};
        String[] tels    = {"XXX-XXX-XXXX", "YYY-YYY-YYYY", "ZZZ-ZZZ-ZZZZ",
                "MMM-MMM-MMMM", "MMM-EAG-LESS",
                "TTT-TCG-TTTT", "TTT-TKY-TTTT", "III-IBK-0000",
                "SSS-STM-0000", "GGG-GNM-0000"};
        String[] yomis   = {"サッポロ", "アオモリ", "アキタ", "ミヤギ", "センダイ",
                "トチギ", "トウキョウ", "イバラキ", "サイタマ", "グンマ"};
        // The five arrays are parallel, so index i of each describes one row, and all must be as
        // long as names, which bounds the loop. The region codes match ProgramDao's map keys: one
        // row in 1, four in 2 and five in 3.
        int[]    regions = {1, 2, 2, 2, 2, 3, 3, 3, 3, 3};
        String[] extens  = {"9999", "9999", "9999", "9999", "9999",
                "9999", "9999", "9999", "9999", "9999"};
        for (int i=0; i<names.length; i++) {
            // Each row is a separate execSQL with the values written as SQL literals. _id is left
            // out so autoincrement assigns it.
            String sql = String.format(
                    "insert into %s (%s, %s, %s, %s, %s) values ('%s', '%s', '%s', %d, '%s')",
                    ProgramItem.Const.TABLE_NAME,
                    ProgramItem.Const.COL_NAME,
                    ProgramItem.Const.COL_TEL,
                    ProgramItem.Const.COL_YOMI,
                    ProgramItem.Const.COL_REGION,
                    ProgramItem.Const.COL_EXTEN,
                    names[i],
                    tels[i],
                    yomis[i],
                    regions[i],
                    extens[i]);
            db.execSQL(sql);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE);
        // The sample rows are inserted inside the creation callback, so a freshly created database
        // already holds them.
        init_table_sample(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
        // Drop then recreate discards every existing row, whatever the old and new versions are.
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }

}
