/*
 * Publishes the device's connectivity as a stream of ApiResponse values. The constructor reads the
 * active network once and emits that as the first state. It then registers a default-network
 * callback: onAvailable emits true and onLost emits false. Every emission goes through update,
 * which also stores the state in networkState and connection, so both fields match the stream's
 * latest value. Every observe and get method returns the same subject, so each subscriber first
 * receives the latest state and then each later one.
 */
package network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import common.Strings;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The device's network state as a stream that gives the current state at once to each subscriber
 * and then every change. The stream is offered under several names.
 */
public class ConnectivityService {

    /**
     * One network state; every question asks whether a network is connected.
     */
    public static class ApiResponse {
        private final boolean connected;

        ApiResponse(boolean connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isOnline() {
            return connected;
        }

        public boolean isReachable() {
            return connected;
        }

        public boolean isSuccess() {
            return connected;
        }

        public boolean isSuccessful() {
            return connected;
        }

        public boolean isAvailable() {
            return connected;
        }

        public String getStatus() {
            return connected ? "connected" : "disconnected";
        }
    }

    /**
     * Adds nothing to ApiResponse, but update creates these, so every emitted value and both
     * public fields are NetworkState instances.
     */
    public static class NetworkState extends ApiResponse {
        NetworkState(boolean connected) {
            super(connected);
        }
    }

    /**
     * The constructor always calls update, so both fields are set once construction ends and later
     * point to the same object.
     */
    public NetworkState networkState;
    public NetworkState connection;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, which is why the getters
     * can hand it out directly.
     */
    private final BehaviorSubject<ApiResponse> subject = BehaviorSubject.create();

    public ConnectivityService(Application app) {
        // A null app falls back to Strings.getApplication(); with no context or no manager, the
        // first state is false and no callback is registered.
        Context context = app != null ? app : Strings.getApplication();
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Emitted before the callback is registered, so subscribers get a value even if no network
        // event ever arrives.
        update(info != null && info.isConnected());
        if (manager != null) {
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    update(true);
                }

                @Override
                public void onLost(Network network) {
                    update(false);
                }
            });
        }
    }

    /**
     * Synchronized so that storing both fields and emitting happen as one step when callback calls
     * overlap.
     */
    private synchronized void update(boolean connected) {
        networkState = new NetworkState(connected);
        connection = networkState;
        subject.onNext(networkState);
    }

    public Observable<ApiResponse> getApiObservable() {
        return subject;
    }

    public Observable<ApiResponse> observe() {
        return subject;
    }

    public Observable<ApiResponse> observeStatus() {
        return subject;
    }

    public Observable<ApiResponse> observeConnection() {
        return subject;
    }

    public Observable<ApiResponse> observeReachability() {
        return subject;
    }

    public Observable<ApiResponse> reachability() {
        return subject;
    }

    public Observable<ApiResponse> getReachability() {
        return subject;
    }

    public Observable<ApiResponse> getResponses() {
        return subject;
    }

    public Observable<ApiResponse> getStatusUpdates() {
        return subject;
    }

    public Observable<ApiResponse> connectivityChanges() {
        return subject;
    }
}
