/*
 * Probes a URL with an HTTP HEAD request through one shared instance and returns the status code,
 * or -1 when the request fails.
 */
package com.raltatia.datacollection.helpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpStatusChecker {

    private static final HttpStatusChecker INSTANCE = new HttpStatusChecker();

    public static HttpStatusChecker getInstance() {
        return INSTANCE;
    }

    private HttpStatusChecker() {
    }

    public int getResponseCode(String serverUrl) {
        HttpURLConnection connection;
        int statusCode = -1;
        try {
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            // One-second connect and read timeouts bound the wait. A timeout or a malformed URL
            // throws an IOException, which leaves the result at -1.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("HEAD");
            statusCode = connection.getResponseCode();
        } catch (IOException e) {
            return statusCode;
        }
        return statusCode;
    }

    public boolean isReachable(String url) {
        // Only 200 counts as reachable; redirects such as 301 and failures (-1) give false.
        return getResponseCode(url) == HttpURLConnection.HTTP_OK;
    }

}
