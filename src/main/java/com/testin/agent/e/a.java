package com.testin.agent.e;

import com.testin.agent.core.AgentCore;
import com.testin.agent.core.d;

import org.json.JSONException;
import org.json.JSONObject;

public class a
{
  // The Upload-Json header: the app key and the event being sent.
  public static String a(String paramString)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("appkey", AgentCore.config == null ? "" : AgentCore.config.getAppKey());
      localJSONObject.put("event", paramString);
    }
    catch (JSONException localJSONException)
    {
      d.a(localJSONException);
    }
    return localJSONObject.toString();
  }
}
