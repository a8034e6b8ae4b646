/*
 * Holds one chapter row. downloaded is the only field with a setter, so progress can be updated on
 * the object while the other columns stay as they were read.
 */
package com.brabetor.plugins.fileDown.bean;

/**
 * One row of the chapter table; the constructor takes the columns in BaseDAO's select order.
 */
public class Chapter {
	private int id;
	private String chapter_id;
	private String book_id;
	private String title;
	/**
	 * The chapter's byte count across all its apps; DownPluginTest's newtask sets the chapter
	 * total to the sum of the app zip sizes.
	 */
	private int downloaded;
	private int total;
	private int completed;
	private int serial_number;
	private int paused;
	private int hide;
	private String user_id;

	public Chapter(int id, String chapter_id, String book_id, String title, int downloaded, int total,
			int completed, int serial_number, int paused, int hide, String user_id) {
		this.id = id;
		this.chapter_id = chapter_id;
		this.book_id = book_id;
		this.title = title;
		this.downloaded = downloaded;
		this.total = total;
		this.completed = completed;
		this.serial_number = serial_number;
		this.paused = paused;
		this.hide = hide;
		this.user_id = user_id;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}

	public int getTotal() {
		return total;
	}
}
