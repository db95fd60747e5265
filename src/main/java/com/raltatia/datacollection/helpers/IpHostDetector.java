/*
 * Resolves a URL's host to an IP address and a canonical host name on a background AsyncTask, and
 * reports either the result or a failure to a listener.
 */
package com.raltatia.datacollection.helpers;

import static com.raltatia.datacollection.helpers.Logger.logError;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class IpHostDetector {
    private HostResultListener listener;

    public IpHostDetector(HostResultListener listener) {
        this.listener = listener;
    }

    public void detectHost(String serverUrl) {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                // The listener is called on this background thread, not on the main thread.
                return resolveHost(params[0]);
            }
        }.execute(serverUrl);
    }

    Void resolveHost(String serverUrl) {
        try {
            URL url = new URL(serverUrl);
            InetAddress address = InetAddress.getByName(url.getHost());
            String ipAddress = address.getHostAddress();
            // getCanonicalHostName does a reverse lookup; when that fails it returns the address
            // text instead of throwing.
            String hostName = address.getCanonicalHostName();
            listener.onResult(ipAddress, hostName, serverUrl);
        } catch (UnknownHostException | SecurityException | MalformedURLException e) {
            logError("IpHostDetector", e);
            listener.onFailure();
        }
        return null;
    }

    public interface HostResultListener {
        void onResult(String ipAddress, String host, String requestDomain);
        void onFailure();
    }
}
