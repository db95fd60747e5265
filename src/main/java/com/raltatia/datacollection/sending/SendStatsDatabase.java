/*
 * Keeps one SQLite row per send attempt and answers the two times SendConfig.isSendDue needs: the
 * last attempt and the last accepted send of a mode. A sender fills a SendStats with the attempt's
 * details and calls save, which inserts the row through the shared singleton. clearSendTime
 * removes rows left in the future after the clock was set back.
 */
package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;

/**
 * Log of the send attempts, one row per attempt: its mode, payload, response code (-1 when no
 * response came), duration and time, and the row id and time ranges of the records it carried.
 */
public class SendStatsDatabase extends SQLiteOpenHelper
{

  private static final String TAG = SendStatsDatabase.class.getSimpleName();
  private static final String DATABASE_NAME = "send_stats";
  private static final String TABLE_NAME = "send_stats";
  /**
   * Lies outside the HTTP code range, so the 200 to 299 filter in getLastSendTime never counts an
   * attempt that got no answer.
   */
  private static final int NO_RESPONSE = -1;

  private static SendStatsDatabase instance;

  private SendStatsDatabase(Context context)
  {
    super(context, DATABASE_NAME, null, 1);
  }

  /**
   * Synchronized so two threads asking at once cannot create two helpers; AppContext.context must
   * already be set when the first call comes.
   */
  public static synchronized SendStatsDatabase getInstance()
  {
    if (instance == null)
    {
      instance = new SendStatsDatabase(AppContext.context);
    }
    return instance;
  }

  @Override public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("create table " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "send_mode TEXT,payload_size INTEGER,response_code INTEGER,duration INTEGER,"
        + "timestamp INTEGER,attempt_count INTEGER,first_row_id INTEGER,last_row_id INTEGER,"
        + "first_time INTEGER,last_time INTEGER)");
  }

  /**
   * Empty because the schema has only version 1, so there is nothing to migrate.
   */
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  /**
   * @return the time of the last attempt in this mode, whatever its outcome, or 0 if none
   */
  public long getLastAttemptTime(BaseSender.SendMode mode)
  {
    return queryLong("select max(timestamp) from " + TABLE_NAME + " where send_mode = ?",
        mode.name());
  }

  /**
   * @return the time of the last send in this mode that the server accepted (2xx), or 0 if none
   */
  public long getLastSendTime(BaseSender.SendMode mode)
  {
    return queryLong("select max(timestamp) from " + TABLE_NAME
        + " where send_mode = ? and response_code between 200 and 299", mode.name());
  }

  /**
   * Drops the attempts of this mode recorded with a time later than now (the clock went back).
   */
  public void clearSendTime(BaseSender.SendMode mode)
  {
    // Example: an attempt stamped 10:00 and the clock set back to 08:00; if the row stayed, the
    // hour rule in isSendDue would wait until 11:00 on the new clock.
    getWritableDatabase().delete(TABLE_NAME, "send_mode = ? and timestamp > ?",
        new String[] {mode.name(), String.valueOf(System.currentTimeMillis())});
  }

  /**
   * Reads the first column of the first row with one bound argument; a query that returns no rows
   * yields 0.
   */
  private long queryLong(String sql, String arg)
  {
    Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {arg});
    try
    {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    } finally
    {
      cursor.close();
    }
  }

  /**
   * One attempt's columns, collected by the setters and written by save; a column never set is
   * stored as NULL. The row ids are also kept in fields so code in this package can read them
   * back.
   */
  public static class SendStats
  {

    private final ContentValues values = new ContentValues();
    int firstRowId;
    int lastRowId;

    public void setSendMode(BaseSender.SendMode mode)
    {
      values.put("send_mode", mode.name());
    }

    public void setPayloadSize(long payloadSize)
    {
      values.put("payload_size", payloadSize);
    }

    public void setResponseCode(int responseCode)
    {
      values.put("response_code", responseCode);
    }

    public void setNoResponse()
    {
      setResponseCode(NO_RESPONSE);
    }

    public void setDuration(long duration)
    {
      values.put("duration", duration);
    }

    public void setTimestamp(long timestamp)
    {
      values.put("timestamp", timestamp);
    }

    public void setAttemptCount(long attemptCount)
    {
      values.put("attempt_count", attemptCount);
    }

    public void setRowIdRange(int firstRowId, int lastRowId)
    {
      this.firstRowId = firstRowId;
      this.lastRowId = lastRowId;
      values.put("first_row_id", firstRowId);
      values.put("last_row_id", lastRowId);
    }

    public void setTimeRange(long firstTime, long lastTime)
    {
      values.put("first_time", firstTime);
      values.put("last_time", lastTime);
    }

    public void save()
    {
      // Each call inserts a new row, so saving the same object twice records the attempt twice.
      long rowId = getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
      Logger.log(TAG, "saved send stats ", values, " row ", rowId);
    }
  }
}
