/*
 * Holds one video test's display target and test configuration alongside the base context, which
 * it builds with null and false for the two base parameters it does not take. The display is kept
 * as an Object, so callers of getDisplay cast it themselves.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.contracts.Measurement;
import com.raltatia.datacollection.remoteconfig.VideoTestConfiguration;

/**
 * The parameters of one video test: besides those of every run, the test to play (one of config
 * video.tests) and where to show it (a SurfaceHolder, or null to play without a picture).
 */
public class VideoContext extends MeasurementContext {

    private final Object display;
    private final VideoTestConfiguration configuration;

    public VideoContext(String trigger, Measurement measurement, Object display, VideoTestConfiguration configuration) {
        super(trigger, null, measurement, false);
        this.display = display;
        this.configuration = configuration;
    }

    public Object getDisplay() {
        return display;
    }

    public VideoTestConfiguration getConfiguration() {
        return configuration;
    }
}
