/*
 * Subclasses override openConnection or getPostData to fit one CDN; the base gives the URL, an
 * unconnected POST, and no prefix text.
 */
package com.raltatia.datacollection.measurements.results;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One CDN's upload endpoint: the URL, the request that carries the upload body, and the text sent
 * ahead of the random payload.
 */
abstract class UploadProvider {
    private final String url;

    UploadProvider(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    /**
     * A POST to the URL, ready for its body to be written.
     */
    HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // openConnection does not connect, so the method and headers can still be set here; the
        // request goes out when the caller writes the body.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        return connection;
    }

    /**
     * Null: no text goes before the payload.
     */
    String getPostData() {
        return null;
    }
}
