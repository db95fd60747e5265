/*
 * Time helpers: fixed period lengths, rounding down to local midnight, relative formatting, hour
 * conversion and a holiday-season check based on the device calendar.
 */
package meteor.test.and.grade.internet.connection.speed.utils;

import android.text.format.DateUtils;

import java.util.Calendar;

import meteor.test.and.grade.internet.connection.speed.Application;

public class DateTimeUtils {
    public enum TimePeriod {
        /**
         * Later constants build on earlier ones, which works because enum constants are
         * initialised in declaration order; MONTH is a fixed 31 days, so THREE_MONTHS is 93 days
         * and ALL_TIME is 600 such months, or 18,600 days.
         */
        HOUR(DateUtils.HOUR_IN_MILLIS), DAY(DateUtils.DAY_IN_MILLIS), WEEK(DAY.getMillis() * 7L), MONTH(DAY.getMillis() * 31L), THREE_MONTHS(
                MONTH.getMillis() * 3L), ALL_TIME(MONTH.getMillis() * 12L * 50L);

        private long millis;

        TimePeriod(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }

    public static long startOfDay(long timestampMillis) {
        Calendar calendar = Calendar.getInstance();
        // The offset is that of the current moment in the default time zone, daylight saving
        // included, and it is applied to whatever timestamp is passed.
        int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        // Shifts to local time, drops the time of day, then shifts back; e.g. at UTC+2 (offset
        // 7,200,000), 169,200,000 becomes 176,400,000, floors to 172,800,000 and returns
        // 165,600,000, which is local midnight.
        return ((timestampMillis + offset) / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS) - offset;
    }

    /**
     * Formats the timestamp to the most appropriate granularity. E.g. 5 min ago,
     * Wednesday at, etc.
     * 
     * @param timestampMillis
     *            UTC timestamp in milliseconds
     * @return formatted timestamp
     */
    public static String formatRelative(long timestampMillis) {
        // Times older than a week are shown as an absolute date, and newer ones as a relative span
        // no finer than minutes.
        return DateUtils
                .getRelativeDateTimeString(Application.getAppContext(), timestampMillis, DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    public static int millisToHours(long millis) {
        // Integer division truncates, so 5,399,999 ms gives 1 hour.
        return (int) (millis / DateUtils.HOUR_IN_MILLIS);
    }

    public static boolean isHolidaySeason() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December and 0 is January, giving a window from
        // 18 December to 7 January inclusive.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        boolean isEndOfYear = month == 11 && day >= 18;
        boolean isBeginningOfYear = month == 0 && day <= 7;
        return isEndOfYear || isBeginningOfYear;
    }
}
