package meteor.test.and.grade.internet.connection.speed.tasks;

import android.os.AsyncTask;

import com.raltatia.datacollection.measurements.SpeedTestRunner;

import org.json.JSONObject;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

/**
 * Stores a finished speed test off the UI thread: the runner's record becomes a row of the speed
 * table, the ratings of the chosen apps are saved with it, and the id and the stored result are
 * handed back on the UI thread.
 */
public class ResultsPostTask extends AsyncTask<Void, Void, Long> {

    public interface ResultsListener {
        /**
         * The id is -1 and the result null when the record could not be stored.
         */
        void onResult(long id, SpeedTestResult result);
    }

    private final SpeedTestRunner runner;
    private final ResultsListener listener;
    private SpeedTestResult result;

    public ResultsPostTask(SpeedTestRunner runner, ResultsListener listener) {
        this.runner = runner;
        this.listener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        SpeedDatabase database = SpeedDatabase.getInstance();
        long id = database.insertMeasurement(runner.getRecord());
        result = database.getById(id);
        JSONObject appsJson = Utils.getAppsPerformanceJson(result);
        if (appsJson != null) {
            database.updateAppPerformance(id, appsJson.toString());
            result = database.getById(id);
        }
        return id;
    }

    @Override
    protected void onPostExecute(Long id) {
        listener.onResult(id, result);
    }
}
