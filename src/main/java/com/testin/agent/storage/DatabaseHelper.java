package com.testin.agent.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens TestinAgent.db with its two tables. In starttable the time must stay the second column,
 * since StartDatabase reads it by position.
 */
public class DatabaseHelper
  extends SQLiteOpenHelper
{
  public DatabaseHelper(Context paramContext, String paramString, int paramInt)
  {
    super(paramContext, paramString, null, paramInt);
  }

  public void onCreate(SQLiteDatabase paramSQLiteDatabase)
  {
    paramSQLiteDatabase.execSQL("CREATE TABLE crashtable (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, time TEXT, tag INTEGER, dei TEXT, pro TEXT, mach TEXT, oti TEXT, msg TEXT, nwt TEXT, act TEXT, et TEXT, log TEXT, csc TEXT, cpun TEXT, uuid TEXT, crashed_num INTEGER, max_upload_num INTEGER, ct INTEGER)");
    paramSQLiteDatabase.execSQL("CREATE TABLE starttable (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, max_upload_num INTEGER DEFAULT 0)");
  }

  // An older file is dropped and made anew.
  public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
  {
    paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS crashtable");
    paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS starttable");
    onCreate(paramSQLiteDatabase);
  }
}
