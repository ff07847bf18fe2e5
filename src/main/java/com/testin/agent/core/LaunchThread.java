package com.testin.agent.core;

/**
 * Started by init: records this launch and has the reporter send what is stored.
 */
public class LaunchThread
  extends Thread
{
  public LaunchThread(AgentCore paramAgentCore)
  {
    super("TestinAgent");
  }

  public void run()
  {
    // Without a context init opened no stores, so there is nothing to record or send.
    if (AgentCore.context == null)
      return;
    AgentCore.stats.recordStart(AgentCore.context);
    AgentCore.reporter.report(AgentCore.context);
  }
}
