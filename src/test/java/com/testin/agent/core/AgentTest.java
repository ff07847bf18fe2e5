/*
 * Tests the agent's crash capture, start records, uploads and network tracking. network() fakes
 * the active connection and broadcasts the change, service() points the agent's server meta-data
 * at a LocalServer, and launch() starts the game and waits for the agent's background thread.
 * crash() throws an uncaught exception on a new thread, and the tests then read the rows in
 * Stores.crashes and Stores.starts and the requests the server received.
 */
package com.testin.agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renrotec.platform.LocalServer;
import com.renrotec.platform.YijieSiriusActivity;
import com.testin.agent.c.Stores;
import com.testin.agent.storage.CrashRecord;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AgentTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private void network(int type)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// The assertions below expect "WIFI-" for Wi-Fi with an empty subtype name.
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		ReflectionHelpers.setField(info, "mSubtypeName", "");
		// A negative type means no active network, which the agent reports as "UNCONNECTED".
		shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(type < 0 ? null : info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the connectivity receiver before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LocalServer service() throws Exception
	{
		LocalServer server = new LocalServer();
		// The package's own meta-data is edited, so the agent must be launched after this to pick
		// up the URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("com.testin.agent.SERVER_URL", server.url());
		return server;
	}

	private static ActivityController<YijieSiriusActivity> launch() throws Exception
	{
		ActivityController<YijieSiriusActivity> controller = Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		// Joining every thread named TestinAgent makes sure launch's background work, such as
		// posting starts, has finished.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TestinAgent"))
				thread.join();
		return controller;
	}

	private static void crash() throws Exception
	{
		// The first anonymous class in AgentTest, so its frames read AgentTest$1.run, which a
		// later assertion looks for; adding another anonymous class earlier would change that
		// name.
		Thread thread = new Thread() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		};
		thread.start();
		// The join makes sure the uncaught-exception handler has saved the crash before any
		// assertion.
		thread.join();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls up to 100 times at 100 ms, so about 10 s, before the final check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void uncaughtExceptionIsSavedAsCrashRowAndRepeatRaisesCount() throws Exception
	{
		launch();
		network(ConnectivityManager.TYPE_MOBILE);
		crash();
		crash();
		List<CrashRecord> crashes = Stores.crashes.getCrashes();
		// Two identical crashes merge into one row with a count of 2.
		assertEquals(1, crashes.size());
		CrashRecord record = crashes.get(0);
		assertEquals(2, record.getCt());
		assertEquals("java.lang.IllegalStateException: boom", record.getMsg());
		assertTrue(record.getEt().contains("AgentTest$1.run"));
		assertEquals(YijieSiriusActivity.class.getName(), record.getAct());
		assertEquals(AgentCore.config.getUserInfo(), record.getUuid());
		assertEquals("com.renrotec", record.getPro());
		assertEquals(AgentCore.getInstance().networkState, record.getNwt());
	}

	@Test
	public void startsAndCrashesArePostedAndRemoved() throws Exception
	{
		final LocalServer server = service();
		network(ConnectivityManager.TYPE_WIFI);
		ActivityController<YijieSiriusActivity> controller = launch();
		// On Wi-Fi the start is posted during launch and then removed from storage.
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST {\"appkey\":\"sirius\",\"event\":\"start\"} {\"starts\":[{\"type\":\"register\""));
		assertEquals(0, Stores.starts.getStarts().size());
		crash();
		// Pausing sends the crash, and the row goes once the post succeeds.
		controller.pause();
		waitFor(() -> Stores.crashes.getCrashes().isEmpty());
		assertTrue(server.requests.get(1), server.requests.get(1).startsWith("POST {\"appkey\":\"sirius\",\"event\":\"crash\"} {\"crashes\":[{"));
		assertTrue(server.requests.get(1).contains("boom"));
		server.stop();
	}

	@Test
	public void nothingIsSentOffWifiAndFailedSendsAreCountedUpToTheLimit() throws Exception
	{
		LocalServer server = service();
		network(ConnectivityManager.TYPE_MOBILE);
		launch();
		crash();
		// Off Wi-Fi, a report sends nothing and keeps the start.
		AgentCore.reporter.report(app);
		assertEquals(0, server.requests.size());
		assertEquals(1, Stores.starts.getStarts().size());

		network(ConnectivityManager.TYPE_WIFI);
		server.status = 500;
		// A 500 reply makes sendData return the empty string; that is one request.
		assertEquals("", HttpSender.sendData(server.url(), "{}", "start", 1000));
		AgentCore.reporter.report(app);
		AgentCore.reporter.report(app);
		// After two failed reports both rows remain, with upload counts at 2.
		assertEquals(1, Stores.starts.getStarts().size());
		assertEquals(1, Stores.crashes.getCrashes().size());
		assertEquals(2, ((CrashRecord) Stores.crashes.getCrashes().get(0)).getMaxUploadNum());
		AgentCore.reporter.report(app);
		assertEquals(0, Stores.starts.getStarts().size());
		assertEquals(0, Stores.crashes.getCrashes().size());
		// 7 requests: the direct send, then a start and a crash post for each of the three
		// reports. The third failure reaches the limit and drops both rows.
		assertEquals(7, server.requests.size());
		server.stop();
	}

	@Test
	public void eachLaunchRecordsAStart() throws Exception
	{
		network(ConnectivityManager.TYPE_MOBILE);
		launch();
		launch();
		assertEquals(2, Stores.starts.getStarts().size());
		// The latest start has the type "register".
		assertEquals("register", Stores.starts.getLastStart().getType());
	}

	@Test
	public void networkStateFollowsConnectivityBroadcasts() throws Exception
	{
		launch();
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("WIFI-", AgentCore.getInstance().networkState);
		network(-1);
		assertEquals("UNCONNECTED", AgentCore.getInstance().networkState);
		crash();
		// The crash keeps the network state as it was when the crash happened.
		assertEquals("UNCONNECTED", ((CrashRecord) Stores.crashes.getCrashes().get(0)).getNwt());
	}
}
