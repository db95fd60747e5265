/*
 * Uploads the stored records of one source in a single POST. buildReport writes the cursor into a
 * JSON body, handing a SendStats row to CursorReportWriter. send then checks credentials, signs
 * and posts the body, deletes the sent rows on a 2xx response, and saves the stats.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.helpers.CsvExporter;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.MiscUtils;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo;
import com.raltatia.datacollection.measurements.contracts.RecordSource;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the records of one measurement type as {"installation": {...}, "reports": [...]}, signed
 * with the client secret, and keeps a SendStats row per attempt. Rows leave the store only once
 * the server accepted them.
 */
public class BaseSender
{

  protected static final String TAG = BaseSender.class.getSimpleName();

  /**
   * Recorded on the stats row only; send does not branch on it.
   */
  public enum SendMode
  {
    STANDARD,
    DAILY
  }

  /**
   * The device's identity, under the DeviceInfoKey names.
   */
  static JSONObject getInstallationInfo()
  {
    JSONObject installation = new JSONObject();
    for (DeviceInfo.DeviceInfoKey key : DeviceInfo.DeviceInfoKey.values())
    {
      try
      {
        // A key that fails is logged and left out, and the remaining keys are still added.
        installation.put(key.getKey(), DeviceInfo.getValue(key));
      } catch (JSONException e)
      {
        Logger.log(TAG, e);
      }
    }
    return installation;
  }

  /**
   * Credentials gate: false when the SDK's credentials can't be read, and then no request may be
   * built.
   */
  static boolean hasCredentials()
  {
    // Both the client id and the secret must be non-null; the id goes into X-CLIENT-ID and the
    // secret signs the body.
    return ConfigurationManager.getInstance().getClientId() != null
        && CredentialsManager.getInstance(new CredentialsDecoder()).getClientSecret() != null;
  }

  /**
   * Signs the payload with the client secret (HMAC-SHA256, Base64).
   */
  static void prepareRequest(byte[] payload, Request.Builder builder)
  {
    String secret = CredentialsManager.getInstance(new CredentialsDecoder()).getClientSecret();
    // The signature covers the same bytes that are posted, read as UTF-8, so any change to the
    // payload after this call would no longer match it.
    builder.addHeader("X-SIGNATURE",
        MiscUtils.hmacSha256Base64(new String(payload, Charset.forName("UTF-8")), secret));
  }

  /**
   * Sends every stored record of the source, if it has any.
   */
  public static void send(MeasurementType.Type type, RecordSource source, StorableRecord store,
      SendMode mode)
  {
    SendStatsDatabase.SendStats stats = new SendStatsDatabase.SendStats();
    stats.setSendMode(mode);
    byte[] payloadBytes;
    try
    {
      payloadBytes = buildReport(source, store, stats);
    } catch (IOException e)
    {
      Logger.logError(TAG, e, "report of " + type);
      return;
    }
    // Like the IOException case above, a null body returns before stats.save, so a run with
    // nothing to send leaves no SendStats row.
    if (payloadBytes == null)
    {
      return;
    }
    stats.setPayloadSize(payloadBytes.length);

    // Taken before the credential check, so the duration includes building the request as well as
    // the upload.
    long uploadStartTs = System.currentTimeMillis();
    if (!hasCredentials())
    {
      // Nothing is sent: the attempt counts as failed and the rows stay for the next one.
      stats.setNoResponse();
    } else
    {
      Request.Builder builder = new Request.Builder()
          .url(SendConfig.getInstance().getUrl(type))
          .addHeader("Accept", "*/*")
          .addHeader("X-CLIENT-ID", ConfigurationManager.getInstance().getClientId())
          .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payloadBytes));
      prepareRequest(payloadBytes, builder);
      Response response = null;
      try
      {
        response = AppContext.getHttpClient().newCall(builder.build()).execute();
        stats.setResponseCode(response.code());
        // Only a 2xx response deletes rows; other codes are recorded and the rows stay for the
        // next send.
        if (response.isSuccessful())
        {
          // BETWEEN is inclusive; e.g. firstRowId 12 and lastRowId 40 delete ids 12 through 40
          // from the source's table.
          store.getDatabase().delete(source.getName(), "_id between ? and ?", new String[] {
              String.valueOf(stats.firstRowId), String.valueOf(stats.lastRowId)});
        }
      } catch (IOException e)
      {
        Logger.logError(TAG, e, "IOException");
        stats.setNoResponse();
      } finally
      {
        if (response != null)
        {
          // Closed on every path so the connection is released; a call that throws leaves response
          // null.
          response.close();
        }
      }
    }
    stats.setDuration(System.currentTimeMillis() - uploadStartTs);
    stats.setTimestamp(System.currentTimeMillis());
    stats.setAttemptCount(1L);
    stats.save();
  }

  /**
   * @return the JSON body for every stored record of the source, or null when it has none
   */
  static byte[] buildReport(RecordSource source, StorableRecord store,
      SendStatsDatabase.SendStats stats) throws IOException
  {
    Cursor cursor = source.query();
    if (cursor == null)
    {
      return null;
    }
    int count = cursor.getCount();
    // An empty cursor is closed here, because the report writer that otherwise closes it is never
    // reached.
    if (count == 0)
    {
      cursor.close();
      return null;
    }
    if (PreferenceManager.getInstance().getAutoExport())
    {
      // A copy of the records that are sent goes to a CSV file.
      new CsvExporter(AppContext.context, source.getName()).writeCursor(cursor);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JsonGenerator jw = new JsonFactory().createGenerator(out, JsonEncoding.UTF8);
    jw.writeStartObject();
    jw.writeFieldName("installation");
    // Written raw because the installation object is already serialized JSON, and writeRawValue
    // copies it in unchanged.
    jw.writeRawValue(getInstallationInfo().toString());
    // Closes the cursor.
    CursorReportWriter.writeCursorReports(jw, cursor, stats, store);
    jw.writeEndObject();
    // Closing the generator flushes it into out; calling toByteArray before this could miss
    // buffered output.
    jw.close();
    // Marks all count records as done at once; e.g. 25 records give setProgress(25, 25).
    source.setProgress(count, count);
    return out.toByteArray();
  }
}
