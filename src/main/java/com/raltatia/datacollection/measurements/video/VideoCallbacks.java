/*
 * Listener for a video player: its position and a found-URL callback.
 */
package com.raltatia.datacollection.measurements.video;

public interface VideoCallbacks
{
    interface Listener
    {
        int getPosition();

        void onUrlFound(String videoUrl);
    }
}
