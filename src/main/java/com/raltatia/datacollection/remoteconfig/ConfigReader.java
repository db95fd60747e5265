/*
 * This interface is package-private, so only remoteconfig code can supply the raw configuration
 * text.
 */
package com.raltatia.datacollection.remoteconfig;

/**
 * A source of the configuration JSON text.
 */
interface ConfigReader {
    String getConfig();
}
