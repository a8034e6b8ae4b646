/*
 * Stand-in for the Weibo SDK (sign-in service). authorize hands the request to the Weibo app
 * (package com.sina.weibo) with startActivityForResult; authorizeCallBack passes the app's reply to
 * the listener: RESULT_OK with the token extras, RESULT_CANCELED, or an "error" extra.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SSO = "com.sina.weibo.SSO_LOGIN";
	public static final int REQUEST_SSO = 3301;

	private final Activity activity;
	private final AuthInfo authInfo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	/**
	 * Always hands off to the Weibo app; the real authorize falls back to Weibo's web login page
	 * when the app is missing.
	 */
	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_SSO).setPackage(WEIBO_PACKAGE);
		intent.putExtra("appKey", authInfo.getAppKey());
		intent.putExtra("redirectUri", authInfo.getRedirectUrl());
		intent.putExtra("scope", authInfo.getScope());
		intent.putExtra("packagename", activity.getPackageName());
		activity.startActivityForResult(intent, REQUEST_SSO);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SSO || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onWeiboException(new WeiboException("授权失败"));
		} else if (data.getStringExtra("error") != null) {
			listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
		} else {
			listener.onComplete(data.getExtras());
		}
	}
}
