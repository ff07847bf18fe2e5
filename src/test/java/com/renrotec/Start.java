/*
 * The start: launches YijieSiriusActivity under Robolectric, which plays the phone, then plays the
 * Unity engine's part. Each line of standard input is a game script's call, `Class.Method arg ...`
 * for a static method of com.renrotec.platform or of a fully qualified class; `sleep N` lets N ms
 * pass. Between lines it does the rest of the host's part and prints what a phone would show.
 */
package com.renrotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renrotec.platform.SiriusActivity;
import com.renrotec.platform.YijieSiriusActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Runs the single test through JUnitCore, prints the trace of each failure, and exits with
	 * status 0 on success or 1 otherwise.
	 */
	public static void main(String[] args)
	{
		// Makes Robolectric instrument the Android classes itself rather than use preinstrumented
		// jars.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// Robolectric leaves a non-daemon thread behind.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Keyed by the resolved class name, so a second start of the same service reuses the created
	 * instance and only gets another startCommand.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Activities the app started and that are still open; host drops each one once it is
	 * finishing.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Raised before each startCommand, so the first command gets id 1.
	 */
	private int startId = 0;
	/**
	 * How many notifications have been printed so far, so each notification is printed once even
	 * though the full list is fetched every time.
	 */
	private int posted = 0;

	@Test
	public void run() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Reports a connected Wi-Fi network, so code that checks for Wi-Fi, such as the reporter's
		// Wi-Fi-only check, sees one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Every media source gets a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<YijieSiriusActivity> launcher = Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		System.out.println("started YijieSiriusActivity");
		host();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// host sits in the update part of the loop, so it runs after every input line, including
		// blank lines and lines starting with "#".
		for (String line; (line = in.readLine()) != null; host())
		{
			line = line.trim();
			if (line.startsWith("sleep "))
			{
				// For example, "sleep 250" advances the main looper's clock by 250 ms and runs the
				// tasks that become due. It also waits that long in real time so other threads can
				// get on.
				long ms = Long.parseLong(line.substring(6).trim());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
				Thread.sleep(ms);
			}
			else if (line.length() > 0 && !line.startsWith("#"))
				call(line);
		}
		launcher.pause().stop().destroy();
		System.out.println("closed YijieSiriusActivity");
	}

	private void call(String line)
	{
		try
		{
			// Splits off the first word only. For example, "PlatformHelper.SetServerId 3" gives
			// "PlatformHelper.SetServerId" and "3".
			String[] words = line.split("\\s+", 2);
			int dot = words[0].lastIndexOf('.');
			String cls = words[0].substring(0, dot);
			// A bare class name such as PlatformHelper becomes
			// com.renrotec.platform.PlatformHelper. A first word with no dot at all makes
			// substring throw, and the line is printed as an error.
			if (cls.indexOf('.') < 0)
				cls = "com.renrotec.platform." + cls;
			Method method = null;
			// With overloads, the last matching static public or protected method in declaration
			// order wins.
			for (Method m : Class.forName(cls).getDeclaredMethods())
				if (m.getName().equals(words[0].substring(dot + 1)) && Modifier.isStatic(m.getModifiers()) && (m.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0)
					method = m;
			if (method == null)
				throw new NoSuchMethodException(words[0]);
			Class<?>[] types = method.getParameterTypes();
			int count = 0;
			for (Class<?> type : types)
				if (!Context.class.isAssignableFrom(type))
					count++;
			// Context parameters take no word. Splitting with the count of the other parameters as
			// the limit leaves the last argument whole, so a JSON argument may contain spaces. Too
			// few words make args[w++] throw, and the line is reported as an error.
			String[] args = words.length > 1 && count > 0 ? words[1].split("\\s+", count) : new String[0];
			Object[] values = new Object[types.length];
			// Every Context parameter receives SiriusActivity.instance.
			for (int i = 0, w = 0; i < types.length; i++)
				values[i] = Context.class.isAssignableFrom(types[i]) ? SiriusActivity.instance : convert(types[i], args[w++]);
			method.setAccessible(true);
			Object result = method.invoke(null, values);
			// A void method prints "done"; any other result goes through string concatenation, so
			// null prints as "null".
			System.out.println(line + " -> " + (method.getReturnType() == void.class ? "done" : result));
		}
		catch (Exception e)
		{
			// invoke wraps the method's own exception in an InvocationTargetException, so the
			// cause is printed when there is one.
			System.out.println(line + " -> error " + (e.getCause() != null ? e.getCause() : e));
		}
	}

	/**
	 * Only the five primitive types are parsed; any other parameter type gets the raw word, which
	 * suits String. parseBoolean gives false for every word except "true" in any case.
	 */
	private static Object convert(Class<?> type, String word)
	{
		if (type == int.class)
			return Integer.parseInt(word);
		if (type == long.class)
			return Long.parseLong(word);
		if (type == boolean.class)
			return Boolean.parseBoolean(word);
		if (type == float.class)
			return Float.parseFloat(word);
		if (type == double.class)
			return Double.parseDouble(word);
		return word;
	}

	/**
	 * Runs the main looper's due work, hands started services their intents, starts the activities
	 * that the app started and prints the notifications posted.
	 */
	@SuppressWarnings("unchecked")
	private void host() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Runs the looper work that is due first, so services and activities started by it show up
		// in the queues below.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
		{
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			if (!services.containsKey(name))
			{
				// A service is built and created only on its first start; later intents go to the
				// same controller.
				services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
				System.out.println("started " + name);
			}
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
		{
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			System.out.println("started " + intent.getComponent().getShortClassName());
			// Fires surfaceCreated on every SurfaceView in the new window, since the shadow holder
			// calls no callbacks by itself.
			createSurfaces(controller.get().getWindow().getDecorView());
			activities.add(controller);
		}
		// Idles a second time to run the work that the service commands and the new activities
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		// Walks backwards so that remove(i) does not shift entries that have not been visited yet.
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			if (activities.get(i).get().isFinishing())
			{
				System.out.println("closed " + activities.get(i).get().getLocalClassName());
				activities.remove(i).pause().stop().destroy();
			}
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; posted < notifications.size(); posted++)
			System.out.println("notification: " + notifications.get(posted).extras.getString(Notification.EXTRA_TITLE) + " / " + notifications.get(posted).extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * Recurses depth first through every ViewGroup child, so nested surface views are reached too.
	 */
	private static void createSurfaces(View view)
	{
		if (view instanceof SurfaceView)
		{
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceCreated(holder);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				createSurfaces(((ViewGroup) view).getChildAt(i));
	}
}
