/*
 * Static helpers used by the login code. They check whether Wi-Fi is enabled, fetch a QQ openid
 * for a token, fetch a Weibo user profile as a JSONObject, and build a small
 * nickname/unionid/headimgurl JSON string. The two HTTP helpers use 5-second connect and read
 * timeouts and shut their client down in finally. They return a default ("" or null) on a non-200
 * status and pass any exception up to the caller.
 */
package com.brabetor.plugins.login.weibo;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class util {

	/**
	 * 检测是否已打开WIFI
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiOpen(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Only WIFI_STATE_ENABLED counts as open, so the enabling and disabling states return
		// false.
		return wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	/**
	 * 获得qqOpenId 
	 * @param token
	 * @return
	 * @throws Exception
	 */
	public static String getOpenID(String token) throws Exception {
		String URI = "https://graph.qq.com/oauth2.0/me?access_token=" + token;
		// Stays "" when the response status is not 200.
		String openid = "";
		HttpGet request = new HttpGet(URI);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient dClient = new DefaultHttpClient(httpParams);

		try {
			HttpResponse response = dClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				JSONObject jObj = new JSONObject(json);
				// getString throws JSONException when "openid" is missing; the catch rethrows it
				// to the caller.
				openid = jObj.getString("openid");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			dClient.getConnectionManager().shutdown();

		}
		return openid;
	}
	
	/**
	 * 获得微博用户信息
	 * @param access_token
	 * @param uid
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getUserInfo(String access_token, String uid) throws Exception {
		// Stays null when the response status is not 200, so callers must check for null before
		// reading fields.
		JSONObject jsonObject = null;
		String URI = "https://api.weibo.com/2/users/show.json?access_token=" + access_token + "&uid=" + uid;
		HttpGet request = new HttpGet(URI);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient dClient = new DefaultHttpClient(httpParams);

		try {
			HttpResponse response = dClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				jsonObject = new JSONObject(json);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			dClient.getConnectionManager().shutdown();
		}
		return jsonObject;
	}


	
	public static String setJSONObject(String nickname,String unionid,String headimgurl)
	{
		
		// String.valueOf turns a null argument into the text "null", so a null nickname is written
		// as "nickname": "null" and not as JSON null. quote escapes quotes and backslashes inside
		// values.
		String json = "{\"nickname\": "+JSONObject.quote(String.valueOf(nickname))+","
				+ "  \"unionid\": "+JSONObject.quote(String.valueOf(unionid))+","
				+ "  \"headimgurl\": "+JSONObject.quote(String.valueOf(headimgurl))
				+ "}";

		try {
			// Parsed only as a check. A parse failure is printed, and the string is still
			// returned.
			new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	
	}
}
