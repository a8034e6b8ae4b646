/*
 * Runs DownPlugin end to end against a local HTTP server. start serves the files map, records each
 * zip request's Range header in ranges, then starts Host and runs initdb; stop shuts the server
 * down. The helpers build zips, register a book and chapter through newtask, send SQL through
 * execsql and start downloads with exec, so their progress messages can be awaited. Each test then
 * checks the bridge messages, the database rows, the Range headers sent and the files under root.
 */
package com.brabetor.plugins.fileDown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brabetor.edustore.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownPluginTest {
	private Host host;
	private HttpServer server;
	/**
	 * Response bodies keyed by request path: start adds the cover, and newtask adds each app's
	 * zip.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The Range header of each zip request, in order. */
	private final List<String> ranges = new ArrayList<String>();
	/**
	 * The download root on external storage; the files below it follow root/user/book/chapter/app,
	 * as the tests' paths show.
	 */
	private String root;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			String range = exchange.getRequestHeaders().getFirst("Range");
			// /full: a server that ignores Range and always sends the whole file
			int from = range == null || path.startsWith("/full") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (path.endsWith(".zip")) {
				// Only zip requests are recorded, so the cover request never appears in ranges.
				ranges.add(path + " " + range);
			}
			// A resumed request gets 206 and only the rest of the body as its length; for example,
			// a 100-byte body from offset 40 sends 60 bytes.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/stall")) {
					// Sends nothing for six seconds, long enough for the download in
					// aStalledDownloadEndsInAnError to fail with a read timeout.
					Thread.sleep(6000);
				}
				// Every request except a fresh /slow one gets its bytes in a single write.
				if (!path.startsWith("/slow") || from > 0) {
					out.write(body, from, body.length - from);
					return;
				}
				// Slow: a first part, a pause long enough for one progress flush, then a trickle.
				out.write(body, 0, 65536);
				out.flush();
				Thread.sleep(1100);
				for (int at = 65536; at < body.length; at += 1024) {
					out.write(body, at, Math.min(1024, body.length - at));
					out.flush();
					Thread.sleep(30);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		// The three bytes 1, 2, 3 encode in base64 as AQID, which
		// downloadFetchesUnpacksAndCompletesAChapter expects in the stored cover.
		files.put("/cover.jpg", new byte[] { 1, 2, 3 });
		host = Host.start();
		// Every test starts from an initialised database, and initdb's reply text is checked
		// exactly.
		assertEquals("OK 1 数据库初始化成功", host.call("DownPlugin", "initdb", "[]").toString());
		root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/exampleapp";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static byte[] zip(byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Each zip holds a directory entry and one file inside it, so unpacking meets both
			// kinds of entry.
			zip.putNextEntry(new ZipEntry("img/"));
			zip.putNextEntry(new ZipEntry("img/a.txt"));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Adds a chapter whose apps are served at /<app>.zip with the given contents. */
	private String newtask(String book, String chapter, String... appsAndContents) throws Exception {
		StringBuilder apps = new StringBuilder();
		int total = 0;
		// The arguments alternate app id and file content; for example, ("a1","x","a2","y") serves
		// /a1.zip and /a2.zip with serial numbers 0 and 2 taken from i.
		for (int i = 0; i < appsAndContents.length; i += 2) {
			byte[] zip = zip(appsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			files.put("/" + appsAndContents[i] + ".zip", zip);
			// The chapter total is the sum of the zip sizes, matching the totals the apps report
			// one by one.
			total += zip.length;
			apps.append(i == 0 ? "" : ",").append(new JSONObject().put("app_id", appsAndContents[i]).put("title", "t")
					.put("url", url("/" + appsAndContents[i] + ".zip")).put("serial_number", i).put("total", zip.length));
		}
		// Returns the reply text, for example {"isNewBook":"true"} for the first chapter of a
		// book.
		return host.call("DownPlugin", "newtask", "[{\"book_id\":\"" + book + "\",\"user_id\":\"u1\",\"title\":\"书\","
				+ "\"cover\":\"" + url("/cover.jpg") + "\",\"pay_by_vip\":false,\"chapter\":{\"chapter_id\":\"" + chapter
				+ "\",\"title\":\"章\",\"serial_number\":1,\"total\":" + total + ",\"apps\":[" + apps + "]}}]").text();
	}

	private JSONObject sql(String sql, String params) throws Exception {
		// execsql takes an array of {sql, params} objects, and its reply text is parsed back into
		// the rows or rowsAffected object.
		return new JSONObject(host.call("DownPlugin", "execsql",
				new org.json.JSONArray().put(new JSONObject().put("sql", sql).put("params", new org.json.JSONArray(params))).toString()).text());
	}

	private String rows(String sql) throws Exception {
		return sql(sql, "[]").getJSONArray("rows").toString();
	}

	private String download(String book, String chapter) {
		// Uses exec rather than call, so the caller can await every kept progress message itself.
		return host.exec("DownPlugin", "download", "[{\"user_id\":\"u1\",\"book_id\":\"" + book + "\",\"chapter_id\":\"" + chapter + "\"}]");
	}

	@Test
	public void initdbCopiesAndRegistersTheDatabase() throws Exception {
		// A fresh install: the WebView has not made the origin folder yet.
		Host.prepareWebViewDatabases();
		// Deleting the now-empty folder leaves only the index, so initdb has to create file__0
		// itself.
		new File(Host.WEBVIEW_DB, "file__0").delete();
		assertEquals("OK 1 数据库初始化成功", host.call("DownPlugin", "initdb", "[]").toString());
		// The copied database sits at file__0/2, and the index row checked below has the same id,
		// 2, with name dm.
		assertTrue(new File(Host.WEBVIEW_DB, "file__0/2").exists());
		SQLiteDatabase index = SQLiteDatabase.openDatabase(new File(Host.WEBVIEW_DB, "Databases.db").getPath(), null, 0);
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(index, "Databases", "id=2 and origin='file__0' and name='dm'"));
		index.close();
		// Android's org.json escapes every '/', so the expected root path is escaped the same way.
		assertEquals("[{\"root_path\":\"" + root.replace("/", "\\/") + "\"}]", rows("select root_path from setting"));
		// initdb also makes the root folder with a .nomedia file in it.
		assertTrue(new File(root, ".nomedia").exists());
	}

	@Test
	public void newtaskTellsANewBook() throws Exception {
		// The first chapter of b1 creates the book; the second chapter adds to it, so both apps
		// belong to b1.
		assertEquals("{\"isNewBook\":\"true\"}", newtask("b1", "c1", "a1", "x"));
		assertEquals("{\"isNewBook\":\"false\"}", newtask("b1", "c2", "a2", "y"));
		assertEquals("[{\"n\":2}]", rows("select count(*) n from app where user_id='u1' and book_id='b1'"));
	}

	@Test
	public void aFailedNewtaskKeepsTheChapterItAddsTo() throws Exception {
		newtask("b1", "c1", "a1", "x");
		// The chapter object lacks a title, so newtask fails with the JSON error text after its
		// prefix.
		assertEquals("ERROR 9 添加任务错误:No value for title", host.call("DownPlugin", "newtask", "[{\"book_id\":\"b1\",\"user_id\":\"u1\","
				+ "\"title\":\"书\",\"cover\":\"\",\"pay_by_vip\":false,\"chapter\":{\"chapter_id\":\"c1\",\"apps\":[{\"app_id\":\"a2\"}]}}]").toString());
		// After the failure, c1 still holds only its first app.
		assertEquals("[{\"app_id\":\"a1\"}]", rows("select app_id from app join chapter using (chapter_id)"));
	}

	@Test
	public void downloadFetchesUnpacksAndCompletesAChapter() throws Exception {
		newtask("b1", "c1", "a1", "first", "a2", "second");
		// 20 seconds covers both small downloads, and got holds every message of this callback in
		// order.
		List<Host.Msg> got = host.await(download("b1", "c1"), 20000);
		assertEquals("OK 1 (kept) start", got.get(0).toString());
		// The message before the last is the final progress report, in which downloaded has
		// reached total.
		JSONObject last = new JSONObject(got.get(got.size() - 2).text());
		assertEquals(last.getInt("total"), last.getInt("downloaded"));
		assertEquals(1, last.getInt("completed"));
		assertEquals("OK 1 stop::over:true,pause:false", got.get(got.size() - 1).toString());
		// Both apps were fetched from offset 0, a1 before a2.
		assertEquals("[/a1.zip bytes=0-, /a2.zip bytes=0-]", ranges.toString());
		String chapterDir = root + "/u1/b1/c1/";
		assertEquals("first", new String(Files.readAllBytes(new File(chapterDir + "a1/img/a.txt").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(chapterDir + "a2/img/a.txt").toPath())));
		// The zip file is removed once it has been unpacked.
		assertFalse(new File(chapterDir + "a1.zip").exists());
		// The cover URL has been replaced by a data URL of the served bytes.
		assertEquals("[{\"cover\":\"data:image\\/jpeg;base64,AQID\"}]", rows("select cover from book"));
		// Both apps and the chapter are all marked completed.
		assertEquals("[{\"c\":1},{\"c\":1},{\"c\":1}]", rows("select completed c from app union all select completed from chapter"));
	}

	@Test
	public void pauseStopsAndDownloadResumesFromTheStoredOffset() throws Exception {
		StringBuilder content = new StringBuilder();
		// A fixed seed keeps the content the same on every run, and random letters keep the zip
		// larger than the 65536 bytes that /slow sends first.
		Random random = new Random(1);
		for (int i = 0; i < 200000; i++) {
			content.append((char) ('a' + random.nextInt(26)));
		}
		newtask("b1", "c1", "slow", content.toString());
		String id = download("b1", "c1");
		boolean progressed = false;
		// Waits up to 10 seconds for any message that reports downloaded progress.
		for (long end = System.currentTimeMillis() + 10000; !progressed && System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Host.Msg m : host.poll()) {
				progressed |= m.text().contains("downloaded");
			}
		}
		assertTrue(progressed);
		assertEquals("OK 1 暂停成功", host.call("DownPlugin", "pause", "[]").toString());
		// pause is answered at once, and the download's own callback then closes with pause:true.
		assertEquals("OK 1 stop::over:false,pause:true", host.await(id, 5000).get(0).toString());
		// The stored offset is what the second download must send as its Range start.
		int stored = sql("select downloaded from app", "[]").getJSONArray("rows").getJSONObject(0).getInt("downloaded");
		assertTrue(stored > 0);
		List<Host.Msg> got = host.await(download("b1", "c1"), 20000);
		assertEquals("OK 1 stop::over:true,pause:false", got.get(got.size() - 1).toString());
		// The resumed request asks for bytes from exactly the stored offset.
		assertEquals("[/slow.zip bytes=0-, /slow.zip bytes=" + stored + "-]", ranges.toString());
		// The unpacked text equals the content, so the two parts joined with no gap or overlap.
		assertEquals(content.toString(), new String(Files.readAllBytes(new File(root + "/u1/b1/c1/slow/img/a.txt").toPath())));
	}

	@Test
	public void resumeFromAServerThatIgnoresRangeStartsOver() throws Exception {
		newtask("b1", "c1", "full", "whole");
		// Fakes a partial download of 10 bytes; /full ignores the Range header and sends the whole
		// zip with 200.
		sql("update app set downloaded=10", "[]");
		sql("update chapter set downloaded=10", "[]");
		List<Host.Msg> got = host.await(download("b1", "c1"), 20000);
		assertEquals("OK 1 stop::over:true,pause:false", got.get(got.size() - 1).toString());
		JSONObject last = new JSONObject(got.get(got.size() - 2).text());
		// downloaded ends equal to total, not 10 more, so the earlier 10 bytes were not counted
		// again.
		assertEquals(last.getInt("total"), last.getInt("downloaded"));
		assertEquals("whole", new String(Files.readAllBytes(new File(root + "/u1/b1/c1/full/img/a.txt").toPath())));
	}

	@Test
	public void aStalledDownloadEndsInAnError() throws Exception {
		newtask("b1", "c1", "stall", "x");
		List<Host.Msg> got = host.await(download("b1", "c1"), 20000);
		// The six-second stall produces this error message rather than a stop message.
		assertEquals("ERROR 9 download error:Read timed out", got.get(got.size() - 1).toString());
	}

	@Test
	public void deleteRemovesBooksAndChapters() throws Exception {
		newtask("b1", "c1", "a1", "x");
		newtask("b2", "c2", "a2", "y");
		// The folders are made by hand, so delete is seen removing them even though no download
		// ran.
		new File(root + "/u1/b1/c1/a1").mkdirs();
		new File(root + "/u1/b2/c2/a2").mkdirs();
		// Deleting a book removes its folder and its rows from all three tables, leaving only b2.
		assertEquals("OK 1 删除成功", host.call("DownPlugin", "delete", "[{\"type\":\"book\",\"user_id\":\"u1\",\"ids\":[\"b1\"]}]").toString());
		assertFalse(new File(root + "/u1/b1").exists());
		assertEquals("[{\"book_id\":\"b2\"}]", rows("select book_id from book union select book_id from chapter union select book_id from app"));
		assertEquals("OK 1 删除成功", host.call("DownPlugin", "delete",
				"[{\"type\":\"chapter\",\"user_id\":\"u1\",\"book_id\":\"b2\",\"ids\":[\"c2\"]}]").toString());
		// Deleting a chapter removes its folder, while the book folder and the book row stay.
		assertFalse(new File(root + "/u1/b2/c2").exists());
		assertTrue(new File(root + "/u1/b2").exists());
		assertEquals("[{\"book_id\":\"b2\"}]", rows("select book_id from book union select book_id from chapter union select book_id from app"));
	}

	@Test
	public void cleardownloadEmptiesRowsAndFoldersButKeepsTheRoot() throws Exception {
		newtask("b1", "c1", "a1", "x");
		new File(root + "/u1/b1/c1").mkdirs();
		assertEquals("OK 1 删除成功", host.call("DownPlugin", "cleardownload", "[]").toString());
		// All three tables are empty afterwards.
		assertEquals("[]", rows("select id from book union all select id from chapter union all select id from app"));
		assertFalse(new File(root + "/u1").exists());
		// The user folders are gone, but root itself is still a folder.
		assertTrue(new File(root).isDirectory());
	}

	@Test
	public void execsqlRunsSelectsAndUpdatesWithParameters() throws Exception {
		newtask("b1", "c1", "a1", "x", "a2", "y");
		// One row matches app_id a2, so rowsAffected is 1 and no insertId is added.
		assertEquals("{\"rowsAffected\":1}", sql("update app set title=? where app_id=?", "[\"新\",\"a2\"]").toString());
		// The parameter 1 binds as an integer, so only serial number 2 passes, and the title comes
		// back as stored.
		assertEquals("{\"rows\":[{\"title\":\"新\",\"serial_number\":2}]}",
				sql("select title, serial_number from app where serial_number > ?", "[1]").toString());
	}

	@Test
	public void argumentErrors() throws Exception {
		// An empty argument array, an empty user_id and an empty ids list each give their own
		// error text, all with status 9.
		assertEquals("ERROR 9 没有参数", host.call("DownPlugin", "download", "[]").toString());
		assertEquals("ERROR 9 参数没有赋值", host.call("DownPlugin", "download",
				"[{\"user_id\":\"\",\"book_id\":\"b1\",\"chapter_id\":\"c1\"}]").toString());
		assertEquals("ERROR 9 参数不完整", host.call("DownPlugin", "delete", "[{\"type\":\"book\",\"user_id\":\"u1\",\"ids\":[]}]").toString());
	}
}
