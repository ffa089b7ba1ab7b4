/*
 * Converts a server TrackResponse into an FLocation. It maps the position source text to a numeric
 * source code, and for GNSS results prefers the device's own Location readings where one is given.
 * It returns null when the response has no point.
 */
package com.tallano.location.toolkit.utils;

import android.location.Location;

import com.tallano.location.toolkit.model.FLocation;
import com.tallano.location.toolkit.model.TrackResponse;

public class TrackUtil {

	public static FLocation getLocation(TrackResponse trackResponse, Location location) {
		if (trackResponse == null || trackResponse.location == null ||
				trackResponse.location.position == null||
				trackResponse.location.position.point == null) {
			return null;
		}

        String source = trackResponse.location.position.source;
        // The time comes from location.timestamp, not position.timestamp. It is divided by 1000.0,
        // so 1500 becomes 1.5.
        long timestamp = trackResponse.location.timestamp;
        double accuracy = trackResponse.location.position.accuracy;
        double latitude = trackResponse.location.position.point.latitude;
        double longitude = trackResponse.location.position.point.longitude;
        double altitude = trackResponse.location.position.point.altitude;

        FLocation mLocation = new FLocation();
        mLocation.m_time = timestamp/1000.0;
        mLocation.m_lat = latitude;
        mLocation.m_lon = longitude;
        mLocation.m_alt = altitude;
        mLocation.m_pos_acc = (float) accuracy;
        mLocation.m_error = 0;
        // source codes: 2 wifi, 8 cell, 1 gnss, 0 other
        if (source.contains("wifi")) {
            mLocation.m_src = 2;
        } else if (source.contains("cell")) {
            mLocation.m_src = 8;
        } else if (source.contains("gnss")) {
            mLocation.m_src = 1;
            // A GNSS result that comes with a device Location takes that Location's accuracy,
            // altitude, bearing and speed. It returns early with validFields 511.
            if (location != null) {
                mLocation.m_pos_acc = location.getAccuracy();
                mLocation.m_alt = location.getAltitude();
                mLocation.m_heading = location.getBearing();
                mLocation.m_speed = location.getSpeed();
                mLocation.m_error = 0;
                mLocation.m_validFields = 511;
                return mLocation;
            }
        } else {
            mLocation.m_src = 0;
        }

        // Every other case, including GNSS without a Location, uses 315.
        mLocation.m_validFields = 315;
        return mLocation;
	}
}
