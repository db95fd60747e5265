/*
 * Drives periodic uploads. runSendCycle starts an upload of all stored record types when
 * SendConfig says one is due and none is running. Once a day it also sends the daily report and
 * downloads remote configuration. The upload runs in SendAllTask, an AsyncTask that sends the
 * priority types first and then the rest, each through BaseSender in standard mode. A static
 * isSending flag is set before that work and cleared after it.
 */
package com.raltatia.datacollection.sending;

import android.os.AsyncTask;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.DownloadCallback;
import com.raltatia.datacollection.SdkStarter;
import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.contracts.RecordSource;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.remoteconfig.NetworkConfigurationImpl;
import com.raltatia.datacollection.remoteconfig.RemoteConfigDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * External entry point for kicking off the Send-All flow.
 */
public class SendAllRunner
{

  /**
   * @attention: Calling this simply causes AsyncTasks to be added to the execution queue (possibly
   * in parallel with other background operations). Consequently, doesn't really run "on demand".
   */
  public static void sendAll()
  {
    new SendAllTask().execute();
  }

  /**
   * Submits measurements and downloads config. Will only do this if it's time to do so.
   */
  public void runSendCycle()
  {
    // isSending turns true inside execute(), because onPreExecute runs synchronously there, so a
    // later call on the same thread sees it.
    if (SendConfig.getInstance().isSendDue() && !SendAllTask.isSending)
    {
      sendAll();
    }
    if (DailySendScheduler.shouldSendDaily())
    {
      DailySender.sendDailyReport();
      new RemoteConfigDownloader(AppContext.context,
          CredentialsManager.getInstance(new CredentialsDecoder()),
          new NetworkConfigurationImpl(),
          new DownloadCallback()
          {

            @Override public void onDownloadFinished(Integer status)
            {
              // Only status 1 restarts the SDK; any other status leaves it running as it is.
              if (status == 1)
              {
                SdkStarter.restart(AppContext.context);
              }
            }
          }).execute();
    }
  }

  static class SendAllTask extends AsyncTask<Void, Void, Void>
  {

    private static final MeasurementType.Type[] priorityTypes =
        new MeasurementType.Type[] {
            MeasurementType.Type.CORE_X_WIFISCAN
        };

    /**
     * Static and filled on the first run only, so every later task in the process reuses the
     * filtered list.
     */
    private static List<MeasurementType.Type> measurementTypes;
    private Runnable onFinished;

    /*
    Concurrency control
     */

    static volatile boolean isSending = false;

    @Override protected void onPreExecute()
    {

      isSending = true;
    }

    @Override protected Void doInBackground(final Void... params)
    {
      Logger.log("SendAll", "Sending");

      if (measurementTypes == null)
      {
        measurementTypes = new ArrayList<>();
        MeasurementType.Type[] types =
            MeasurementType.Type.values();
        for (MeasurementType.Type type : types)
        {
          // DAILY is left out because DailySender sends it. Only types whose measurement class
          // implements RecordSource are kept, which matches the cast in the send loops.
          if (type == MeasurementType.Type.EMPTY
              || type == MeasurementType.Type.DAILY)
          {
            continue;
          }
          // A type without a measurement class has no records of its own.
          if (type.getMeasurementClass() == null)
          {
            continue;
          }
          if (RecordSource.class.isAssignableFrom(type.getMeasurementClass()))
          {
            measurementTypes.add(type);
          }
        }
      }

      // Do high-priority ones first
      for (MeasurementType.Type type : priorityTypes)
      {
        // Removing the priority types keeps them from being sent twice, and the removal lasts in
        // the cached list. Priority types skip the filter above, so each must yield a RecordSource
        // whose provider is a StorableRecord, or the casts fail.
        measurementTypes.remove(type);
        RecordSource recordSource = (RecordSource) type.getMeasurement();
        BaseSender.send(type, recordSource, (StorableRecord) recordSource.getDatabaseProvider(),
            BaseSender.SendMode.STANDARD);
      }

      // And... the rest!
      for (MeasurementType.Type type : measurementTypes)
      {
        RecordSource recordSource = (RecordSource) type.getMeasurement();
        BaseSender.send(type, recordSource, (StorableRecord) recordSource.getDatabaseProvider(),
            BaseSender.SendMode.STANDARD);
      }

      return null;
    }

    @Override
    protected void onPostExecute(final Void aVoid)
    {
      onSendComplete(aVoid);
    }

    protected void onSendComplete(final Void aVoid)
    {
      // The flag is cleared before onFinished runs, so a send started from that callback is not
      // blocked.
      isSending = false;
      if (onFinished != null)
      {
        onFinished.run();
      }
    }
  }
}
