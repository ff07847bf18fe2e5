/*
 * Stores start entries in the starttable table of the same TestinAgent.db database that
 * CrashDatabase uses, and lists them, counts their upload attempts and deletes them. Each public
 * method synchronizes on the instance, opens the database through the lazily created helper and
 * closes it in finally, logging exceptions instead of throwing them. Upload attempts build up in
 * max_upload_num, and right after each increment any row that has reached the configured start
 * upload limit is deleted. Rows are read back as StartRecord objects built from column 1 alone,
 * each with the fixed type "register".
 */
package com.testin.agent.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.testin.agent.config.AgentConfig;
import com.testin.agent.log.AgentLog;
import com.testin.agent.model.StartRecord;

import java.util.ArrayList;
import java.util.List;

public class StartDatabase
{
  private Context context;
  /**
   * Created once by ensureHelper and shared by every method for opening the database.
   */
  private DatabaseHelper helper = null;

  public StartDatabase(Context paramContext)
  {
    this.context = paramContext;
    ensureHelper();
  }

  // An id of -1 stands for the most recent row.
  public void deleteStart(int paramInt)
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getWritableDatabase();
        // Any other id is appended as an int and targets exactly that _id. An id with no matching
        // row deletes nothing.
        localSQLiteDatabase.execSQL(paramInt == -1
            ? "Delete From starttable where _id=(select max(_id) from starttable)"
            : "Delete From starttable where _id=" + paramInt);
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
    }
  }

  public void ensureHelper()
  {
    synchronized (this)
    {
      // Creation happens under the instance lock, so concurrent callers cannot build two helpers.
      if (this.helper == null)
        this.helper = new DatabaseHelper(this.context, "TestinAgent.db", 14);
    }
  }

  // An id of -1 stands for the most recent row.
  public void increaseStartUpload(int paramInt)
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        localSQLiteDatabase.execSQL(paramInt == -1
            ? "update starttable set max_upload_num=max_upload_num+1 where _id=(select max(_id) from starttable)"
            : "update starttable set max_upload_num=max_upload_num+1 where _id=" + paramInt);
        // Runs after the increment and covers every row, not only the one just bumped. With a
        // limit of 5, a row bumped from 4 to 5 is deleted in the same call.
        localSQLiteDatabase.execSQL("Delete From starttable where max_upload_num>=" + AgentConfig.getStartUploadLimit(this.context));
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
    }
  }

  public void increaseAllStartUploads()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        // Every row is bumped at once, for example after one upload attempt that covered all
        // stored starts.
        localSQLiteDatabase.execSQL("update starttable set max_upload_num=max_upload_num+1");
        localSQLiteDatabase.execSQL("delete From starttable where max_upload_num>=" + AgentConfig.getStartUploadLimit(this.context));
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
    }
  }

  public StartRecord getLastStart()
  {
    synchronized (this)
    {
      StartRecord localStartRecord = null;
      Cursor localCursor = null;
      SQLiteDatabase localSQLiteDatabase = null;
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM starttable", null);
        if (localCursor.getCount() > 0)
        {
          // The last row of an unordered SELECT is taken as the latest start. Only column 1 is
          // copied, read as the time, and the type is fixed.
          localCursor.moveToLast();
          localStartRecord = new StartRecord();
          localStartRecord.setType("register");
          localStartRecord.setTime(localCursor.getString(1));
        }
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
      // Null when the table is empty or the query failed, so callers must check before using the
      // result.
      return localStartRecord;
    }
  }

  public List getStarts()
  {
    synchronized (this)
    {
      ArrayList localArrayList = new ArrayList();
      Cursor localCursor = null;
      SQLiteDatabase localSQLiteDatabase = null;
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM starttable", null);
        if (localCursor.getCount() > 0)
        {
          localCursor.moveToFirst();
          do
          {
            StartRecord localStartRecord = new StartRecord();
            localStartRecord.setType("register");
            // Column 1 is read by position, so this depends on time being the second column of
            // starttable.
            localStartRecord.setTime(localCursor.getString(1));
            localArrayList.add(localStartRecord);
          }
          while (localCursor.moveToNext());
        }
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
      return localArrayList;
    }
  }

  public void clearStarts()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        localSQLiteDatabase.execSQL("delete from starttable;");
        // Resets the sequence entry so that, when the table uses AUTOINCREMENT, the ids of new
        // starts begin at 1 again.
        localSQLiteDatabase.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
      }
    }
  }
}
