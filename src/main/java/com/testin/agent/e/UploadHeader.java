/*
 * Builds the JSON text sent in the Upload-Json header. For example, forEvent("crash") yields an
 * object holding the configured app key under appkey and "crash" under event. Before init the app
 * key is the empty string, so the header is still produced.
 */
package com.testin.agent.e;

import com.testin.agent.core.AgentCore;
import com.testin.agent.log.AgentLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHeader
{
  // The Upload-Json header: the app key and the event being sent.
  public static String forEvent(String paramString)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("appkey", AgentCore.config == null ? "" : AgentCore.config.getAppKey());
      localJSONObject.put("event", paramString);
    }
    catch (JSONException localJSONException)
    {
      AgentLog.logException(localJSONException);
    }
    return localJSONObject.toString();
  }
}
