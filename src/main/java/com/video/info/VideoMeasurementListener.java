/*
 * Accepts VideoSample values through handleMeasurement, returning nothing to callers.
 */
package com.video.info;

import com.raltatia.datacollection.measurements.video.VideoSample;

public class VideoMeasurementListener {

    public void handleMeasurement(VideoSample videoSample) {

    }
}
