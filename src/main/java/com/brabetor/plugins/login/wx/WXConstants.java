/*
 * Holds the app ID that AppRegister registers and an API key as static string constants.
 */
package com.brabetor.plugins.login.wx;

public class WXConstants {

	// APPID可以在微信开放平台登录后查看
	// 替换成自己的APP_ID
	public static final String APP_ID = "YOUR_WX_APP_ID";

	// API_KEY需要自己设置
	public static final String API_KEY = "YOUR_WX_API_KEY";
	
}
