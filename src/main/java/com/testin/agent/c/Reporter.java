/*
 * Posts stored data to the crash service in two independent posts, one for starts and then one for
 * crashes. Each post is built from what the stores return at the time of the call. A non-empty
 * reply counts as taken and clears the batch; any other reply raises the upload counts. It runs
 * from the launch thread and, with report on back, from the thread that onPause starts.
 */
package com.testin.agent.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.config.AgentConfig;
import com.testin.agent.core.AgentCore;
import com.testin.agent.core.HttpSender;
import com.testin.agent.log.AgentLog;
import com.testin.agent.model.StartRecord;
import com.testin.agent.storage.CrashRecord;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reporter: posts the stored starts and crashes to the crash service. What the service takes
 * is removed; what it does not is counted up, so the limits drop rows that never get through.
 */
public class Reporter
{
  /**
   * Synchronized because the launch thread and the onPause thread can both call it; one report
   * finishes before the next one reads the stores.
   */
  public synchronized void report(Context paramContext)
  {
    // Both stores stay null until Stores.open runs, so a report made before that does nothing.
    if ((Stores.starts == null) || (Stores.crashes == null))
      return;
    // Without a config the Wi-Fi check is skipped and the report goes out on any network.
    if ((AgentCore.config != null) && (AgentCore.config.isReportOnlyWifi()) && (!onWifi(paramContext)))
      return;
    String str = AgentConfig.getServerUrl(paramContext);
    try
    {
      List localList = Stores.starts.getStarts();
      if (localList.size() > 0)
      {
        JSONArray localJSONArray = new JSONArray();
        for (Iterator localIterator = localList.iterator(); localIterator.hasNext();)
        {
          StartRecord localStartRecord = (StartRecord)localIterator.next();
          localJSONArray.put(new JSONObject().put("type", localStartRecord.getType()).put("time", localStartRecord.getTime()));
        }
        JSONObject localJSONObject = new JSONObject().put("starts", localJSONArray).put("firstLaunch", AgentCore.firstLaunch).put("lastUpdate", AgentCore.lastUpdate);
        // A reply of any length above zero counts as success. For example, an empty reply raises
        // the start upload counts instead of clearing the rows, and a timeout, passed in as 10000,
        // gives the same result.
        if (HttpSender.sendData(str, localJSONObject.toString(), "start", 10000).length() > 0)
          Stores.starts.clearStarts();
        else
          Stores.starts.increaseAllStartUploads();
      }
      // Crashes are sent even when the starts post failed. A JSONException while building starts,
      // however, lands in the catch and skips the crashes as well.
      localList = Stores.crashes.getCrashes();
      if (localList.size() > 0)
      {
        JSONArray localJSONArray = new JSONArray();
        for (Iterator localIterator = localList.iterator(); localIterator.hasNext();)
        {
          CrashRecord localCrashRecord = (CrashRecord)localIterator.next();
          localJSONArray.put(new JSONObject().put("time", localCrashRecord.getTime()).put("msg", localCrashRecord.getMsg()).put("et", localCrashRecord.getEt())
              .put("act", localCrashRecord.getAct()).put("log", localCrashRecord.getLog()).put("nwt", localCrashRecord.getNwt()).put("pro", localCrashRecord.getPro())
              .put("dei", localCrashRecord.getDei()).put("uuid", localCrashRecord.getUuid()).put("ct", localCrashRecord.getCt()));
        }
        // The crashes post carries only the time, msg, et, act, log, nwt, pro, dei, uuid and ct
        // fields of each row.
        if (HttpSender.sendData(str, new JSONObject().put("crashes", localJSONArray).toString(), "crash", 10000).length() > 0)
          Stores.crashes.deleteReportedCrashes();
        else
          Stores.crashes.increaseUploadCount();
      }
    }
    catch (JSONException localJSONException)
    {
      AgentLog.logException(localJSONException);
    }
  }

  /**
   * True only for a connected network of type Wi-Fi. A missing active network gives false, so a
   * Wi-Fi-only report waits.
   */
  private static boolean onWifi(Context paramContext)
  {
    NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return (localNetworkInfo != null) && (localNetworkInfo.isConnected()) && (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
  }
}
