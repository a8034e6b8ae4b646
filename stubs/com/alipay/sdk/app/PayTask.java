/*
 * Stand-in for the Alipay SDK (billing). The real SDK hands the order to the Alipay app or Alipay's
 * web page and waits for the user; here no payment can happen, so every payment answers unpaid:
 * resultStatus "6001", the user did not pay. Only a test's own call to nextResultStatus may set
 * another resultStatus, for the next payment alone.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static final String UNPAID = "6001";
	private static String nextStatus = UNPAID;

	/**
	 * The activity, and showLoading in payV2, are ignored; the real PayTask opens Alipay's app or
	 * page from this activity.
	 */
	public PayTask(Activity activity) {
	}

	/** For tests only: the resultStatus that the next payment answers. */
	public static synchronized void nextResultStatus(String resultStatus) {
		nextStatus = resultStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		String status;
		synchronized (PayTask.class) {
			status = nextStatus;
			nextStatus = UNPAID;
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", status);
		result.put("result", "");
		result.put("memo", UNPAID.equals(status) ? "用户中途取消" : "");
		return result;
	}
}
