/*
 * Forwards the app's lifecycle and touch events to the static agent state in AgentCore. init
 * stores the config and the application context, sets the running flag that the other three
 * methods check, and installs the crash collector when open crash is on. onResume starts a session
 * and notes the front activity. onPause stamps the session end. A touch records the user's last
 * action, which the collector writes into a crash row.
 */
package com.testin.agent;

import android.app.Activity;
import android.view.MotionEvent;

import com.testin.agent.core.AgentCore;
import com.testin.agent.e.Session;

/**
 * The app's entry to the agent. Calls before init do nothing.
 */
public class Bugout
{
  public static void init(BugoutConfig paramBugoutConfig)
  {
    AgentCore.config = paramBugoutConfig;
    AgentCore.context = paramBugoutConfig.getContext().getApplicationContext();
    AgentCore.running = true;
    AgentCore.getInstance().init();
    if (paramBugoutConfig.isOpenCrash())
      AgentCore.collector.install();
  }

  public static void onResume(Activity paramActivity)
  {
    if (!AgentCore.running)
      return;
    Session.start(null);
    // Keeps the full class name, which the collector copies into the act field of the next crash.
    AgentCore.collector.activity = paramActivity.getClass().getName();
  }

  // With report on back, going to the background sends what is stored, off the main thread.
  public static void onPause(Activity paramActivity)
  {
    if (!AgentCore.running)
      return;
    AgentCore.sessionEnd = System.currentTimeMillis();
    if (AgentCore.config.isReportOnBack())
      new Thread()
      {
        public void run()
        {
          AgentCore.reporter.report(AgentCore.context);
        }
      }.start();
  }

  public static void onDispatchTouchEvent(Activity paramActivity, MotionEvent paramMotionEvent)
  {
    if (!AgentCore.running)
      return;
    // For example, a finger down in MainActivity gives "ACTION_DOWN MainActivity", which a crash
    // row carries as its log field.
    AgentCore.collector.action = MotionEvent.actionToString(paramMotionEvent.getActionMasked()) + " " + paramActivity.getClass().getSimpleName();
  }
}
