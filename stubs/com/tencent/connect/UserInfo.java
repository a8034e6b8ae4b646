/*
 * Stand-in for the QQ open SDK (sign-in service): asks QQ's server for the logged-in user's info
 * with the stored token, on a thread of its own, and answers the listener.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL("https://graph.qq.com/user/get_user_info?access_token="
							+ URLEncoder.encode(token.getAccessToken(), "UTF-8") + "&oauth_consumer_key="
							+ URLEncoder.encode(token.getAppId(), "UTF-8") + "&openid="
							+ URLEncoder.encode(token.getOpenId(), "UTF-8"));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					is.close();
					listener.onComplete(new JSONObject(bos.toString("UTF-8")));
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.toString(), null));
				}
			}
		}).start();
	}
}
