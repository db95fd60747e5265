/*
 * Callback interface that receives the status code of a config download once it ends.
 */
package com.raltatia.datacollection;

/**
 * Result of a remote config download: -3 no context, -2 fetched within the last day, -1 failure,
 * 1 updated, 2 unchanged.
 */
public interface DownloadCallback {
    void onDownloadFinished(Integer status);
}
