/*
 * Reads settings from the application's manifest meta-data, with a default for each key.
 */
package com.testin.agent.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.testin.agent.log.AgentLog;

/**
 * The agent's limits and the crash service's address, read from the app's manifest meta-data.
 */
public class AgentConfig
{
  /**
   * Falls back to an empty Bundle when the lookup throws or the app has no meta-data, so each
   * getter then returns its default. The package manager is queried again on every getter call.
   */
  private static Bundle metaData(Context paramContext)
  {
    try
    {
      Bundle localBundle = paramContext.getPackageManager().getApplicationInfo(paramContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (localBundle != null)
        return localBundle;
    }
    catch (Exception localException)
    {
      AgentLog.logException(localException);
    }
    return new Bundle();
  }

  public static int getMaxCrashCount(Context paramContext)
  {
    // For example, with no MAX_CRASH_COUNT entry this returns 10; the two upload limits default to
    // 3.
    return metaData(paramContext).getInt("com.testin.agent.MAX_CRASH_COUNT", 10);
  }

  public static int getCrashUploadLimit(Context paramContext)
  {
    return metaData(paramContext).getInt("com.testin.agent.CRASH_UPLOAD_LIMIT", 3);
  }

  public static int getStartUploadLimit(Context paramContext)
  {
    return metaData(paramContext).getInt("com.testin.agent.START_UPLOAD_LIMIT", 3);
  }

  // Without a setting no service is named, and every send fails.
  public static String getServerUrl(Context paramContext)
  {
    return metaData(paramContext).getString("com.testin.agent.SERVER_URL", "");
  }
}
