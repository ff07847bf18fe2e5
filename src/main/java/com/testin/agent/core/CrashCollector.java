package com.testin.agent.core;

import android.os.Build;
import android.util.Log;

import com.testin.agent.c.Stores;
import com.testin.agent.log.AgentLog;
import com.testin.agent.storage.CrashRecord;

/**
 * The collector: saves each uncaught exception as a tag 11 crash row, then hands it on to the
 * handler it replaced.
 */
public class CrashCollector
  implements Thread.UncaughtExceptionHandler
{
  private Thread.UncaughtExceptionHandler previous = null;
  // The activity in front and the user's last action, kept by Bugout.
  public String activity = "";
  public String action = "";

  // Puts the collector in place once; a second call keeps the first handler it replaced.
  public void install()
  {
    Thread.UncaughtExceptionHandler localHandler = Thread.getDefaultUncaughtExceptionHandler();
    if (localHandler != this)
    {
      this.previous = localHandler;
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  public void uncaughtException(Thread paramThread, Throwable paramThrowable)
  {
    try
    {
      CrashRecord localCrashRecord = new CrashRecord();
      localCrashRecord.setTag("11");
      localCrashRecord.setTime(String.valueOf(System.currentTimeMillis()));
      localCrashRecord.setMsg(paramThrowable.toString());
      localCrashRecord.setEt(Log.getStackTraceString(paramThrowable));
      localCrashRecord.setAct(this.activity);
      localCrashRecord.setLog(this.action);
      localCrashRecord.setNwt(AgentCore.getInstance().networkState);
      localCrashRecord.setPro(AgentCore.context.getPackageName());
      localCrashRecord.setDei(Build.MANUFACTURER + " " + Build.MODEL);
      localCrashRecord.setUuid(AgentCore.config.getUserInfo());
      Stores.crashes.saveCrash(localCrashRecord);
    }
    catch (Exception localException)
    {
      AgentLog.logException(localException);
    }
    if (this.previous != null)
      this.previous.uncaughtException(paramThread, paramThrowable);
  }
}
