/*
 * Mutable holder for one notice. The date is kept as a String, so any parsing or formatting
 * happens where it is set or shown.
 */
package jp.garvafen.keypad.corneractivity;

/**
 * One notice of the notice list.
 */
public class InfomationItem {
	private String title;
	private String content;
	private String date;
	private boolean isNew;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
}
