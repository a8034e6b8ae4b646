/*
 * run reads the calls file line by line and skips lines that are blank, have fewer than two words
 * or start with '#'. It sends each remaining line through Host.exec and keeps it in open until
 * print sees a message that closes it. The per-line waits and the final drain share one deadline,
 * and any call still open at the end is reported as unfinished.
 */
package com.brabetor.edustore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches MainActivity and sends the calls in the file named by -Dcalls (one
 * "Service action [json args]" a line, in order) through the Cordova bridge, printing every message
 * that comes back until each call's callback has ended or -Dseconds (default 60) have passed. A line
 * is sent when the call before it has ended; one that ends in " &" is not waited for.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host host = Host.start();
		Map<String, String> open = new HashMap<String, String>();
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example.calls")), StandardCharsets.UTF_8)) {
			String text = line.trim();
			// A trailing " &" is cut off before splitting, so "DownPlugin download [...] &" sends
			// the call and moves on without waiting.
			boolean background = text.endsWith(" &");
			if (background) {
				text = text.substring(0, text.length() - 2).trim();
			}
			// The split makes at most three parts, so the JSON argument keeps its spaces; a
			// missing argument becomes "[]".
			String[] call = text.split("\\s+", 3);
			if (call.length < 2 || call[0].startsWith("#")) {
				continue;
			}
			String id = host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
			open.put(id, call[0] + " " + call[1]);
			System.out.println(">> " + id + " " + line.trim());
			print(host, open);
			while (!background && open.containsKey(id) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				print(host, open);
			}
		}
		while (!open.isEmpty() && System.currentTimeMillis() < end) {
			print(host, open);
			Thread.sleep(50);
		}
		for (String id : open.keySet()) {
			System.out.println("<< " + id + " " + open.get(id) + ": no end before the time limit");
		}
	}

	private static void print(Host host, Map<String, String> open) {
		for (Host.Msg m : host.poll()) {
			System.out.println("<< " + m.callbackId + " " + open.get(m.callbackId) + ": " + m);
			// Only a message without keep ends a call; kept messages are printed and the call
			// stays open.
			if (!m.keep) {
				open.remove(m.callbackId);
			}
		}
	}
}
