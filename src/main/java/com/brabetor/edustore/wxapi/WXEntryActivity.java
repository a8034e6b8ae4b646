/*
 * Receives WeChat's replies: onCreate and onNewIntent both pass the intent to the IWXAPI, which
 * calls back into onResp. When the shared flagStr is "login", an OK auth reply's code is exchanged
 * on a worker thread, first for an access token and openid and then for the user's profile.
 * LoginPlugin's static callback context then gets either the result or an error code. flagStr must
 * be "login" before the reply arrives, or onResp answers nothing and only finishes the activity.
 */
package com.brabetor.edustore.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brabetor.plugins.login.LoginPlugin;
import com.brabetor.plugins.login.weibo.util;
import com.brabetor.plugins.login.wx.WXConstants;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * WeChat starts this activity with its reply. A login reply answers LoginPlugin's callback with
 * the user's nickname, unionid and avatar.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/** 标记微信回调的用途，"login"表示微信登录 */
	public static String flagStr = "";

	/**
	 * Created in onCreate, so it already exists when onNewIntent reuses it for a later reply.
	 */
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent matches the reply being handled now.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any other flag value skips every callback and only finishes the activity.
		if ("login".equals(flagStr)) {
			// Only an OK SendAuth reply carries a code; an OK reply of another kind falls through
			// to the generic -1 error.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
				final String code = ((SendAuth.Resp) resp).code;
				// 网络请求不能在主线程
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// getString throws if a reply lacks access_token or openid, and the
							// catch below turns that into -1.
							JSONObject token = getJSON("https://api.weixin.qq.com/sns/oauth2/access_token?appid="
									+ WXConstants.APP_ID + "&secret=" + WXConstants.API_KEY + "&code=" + code
									+ "&grant_type=authorization_code");
							JSONObject user = getJSON("https://api.weixin.qq.com/sns/userinfo?access_token="
									+ token.getString("access_token") + "&openid=" + token.getString("openid"));
							// Runs on the worker thread; the success payload is built from the
							// nickname, unionid and headimgurl fields of the profile.
							LoginPlugin.callcontext.success(util.setJSONObject(user.getString("nickname"),
									user.getString("unionid"), user.getString("headimgurl")));
						} catch (Exception e) {
							e.printStackTrace();
							LoginPlugin.callcontext.error("-1");
						}
					}
				}).start();
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				// A cancel gets its own code, -11, so the page can tell it apart from a failure.
				LoginPlugin.callcontext.error("-11");
			} else {
				LoginPlugin.callcontext.error("-1");
			}
		}
		// Finishes right away, even while the token exchange may still be running on its thread.
		finish();
	}

	/**
	 * Makes a GET with five-second connect and read timeouts, treats any status but 200 as a
	 * failure, and parses the body as one JSON object. A new client is made for each call, and its
	 * connections are shut down in finally, on error as well.
	 */
	private static JSONObject getJSON(String uri) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient dClient = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = dClient.execute(new HttpGet(uri));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception("http " + response.getStatusLine().getStatusCode());
			}
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} finally {
			dClient.getConnectionManager().shutdown();
		}
	}
}
