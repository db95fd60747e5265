/*
 * Serializable pair of a video platform and a MeasurementType.Type state. Both are set in the
 * constructor and only read afterwards through the two getters. Either may be null, as the
 * constructor stores them as given.
 */
package com.raltatia.datacollection.measurements.video;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.remoteconfig.ConfigurationManager;

import java.io.Serializable;

public class MeasurementSnapshot implements Serializable
{
    private ConfigurationManager.VideoPlatform config;
    private MeasurementType.Type state;

    public MeasurementSnapshot(ConfigurationManager.VideoPlatform config, MeasurementType.Type state)
    {
        this.config = config;
        this.state = state;
    }

    public MeasurementType.Type getState()
    {
        return state;
    }

    public ConfigurationManager.VideoPlatform getConfig()
    {
        return config;
    }
}
