/*
 * Acts as the single access point to configuration. It loads the configuration text, keeps it in a
 * ConfigurationImpl and turns the raw JSON server and video entries into Endpoint and
 * VideoTestConfiguration objects. The first getInstance call builds the instance, and its
 * constructor loads configuration at once; loadConfig can be called again later to reload.
 * Endpoint and video queries rebuild their lists from the parsed JSON on every call rather than
 * keeping them, and credential lookups are passed to a CredentialsProvider.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.credentials.CredentialsDecoder;
import com.raltatia.datacollection.credentials.CredentialsManager;
import com.raltatia.datacollection.credentials.CredentialsProvider;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigurationManager {
    private ConfigReader configSource;
    private final NetworkConfigProvider networkConfig;
    private final ConfigurationImpl configurationHolder;
    private CredentialsProvider credentials;

    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }

    private static volatile ConfigurationManager instance;

    /**
     * configurationHolder must be created before loadConfig runs, because loadConfig writes into
     * it.
     */
    private ConfigurationManager(ConfigReader defaultConfig) {
        configSource = defaultConfig;
        networkConfig = new NetworkConfigurationImpl();
        credentials = CredentialsManager.getInstance(new CredentialsDecoder());
        configurationHolder = new ConfigurationImpl();
        loadConfig();
    }

    /**
     * Double-checked locking on the volatile field lets only the first caller build the manager,
     * with ResourceConfigReader as its fallback source.
     */
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    ConfigReader defaultConfig = new ResourceConfigReader();
                    instance = new ConfigurationManager(defaultConfig);
                }
            }
        }

        return instance;
    }

    /**
     * The downloaded file wins when it yields non-empty text; otherwise the bundled source is
     * read. Either way the text goes to setConfig, which replaces every section, so calling this
     * again reloads.
     */
    public void loadConfig() {
        // try to find remotely downloaded config
        DownloadedConfigReader configReader = new DownloadedConfigReader();
        String downloadedConfig = configReader.readDownloadedConfig();

        Logger.log("ConfigurationManager", "==========>>>> Downloaded config content starts <<<<==========");
        Logger.log("ConfigurationManager", downloadedConfig);
        Logger.log("ConfigurationManager", "==========>>>> Downloaded config content ends   <<<<==========");

        // config content from downloaded config file, if exists and is valid
        String configContent;

        if (downloadedConfig == null || downloadedConfig.isEmpty()) {
            configContent = this.configSource.getConfig();
        } else {
            configContent = downloadedConfig;
        }

        this.configurationHolder.setConfig(configContent);
    }

    public String getClientId() {
        return this.credentials.getClientId();
    }

    public String getApiKey() {
        return this.credentials.getApiKey();
    }

    public ConfigSettings getConfiguration() {
        return this.configurationHolder;
    }

    /**
     * Names come from the upload endpoints, not the download ones.
     */
    public List<String> getEndpointNames() {
        List<String> endpointNames = new ArrayList<String>();

        for (Endpoint endpoint : this.getUploadEndpoints()) {
            endpointNames.add(endpoint.getEndpoint());
        }

        return endpointNames;
    }

    /**
     * With MAX_LATENCY_THRESHOLD, slots are reserved so latency and download servers total at most
     * five: 7 latency and 2 download servers give min(7, 3) = 3 latency entries, then the 2
     * download ones. Under any other method up to five latency servers are taken, and download
     * servers are still appended.
     */
    public List<Endpoint> getLatencyEndpoints() {
        int downloadServerCount = 0;

        if (getServerSelectionMethod() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD) {
            downloadServerCount = getDownloadEndpoints().size();
        }

        List<Endpoint> latencyEndpoints = new ArrayList<Endpoint>();

        try {
            int latencyServerCount;

            // If latency_servers is missing, the exception also skips the download loop, so the
            // result is empty.
            JSONArray latencyServers = this.configurationHolder.getLatencyServers();
            // With more than 5 download servers, 5-downloadServerCount is negative and no latency
            // servers are added.
            latencyServerCount = Math.min(latencyServers.length(), 5-downloadServerCount);

            for (int i = 0; i < latencyServerCount; i++) {
                latencyEndpoints.add(new Endpoint(latencyServers.getJSONObject(i)));
            }

            for (Endpoint endpoint : getDownloadEndpoints()) {
                latencyEndpoints.add(endpoint);
            }
        } catch (JSONException | NullPointerException e) {
            Logger.logError("ConfigurationManager", e);
        }

        return latencyEndpoints;
    }

    public List<String> getLatencyEndpointNames() {
        List<Endpoint> latencyEndpoints = this.getLatencyEndpoints();
        List<String> endpoints = new ArrayList<String>();

        for (Endpoint latencyEndpoint : latencyEndpoints) {
            endpoints.add(latencyEndpoint.getEndpoint());
        }

        return endpoints;
    }

    /**
     * A null array gives an empty list; a failure at some entry keeps the endpoints parsed before
     * it.
     */
    private List<Endpoint> parseEndpoints(JSONArray endpointsJson) {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();

        if (endpointsJson != null) {
            try {
                for (int i = 0; i < endpointsJson.length(); i++) {
                    endpoints.add(new Endpoint(endpointsJson.getJSONObject(i)));
                }
            } catch (JSONException | NullPointerException e) {
                Logger.logError("ConfigurationManager", e);
            }
        }

        return endpoints;
    }

    /**
     * @see #getDownloadEndpoints()
     */
    public List<Endpoint> getUploadEndpoints() {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();

        // A missing upload_servers key is swallowed and yields an empty list.
        try {
            JSONArray serversJson = this.configurationHolder.getUploadServers();
            endpoints = parseEndpoints(serversJson);
        } catch (JSONException | NullPointerException e) {
        }

        return endpoints;
    }

    public List<Endpoint> getDownloadEndpoints() {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();

        try {
            JSONArray serversJson = this.configurationHolder.getDownloadServers();
            endpoints = parseEndpoints(serversJson);
        } catch (JSONException | NullPointerException e) {
        }

        return endpoints;
    }

    public List<String> getDownloadEndpointNames() {
        List<Endpoint> endpoints = this.getDownloadEndpoints();

        List<String> endpointNames = new ArrayList<String>();

        for (Endpoint endpoint : endpoints) {
            endpointNames.add(endpoint.getEndpoint());
        }

        return endpointNames;
    }

    /**
     * The probability acts as a percentage: nextInt(100) gives 0 to 99, so 30 is due for 30 of the
     * 100 values, 0 or less is never due and 100 or more always is.
     */
    public boolean isVideoTestDue() {
        int probability = this.configurationHolder.getVideoProbabilityPostSpeed();
        Random rand = new Random();
        int n = rand.nextInt(100);
        return n < probability;
    }

    public VideoTestConfiguration getVideoTest () {
        VideoTestConfiguration config;

        List<VideoTestConfiguration> tests = new ArrayList<>();

        // A JSONException, including one from an empty video section, is logged; tests parsed
        // before it are kept.
        try {
            JSONArray videoTestJS = this.configurationHolder.getVideoTests();

            for (int i = 0; i < videoTestJS.length(); i++) {
                tests.add(new VideoTestConfiguration(videoTestJS.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logError("ConfigurationManager", e);
        }

        // Falls back to DefaultConfiguration when no test was parsed, or when the weighted pick
        // returns an index outside the list.
        if (tests.isEmpty()) {
            config = new DefaultConfiguration();
        } else {
            int[] testProbabilities = new int[tests.size()];
            for (int i = 0; i < tests.size(); i++) testProbabilities[i] = tests.get(i).getProbability();
            // Each test's probability serves as its weight for the pick.
            int testIndex = MiscUtils.pickWeightedIndex(testProbabilities);
            try {
                config = tests.get(testIndex);
            } catch (IndexOutOfBoundsException e) {
                config = new DefaultConfiguration();
            }
        }

        return config;
    }

    private ServerSelectionMethod selectionMethod = null;

    public ServerSelectionMethod getServerSelectionMethod() {
        if (selectionMethod != null) {
            return selectionMethod;
        }

        ServerSelectionMethod method = ServerSelectionMethod.UNKNOWN;

        try {
            // The configured string is upper-cased and then matched to the enum names, so
            // max_latency_threshold maps to MAX_LATENCY_THRESHOLD; an unknown name or a missing
            // key gives UNKNOWN.
            method = ServerSelectionMethod.valueOf(
                    this.configurationHolder.getServerSelectionMethod().toUpperCase()
            );
        } catch (IllegalArgumentException | JSONException e) {
            Logger.logError("ConfigurationManager", e, "Unknown server selection method");
        }

        return method;
    }

    /**
     * Each platform carries a display label, returned by getLabel.
     */
    public enum VideoPlatform {
        UNKNOWN ("Unknown"),
        YOUTUBE ("MediaPlayer-youtube"),
        FACEBOOK ("MediaPlayer-facebook"),
        NETFLIX ("MediaPlayer-netflix"),
        RALTATIA ("MediaPlayer-raltatia");

        private String label;

        VideoPlatform (String name) {
            this.label = name;
        }

        public String getLabel () {
            return this.label;
        }
    }
}
