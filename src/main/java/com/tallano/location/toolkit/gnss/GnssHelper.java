/*
 * Tracks GPS fixes for one consumer. startListening registers this object with the GPS provider at
 * 1 s intervals on a private handler thread. onLocationChanged then forwards each fix to the
 * optional listener, caches it with its arrival time and, during a 10 s window, appends its speed
 * to speedList. Other threads read that state, which is why the speed list is synchronized.
 * resetSpeed opens a new sampling window.
 */
package com.tallano.location.toolkit.gnss;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.tallano.location.toolkit.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GnssHelper implements LocationListener {
    private LocationManager locationManager;
    private final Context context;
    private LocationListener locationListener;
    private final Looper looper;
    private boolean listening = false;
    /**
     * Seeded in the constructor with the provider's last known fix, but lastLocationTime stays 0
     * until a live fix arrives, so getLastKnownLocation returns null for that seed.
     */
    private Location lastLocation;
    private long lastLocationTime = 0;

    private static List<GpsSatellite> satellites = new ArrayList<>();
    private List<Float> speedList = Collections.synchronizedList(new ArrayList<Float>());
    private long speedWindowStart = 0;

    private final HandlerThread handlerThread;

    public GnssHelper(Context context, Looper looper) {
        this.looper = looper;
        this.context = context;
        // A failure getting the service or the last fix is swallowed, leaving locationManager or
        // lastLocation null; later calls check the manager for null.
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locationManager == null ? null : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        handlerThread = new HandlerThread("gnss_handler");
        // Started here so its Looper exists when startListening passes it to
        // requestLocationUpdates; fixes then arrive on this thread, not the caller's.
        handlerThread.start();
    }


    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void startListening() {
        if (!listening) {
            // With GPS off or no manager this returns quietly and listening stays false, so a
            // later call can retry.
            if (GnssUtil.isGpsProviderEnabled(context) && locationManager != null) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, handlerThread.getLooper());
                    speedWindowStart = System.currentTimeMillis();
                    listening = true;
                    LogUtil.e("CONTROL_SERVICE", "[gps]start Listening");
                } catch (Exception e) {
                    LogUtil.e("CONTROL_SERVICE", "[gps]start Listening err:" + e.getLocalizedMessage());
                }
            }
        }
    }

    public final void stopListening() {
        if (listening && locationManager != null) {
            try {
                locationManager.removeUpdates(this);
                LogUtil.e("CONTROL_SERVICE", "[gps]stop Listening");
            } catch (Exception e) {
                LogUtil.e("CONTROL_SERVICE", "[gps]stop Listening err:" + e.getLocalizedMessage());
            }
            // Cleared even when removeUpdates throws, so startListening can register again.
            listening = false;
        }
    }

    public Location getLastKnownLocation() {
        long age = System.currentTimeMillis() - lastLocationTime;
        // Only a live fix from the last 15 s counts, and age > 0 also rejects one stamped in the
        // same millisecond. Example: fix at 100000 ms, asked at 112000 → age 12000 → returned;
        // asked at 116000 → null.
        if (age < 15 * 1000 && age > 0) {
            return lastLocation;
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
        // Speeds are sampled only in the first 10 s after startListening or resetSpeed; later
        // fixes still update lastLocation but add nothing.
        if (System.currentTimeMillis() - speedWindowStart < 10 * 1000) {
            speedList.add(location.getSpeed());
        }
        lastLocationTime = System.currentTimeMillis();
        lastLocation = location;
    }

    public List<Float> getSpeedList() {
        return speedList;
    }

    public void resetSpeed() {
        speedWindowStart = System.currentTimeMillis();
        speedList.clear();
    }

    /**
     * True once the 10 s window has closed and at least one speed was sampled. Example: reset at 0
     * s, fixes at 1 s and 2 s, asked at 11 s → true; asked at 9 s → false.
     */
    public boolean isValidSpeed() {
        if (System.currentTimeMillis() - speedWindowStart > 10 * 1000 && speedList.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
