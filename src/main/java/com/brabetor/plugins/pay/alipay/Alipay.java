/*
 * Exposes a Cordova "pay" action that hands a single order string to the Alipay SDK and reports
 * the outcome to JavaScript. execute checks the arguments and reports bad input at once. For valid
 * input it starts a background thread, returns, and the thread later maps payV2's resultStatus to
 * a success or error callback. The static cbContext is overwritten on every pay call, while each
 * running payment keeps the callback it started with. Actions other than "pay" do nothing and
 * still return true.
 */
package com.brabetor.plugins.pay.alipay;

import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin. cbContext is static and replaced on every "pay" call; a payment still running
 * reports to the callback of the call that started it.
 */
public class Alipay extends CordovaPlugin {
    public static CallbackContext cbContext = null;
    private static final String LOG_TAG = Alipay.class.getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        Log.d(LOG_TAG, "Alipay#execute");
        // This runs on every execute call, before the action is checked, so every payment uses the
        // ONLINE environment.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        if ("pay".equalsIgnoreCase(action)) {
            Log.d(LOG_TAG, "Alipay#payment.start");
            // Set before validation so that the error results below reach this call's callback.
            cbContext = callbackContext;
            // Zero arguments and two or more arguments both take this path, even though the
            // message says empty.
            if (args.length() != 1) {
                Log.e(LOG_TAG, "args is empty", new NullPointerException());
                ret = false;
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "args is empty");
                cbContext.sendPluginResult(result);
            } else {
                final String payInfo = args.getString(0);
                if (payInfo == null || "".equals(payInfo)) {
                    Log.e(LOG_TAG, "pay_info is empty", new NullPointerException());
                    ret = false;
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "pay_info is empty");
                    cbContext.sendPluginResult(result);
                } else {
                    // payV2 blocks until the Alipay flow finishes, so it runs on its own thread
                    // and not on the thread that called execute.
                    Runnable payRunnable = new Runnable() {
                        // This payment's own callback, which a later pay call does not replace.
                        private final CallbackContext cbContext = callbackContext;

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(cordova.getActivity());
                            // The second argument asks the SDK to show its loading indicator, and
                            // the returned map carries resultStatus among its keys.
                            Map<String, String> resultMsg = alipay.payV2(payInfo, true);
                            Log.i(LOG_TAG, ">>>>>>>>>>支付回调通知>>>>>>>>>>>");
                            Log.i(LOG_TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                            // 判断resultStatus 为9000则代表支付成功
                            String resultStatus = resultMsg.get("resultStatus");
                            // The whole result map is converted here, but only the OK branch sends
                            // it.
                            JSONObject resJo = new JSONObject(resultMsg);
                            // 9000, 8000 and 6004 all resolve OK with the full map, so the
                            // JavaScript side must read resultStatus itself to tell them apart;
                            // for example 8000 reaches the success callback.
                            if ("9000".equals(resultStatus) || "8000".equals(resultStatus) || "6004".equals(resultStatus)) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, resJo);
                                cbContext.sendPluginResult(result);
                            } else if ("4000".equals(resultStatus)) {
                                //订单支付失败
                                cbContext.error("订单支付失败");
                            } else if ("5000".equals(resultStatus)) {
                                // Error branches send only a fixed message and drop the result
                                // map; a null or unlisted resultStatus falls through to the last
                                // generic error.
                                cbContext.error("重复请求");
                            } else if ("6001".equals(resultStatus)) {
                                cbContext.error("用户取消");
                            } else if ("6002".equals(resultStatus)) {
                                cbContext.error("网络连接出错");
                            } else {
                                //其它支付错误
                                cbContext.error("支付错误");
                            }
                        }
                    };

                    // The thread is not kept, so true from execute only means the payment started;
                    // the result arrives later through the callback.
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    Log.d(LOG_TAG, "Alipay#payment.end");
                }
            }
        }
        return ret;
    }

}
