package com.testin.agent.e;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.testin.agent.core.AgentCore;
import com.testin.agent.log.AgentLog;

public class PackageTimes
{
  // Reads when the app was installed and last updated, which a start report carries.
  public static void read(Context paramContext)
  {
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0);
      AgentCore.firstLaunch = localPackageInfo.firstInstallTime;
      AgentCore.lastUpdate = localPackageInfo.lastUpdateTime;
    }
    catch (Exception localException)
    {
      AgentLog.logException(localException);
    }
  }
}
