/*
 * Checks that each BaiduMobStatPlugin action, and the activity's pause and resume, reach
 * StatService by reading what was logged under the StatService tag. The actions are sent with exec
 * without waiting for their replies, and the log is read afterwards. Only the unknown action uses
 * call, so that its status can be read.
 */
package com.brabetor.plugins;

import static org.junit.Assert.assertEquals;

import com.brabetor.edustore.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaiduMobStatPluginTest {

	private static List<String> sent() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
			calls.add(item.msg);
		}
		// Clearing the log makes each sent() return only what came after the previous call, so the
		// lifecycle check sees just onPause and onResume.
		ShadowLog.clear();
		return calls;
	}

	@Test
	public void actionsAndLifecycleReachStatService() throws Exception {
		Host host = Host.start();
		host.exec("BaiduMobStatPlugin", "init", "[\"key1\",\"chan1\"]");
		host.exec("BaiduMobStatPlugin", "onEvent", "[\"e1\",\"l1\"]");
		host.exec("BaiduMobStatPlugin", "onEventDuration", "[\"e2\",\"l2\",1500]");
		host.exec("BaiduMobStatPlugin", "onEventStart", "[\"e3\",\"l3\"]");
		host.exec("BaiduMobStatPlugin", "onEventEnd", "[\"e3\",\"l3\"]");
		host.exec("BaiduMobStatPlugin", "onPageStart", "[\"home\"]");
		host.exec("BaiduMobStatPlugin", "onPageEnd", "[\"home\"]");
		assertEquals("[setAppKey key1, setAppChannel chan1 true, setLogSenderDelayed 10, "
				+ "setSendLogStrategy APP_START 1 false, setSessionTimeOut 1, start, onEvent e1 l1, "
				+ "onEventDuration e2 l2 1500, onEventStart e3 l3, onEventEnd e3 l3, onPageStart home, "
				+ "onPageEnd home]", sent().toString());
		host.controller.pause().resume();
		assertEquals("[onPause, onResume]", sent().toString());
		// An action the plugin does not know ends with status 7, Cordova's invalid-action status.
		assertEquals(7, host.call("BaiduMobStatPlugin", "other", "[]").status);
	}
}
