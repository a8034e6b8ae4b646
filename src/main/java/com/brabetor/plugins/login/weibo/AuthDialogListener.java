/*
 * Handles the outcome of a Weibo authorization. On completion it stores the access token in
 * LoginPlugin's static field, fetches the user's nickname over HTTPS, and sends either
 * "uid&nickname" or an error through LoginPlugin's shared callback context. The cancel and
 * exception callbacks are empty, so neither sends a result. The nickname is cut out of the raw
 * response text by string positions rather than parsed as JSON.
 */
package com.brabetor.plugins.login.weibo;

import android.os.Bundle;

import com.brabetor.plugins.login.LoginPlugin;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthDialogListener  implements WeiboAuthListener {

	public static final String TAG = "sinasdk";
	
	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
		// Bundle keys returned by the SDK after authorization; the token and expiry build the
		// session below, and the uid selects whose profile is fetched.
		String token = values.getString("access_token");
		String expires_in = values.getString("expires_in");
		String uid = values.getString("uid");	
		// The token is kept in the static LoginPlugin.accessToken, and its isSessionValid check
		// decides between the nickname lookup and an immediate error result.
		LoginPlugin.accessToken = new Oauth2AccessToken(token, expires_in);
		if (LoginPlugin.accessToken.isSessionValid()) {
			System.out.println("微博返回值为："+uid);
			try {
				
				String nickname =  this.getNickname(uid, token);
				if(nickname.equals(null)){
					LoginPlugin.callcontext.sendPluginResult(new PluginResult(Status.ERROR));
				}
				System.out.println("微博返回值为："+uid+"&"+nickname);		
				// On success the result is the uid and nickname joined by "&". If the nickname
				// lookup throws, the error result is sent.
				LoginPlugin.callcontext.sendPluginResult(new PluginResult(Status.OK,uid+"&"+nickname));
				
			} catch (Exception e) {
				e.printStackTrace();				
				LoginPlugin.callcontext.sendPluginResult(new PluginResult(Status.ERROR));
			}

		} else {
			LoginPlugin.callcontext.sendPluginResult(new PluginResult(Status.ERROR));
		}
	}

	/**
	 * Called when an error occurs during authorizing.
	 */
	@Override
	public void onWeiboException(WeiboException e) {
	}
	
	
	/**
	 * Calls the Weibo users/show endpoint with the uid and token, reads the whole body into one
	 * string, and slices the nickname out of it.
	 */
	private String getNickname(String uid, String access_token) throws Exception {
		String nickname=null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://api.weibo.com/2/users/show.json?uid="+uid+"&access_token="+access_token);
			HttpResponse response = httpClient.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();		
			httpClient.getConnectionManager().shutdown();
			
			String jsonString = sb.toString();
			// Keeps the text from the start of "screen_name" up to the start of "province"; if
			// either key is absent, indexOf gives -1 and substring throws.
			jsonString = jsonString.substring(jsonString.indexOf("screen_name"), jsonString.indexOf("province"));
			// Index 14 skips screen_name":" (11 letters plus quote, colon and quote), so the value
			// starts there. The end is 8 characters before the last colon in the slice.
			nickname = jsonString.substring(14, jsonString.lastIndexOf(":")-8);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so onComplete's catch sends the error result.
			throw e;
		}
		return nickname;
	}
}
