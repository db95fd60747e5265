/*
 * Test helpers that reset the SpeedDatabase singleton and write rows and a last location directly.
 * This lets a test set up stored results without running a measurement.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.raltatia.datacollection.measurements.checks.LocationHelper;

import java.lang.reflect.Field;

/**
 * Speed-test rows for the tests, written as a finished test stores them.
 */
public final class StoredResults {

    /** SpeedDatabase is a process singleton; each test starts it on its own fresh database. */
    public static void reset() throws Exception {
        // Both statics are cleared. A field that holds an SQLiteDatabase is closed first, and the
        // next getInstance opens a fresh one.
        for (String name : new String[]{"instance", "database"}) {
            Field field = SpeedDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof SQLiteDatabase) {
                ((SQLiteDatabase) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    /** connectionType 0 is mobile, 1 Wi-Fi; speeds as the speed table keeps them. Returns the row id. */
    public static int insert(long time, double latitude, double longitude, int connectionType,
                             long download, long upload) {
        // Every row gets the same median latency of 40 and an upload monitor type of 1, so only
        // time, place, connection type and speeds vary.
        ContentValues values = new ContentValues();
        values.put("TIME", time);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        values.put("NETWORK_CONNECTION_TYPE", connectionType);
        values.put("SP_DL_SPEED_TRIMMED", download);
        values.put("SP_UL_MONITOR_TYPE", 1);
        values.put("SP_UL_SPEED_TRIMMED", upload);
        values.put("SP_HTTP_LAT_0_MEDIAN", 40);
        // SQLiteDatabase.insert returns the new row id as a long, or -1 if the insert fails. The
        // id is cast to int for the tests' use.
        return (int) SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);
    }

    /** Sets the bytes the stored test moved each way. */
    public static void sizes(int id, long downloaded, long uploaded) {
        ContentValues values = new ContentValues();
        values.put("SP_DL_SIZE", downloaded);
        values.put("SP_UL_SIZE", uploaded);
        // Updates the row by _id. An id with no row changes nothing.
        SpeedDatabase.getInstance().getDatabase().update("speed", values, "_id=?", new String[]{String.valueOf(id)});
    }

    /** Stores a fix of now as the last location, the one a new speed record and the map take. */
    public static void storeLocation(double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time and also stored with it, so it counts as a fix
        // taken now.
        fix.setTime(System.currentTimeMillis());
        LocationHelper location = new LocationHelper();
        location.setLocation(fix, System.currentTimeMillis());
        location.saveToPreferences();
    }
}
