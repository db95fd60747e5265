/*
 * Decides whether the sender may run now and which URL each measurement type goes to. isSendDue
 * combines the last attempt and last accepted send from SendStatsDatabase, the connection from
 * NetworkInfoProvider and the user's sending preference. getUrl prefers a per-type setting over
 * DEFAULT_URL.
 */
package com.raltatia.datacollection.sending;

import android.net.ConnectivityManager;
import android.text.format.DateUtils;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.MeasurementType;

import java.util.Locale;

/**
 * When and where the stored records and the daily report are sent.
 */
public class SendConfig
{

  /**
   * The host of RemoteConfigDownloader's CONFIG_URL; each type is sent to a path of its own.
   */
  static final String DEFAULT_URL = "https://api.example/data/";

  private static final SendConfig instance = new SendConfig();

  public static SendConfig getInstance()
  {
    return instance;
  }

  /**
   * Due at most once an hour after the last standard attempt, on a connection the sending
   * preference allows: 0 Wi-Fi only, 1 any connection, 2 Wi-Fi, or any connection when nothing was
   * sent for a day.
   */
  public boolean isSendDue()
  {
    long now = System.currentTimeMillis();
    SendStatsDatabase stats = SendStatsDatabase.getInstance();
    // Example: an attempt at 10:00 blocks sending until 11:00 whether it succeeded or not, so a
    // failure is not retried sooner.
    if (now < stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) + DateUtils.HOUR_IN_MILLIS)
    {
      return false;
    }
    NetworkInfoProvider network = NetworkInfoProvider.getInstance(AppContext.context);
    if (!network.isConnected())
    {
      return false;
    }
    boolean onWifi = network.getConnectionTypeAndSubtype()[0] == ConnectivityManager.TYPE_WIFI;
    switch (PreferenceManager.getInstance().getSendingPreference())
    {
      case 0:
        return onWifi;
      case 1:
        return true;
      // Any preference other than 0 and 1 takes this path; with nothing accepted yet the last send
      // time is 0, so the day test passes at once.
      default:
        return onWifi
            || now > stats.getLastSendTime(BaseSender.SendMode.STANDARD) + DateUtils.DAY_IN_MILLIS;
    }
  }

  /**
   * The window opens windowStart after the last send and closes windowEnd after it; a window that
   * was missed opens again at the same hours on each following day.
   */
  public boolean isInSendWindow(long lastSendTime, long windowStart, long windowEnd)
  {
    long sinceOpen = System.currentTimeMillis() - lastSendTime - windowStart;
    // Example: window 2 h to 4 h after a send at 00:00: at 03:00 sinceOpen is 1 h, inside; at
    // 05:00 it is 3 h, outside; at 27:00 it is 25 h, which is 1 h after the modulo, inside again.
    // An end before the start never matches.
    return sinceOpen >= 0 && sinceOpen % DateUtils.DAY_IN_MILLIS <= windowEnd - windowStart;
  }

  /**
   * The setting "send_url_&lt;type&gt;" when set, else DEFAULT_URL followed by the type's name.
   */
  public String getUrl(MeasurementType.Type type)
  {
    String name = type.name().toLowerCase(Locale.US);
    String url = PreferenceManager.getInstance().getString("send_url_" + name);
    // Example: a type named X with no setting gives DEFAULT_URL + "x/"; a set URL is used as it
    // is, with nothing appended.
    return url.isEmpty() ? DEFAULT_URL + name + "/" : url;
  }
}
