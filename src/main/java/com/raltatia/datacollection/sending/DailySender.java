/*
 * Builds and posts the daily report on a new background thread, then records the outcome in
 * SendStatsDatabase as one attempt. The JSON payload carries installation info and a single report
 * holding every VersionInfo key. JSON errors are only logged, so a failed key or section is left
 * out and the send still goes ahead.
 */
package com.raltatia.datacollection.sending;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySender extends BaseSender
{

  /**
   * Returns at once; all the work, including saving the stats, happens on the new thread, which is
   * not joined.
   */
  public static void sendDailyReport()
  {
    final SendStatsDatabase.SendStats stats = new SendStatsDatabase.SendStats();
    stats.setSendMode(SendMode.DAILY);

    Thread sendThread = new Thread(new Runnable()
    {
      public void run()
      {
        JSONObject versionInfoJSON = new JSONObject();
        for (VersionInfo.VersionInfoKey key : VersionInfo.VersionInfoKey.values())
        {
          try
          {
            versionInfoJSON.put(key.name(), VersionInfo.getValue(key));
          } catch (JSONException e)
          {
            Logger.log(TAG, e);
          }
        }
        JSONArray reports = new JSONArray();
        reports.put(versionInfoJSON);
        JSONObject payload = new JSONObject();
        try
        {
          payload.put("installation", getInstallationInfo());
          payload.put("reports", reports);
        } catch (JSONException e)
        {
          Logger.log(TAG, e);
        }

        // Starts empty, so an encoding failure still leads to a send with an empty body.
        byte[] payloadBytes = new byte[0];
        try
        {
          payloadBytes = payload.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e)
        {
          Logger.log(TAG, e);
        }

        Logger.log(TAG, "Daily JSON ", payload.toString());

        if (!hasCredentials())
        {
          // Credentials gate: no request is built; the attempt is recorded as failed.
          stats.setNoResponse();
          stats.setTimestamp(System.currentTimeMillis());
          stats.setAttemptCount(1L);
          stats.save();
          return;
        }

        Request.Builder builder =
            new Request.Builder()
                .url(SendConfig.getInstance().getUrl(MeasurementType.Type.DAILY))
                .addHeader("Accept", "*/*")
                .addHeader("X-CLIENT-ID", ConfigurationManager.getInstance().getClientId())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payloadBytes));

        prepareRequest(payloadBytes, builder);

        // Recorded before the call, so it is saved even when the request fails.
        stats.setPayloadSize(payloadBytes.length);

        // Duration spans the call, from just before execute until the response is closed or the
        // exception is caught.
        long uploadStartTs = System.currentTimeMillis();
        Response httpResponse = null;
        try
        {
          Request request = builder.build();
          httpResponse = AppContext.getHttpClient().newCall(request).execute();
        } catch (IOException e)
        {
          Logger.log(TAG, e, "IOException");
        }

        if (httpResponse != null)
        {
          stats.setResponseCode(httpResponse.code());
          // Only the status code is used; closing the response frees its connection without
          // reading the body.
          httpResponse.close();
        } else
        {
          // An IOException leaves httpResponse null, so network failures are saved as no response.
          stats.setNoResponse();
        }
        stats.setDuration(System.currentTimeMillis() - uploadStartTs);
        stats.setTimestamp(System.currentTimeMillis());
        stats.setAttemptCount(1L);
        stats.save();
      }
    });
    sendThread.start();
  }
}
