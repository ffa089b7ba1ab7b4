/*
 * Smooths a beacon's signal reading against the previous observation of the same beacon, using a
 * fixed weight. The new reading is returned unchanged when there is no previous observation, its
 * time stamp is 0, or it is too old.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.model.BlueToothObservation;

public class SmoothFilter {

	public static final int INTERVAL_LIMIT = 3000;
	private static final float SMOOTH_FACTOR = 0.14f;
	public static final int AVG_INTERVAL_LIMIT = 3000;

	public static int getSmoothRssi(int currentRssi, long currentTime, BlueToothObservation prevBeacon) {
		if (prevBeacon == null) {
			// first beacon do not use smooth
			return currentRssi;
		}
		// The interval is in the same units as currentTime and prevBeacon.timeStamp, and is
		// compared with INTERVAL_LIMIT. Example: prev -70 and current -60 give 0.86*-70 + 0.14*-60
		// = -68.6, which the int cast truncates to -68.
		long interval = currentTime - prevBeacon.timeStamp;
		int smoothRssi = (int) ((prevBeacon.timeStamp != 0 && interval <= INTERVAL_LIMIT)
				? (1 - SMOOTH_FACTOR) * prevBeacon.signalStrength + SMOOTH_FACTOR * currentRssi
				: currentRssi);
		return smoothRssi;
	}
}
