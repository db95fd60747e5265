/*
 * Collects a report's fields through the inner ReportData, whose build() copies them into a
 * ContentValues held by the enclosing builder; toContentValues then hands that copy on. build()
 * must run before toContentValues for anything to be written. Setters called after build() have no
 * effect until build() runs again. getEvent always reports EMPTY.
 */
package com.raltatia.datacollection.measurements.checks;

import android.content.ContentValues;

import com.raltatia.datacollection.helpers.ColumnDefinition;
import com.raltatia.datacollection.helpers.SqlHelper;
import com.raltatia.datacollection.measurements.contracts.MeasurementResult;
import com.raltatia.datacollection.schedules.EventScheduler;

/**
 * An experience report: the app, what it was used for, how long ago, the user's rating and an
 * optional comment. The fields are set on its ReportData; build() turns them into the record that
 * ReportSender stores and sends.
 */
public class ReportBuilder implements MeasurementResult {

    /**
     * Column names are the constant names.
     */
    public enum ReportField implements ColumnDefinition {
        REPORT_PACKAGE(String.class),
        REPORT_ACTIVITY(String.class),
        REPORT_TIME_AGO(Integer.class),
        REPORT_RATING(String.class),
        REPORT_COMMENT(String.class);

        private final Class valueType;

        ReportField(Class valueType) {
            this.valueType = valueType;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getValueType() {
            return valueType;
        }

        @Override
        public int getAddedInVersion() {
            return 3000000;
        }
    }

    /**
     * ReportData is an inner class, so it writes into this builder's report; each builder has
     * exactly one.
     */
    private final ReportData reportData = new ReportData();
    /**
     * Filled only by build(), and each build overwrites the same five keys.
     */
    private final ContentValues report = new ContentValues();

    public ReportData getReportData() {
        return reportData;
    }

    /**
     * Adds the report's columns as they were when build() last ran; none before that.
     */
    @Override
    public ContentValues toContentValues(ContentValues values) {
        // putAll copies the current entries, so a later build does not change values already
        // handed out.
        values.putAll(report);
        return values;
    }

    @Override
    public EventScheduler.Event getEvent() {
        return EventScheduler.Event.EMPTY;
    }

    /**
     * The report's fields. Each setter returns this, so they can be chained; a field that is not
     * set is stored empty.
     */
    public class ReportData {
        private String packageName;
        private String activityKey;
        /**
         * An int, so an unset time is stored as 0.
         */
        private int timeAgoSeconds;
        private String rating;
        private String comment;

        public ReportData setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public ReportData setActivityKey(String activityKey) {
            this.activityKey = activityKey;
            return this;
        }

        public ReportData setTimeAgoSeconds(int timeAgoSeconds) {
            this.timeAgoSeconds = timeAgoSeconds;
            return this;
        }

        public ReportData setRating(String rating) {
            this.rating = rating;
            return this;
        }

        public ReportData setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Writes the fields set so far into the builder's record.
         */
        public ReportBuilder build() {
            SqlHelper.putValue(report, ReportField.REPORT_PACKAGE.getColumnName(), packageName);
            SqlHelper.putValue(report, ReportField.REPORT_ACTIVITY.getColumnName(), activityKey);
            // Example: setTimeAgoSeconds(90) followed by build() stores 90 under REPORT_TIME_AGO.
            SqlHelper.putValue(report, ReportField.REPORT_TIME_AGO.getColumnName(), timeAgoSeconds);
            SqlHelper.putValue(report, ReportField.REPORT_RATING.getColumnName(), rating);
            SqlHelper.putValue(report, ReportField.REPORT_COMMENT.getColumnName(), comment);
            // Returns the enclosing builder, so a chain of setters can end in a MeasurementResult.
            return ReportBuilder.this;
        }
    }
}
