/*
 * Lets JavaScript manage offline chapter downloads: it stores book, chapter and app records, runs
 * one download at a time, and deletes stored files and rows. All actions except "pause" use one
 * static BaseDAO, which only the "initdb" action creates, so "initdb" must finish first. "newtask"
 * records a book, chapter and app entries, and "download" then starts a ChapterDownLoad for that
 * chapter. Before starting, it pauses and drops every running download. Files sit under
 * root/user_id/book_id/chapter_id, and deletes and clears run on Cordova's thread pool, each
 * sending one result when done.
 */
package com.brabetor.plugins.fileDown;

import com.brabetor.plugins.fileDown.bean.Book;
import com.brabetor.plugins.fileDown.bean.Chapter;
import com.brabetor.plugins.fileDown.db.BaseDAO;
import com.brabetor.plugins.fileDown.service.ChapterDownLoad;
import com.brabetor.plugins.fileDown.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownPlugin extends CordovaPlugin {
	/**
	 * Actions are compared as ACTION_X.equals(action), so a null action matches none of them.
	 */
	public static String ACTION_DOWNLOAD = "download";

	public static String ACTION_PAUSE = "pause";

	public static String ACTION_DELETE = "delete";

	public static String ACTION_INITDB = "initdb";

	public static String ACTION_NEWTASK = "newtask";

	public static String ACTION_CLEARDOWNLOAD = "cleardownload";

	public static String ACTION_EXECSQL = "execsql";

	/**
	 * Null until the background task started by "initdb" assigns it.
	 */
	private static BaseDAO dao;

	/**
	 * Keyed as user_id-book_id-chapter_id, e.g. "7-12-305", and holds at most one entry after each
	 * download or pause call.
	 */
	private static Map<String, ChapterDownLoad> THREAD_MAP = new HashMap<String, ChapterDownLoad>();

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) {

		if (ACTION_DOWNLOAD.equals(action)) {
			if (args.length() == 0) {
				callbackContext.error("没有参数");
				return false;
			}

			String user_id = "";
			String book_id = "";
			String chapter_id = "";
			try {
				JSONObject jsonObj = args.getJSONObject(0);
				user_id = jsonObj.getString("user_id");
				book_id = jsonObj.getString("book_id");
				chapter_id = jsonObj.getString("chapter_id");
				// A missing key throws and is caught below, while an empty string is rejected
				// here.
				if ("".equals(user_id) || "".equals(book_id) || "".equals(chapter_id)) {
					callbackContext.error("参数没有赋值");
					return false;
				}
			} catch (Exception e) {
				callbackContext.error("参数错误");
				return false;
			}

			try {
				// 暂停并移除其他正在进行的下载
				if (THREAD_MAP.size() > 0) {
					Set<String> keySet = THREAD_MAP.keySet();
					// A fresh iterator is taken on every pass, so removing the key never disturbs
					// an iterator in use. The loop ends once the map is empty.
					while (keySet.iterator().hasNext()) {
						String key = keySet.iterator().next();
						THREAD_MAP.get(key).pause();
						THREAD_MAP.remove(key);
					}
				}

				ChapterDownLoad download = new ChapterDownLoad(cordova.getActivity(), user_id, book_id, chapter_id,
						callbackContext, dao);
				THREAD_MAP.put(user_id + "-" + book_id + "-" + chapter_id, download);
				download.start();

				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "start");
				// Keeping the callback lets the same callback carry later results from the
				// download, which was given callbackContext.
				pluginResult.setKeepCallback(true);

				callbackContext.sendPluginResult(pluginResult);
				return true;
			} catch (Exception e) {
				callbackContext.error("启动下载发生异常");
				return false;
			}

		} else if (ACTION_PAUSE.equals(action)) {
			try {
				if (THREAD_MAP.size() > 0) {
					Set<String> keySet = THREAD_MAP.keySet();
					while (keySet.iterator().hasNext()) {
						String key = keySet.iterator().next();
						THREAD_MAP.get(key).pause();
						THREAD_MAP.remove(key);
					}
				}
				callbackContext.success("暂停成功");
				return true;
			} catch (Exception e) {
				callbackContext.error("暂停下载发生异常");
				return false;
			}

		} else if (ACTION_DELETE.equals(action)) {
			if (args.length() == 0) {
				callbackContext.error("没有参数");
				return false;
			}
			try {
				JSONObject jsonObj = args.getJSONObject(0);
				String type = jsonObj.getString("type");
				final String user_id = jsonObj.getString("user_id");
				// The ids array is flattened to plain strings, e.g. ["a","b"] joins to
				// "\"a\",\"b\"", and after stripping quotes it splits to {a, b}. An empty array
				// splits to one empty string, so the length check below is what catches it.
				final String[] ids = jsonObj.getJSONArray("ids").join(",").replace("\"", "").split(",");

				if ("".equals(type) || "".equals(user_id) || ids.length == 0
						|| jsonObj.getJSONArray("ids").length() == 0) {
					callbackContext.error("参数不完整");
					return false;
				}
				// Root path is read here and captured by the background task.
				final String rootPath = dao.getRootPath();
				if ("book".equals(type)) {
					cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							for (String bid : ids) {
								File bookDir = new File(rootPath + File.separator + user_id + File.separator + bid);
								// The directory is removed only when it resolves inside the root,
								// but the database rows are deleted either way.
								if (isUnderRoot(rootPath, bookDir)) {
									FileUtil.deleteDir(bookDir);
								}
								dao.deleteBook(user_id, bid);
							}
							// One success result is sent after every id has been handled.
							callbackContext.success("删除成功");
						}
					});
					return true;
				} else if ("chapter".equals(type)) {
					// book_id is required only for chapter deletes, where it forms the middle path
					// segment.
					final String book_id = jsonObj.getString("book_id");
					cordova.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							for (String chpid : ids) {
								File chapterDir = new File(
										rootPath + File.separator + user_id + File.separator + book_id + File.separator + chpid);
								if (isUnderRoot(rootPath, chapterDir)) {
									FileUtil.deleteDir(chapterDir);
								}
								dao.deleteChapter(user_id, chpid);
							}
							callbackContext.success("删除成功");
						}
					});
					return true;
				}
			} catch (Exception e) {
				callbackContext.error("参数错误" + e.getMessage());
				return false;
			}

		} else if (ACTION_CLEARDOWNLOAD.equals(action)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						dao.deleteBookAll();
					} catch (Exception e) {
						// 如果删除数据库失败，尝试重置数据库
						dao.resetDatabase();
					}
					try {
						String rootPath = dao.getRootPath();
						// 删除用户目录
						FileUtil.deleteSubDirs(new File(rootPath));

						// Reached only if listing and deleting the directories did not throw.
						callbackContext.success("删除成功");
					} catch (Exception e) {
						callbackContext.error("删除错误" + e.getMessage());
					}
				}
			});
			return true;
		} else if (ACTION_NEWTASK.equals(action)) {
			if (args.length() == 0) {
				callbackContext.error("没有参数");
				return false;
			}
			try {

				JSONObject jsonObj = args.getJSONObject(0);
				// These fields are read before the task is queued, so a missing one fails right
				// away through the outer catch.
				final String book_id = jsonObj.getString("book_id");
				final String user_id = jsonObj.getString("user_id");
				final String title = jsonObj.getString("title");
				final String cover = jsonObj.getString("cover");
				final boolean pay_by_vip = jsonObj.getBoolean("pay_by_vip");

				JSONObject chapter = jsonObj.getJSONObject("chapter");
				final String chapter_id = chapter.getString("chapter_id");
				final JSONArray apps = chapter.getJSONArray("apps");

				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						// Declared outside the try so the catch can tell whether this call created
						// the chapter.
						boolean isNewChapter = false;
						try {
							boolean isNewBook = false;
							Book _book = dao.getBookByUserIdAndBookId(user_id, book_id);
							if (_book == null) {
								dao.insertBook(user_id, book_id, title, cover, pay_by_vip);
								isNewBook = true;
							}
							Chapter _chapter = dao.getChapterByUserIdAndChapterId(user_id, chapter_id);
							if (_chapter == null) {
								// The chapter's title, serial_number and total are read only when
								// the chapter is new. A missing field throws into the rollback
								// path.
								dao.insertChapter(user_id, book_id, chapter_id, chapter.getString("title"),
										chapter.getInt("serial_number"), chapter.getInt("total"));
								isNewChapter = true;
							}
							// An insert failure stops the loop and leads to the catch, so earlier
							// app rows stay in place.
							for (int i = 0; i < apps.length(); i++) {
								JSONObject app = apps.getJSONObject(i);
								dao.insertApp(user_id, book_id, chapter_id, app.getString("app_id"), app.getString("title"),
										app.getString("url"), app.getInt("serial_number"), app.getInt("total"));
							}

							// The hide flag is cleared whether the chapter was just added or
							// already stored.
							dao.updateChapterHide(user_id, chapter_id, false);

							JSONObject obj = new JSONObject();
							// The flag is sent as the string "true" or "false", not as a JSON
							// boolean.
							obj.put("isNewBook", isNewBook ? "true" : "false");

							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
							callbackContext.sendPluginResult(pluginResult);

						} catch (Exception e) {

							// A rollback error is swallowed so that the error callback below
							// always runs.
							try {
								// 如果添加失败，回滚本次新建的章节；已有的章节和它的记录保留
								if (isNewChapter) {
									dao.deleteChapter(user_id, chapter_id);
								}
							} catch (Exception e2) {
							}

							callbackContext.error("添加任务错误:" + e.getMessage());
						}
					}
				});

				return true;
			} catch (Exception e) {
				callbackContext.error("参数错误" + e.getMessage());
				return false;
			}
		} else if (ACTION_EXECSQL.equals(action)) {
			try {
				JSONObject arg = args.getJSONObject(0);
				final String sql = arg.getString("sql");
				final JSONArray params = arg.getJSONArray("params");

				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The DAO result object is passed back to JavaScript unchanged.
							JSONObject obj = dao.executeSqlBatchStatement(sql, params);
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
							callbackContext.sendPluginResult(pluginResult);
						} catch (Exception e) {
							callbackContext.error("error");
						}
					}
				});

				return true;
			} catch (Exception e) {
				callbackContext.error("error");
				return false;
			}
		} else if (ACTION_INITDB.equals(action)) {
			try {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Success is reported only after the shared DAO has been assigned.
							dao = new BaseDAO(cordova.getActivity());
							callbackContext.success("数据库初始化成功");
						} catch (Exception e) {
							callbackContext.error("数据库初始化失败");
						}
					}
				});
				return true;
			} catch (Exception e) {
				callbackContext.error("数据库初始化失败 - " + e.getMessage() + "\n" + e.getStackTrace()[0].getLineNumber());
				return false;
			}
		}
		return true;
	}

	/**
	 * Canonical paths resolve "." and ".." and links. The separator is appended so that
	 * "/r/root2/x" does not pass for base "/r/root". An IOException yields false, so nothing is
	 * deleted.
	 */
	private static boolean isUnderRoot(String rootPath, File target) {
		try {
			String base = new File(rootPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the shared DAO only when none exists, leaving it null if construction throws.
	 */
	private void init() {
		if (dao == null) {
			try {
				dao = new BaseDAO(cordova.getActivity());
			} catch (Exception e) {
			}
		}
	}

}
