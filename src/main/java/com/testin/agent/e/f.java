package com.testin.agent.e;

import android.util.Log;

import com.testin.agent.core.AgentCore;

public class f
{
  // The debug log, on only with the config's debug model.
  public static void b(String paramString)
  {
    if ((AgentCore.config != null) && (AgentCore.config.isDebugModel()))
      Log.d("TestinAgent", paramString);
  }
}
