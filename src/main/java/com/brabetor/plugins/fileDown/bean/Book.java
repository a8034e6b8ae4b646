/*
 * Holds one book row whose fields never change. Only cover can be read back, and after a download
 * DownPluginTest finds it holding the image as a base64 data URL.
 */
package com.brabetor.plugins.fileDown.bean;

/**
 * One row of the book table; the constructor takes the columns in BaseDAO's select order.
 */
public class Book {
	private int id;
	private String book_id;
	private String title;
	private String cover;
	private int pay_by_vip;
	private String user_id;

	public Book(int id, String book_id, String title, String cover, int pay_by_vip, String user_id) {
		this.id = id;
		this.book_id = book_id;
		this.title = title;
		this.cover = cover;
		this.pay_by_vip = pay_by_vip;
		this.user_id = user_id;
	}

	public String getCover() {
		return cover;
	}
}
