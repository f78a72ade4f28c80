// Stand-in for Google Play Services (device service, not served): com.google.android.gms.common.api.GoogleApiClient.
// connect() succeeds (the stand-in services are always present, so a connection never fails and
// failure listeners are never called) and, as the real client does, reports onConnected later on
// the main looper; disconnect() before that cancels it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler;

    private boolean connecting;
    private boolean connected;

    private final Runnable completeConnect = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.handler = new Handler(context.getMainLooper());
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts connecting; onConnected follows on the main looper. Does nothing while connecting or connected.
     */
    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(completeConnect);
    }

    /**
     * Closes the connection, or cancels a pending one.
     */
    public void disconnect() {
        handler.removeCallbacks(completeConnect);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
