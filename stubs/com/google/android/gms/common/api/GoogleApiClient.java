// Stand-in for Google Play services' GoogleApiClient (play-services-base, not served here), used with the
// Google Fit stand-in. The Google account and its consent screen can't be had here. How it is used:
//   fitClient = new GoogleApiClient.Builder(context)
//           .addApi(Fitness.HISTORY_API)
//           .addScope(new Scope(Scopes.FITNESS_BODY_READ_WRITE))      // Scope, Scopes: served play-services-basement
//           .addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ_WRITE))
//           .addConnectionCallbacks(callbacks)              // onConnected(Bundle), onConnectionSuspended(int)
//           .addOnConnectionFailedListener(failedListener)  // onConnectionFailed(ConnectionResult)
//           .build();
//   fitClient.connect();     // later, on the main looper: onConnected(null) when the user allows the scopes, else
//                            // onConnectionFailed(result) with result.getErrorCode() == SIGN_IN_REQUIRED and no
//                            // resolution (there is no consent screen here): the user refused access.
//   fitClient.isConnected(); fitClient.disconnect();
// Fitness.HistoryApi calls need a connected client built with Fitness.HISTORY_API. setAccessGranted(boolean)
// stands for the user's answer on the consent screen: access is allowed unless a test's own call refuses it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    private static boolean accessGranted = true;
    private final Set<Api> apis = new HashSet<>();
    private final Set<Scope> scopes = new HashSet<>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static void setAccessGranted(boolean granted) {
        accessGranted = granted;
    }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        handler.post(() -> {
            if (!connecting) return;
            connecting = false;
            if (scopes.isEmpty() || accessGranted) {
                connected = true;
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            client.scopes.add(scope);
            return this;
        }

        /**
         * A null listener is accepted here and fails only when a connection result is delivered;
         * Play services' Builder rejects it at once.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * Returns the client even when addApi was never called; Play services' build() throws
         * IllegalArgumentException in that case.
         */
        public GoogleApiClient build() {
            return client;
        }
    }
}
