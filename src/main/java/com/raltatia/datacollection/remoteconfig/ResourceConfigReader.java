/*
 * Supplies the configuration text bundled with the app as the raw resource default_config and logs
 * the content it returns. ConfigurationManager reads it when no downloaded file is usable.
 */
package com.raltatia.datacollection.remoteconfig;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.AppResources;
import com.raltatia.datacollection.helpers.Logger;
import com.raltatia.datacollection.helpers.StringUtils;

import java.io.IOException;
import java.io.InputStream;

class ResourceConfigReader implements ConfigReader {
    private int resourceId = AppResources.Raw.default_config;

    @Override
    public String getConfig() {
        Logger.log("ConfigurationFileReaderAar", "defaultConfig resource id: ", resourceId);
        String defaultConfigContent = readResource(resourceId);
        Logger.log("ConfigurationFileReaderAar", "==========>>>> Default config content starts <<<<==========");
        Logger.log("ConfigurationFileReaderAar", defaultConfigContent);
        Logger.log("ConfigurationFileReaderAar", "==========>>>> Default config content ends   <<<<==========");

        return defaultConfigContent;
    }

    /**
     * Returns the whole resource as a string, or null when there is no context or reading fails.
     */
    private String readResource(int configFileId) {
        String configText = null;
        if (AppContext.context == null) {
            Logger.log(
                    "ConfigurationFileReaderAar",
                    "getConfigurationFromResources -> RaltaTiaNdcSdk.context is NULL"
            );
        } else {
            InputStream inputStream = AppContext.context.getResources().openRawResource(configFileId);
            if (inputStream != null) {
                try {
                    // A successful read returns from inside the try, so configText, which is still
                    // null, is returned only when reading fails or the stream is null.
                    return StringUtils.readStreamToString(inputStream);
                } catch (Exception ioe) {
                    Logger.logError("ConfigurationFileReaderAar", ioe, "Error While reading configuration from resources");
                }
            }
            Logger.log("ConfigurationFileReaderAar", "getConfigurationFromResources -> returning NULL");
        }

        return configText;
    }
}
