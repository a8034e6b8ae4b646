/*
 * Stand-in for the Baidu Mobstat SDK (analytics), which no registry serves. Each call writes to the
 * Android log, under the tag "StatService", what the real SDK would send to Baidu's server.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	public static final String TAG = "StatService";

	private static void log(String call, Object... values) {
		StringBuilder sb = new StringBuilder(call);
		for (Object value : values) {
			sb.append(' ').append(value);
		}
		Log.i(TAG, sb.toString());
	}

	public static void setAppKey(String appKey) {
		log("setAppKey", appKey);
	}

	/**
	 * withPreference is only logged here; in the real SDK, true saves the channel to the app's
	 * preferences.
	 */
	public static void setAppChannel(Context context, String channel, boolean withPreference) {
		log("setAppChannel", channel, withPreference);
	}

	public static void setLogSenderDelayed(int delay) {
		log("setLogSenderDelayed", delay);
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
		log("setSendLogStrategy", strategy, interval, onlyWifi);
	}

	public static void setSessionTimeOut(int seconds) {
		log("setSessionTimeOut", seconds);
	}

	public static void start(Context context) {
		log("start");
	}

	public static void onEvent(Context context, String eventId, String label) {
		log("onEvent", eventId, label);
	}

	public static void onEventDuration(Context context, String eventId, String label, long milliseconds) {
		log("onEventDuration", eventId, label, milliseconds);
	}

	public static void onEventStart(Context context, String eventId, String label) {
		log("onEventStart", eventId, label);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		log("onEventEnd", eventId, label);
	}

	public static void onPageStart(Context context, String pageName) {
		log("onPageStart", pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		log("onPageEnd", pageName);
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	public static void onPause(Context context) {
		log("onPause");
	}
}
