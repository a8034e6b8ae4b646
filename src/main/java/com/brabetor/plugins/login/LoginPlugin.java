/*
 * Cordova plugin that signs the user in through Weibo, QQ or WeChat, chosen by the first argument
 * to execute, and returns nickname, id and avatar URL as a JSON string built by
 * util.setJSONObject. Each login starts an SDK flow whose result comes back through AuthListener
 * or loginListener; network calls for user data run on Cordova's thread pool. The callback of the
 * latest execute call is kept in a static field that every listener answers. onActivityResult
 * forwards activity results to the Weibo and QQ SDK objects. Failures are sent as "-1", cancels as
 * "-11", and a missing client app as 99.
 */
package com.brabetor.plugins.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.brabetor.edustore.wxapi.WXEntryActivity;
import com.brabetor.plugins.Util;
import com.brabetor.plugins.login.weibo.AccessTokenKeeper;
import com.brabetor.plugins.login.weibo.util;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  LoginPlugin extends CordovaPlugin {
	/**
	 * Static and shared by all instances; set by initOpenidAndToken from the QQ login reply.
	 */
	private static String openId;
	private Oauth2AccessToken mAccessToken;
    public static Oauth2AccessToken accessToken;//微博登录后的  令牌
    private  String APP_ID = "YOUR_QQ_APP_ID";
	private static Tencent mTencent;
	/**
	 * Every listener replies here, so a new execute call redirects the replies of a login still in
	 * progress.
	 */
	public static CallbackContext callcontext;
	private UserInfo userinfo;
	private String nickname;
	private String headimgurl;
	private AuthInfo mAuthInfo;
    private SsoHandler mSsoHandler;
    IWXAPI api;
    /**
     * Filled by getUnionID and sent as the QQ user id in place of openId.
     */
    private static String unionId;
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		 callcontext = callbackContext;
		 // Provider code: "3" Weibo, "2" QQ, "1" WeChat; with the login action, any other code
		 // falls through and returns false without sending a reply.
		 String pid=args.getString(0);
		 System.out.println("login");
		 if("login".equals(action)){
		 if("3".equals(pid)){
	    	   try{
	    		   if(Util.isWeiboAppInstalled(cordova.getActivity().getApplicationContext())){  // 微博安装
 	    			   // Registers this plugin so that onActivityResult receives the Weibo SSO
 	    			   // result and hands it to mSsoHandler.
 	    			   cordova.setActivityResultCallback(this); //set this callback
	    			   AuthInfo mAuthInfo = new AuthInfo(cordova.getActivity().getApplicationContext(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
	    			   mSsoHandler = new SsoHandler(cordova.getActivity(), mAuthInfo);
	    			   mSsoHandler.authorize(new AuthListener());
	    		   }else{
	    			   callbackContext.error("99");
	    		   }
    	   }catch(Exception e){
    		   e.printStackTrace();
			   callbackContext.error("新浪微博登录失败");
    	  }
	    	   return ret;
		}else if("2".equals(pid)){
			if(Util.isQQClientAvailable(cordova.getActivity().getApplicationContext())){  // QQ安装
				// Each QQ login creates a new Tencent instance, replacing the static one that the
				// listeners and onActivityResult use.
				mTencent = Tencent.createInstance(APP_ID,cordova.getActivity().getApplicationContext());
				ssoLogin(callbackContext);
		       }else{
		    	   callbackContext.error(99);
		       }
			return ret;
		}else if("1".equals(pid)){
			api = WXAPIFactory.createWXAPI(cordova.getActivity(), "YOUR_WX_APP_ID", false); 
            //通过WXAPIFactory工厂获取IWXApI的示例  
			api.registerApp("YOUR_WX_APP_ID");  
            //将应用的appId注册到微信  
			if(api.isWXAppInstalled()){
                // execute itself sends no result on this path; the request only starts the WeChat
                // flow.
                WXEntryActivity.flagStr="login";//标记为“微信登录”
                SendAuth.Req req = new SendAuth.Req();  
                //授权读取用户信息  
                req.scope = "snsapi_userinfo";  
                //自定义信息  
                req.state = "wechat_sdk_demo";  
                //向微信发送请求  
                api.sendReq(req);
			}else{
				callbackContext.error("99");
			}
			return ret;
		}
	}else{
		 // Both an INVALID_ACTION result and an error are sent, and false is returned.
		 PluginResult pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION,"无效的Action");
         callbackContext.sendPluginResult(pluginResult);
         callbackContext.error("删除失败");
	}
		return false;
	}
	
	/**
	 * Receives the Weibo authorization result; only onComplete does network work, and it moves
	 * that to the thread pool.
	 */
	class AuthListener implements WeiboAuthListener {
        PluginResult pluginResult;
		@Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            String access_token = mAccessToken.getToken();
            String uid = mAccessToken.getUid();
            // 网络请求不能在主线程
            cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            try {
            	   // This policy keeps StrictMode from rejecting the user-info request below on the
            	   // thread that runs it.
            	   if(android.os.Build.VERSION.SDK_INT>9) {
 		           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
 		           StrictMode.setThreadPolicy(policy);
 		}//允许在当前线程联网
            JSONObject json = util.getUserInfo(access_token, uid);
            nickname = json.getString("screen_name");
            headimgurl = json.getString("profile_image_url");
            String jsonStr = util.setJSONObject(nickname, uid, headimgurl);
			// On success the user JSON is sent as an OK result, followed by success("0").
			pluginResult = new PluginResult(PluginResult.Status.OK, jsonStr);
            callcontext.sendPluginResult(pluginResult);
			callcontext.success("0");
            }catch (Exception e) {
				  e.printStackTrace();
				  pluginResult = new PluginResult(PluginResult.Status.ERROR, "-1");
				  callcontext.sendPluginResult(pluginResult);
				  callcontext.error("-1");
			}
            }
            });
        }
        @Override
        public void onCancel() {
        	 pluginResult = new PluginResult(PluginResult.Status.ERROR,"-11");
			 callcontext.sendPluginResult(pluginResult);
			 callcontext.error("-11");
        }
        @Override
        public void onWeiboException(WeiboException e) {
        	 pluginResult = new PluginResult(PluginResult.Status.ERROR, "-1");
			 callcontext.sendPluginResult(pluginResult);
			 callcontext.error("-1");
        }
    }
	
	/**
	 * Clears the saved Weibo token and every WebView cookie; failures are rethrown to the caller.
	 */
	private void  sinaCancel(CallbackContext callbackContext) throws Exception{
		  try{
			   AccessTokenKeeper.clear(cordova.getActivity().getApplicationContext());
			   CookieManager cookieManager = CookieManager.getInstance();  
			   cookieManager.removeAllCookie();
			   
		  }catch(Exception e){
			  throw e;
		  }
	}
	
	private boolean ssoLogin(final CallbackContext callbackContext) {
		Runnable runnable = new Runnable(){
			public void run(){
				// The Tencent login starts on the UI thread; its result returns through
				// onActivityResult, which the next line registers.
				mTencent.login(cordova.getActivity(), "all", loginListener);
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
		cordova.setActivityResultCallback(this); //set this callback
		return true;
	}
	
    IUiListener loginListener = new IUiListener() {
    	PluginResult result;
        @Override
        public void onComplete(Object response) {
            try {  	
            	JSONObject jsonResponse = (JSONObject) response;
				if (null != response){
					// An empty JSON object counts as a failed login.
					if(jsonResponse!=null && jsonResponse.length() == 0){
						result = new PluginResult(PluginResult.Status.ERROR, "-1");
						callcontext.sendPluginResult(result);
						callcontext.error("-1");
					}else{
						// The unionid request is network work, so it leaves the UI thread.
						cordova.getThreadPool().execute(new Runnable() {
						public void run() {
						try {
				 
							// Runs before UserInfo is built, because the UserInfo request uses the
							// token and openid set on mTencent here; any failure is answered with
							// "-1".
							initOpenidAndToken(jsonResponse);
							userinfo = new UserInfo(cordova.getActivity().getApplicationContext(), mTencent.getQQToken());
							userinfo.getUserInfo(userInfoListener);
						 } catch(Exception e) {
								e.printStackTrace();
								result = new PluginResult(PluginResult.Status.ERROR, "-1");
								callcontext.sendPluginResult(result);
								callcontext.error("-1");
				         }
						}
						});
						}
				    }
            	}
            catch (Exception e) {
            	e.printStackTrace();
            	result = new PluginResult(PluginResult.Status.ERROR, "-1");
				callcontext.sendPluginResult(result);
				callcontext.error("-1");
            }
        }

        @Override
        public void onError(UiError e) {
            result = new PluginResult(PluginResult.Status.ERROR,"-1");
			callcontext.sendPluginResult(result);
			callcontext.error("-1");
			System.out.println("登录失败");
        }

        @Override
        public void onCancel() {
            result = new PluginResult(PluginResult.Status.ERROR,"-11");
			callcontext.sendPluginResult(result);
			callcontext.error("-11");
			System.out.println("用户取消登录");
        }
    };

	/**
	 * 用户登录收回
	 * @return
	 */
	private boolean logout(CallbackContext callbackContext){
		  mTencent.logout(cordova.getActivity());
		  callbackContext.success();
		  return true;
	}
	
	/**
	 * Receives the QQ profile; the reply pairs nickname and figureurl with unionId, not openId.
	 */
	IUiListener userInfoListener = new IUiListener() {
		PluginResult result;
	    @Override
	    public void onComplete(Object response) {
	    	if(response != null){
	    		JSONObject jo;
				try {
					 jo = (JSONObject) response;   
					 System.out.println("json="+jo);
					 nickname = jo.getString("nickname");
					 headimgurl = jo.getString("figureurl");
					 String jsonStr = util.setJSONObject(nickname, unionId, headimgurl);
					 result = new PluginResult(PluginResult.Status.OK, jsonStr);
					 callcontext.sendPluginResult(result);
				     callcontext.success(jsonStr);
				} catch (Exception e) {
					callcontext.error("-1");
				}	
	    	}
	    }

		// A reply without the user's fields and an error answer "-1"; cancel sends nothing back.
		@Override
		public void onError(UiError error) {
			callcontext.error("-1");
		}
		@Override
		public void onCancel() {
		}
	};
	
	/**
	 * 构造json对象
	 * @return
	 */
	private JSONObject makeJson(String access_token,String userid,long expires_time){
    	JSONObject jo = null;
		// expires_time is written inside quotes, so it reaches the JSON as a string, e.g. 7200
		// becomes "7200".
		String rawStr = "{\"access_token\": \"" + access_token + "\", "+ " \"userid\": \"" + userid + "\", "+ " \"expires_time\": \"" + String.valueOf(expires_time) + "\"}";

		try {
			jo = new JSONObject(rawStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null when the built text fails to parse.
		return jo;
	}
	
	 /**
	  * Reads access_token, expires_in and openid from the QQ login reply and fetches unionId over
	  * the network, so it must run off the UI thread. Only when all four are non-empty are token
	  * and openid set on mTencent; otherwise it throws, and loginListener answers "-1". openId and
	  * unionId are stored in the static fields before the check.
	  */
	 public static void initOpenidAndToken(JSONObject jsonObject) throws Exception {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			openId = jsonObject.getString("openid");
			unionId = getUnionID(token);
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)&& !TextUtils.isEmpty(unionId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}else{
				throw new Exception("id is empty");
			 }
		   } catch (Exception e) {
			throw e;
		   }
	   }
	 
	/**
	 * 登录回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		   // Each null check skips a provider whose login has not been started, so its SDK object
		   // does not exist yet.
		   if (mSsoHandler != null) {
	           mSsoHandler.authorizeCallBack(requestCode, resultCode, intent);
	       }
		if (null != mTencent) {
			Tencent.onActivityResultData(requestCode, resultCode, intent,loginListener);
			super.onActivityResult(requestCode, resultCode, intent);
			// For this one request and result code pair, the intent is also passed to
			// handleResultData with the same listener.
			if (requestCode == 10100) {
				if (resultCode == 11101) {
					Tencent.handleResultData(intent,loginListener);
				} 
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        if (null != mTencent) {
            // Only released when a QQ login created the instance.
            mTencent.releaseResource();
        }
	}

	/**
	 * 获取QQ用户的unionid
	 */
	private static String getUnionID(String token) throws Exception {
		// The reply is parsed for a unionid field below; a non-200 status leaves it empty.
		final String URI = "https://graph.qq.com/oauth2.0/me?unionid=1&access_token="+token;
		String unionid = "";
		HttpGet request = new HttpGet(URI);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		DefaultHttpClient dClient = new DefaultHttpClient(httpParams);
		try {
			// Lifts StrictMode limits on the calling thread before the request; here that is the
			// thread-pool thread started by loginListener.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				   StrictMode.setThreadPolicy(policy);
	         }
			HttpResponse response = dClient.execute(request);
			// Any status other than 200 returns an empty string, which makes initOpenidAndToken
			// throw.
			if (response.getStatusLine().getStatusCode() == 200) {
				String json = EntityUtils.toString(response.getEntity());
				// Keeps the text between the first "(" and the last ")", e.g. a body
				// cb({"unionid":"u1"}); yields {"unionid":"u1"}; a body with no ")" makes
				// substring throw.
				json = json.substring(json.indexOf("(") + 1,
						json.lastIndexOf(")"));
				unionid = new JSONObject(json).getString("unionid");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes this client's connections whether the request succeeded or threw.
			dClient.getConnectionManager().shutdown();
		}
		return unionid;
	}
}
