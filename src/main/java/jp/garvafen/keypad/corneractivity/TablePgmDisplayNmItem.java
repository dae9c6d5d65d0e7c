/*
 * Holds one t_pgm_display_nm row and names that table, its columns and the user type code values.
 * TablePgmDisplayNmDao fills it from cursors and uses the column names in its queries and inserts.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

public class TablePgmDisplayNmItem {
	private long pgmDisplayId; // 商品区分コード表示名称ID
	private long pgmTypeCode;// 商品区分コード
	private long userTypeCode;// ユーザー区分コード
	private String pgmDisplayName;// 商品区分コード表示名称

	public long getPgmDisplayId() {
		return pgmDisplayId;
	}

	public void setPgmDisplayId(long pgmDisplayId) {
		this.pgmDisplayId = pgmDisplayId;
	}

	public long getPgmTypeCode() {
		return pgmTypeCode;
	}

	public void setPgmTypeCode(long pgmTypeCode) {
		this.pgmTypeCode = pgmTypeCode;
	}

	public long getUserTypeCode() {
		return userTypeCode;
	}

	public void setUserTypeCode(long userTypeCode) {
		this.userTypeCode = userTypeCode;
	}

	public String getPgmDisplayName() {
		return pgmDisplayName;
	}

	public void setPgmDisplayName(String pgmDisplayName) {
		this.pgmDisplayName = pgmDisplayName;
	}
	/** テーブル定数 */
	public static abstract class Const implements BaseColumns {
		// テーブル名
		public static final String TABLE_NAME = "t_pgm_display_nm";
		// カラム
		public static final String COL_PGM_DISPLAY_ID = "pgm_display_id";
		public static final String COL_PGM_TYPE_CODE = "pgm_type_code";
		public static final String COL_USER_TYPE_CODE = "user_type_code";
		public static final String COL_PGM_DISPLAY_NM = "pgm_display_nm";

		//ユーザー区分コード定数
		/** 男性 */
		public static final long USER_TYPE_CODE_MALE = 1;
		/** 女性 */
		public static final long USER_TYPE_CODE_FEMALE = 2;
		/**
		 * A third user_type_code value beside male 1 and female 2, matched against the
		 * user_type_code column when passed to findByCodes.
		 */
		public static final long USER_TYPE_CODE_CUST = 3;
	}

}
