/*
 * start builds a Host whose constructor resets the WebView database folder, launches the activity,
 * drives the page-load events by hand and makes the gap_init handshake to get the bridge secret.
 * exec sends a call through onJsPrompt and queues any messages that come back with it. poll and
 * await drain the native queue through gap_poll into the shared pending list, and call joins exec
 * and await. Every prompt after the handshake carries the secret, so nothing can be sent before
 * the constructor has finished.
 */
package com.brabetor.edustore;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.brabetor.plugins.fileDown.db.DataBaseHelp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity under Robolectric, loads its page as the device's WebView would, and talks
 * to the plugins through Cordova's prompt bridge the way cordova.exec does.
 */
public class Host {
	public static final String PAGE = "file:///android_asset/www/index.html";
	public static final File WEBVIEW_DB = new File("/data/data/com.brabetor.edustore/app_webview/databases");

	/** One message from native to the page: its callback, status, whether it stays open, and payload. */
	public static class Msg {
		public final String callbackId;
		public final boolean ok;
		public final boolean keep;
		public final int status;
		public final String payload;

		Msg(String encoded) {
			String[] parts = encoded.split(" ", 3);
			// The head's first character is S or F, its second is 1 when the callback stays open,
			// and the rest is the status; for example, "S01 c1 sok" gives ok, not kept, status 1
			// and payload "sok".
			ok = parts[0].charAt(0) == 'S';
			keep = parts[0].charAt(1) == '1';
			status = Integer.parseInt(parts[0].substring(2));
			callbackId = parts[1];
			payload = parts[2];
		}

		/** The payload as the page would read it: strings without their type mark. */
		public String text() {
			// The first payload character marks its type: s and n lose the mark, t, f and N become
			// words, and anything else, such as JSON, is returned whole.
			switch (payload.charAt(0)) {
			case 's':
			case 'n':
				return payload.substring(1);
			case 't':
				return "true";
			case 'f':
				return "false";
			case 'N':
				return "null";
			default:
				return payload;
			}
		}

		@Override
		public String toString() {
			return (ok ? "OK " : "ERROR ") + status + (keep ? " (kept) " : " ") + text();
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final SystemWebView webView;
	/**
	 * The token from gap_init, placed first in every later gap and gap_poll header.
	 */
	private final String secret;
	private int nextId;
	/**
	 * Messages read from the bridge that no poll or await has taken yet; collect adds to it, and
	 * poll and await remove from it.
	 */
	private final List<Msg> pending = new ArrayList<Msg>();

	private Host() throws Exception {
		prepareWebViewDatabases();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (SystemWebView) activity.findViewById(100);
		// Robolectric's WebView loads nothing, so the page start and finish events are sent by
		// hand with PAGE as the URL before the bridge is used.
		shadowOf((WebView) webView).getWebViewClient().onPageStarted(webView, PAGE, null);
		shadowOf((WebView) webView).getWebViewClient().onPageFinished(webView, PAGE);
		secret = prompt("", "gap_init:0");
	}

	public static Host start() throws Exception {
		return new Host();
	}

	/**
	 * What the device's WebView has made before the page first opens its database: the Databases.db
	 * index and the empty origin folder file__0, in a fresh state for every start.
	 */
	public static void prepareWebViewDatabases() throws Exception {
		File origin = new File(WEBVIEW_DB, "file__0");
		File[] old = origin.listFiles();
		// listFiles is null when the folder does not exist yet, which is treated as an empty
		// folder.
		for (File f : old == null ? new File[0] : old) {
			f.delete();
		}
		origin.mkdirs();
		// The index is dropped and rebuilt with an empty Databases table, so no entry survives
		// from an earlier start.
		new File(WEBVIEW_DB, "Databases.db").delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(WEBVIEW_DB, "Databases.db"), null);
		db.execSQL("CREATE TABLE Databases (id INTEGER PRIMARY KEY, origin TEXT, name TEXT, description TEXT, estimated_size INTEGER)");
		db.close();
		// Static fields outlive a single Host, so DataBaseHelp's ready flag is set back to false
		// by reflection on every start.
		Field ready = DataBaseHelp.class.getDeclaredField("ready");
		ready.setAccessible(true);
		ready.set(null, false);
	}

	private String prompt(String message, String defaultValue) {
		// The result's listener does nothing; the answer is read from getStringResult right after
		// onJsPrompt returns, so the prompt handler must answer synchronously.
		JsPromptResult result = new JsPromptResult(r -> {
		});
		webView.getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
		return result.getStringResult();
	}

	private void collect(String encoded) {
		int at = 0;
		// The queue text is a series of "<length> <message>" records; for example, "10 S01 c1 sok"
		// adds one message ten characters long. A '*' ends the parse, and a null or empty answer
		// adds nothing.
		while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
			int space = encoded.indexOf(' ', at);
			int length = Integer.parseInt(encoded.substring(at, space));
			pending.add(new Msg(encoded.substring(space + 1, space + 1 + length)));
			at = space + 1 + length;
		}
	}

	/** Sends one call as cordova.exec does and returns its callback id. */
	public String exec(String service, String action, String jsonArgs) {
		// An id is the service name plus a counter, for example DownPlugin1, so every id is unique
		// within one Host.
		String callbackId = service + (++nextId);
		// The arguments go in the prompt's message, and the quoted call header goes in its default
		// value.
		collect(prompt(jsonArgs, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]"));
		return callbackId;
	}

	/** Runs the main looper and gathers what the native side has queued. */
	private void fetch() {
		// Idles the main looper first, so work the plugins posted to it has run before the queue
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		String encoded;
		// Keeps polling while an answer ends in '*', the mark that more messages are waiting.
		do {
			encoded = prompt("", "gap_poll:" + secret);
			collect(encoded);
		} while (encoded != null && encoded.endsWith("*"));
	}

	/** Every message that has come since the last call. */
	public List<Msg> poll() {
		fetch();
		List<Msg> taken = new ArrayList<Msg>(pending);
		pending.clear();
		return taken;
	}

	/** Polls until the call's callback has ended or the time is up; returns its messages in order. */
	public List<Msg> await(String callbackId, long millis) throws InterruptedException {
		List<Msg> got = new ArrayList<Msg>();
		// end is fixed once, so a 20000 ms wait stops after about 20 seconds even while messages
		// for other ids keep arriving.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			fetch();
			// Messages for other callbacks stay in pending for a later poll or await.
			for (Iterator<Msg> it = pending.iterator(); it.hasNext();) {
				Msg m = it.next();
				if (m.callbackId.equals(callbackId)) {
					it.remove();
					got.add(m);
					// A message without keep closes its callback; for example, a download's kept
					// "start" and progress messages are gathered until its final stop message.
					if (!m.keep) {
						return got;
					}
				}
			}
			Thread.sleep(20);
		}
		return got;
	}

	/** Sends one call and waits for its last message. */
	public Msg call(String service, String action, String jsonArgs) throws InterruptedException {
		List<Msg> got = await(exec(service, action, jsonArgs), 20000);
		// null means nothing arrived before the time was up; otherwise this is the last message
		// received.
		return got.isEmpty() ? null : got.get(got.size() - 1);
	}
}
