/*
 * Holds one t_pgm_type row, a product code and its type name, and names the table and columns from
 * which TablePgmCodeDao builds its queries and inserts.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

public class TablePgmCodeItem {
	private long pgmCode;//商品コード  
	private String pgmTypeName;//商品コード名称  
	public long getPgmCode() {
		return pgmCode;
	}
	public void setPgmCode(long pgmCode) {
		this.pgmCode = pgmCode;
	}
	public String getPgmTypeName() {
		return pgmTypeName;
	}
	public void setPgmTypeName(String pgmTypeName) {
		this.pgmTypeName = pgmTypeName;
	}
	
	/** テーブル定数 */
	public static abstract class Const implements BaseColumns {
		// テーブル名
		public static final String TABLE_NAME = "t_pgm_type";
		// カラム
		public static final String COL_PGM_CODE = "pgm_type_code";
		public static final String COL_PGM_TYPE_NAME = "pgm_type_name";
	}

}
