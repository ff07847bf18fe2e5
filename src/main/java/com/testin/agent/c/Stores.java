/*
 * Holds the crash and start stores as static fields, shared by the reporter and the crash
 * collector. Both fields are null until open runs, and each call to open replaces both.
 */
package com.testin.agent.c;

import android.content.Context;

import com.testin.agent.storage.CrashDatabase;
import com.testin.agent.storage.StartDatabase;

/**
 * The agent's two stores, opened by init.
 */
public class Stores
{
  public static CrashDatabase crashes = null;
  public static StartDatabase starts = null;

  public static void open(Context paramContext)
  {
    crashes = new CrashDatabase(paramContext);
    starts = new StartDatabase(paramContext);
  }
}
