package com.testin.agent.e;

import android.util.Log;

import com.testin.agent.core.AgentCore;

public class DebugLog
{
  // The debug log, on only with the config's debug model.
  public static void log(String paramString)
  {
    if ((AgentCore.config != null) && (AgentCore.config.isDebugModel()))
      Log.d("TestinAgent", paramString);
  }
}
