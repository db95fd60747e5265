/*
 * Pairs a TextView label with the map filter it belongs to, so callers can keep each label
 * together with its filter.
 */
package meteor.test.and.grade.internet.connection.speed.performance;

import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;

/**
 * Performance views model
 */
public class ResultRow {
    private TextView label;
    private AppPreferences.MapFilter filter;

    public ResultRow(TextView label, AppPreferences.MapFilter filter) {
        this.label = label;
        this.filter = filter;
    }

    public TextView getLabel() {
        return label;
    }

    public AppPreferences.MapFilter getFilter() {
        return filter;
    }
}
