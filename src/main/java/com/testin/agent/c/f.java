package com.testin.agent.c;

import android.content.Context;

import com.testin.agent.storage.CrashDatabase;
import com.testin.agent.storage.StartDatabase;

/**
 * The agent's two stores, opened by init.
 */
public class f
{
  public static CrashDatabase crashes = null;
  public static StartDatabase starts = null;

  public static void a(Context paramContext)
  {
    crashes = new CrashDatabase(paramContext);
    starts = new StartDatabase(paramContext);
  }
}
