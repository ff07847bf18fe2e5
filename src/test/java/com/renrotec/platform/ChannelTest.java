/*
 * Tests PlatformHelper on YijieSiriusActivity under Robolectric, with SFOnlineHelper standing in
 * as the channel SDK. The account, refuse-login and paid flags are set per test, and the calls
 * list records each SDK call as text. Work that PlatformHelper posts to the main looper runs only
 * when a test idles it, so tests assert the state before and after idling. NeedLogin returns true
 * once and then false, so launch calls it once to start each test with that flag cleared.
 */
package com.renrotec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest
{
	private ActivityController<YijieSiriusActivity> controller;

	@Before
	public void launch()
	{
		// The flags are reset before the activity is built, so its startup sees a local account
		// that accepts login and an unpaid SDK.
		SFOnlineHelper.setAccount("local");
		SFOnlineHelper.setRefuseLogin(false);
		setPaid(false);
		controller = Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		SFOnlineHelper.calls.clear();
		PlatformHelper.NeedLogin();
	}

	private static void setPaid(boolean paid)
	{
		// Calls setPaid by name through ReflectionHelpers.
		ReflectionHelpers.callStaticMethod(SFOnlineHelper.class, "setPaid", ClassParameter.from(boolean.class, paid));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void login()
	{
		PlatformHelper.Login(true);
		idle();
	}

	@Test
	public void loginGivesTokenJsonAndChannelUserId() throws Exception
	{
		PlatformHelper.Login(true);
		// State 2 means login is pending; it becomes 1 only after the looper runs the SDK
		// callback.
		assertEquals(2, PlatformHelper.GetLoginState());
		idle();
		assertEquals(1, PlatformHelper.GetLoginState());
		JSONObject token = new JSONObject(PlatformHelper.GetSessionId());
		assertEquals("com.renrotec", token.getString("app"));
		assertEquals("local", token.getString("sdk"));
		assertEquals("local", token.getString("uin"));
		// The token is checked only by its length, since it changes on every login.
		assertEquals(36, token.getString("token").length());
		assertEquals("1.0", token.getString("ver"));
		assertEquals("local", PlatformHelper.GetUserId());
		assertFalse(PlatformHelper.NeedLogin());
	}

	@Test
	public void refusedLoginAndAnotherAccount() throws Exception
	{
		SFOnlineHelper.setRefuseLogin(true);
		login();
		// A refused login leaves state 0 and an empty session, and raises NeedLogin exactly once.
		assertEquals(0, PlatformHelper.GetLoginState());
		assertEquals("", PlatformHelper.GetSessionId());
		assertTrue(PlatformHelper.NeedLogin());
		assertFalse(PlatformHelper.NeedLogin());

		SFOnlineHelper.setRefuseLogin(false);
		login();
		String first = new JSONObject(PlatformHelper.GetSessionId()).getString("token");
		assertFalse(PlatformHelper.NeedLogin());
		SFOnlineHelper.setAccount("other");
		login();
		// Logging in with a different account raises NeedLogin again, switches the user id and
		// issues a new token.
		assertTrue(PlatformHelper.NeedLogin());
		assertEquals("other", PlatformHelper.GetUserId());
		assertEquals(1, PlatformHelper.GetLoginState());
		assertNotEquals(first, new JSONObject(PlatformHelper.GetSessionId()).getString("token"));
	}

	@Test
	public void logoutClearsSessionAndSdkLogoutLogsInAgainAfter200ms()
	{
		login();
		PlatformHelper.Logout();
		assertEquals("", PlatformHelper.GetSessionId());
		assertEquals(0, PlatformHelper.GetLoginState());
		assertTrue(PlatformHelper.NeedLogin());
		assertFalse(PlatformHelper.NeedLogin());
		SFOnlineHelper.calls.clear();
		// At 199 ms the flag is already raised again but no SDK login has been called; the 200th
		// ms brings the "login local" call and state 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
		assertTrue(PlatformHelper.NeedLogin());
		assertFalse(SFOnlineHelper.calls.contains("login local"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(SFOnlineHelper.calls.contains("login local"));
		assertEquals(1, PlatformHelper.GetLoginState());
	}

	@Test
	public void purchaseIsUnpaidWithOrderIdAndPriceTimes100() throws Exception
	{
		PlatformHelper.SetExtraData("pid", "7");
		PlatformHelper.SetExtraData("usrid", "42");
		PlatformHelper.SetServerId("3");
		PlatformHelper.Purchase("{\"id\":15,\"product\":\"gems\",\"price\":6}");
		// State 2 while the SDK pay call is pending; an unpaid result turns it into -1 and stores
		// "-1" under OnSdkPayResult.
		assertEquals(2, PlatformHelper.GetPurchaseState());
		idle();
		assertEquals(-1, PlatformHelper.GetPurchaseState());
		assertEquals("-1", PlatformHelper.GetExtraData("OnSdkPayResult"));
		String receipt = PlatformHelper.GetPurchaseReceipt();
		// The receipt is pid-usrid-serverId-product id followed by digits, for example 7-42-3-15-
		// and then a number.
		assertTrue(receipt, receipt.matches("7-42-3-15-\\d+"));
		// A price of 6 reaches the SDK as 600, followed by the product, a count of 1, the receipt
		// and the notify address.
		assertEquals("pay 600 gems 1 " + receipt + " http://localhost:8080/pay/notify", SFOnlineHelper.calls.get(0));
		PlatformHelper.ClearPurchaseState();
		assertEquals(0, PlatformHelper.GetPurchaseState());
	}

	@Test
	public void paidBadJsonAndResumeResults()
	{
		setPaid(true);
		PlatformHelper.Purchase("{\"id\":1,\"product\":\"gems\",\"price\":1}");
		idle();
		assertEquals(1, PlatformHelper.GetPurchaseState());
		assertEquals("1", PlatformHelper.GetExtraData("OnSdkPayResult"));
		// A "0" left by the game is settled from the purchase state on resume.
		PlatformHelper.SetExtraData("OnSdkPayResult", "0");
		controller.pause().resume();
		assertEquals("1", PlatformHelper.GetExtraData("OnSdkPayResult"));

		// Text that is not JSON fails at once, without idling, and gives -1.
		PlatformHelper.Purchase("not json");
		assertEquals(-1, PlatformHelper.GetPurchaseState());
		assertEquals("-1", PlatformHelper.GetExtraData("OnSdkPayResult"));
		PlatformHelper.SetExtraData("OnSdkPayResult", "0");
		// On resume a "0" is rewritten from the purchase state, here -1.
		controller.pause().resume();
		assertEquals("-1", PlatformHelper.GetExtraData("OnSdkPayResult"));
	}

	@Test
	public void roleDataReachesSdkOnlyForItsActions() throws Exception
	{
		PlatformHelper.SetExtraData("usrid", "42");
		PlatformHelper.SetExtraData("nickname", "Bob");
		PlatformHelper.SetExtraData("level", "5");
		PlatformHelper.SetExtraData("ServerName", "S1");
		PlatformHelper.SetServerId("3");
		PlatformHelper.UpdateInfo("isShowMemberCenter");
		PlatformHelper.UpdateInfo("Exit");
		// isShowMemberCenter and Exit make no SDK call.
		assertTrue(SFOnlineHelper.calls.isEmpty());
		PlatformHelper.UpdateInfo("CreateRole");
		PlatformHelper.UpdateInfo("EntryGame");
		PlatformHelper.UpdateInfo("LevelUp");
		// CreateRole and EntryGame each make two calls, setRoleData then setData, while LevelUp
		// makes only setData with a role JSON, so 2 + 2 + 1 gives 5 calls.
		assertEquals(5, SFOnlineHelper.calls.size());
		assertEquals("setRoleData 42 Bob 5 3 S1", SFOnlineHelper.calls.get(0));
		assertTrue(SFOnlineHelper.calls.get(1).startsWith("setData createrole "));
		assertEquals("setRoleData 42 Bob 5 3 S1", SFOnlineHelper.calls.get(2));
		assertTrue(SFOnlineHelper.calls.get(3).startsWith("setData enterServer "));
		JSONObject role = new JSONObject(SFOnlineHelper.calls.get(4).substring("setData levelup ".length()));
		assertEquals("42", role.getString("roleId"));
		assertEquals("Bob", role.getString("roleName"));
		assertEquals("5", role.getString("roleLevel"));
		assertEquals("3", role.getString("zoneId"));
		assertEquals("S1", role.getString("zoneName"));
	}

	@Test
	public void quitThroughSdkWithoutExitDialog()
	{
		PlatformHelper.UpdateInfo("Quit");
		assertEquals("1", PlatformHelper.GetExtraData("quitCallbackResult"));
		idle();
		// quitCallbackResult is "1" straight after the call and "2" once the looper runs. Only the
		// SDK exit call is made, and the activity is not finishing.
		assertEquals("2", PlatformHelper.GetExtraData("quitCallbackResult"));
		assertEquals("[exit]", SFOnlineHelper.calls.toString());
		assertFalse(controller.get().isFinishing());
		assertFalse(PlatformHelper.Quit());
	}

	@Test
	public void requestGetsAndPostsAndGivesEmptyOnFailure() throws Exception
	{
		LocalServer server = new LocalServer();
		server.reply = "pong";
		// A null body sends a GET and a body sends a POST; both return the reply text.
		assertEquals("pong", PlatformHelper.Request(server.url(), null, null));
		assertEquals("pong", PlatformHelper.Request(server.url(), "text/plain", "ping"));
		assertEquals("GET null ", server.requests.get(0));
		assertEquals("POST null ping", server.requests.get(1));
		server.stop();
		// Once the server is stopped, the failed request returns an empty string instead of
		// throwing.
		assertEquals("", PlatformHelper.Request(server.url(), null, null));
	}
}
