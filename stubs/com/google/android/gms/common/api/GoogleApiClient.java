// A plain stand-in for the Play-services class GoogleApiClient, because the served one never
// connects without the Play services app; this client connects to the device's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private final Context context;
    private final Looper looper;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.looper = builder.handler != null
                ? builder.handler.getLooper() : builder.context.getMainLooper();
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<>(builder.connectionFailedListeners);
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        /**
         * The library calls this when the link to Play services drops; this stub never calls it,
         * so clients here are never suspended.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();
        private Handler handler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        /**
         * Every client here can reach the one API there is, LocationServices.API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The callbacks run on this handler's looper; without one they run on the main looper.
         */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /**
     * Connects later on the client's looper. The connection fails when the device has no location
     * service; otherwise the client is connected and onConnected is called.
     */
    public void connect() {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        if (context.getSystemService(Context.LOCATION_SERVICE) == null) {
            for (OnConnectionFailedListener listener : connectionFailedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : connectionCallbacks) {
            // The hint is always null here; the library may also pass a Bundle, though it too
            // allows null.
            callbacks.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    public Looper getLooper() {
        return looper;
    }
}
