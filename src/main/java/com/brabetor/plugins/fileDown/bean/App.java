/*
 * Holds one app row passed whole to the constructor. Only app_id, downloaded, total and url can be
 * read back, and nothing changes the fields after construction.
 */
package com.brabetor.plugins.fileDown.bean;

/**
 * One row of the app table; the constructor takes the columns in BaseDAO's select order.
 */
public class App {
	private int id;
	private String app_id;
	private String chapter_id;
	private String book_id;
	private String title;
	/**
	 * In DownPluginTest, total is the zip's byte size and downloaded is the stored offset that a
	 * resumed download sends as its Range start, so equal values mean the file is fully fetched.
	 */
	private int downloaded;
	private int total;
	private int completed;
	private int unpacked;
	private int serial_number;
	private String url;
	private String user_id;

	public App(int id, String app_id, String chapter_id, String book_id, String title, int downloaded,
			int total, int completed, int unpacked, int serial_number, String url, String user_id) {
		this.id = id;
		this.app_id = app_id;
		this.chapter_id = chapter_id;
		this.book_id = book_id;
		this.title = title;
		this.downloaded = downloaded;
		this.total = total;
		this.completed = completed;
		this.unpacked = unpacked;
		this.serial_number = serial_number;
		this.url = url;
		this.user_id = user_id;
	}

	public String getApp_id() {
		return app_id;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public int getTotal() {
		return total;
	}

	public String getUrl() {
		return url;
	}
}
