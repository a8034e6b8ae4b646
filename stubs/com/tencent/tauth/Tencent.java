/*
 * Stand-in for the QQ open SDK (sign-in service), which no registry serves. login hands the request
 * to the QQ app (package com.tencent.mobileqq) with startActivityForResult; the app's reply comes
 * back through the activity's onActivityResult as JSON text in the extra KEY_RESPONSE.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.LOGIN";
	public static final int REQUEST_LOGIN = 11101;
	public static final String KEY_RESPONSE = "key_response";

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	/**
	 * The context is ignored and every call builds a new instance, unlike the real SDK, which
	 * keeps the application context.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE);
		intent.putExtra("appid", token.getAppId());
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) {
			return false;
		}
		handleResultData(data, listener);
		return true;
	}

	public static boolean handleResultData(Intent data, IUiListener listener) {
		String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
		if (response == null) {
			listener.onCancel();
			return false;
		}
		try {
			listener.onComplete(new JSONObject(response));
			return true;
		} catch (JSONException e) {
			listener.onError(new UiError(-4, "返回数据格式错误", response));
			return false;
		}
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token.setAccessToken(null, "0");
		token.setOpenId(null);
	}

	/**
	 * The body is empty in this stub, so nothing is released, unlike the real SDK.
	 */
	public void releaseResource() {
	}
}
