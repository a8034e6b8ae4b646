/*
 * Stand-in for the WeChat open SDK (sign-in service): the WeChat app's reply, with its error code.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/**
	 * The SDK's ErrCode also has -3 to -5: sent failed, auth denied and unsupported.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
}
