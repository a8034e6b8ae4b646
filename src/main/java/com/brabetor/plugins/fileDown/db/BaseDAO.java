/*
 * Each public method opens its own read-write handle to the database file prepared by
 * DataBaseHelp. It then waits until that handle reports no lock, runs one query or a few
 * statements, and closes the handle in a finally block through closeDatabase. The tables are book,
 * chapter, app and setting, and rows are keyed by user_id together with a book, chapter or app id.
 * Every failure is rethrown as a RuntimeException. All methods are synchronized on the DAO
 * instance, so calls through one instance run one at a time.
 */
package com.brabetor.plugins.fileDown.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabetor.plugins.fileDown.bean.App;
import com.brabetor.plugins.fileDown.bean.Book;
import com.brabetor.plugins.fileDown.bean.Chapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseDAO {

	/**
	 * Built per DAO. Its constructor copies the bundled database and fills the setting table the
	 * first time in the process, so the file exists before any DAO method opens it.
	 */
	private DataBaseHelp dbhelp;

	public BaseDAO(Context context) {
		this.dbhelp = new DataBaseHelp(context);
	}

	/**
	 * 读取根路径
	 * @return
	 */
	public synchronized String getRootPath() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Stays empty when the setting table has no row, so callers get "" rather than null.
		String rootPath = "";
		try {
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			String sql = "select root_path from setting";
			cursor = db.rawQuery(sql, null);
			// Only the first row is read. DataBaseHelp.initSetting deletes all setting rows before
			// inserting one, so normally there is exactly one.
			if (cursor.moveToFirst()) {
				rootPath = cursor.getString(0);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
		return rootPath;
	}
	
	/**
	 * 读取书本信息
	 * @param user_id
	 * @param book_id
	 * @return
	 */
	public synchronized Book getBookByUserIdAndBookId(String user_id,String book_id) {
		// Null is returned when no row matches user_id and book_id.
		Book book = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			String sql = "select id,book_id,title,cover,pay_by_vip,user_id from book where user_id=? and book_id=?";
			cursor = db.rawQuery(sql, new String[] { user_id,book_id });
			if (cursor.moveToNext()) {
				// The cursor indexes follow the select list, so adding or reordering columns in
				// the query means changing these indexes to match.
				book = new Book(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4),
						cursor.getString(5));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}
		return book;
	}
	/**
	 * 读取章节信息
	 * @param user_id
	 * @param chapter_id
	 * @return
	 */
	public synchronized Chapter getChapterByUserIdAndChapterId(String user_id, String chapter_id) {
		// Null is returned when no row matches. If several rows match, only the first is used.
		Chapter chapter = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			String sql = "select id,chapter_id,book_id,title,downloaded,total,completed,serial_number,paused,hide,user_id from chapter where user_id=? and chapter_id=?";
			cursor = db.rawQuery(sql,new String[] { user_id,chapter_id });
			if (cursor.moveToNext()) {
				// The eleven cursor indexes follow the select list order and must change together
				// with it.
				chapter = new Chapter(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getInt(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getInt(7),
						cursor.getInt(8),
						cursor.getInt(9),
						cursor.getString(10));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(db);
		}

		return chapter;
	}
	/**
	 * 插入书籍信息
	 * @param user_id
	 * @param book_id
	 * @param title
	 * @param cover
	 * @param pay_by_vip
	 */
    public synchronized void insertBook(String user_id, String book_id, String title, String cover, boolean pay_by_vip) {
    	SQLiteDatabase db = null;
		try {
			String sql = "insert into book (user_id,book_id,title,cover,pay_by_vip) values (?,?,?,?,?) ";
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// Android's argument binding stores the boolean pay_by_vip as 1 or 0, which is why
			// getBookByUserIdAndBookId reads it back with getInt. Columns not listed here, such as
			// id, take whatever the table defines for them.
			db.execSQL(sql, new Object[]{user_id, book_id, title, cover, pay_by_vip});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
    }
	/**
	 * 插入章节信息
	 * @param user_id
	 * @param book_id
	 * @param chapter_id
	 * @param title
	 * @param serial_number
	 */
    public synchronized void insertChapter(String user_id, String book_id, String chapter_id, String title, int serial_number, int total) {
    	SQLiteDatabase db = null;
		try {
			String sql = "insert into chapter (user_id,book_id,chapter_id,title,serial_number,total) values (?,?,?,?,?,?) ";
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// Columns not listed here, such as downloaded, completed, paused and hide, start with
			// the table's own values for a new row.
			db.execSQL(sql, new Object[]{user_id, book_id, chapter_id, title, serial_number, total});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
    }
	/**
	 * 插入app信息
	 * @param user_id
	 * @param book_id
	 * @param chapter_id
	 * @param app_id
	 * @param title
	 * @param url
	 * @param serial_number
	 */
    public synchronized void insertApp(String user_id, String book_id, String chapter_id, String app_id, String title, String url, int serial_number, int total) {
    	SQLiteDatabase db = null;
		try {
			String sql = "insert into app (user_id,book_id,chapter_id,app_id,title,url,serial_number,total) values (?,?,?,?,?,?,?,?) ";
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// completed is not set here. The row appears in getDownloadAppForChapter only if the
			// table's value for completed on a new row is 0.
			db.execSQL(sql, new Object[]{user_id, book_id, chapter_id, app_id, title, url, serial_number, total});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
    }
	/**
	 * 更新图书封面
	 * @param user_id
	 * @param book_id
     */
	public synchronized void updateBookCover(String user_id, String book_id, String cover) {
		SQLiteDatabase db = null;
		String updateSql = "update book set cover=? where user_id=? and book_id=?";
		try {
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// If execSQL throws, setTransactionSuccessful is never reached, and closeDatabase ends
			// the open transaction, which rolls the update back.
			db.beginTransaction();
			db.execSQL(updateSql, new Object[] {cover, user_id,book_id});
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
	}

	/**
	 * 获取某章节中未下载完成的app列表
	 * @param chapter_id
	 * @return
     */
	public synchronized List<App> getDownloadAppForChapter(String chapter_id, String user_id) {
		List<App> appList = new ArrayList<App>();
		String sql= "select id,app_id,chapter_id,book_id,title,downloaded,total,completed,unpacked,serial_number,url,user_id from app where chapter_id=? and user_id=? and completed = ? " +
				"order by serial_number";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// The "0" argument keeps only rows not yet marked completed. Once
			// updateAppDownloadCompleted sets completed to 1, an app drops out of this list.
			cursor = db.rawQuery(sql,new String[] { chapter_id,user_id,"0" });
			while (cursor.moveToNext()) {
				App app = new App(
						cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getInt(7),
						cursor.getInt(8),
						cursor.getInt(9),
						cursor.getString(10),
						cursor.getString(11));
				appList.add(app);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if(cursor!=null){
				cursor.close();
			}
			closeDatabase(db);
		}
		// The list is empty, never null, when nothing is pending.
		return appList;
	}
	/**
	 * 更新某app下载的进度，会有章节和app级累计更新
	 * @param user_id
	 * @param app_id
	 * @param downloaded
     */
	public synchronized void updateAppOrChapterDownloaded(String user_id, String chapter_id,String app_id, int downloaded) {
		SQLiteDatabase db = null;
		// Both statements add a delta rather than set a total. For example, an app at 300 and its
		// chapter at 1200 with downloaded = 200 become 500 and 1400. The app row is matched by
		// user_id and app_id only, not by chapter.
		String updateSql = "update app set downloaded=downloaded+? where user_id=? and app_id=?";
		String updateSql2 = "update chapter set downloaded=downloaded+? where user_id=? and chapter_id=?";
		try {
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// Both increments share one transaction, so a failure in either leaves neither applied
			// once closeDatabase ends it.
			db.beginTransaction();
			db.execSQL(updateSql, new Object[]{downloaded, user_id, app_id});
			db.execSQL(updateSql2, new Object[]{downloaded, user_id, chapter_id});
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
	}
	
	/**
	 * 删除某本书籍和所有相关的章节和app数据
	 * @param user_id
	 * @param book_id
	 */
	public synchronized void deleteBook(String user_id, String book_id) {
		SQLiteDatabase db = null;
		try {
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// App and chapter rows for the book are removed before the book row itself.
			db.delete("app", "user_id=? and book_id=?", new String[]{user_id,book_id});
			db.delete("chapter", "user_id=? and book_id=?", new String[]{user_id,book_id});
			db.delete("book", "user_id=? and book_id=?", new String[]{user_id,book_id});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}    	
	}
	
	/**
	 * 删除所有的书籍和所有相关的章节和app数据
	 */
	public synchronized void deleteBookAll() {
		SQLiteDatabase db = null;
		try {
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// An empty where clause deletes every row of each table, for all users, not just one.
			db.delete("app", "", new String[0]);
			db.delete("chapter", "", new String[0]);
			db.delete("book", "", new String[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}    	
	}

	/**
	 * 删除某章节和所有相关的app数据
	 * @param user_id
	 * @param chapter_id
	 */
	public synchronized void deleteChapter(String user_id, String chapter_id) {
		SQLiteDatabase db = null;
		try {
			db =  dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// The chapter's app rows are deleted first, then the chapter row. The book row is
			// kept.
			db.delete("app", "user_id=? and chapter_id=?", new String[]{user_id,chapter_id});
			db.delete("chapter", "user_id=? and chapter_id=?", new String[]{user_id,chapter_id});
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDatabase(db);
		}
	}

	/**
	 * 下载完成后更新app的状态
	 * @param user_id
	 * @param app_id
     */
	public synchronized void updateAppDownloadCompleted(String user_id, String app_id){
		SQLiteDatabase db = null;
		try {
			// unpacked is set to 1 together with completed.
			String sql = "update app set completed = 1,unpacked = 1 " +
					"where user_id=? and app_id=?";
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			db.execSQL(sql, new String[]{user_id, app_id});
		}catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			closeDatabase(db);
		}
	}

	/**
	 * 下载完成后更新chapter的状态
	 * @param user_id
	 * @param chapter_id
     */
	public synchronized void updateChapterDownloadCompleted(String user_id, String chapter_id){
		SQLiteDatabase db = null;
		try {
			String sql = "update chapter set completed = 1 " +
					"where user_id=? and chapter_id=?";
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			db.execSQL(sql, new String[]{user_id, chapter_id});
		}catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			closeDatabase(db);
		}
	}

	/**
	 * 更新章节的hide状态
	 * @param user_id
	 * @param chapter_id
	 * @param hide
     */
	public synchronized void updateChapterHide(String user_id, String chapter_id, boolean hide){
		SQLiteDatabase db = null;
		try {
			String sql = "update chapter set hide = ? " +
					"where user_id=? and chapter_id=?";
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			// hide is bound as 1 or 0, the same way as pay_by_vip in insertBook.
			db.execSQL(sql, new Object[]{hide, user_id, chapter_id});
		}catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			closeDatabase(db);
		}
	}

	/**
	 * Hands the open handle, the query text and the JSON parameters to SQLiteAndroidDatabase and
	 * returns its JSON result. The handle is closed right after the call returns, so the result
	 * must not depend on the handle staying open.
	 */
	public synchronized JSONObject executeSqlBatchStatement(String query, JSONArray json_params){
		SQLiteDatabase db = null;
		JSONObject json_result;
		try {
			db = dbhelp.openDataBase(SQLiteDatabase.OPEN_READWRITE);
			isSQLiteDatabaseLocked(db);
			json_result = SQLiteAndroidDatabase.executeSqlBatchStatement(db, query, json_params);
		}catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			closeDatabase(db);
		}
		return json_result;
	}
	
	private void isSQLiteDatabaseLocked(SQLiteDatabase db) {
		// Polls once per second, with no upper bound, until the handle reports no lock held by any
		// thread, this one included. An interrupted sleep is printed and the loop carries on.
		while (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			System.out.println("db is locked by other or current threads!");
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A transaction that a failed statement left open is ended, which rolls it back. The close is
	 * skipped while any thread holds the lock, and the handle then stays open.
	 */
	public synchronized void closeDatabase(SQLiteDatabase db) {
		// A null db is accepted, so finally blocks can call this even when opening the database
		// threw.
		if (db != null && db.isOpen()) {
			if (db.inTransaction()) {
				db.endTransaction();
			}
			if (!db.isDbLockedByOtherThreads() && !db.isDbLockedByCurrentThread()) {
				db.close();
	        }
		}
	}

	public synchronized void resetDatabase() {
		// Forces DataBaseHelp to copy the bundled file again and rewrite the setting row, which
		// replaces all existing book, chapter and app data with the bundled contents.
		this.dbhelp.resetDataBase();
	}
}
