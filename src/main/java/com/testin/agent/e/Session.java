package com.testin.agent.e;

import com.testin.agent.core.AgentCore;

public class Session
{
  // Starts a session at the given time, or now for null.
  public static void start(Long paramLong)
  {
    AgentCore.sessionStart = paramLong != null ? paramLong : System.currentTimeMillis();
    AgentCore.sessionEnd = null;
  }
}
