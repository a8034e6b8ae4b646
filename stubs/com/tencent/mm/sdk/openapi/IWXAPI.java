/*
 * Stand-in for the WeChat open SDK (sign-in service), which no registry serves under this package.
 * It hands requests to the WeChat app with intents and reads the app's reply from the intent that
 * starts the caller's WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's IWXAPI has more methods, such as openWXApp and unregisterApp.
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
