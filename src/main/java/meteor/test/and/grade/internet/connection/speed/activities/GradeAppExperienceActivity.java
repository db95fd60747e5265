/*
 * Hosts a GradeExperienceFragment for the app at the given rank, under a fixed toolbar title, and
 * returns to the previous screen on Up.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.fragments.GradeExperienceFragment;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;

/**
 * Lets the user grade a real experience with one of the chosen apps. Started with
 * "extra_item_nr", the app's rank among the chosen apps.
 */
public class GradeAppExperienceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.grade_experience);

        int itemNr = getIntent().getIntExtra("extra_item_nr", -1);
        // The rank indexes PerformanceConfig's ranked entries directly, so the caller must pass a
        // position that exists among them; the fragment gets the same rank along with the app.
        AppPerformance app = PerformanceConfig.getRankedEntries(this).get(itemNr).getApp();
        // Replaced on every creation: the fragment keeps its data in fields, not in arguments.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, GradeExperienceFragment.newInstance(app, itemNr))
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes instead of navigating to a parent, so the user goes back to whichever screen
        // opened this one.
        finish();
        return true;
    }
}
