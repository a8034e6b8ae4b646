/*
 * Stand-in for the WeChat open SDK (sign-in service). The API talks to the WeChat app
 * (package com.tencent.mm) with intents; the extras named here are the ones its reply carries.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_REGISTER = "com.tencent.mm.sdk.REGISTER_APP";
	public static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.SEND_REQ";
	public static final String EXTRA_APP_ID = "wx_app_id";
	public static final String EXTRA_CALLER = "wx_caller_package";
	public static final String EXTRA_SCOPE = "wx_scope";
	public static final String EXTRA_STATE = "wx_state";
	public static final String EXTRA_ERR_CODE = "wx_err_code";
	public static final String EXTRA_CODE = "wx_code";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here; with it set, the real API checks WeChat's signing
	 * certificate before talking to the app.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId = appId;

			@Override
			public boolean registerApp(String id) {
				registeredId = id;
				Intent intent = new Intent(ACTION_REGISTER).setPackage(WECHAT_PACKAGE);
				intent.putExtra(EXTRA_APP_ID, id);
				intent.putExtra(EXTRA_CALLER, context.getPackageName());
				context.sendBroadcast(intent);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent(ACTION_SEND_REQ).setPackage(WECHAT_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_APP_ID, registeredId);
				intent.putExtra(EXTRA_CALLER, context.getPackageName());
				if (req instanceof SendAuth.Req) {
					intent.putExtra(EXTRA_SCOPE, ((SendAuth.Req) req).scope);
					intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Every reply becomes a SendAuth.Resp here; the real handleIntent reads the
				// command type from the intent, builds the matching response or request, and calls
				// onReq for requests.
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
				resp.code = intent.getStringExtra(EXTRA_CODE);
				resp.state = intent.getStringExtra(EXTRA_STATE);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
