/*
 * Exercises the sending path under Robolectric: report building and the JSON row writer, a send
 * cycle without credentials, CSV auto-export, and the timing rules of SendConfig and
 * DailySendScheduler. Before each test the database and network singletons and the scheduler's
 * static caches are reset through reflection. Every test therefore starts from empty stores and
 * reads timing from what it saves itself. Two location rows, at times 1000 and 2000, are then
 * stored. The default time zone and locale are JVM-wide, so tearDown restores them for tests that
 * change them.
 */
package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.text.format.DateUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.AppResources;
import com.raltatia.datacollection.helpers.NetworkInfoProvider;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.checks.LocationMeasurement;
import com.raltatia.datacollection.measurements.contracts.StorableRecord;
import com.raltatia.datacollection.measurements.tables.MeasurementDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private LocationMeasurement source;
    private StorableRecord store;

    @Before
    public void setUp() {
        AppContext.context = app;
        // Clearing the instances makes the next getInstance build its stores on this test's
        // application instead of keeping ones from an earlier test.
        ReflectionHelpers.setStaticField(MeasurementDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SendStatsDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkInfoProvider.class, "instance", null);
        // With these at zero the scheduler starts with no cached attempt or daily send.
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "lastAttemptTime", 0L);
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "lastDailySendTime", 0L);
        // a cycle of an earlier test may have ended before its task reported back
        SendAllRunner.SendAllTask.isSending = false;
        source = new LocationMeasurement();
        // The record store comes from the measurement itself, and the senders below take both of
        // them as a pair.
        store = (StorableRecord) source.getDatabaseProvider();
        store(51.5074, 1000L);
        store(48.8566, 2000L);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        Locale.setDefault(locale);
    }

    /**
     * Writes one location row straight through the measurement database, setting only time,
     * latitude and provider.
     */
    private static void store(double latitude, long time) {
        ContentValues values = new ContentValues();
        values.put("TIME", time);
        values.put("LATITUDE", latitude);
        values.put("LOC_PROVIDER", "gps");
        MeasurementDatabase.getInstance().insert("location", values);
    }

    /**
     * Saves one send outcome. The tests use 200 for a send that went through and -1 for a failed
     * attempt, and the timing checks compare the timestamp against now.
     */
    private static void saveStats(BaseSender.SendMode mode, int responseCode, long timestamp) {
        SendStatsDatabase.SendStats stats = new SendStatsDatabase.SendStats();
        stats.setSendMode(mode);
        stats.setResponseCode(responseCode);
        stats.setTimestamp(timestamp);
        stats.save();
    }

    @Test
    public void sendCycleWithoutCredentialsRecordsAFailedAttemptAndKeepsTheRows() throws Exception {
        // The report comes back as bytes and is read as UTF-8 JSON. It holds the installation data
        // and one entry per stored row in insertion order, so index 1 is the row stored at time
        // 2000.
        JSONObject body = new JSONObject(new String(
                BaseSender.buildReport(source, store, new SendStatsDatabase.SendStats()), "UTF-8"));
        assertEquals(app.getPackageName(), body.getJSONObject("installation").getString("PACKAGE_NAME"));
        JSONArray reports = body.getJSONArray("reports");
        assertEquals(2, reports.length());
        assertEquals(48.8566, reports.getJSONObject(1).getDouble("LATITUDE"), 0);
        assertEquals(2000L, reports.getJSONObject(1).getLong("TIME"));
        assertEquals("gps", reports.getJSONObject(1).getString("LOC_PROVIDER"));

        // the send cycle, with the daily report checked a moment ago; the upload URL points here:
        // nothing may arrive
        saveStats(BaseSender.SendMode.DAILY, -1, System.currentTimeMillis());
        SendStatsDatabase stats = SendStatsDatabase.getInstance();
        // Port 0 takes any free local port, and a backlog of 1 is enough because the test only
        // looks for whether a single connection arrives.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            PreferenceManager.getInstance().putString("send_url_location", "http://127.0.0.1:" + server.getLocalPort() + "/");
            new SendAllRunner().runSendCycle();
            // The cycle works in the background, so this loop waits up to 100 × 50 ms = 5 s for
            // the STANDARD attempt to be recorded and stops as soon as it is.
            for (int i = 0; i < 100 && stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) == 0; i++) {
                Thread.sleep(50);
            }
            // Runs whatever the cycle posted back to the main thread before the socket is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // accept waits at most 300 ms. The timeout exception caught below is the passing
            // outcome, and any connection reaches fail.
            server.setSoTimeout(300);
            server.accept();
            fail("a request went out without credentials");
        } catch (SocketTimeoutException expected) {
        }
        // The attempt is recorded but no send time is, and both stored rows remain, so a failed
        // cycle keeps the data for the next try.
        assertTrue(stats.getLastAttemptTime(BaseSender.SendMode.STANDARD) > 0);
        assertEquals(0, stats.getLastSendTime(BaseSender.SendMode.STANDARD));
        Cursor rows = source.query();
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void autoExportWritesTheSentTableToACsvFile() throws Exception {
        // Auto-export is switched on through the oscontribution shared preferences before the
        // send, and commit writes it at once.
        app.getSharedPreferences("oscontribution", 0).edit().putBoolean("autoExport", true).commit();
        BaseSender.send(MeasurementType.Type.LOCATION, source, store, BaseSender.SendMode.STANDARD);

        // The export goes into the app directory under the external files dir, where exactly one
        // file prefixed with the table name must be found.
        File[] files = new File(app.getExternalFilesDir(null), app.getString(AppResources.string.app_directory_name)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("location_"));
        List<String> lines = Files.readAllLines(files[0].toPath(), Charset.defaultCharset());
        Cursor table = source.query();
        // The file holds one header line plus one line per row that the table cursor returns.
        assertEquals(1 + table.getCount(), lines.size());
        // The header is every column name quoted and joined by commas in the cursor's column
        // order; for example, columns TIME and LATITUDE give "TIME","LATITUDE".
        assertEquals("\"" + String.join("\",\"", table.getColumnNames()) + "\"", lines.get(0));
        int latitude = table.getColumnIndex("LATITUDE");
        int time = table.getColumnIndex("TIME");
        for (int row = 1; table.moveToNext(); row++) {
            // Splitting on commas works because none of the stored values holds one. Each field
            // keeps its quotes and sits at the cursor's own column index, so latitude 51.5074 is
            // expected as "51.5074".
            String[] fields = lines.get(row).split(",");
            assertEquals("\"" + table.getDouble(latitude) + "\"", fields[latitude]);
            assertEquals("\"" + table.getLong(time) + "\"", fields[time]);
        }
        table.close();
    }

    @Test
    public void autoExportWritesItsFileWhereTheLocaleDateHasSlashes() throws Exception {
        // With the Japanese locale, the date in the file name is formatted with slashes, which a
        // path would read as directory separators. The send must still leave exactly one entry in
        // the directory.
        Locale.setDefault(Locale.JAPAN);
        app.getSharedPreferences("oscontribution", 0).edit().putBoolean("autoExport", true).commit();
        BaseSender.send(MeasurementType.Type.LOCATION, source, store, BaseSender.SendMode.STANDARD);

        File directory = new File(app.getExternalFilesDir(null), app.getString(AppResources.string.app_directory_name));
        assertEquals(1, directory.listFiles().length);
    }

    @Test
    public void reportWritesEachColumnWithItsType() throws Exception {
        // The MatrixCursor holds TIME and DT_TOT_RX_BYTES_WIFI_START as strings, yet the expected
        // JSON has them as numbers. SSID stays a string and the null NAME stays null.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "TIME", "LATITUDE", "DT_TOT_RX_BYTES_WIFI_START", "SPEED", "RSSI", "SSID", "NAME"});
        cursor.addRow(new Object[] {7, "1700000000000", 51.5074123456789, "123", 1.5f, -70, "home", null});
        cursor.addRow(new Object[] {9, "1700000001000", 0.0, "0", 0f, 0, "", null});
        StringWriter out = new StringWriter();
        JsonGenerator jw = new JsonFactory().createGenerator(out);
        SendStatsDatabase.SendStats stats = new SendStatsDatabase.SendStats();
        // writeCursorReports writes into an open object, so the test opens and closes one around
        // it. Closing the generator then flushes the text into the StringWriter.
        jw.writeStartObject();
        CursorReportWriter.writeCursorReports(jw, cursor, stats, store);
        jw.writeEndObject();
        jw.close();

        String json = out.toString();
        assertTrue(json, json.contains("{\"_id\":7,\"TIME\":1700000000000,\"LATITUDE\":51.5074123456789,"
                + "\"DT_TOT_RX_BYTES_WIFI_START\":123,\"SPEED\":1.5,\"RSSI\":-70,\"SSID\":\"home\",\"NAME\":null}"));
        // The stats keep the _id values of the first and last rows written, 7 and 9.
        assertEquals(7, stats.firstRowId);
        assertEquals(9, stats.lastRowId);
    }

    @Test
    public void sendWindowOpensAtItsStartAndAgainOnEachFollowingDay() {
        long now = System.currentTimeMillis();
        long hour = DateUtils.HOUR_IN_MILLIS;
        SendConfig config = SendConfig.getInstance();
        // All four calls use the same 2 h and 6 h arguments with a start moved back from now.
        // Starts 1 h and 10 h ago fall outside the window and a start 3 h ago falls inside. A
        // start 27 h ago is inside again because the window repeats on each following day.
        assertFalse(config.isInSendWindow(now - hour, 2 * hour, 6 * hour));
        assertTrue(config.isInSendWindow(now - 3 * hour, 2 * hour, 6 * hour));
        assertFalse(config.isInSendWindow(now - 10 * hour, 2 * hour, 6 * hour));
        assertTrue(config.isInSendWindow(now - 27 * hour, 2 * hour, 6 * hour));
    }

    @Test
    public void sendIsDueHourlyOnAConnectionThePreferenceAllows() {
        SendConfig config = SendConfig.getInstance();
        // default: Wi-Fi preferred; on the mobile connection, when nothing went for a day
        assertTrue(config.isSendDue());
        // A successful send two hours ago makes the default preference wait.
        saveStats(BaseSender.SendMode.STANDARD, 200, System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS);
        assertFalse(config.isSendDue());
        // Preference 1 makes the send due again and 0 does not. With 1 set again, a failed attempt
        // just now blocks it, because the check runs at most hourly.
        PreferenceManager.getInstance().setSendingPreference(1);
        assertTrue(config.isSendDue());
        PreferenceManager.getInstance().setSendingPreference(0);
        assertFalse(config.isSendDue());
        PreferenceManager.getInstance().setSendingPreference(1);
        saveStats(BaseSender.SendMode.STANDARD, -1, System.currentTimeMillis());
        assertFalse(config.isSendDue());
    }

    /**
     * Folds a millisecond value into the range from minus half a day up to plus half a day while
     * keeping its time of day; for example, 13 h becomes −11 h and −1 h gives ((−1 h mod 24 h) +
     * 24 h) mod 24 h = 23 h, which folds back to −1 h.
     */
    private static long withinHalfDay(long millis) {
        long day = DateUtils.DAY_IN_MILLIS;
        long result = ((millis % day) + day) % day;
        return result >= day / 2 ? result - day : result;
    }

    /**
     * A time zone and an offset that put today's send time (23:00 local + offset) half an hour
     * before now; the offset taken for the time zone would put it 3.5 h ahead.
     */
    private static void sendTimeHalfAnHourAgo(long now) {
        long hour = DateUtils.HOUR_IN_MILLIS;
        // The zone offset and the random offset are both derived from now and folded into half a
        // day. The scheduler's own send offset is forced through reflection, so the sum does not
        // depend on its configured value and today's send time lands 30 min before now.
        TimeZone.setDefault(new SimpleTimeZone((int) withinHalfDay(-2 * now - 4 * hour), "test"));
        PreferenceManager.getInstance().setRandomTwelveHourOffset((int) withinHalfDay(-now - 7 * hour / 2));
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "sendOffsetMillis", 46800000);
    }

    @Test
    public void dailyReportIsScheduledAndDueFromTheSendTimeAnHourBeforeLocalMidnightPlusTheOffset() throws Exception {
        long now = System.currentTimeMillis();
        long hour = DateUtils.HOUR_IN_MILLIS;
        sendTimeHalfAnHourAgo(now);

        // Today's send time passed 30 min ago, so the next one is tomorrow's: 24 h − 0.5 h.
        assertEquals(DateUtils.DAY_IN_MILLIS - hour / 2, DailySendScheduler.timeUntilNextSend(now));

        // yesterday's report went at its send time: today's is due
        saveStats(BaseSender.SendMode.DAILY, 200, now - hour / 2 - DateUtils.DAY_IN_MILLIS);
        assertTrue(DailySendScheduler.shouldSendDaily());

        // without credentials the report fails before a request is made, and counts as an attempt:
        // at most one check an hour after it
        DailySender.sendDailyReport();
        SendStatsDatabase stats = SendStatsDatabase.getInstance();
        // Waits up to 5 s for an attempt at or after now to be recorded.
        for (int i = 0; i < 100 && stats.getLastAttemptTime(BaseSender.SendMode.DAILY) < now; i++) {
            Thread.sleep(50);
        }
        // The last send time is still yesterday's, so the failed report recorded only an attempt.
        assertEquals(now - hour / 2 - DateUtils.DAY_IN_MILLIS, stats.getLastSendTime(BaseSender.SendMode.DAILY));
        // Zeroing the cached statics makes shouldSendDaily read the fresh attempt from the
        // database, and that attempt then holds it back.
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "lastAttemptTime", 0L);
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "lastDailySendTime", 0L);
        assertFalse(DailySendScheduler.shouldSendDaily());
    }

    @Test
    public void dailySendRecordedAheadOfTheClockGivesWayToTheLastOneBefore() {
        long now = System.currentTimeMillis();
        long hour = DateUtils.HOUR_IN_MILLIS;
        sendTimeHalfAnHourAgo(now);
        saveStats(BaseSender.SendMode.DAILY, 200, now - hour / 2 - DateUtils.DAY_IN_MILLIS);
        // sent a day ahead before the clock was set back; the attempts were read before that
        saveStats(BaseSender.SendMode.DAILY, 200, now + DateUtils.DAY_IN_MILLIS);
        // The cached attempt two hours ago is older than an hour, so the send times decide. The
        // send stamped a day ahead is passed over for yesterday's, which makes today's report due.
        ReflectionHelpers.setStaticField(DailySendScheduler.class, "lastAttemptTime", now - 2 * hour);

        assertTrue(DailySendScheduler.shouldSendDaily());
    }
}
