/*
 * Plain value holder for one program_item row, plus a separator flag that marks the heading
 * entries ProgramDao inserts into its lists. The nested Const class names the table and columns
 * shared by ProgramOpenHelper's SQL and ProgramDao's cursor reads.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

/**
 * 番組情報を格納するデータクラス
 *
 */
public class ProgramItem
{
    // コンスタントデータ
    // データベースの構造定義
    public static abstract class Const implements BaseColumns
    {
        /**
         * _id is inherited from BaseColumns. These names must match the columns created by
         * ProgramOpenHelper.CREATE_TABLE, or getColumnIndex in ProgramDao returns -1.
         */
        public static final String TABLE_NAME = "program_item";
        public static final String COL_NAME   = "name";
        public static final String COL_TEL    = "tel";
        public static final String COL_YOMI   = "yomi";
        public static final String COL_REGION = "region";
        public static final String COL_EXTEN  = "exten";
    }

    // メンバー変数
    private long   id;
    private String name;
    private String tel;
    private String yomi;
    private long   region;
    private String exten;
    /**
     * Public as well as reachable through isSeparator and setSeparator. Heading items have only
     * this flag and name set.
     */
    public  boolean separator = false;

    // ゲッター・セッター
    public long getId() { return id; }
    public void setId(long i) { this.id = i; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }

    public String getYomi() { return yomi; }
    public void setYomi(String yomi) { this.yomi = yomi; }

    public long getRegion() { return region; }
    public void setRegion(long r) { this.region = r; }

    public String getExten() { return exten; }
    public void setExten(String e) { this.exten = e; }

    public boolean isSeparator() { return separator; }
    public void setSeparator(boolean isSeparator) { this.separator = isSeparator; }
}
