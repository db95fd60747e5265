/*
 * Fetches the configuration JSON on an AsyncTask background thread, at most once per day.
 * doInBackground checks the context and the one-day window. It sends a GET with credential headers
 * to a URL carrying network, device, version and optional rounded location parameters, and
 * compares the response's meta id with the loaded configuration's. Only when the ids differ is
 * default_config.json rewritten in private app storage and ConfigurationManager reloaded. Outcomes
 * go to the callback as -3 (no context), -2 (too recent), -1 (failure), 2 (unchanged) or 1
 * (updated).
 */
package com.raltatia.datacollection.remoteconfig;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.DownloadCallback;
import com.raltatia.datacollection.credentials.CredentialsProvider;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.PreferenceManager;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo;
import com.raltatia.datacollection.measurements.accounting.DeviceInfo.DeviceInfoKey;
import com.raltatia.datacollection.measurements.accounting.VersionInfo;
import com.raltatia.datacollection.measurements.accounting.VersionInfo.VersionInfoKey;
import com.raltatia.datacollection.measurements.checks.LocationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigDownloader extends AsyncTask<Void, Void, Integer> {

  private static final String CONFIG_URL =
      "https://api.example/config/back/";
  private static final String HEADER_CLIENT_ID = "X-CLIENT-ID";
  private static final String HEADER_CLIENT_SECRET = "X-CLIENT-SECRET";

  private Context context;
  private CredentialsProvider credentials;
  private NetworkConfigProvider networkIdentifiers;
  private DownloadCallback callback;

  public RemoteConfigDownloader(Context context,
                                CredentialsProvider credentials,
                                NetworkConfigProvider networkProvider,
                                DownloadCallback callback) {
    this.context = context;
    this.credentials = credentials;
    this.networkIdentifiers = networkProvider;
    this.callback = callback;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    // Only the "not modified" outcome is returned; every outcome is reported through notifyStatus
    Integer status = null;

    if (context == null) {
      Logger.log("RemoteConfigurationDown", "Context is null, so not downloading ");
      notifyStatus(-3);
      return status;
    }
    // logConfigFile uses the context, so it must come after the null check.
    logConfigFile();

    if (!isConfigOutdated()) {
      Logger.log("RemoteConfigurationDown",
          "Configuration file downloaded less than one day ago, so not downloading again");
      notifyStatus(-2);
      return status;
    }

    // Read before the request, so this is the id of the configuration loaded before this download.
    int localConfigMetaId = ConfigurationManager.getInstance().getConfiguration().getMetaId();
    ResponseBody body = null;
    try {

      Response result = executeRequest();

      // A non-success HTTP response counts as failure and leaves the last download time untouched,
      // so the next run tries again. Its body is closed here, as it is never read.
      if (!result.isSuccessful()) {
        result.close();
        notifyStatus(-1);
        return status;
      }

      // Set before the body is parsed, so a successful response whose JSON fails to parse still
      // starts the one-day wait.
      updateLastDownloadTime();

      body = result.body();

      byte[] responseBytes = body.bytes();
      // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
      String configString = new String(responseBytes);

      JSONObject configJson = new JSONObject(configString);
      RemoteConfigMetaIdExtractor extractor = new RemoteConfigMetaIdExtractor();
      int remoteConfigMetaId = extractor.extractMetaId(configJson);

      ConfigVersionComparator comparator = new ConfigVersionComparator(localConfigMetaId,
          remoteConfigMetaId);

      // For example, local 5 and remote 5 give status 2 with no write, while local 5 and remote -1
      // (metaId missing) count as changed and the file is rewritten.
      if (!comparator.hasChanged()) {
        status = 2;
        notifyStatus(status);
        return status;
      }

      // Write errors are only logged inside writeConfigFile, so loadConfig still runs and 1 is
      // still reported.
      writeConfigFile("default_config.json", responseBytes);
      ConfigurationManager.getInstance().loadConfig();
      notifyStatus(1);
      return status;

    } catch (IOException | JSONException | IllegalStateException exception) {
      Logger.logError("RemoteConfigurationDown", exception);
    } finally {
      // Closing the body here covers every path once it is taken, including early returns and
      // caught exceptions.
      if (body != null) body.close();
    }

    // Reached only from the catch, after finally has closed the body.
    notifyStatus(-1);
    return status;
  }

  /**
   * Called from doInBackground, so the callback runs on the background thread, not the main
   * thread.
   */
  private void notifyStatus(Integer status) {
    ConfigurationManager configManager = ConfigurationManager.getInstance();

    Logger.log("RemoteConfigurationDown", "onPostExecute() called with: status = ["
        + status + "] " + configManager.getConfiguration().getMetaId());

    if (callback != null) {
      callback.onDownloadFinished(status);
    }
  }


  private void writeConfigFile(String fileName, byte[] response) {
    FileOutputStream fileWriter = null;

    try {
      // MODE_PRIVATE replaces any earlier content of the file and keeps it private to the app.
      fileWriter = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      fileWriter.write(response);
      Logger.log("RemoteConfigurationDown", "Configuration file wrote successfully");
    } catch (IOException ioe) {
      Logger.logError("RemoteConfigurationDown", ioe);
    } finally {
      try {
        if (fileWriter != null) {
          fileWriter.close();
        }
      } catch (IOException ioe) {
        Logger.logError("RemoteConfigurationDown", ioe);
      }
    }
  }

  /**
   * Client id and secret go as headers on every request; both timeouts are 3000 ms. Without them
   * nothing is sent and the download counts as failed.
   */
  Response executeRequest() throws IOException {
    // With CredentialsManager as the provider, this first call may decode the logo image here, on
    // the background thread.
    String clientId = credentials.getClientId();
    String clientSecret = credentials.getClientSecret();
    if (clientId == null || clientSecret == null) {
      throw new IOException("No credentials, the config request is not sent");
    }

    HttpUrl url = buildConfigUrl();

    Request request = new Request.Builder()
        .url(url)
        .addHeader(HEADER_CLIENT_ID, clientId)
        .addHeader(HEADER_CLIENT_SECRET, clientSecret)
        .addHeader("Accept", "application/json; version=1.0")
        .get()
        .build();

    // newBuilder shares the app client's connection pool and dispatcher and overrides only the two
    // timeouts. execute blocks until the response headers arrive.
    return AppContext.getHttpClient().newBuilder()
        .readTimeout(3000L, TimeUnit.MILLISECONDS)
        .connectTimeout(3000L, TimeUnit.MILLISECONDS)
        .build()
        .newCall(request)
        .execute();
  }

  private boolean isConfigOutdated() {
    boolean result = false;
    long currentTime = System.currentTimeMillis();
    long lastDownloadPlusOneDay = PreferenceManager.getInstance().getConfigDownloadTime();
    // One day is 86,400,000 ms, which fits in an int. The download runs only when now is strictly
    // later than the last download time plus that amount.
    lastDownloadPlusOneDay += 24 * 60 * 60 * 1000;

    if (lastDownloadPlusOneDay < currentTime) {
      result = true;
    }

    Logger.log("RemoteConfigurationDown", "config isMoreThanOneDayAgoSinceLastDownload = "
        + result);

    return result;
  }

  private void logConfigFile() {

    // The same file that writeConfigFile writes; File.length reports 0 when the file does not
    // exist.
    File file = new File(context.getFilesDir().getAbsolutePath()
        + "/default_config.json");

    Logger.log("RemoteConfigurationDown", "createConfigurationFileIfDoesNotExist(): "
        + "File exist = " + file.exists()
        + " length: " + file.length()
    );
  }

  private void updateLastDownloadTime() {
    PreferenceManager.getInstance().setConfigDownloadTime(System.currentTimeMillis());
  }

  private HttpUrl buildConfigUrl() {

    // The setting "config_url" points the download elsewhere, e.g. at a test server.
    String configUrl = PreferenceManager.getInstance().getString("config_url");
    // An empty setting falls back to CONFIG_URL. Each device and version parameter uses its enum
    // key lowercased as the query name.
    HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(configUrl.isEmpty() ? CONFIG_URL : configUrl)
        .newBuilder()
        .addQueryParameter("network_id", networkIdentifiers.getNetworkId(context))
        .addQueryParameter("network_sim_id", networkIdentifiers.getSimId(context))
        .addQueryParameter(DeviceInfoKey.DEVICE_ID.getKey().toLowerCase(), DeviceInfo.getValue(DeviceInfoKey.DEVICE_ID))
        .addQueryParameter(DeviceInfoKey.MODEL.getKey().toLowerCase(), DeviceInfo.getValue(DeviceInfoKey.MODEL))
        .addQueryParameter(DeviceInfoKey.DEVICE_ID_TIME.getKey().toLowerCase(), DeviceInfo.getValue(DeviceInfoKey.DEVICE_ID_TIME))
        .addQueryParameter(DeviceInfoKey.PACKAGE_NAME.getKey().toLowerCase(), DeviceInfo.getValue(DeviceInfoKey.PACKAGE_NAME))
        .addQueryParameter(VersionInfoKey.DC_VRS_CODE.getKey().toLowerCase(), String.valueOf(VersionInfo.getValue(VersionInfoKey.DC_VRS_CODE)))
        .addQueryParameter(VersionInfoKey.CLIENT_VRS_CODE.getKey().toLowerCase(), String.valueOf(VersionInfo.getValue(VersionInfoKey.CLIENT_VRS_CODE)))
        .addQueryParameter(VersionInfoKey.ANDROID_SDK.getKey().toLowerCase(), String.valueOf(VersionInfo.getValue(VersionInfoKey.ANDROID_SDK)));

    // Location is optional, and the request goes out either way.
    Location lastLocation = LocationHelper.getStoredLocation();

    if (lastLocation != null) {
      // Keeps at most four decimals and drops trailing zeros, e.g. 51.507351 becomes "51.5074".
      // The separator is always a dot, whatever the default locale.
      DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
      httpUrlBuilder.addQueryParameter("latitude", df.format(lastLocation.getLatitude()))
          .addQueryParameter("longitude", df.format(lastLocation.getLongitude()));
    } else {
      Logger.log("RemoteConfigurationDown",
          "Cannot get the last location to include it in Config request. Proceeding without location.");
    }

    return httpUrlBuilder.build();

  }
}
