/*
 * Forwards the app's lifecycle and JavaScript analytics calls to the Baidu mobile statistics SDK
 * through its static StatService methods. The application context saved in initialize is the only
 * shared state, and every StatService call uses it. For this reason initialize must run before the
 * pause, resume and action callbacks. The "init" action configures key, channel and send settings
 * and then starts the service. The other actions only record events or page views.
 */
package com.brabetor.plugins;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BaiduMobStatPlugin extends CordovaPlugin{
	private Context mContext = null;
	
	@Override  
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {  
        super.initialize(cordova, webView);
        // The application context is kept rather than the activity, so the stored reference does
        // not depend on the activity instance.
        mContext = cordova.getActivity().getApplicationContext(); 
    }
	
	@Override  
    public void onResume(boolean multitasking) {  
        super.onResume(multitasking);
        Log.d("BaiduMobStatPlugin","onResume");
        StatService.onResume(mContext);
    }  
  
    @Override  
    public void onPause(boolean multitasking) {  
        super.onPause(multitasking);
        Log.d("BaiduMobStatPlugin","onPause");
        StatService.onPause(mContext);
    }
    
    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	Log.d("BaiduMobStatPlugin","execute action:" + action);
    	// Arguments are read by position, and a missing or wrong-typed entry makes getString or
    	// getLong throw a JSONException out of execute.
    	if (action.equals("init")) {
    		String appkey = args.getString(0);
    		String channel = args.getString(1);
    		// Key, channel and send settings are all applied before start, so the service starts
    		// with them in place.
    		StatService.setAppKey(appkey);
    		StatService.setAppChannel(mContext, channel, true);
    		StatService.setLogSenderDelayed(10);
			StatService.setSendLogStrategy(mContext, SendStrategyEnum.APP_START, 1, false);
			StatService.setSessionTimeOut(1);
			StatService.start(mContext);
		} else if (action.equals("onEvent")) {
			String event_id = args.getString(0);
			String label = args.getString(1);
			StatService.onEvent(mContext, event_id, label);
		} else if(action.equals("onEventDuration")){
			String event_id = args.getString(0);
			String label = args.getString(1);
			long duration = args.getLong(2);
			StatService.onEventDuration(mContext, event_id, label, duration);
		} else if(action.equals("onEventStart")){
			String event_id = args.getString(0);
			String label = args.getString(1);
			StatService.onEventStart(mContext, event_id, label);
		} else if(action.equals("onEventEnd")){
			String event_id = args.getString(0);
			String label = args.getString(1);
			StatService.onEventEnd(mContext, event_id, label);
		} else if(action.equals("onPageStart")){
			String page_name = args.getString(0);
	        StatService.onPageStart(mContext, page_name);
		} else if(action.equals("onPageEnd")){
			String page_name = args.getString(0);
	        StatService.onPageEnd(mContext, page_name);
		}
		else {
    		// Returning false tells Cordova the action is not handled.
    		return false;
    	}
		return true;
	}
}
