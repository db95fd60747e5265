/*
 * Parses one configuration JSON string into five shared sections and answers typed settings from
 * them, with a fixed default for each value that is missing or unreadable. setConfig hands the
 * text to loadContent. loadContent splits out the top-level content object and, inside its config
 * object, the background, speedtest, speedtest test_config and video sections, storing each in a
 * static field. The small holder classes bind getIntOrDefault or getBooleanOrDefault to one
 * section each, and the getters go through them, so each getter reads whatever section is current
 * when it is called. Because the fields are static, setConfig on any instance replaces the
 * sections seen by all instances.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.NetworkTypeMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sections start as empty JSONObjects, so before setConfig runs each int or boolean getter returns
 * its default, and the server and video array getters throw JSONException.
 */
class ConfigurationImpl implements ConfigSettings {
    //Values Available Globally
    private static JSONObject speedtestConfig = new JSONObject();
    private static JSONObject backgroundConfig = new JSONObject();
    private static JSONObject testConfig = new JSONObject();
    private static JSONObject contentConfig = new JSONObject();
    private static JSONObject videoConfig = new JSONObject();

    /**
     * Every section is assigned on each call, either to the parsed object or to an empty one, so
     * no value from an earlier configuration survives a reload.
     */
    void setConfig(String fileData) {
        try {
            loadContent(fileData);
        } catch (JSONException e) {
            Logger.logError("ConfigurationImplementa", e, "Error while reading Configuration Json");
        }
    }

    /**
     * Returns the int under key, or defaultVal on any exception, such as a missing key or a value
     * getInt cannot convert; the value or the failure is logged either way.
     */
    private static int getIntOrDefault(JSONObject o, String key, int defaultVal) {
        try {
            int value = o.getInt(key);
            Logger.log("ConfigurationImplementa", "Value for [" + key + "] is " + value);
            return value;
        } catch (Exception e) {
            Logger.logError("ConfigurationImplementa", e, "Json was not available for ", key);
            return defaultVal;
        }
    }

    /**
     * Boolean counterpart of getIntOrDefault, with the same logging and fallback.
     */
    private static boolean getBooleanOrDefault(JSONObject o, String key, boolean defaultVal) {
        try {
            boolean value = o.getBoolean(key);
            Logger.log("ConfigurationImplementa", "Value for [" + key + "] is " + value);
            return value;
        } catch (Exception e) {
            Logger.logError("ConfigurationImplementa", e, "Json was not available for ", key);
            return defaultVal;
        }
    }

    private void loadContent(String configFile) throws JSONException {
        //content
        try {
            // A null or malformed string, or one without a top-level content object, leaves
            // content empty, and every later section then falls back to empty too.
            contentConfig = new JSONObject(configFile).getJSONObject("content");
        } catch (Exception e) {
            Logger.logError("ConfigurationImplementa", e);
            contentConfig = new JSONObject();
        }

        //config.background
        try {
            // Looked up as content.config.background; a missing config or background object leaves
            // it empty, so the background getters return their defaults.
            backgroundConfig = contentConfig.getJSONObject("config").getJSONObject("background");
        } catch (Exception e) {
            Logger.logError("ConfigurationImplementa", e);
            backgroundConfig = new JSONObject();
        }

        //config.speedtest || config.speedtest.testconfig
        try {
            // When config.speedtest is missing, testConfig is emptied with it.
            speedtestConfig = contentConfig.getJSONObject("config").getJSONObject("speedtest");

            try {
                // test_config sits inside speedtest and holds the latency thresholds and server
                // lists; if only it is absent, speedtestConfig keeps its parsed value.
                testConfig = speedtestConfig.getJSONObject("test_config");
            } catch (Exception e) {
                Logger.logError("ConfigurationImplementa", e);
                testConfig = new JSONObject();
            }

        } catch (Exception e) {
            Logger.logError("ConfigurationImplementa", e);
            speedtestConfig = new JSONObject();
            testConfig = new JSONObject();
        }

        //config.video
        //only bother if a probability is set
        if (getVideoProbabilityPostSpeed() != 0) {
            // The probability comes from backgroundConfig, so background must be loaded before
            // this step; with probability 0 or no key, video stays empty and getVideoTests throws.
            try {
                videoConfig = contentConfig.getJSONObject("config").getJSONObject("video");
            } catch (Exception e) {
                Logger.logError("ConfigurationImplementa", e);
                videoConfig = new JSONObject();
            }
        } else {
            videoConfig = new JSONObject();
        }

    }

    /**
     * Reads the threshold from test_config by the generation NetworkTypeMapper reports; FOUR_G
     * with no server_selection_latency_threshold_4g key gives 50, and a generation not named in
     * the switch keeps the initial 90.
     */
    @Override
    public int getLatencyThreshold(int networkType) {
        int latency = 90;
        switch (NetworkTypeMapper.getNetworkGeneration(networkType)) {
            case TWO_G:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold_2g", 415);
                break;
            case TWO_G_P:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold_2gp", 415);
                break;
            case THREE_G:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold_3g", 95);
                break;
            case THREE_G_P:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold_3gp", 80);
                break;
            case FOUR_G:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold_4g", 50);
                break;
            case UNKNOWN:
                latency = TestConfigHolder.getInt("server_selection_latency_threshold", 90);
                break;
        }

        return latency;
    }

    /**
     * Speedtest getters read the speedtest object itself, not its nested test_config.
     */
    @Override()
    public int getPingTimeout() {
        return SpeedtestHolder.getInt("ping_timeout", 3000);
    }

    @Override()
    public int getDownloadThreads() {
        return SpeedtestHolder.getInt("download_threads", 4);
    }

    @Override()
    public int getUploadThreads() {
        return SpeedtestHolder.getInt("upload_threads", 2);
    }

    /**
     * Background and foreground durations are separate keys with different defaults, 5000 and
     * 10000.
     */
    @Override()
    public int getDownloadDurationBg() {
        return SpeedtestHolder.getInt("download_duration_bg", 5000);
    }

    @Override()
    public int getDownloadDurationFg() {
        return SpeedtestHolder.getInt("download_duration_fg", 10000);
    }

    @Override
    public int getUploadDurationBg() {
        return SpeedtestHolder.getInt("upload_duration_bg", 5000);
    }

    @Override
    public int getUploadDurationFg() {
        return SpeedtestHolder.getInt("upload_duration_fg", 10000);
    }

    @Override
    public int getDownloadTimeout() {
        return SpeedtestHolder.getInt("download_timeout", 5000);
    }

    @Override
    public int getUploadTimeout() {
        return SpeedtestHolder.getInt("upload_timeout", 5000);
    }

    /**
     * Background getters read content.config.background and return values as stored, with no range
     * checks.
     */
    @Override
    public int getTargetDtDeltaInterval() {
        return BackgroundHolder.getInt("target_dt_delta_interval", 400);
    }

    @Override
    public int getCoreDelayFastest() {
        return BackgroundHolder.getInt("core_delay_fastest", 1000);
    }

    @Override
    public int getCorePeriodFastest() {
        return BackgroundHolder.getInt("core_period_fastest", 3000);
    }

    @Override
    public int getMinimumWifiscanIntervalMs() {
        return BackgroundHolder.getInt("minimum_wifiscan_interval_ms", 1200*1000);
    }

    @Override
    public boolean isWifiscanEnabled() {
        return BackgroundHolder.getBoolean("wifiscan_enabled", true);
    }

    @Override
    public boolean isSpeedOneshotEnabled() {
        return BackgroundHolder.getBoolean("speed_oneshot_enabled", false);
    }

    @Override
    public int getSpeedOneshotDelayMs() {
        return BackgroundHolder.getInt("speed_oneshot_delay_ms", 20000);
    }

    @Override
    public int getCoreDelayFaster() {
        return BackgroundHolder.getInt("core_delay_faster", 1000);
    }

    @Override
    public int getCorePeriodFaster() {
        return BackgroundHolder.getInt("core_period_faster", 7500);
    }

    @Override
    public int getCoreDelayStandard() {
        return BackgroundHolder.getInt("core_delay_standard", 1000);
    }

    @Override
    public int getCorePeriodStandard() {
        return BackgroundHolder.getInt("core_period_standard", 15000);
    }


    @Override
    public int getSpeedCellDelay() {
        return BackgroundHolder.getInt("speed_cell_delay", 86400000);
    }

    @Override
    public int getSpeedCellPeriod() {
        return BackgroundHolder.getInt("speed_cell_period", 432000000);
    }

    @Override
    public int getSpeedWifiDelay() {
        return BackgroundHolder.getInt("speed_wifi_delay", 432000000);
    }

    @Override
    public int getSpeedWifiPeriod() {
        return BackgroundHolder.getInt("speed_wifi_period", 432000000);
    }

    @Override
    public boolean isCoreEnabled() {
        return BackgroundHolder.getBoolean("core_enabled", true);
    }

    @Override
    public boolean isSpeedCellEnabled() {
        return BackgroundHolder.getBoolean("speed_cell_enabled", true);
    }

    @Override
    public boolean isSpeedWifiEnabled() {
        return BackgroundHolder.getBoolean("speed_wifi_enabled", true);
    }

    /**
     * Not one of the overridden settings; loadContent uses it to decide whether to keep the video
     * section, and ConfigurationManager.isVideoTestDue compares it with a roll from 0 to 99.
     */
    public int getVideoProbabilityPostSpeed () {
        return BackgroundHolder.getInt("video_probability_post_speed", 0);
    }

    @Override
    public int getTestLength() {
        // The video section is empty unless the probability above is non-zero, so in that case the
        // 10000 default applies.
        return VideoHolder.getInt("test_length", 10000);
    }

    @Override
    public int getNumPings() {
        return SpeedtestHolder.getInt("num_pings", 5);
    }

    @Override
    public int getPingWaitTime() {
        return SpeedtestHolder.getInt("ping_wait_time", 50);
    }

    @Override
    public int getPingMaxDuration() {
        return SpeedtestHolder.getInt("ping_max_duration", 10000);
    }

    /**
     * Unlike the defaulted getters, these array and string getters throw JSONException when
     * test_config lacks the key, and ConfigurationManager catches it.
     */
    public JSONArray getLatencyServers() throws JSONException {
        return testConfig.getJSONArray("latency_servers");
    }

    public JSONArray getDownloadServers() throws JSONException {
        return testConfig.getJSONArray("download_servers");
    }

    public String getServerSelectionMethod() throws JSONException {
        return testConfig.getString("server_selection_method");
    }

    public JSONArray getUploadServers() throws JSONException {
        return testConfig.getJSONArray("upload_servers");
    }

    /**
     * Throws JSONException whenever loadContent left the video section empty.
     */
    public JSONArray getVideoTests() throws JSONException {
        return videoConfig.getJSONArray("tests");
    }

    /**
     * Read from the top level of content rather than from config; -999 is returned when the key is
     * absent.
     */
    @Override
    public int getMetaId () {
        return ContentHolder.getInt("metaId", -999);
    }

    /**
     * Each holder reads its static field at call time, so a reload through setConfig takes effect
     * without recreating anything.
     */
    private static class ContentHolder {
        private static int getInt (String key, int defaultVal) {
            return getIntOrDefault(contentConfig, key, defaultVal);
        }
    }

    /**
     * Used only by getLatencyThreshold.
     */
    private static class TestConfigHolder {
        private static int getInt (String key, int defaultVal) {
            return getIntOrDefault(testConfig, key, defaultVal);
        }
    }

    private static class BackgroundHolder {
        private static int getInt(String key, int defaultVal) {
            return getIntOrDefault(backgroundConfig, key, defaultVal);
        }

        private static boolean getBoolean(String key, boolean defaultVal) {
            return getBooleanOrDefault(backgroundConfig, key, defaultVal);
        }
    }

    private static class SpeedtestHolder {
        private static int getInt(String key, int defaultVal) {
            return getIntOrDefault(speedtestConfig, key, defaultVal);
        }
    }

    /**
     * Used only by getTestLength.
     */
    private static class VideoHolder {
        private static int getInt(String key, int defaultVal) {
            return getIntOrDefault(videoConfig, key, defaultVal);
        }
    }
}
