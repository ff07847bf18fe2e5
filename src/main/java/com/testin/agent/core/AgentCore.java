/*
 * Holds the crash agent's process-wide state in static fields and a lazily created singleton.
 * getInstance builds the single AgentCore under a class lock, and the constructor sets created to
 * true. init replaces a null collector or stats. Only when context is set does init start a
 * session, open the stores, read package times and register a connectivity receiver. It then
 * always starts a LaunchThread with this instance. The receiver keeps networkState current as the
 * connection changes.
 */
package com.testin.agent.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.testin.agent.BugoutConfig;
import com.testin.agent.c.Reporter;
import com.testin.agent.c.Stores;
import com.testin.agent.e.PackageTimes;
import com.testin.agent.e.Session;

import java.util.HashSet;
import java.util.Set;

@SuppressLint({ "NewApi" })
public class AgentCore
  extends Application
{
  // This must be assigned before init; while it is null, init skips the session, the stores, the
  // package times and the receiver.
  public static Context context = null;
  public static Reporter reporter = new Reporter();
  public static CrashCollector collector = new CrashCollector();
  public static Stats stats = new Stats();
  public static long firstLaunch;
  public static long lastUpdate;
  public static Long sessionStart = null;
  
  public static Long sessionEnd = null;
  private static AgentCore instance = null;
  public Set pending = new HashSet();
  // This stays null until the first connectivity broadcast arrives.
  String networkState;
  
  private AgentCore()
  {
    created = true;
  }
  
  public static AgentCore getInstance()
  {
	  synchronized (AgentCore.class) {
		    if (instance == null) {
		      instance = new AgentCore();
		    }
		    return instance;
	  }
  }
  
  private void registerNetworkReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.setPriority(1000);
    context.registerReceiver(new ConnectivityReceiver(), filter);
  }
  
  public void init()
  {
    if (collector == null) {
      collector = new CrashCollector();
    }
    if (stats == null) {
      stats = new Stats();
    }
    if (context != null)
    {
      Session.start(null);
      Stores.open(context);
      
      PackageTimes.read(context);
      registerNetworkReceiver();
    }
    // The thread starts even when context was null and the setup above was skipped.
    new LaunchThread(this).start();
  }
  
  class ConnectivityReceiver
    extends BroadcastReceiver
  {
    ConnectivityReceiver() {}
    
    // Remembers the current network type as "type-subtype" or "UNCONNECTED"
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        String newState;
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if ((info != null) && (info.isAvailable()))
        {
          // A mobile connection, for example, gives a value like "MOBILE-LTE".
          newState = info.getTypeName() + "-" + info.getSubtypeName();
        }
        else
        {
          newState = "UNCONNECTED";
        }
        // The field is written only when the state text differs, so repeated broadcasts for the
        // same network leave it unchanged.
        if (!TextUtils.equals(newState, AgentCore.this.networkState)) {
          AgentCore.this.networkState = newState;
        }
      }
    }
  }

	public static BugoutConfig config;
	public static boolean running = false;
	// The private constructor sets this to true, so it reads true once getInstance has been
	// called.
	public static boolean created = false;
}
