/*
 * Logs an exception with its stack trace at error level under the TestinAgent tag, whatever the
 * debug setting.
 */
package com.testin.agent.log;

import android.util.Log;

public class AgentLog
{
  public static void logException(Exception paramException)
  {
    Log.e("TestinAgent", paramException.toString(), paramException);
  }
}
