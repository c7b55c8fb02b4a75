// Stand-in for Google Play services' LocationClient (com.google.android.gms.location): hands
// location updates on to Android's LocationManager (GPS and network providers, whichever exist).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private static final String TAG = "LocationClient";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> relays =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    /**
     * The failure listener is ignored, so no connection failure is ever reported.
     */
    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the connection.
                if (connected) {
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        for (android.location.LocationListener relay : relays.values()) {
            locationManager.removeUpdates(relay);
        }
        relays.clear();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Only the request's interval is used; its priority and fastest interval are ignored, and
     * updates come from the GPS and network providers rather than a fused source.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        relays.put(listener, relay);
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, relay,
                            Looper.getMainLooper());
                } catch (SecurityException e) {
                    Log.e(TAG, "No location permission for " + provider, e);
                }
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            locationManager.removeUpdates(relay);
        }
    }

    /**
     * Gives the newer fix of GPS and network by time, skipping a provider that is missing or not
     * permitted; null means neither has one.
     */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "No last location from " + provider, e);
            }
        }
        return best;
    }
}
