/*
 * Wraps one configured app for display and, when built, checks the app choice cache for the app's
 * name. If the user chose the app, the entry takes its cached position as its rank; otherwise it
 * stays unchosen with rank -1. PerformanceConfig.rebuildEntries later orders chosen entries by
 * that rank.
 */
package meteor.test.and.grade.internet.connection.speed.performance;

import android.content.Context;

import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.storage.AppChoiceCache;

public class AppEntry {
    private AppPerformance app;
    private boolean chosen;
    private int rank = -1;

    public AppEntry(AppPerformance app){
        this.app = app;

        AppChoiceCache.getInstance();
        this.chosen = AppChoiceCache.contains(this.getAppName());

        if(this.chosen){
            this.rank = AppChoiceCache.getInstance().getPosition(this.getAppName());
        }

    }

    public String getAppName() {
        return this.app.getName();
    }

    public int getIconResId(Context context) {
        return this.app.getIconResId(context);
    }

    public boolean isChosen() {
        return chosen;
    }

    public int getRank() {
        return rank;
    }

    public AppPerformance getApp() {
        return app;
    }
}
