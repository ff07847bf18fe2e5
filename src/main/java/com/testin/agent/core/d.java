package com.testin.agent.core;

import com.testin.agent.log.AgentLog;

public class d
{
  public static void a(Exception paramException)
  {
    AgentLog.logException(paramException);
  }
}
