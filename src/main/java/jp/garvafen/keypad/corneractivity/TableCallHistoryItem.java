/*
 * Holds one row of the call-history table, together with the table and column names that
 * TableCallHistoryDao uses to read and write it.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

import java.sql.Timestamp;

public class TableCallHistoryItem {
	// 通話履歴テーブルカラム定義
	public static abstract class Const implements BaseColumns {
		/**
		 * The names must match the SQL that TableCallHistoryDao builds from them. Const is
		 * abstract, so it is used only for its constants.
		 */
		public final static String TABLE_NAME      = "t_call_record";
		public final static String COL_CALL_RECORD_ID = "call_record_id";
		public final static String COL_PROGRAM_ID  = "program_id";
		public final static String COL_GENDER      = "gender";
		public final static String COL_DATETIME    = "datetime";
	};
	
	// カラムフィールド
	private long callRecordId;
	private long programId;
	private long gender;
	/**
	 * This is filled by parsing the datetime column with Timestamp.valueOf.
	 */
	private Timestamp updatedAt;
	
	public long getCallRecordId() {
		return callRecordId;
	}
	public void setCallRecordId(long callRecordId) {
		this.callRecordId = callRecordId;
	}

	public long getProgramId() {
		return programId;
	}
	public void setProgramId(long programId) {
		this.programId = programId;
	}
	public long getGender() {
		return gender;
	}
	public void setGender(long gender) {
		this.gender = gender;
	}
	public Timestamp getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(Timestamp updatedAt) {
		this.updatedAt = updatedAt;
	}
	
};
