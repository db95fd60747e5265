/*
 * Checks the SpeedDatabase queries that pick rows by period, by best and worst combined speed, and
 * by failure rate. Rows are written through StoredResults, and the database is reset before and
 * after each test so no rows leak between tests.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils.TimePeriod;

@RunWith(RobolectricTestRunner.class)
public class SpeedDatabaseQueriesTest {

    /** Also after, so that the tests that follow don't see these rows. */
    @Before
    @After
    public void freshDatabase() throws Exception {
        StoredResults.reset();
    }

    @Test
    public void eachPeriodReturnsTheRowsSinceItsStartNewestFirst() {
        // a zone without daylight saving, away from UTC: DAY starts at its local midnight
        TimeZone zone = TimeZone.getDefault();
        // GMT+05:30 is used so that local midnight differs from UTC midnight, and the default zone
        // is restored even if the check fails.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            checkPeriods();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void checkPeriods() {
        long now = System.currentTimeMillis();
        long day = TimePeriod.DAY.getMillis();
        Calendar midnight = Calendar.getInstance();
        // Today's local midnight in the default zone, which is the start of DAY.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Oldest first: each pair straddles the start of a period (today's local midnight for DAY).
        long[] times = {now - 94 * day, now - 92 * day, now - 32 * day, now - 30 * day, now - 8 * day,
                now - 6 * day, midnight.getTimeInMillis() - 1000, midnight.getTimeInMillis() + 1000};
        int[] ids = new int[times.length];
        for (int i = 0; i < times.length; i++) {
            ids[i] = StoredResults.insert(times[i], 51.5, -0.12, 1, 1000, 500);
        }

        TimePeriod[] periods = {TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.MONTH, TimePeriod.THREE_MONTHS};
        // Each period takes one more straddling pair than the one before. DAY gets only the row
        // just after midnight. WEEK adds the row six days back and the one just before midnight,
        // making 3. The 94-day row is in none.
        int[] counts = {1, 3, 5, 7};
        for (int p = 0; p < periods.length; p++) {
            List<SpeedTestResult> rows = SpeedDatabase.getInstance().getSince(periods[p]);
            assertEquals(periods[p].name(), counts[p], rows.size());
            for (int r = 0; r < rows.size(); r++) {
                // Rows come newest first, so row r must be the r-th id counted from the end.
                assertEquals(ids[ids.length - 1 - r], rows.get(r).getRowId());
            }
        }
    }

    @Test
    public void bestAndWorstHaveTheHighestAndLowestDownloadPlusUpload() {
        SpeedDatabase database = SpeedDatabase.getInstance();
        // With no rows there is no best.
        assertNull(database.getBest());

        long now = System.currentTimeMillis();
        // Combined speeds are 5000, 11000, 3500 and 5000. The best is 2000+9000 and the worst
        // 3000+500, whatever each row's connection type.
        StoredResults.insert(now, 51.5, -0.12, 1, 4000, 1000);
        int best = StoredResults.insert(now, 51.5, -0.12, 1, 2000, 9000);
        int worst = StoredResults.insert(now, 51.5, -0.12, 0, 3000, 500);
        StoredResults.insert(now, 51.5, -0.12, 0, 3000, 2000);

        assertEquals(best, database.getBest().getRowId());
        assertEquals(worst, database.getWorst().getRowId());
    }

    @Test
    public void anEmptyTableHasNoFailures() {
        // With no rows the rate is exactly 0.
        assertEquals(0f, SpeedDatabase.getInstance().getFailureRate(), 0f);
    }
}
