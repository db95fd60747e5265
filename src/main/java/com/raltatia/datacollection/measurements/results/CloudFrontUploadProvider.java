/*
 * Behaves like the base endpoint, except that the connection it opens is switched to chunked
 * streaming.
 */
package com.raltatia.datacollection.measurements.results;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * CloudFront upload endpoint. CdnUploadTest sets no streaming mode for it, so the connection
 * streams by itself: otherwise the whole body would be held in memory until the stream closes.
 */
class CloudFrontUploadProvider extends UploadProvider {

    CloudFrontUploadProvider(String url) {
        super(url);
    }

    @Override
    HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = super.openConnection();
        // A length of 0 asks HttpURLConnection for its default chunk size. Streaming mode must be
        // set before the connection connects, which is why it is set here.
        connection.setChunkedStreamingMode(0);
        return connection;
    }
}
