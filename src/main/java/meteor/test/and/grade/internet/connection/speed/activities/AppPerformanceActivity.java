/*
 * Hosts a PerformanceFragment for one ranked app, fed with the newest stored speed test. The app
 * is looked up by its position in PerformanceConfig's ranked entries. The toolbar title is taken
 * from the fragment whenever it reports through onFragmentChanged.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.fragments.PerformanceFragment;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;

/**
 * How one of the chosen apps performs on the latest speed test. Started with "extra_item_nr", the
 * app's position in the speed tab's list, which is its rank among the chosen apps.
 */
public class AppPerformanceActivity extends BaseActivity implements FragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int itemNr = getIntent().getIntExtra("extra_item_nr", -1);
        // itemNr indexes the ranked entries directly, so the starting screen must always pass the
        // extra with a position that exists among them.
        AppPerformance app = PerformanceConfig.getRankedEntries(this).get(itemNr).getApp();
        // Replaced on every creation: the fragment keeps its data in fields, not in arguments.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer,
                        PerformanceFragment.newInstance(SpeedDatabase.getInstance().getLatest(), app, itemNr))
                .commit();
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        // Only a PerformanceFragment may report here; any other fragment fails the cast.
        getSupportActionBar().setTitle(((PerformanceFragment) fragment).getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes, returning to whichever screen started this one rather than to a fixed
        // parent.
        finish();
        return true;
    }
}
