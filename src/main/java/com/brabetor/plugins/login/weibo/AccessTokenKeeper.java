/*
 * clear removes every key from the Weibo preferences file and writes the change at once with
 * commit.
 */
package com.brabetor.plugins.login.weibo;

import android.content.Context;

/**
 * The SharedPreferences where the app keeps the Weibo token.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	/**
	 * 清空微博令牌
	 */
	public static void clear(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
