/*
 * Writes one starttable row per call, stamped with the current time in milliseconds.
 */
package com.testin.agent.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.testin.agent.log.AgentLog;
import com.testin.agent.storage.DatabaseHelper;

/**
 * The stats: one starttable row for each launch.
 */
public class Stats
{
  public void recordStart(Context paramContext)
  {
    SQLiteDatabase localSQLiteDatabase = null;
    try
    {
      // Version 14 goes to DatabaseHelper; a file made with a lower version has both tables
      // dropped and rebuilt, so stored rows are lost.
      localSQLiteDatabase = new DatabaseHelper(paramContext, "TestinAgent.db", 14).getWritableDatabase();
      // The time is bound as text, and each new row starts with an upload count of 0.
      localSQLiteDatabase.execSQL("INSERT INTO starttable (time, max_upload_num) VALUES (?, 0)", new Object[] { String.valueOf(System.currentTimeMillis()) });
    }
    catch (Exception localException)
    {
      AgentLog.logException(localException);
    }
    finally
    {
      // Closes the database even when the insert throws, so the handle does not stay open between
      // launches.
      if (localSQLiteDatabase != null)
        localSQLiteDatabase.close();
    }
  }
}
