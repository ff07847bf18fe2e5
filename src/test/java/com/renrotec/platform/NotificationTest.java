/*
 * Tests NotificationService. The game calls SetNotification and ClearNotification, which start the
 * service with intents, and service() hands every queued intent to one service instance in order.
 * saved() reads notification.json so the tests can check what was kept. The static notifications
 * map is reset before each test to act like a fresh process, and update threads are interrupted
 * afterwards so none keep running into the next test.
 */
package com.renrotec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
	private Activity activity;

	@Before
	public void launch()
	{
		// A new process starts without the entries in memory.
		ReflectionHelpers.setStaticField(NotificationService.class, "notifications", null);
		// The launched activity is the context whose started-service intents service() later
		// collects.
		activity = Robolectric.buildActivity(YijieSiriusActivity.class).setup().get();
	}

	@After
	public void stopServiceThreads()
	{
		// Each UpdateThread left by a test's service is interrupted here.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof NotificationService.UpdateThread)
				thread.interrupt();
	}

	/**
	 * Hands the intents that the game's calls started to the service, as the phone does.
	 */
	private NotificationService service()
	{
		Intent intent = shadowOf(activity).getNextStartedService();
		// The manifest must resolve the intent to the NotificationService class.
		assertEquals("com.renrotec.platform.NotificationService", activity.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		// The first intent is delivered with start id 1. The loop passes the rest with ids 2, 3
		// and so on until none are left, so every call the test made reaches the service.
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
		for (int id = 2; (intent = shadowOf(activity).getNextStartedService()) != null; id++)
			service.onStartCommand(intent, 0, id);
		return service;
	}

	private JSONObject saved() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "notification.json").toPath()), "utf-8"));
	}

	@Test
	public void notificationIsKeptThenPostedOnceDue() throws Exception
	{
		// A delay of 0 makes this entry due at once; the second names an icon that does not exist.
		NotificationService.SetNotification("daily", 0, "app_icon", "Hello", "World", true, false, false);
		NotificationService.SetNotification("other", 0, "no_such_icon", "Hello", "World", false, false, false);
		service();
		assertEquals("Hello", saved().getJSONObject("daily").getString("title"));
		// After idling the main looper, the loop polls up to 120 times at 100 ms, about 12 s,
		// until the second notification (id 1001) is posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 120 && shadowOf(manager).getNotification(1001) == null; i++)
			Thread.sleep(100);
		Notification posted = shadowOf(manager).getNotification(1000);
		assertNotNull(posted);
		assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("World", posted.extras.getString(Notification.EXTRA_TEXT));
		// A missing icon gives way to the app's.
		for (Notification each : shadowOf(manager).getAllNotifications())
			assertEquals(com.renrotec.R.drawable.app_icon, each.getSmallIcon().getResId());
		// Both entries are posted and the saved file is left empty.
		assertEquals(2, shadowOf(manager).size());
		assertEquals(0, saved().length());
	}

	@Test
	public void repeatedNameReplacesAndClearDropsAll() throws Exception
	{
		// A delay of 600000 keeps the entry pending for the whole test.
		NotificationService.SetNotification("later", 600000, "app_icon", "A", "B", false, false, false);
		NotificationService.SetNotification("later", 600000, "app_icon", "C", "D", false, false, false);
		service();
		// A repeated name leaves one entry, holding the later title.
		assertEquals(1, saved().length());
		assertEquals("C", saved().getJSONObject("later").getString("title"));
		NotificationService.ClearNotification();
		service();
		assertEquals(0, saved().length());
	}

	@Test
	public void restartedServiceKeepsEveryField() throws Exception
	{
		// The three flags, true, false and true, come back below as sound, vibrate and light.
		NotificationService.SetNotification("later", 600000, "app_icon", "A", "B", true, false, true);
		NotificationService service = service();
		long time = saved().getJSONObject("later").getLong("time");
		// The private worker thread is read so the test can check it ends within 1 s of onDestroy.
		Thread thread = ReflectionHelpers.getField(service, "thread");
		service.onDestroy();
		thread.join(1000);
		assertFalse(thread.isAlive());
		// The map is cleared again, so the new service's create must rebuild it from the saved
		// file alone.
		ReflectionHelpers.setStaticField(NotificationService.class, "notifications", null);
		Robolectric.buildService(NotificationService.class).create();
		Map<String, NotificationService.NotificationContent> kept = ReflectionHelpers.getStaticField(NotificationService.class, "notifications");
		NotificationService.NotificationContent content = kept.get("later");
		assertEquals(time, content.time);
		assertEquals("app_icon", content.icon);
		assertEquals("A", content.title);
		assertEquals("B", content.content);
		assertTrue(content.sound);
		assertFalse(content.vibrate);
		assertTrue(content.light);
		// Nothing is kept under a name this test never set.
		assertNull(kept.get("daily"));
	}
}
