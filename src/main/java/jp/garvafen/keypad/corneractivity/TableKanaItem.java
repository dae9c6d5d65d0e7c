/*
 * Holds one row of the kana column table, a code and its display name, plus its schema constants.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

/**
 * table: t_kana_column
 */
public class TableKanaItem {
    private long kanaColumnCode;
    private String kanaColumnName;

    public long getKanaColumnCode() {
        return kanaColumnCode;
    }

    public void setKanaColumnCode(long kanaColumnCode) {
        this.kanaColumnCode = kanaColumnCode;
    }

    public String getKanaColumnName() {
        return kanaColumnName;
    }

    public void setKanaColumnName(String kanaColumnName) {
        this.kanaColumnName = kanaColumnName;
    }

    /**
     * Schema names read and written by TableKanaDao; the code column is its lookup key.
     */
    public static abstract class Const implements BaseColumns {
        public static final String TABLE_NAME = "t_kana_column";
        public static final String COL_KANA_COLUMN_CODE = "kana_column_code";
        public static final String COL_KANA_COLUMN_NAME = "kana_column_name";
    }
}
