/*
 * Decides when the once-a-day report is due and how long until the next one, caching the last
 * attempt and last send times from SendStatsDatabase in static fields. The daily target is an hour
 * before local midnight, shifted by a per-install random offset that is read from preferences or
 * picked once and stored.
 */
package com.raltatia.datacollection.sending;

import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.MiscUtils;
import com.raltatia.datacollection.helpers.PreferenceManager;

import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DailySendScheduler
{

  static final String TAG = DailySendScheduler.class.getSimpleName();

  private static long lastDailySendTime = 0;
  private static long lastAttemptTime = 0;

  // 46800000 marks an offset that has not been chosen yet
  private static Integer sendOffsetMillis = 46800000;

  /**
   * Returns false within an hour of the last recorded attempt, before the send time is looked at.
   * lastAttemptTime is fetched once, while still 0, and then kept for the life of the process.
   */
  static boolean shouldSendDaily()
  {

    if (lastAttemptTime == 0)
    {
      lastAttemptTime = SendStatsDatabase.getInstance().getLastAttemptTime(BaseSender.SendMode.DAILY);
    }

    if (System.currentTimeMillis() < lastAttemptTime + DateUtils.HOUR_IN_MILLIS)
    {
      return false;
    }

    if (lastDailySendTime == 0)
    {
      lastDailySendTime = SendStatsDatabase.getInstance().getLastSendTime(BaseSender.SendMode.DAILY);
      Logger.log(TAG, "lastDailySendTime from DB: ", lastDailySendTime);
    } else
    {
      Logger.log(TAG, "lastDailySendTime already known: ", lastDailySendTime);
    }

    // With no send on record, the last send is taken as two days before install, so the computed
    // target lies in the past. If the install time can't be read, the value stays 0.
    if (lastDailySendTime == 0)
    {
      try
      {
        lastDailySendTime = MiscUtils.getAppInstallTime() - DateUtils.DAY_IN_MILLIS * 2;
        Logger.log(TAG, "reset lastDailySendTime to ", lastDailySendTime);
      } catch (PackageManager.NameNotFoundException e)
      {
        Logger.log(TAG, e);
      } catch (Exception e)
      {
        Logger.log(TAG, e);
      }
    } else if (lastDailySendTime > System.currentTimeMillis())
    {
      Logger.log(TAG, "lastDailySendTime > System.currentTimeMillis()");
      // A send time in the future is cleared from the database, and the last one left is used.
      SendStatsDatabase.getInstance().clearSendTime(BaseSender.SendMode.DAILY);
      lastDailySendTime = SendStatsDatabase.getInstance().getLastSendTime(BaseSender.SendMode.DAILY);
    }

    int offset = getSendOffset();
    // The send time timeUntilNextSend aims at: an hour before local midnight, shifted by the offset.
    long nextDelay = delayUntilSend(lastDailySendTime, getTimezoneOffset() + DateUtils.HOUR_IN_MILLIS - offset);
    long nextSampleTime = nextDelay + DateUtils.DAY_IN_MILLIS;

    boolean shouldSendDaily = SendConfig.getInstance().isInSendWindow(lastDailySendTime, nextDelay,
        nextSampleTime - DateUtils.HOUR_IN_MILLIS * 8);
    if (shouldSendDaily)
    {
      temporarilySetSendTime();
    }
    return shouldSendDaily;
  }

  static long delayUntilSend(long lastSend, long timezoneOffset)
  {
    return nextSendTime(lastSend, timezoneOffset) - lastSend;
  }

  /**
   * Rounds currentTime up to the next UTC midnight (an exact midnight stays), subtracts the
   * offset, and adds a day if the result falls before currentTime. Example with offset +2h and
   * currentTime 10:00 UTC: midnight minus 2h is 22:00 UTC the same day.
   */
  static long nextSendTime(long currentTime, long timezoneOffset)
  {
    long zeroUTC = (long) (Math.ceil(currentTime / (double) DateUtils.DAY_IN_MILLIS)
        * DateUtils.DAY_IN_MILLIS);
    long result = zeroUTC - timezoneOffset;
    if (result < currentTime)
    {
      result += DateUtils.DAY_IN_MILLIS;
    }
    return result;
  }

  private static long getTimezoneOffset()
  {
    return TimeZone.getDefault().getOffset(System.currentTimeMillis());
  }

  /**
   * Wraps once into 0..one day. Example at local 20:00: 4h to midnight minus 1h gives 3h; an
   * offset of +3h gives 6h, and -5h gives -2h, which wraps to 22h.
   */
  public static long timeUntilNextSend(long currentTime)
  {

    long result = nextSendTime(currentTime, getTimezoneOffset());
    result -= currentTime + DateUtils.HOUR_IN_MILLIS;
    result += getSendOffset();
    if (result < 0)
    {
      result += DateUtils.DAY_IN_MILLIS;
    }
    if (result > DateUtils.DAY_IN_MILLIS)
    {
      result -= DateUtils.DAY_IN_MILLIS;
    }
    return result;
  }

  /**
   * For ten seconds a send counts as just made; the timer then zeroes the cache so the next call
   * re-reads the database, and it cancels itself.
   */
  private static void temporarilySetSendTime()
  {
    Logger.log(TAG, "temporarilySetSendTime()");
    lastDailySendTime = System.currentTimeMillis();
    final Timer timer = new Timer();
    timer.schedule(new TimerTask()
    {
      @Override public void run()
      {
        lastDailySendTime = 0;
        timer.cancel();
      }
    }, 10000);
  }

  /**
   * A sentinel value, whether from the field or from preferences, is replaced by a pick in
   * -12h..+12h. The pick is stored so later calls return the same offset; the sentinel lies
   * outside that range.
   */
  static int getSendOffset()
  {
    if(sendOffsetMillis == null || sendOffsetMillis == 46800000) {
        sendOffsetMillis = PreferenceManager.getInstance().getRandomTwelveHourOffset();

        if(sendOffsetMillis == 46800000) {
            sendOffsetMillis = new Random().nextInt(86400000) - 43200000;
            PreferenceManager.getInstance().setRandomTwelveHourOffset(sendOffsetMillis);
        }
    }
    return sendOffsetMillis;
  }
}
