/*
 * Outcome of a video URL lookup: the URL on success, otherwise onFailure.
 */
package com.raltatia.datacollection.measurements.video;

public interface VideoResourceCallback
{
    void onSuccess(String resourceUrl);

    void onFailure();
}
