/*
 * Tests the login plugin through the test Host, one provider per pid: "1" is WeChat, "2" QQ and
 * "3" Weibo, going by the package each test installs. Each login answers "ERROR 9 99" while the
 * provider's app is absent. Once its package is installed, the plugin hands the request to that
 * app. The test then plays back the app's reply, as an activity result or, for WeChat, a started
 * WXEntryActivity, and awaits the callback text. A fresh Host is started before every test.
 */
package com.brabetor.plugins.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.brabetor.edustore.Host;
import com.brabetor.edustore.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginPluginTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = Host.start();
	}

	/**
	 * Registers a bare PackageInfo so that getPackageInfo for this name succeeds, as the WeChat
	 * stub's isWXAppInstalled checks; until a test calls this, logins answer "ERROR 9 99".
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Synchronous call whose args are a one-element JSON array, so pid "2" becomes ["2"].
	 */
	private String login(String pid) throws Exception {
		return host.call("LoginPlugin", "login", "[\"" + pid + "\"]").toString();
	}

	/** Starts a login, checks the request that went to the other app, and delivers that app's reply. */
	private String reply(String pid, String action, int resultCode, Intent data) throws Exception {
		// exec returns a callback id at once instead of waiting, because this answer only comes
		// after the result below is delivered.
		String id = host.exec("LoginPlugin", "login", "[\"" + pid + "\"]");
		// The plugin must have started the provider's app for a result from the host activity; if
		// it started none, this is null and the next line throws.
		ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		// Hands the reply to the host activity as if the started app had finished, matched to the
		// request by its intent.
		shadowOf(host.activity).receiveResult(request.intent, resultCode, data);
		// Waits up to 20 s for the callback and takes its first message.
		return host.await(id, 20000).get(0).toString();
	}

	@Test
	public void weChatLogin() throws Exception {
		assertEquals("ERROR 9 99", login("1"));
		install("com.tencent.mm");
		String id = host.exec("LoginPlugin", "login", "[\"1\"]");
		// WeChat is reached with a plain startActivity, not for a result, so the request is taken
		// from the application's record of started activities.
		Intent request = shadowOf(host.activity.getApplication()).getNextStartedActivity();
		assertEquals("snsapi_userinfo", request.getStringExtra(WXAPIFactory.EXTRA_SCOPE));
		// Starting WXEntryActivity with an error-code extra plays WeChat's reply; -2 is
		// ERR_USER_CANCEL, which the plugin answers as -11.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2)).setup();
		assertEquals("ERROR 9 -11", host.await(id, 2000).get(0).toString());
		// errCode 0 (ERR_OK) with code "c1" carries the login on to the token step below.
		id = host.exec("LoginPlugin", "login", "[\"1\"]");
		Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_CODE, "c1")).setup();
		// The tests map WeChat's token server to this machine, where nothing listens: the code's own failure answer.
		assertEquals("ERROR 9 -1", host.await(id, 20000).get(0).toString());
	}

	@Test
	public void qqLogin() throws Exception {
		assertEquals("ERROR 9 99", login("2"));
		install("com.tencent.mobileqq");
		// A QQ reply of "{}", with no token fields, ends in the general failure -1.
		assertEquals("ERROR 9 -1", reply("2", Tencent.ACTION_LOGIN, Activity.RESULT_OK,
				new Intent().putExtra(Tencent.KEY_RESPONSE, "{}")));
		// A cancelled QQ activity gives -11, the same cancel code as WeChat.
		assertEquals("ERROR 9 -11", reply("2", Tencent.ACTION_LOGIN, Activity.RESULT_CANCELED, null));
		// The unionid lookup at QQ's server, mapped to this machine, is refused.
		assertEquals("ERROR 9 -1", reply("2", Tencent.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(
				Tencent.KEY_RESPONSE, "{\"access_token\":\"t\",\"expires_in\":\"7776000\",\"openid\":\"o\"}")));
	}

	@Test
	public void weiboLogin() throws Exception {
		assertEquals("ERROR 9 99", login("3"));
		install("com.sina.weibo");
		// A cancelled Weibo login also answers -11; SsoHandler turns RESULT_CANCELED into
		// onCancel.
		assertEquals("ERROR 9 -11", reply("3", SsoHandler.ACTION_SSO, Activity.RESULT_CANCELED, null));
		// Weibo's user-info server, mapped to this machine, is refused.
		assertEquals("ERROR 9 -1", reply("3", SsoHandler.ACTION_SSO, Activity.RESULT_OK, new Intent()
				.putExtra("access_token", "t").putExtra("uid", "u").putExtra("expires_in", "3600")));
	}

	@Test
	public void stalledSignInServersEndInFailureOffTheUIThread() throws Exception {
		// Both apps are installed so that Weibo and QQ each take the activity-result path.
		install("com.sina.weibo");
		install("com.tencent.mobileqq");
		// One reply intent serves both providers: Weibo reads access_token, uid and expires_in,
		// and QQ reads the JSON under Tencent.KEY_RESPONSE.
		Intent data = new Intent().putExtra("access_token", "t").putExtra("uid", "u").putExtra("expires_in", "3600")
				.putExtra(Tencent.KEY_RESPONSE, "{\"access_token\":\"t\",\"expires_in\":\"7776000\",\"openid\":\"o\"}");
		// The sign-in hosts, mapped to this machine and trusted by the tests (src/test/signin.p12), answer
		// after 6 s: Weibo's user info, QQ's unionid and user info.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		// The same password opens the PKCS12 file and its private key.
		keys.init(KeyStore.getInstance(new File("src/test/signin.p12"), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source take the platform
		// defaults.
		tls.init(keys.getKeyManagers(), null, null);
		// Binds loopback port 443, the HTTPS default, so requests to the mapped hosts land here;
		// backlog 0 takes the system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// A cached pool gives each exchange its own thread, so one 6 s sleep does not hold back
		// the next request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Paths under /2/ get Weibo's user JSON; all others get QQ's reply wrapped as
			// callback( ... );.
			byte[] body = (exchange.getRequestURI().getPath().startsWith("/2/") ? "{\"screen_name\":\"n\",\"profile_image_url\":\"p\"}"
					: "callback( {\"unionid\":\"x\",\"nickname\":\"n\",\"figureurl\":\"f\"} );").getBytes();
			try {
				Thread.sleep(6000);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				// the client gave up
			}
			// Runs whether or not the reply went out, so the exchange is released even after a
			// failed write.
			exchange.close();
		});
		server.start();
		try {
			// Weibo first, then QQ, each against the server above, with exec, reply and checks
			// repeated per provider.
			for (String pid : new String[] { "3", "2" }) {
				String id = host.exec("LoginPlugin", "login", "[\"" + pid + "\"]");
				// Feeds RESULT_OK with the shared data back to the request just started.
				shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
				// The UI thread is free while the request waits.
				assertTrue(host.poll().isEmpty());
				// Although the server would answer after 6 s, the login still ends in -1 well
				// inside the 20 s wait.
				assertEquals("ERROR 9 -1", host.await(id, 20000).get(0).toString());
			}
		} finally {
			// stop(0) in finally frees port 443 at once, even when an assertion has failed.
			server.stop(0);
		}
	}

	@Test
	public void otherActionIsInvalid() throws Exception {
		// An action other than login, here logout, comes back with status 7.
		assertEquals(7, host.call("LoginPlugin", "logout", "[\"1\"]").status);
	}

	@Test
	public void refreshBroadcastRegistersTheAppWithWeChat() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Runs the main looper so the broadcast reaches its receivers before the sent broadcasts
		// are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> ids = new ArrayList<String>();
		// Gathers the app id of every WeChat register broadcast the app sent; the test expects
		// two, both with the same id.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (WXAPIFactory.ACTION_REGISTER.equals(sent.getAction())) {
				ids.add(sent.getStringExtra(WXAPIFactory.EXTRA_APP_ID));
			}
		}
		assertEquals("[YOUR_WX_APP_ID, YOUR_WX_APP_ID]", ids.toString());
	}
}
