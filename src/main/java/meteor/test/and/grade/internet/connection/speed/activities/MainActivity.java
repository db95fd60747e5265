/*
 * Builds the three-tab pager, the drawer and the network receiver in onCreate, and wires the tabs
 * together as each reports itself through onFragmentChanged. The tab references stay null until
 * that report, so every relay checks them first. onResume reapplies the swipe settings, reattaches
 * the mascot dialog layer and picks the welcome or the rating prompt. onPause and onDestroy undo
 * what onResume and onCreate started. Tips and the rating prompt are driven by flags and times
 * kept in AppPreferences.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.datacollection.measurements.checks.LocationHelper;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.MainPagerAdapter;
import meteor.test.and.grade.internet.connection.speed.callback.ActivityCallback;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callback.HistoryClickListener;
import meteor.test.and.grade.internet.connection.speed.callback.Refreshable;
import meteor.test.and.grade.internet.connection.speed.callback.ResultsHost;
import meteor.test.and.grade.internet.connection.speed.callback.Toggleable;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.dialogs.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.effects.snowfall.SnowfallAnimator;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.MapAndStatsFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.ResultPoller;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.receiver.NetworkChangeReceiver;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;

/**
 * The main screen: the speed test, map and history tabs under a toolbar, and a menu drawer with the
 * settings screens. It hands results between the tabs: a new one from the speed test goes to the
 * map and the history, one deleted from the history leaves the map, and a tapped one opens its
 * details. The mascot greets a new user, explains the map and history tabs the first time they
 * are shown, and asks for a rating once every tip has been seen.
 */
public class MainActivity extends BaseActivity implements FragmentListener, ResultsHost,
        HistoryClickListener, ActivityCallback, Toggleable, Refreshable {

    /**
     * Three days between rating prompts, counted from the first start or from the last time the
     * user chose later.
     */
    private static final long RATE_ASK_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000L;
    private static final int SNOWFLAKES = 20;

    private DrawerLayout drawerLayout;
    private SwipeViewPager viewPager;
    private TabLayout tabLayout;
    private View bottomBar;
    /**
     * Set by onFragmentChanged; each stays null until its tab has created its view and is replaced
     * when that tab is recreated.
     */
    private SpeedtestFragment speedtestFragment;
    private MapAndStatsFragment mapFragment;
    private HistoryFragment historyFragment;
    private NetworkChangeReceiver networkChangeReceiver;
    private Snackbar noConnectionBar;
    private SnowfallAnimator snowfall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        viewPager = (SwipeViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // Two pages on either side of the shown one keeps all three tabs alive, so results reach
        // the map and history while another tab is shown.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions follow the tab order, 1 the map and 2 the history; the speed test
                // tab's tips come from checkDialogsOnResume instead.
                if (position == 1) {
                    showTip("pref_monster_dialog_dashboard", R.string.monster_dialog_dashboard_title,
                            R.string.monster_dialog_dashboard_message);
                } else if (position == 2) {
                    showTip("pref_monster_dialog_history", R.string.monster_dialog_history_title,
                            R.string.monster_dialog_history_message);
                }
            }
        });
        bottomBar = findViewById(R.id.layoutBottomBar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer is closed before the next screen opens, so it is shut when the user
                // comes back.
                drawerLayout.closeDrawer(GravityCompat.START);
                return openMenuItem(item.getItemId());
            }
        });
        findViewById(R.id.tvMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        AppPreferences preferences = AppPreferences.getInstance();
        // The first start time is written only once; isRateDue counts the first interval from it.
        if (preferences.isFirstTimeLaunch()) {
            preferences.setFirstStartTime(System.currentTimeMillis());
            preferences.markFirstTimeLaunchDone();
        }
        // Decided once per creation, so a change to the holidays setting shows only after the
        // screen is rebuilt; snowfall stays null otherwise and every use checks it.
        if (DateTimeUtils.isHolidaySeason() && preferences.isHolidaysMode()) {
            snowfall = new SnowfallAnimator((ViewGroup) findViewById(R.id.layoutMain), SNOWFLAKES, true);
        }

        networkChangeReceiver = new NetworkChangeReceiver(this);
        // Registered from creation until onDestroy, so the receiver, which is given this activity,
        // keeps reporting while the screen is in the background.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The general settings may have changed them.
        setTabSwipeEnabled(AppPreferences.getInstance().isSwipeTabs());
        setMenuSwipeEnabled(AppPreferences.getInstance().isSwipeMenu());
        if (snowfall != null) {
            snowfall.start();
        }
        // Reattached on every resume, with this activity as the target of mascot taps through
        // refresh.
        DialogManager.getInstance().attach((ViewGroup) findViewById(R.id.layoutMain));
        DialogManager.getInstance().setRefreshable(this);
        // The welcome comes first; the rating prompt is only reached on a later resume after the
        // welcome's button set its flag, so the two never show in the same resume.
        if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_welcome")) {
            showOnce("pref_monster_dialog_welcome", R.string.monster_dialog_welcome_title,
                    R.string.monster_dialog_welcome_message);
        } else if (isRateDue()) {
            showRate();
        }
        // The history empties its list when paused. On the first start the tabs report themselves
        // only at the first layout, so the speed test tab's pending tip waits for it.
        if (historyFragment != null) {
            historyFragment.refresh();
        }
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (speedtestFragment != null) {
                    speedtestFragment.checkDialogsOnResume();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Paired with the start in onResume, so the animation does not run while the screen is
        // hidden.
        if (snowfall != null) {
            snowfall.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        // The next start shows its own tips; this screen's would come back twice.
        DialogManager.getInstance().dismiss();
        super.onDestroy();
    }

    /**
     * A tab's tip, shown once while the mascot's tips are on.
     */
    private void showTip(String flag, int title, int message) {
        // A tip whose flag is set, or any tip while the mascot's tips are off, is skipped without
        // setting the flag, so it can still show once the tips are turned on.
        if (!AppPreferences.getInstance().getFlag(flag) && AppPreferences.getInstance().areMonsterTipsEnabled()) {
            showOnce(flag, title, message);
        }
    }

    /**
     * The mascot's message; its button marks the flag, so it is not shown again.
     */
    private void showOnce(final String flag, int title, int message) {
        final MonsterDialog dialog = MonsterDialog.create();
        dialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button sets the flag; until it is pressed the tip stays due.
                AppPreferences.getInstance().setFlag(flag);
                dialog.dismiss();
            }
        });
        dialog.setTitleAndMessage(getString(title), getString(message));
    }

    /**
     * Once every tip was seen and the user has not rated yet, at most every RATE_ASK_INTERVAL_MS
     * from the first start on.
     */
    private boolean isRateDue() {
        AppPreferences preferences = AppPreferences.getInstance();
        // Example: first start on day 0 and later chosen on day 5 gives last = day 5, so the next
        // prompt is due from day 8.
        long last = Math.max(preferences.getFirstStartTime(), preferences.getRateAskedTime());
        return preferences.allMonsterDialogsShown() && !preferences.isRated()
                && System.currentTimeMillis() - last >= RATE_ASK_INTERVAL_MS;
    }

    /**
     * Same dialog as the tips with two buttons: rate ends the prompts for good, later only
     * postpones them.
     */
    private void showRate() {
        final MonsterDialog dialog = MonsterDialog.create();
        dialog.setPrimaryButton(getString(R.string.rate), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marked rated before the store is opened, so the prompt does not return even when
                // no store app can open the link.
                AppPreferences.getInstance().markRated();
                dialog.dismiss();
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                // Without this check a device with no app for market links would get an
                // ActivityNotFoundException from startActivity.
                if (store.resolveActivity(getPackageManager()) != null) {
                    startActivity(store);
                }
            }
        });
        dialog.setSecondaryButton(getString(R.string.later), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the three-day wait from now, as read by isRateDue.
                AppPreferences.getInstance().setRateAskedTime(System.currentTimeMillis());
                dialog.dismiss();
            }
        });
        dialog.setTitleAndMessage(getString(R.string.monster_dialog_rate_title),
                getString(R.string.monster_dialog_rate_message));
    }

    private boolean openMenuItem(int itemId) {
        if (itemId == R.id.action_settings_general) {
            startActivity(new Intent(this, SettingsGeneralActivity.class));
            return true;
        } else if (itemId == R.id.action_settings_meteoric_experience) {
            startActivity(new Intent(this, SettingsMeteoricExperienceActivity.class));
            return true;
        }
        // Unknown items report false, so the navigation view does not treat them as handled.
        return false;
    }

    /**
     * The last location fix the SDK stored, or null when it has none.
     */
    public Location getLastLocation() {
        return LocationHelper.getStoredLocation();
    }

    public void setTabSwipeEnabled(boolean enabled) {
        // The pager's touch handlers read this field on every event, so the change applies from
        // the next touch.
        viewPager.swipeEnabled = enabled;
    }

    public void setTopBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden strip takes no room in the layout.
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMenuSwipeEnabled(boolean enabled) {
        // LOCKED_CLOSED only blocks the edge swipe; the menu button's openDrawer still opens the
        // drawer.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Each tab reports itself here when its view is created.
     */
    @Override
    public void onFragmentChanged(Fragment fragment) {
        if (fragment instanceof SpeedtestFragment) {
            speedtestFragment = (SpeedtestFragment) fragment;
        } else if (fragment instanceof MapAndStatsFragment) {
            mapFragment = (MapAndStatsFragment) fragment;
        } else if (fragment instanceof HistoryFragment) {
            historyFragment = (HistoryFragment) fragment;
            // Set again on every report, so a recreated history fragment is wired too.
            historyFragment.setResultListener(this);
        }
    }

    @Override
    public void onResultReady(SpeedTestResult result) {
        // A tab that has not reported yet is skipped.
        if (mapFragment != null) {
            mapFragment.refreshMap();
            mapFragment.refreshStats();
        }
        if (historyFragment != null) {
            historyFragment.refresh();
        }
    }

    @Override
    public void onResultRemoved(SpeedTestResult result) {
        // Both tabs are told the result is gone, and the map's statistics are recomputed after its
        // removal.
        if (historyFragment != null) {
            historyFragment.removeResult(result);
        }
        if (mapFragment != null) {
            mapFragment.removeResult(result);
            mapFragment.refreshStats();
        }
    }

    @Override
    public void onItemClicked(ResultPoller poller) {
        Intent intent = new Intent(this, TestDetailsActivity.class);
        // TestDetailsActivity receives the stored result's row id under "SPEEDTEST_ID".
        intent.putExtra("SPEEDTEST_ID", poller.getResult().getRowId());
        startActivity(intent);
    }

    @Override
    public void onToggled(boolean state) {
        // At most one bar exists: true dismisses and forgets it, false shows a new one only when
        // none is up, so repeated reports of the same state change nothing.
        if (state && noConnectionBar != null) {
            noConnectionBar.dismiss();
            noConnectionBar = null;
        } else if (!state && noConnectionBar == null) {
            noConnectionBar = Snackbar.make(findViewById(R.id.layoutMain), R.string.no_connection,
                    Snackbar.LENGTH_INDEFINITE);
            noConnectionBar.show();
        }
    }

    /**
     * A tap on the mascot: the speed test tab shows the tip for what it shows now.
     */
    @Override
    public void refresh() {
        if (speedtestFragment != null) {
            speedtestFragment.onMonsterClick();
        }
    }

    /**
     * The pager of the tabs; swiping between them can be switched off.
     */
    public static class SwipeViewPager extends ViewPager {
        private boolean swipeEnabled = true;

        /**
         * The two-argument constructor lets the layout inflate this class by name.
         */
        public SwipeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // With swiping off the pager neither intercepts nor handles touches, so they reach the
            // page's own views and the page never scrolls by hand; setCurrentItem from the tabs
            // still works.
            return swipeEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return swipeEnabled && super.onTouchEvent(event);
        }
    }
}
