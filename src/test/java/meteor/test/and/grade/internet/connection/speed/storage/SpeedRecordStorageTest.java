package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.SpeedTestRunner;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import standin.StandInServer;
import standin.StandInSetup;

@RunWith(RobolectricTestRunner.class)
public class SpeedRecordStorageTest {

    @Test
    public void aFinishedSpeedTestIsStoredInTheSpeedTable() throws Exception {
        StandInServer server = new StandInServer().start();
        StandInSetup.pointSpeedTestAt(RuntimeEnvironment.getApplication(), server.getUrl());
        final SpeedTestRunner runner = new SpeedTestRunner();
        final boolean[] complete = new boolean[1];
        runner.addListener(new MeasurementCompletionListener() {
            @Override
            public void onMeasurementComplete() {
                complete[0] = true;
            }
        });
        runner.attach(new MeasurementContext("manual", MeasurementType.Type.SPEED, null, true));
        assertTrue(StandInSetup.await(new Callable<Boolean>() {
            public Boolean call() { return complete[0]; }
        }, 15000));
        server.stop();

        long id = SpeedDatabase.getInstance().insertMeasurement(runner.getRecord());

        SpeedTestResult result = SpeedDatabase.getInstance().getById(id);
        assertTrue(result.getDownloadSpeed() > 0);
        assertTrue(result.getUploadSpeed() > 0);
        assertTrue(Math.abs(result.getTimestamp() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void displayedLatencyIsTheLowestOfTheHostsThatAnswered() {
        ContentValues values = new ContentValues();
        // Slot 0 failed (-1), slots 3 and 4 had no host (stored as "").
        values.put("SP_HTTP_LAT_0_MEDIAN", -1f);
        values.put("SP_HTTP_LAT_1_MEDIAN", 40f);
        values.put("SP_HTTP_LAT_2_MEDIAN", 25f);
        values.put("SP_HTTP_LAT_3_MEDIAN", "");
        values.put("SP_HTTP_LAT_4_MEDIAN", "");
        long id = SpeedDatabase.getInstance().getDatabase().insert("speed", null, values);

        assertEquals(25, SpeedDatabase.getInstance().getById(id).getLatency());
    }
}
