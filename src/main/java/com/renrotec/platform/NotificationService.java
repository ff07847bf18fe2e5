/*
 * Holds notification requests and posts each one once its time has passed. The static
 * SetNotification and ClearNotification methods pack a request into a Bundle and pass it through
 * SiriusActivity.instance. onStartCommand hands the delivered intent to ParseIntent, which adds
 * entries to or clears the static notifications map and writes the whole map to notification.json.
 * A background UpdateThread calls onUpdate every five seconds to post, remove and save each due
 * entry. onCreate must load the map before any request is parsed, because every access locks on it
 * and synchronizing on null throws.
 */
package com.renrotec.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service 
{
	/**
	 * One pending notification; entries of this type fill the map and are converted to and from
	 * the JSON in the saved file.
	 */
	public static class NotificationContent 
	{
		/**
		 * Absolute wall-clock time in milliseconds after which the entry is posted;
		 * _SetNotification computes it from a delay.
		 */
		public long time;
		public String icon;
		public String title;
		public String content;
		public boolean sound;
		public boolean vibrate; 
		public boolean light;
		
		public String getContent() { return content; }
		public String getIcon() { return icon; }
		public boolean getLight() { return light; }
		public boolean getSound() { return sound; }
		public long getTime() { return time; }
		public String getTitle() { return title; }
		public boolean getVibrate() { return vibrate; }

		public void setContent(String content) { this.content = content; }
		public void setIcon(String icon) { this.icon = icon; }
		public void setLight(boolean light) { this.light = light; }
		public void setSound(boolean sound) { this.sound = sound; }
		public void setTime(long time) { this.time = time; }
		public void setTitle(String title) { this.title = title; }
		public void setVibrate(boolean vibrate) { this.vibrate = vibrate; }
	}
	/**
	 * Non-static inner thread, so it can call the service's onUpdate. It loops until it is
	 * interrupted, which onDestroy does; the interrupt lands in sleep and ends the loop.
	 */
	public class UpdateThread extends Thread
	{
		public void run()
		{
			try 
			{
				while (true)
				{
					// Due entries are checked only once every 5000 ms, so a notification can
					// appear up to about five seconds after its time.
					Thread.sleep(5000);
					onUpdate();
				}
			}
			catch (InterruptedException e) 
			{
				Log.d("Sirius", "NotificationService Interrupted");
				e.printStackTrace();
			}
		}
	}
		
    public static final int kOP_Clean = 0;
    public static final int kOP_Set = 1;

    /**
     * Static, so pending entries outlive one service instance while the process lives. Null means
     * not yet loaded, and onCreate reads the file only in that case. Every reader and writer locks
     * on this map.
     */
    private static HashMap<String, NotificationContent> notifications = null;
    private UpdateThread thread = null;
    /**
     * Added to 1000 to give each posted notification its own id. It restarts from 0 with each new
     * service instance.
     */
    private int noti_index = 0;
    private boolean run_flag = true;
    
	public static void ClearNotification() 
	{
		Log.d("Sirius", String.valueOf(SiriusActivity.instance));
		if (SiriusActivity.instance != null) 
		{
			Bundle data = _ClearNotification();
			SiriusActivity.instance.StartNotificationService(data);
		}
	}
	
	/**
	 * Rebuilds the map from notification.json. Any read error, including a missing file, falls
	 * back to an empty JSON object, so the service starts with no entries. A JSON error keeps
	 * whatever entries were already converted.
	 */
	private void Deserialize()
	{
		String content;
		try
		{
			FileInputStream inputStream = openFileInput("notification.json");
			int length = inputStream.available();
			byte[] buffer = new byte[length];
			inputStream.read(buffer);
			inputStream.close();
			content = new String(buffer, "utf-8");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			content = "{}";
		}
		
		// The map is created before parsing so the field is non-null even when parsing fails.
		notifications = new HashMap<String, NotificationContent>();
		try 
		{
			HashMap<String, JSONObject> hash = JSONHelper.parseObject(content, HashMap.class);
			if (hash.size() > 0)
			{
				for (Map.Entry<String, JSONObject> e : hash.entrySet())
					notifications.put(e.getKey(), JSONHelper.parseObject(e.getValue(), NotificationContent.class));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	private void DoNotification(NotificationContent content) 
    {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Context context = getApplicationContext();
        Resources r = context.getResources();
        //正常app启动方式
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, SiriusActivity.class), 0);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pendingIntent)
               .setWhen(System.currentTimeMillis())
               .setAutoCancel(true)
               .setContentTitle(content.title)
               .setContentText(content.content);
        // getIdentifier returns 0 when no drawable with this name exists; the app's icon stands in.
        int smallIcon = r.getIdentifier(content.icon, "drawable", context.getPackageName());
        if (smallIcon == 0)
        	smallIcon = context.getApplicationInfo().icon;
        builder.setSmallIcon(smallIcon);
        if (content.sound)
        	builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (content.vibrate)
        	builder.setVibrate(new long[]{1000, 1000});
        if (content.light)
        	builder.setLights(Color.GREEN, 3000, 3000);
        Notification n = builder.build();
        // Post-increment: with noti_index at 0 this posts id 1000 and leaves 1, so the next
        // notification gets 1001 and does not replace the first.
        nm.notify(noti_index++ + 1000, n);
    }
    
    /**
     * Applies one request. It reads the Bundle stored under the extra op and that Bundle's int op,
     * the layout that _SetNotification and _ClearNotification build. A null intent or a missing
     * Bundle is ignored.
     */
    private void ParseIntent(Intent intent)
    {
		if (intent == null)
			return;
		
		Bundle bundle = intent.getBundleExtra("op");
		if (bundle == null)
			return;
		
		// A Bundle without op reads as 0, which is kOP_Clean and empties every entry.
		int op = bundle.getInt("op");
		switch (op)
		{
		case kOP_Set:
			// Keys missing from the Bundle read as 0, false or null. An entry without time is
			// therefore already due at the next check.
			NotificationContent content = new NotificationContent();
			content.time = bundle.getLong("time");
			content.icon = bundle.getString("icon");
			content.title = bundle.getString("title");
			content.content = bundle.getString("content");
			content.sound = bundle.getBoolean("sound");
			content.vibrate = bundle.getBoolean("vibrate");
			content.light = bundle.getBoolean("light");
			synchronized(notifications)
			{
				// A name already present is replaced, so setting the same name again reschedules
				// it instead of adding a second entry.
				notifications.put(bundle.getString("name"), content);
				// Saved after every change, under the lock, so a restarted service picks the
				// entries up again.
				Serialize();
			}
			break;
		case kOP_Clean:
			synchronized(notifications)
			{
				notifications.clear();
				Serialize();
			}
			break;
		default:
			break;
		}
    }
    
    /**
     * Writes the whole map and replaces the previous file; errors are only printed. All callers
     * shown hold the map's lock, so the JSON reflects one consistent state.
     */
    private void Serialize()
    {
    	String content;
    	
    	if (notifications != null)
    		content = JSONHelper.toJSON(notifications);
    	else
    		content = "{}";
    	
    	try
    	{
    		FileOutputStream outputStream = openFileOutput("notification.json", MODE_PRIVATE);
    		try
    		{
    			outputStream.write(content.getBytes("utf-8"));
    		}
    		finally
    		{
    			outputStream.close();
    		}
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
		
    /**
     * Does nothing when SiriusActivity.instance is null, so a request made with no activity is
     * dropped.
     */
    public static void SetNotification(String name, long delay, String icon, String title, String content, boolean sound, boolean vibrate, boolean light) 
	{
		Log.d("Sirius", String.valueOf(SiriusActivity.instance));
		if (SiriusActivity.instance != null) 
		{
			Bundle data = _SetNotification(name, delay, icon, title, content, sound, vibrate, light);
			SiriusActivity.instance.StartNotificationService(data);
		}
	}
	
	private static Bundle _ClearNotification()
	{
		Bundle data = new Bundle();
		data.putInt("op", NotificationService.kOP_Clean);
		return data;
	}

	private static Bundle _SetNotification(String name, long delay, String icon, String title, String content, boolean sound, boolean vibrate, boolean light)
	{
		Bundle data = new Bundle();
		data.putInt("op", NotificationService.kOP_Set);
		data.putString("name", name);
		// The delay becomes an absolute time here. A delay of 60000 requested at time T stores T +
		// 60000 by the wall clock.
		long time = System.currentTimeMillis() + delay;
		data.putLong("time", time);
		data.putString("icon", icon);
		data.putString("title", title);
		data.putString("content", content);
		data.putBoolean("sound", sound);
		data.putBoolean("vibrate", vibrate);
		data.putBoolean("light", light);
		return data;
	}
		
    /**
     * Posts each entry whose time has strictly passed. Removal goes through the iterator, the only
     * way to remove inside this loop without a ConcurrentModificationException. The file is saved
     * after each removal, so an entry already posted is not loaded again after a restart.
     */
    private void onUpdate()
    {
    	if (run_flag)
    	{
        	long cur = System.currentTimeMillis();
        	Log.d("Sirius", "Test :" + cur);	
        	synchronized(notifications)
    		{
            	for (Iterator<Map.Entry<String, NotificationContent>> iterator = notifications.entrySet().iterator(); iterator.hasNext();)
            	{
            		NotificationContent info = iterator.next().getValue();
                	// An entry stored as T + 60000 fires at the first check after that instant. At
                	// an exactly equal time it waits for the next check.
                	if (cur > info.time) 
                	{
                		DoNotification(info);
                		iterator.remove();
                        Serialize();
                	}
            	}
    		}
    	}
    }
	
	@Override
	public IBinder onBind(Intent arg0) { return null; }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.i("Sirius", "NotificationService onCreate");
        // The file is loaded only while the static map is still null. A new service instance in a
        // live process keeps the entries held in memory.
        if (notifications == null)
        	Deserialize();
        if (thread == null)
        {
            thread = new UpdateThread();
            thread.start();
        }
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.i("Sirius", "NotificationService onDestroy");
		if (thread != null)
			thread.interrupt();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i("Sirius", "NotificationService onStart");
		ParseIntent(intent);
		// The result comes from Service's default implementation, which asks the system to restart
		// the service after it is killed. Such a restart can deliver a null intent, which
		// ParseIntent ignores.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	
	@Override 
	public void onTrimMemory(int level) 
	{
		Log.d("Sirius", "NotificationService onTrimMemory");
	}
}
