/*
 * Supplies the main screen's three pages, speed test, map and stats, and history, creating each
 * fragment from its position and labelling the tabs with strings resolved through the application
 * context. The titles are resolved when the adapter is constructed, so Application.onCreate must
 * already have run and later locale changes are not picked up.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private String[] titles = {
            Application.getAppContext().getString(R.string.speedtest),
            Application.getAppContext().getString(R.string.map),
            Application.getAppContext().getString(R.string.history)};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override public Fragment getItem(int position) {

        Fragment fragment;
        // Any position other than 0, 1 or 2 falls back to a new speed test fragment created with
        // index 0.
        switch (position){
            case 0:
                fragment = SpeedtestFragment.newInstance(position);
                break;
            case 1:
                fragment = MapAndStatsFragment.newInstance(position);
                break;
            case 2:
                fragment = HistoryFragment.newInstance(position);
                break;
            default:
                fragment = SpeedtestFragment.newInstance(0);
        }
        return fragment;
    }

    @Override public int getCount() {
        // Must match the length of titles, because getPageTitle indexes that array directly.
        return 3;
    }

    @Override public CharSequence getPageTitle(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return titles[position];

    }
}
