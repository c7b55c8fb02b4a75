/*
 * Gets one device location fix, taking the first live update from the GPS or network provider or,
 * if none arrives within a set delay, the newest last-known fix. getLocation registers listeners
 * for the enabled providers and schedules a GetLastLocation task on a Timer. Whichever path
 * delivers first cancels the other, so the LocationResult callback gets one result per call. The
 * listeners and the task share lm, timer1, lastLocationTask and the enabled flags, so getLocation
 * must run before any of them fire.
 */
package net.pelrolor.groupplan.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import net.pelrolor.groupplan.app.AppController;

public class MyLocation {
    Timer timer1;
    GetLastLocation lastLocationTask;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Minimum time between updates in milliseconds, and below it the minimum distance in metres;
     * both are passed to every requestLocationUpdates call.
     */
    long locUpdateMinTime = 500;
    float GPSmoveInterval = 1;

    private boolean showGpsDialog = false;
    /**
     * Always returns true; backTime is the delay in milliseconds before the last-known fallback
     * runs. A previous timer is cancelled first, so calling again replaces the pending fallback
     * rather than adding a second one.
     */
    public boolean getLocation(Context context, LocationResult result, long backTime) {
        locationResult = result;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps_enabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, locUpdateMinTime, GPSmoveInterval,
                    locationListenerGps);
            // showGpsDialog records whether GPS was off at request time and is passed unchanged to
            // every gotLocation call.
            showGpsDialog = false;
        }else
        	showGpsDialog = true;
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locUpdateMinTime,GPSmoveInterval , locationListenerNetwork);
        

        if (timer1 != null)
            timer1.cancel();
        timer1 = new Timer();
        lastLocationTask = new GetLastLocation();
        timer1.schedule(lastLocationTask, backTime);
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The fallback task is cancelled first so that GetLastLocation does not deliver a
            // second result after this one; if it has already started, its result stands.
            if (!lastLocationTask.cancel())
                return;
            timer1.cancel();
            setUpdatedLocation(LocationManager.GPS_PROVIDER);

            locationResult.gotLocation(location, showGpsDialog);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderDisabled(String provider) {
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderEnabled(String provider) {
           // Re-registers this same listener for the provider that came back on, undoing the
           // removal in onProviderDisabled.
           lm.requestLocationUpdates(provider, locUpdateMinTime, GPSmoveInterval,  this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only refreshes the cached coordinates in AppController; it delivers no result.
            setUpdatedLocation(provider);
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Same guard as the GPS listener. It also makes any later fix from either provider
            // return early, since cancelling an already cancelled task returns false, so only the
            // first fix is delivered.
            if (!lastLocationTask.cancel())
                return;
            timer1.cancel();
            setUpdatedLocation(LocationManager.NETWORK_PROVIDER);

            locationResult.gotLocation(location, showGpsDialog);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        public void onProviderDisabled(String provider) {

            lm.removeUpdates(locationListenerNetwork);
        }

        public void onProviderEnabled(String provider) {
           lm.requestLocationUpdates(provider, locUpdateMinTime, GPSmoveInterval,  this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            setUpdatedLocation(provider);

        }
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread, so gotLocation is called from there rather than from a
            // listener callback.
            timer1.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // The newer timestamp wins, and with equal times the network fix is used: GPS at
                // 1000 and network at 1000 gives the network fix.
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc, showGpsDialog);
                else
                    locationResult.gotLocation(net_loc, showGpsDialog);
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc, showGpsDialog);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc, showGpsDialog);
                return;
            }
            // Neither provider had a last-known fix, or both were disabled, so callers must handle
            // a null location.
            locationResult.gotLocation(null, showGpsDialog);
        }
    }

    private void setUpdatedLocation(String provider) {
        // Nothing is written when the provider has no last-known fix, so earlier coordinates in
        // AppController stay as they were.
        Location loc = lm.getLastKnownLocation(provider);
        if (loc != null)
            AppController.getInstance().setCoordinates(loc.getLatitude(), loc.getLongitude());
    }
    
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location, boolean showDialog);
    }

    public void removeUpdatingLocation() {
        // Can be called before getLocation, since it checks timer1 and lm for null; cancelling the
        // timer also drops the pending GetLastLocation task.
        if (timer1 != null)
            timer1.cancel();
        if (lm != null) {
        	if ( locationListenerGps != null)
            	lm.removeUpdates(locationListenerGps);
        	if ( locationListenerNetwork != null)
            	lm.removeUpdates(locationListenerNetwork);
        }
    }

}
