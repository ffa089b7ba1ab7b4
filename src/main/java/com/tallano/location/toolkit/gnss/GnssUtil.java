/*
 * Static checks on GPS state: whether a Location fix is recent enough, and whether the GPS
 * provider is enabled.
 */
package com.tallano.location.toolkit.gnss;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class GnssUtil {

    public static boolean isValid(Location location, long effectiveTime) {
        // A fix is valid when its own timestamp is no older than effectiveTime ms; e.g.
        // effectiveTime 5000 at now 100000 needs getTime() ≥ 95000.
        return location != null && location.getTime() >= System.currentTimeMillis() - effectiveTime;
    }

    public static boolean isGpsProviderEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }


    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean ok = false;
        // Reports false when the service is missing or isProviderEnabled throws.
        if (locationManager != null) {
            try {
                ok = locationManager.isProviderEnabled(provider);
            } catch (Exception e) {
            }
        }
        return ok;
    }
}
