/*
 * Stand-in for the Baidu Mobstat SDK (analytics): when the collected log is sent.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	/**
	 * Baidu's enum also has ONCE_A_DAY and SET_TIME_INTERVAL.
	 */
	APP_START
}
