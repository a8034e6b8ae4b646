/*
 * Tests the Alipay plugin's pay action against the PayTask stub, which answers resultStatus 6001
 * unless a test sets another status for the next payment.
 */
package com.brabetor.plugins.pay.alipay;

import static org.junit.Assert.assertEquals;

import com.alipay.sdk.app.PayTask;
import com.brabetor.edustore.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = Host.start();
	}

	@Test
	public void payAnswersUnpaidByDefault() throws Exception {
		Host.Msg m = host.call("Alipay", "pay", "[\"order=1\"]");
		// 6001, the stub's default, is answered as "user cancelled".
		assertEquals("ERROR 9 用户取消", m.toString());
	}

	@Test
	public void resultStatusMapsToAnswers() throws Exception {
		// null: OK with the result map
		String[][] cases = { { "9000", null }, { "8000", null }, { "6004", null },
				{ "4000", "ERROR 9 订单支付失败" }, { "5000", "ERROR 9 重复请求" }, { "6002", "ERROR 9 网络连接出错" },
				{ "1234", "ERROR 9 支付错误" } };
		for (String[] c : cases) {
			// Consumed by the next payV2 only, which resets it to 6001.
			PayTask.nextResultStatus(c[0]);
			Host.Msg m = host.call("Alipay", "pay", "[\"order=1\"]");
			if (c[1] == null) {
				assertEquals(1, m.status);
				assertEquals(c[0], new org.json.JSONObject(m.text()).getString("resultStatus"));
			} else {
				assertEquals(c[1], m.toString());
			}
		}
	}

	@Test
	public void overlappingPaymentsAnswerTheirOwnCalls() throws Exception {
		String first;
		String second;
		// Holding PayTask's lock keeps the first payment waiting until the second call has come.
		synchronized (PayTask.class) {
			first = host.exec("Alipay", "pay", "[\"order=1\"]");
			second = host.exec("Alipay", "pay", "[\"order=2\"]");
		}
		// Each call gets its own unpaid answer under its own id.
		assertEquals("ERROR 9 用户取消", host.await(first, 2000).get(0).toString());
		assertEquals("ERROR 9 用户取消", host.await(second, 2000).get(0).toString());
	}

	@Test
	public void argumentErrors() throws Exception {
		// Only a single non-empty argument passes: an empty string, no argument and two arguments
		// are each refused.
		assertEquals("ERROR 9 pay_info is empty", host.call("Alipay", "pay", "[\"\"]").toString());
		assertEquals("ERROR 9 args is empty", host.call("Alipay", "pay", "[]").toString());
		assertEquals("ERROR 9 args is empty", host.call("Alipay", "pay", "[\"a\",\"b\"]").toString());
	}
}
