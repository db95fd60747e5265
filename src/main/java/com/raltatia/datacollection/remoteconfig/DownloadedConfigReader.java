/*
 * Reads configuration text saved earlier in the app's private file default_config.json. It returns
 * null whenever no usable text is available, and the caller then falls back to the bundled
 * configuration.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.StringUtils;

import java.io.IOException;
import java.io.InputStream;

class DownloadedConfigReader {
    public String readDownloadedConfig() {
        Logger.log("ConfigurationDownloadedFileReader", "[getConfigFromDownloadedFile]");
        // Without an application context no file can be opened.
        if (AppContext.context == null) {
            return null;
        }
        InputStream inputStream = null;
        String buff = null;
        try {
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent,
            // so that case lands in the IOException branch.
            inputStream = AppContext.context.openFileInput("default_config.json");
            if (inputStream == null) {
                Logger.log("ConfigurationDownloadedFileReader", "Downloaded config too small, fall back to default");
            } else {
                buff = StringUtils.readStreamToString(inputStream);
                Logger.log("ConfigurationDownloadedFileReader", "DEFAULT_CONFIG_FILENAME content: " + buff);

                // Content of ten characters or less is not treated as a valid config
                if (buff.length() <= 10) {
                    buff = null;
                }
            }
        } catch (IOException e) {
            Logger.logError("ConfigurationDownloadedFileReader", e, "No file downloaded from remote config, fall back to default");
            buff = null;
        } catch (Exception e) {
            Logger.logError("ConfigurationDownloadedFileReader", e, "Unknown error reading remote config, fall back to default");
            buff = null;
        } finally {
            // The stream is closed on every path; a close failure is only logged and does not
            // change the returned text.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logError("ConfigurationDownloadedFileReader", e);
                }
            }
        }

        return buff;
    }
}
