/*
 * Serializes every row of a database cursor as a JSON object inside a "reports" array on a Jackson
 * generator. It also records the first and last row id and timestamp into the send statistics.
 * Column values are typed by name first: latitude and longitude become doubles, and a fixed set of
 * counter, timestamp and signal columns become longs, matched with any start or end suffix
 * removed. The remaining columns are typed by the cursor's storage type where the platform reports
 * it, and otherwise written as strings. The cursor is read from its first row and closed at the
 * end.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;
import android.os.Build;

import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.helpers.DatabaseProvider;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.checks.DataUsageProvider;
import com.raltatia.datacollection.measurements.checks.GsmSignalProvider;
import com.raltatia.datacollection.measurements.checks.HumiditySensorData;
import com.raltatia.datacollection.measurements.checks.LightResult;
import com.raltatia.datacollection.measurements.checks.LocationHelper;
import com.raltatia.datacollection.measurements.checks.NetworkInfoProvider;
import com.raltatia.datacollection.measurements.checks.PhoneStateProvider;
import com.raltatia.datacollection.measurements.checks.PressureSensorData;
import com.raltatia.datacollection.measurements.checks.SignalStateProvider;
import com.raltatia.datacollection.measurements.checks.TemperatureSensorData;
import com.raltatia.datacollection.measurements.contracts.IntervalContract;

import java.io.IOException;

public class CursorReportWriter
{

  @SuppressWarnings("unused")
  private static final String TAG = CursorReportWriter.class.getSimpleName();

  /**
   * Needs a cursor with at least one row plus an _id column and the time column, since both ends
   * are read without checking the move results. The generator must be inside an object, because
   * the array is opened as a named field.
   */
  public static void writeCursorReports(JsonGenerator jw, Cursor cursor, SendStatsDatabase.SendStats stats,
      DatabaseProvider contract)
      throws IOException
  {
    jw.writeArrayFieldStart("reports");

    // Interval contracts store start and end times, so their timestamp column is TIME with the
    // start suffix appended; all other contracts use plain TIME.
    String timeName = PhoneStateProvider.PhoneStateField.TIME.name();
    if (contract instanceof IntervalContract)
    {
      timeName = timeName.concat(MeasurementType.KeySuffix.START.getSuffix());
    }

    // The last row is read first so that moving to the first row afterwards leaves the cursor
    // where the write loop must begin.
    cursor.moveToLast();
    int lastRowId = cursor.getInt(cursor.getColumnIndex("_id"));
    long lastRowTimestamp = cursor.getLong(cursor.getColumnIndex(timeName));
    cursor.moveToFirst();
    int firstRowId = cursor.getInt(cursor.getColumnIndex("_id"));
    long firstRowTimestamp = cursor.getLong(cursor.getColumnIndex(timeName));

    // Ranges follow cursor order: first and last are the lowest and highest only when the query
    // sorts rows that way.
    stats.setRowIdRange(firstRowId, lastRowId);
    stats.setTimeRange(firstRowTimestamp, lastRowTimestamp);

    while (!cursor.isAfterLast())
    {
      int columnCount = cursor.getColumnCount();
      jw.writeStartObject();
      for (int column = 0; column < columnCount; column++)
      {
        // Columns with no name produce no field at all.
        if (cursor.getColumnName(column) == null)
        {
          continue;
        }

        String colName = cursor.getColumnName(column);


        // NULL values are written as explicit JSON nulls, so every named column appears in each
        // object, whatever branch it would otherwise take.
        if (cursor.isNull(column) || cursor.getString(column) == null)
        {
          jw.writeNullField(colName);
          continue;
        }

        // Coordinates match by exact name only and are kept as doubles; a coordinate column
        // carrying a start or end suffix skips this branch and is typed by the later storage-type
        // checks.
        if (cursor.getColumnName(column).equals("LATITUDE") || cursor.getColumnName(column)
            .equals("LONGITUDE"))
        {

          jw.writeNumberField(colName, cursor.getDouble(column));
        } else if (matchesColumn(cursor.getColumnName(column),LocationHelper.LocationField.LOC_AGE.name())
            || matchesColumn(cursor.getColumnName(column),PhoneStateProvider.PhoneStateField.TIME.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CDMA_LAT.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CDMA_LNG.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.CDMA_ECIO.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.CDMA_DBM.name())
            || matchesColumn(cursor.getColumnName(column),SignalStateProvider.SignalStateKey.SS_STATE.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.CDMA_ECIO.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CDMA_SYS_ID.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CDMA_NET_ID.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CDMA_BSID.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CS_CDMA_ASU.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CS_CDMA_DBM.name())
            || matchesColumn(cursor.getColumnName(column),NetworkInfoProvider.RoamingField.CS_CDMA_ECIO.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.EVDO_DBM.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.EVDO_ECIO.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.EVDO_SNR.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.GSM_BIT_ERROR_RATE.name())
            || matchesColumn(cursor.getColumnName(column),GsmSignalProvider.GsmSignalKey.GSM_SIGNAL_STRENGTH.name())
            || matchesColumn(cursor.getColumnName(column),PressureSensorData.PressureField.PRESSURE_ACC.name())
            || matchesColumn(cursor.getColumnName(column),LightResult.LightColumn.LIGHT_ACC.name())
            || matchesColumn(cursor.getColumnName(column),HumiditySensorData.HumidityField.HUMIDITY_ACC.name())
            || matchesColumn(cursor.getColumnName(column),TemperatureSensorData.TemperatureField.TEMPERATURE_ACC.name())

            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_BYTES_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_BYTES_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_BYTES_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_BYTES_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_BYTES_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_BYTES_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_BYTES_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_BYTES_CELL.name())

            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_DROPS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_PACKETS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_DROPS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_TX_PACKETS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_DROPS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_PACKETS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_DROPS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_DELTA_RX_PACKETS_CELL.name())

            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_DROPS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_PACKETS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_DROPS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_TX_PACKETS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_DROPS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_PACKETS_WIFI.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_DROPS_CELL.name())
            || matchesColumn(cursor.getColumnName(column),DataUsageProvider.DataUsageField.DT_TOT_RX_PACKETS_CELL.name())) {

          // Names in the list are compared through matchesColumn, so each also matches with a
          // start or end suffix, e.g. TIME with the start suffix appended. These counters,
          // timestamps and signal values are always written as longs, whatever the column's
          // storage type.
          jw.writeNumberField(colName, cursor.getLong(column));
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
            && cursor.getType(column) == Cursor.FIELD_TYPE_FLOAT)
        {
          // Cursor.getType exists only from API 11, which the GINGERBREAD_MR1 (API 10) test
          // guards; below that, every remaining column falls through to a string. REAL values are
          // narrowed to float here, unlike the doubles kept for coordinates.
          jw.writeNumberField(colName, cursor.getFloat(column));
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
            && cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER)
        {
          // INTEGER storage goes out as a long, so values beyond the int range are kept whole.
          jw.writeNumberField(colName, cursor.getLong(column));
        } else
        {
          // Text columns are written as strings here, as are all columns not named above on
          // devices below API 11.
          jw.writeStringField(colName, cursor.getString(column));
        }
      }
      jw.writeEndObject();
      cursor.moveToNext();
    }

    jw.writeEndArray();
    // The cursor is closed here, so callers must not read it after this returns.
    cursor.close();
  }

  /**
   * Strips at most one suffix, checking start before end, then compares exactly and
   * case-sensitively. Example: TIME with the start suffix appended becomes TIME and matches, while
   * plain TIME is compared unchanged. cursorName must be non-null; the writer skips null names
   * before calling.
   */
  protected static boolean matchesColumn(String cursorName, String targetName)
  {
    if (cursorName.endsWith(MeasurementType.KeySuffix.START.getSuffix()))
    {
      cursorName =
          cursorName.substring(0, cursorName.length() - MeasurementType.KeySuffix.START.getSuffix().length());
    } else if (cursorName.endsWith(MeasurementType.KeySuffix.END.getSuffix()))
    {
      cursorName =
          cursorName.substring(0, cursorName.length() - MeasurementType.KeySuffix.END.getSuffix().length());
    }
    return cursorName.equals(targetName);
  }
}
