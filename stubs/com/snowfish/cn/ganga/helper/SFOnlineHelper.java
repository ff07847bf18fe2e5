/*
 * Stand-in for the channel's sign-in and billing SDK, which can't be had here. It signs in a local
 * account with a fresh token, answers every payment unpaid and offers no exit dialog. Answers come
 * later on the main thread, as the SDK's own screens give them. A test's or the start's own call
 * names another account or refuses the login; only a test's lets a payment through.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SFOnlineHelper
{
	public static final List<String> calls = new ArrayList<String>();
	private static String account = "local";
	private static boolean refuseLogin = false;
	private static boolean paid = false;
	private static SFOnlineLoginListener loginListener = null;

	public static void setAccount(String name) { account = name; }
	public static void setRefuseLogin(boolean refuse) { refuseLogin = refuse; }
	// Package-private, so that only a test's own call lets payments through.
	static void setPaid(boolean pay) { paid = pay; }

	private static void keep(String call)
	{
		calls.add(call);
		System.out.println("SFOnlineHelper." + call);
	}

	private static void answer(Activity activity, Runnable runnable)
	{
		new Handler(activity.getMainLooper()).post(runnable);
	}

	public static void onCreate(Activity activity) { keep("onCreate"); }
	public static void onPause(Activity activity) { keep("onPause"); }
	public static void onResume(Activity activity) { keep("onResume"); }
	public static void onStop(Activity activity) { keep("onStop"); }
	public static void onRestart(Activity activity) { keep("onRestart"); }
	public static void onDestroy(Activity activity) { keep("onDestroy"); }

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener)
	{
		loginListener = listener;
	}

	public static void login(final Activity activity, final Object obj)
	{
		keep("login " + account);
		final SFOnlineLoginListener listener = loginListener;
		final String name = account;
		answer(activity, new Runnable() {
			public void run() {
				if (refuseLogin)
					listener.onLoginFailed("login refused", obj);
				else
					listener.onLoginSuccess(new SFOnlineUser(name, activity.getPackageName(), "local", UUID.randomUUID().toString()), obj);
			}
		});
	}

	public static void logout(Activity activity, final Object obj)
	{
		keep("logout");
		final SFOnlineLoginListener listener = loginListener;
		answer(activity, new Runnable() {
			public void run() {
				listener.onLogout(obj);
			}
		});
	}

	public static void pay(Activity activity, int price, String itemName, int count, String callBackInfo, String callBackUrl, final SFOnlinePayResultListener listener)
	{
		keep("pay " + price + " " + itemName + " " + count + " " + callBackInfo + " " + callBackUrl);
		final boolean pay = paid;
		answer(activity, new Runnable() {
			public void run() {
				if (pay)
					listener.onSuccess("paid");
				else
					listener.onFailed("unpaid");
			}
		});
	}

	public static void exit(Activity activity, final SFOnlineExitListener listener)
	{
		keep("exit");
		answer(activity, new Runnable() {
			public void run() {
				listener.onNoExiterProvide();
			}
		});
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId, String zoneName)
	{
		keep("setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void setData(Context context, String key, String value)
	{
		keep("setData " + key + " " + value);
	}
}
