/*
 * Mutable record of one call history entry. Each field is set and read separately with no checks,
 * and gender is kept as a long.
 */
package jp.garvafen.keypad.corneractivity;

import java.sql.Timestamp;

/**
 * One row of call_history_item: a program called, the gender it was called as, and when.
 */
public class CallHistoryItem {
	private long id;
	private long programId;
	private long gender;
	private Timestamp createdAt;

	public void setId(long id) {
		this.id = id;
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

	/**
	 * Returns the stored Timestamp itself, and Timestamp is mutable, so a caller that changes it
	 * changes this item.
	 */
	public Timestamp getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Timestamp createdAt) {
		this.createdAt = createdAt;
	}
}
