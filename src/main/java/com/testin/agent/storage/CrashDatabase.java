/*
 * Persists crash records in the crashtable table of the TestinAgent.db SQLite database, and reads,
 * counts, trims and deletes them. Each public operation locks the instance, opens the database
 * through the lazily built helper, runs its SQL and closes the database in finally. Exceptions are
 * logged rather than rethrown, so a failure shows up only as false, 0 or an empty list. saveCrash
 * folds repeats of a tag-11 crash into one row's ct counter, then calls trimCrashes, which uses
 * getCrashCount to cap the summed count. Upload attempts build up in max_upload_num, and rows that
 * reach the configured upload limit are removed.
 */
package com.testin.agent.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.testin.agent.config.AgentConfig;
import com.testin.agent.log.AgentLog;

import java.util.ArrayList;
import java.util.List;

public class CrashDatabase
{
  private Context context;
  /**
   * Created on demand by ensureHelper; every method below opens the database through it.
   */
  private DatabaseHelper helper = null;

  public CrashDatabase(Context paramContext)
  {
    this.context = paramContext;
    ensureHelper();
  }

  /**
   * Builds a record from the cursor's current row, so the caller must have positioned the cursor
   * on a row first. Each column is looked up by name, so the column order in the table does not
   * matter; ct is read back as stored.
   */
  private CrashRecord cursorToRecord(Cursor paramCursor)
  {
    CrashRecord localCrashRecord = new CrashRecord();
    localCrashRecord.setId(paramCursor.getInt(paramCursor.getColumnIndex("_id")));
    localCrashRecord.setType(paramCursor.getString(paramCursor.getColumnIndex("type")));
    localCrashRecord.setTime(paramCursor.getString(paramCursor.getColumnIndex("time")));
    localCrashRecord.setTag(paramCursor.getString(paramCursor.getColumnIndex("tag")));
    localCrashRecord.setDei(paramCursor.getString(paramCursor.getColumnIndex("dei")));
    localCrashRecord.setPro(paramCursor.getString(paramCursor.getColumnIndex("pro")));
    localCrashRecord.setMach(paramCursor.getString(paramCursor.getColumnIndex("mach")));
    localCrashRecord.setOti(paramCursor.getString(paramCursor.getColumnIndex("oti")));
    localCrashRecord.setMsg(paramCursor.getString(paramCursor.getColumnIndex("msg")));
    localCrashRecord.setNwt(paramCursor.getString(paramCursor.getColumnIndex("nwt")));
    localCrashRecord.setAct(paramCursor.getString(paramCursor.getColumnIndex("act")));
    localCrashRecord.setEt(paramCursor.getString(paramCursor.getColumnIndex("et")));
    localCrashRecord.setLog(paramCursor.getString(paramCursor.getColumnIndex("log")));
    localCrashRecord.setCsc(paramCursor.getString(paramCursor.getColumnIndex("csc")));
    localCrashRecord.setCpun(paramCursor.getString(paramCursor.getColumnIndex("cpun")));
    localCrashRecord.setUuid(paramCursor.getString(paramCursor.getColumnIndex("uuid")));
    localCrashRecord.setCrashedNum(paramCursor.getInt(paramCursor.getColumnIndex("crashed_num")));
    localCrashRecord.setMaxUploadNum(paramCursor.getInt(paramCursor.getColumnIndex("max_upload_num")));
    localCrashRecord.setCt(paramCursor.getInt(paramCursor.getColumnIndex("ct")));
    return localCrashRecord;
  }

  /**
   * Maps a record to insert values and leaves out _id so the database assigns it. ct is always
   * written as 1, whatever the record holds, so a new row counts one occurrence.
   */
  private ContentValues recordToValues(CrashRecord paramCrashRecord)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("type", paramCrashRecord.getType());
    localContentValues.put("time", paramCrashRecord.getTime());
    localContentValues.put("tag", paramCrashRecord.getTag());
    localContentValues.put("dei", paramCrashRecord.getDei());
    localContentValues.put("pro", paramCrashRecord.getPro());
    localContentValues.put("mach", paramCrashRecord.getMach());
    localContentValues.put("oti", paramCrashRecord.getOti());
    localContentValues.put("msg", paramCrashRecord.getMsg());
    localContentValues.put("nwt", paramCrashRecord.getNwt());
    localContentValues.put("act", paramCrashRecord.getAct());
    localContentValues.put("et", paramCrashRecord.getEt());
    localContentValues.put("log", paramCrashRecord.getLog());
    localContentValues.put("csc", paramCrashRecord.getCsc());
    localContentValues.put("cpun", paramCrashRecord.getCpun());
    localContentValues.put("uuid", paramCrashRecord.getUuid());
    localContentValues.put("crashed_num", paramCrashRecord.getCrashedNum());
    localContentValues.put("max_upload_num", paramCrashRecord.getMaxUploadNum());
    localContentValues.put("ct", 1);
    return localContentValues;
  }

  // Drops the oldest stored crash once the summed crash count exceeds the configured maximum.
  private void trimCrashes()
  {
    // Example: with a maximum of 50 and tag-11 rows whose ct values sum to 51, the oldest such row
    // by time is removed. Only one row goes per call, whatever its ct, so removing a row with ct 5
    // brings the sum down to 46.
    if (getCrashCount() > AgentConfig.getMaxCrashCount(this.context))
    {
      SQLiteDatabase localSQLiteDatabase = this.helper.getWritableDatabase();
      Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM crashtable where tag=11 ORDER BY time ASC", null);
      // Guards against an empty result before reading the first row's _id from column 0.
      if (localCursor.getCount() > 0)
      {
        localCursor.moveToFirst();
        localSQLiteDatabase.execSQL("Delete From crashtable where _id=" + localCursor.getInt(0));
      }
      if (localCursor != null)
        localCursor.close();
    }
  }

  public void ensureHelper()
  {
    // Builds the helper only once, and later calls keep the existing one. The database name and
    // version are the same as in StartDatabase, so both classes work on the same file.
    if (this.helper == null)
      this.helper = new DatabaseHelper(this.context, "TestinAgent.db", 14);
  }

  // A crash with the same message and type only bumps the stored row's counter; otherwise a new row is inserted.
  public boolean saveCrash(CrashRecord paramCrashRecord)
  {
    synchronized (this)
    {
      boolean bool = false;
      ContentValues localContentValues = null;
      SQLiteDatabase localSQLiteDatabase = null;
      Cursor localCursor = null;
      try
      {
        localSQLiteDatabase = this.helper.getWritableDatabase();
        // String.valueOf turns a null message or et into the text "null", so such a record matches
        // rows that hold that literal text, not rows with NULL columns.
        localCursor = localSQLiteDatabase.rawQuery("SELECT _id FROM crashtable where tag=11 and msg=? and et=?", new String[] { String.valueOf(paramCrashRecord.getMsg()), String.valueOf(paramCrashRecord.getEt()) });
        if (localCursor.getCount() > 0)
        {
          localCursor.moveToFirst();
          // The matched row keeps its first data but takes the new crash time. This path leaves
          // bool false, so a true result means a new row was inserted.
          localSQLiteDatabase.execSQL("update crashtable set ct=ct+1 , time=? where _id=?", new Object[] { paramCrashRecord.getTime(), localCursor.getInt(0) });
        }
        else
        {
          localContentValues = recordToValues(paramCrashRecord);
          if (localSQLiteDatabase.insert("crashtable", null, localContentValues) != -1L)
            bool = true;
        }
        // Trimming runs after either path, so the summed-count check sees the crash just stored.
        trimCrashes();
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localContentValues != null)
          localContentValues.clear();
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        if (localCursor != null)
          localCursor.close();
      }
      return bool;
    }
  }

  public int getCrashCount()
  {
    synchronized (this)
    {
      int i = 0;
      SQLiteDatabase localSQLiteDatabase = null;
      Cursor localCursor = null;
      try
      {
        localSQLiteDatabase = this.helper.getWritableDatabase();
        // Sums ct rather than counting rows, so a crash repeated three times in one row counts as
        // 3.
        localCursor = localSQLiteDatabase.rawQuery("SELECT sum(ct) FROM crashtable where tag=11", null);
        if (localCursor.getCount() > 0)
        {
          localCursor.moveToFirst();
          i = localCursor.getInt(localCursor.getColumnIndex("sum(ct)"));
        }
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        if (localCursor != null)
          localCursor.close();
      }
      // Stays 0 when the query fails, because the exception is logged and not rethrown.
      return i;
    }
  }

  public boolean insertCrash(CrashRecord paramCrashRecord)
  {
    synchronized (this)
    {
      boolean bool = false;
      ContentValues localContentValues = null;
      SQLiteDatabase localSQLiteDatabase = null;
      Cursor localCursor = null;
      try
      {
        localSQLiteDatabase = this.helper.getWritableDatabase();
        // Only tag-10 rows count toward the upload limit, but the new row is inserted with
        // whatever tag the record carries.
        localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM crashtable where tag=10", null);
        localCursor.moveToFirst();
        // Once the limit is reached the first stored row makes room for the new one.
        if (localCursor.getCount() == AgentConfig.getCrashUploadLimit(this.context))
          localSQLiteDatabase.execSQL("Delete From crashtable where _id=" + localCursor.getInt(0));
        localContentValues = recordToValues(paramCrashRecord);
        if (localSQLiteDatabase.insert("crashtable", null, localContentValues) != -1L)
          bool = true;
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localContentValues != null)
          localContentValues.clear();
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        if (localCursor != null)
          localCursor.close();
      }
      return bool;
    }
  }

  public List getAllCrashes()
  {
    synchronized (this)
    {
      ArrayList localArrayList = new ArrayList();
      Cursor localCursor = null;
      SQLiteDatabase localSQLiteDatabase = null;
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        // Returns rows of every tag in the order the database yields them. The list is empty when
        // the table is empty or the query fails.
        localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM crashtable", null);
        if (localCursor.getCount() > 0)
        {
          localCursor.moveToFirst();
          do
            localArrayList.add(cursorToRecord(localCursor));
          while (localCursor.moveToNext());
        }
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        if (localCursor != null)
          localCursor.close();
      }
      return localArrayList;
    }
  }

  public List getCrashes()
  {
    synchronized (this)
    {
      ArrayList localArrayList = new ArrayList();
      Cursor localCursor = null;
      SQLiteDatabase localSQLiteDatabase = null;
      try
      {
        localSQLiteDatabase = this.helper.getWritableDatabase();
        // Unlike getAllCrashes, this returns only tag-11 rows, as full records built by
        // cursorToRecord.
        localCursor = localSQLiteDatabase.rawQuery("SELECT * FROM crashtable where tag=11", null);
        if (localCursor.getCount() > 0)
        {
          localCursor.moveToFirst();
          do
            localArrayList.add(cursorToRecord(localCursor));
          while (localCursor.moveToNext());
        }
      }
      catch (Exception localException)
      {
        AgentLog.logException(localException);
      }
      finally
      {
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        if (localCursor != null)
          localCursor.close();
      }
      return localArrayList;
    }
  }

  public void clearCrashes()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        localSQLiteDatabase.execSQL("delete from crashtable;");
        // Resets this table's sqlite_sequence entry, so when the table uses AUTOINCREMENT the ids
        // start again from 1 after it is emptied.
        localSQLiteDatabase.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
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

  public void deleteReportedCrashes()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        // Removes every tag-11 row at once, whatever its ct or upload count, and leaves rows with
        // other tags in place.
        localSQLiteDatabase.execSQL("DELETE FROM crashtable where tag=11");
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

  public void increaseAllUploadCounts()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        // Bumps every row regardless of tag, then deletes any row that has reached the limit. With
        // a limit of 3, a row at 2 becomes 3 and is removed in the same call.
        localSQLiteDatabase.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
        localSQLiteDatabase.execSQL("DELETE FROM crashtable where max_upload_num>=" + AgentConfig.getCrashUploadLimit(this.context));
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

  public void increaseUploadCount()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    synchronized (this)
    {
      try
      {
        localSQLiteDatabase = this.helper.getReadableDatabase();
        // Only tag-11 rows are bumped here, but the delete that follows applies to rows of every
        // tag already at or above the limit.
        localSQLiteDatabase.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11");
        localSQLiteDatabase.execSQL("DELETE FROM crashtable where max_upload_num>=" + AgentConfig.getCrashUploadLimit(this.context));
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
