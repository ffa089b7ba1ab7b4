/*
 * Keeps the latest fix seen by the passive provider, which receives locations produced by other
 * requests without starting a provider itself. One shared instance is created eagerly.
 * startListening registers it, onLocationChanged stores each fix with its arrival time, and
 * getPassiveLastLocation hands the fix out only while it is fresh.
 */
package com.tallano.location.toolkit.gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class PassiveManager implements LocationListener {
    private LocationManager locationManager;
    private static PassiveManager instance = new PassiveManager();
    private long lastUpdateTime = 0;
    private Location lastLocation;

    public static PassiveManager getInstance() {
        return instance;
    }

    public void startListening(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Without a Looper argument, updates are delivered on the calling thread's Looper.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, this);
        }
    }

    public void stopListening() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public Location getPassiveLastLocation() {
        // Fixes older than 20 s are dropped; before the first update lastUpdateTime is 0, so this
        // returns null.
        if (System.currentTimeMillis() - lastUpdateTime > (10 * 2 * 1000)) {
            return null;
        } else {
            return lastLocation;
        }
    }

    public void destroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastUpdateTime = System.currentTimeMillis();
        lastLocation = location;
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
}
