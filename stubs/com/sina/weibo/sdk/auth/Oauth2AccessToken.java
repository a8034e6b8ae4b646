/*
 * Stand-in for the Weibo SDK (sign-in service): the token that a Weibo login gives.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String token;
	private String uid;
	private long expiresTime;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		setExpiresIn(expiresIn);
	}

	/**
	 * Only token, expiry and uid are read here; the real SDK's parseAccessToken also reads
	 * refresh_token and phone_num.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken(bundle.getString("access_token"),
				bundle.getString("expires_in"));
		accessToken.uid = bundle.getString("uid");
		return accessToken;
	}

	private void setExpiresIn(String expiresIn) {
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}
}
