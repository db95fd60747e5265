/*
 * Single shared access point to the app's settings, stored in a private SharedPreferences file
 * named "preferences" under the application context. Each getter reads one key with its own
 * default. Each setter writes through a fresh editor with commit(), which saves synchronously; the
 * returned success flag is ignored. Enum settings are stored as their int values and read back
 * through fromValue, which maps unknown numbers to a default. Key strings and enum numbers are
 * persisted, so renaming a key or renumbering an enum value makes stored settings fall back to
 * defaults or change meaning.
 */
package meteor.test.and.grade.internet.connection.speed.map;

import android.content.Context;
import android.content.SharedPreferences;

import meteor.test.and.grade.internet.connection.speed.Application;

public class AppPreferences {
    private static AppPreferences instance;

    /**
     * Lazily creates the instance. The method is synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private AppPreferences() {
        // do nothing
    }

    /**
     * Get shared preferences
     */
    public SharedPreferences getPreferences() {
        // The preferences are fetched again on every call, not cached, and
        // Application.getAppContext() must be non-null by then.
        return Application.getAppContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Mark first time launch cycle done
     */
    public void markFirstTimeLaunchDone() {
        // Writes false; no method of this class sets the key back to true, so the first-launch
        // state ends once marked.
        edit(getPreferences()).putBoolean("pref_is_first_time_launch", false).commit();
    }

    /**
     * Checks if it's first time launch of the app
     */
    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install with no key stored counts as the first launch.
        return getPreferences().getBoolean("pref_is_first_time_launch", true);
    }

    /**
     * Get boolean flag
     */
    public boolean getFlag(String flag) {
        // Unknown keys read as false until setFlag raises them.
        return getPreferences().getBoolean(flag, false);
    }

    /**
     * Set flag as true
     */
    public void setFlag(String flag) {
        // Flags can only be raised here; no method of this class writes false under a caller-given
        // key.
        edit(getPreferences()).putBoolean(flag, true).commit();
    }

    /**
     * Set monster enabled
     */
    public void setMonsterEnabled(boolean isEnabled) {
        // Writes only when the stored value differs from the request, because the two negated
        // terms exclude both-true and both-false. Stored true with isEnabled false passes both
        // terms and commits; stored true with isEnabled true stops at the first term.
        if (!(isMonsterEnabled() && isEnabled) &&
                !(!isMonsterEnabled() && !isEnabled)) {
            edit(getPreferences()).putBoolean("pref_monster_enabled", isEnabled).commit();
        }
    }

    /**
     * Checks if monster is enabled
     */
    public boolean isMonsterEnabled() {
        // The monster is on by default.
        return getPreferences().getBoolean("pref_monster_enabled", true);
    }

    /**
     * Set monster position
     */
    public void setMonsterPosition(int position) {
        // Negative positions are ignored and the previous value stays.
        if (position >= 0) {
            edit(getPreferences()).putInt("pref_monster_position", position).commit();
        }
    }

    /**
     * Get monster position
     */
    public int getMonsterPosition() {
        return getPreferences().getInt("pref_monster_position", 0);
    }

    /**
     * Checks if monster tips are enabled
     */
    public boolean areMonsterTipsEnabled() {
        // Tips count as on only when both the monster key and the tips key are true, and each
        // defaults to true.
        return getPreferences().getBoolean("pref_monster_enabled", true)
                && getPreferences().getBoolean("pref_monster_tips_enabled", true);
    }

    /**
     * Set monster tips enabled
     */
    public void setMonsterTipsEnabled(boolean isEnabled) {
        // Compares against the tips key alone, not areMonsterTipsEnabled(), which also depends on
        // the monster flag.
        boolean tipsEnabled = getPreferences().getBoolean("pref_monster_tips_enabled", true);
        // Uses the same differ-only write rule as setMonsterEnabled.
        if (!(tipsEnabled && isEnabled) &&
                !(!tipsEnabled && !isEnabled)) {
            edit(getPreferences()).putBoolean("pref_monster_tips_enabled", isEnabled).commit();
        }
    }

    /**
     * Checks if all monster dialogs has been shown at least once
     */
    public boolean allMonsterDialogsShown() {
        // All seven dialog keys must have been raised through setFlag. Evaluation stops at the
        // first key that is still false.
        return (getFlag("pref_monster_dialog_welcome")) &&
                (getFlag("pref_monster_dialog_run_speedtest")) &&
                (getFlag("pref_monster_dialog_apps")) &&
                (getFlag("pref_monster_dialog_dashboard")) &&
                (getFlag("pref_monster_dialog_history")) &&
                (getFlag("pref_monster_dialog_app_performance")) &&
                (getFlag("pref_monster_dialog_app_chooser"));
    }

    /**
     * Checks if update hack done
     */
    public boolean isUpdateHackDone() {
        return getPreferences().getBoolean("pref_update_hack_done", false);
    }

    /**
     * Set update hack done
     */
    public void setUpdateHackDone(boolean isHackDone) {
        edit(getPreferences()).putBoolean("pref_update_hack_done", isHackDone).commit();
    }

    /**
     * Checks if holidays mode is on
     */
    public boolean isHolidaysMode() {
        // Defaults to true, so holiday mode stays on until turned off.
        return getPreferences().getBoolean("pref_holidays_mode", true);
    }

    /**
     * Set holidays mode
     */
    public void setHolidaysMode(boolean isHolidaysModeOn) {
        edit(getPreferences()).putBoolean("pref_holidays_mode", isHolidaysModeOn).commit();
    }

    /**
     * Set data collection frequency
     */
    public void setDataCollectionFrequency(DataFrequency frequency) {
        edit(getPreferences()).putInt("pref_data_collection_frequency", frequency.getValue()).commit();
    }

    /**
     * Get data collection frequency
     */
    public DataFrequency getDataCollectionFrequency() {
        // Defaults to NORMAL when unset; fromValue also turns unknown numbers into NORMAL.
        return DataFrequency.fromValue(getPreferences().getInt("pref_data_collection_frequency", DataFrequency.NORMAL.getValue()));
    }

    /**
     * Set data collection enabled
     */
    public void setDataCollectionEnabled(boolean isEnabled) {
        edit(getPreferences()).putBoolean("pref_data_collection_enabled", isEnabled).commit();
    }

    /**
     * Checks if data collection is enabled
     */
    public boolean isDataCollectionEnabled() {
        // Data collection stays off until explicitly enabled.
        return getPreferences().getBoolean("pref_data_collection_enabled", false);
    }

    /**
     * setDataCollectionFrequency persists these numbers, so they must stay stable.
     */
    public enum DataFrequency {
        LOW(0),
        NORMAL(1),
        HIGH(2);

        private int value;

        DataFrequency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any number outside 0 to 2 reads as NORMAL instead of failing.
         */
        public static DataFrequency fromValue(int value) {
            switch (value) {
                case 0:
                    return LOW;
                case 1:
                    return NORMAL;
                case 2:
                    return HIGH;
                default:
                    return NORMAL;
            }
        }
    }

    /**
     * Mark user as already rated
     */
    public void markRated() {
        // Uses the monster-dialog key prefix but is not one of the keys that
        // allMonsterDialogsShown checks.
        edit(getPreferences()).putBoolean("pref_monster_dialog_rated", true).commit();
    }

    /**
     * Checks if user rated application.
     */
    public boolean isRated() {
        return getPreferences().getBoolean("pref_monster_dialog_rated", false);
    }

    /**
     * Get rate asked time
     */
    public long getRateAskedTime() {
        // Returns 0 when the time was never stored.
        return getPreferences().getLong("pref_monster_dialog_rate_asked_time", 0);
    }

    /**
     * Set rate asked time
     */
    public void setRateAskedTime(long time) {
        edit(getPreferences()).putLong("pref_monster_dialog_rate_asked_time", time).commit();
    }

    /**
     * Set swipe tabs enabled or disabled
     */
    public void setSwipeTabs(boolean swipeTabs) {
        edit(getPreferences()).putBoolean("pref_swipe_tabs", swipeTabs).commit();
    }

    /**
     * Checks if swipe between tabs is enabled.
     */
    public boolean isSwipeTabs() {
        return getPreferences().getBoolean("pref_swipe_tabs", false);
    }

    /**
     * Set swipe to open menu
     */
    public void setSwipeMenu(boolean swipeMenu) {
        edit(getPreferences()).putBoolean("pref_swipe_menu", swipeMenu).commit();
    }

    /**
     * Checks if swipe to open menu is enabled.
     */
    public boolean isSwipeMenu() {
        return getPreferences().getBoolean("pref_swipe_menu", false);
    }

    /**
     * Set map filter
     */
    public void setMapFilter(MapFilter mapFilter) {
        edit(getPreferences()).putInt("pref_map_filter", mapFilter.getValue()).commit();
    }

    /**
     * Get map filter
     */
    public MapFilter getMapFilter() {
        return MapFilter.fromValue(getPreferences().getInt("pref_map_filter", MapFilter.ALL.getValue()));
    }

    public enum MapFilter {
        ALL(0),
        BEST(1),
        WORST(2);

        private int value;

        MapFilter(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Numbers outside 0 to 2 become ALL.
         */
        public static MapFilter fromValue(int value) {
            switch (value) {
                case 0:
                    return ALL;
                case 1:
                    return BEST;
                case 2:
                    return WORST;
                default:
                    return ALL;
            }
        }
    }

    /**
     * Get first start time
     */
    public long getFirstStartTime() {
        // Returns 0 when the time was never stored.
        return getPreferences().getLong("pref_first_start_time", 0);
    }

    /**
     * Set first start time
     */
    public void setFirstStartTime(long time) {
        edit(getPreferences()).putLong("pref_first_start_time", time).commit();
    }

    /**
     * Checks if color blind mode is on
     */
    public boolean isColorBlindModeOn() {
        return getPreferences().getBoolean("pref_is_color_blind_mode_on", false);
    }

    /**
     * Set color blind mode on or off
     */
    public void setColorBlindModeOn(boolean isColorBlindModeOn) {
        edit(getPreferences()).putBoolean("pref_is_color_blind_mode_on", isColorBlindModeOn).commit();
    }

    /**
     * Defaults to NORMAL; setSelectedTheme stores the enum's number.
     */
    public Theme getSelectedTheme() {
        return Theme.fromValue(getPreferences().getInt("pref_selected_theme", Theme.NORMAL.getValue()));
    }

    public void setSelectedTheme(Theme theme) {
        edit(getPreferences()).putInt("pref_selected_theme", theme.getValue()).commit();
    }

    public enum Theme {
        NORMAL(0),
        COLOR_BLIND_RED(1),
        COLOR_BLIND_BLUE(2),
        COLOR_BLIND_GREEN(3),
        COLOR_BLIND_MONOCHROME(4);

        private int value;

        Theme(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Numbers outside 0 to 4 become NORMAL.
         */
        public static Theme fromValue(int value) {
            switch (value) {
                case 0:
                    return NORMAL;
                case 1:
                    return COLOR_BLIND_RED;
                case 2:
                    return COLOR_BLIND_BLUE;
                case 3:
                    return COLOR_BLIND_GREEN;
                case 4:
                    return COLOR_BLIND_MONOCHROME;
                default:
                    return NORMAL;
            }
        }
    }

    /**
     * Checks if meteoric experience is on
     */
    public boolean isMeteoricExperienceOn() {
        return getPreferences().getBoolean("pref_is_meteoric_experience_on", false);
    }

    /**
     * Set meteoric experience on or off
     */
    public void setMeteoricExperienceOn(boolean isMeteoricExperienceOn) {
        edit(getPreferences()).putBoolean("pref_is_meteoric_experience_on", isMeteoricExperienceOn).commit();
    }

    public boolean isAppChoiceFirstUse() {
        // Defaults to true until setAppChoiceFirstUse stores another value.
        return getPreferences().getBoolean("app_choice_cache_first_use", true);
    }

    public void setAppChoiceFirstUse(boolean isAppChoiceFirstUse) {
        edit(getPreferences()).putBoolean("app_choice_cache_first_use", isAppChoiceFirstUse).commit();
    }

    /**
     * Returns a new editor on each call, so every setter commits its own single change.
     */
    private SharedPreferences.Editor edit(SharedPreferences sharedPreferences) {
        return sharedPreferences.edit();
    }
}
